/*
 * Holds the filter settings of one RTM window: a bit mask choosing user or category filtering,
 * lists of group UIDs, ids and categories, a result limit and an update interval in milliseconds.
 * The default constructor sets the defaults, and the copy constructor gives the new object its own
 * lists. Setters that take strings, together with the add methods, let text fill an object.
 * toXmlScript writes calls to those same methods, so an object can be rebuilt from them. toString
 * and toXml dump the state for reading.
 */
package wc.utils.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.XmlWriter;
import unnamed.GaiDirectory;
import unnamed.IntParser;

/**
 *   This class is used to store the message filters for an RTM
 *   window. Filter masks, group names, ID names, category names
 *   and the update interval are covered.
 *
 *
 */
public class loggingRtmFilterData {

  private final static String CURRENT_CLASS_NAME = "loggingRtmFilterData";



  /**
   * These are bit flags combined in filterMask, where 0 sets none; a mask of 3 makes isFilterUser
   * and isFilterCats both true.
   */
  public static final int FILTER_NONE = 0;
  public static final int FILTER_USER = 1;
  public static final int FILTER_CAT  = 2;


  /**
   * This array and maxResultsSelectionStrings run in parallel, so entry i of one labels entry i of
   * the other; both hold five entries and must be changed together.
   */
  public static final int maxResultsSelection[] =
    { 5, 10, 25, 50, 100 } ;

  public static final String maxResultsSelectionStrings[] =
    { "5 URLs", "10 URLs", "25 URLs", "50 URLs", "100 URLs" } ;


  /**
   * The values are milliseconds and run in parallel with updateFrequencySelectionStrings, nine
   * entries each; index 0 is 500 ms, labelled "Half Second".
   */
  public static final long updateFrequencySelection[] =
    { 500, 1*1000, 2*1000, 3*1000, 4*1000, 5*1000,
              15*1000, 30*1000, 1*60*1000 } ;

  public static final String updateFrequencySelectionStrings[] =
    { "Half Second", "1 Second", "2 Seconds", "3 Seconds",
      "4 Seconds", "5 Seconds", "15 Seconds",
      "30 Seconds", "1 Minute" } ;

  /**
   * Index 5 picks 5*1000 = 5000 ms, the "5 Seconds" entry, so reordering the array changes this
   * default.
   */
  public static final long updateFrequencySelectionDefault =
    updateFrequencySelection[ 5 ];


  //
  //  These hold the configuration information for this filter instance
  //
  private int filterMask;
  /**
   * Holds group UIDs as Longs; groupNamesGet looks these up and groupAdd parses text into them.
   */
  private List<Long> groups;
  private List<String> ids;
  private List<String> categories;
  private int maxResults;
  private long updateFrequency;



  /**
   *  Constructors
   *
   */
  public loggingRtmFilterData()
  {
    // Passing null sends construction through the default branch, so the defaults are set in one
    // place.
    this( null );
  }



  /**
   *  Constructors
   *
   */
  public loggingRtmFilterData( loggingRtmFilterData theData )
  {
   final String methodName = "loggingRtmFilterData";


    // New ArrayLists mean that later adds or resets on either object do not reach the other,
    // though the elements themselves are shared. If the source holds a null list, the ArrayList
    // constructor throws NullPointerException.
    if( theData != null )
    {
      //
      //  Copy the filter information
      //
      this.filterMask       = theData.filterMaskGet();

      //
      //  Copy the groups information into a new list.
      //
      this.groups           = new ArrayList<Long>( theData.groupsGet() );

      //
      //  Copy the ids information into a new list.
      //
      this.ids              = new ArrayList<String>( theData.idsGet() );

      //
      //  Copy the categories information into a new list.
      //
      this.categories       = new ArrayList<String>( theData.categoriesGet() );

      //
      //  Copy the maxResults information
      //
      this.maxResults       = theData.maxResultsGet();

      //
      //  Copy the updateFrequency information
      //
      this.updateFrequency  = theData.updateFrequencyGet();
    }
    else
    {
      // The defaults are no filtering, empty lists, maxResultsSelection[3] = 50 results and 5000
      // ms; toXmlScript output relies on these lists starting empty.
      this.filterMask       = FILTER_NONE;

      this.groups           = new ArrayList<Long>();

      this.ids              = new ArrayList<String>();

      this.categories       = new ArrayList<String>();

      this.maxResults       = maxResultsSelection[3];

      this.updateFrequency  = updateFrequencySelectionDefault;

    }
  }



  /**
   *  Dump the structure to a string for debugging.
   *
   */
  public String toString()
  {
   final String methodName = "toString";

   StringBuffer retVal = new StringBuffer();

    retVal.append( " Rtm Filter Data Start $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" );

    retVal.append( "filterMask: ").append( filterMask ).append( "\n" );

    retVal.append( "groups:\n" );
    Iterator i = groups.iterator();
    while( i.hasNext() )
    {
      retVal.append( " + " ).append( i.next().toString() ).append( "\n" );
    }

    retVal.append( "ids:\n" );
    i = ids.iterator();
    while( i.hasNext() )
    {
      retVal.append( " + " ).append( i.next() ).append( "\n" );
    }

    retVal.append( "categories:\n" );
    i = categories.iterator();
    while( i.hasNext() )
    {
      retVal.append( " + " ).append( i.next() ).append( "\n" );
    }

    retVal.append( "maxResults: ").append( maxResults ).append( "\n" );

    retVal.append( "updateFrequency: ").append( updateFrequency ).append( "\n" );

    retVal.append( " Rtm Filter Data End   $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" );


    return( retVal.toString() );
  }



  /**
   *  Dump the structure to a string in XML format.
   *
   */
  public String toXml( String theClassName )
  {
   final String methodName = "toXml";

   StringBuffer retVal = new StringBuffer();

    // The attribute name is the caller's theClassName and its value is the runtime class name, so
    // a subclass reports its own name. Scalars become set elements, and each list entry becomes
    // one add element.
    retVal.append( "\t\t<class " ).append( theClassName ).append( "=\"" )
      .append( this.getClass().getName() ).append( "\">\n" );

    retVal.append( "\t\t\t<set filterMask=\"").append( filterMask ).append( "\" />\n" );

    Iterator i = groups.iterator();
    while( i.hasNext() )
    {
      retVal.append( "\t\t\t<add group=\"" ).append( i.next() ).append( "\" />\n" );
    }

    i = ids.iterator();
    while( i.hasNext() )
    {
      retVal.append( "\t\t\t<add id=\"" ).append( i.next() ).append( "\" />\n" );
    }

    i = categories.iterator();
    while( i.hasNext() )
    {
      retVal.append( "\t\t\t<add category=\"" ).append( i.next() ).append( "\" />\n" );
    }

    retVal.append( "\t\t\t<set maxResults=\"").append( maxResults ).append( "\" />\n" );

    retVal.append( "\t\t\t<set updateFrequency=\"").append( updateFrequency ).append( "\" />\n" );

    retVal.append( "\t\t</class>\n" );


    return( retVal.toString() );
  }


  /**
   *  Dump the structure as a script of set and add calls
   *  that rebuild this object.
   *
   */
  public String toXmlScript( String theXmlIndent )
  {
   StringBuffer results = new StringBuffer();
   List parmList = new ArrayList();
   final String myXmlIndent = theXmlIndent;

     //
     //  Create the object
     //
     results.append( myXmlIndent ).append( "<object class=\"" )
       .append( getClass().getCanonicalName() ).append( "\" />\n" );

     //
     //  Send the filter mask
     //
     parmList.clear();
     // The script sets the scalars first, then makes one add call per list entry in list order.
     // Replayed on a freshly built object, whose lists start empty, the adds rebuild the same
     // lists; replayed on an object that already holds entries, they append after them.
     parmList.add( new Integer( filterMask ) );
     results.append( XmlWriter.writeCall(
       "filterMaskSet", true, null, parmList, myXmlIndent ) ).append( "\n" );


     //
     //  Send the max results
     //
     parmList.clear();
     parmList.add( new Integer( maxResults ) );
     results.append( XmlWriter.writeCall(
       "maxResultsSet", true, null, parmList, myXmlIndent ) ).append( "\n" );


     //
     //  Send the update frequency
     //
     parmList.clear();
     parmList.add( new Long( updateFrequency ) );
     results.append( XmlWriter.writeCall(
       "updateFrequencySet", true, null, parmList, myXmlIndent ) ).append( "\n" );


     //
     //  Now the groups
     //
     Iterator i = groups.iterator();
     while( i.hasNext() )
     {
       parmList.clear();
       // The UID is turned into text because groupAdd takes a String and parses it back to a Long;
       // a UID of 42 is written as "42".
       parmList.add( "" + i.next() );
       results.append( XmlWriter.writeCall(
         "groupAdd", true, null, parmList, myXmlIndent ) ).append( "\n" );
     }


     //
     //  Now the ids
     //
     i = ids.iterator();
     while( i.hasNext() )
     {
       parmList.clear();
       parmList.add( i.next() );
       results.append( XmlWriter.writeCall(
         "idAdd", true, null, parmList, myXmlIndent ) ).append( "\n" );
     }


     //
     //  Now the categories
     //
     i = categories.iterator();
     while( i.hasNext() )
     {
       parmList.clear();
       parmList.add( i.next() );
       results.append( XmlWriter.writeCall(
         "categoryAdd", true, null, parmList, myXmlIndent ) ).append( "\n" );
     }

     return( results.toString() );
  }



  /**
   *  Some helpful get methods.
   *
   */
  public int filterMaskGet()
  {
    return( filterMask );
  }

  /**
   * Returns the live list rather than a copy, so changes made through it alter this filter; the
   * copy constructor also reads through this getter.
   */
  public List<Long> groupsGet()
  {
    return( groups );
  }

  public List<String> groupsStringsGet()
  {
   final String methodName = "groupsStringsGet";


    //
    //  Convert the longs in the groups list to a list of strings.
    //
    ArrayList<String> strList = new ArrayList<String>();
    Iterator<Long> i = groups.iterator();
    while( i.hasNext() )
    {
      // The cast to Object only selects Object.toString; a UID of 42 becomes "42".
      strList.add( ((Object)i.next()).toString() );
    }

    return( strList );
  }

  public List<String> groupNamesGet()
  {
   final String methodName = "groupNamesGet";


    //
    //  Translate the group UIDs into group names.
    //
    ArrayList<String> strList = new ArrayList<String>();
    Iterator<Long> i = groups.iterator();
    while( i.hasNext() )
    {
      // Each UID yields one entry, in list order, so index i of the result matches index i of
      // groups.
      String workEnt =
        GaiDirectory.getNameFromUid( i.next().longValue() );
      strList.add( workEnt );
    }

    return( strList );
  }

  public List<String> idsGet()
  {
    return( ids );
  }

  public List<String> categoriesGet()
  {
    return( categories );
  }


  public List<Integer> categoriesIntGet()
  {
   final String methodName = "categoriesIntGet";


    //
    //  Convert the strings in the categories list to a list of integers.
    //
    List<Integer> resList = new ArrayList<Integer>();
    Iterator<String> iStr = categories.iterator();
    while( iStr.hasNext() )
    {
     String work = iStr.next();
     // -1 serves as both the fallback and the skip marker, so any entry that yields -1 is left
     // out, including a category written literally as "-1"; yields of 3, -1 and 7 give [3, 7].
     int intVal = IntParser.parseOrDefault( -1, work );

     //
     //  If we have a valid number then add that to our
     //  result list.
     //
     if( intVal != -1 )
     {
       resList.add( intVal );
     }
    }

    return( resList );
  }


  public int maxResultsGet()
  {
    return( maxResults );
  }

  public long updateFrequencyGet()
  {
    return( updateFrequency );
  }


  /**
   * These iterators run over the live lists, so removing through them edits this filter; on an
   * ArrayList, changing the list during iteration makes the next step throw
   * ConcurrentModificationException.
   */
  public Iterator<Long> groupsIteratorGet()
  {
    return( groups.iterator() );
  }

  public Iterator<String> idsIteratorGet()
  {
    return( ids.iterator() );
  }

  public Iterator<String> categoriesIteratorGet()
  {
    return( categories.iterator() );
  }


  /**
   *  Some helpful set methods.
   *
   */
  public void filterMaskSet( int theMask )
  {
    filterMask = theMask;
  }

  /**
   * Stores the caller's list itself, so later changes made by either side are seen by both; the
   * reset and add methods then act on that same list.
   */
  public void groupsSet( List<Long> theList )
  {
    groups = theList;
  }

  public void idsSet( List<String> theList )
  {
    ids = theList;
  }

  public void categoriesSet( List<String> theList )
  {
    categories = theList;
  }

  public void maxResultsSet( int theMax )
  {
    maxResults = theMax;
  }

  public void updateFrequencySet( long theUpdateFrequency )
  {
    updateFrequency = theUpdateFrequency;
  }



  /**
   * Clears the list in place, so a list obtained from groupsGet or passed to groupsSet is emptied
   * as well.
   */
  public void groupsReset()
  {
    groups.clear();
  }

  public void idsReset()
  {
    ids.clear();
  }

  public void categoriesReset()
  {
    categories.clear();
  }




  /**
   *  Some helpful set and add methods.
   *
   */
  public void filterMaskSet( String theMask )
  {
    // The current mask is passed as the fallback to IntParser.parseOrDefault. maxResultsSet and
    // updateFrequencySet below follow the same pattern, each keeping its own current value as the
    // fallback.
    filterMask = IntParser.parseOrDefault( filterMask, theMask );
  }


  public void groupAdd( String theGroup )
  {
    // Unlike the string setters, the fallback here is the fixed value 1 instead of a current
    // value, and each call appends exactly one entry.
    groups.add( new Long( IntParser.parseOrDefault( 1L, theGroup ) ) );
  }


  public void idAdd( String theId )
  {
    ids.add( theId );
  }


  public void categoryAdd( String theCat )
  {
    categories.add( theCat );
  }


  public void maxResultsSet( String theMax )
  {
    maxResults = IntParser.parseOrDefault( maxResults, theMax );
  }


  public void updateFrequencySet( String theFreq )
  {
    // The text is read in milliseconds, like the long overload, so "2000" matches the "2 Seconds"
    // selection.
    updateFrequency = IntParser.parseOrDefault ( updateFrequency, theFreq );
  }


  public boolean isFilterOff()
  {
    // Only an exact 0 counts as off; a mask of 4 sets neither known flag yet is still not off.
    return( filterMask == FILTER_NONE );
  }

  public boolean isFilterUser()
  {
    // Tests one bit alone, so other bits do not matter; a mask of 3 gives true here and in
    // isFilterCats.
    return( (filterMask & FILTER_USER) == FILTER_USER );
  }

  public boolean isFilterCats()
  {
    return( (filterMask & FILTER_CAT) == FILTER_CAT );
  }

}
