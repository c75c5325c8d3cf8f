package wc.utils.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.GaiDirectory;
import unnamed.IntParser;

/**
 *   This class is used to store the protocol filters for an RTM
 *   window. Known protocols, user filtering, group names, ID names
 *   and the update interval are covered.
 *
 *
 */
public final class loggingRtmProtocolFilterData {

  private final static String CURRENT_CLASS_NAME = "loggingRtmProtocolFilterData";



  //
  //  These hold the configuration information for this filter instance
  //
  private boolean knownProtocols;
  private boolean filterUsers;
  private List<Long> groups;
  private List<String> ids;
  private int maxResults;
  private long updateFrequency;



  /**
   *  Constructors
   *
   */
  public loggingRtmProtocolFilterData()
  {
    // filterUsers is left false by the field default. The defaults of 50 results and 5000 ms are
    // literals here and do not follow the constants in loggingRtmFilterData.
    this.knownProtocols   = true;

    this.groups           = new ArrayList<Long>();

    this.ids              = new ArrayList<String>();

    this.maxResults       = 50;

    this.updateFrequency  = 5000;
  }




  /**
   *  Constructors
   *
   */
  public loggingRtmProtocolFilterData( loggingRtmProtocolFilterData theData )
  {
    // Defaults are set first so a null source still yields a usable object; a non-null source then
    // overwrites every field and replaces the default lists with copies. The source lists must not
    // be null.
    this();


    if( theData != null )
    {
      //
      //  Copy the filter information
      //
      this.knownProtocols   = theData.knownProtocolsGet();

      //
      //  Copy the filter information
      //
      this.filterUsers   = theData.filterUsersGet();

      //
      //  Copy the groups information into a new list.
      //
      this.groups           = new ArrayList<Long>( theData.groupsGet() );

      //
      //  Copy the ids information into a new list.
      //
      this.ids              = new ArrayList<String>( theData.idsGet() );

      //
      //  Copy the maxResults information
      //
      this.maxResults       = theData.maxResultsGet();

      //
      //  Copy the updateFrequency information
      //
      this.updateFrequency  = theData.updateFrequencyGet();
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

    retVal.append( "Known protocols: ").append( knownProtocols ).append( "\n" );

    retVal.append( "Filter users: ").append( filterUsers ).append( "\n" );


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

    // Only groups, ids, maxResults and updateFrequency are written; knownProtocols and filterUsers
    // do not appear in this output.
    retVal.append( "\t\t<class " ).append( theClassName ).append( "=\"" )
      .append( this.getClass().getName() ).append( "\">\n" );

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

    retVal.append( "\t\t\t<set maxResults=\"").append( maxResults ).append( "\" />\n" );

    retVal.append( "\t\t\t<set updateFrequency=\"").append( updateFrequency ).append( "\" />\n" );

    retVal.append( "\t\t</class>\n" );


    return( retVal.toString() );
  }




  /**
   *  Some helpful get methods.
   *
   */
  public boolean knownProtocolsGet()
  {
    return( knownProtocols );
  }

  public boolean filterUsersGet()
  {
    return( filterUsers );
  }

  public List<Long> groupsGet()
  {
    // Returns the live list, not a copy.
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
    Iterator i = groups.iterator();
    while( i.hasNext() )
    {
      String workEnt =
        GaiDirectory.getNameFromUid( ((Long)i.next()).longValue() );
      strList.add( workEnt );
    }

    return( strList );
  }


  public List<String> idsGet()
  {
    return( ids );
  }


  public int maxResultsGet()
  {
    return( maxResults );
  }

  public long updateFrequencyGet()
  {
    return( updateFrequency );
  }


  public Iterator<Long> groupsIteratorGet()
  {
    return( groups.iterator() );
  }


  public Iterator<String> idsIteratorGet()
  {
    return( ids.iterator() );
  }


  /**
   *  Some helpful set methods.
   *
   */
  public void knownProtocolsSet( boolean theFlag )
  {
    knownProtocols = theFlag;
  }

  public void filterUsersSet( boolean theFlag )
  {
    filterUsers = theFlag;
  }


  public void groupsSet( List<Long> theList )
  {
    // Keeps the caller's list itself, so later adds and resets change it too; a null list makes
    // later uses of the groups throw.
    groups = theList;
  }

  public void idsSet( List<String> theList )
  {
    ids = theList;
  }

  public void maxResultsSet( int theMax )
  {
    maxResults = theMax;
  }

  public void updateFrequencySet( long theUpdateFrequency )
  {
    updateFrequency = theUpdateFrequency;
  }



  public void groupsReset()
  {
    // Clears in place, emptying the list for any holder that shares it.
    groups.clear();
  }

  public void idsReset()
  {
    ids.clear();
  }



  /**
   *  Some helpful set and add methods.
   *
   */
  public void filterMaskSet( String theMask )
  {
    //  This filter has no mask; the value is accepted and ignored.
  }


  public void groupAdd( String theGroup )
  {
    // Text that does not parse adds a group with UID 1 rather than being skipped.
    groups.add( new Long( IntParser.parseOrDefault( 1L, theGroup ) ) );
  }


  public void idAdd( String theId )
  {
    ids.add( theId );
  }



  public void maxResultsSet( String theMax )
  {
    // The current value is the fallback, so text that does not parse leaves it unchanged.
    maxResults = IntParser.parseOrDefault( maxResults, theMax );
  }


  public void updateFrequencySet( String theFreq )
  {
    // Milliseconds; the current value is kept when the text does not parse, and any parsed value
    // is accepted.
    updateFrequency = IntParser.parseOrDefault ( updateFrequency, theFreq );
  }

}
