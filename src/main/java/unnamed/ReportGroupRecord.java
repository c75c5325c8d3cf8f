package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
* Loads the exclude Web sites configuration file and preforms
* exclude checks on Web sites
*/
public class ReportGroupRecord  
{
  private static final String         LOG_SOURCE      = "cfsExcludeUrls";
  private static ReportGroupRecord    instance        = null;
  private static final String         EXCLUDE_FILE    = "excludewebsites.txt";
  private static       boolean        hasRules        = false;
  /**
   * All rule state is static and shared by every instance, and the constructor replaces it. Rules
   * are stored without their asterisks.
   */
  private static ArrayList            startsWithRules = null; // ?*
  private static ArrayList            endsWithRules   = null; // *?
  private static ArrayList            containsRules   = null; // *?*
  private static ArrayList            exactRules      = null; // ??
  private static String               currentPattern  = null;
  private static FileHelper           fileIo          = null;
  
  /**
  * Sole constructor.
  */
  public ReportGroupRecord()
  {
    hasRules        = false;
    startsWithRules = new ArrayList();
    endsWithRules   = new ArrayList();
    containsRules   = new ArrayList();
    exactRules      = new ArrayList();
    fileIo          = new FileHelper();
    
    // The lists and fileIo must exist before loading, so loadExcludes works only after this
    // constructor has run.
    loadExcludes();
  }
  
  /**
  * Returns instance.
  * @return singleton instance
  */
  public static ReportGroupRecord getInstance()
  {
    final String ident = "getInstance";
    // The instance is built on the first call and again after reset, which rereads the file.
    if(instance == null)
    {
      instance = new ReportGroupRecord();
    }
    return instance;
  }
  
  /**
  * Resets the singleton instance.
  */
  public static void reset()
  {
    instance = null;
  }
  
  /**
  * Loads the exclude Web sites file into memory.
  */   
  public static void loadExcludes() 
  {
    final String ident = "init";
    
    if ( !FileHelper.exists(utilProductPaths.createDbPath(EXCLUDE_FILE)))
    { 
      if(logging.getInstance().pmedReady())
      {
        logging.getInstance().pmed(LOG_SOURCE, ident, "exclude web sites file("+ EXCLUDE_FILE + ") does not exist");
      }
    }
    else
    {
      FileHandle fio = new FileHandle(utilProductPaths.createDbPath(EXCLUDE_FILE));
      if(!fileIo.open(fio))
      {
        if(logging.getInstance().perrReady())
        {
          logging.getInstance().perr(LOG_SOURCE, ident, "ERROR:Unable to open file for reading (" + EXCLUDE_FILE  + ")");
        }
      }
      else
      {
        String line = fileIo.readLine(fio);
        while(line != null)
        {
          // The blank and comment checks run before trimming. A line of spaces therefore becomes
          // an empty exact rule, and an indented # line is not treated as a comment.
          if(!line.equals("") && !line.startsWith("#"))
          {
            line = line.trim().toLowerCase();
            // "site.org" is stored as an exact rule, "ads.*" stores "ads." as a prefix, "*.net"
            // stores ".net" as a suffix, and "*track*" stores "track" to match anywhere.
            int offset = line.indexOf("*");
            if(offset == -1)
            {
              exactRules.add(line);
            } 
            else if(line.endsWith("*") && !line.startsWith("*"))
            {
              startsWithRules.add(line.substring(0, line.length() - 1));
            }
            else if(!line.endsWith("*") && line.startsWith("*"))
            {
              endsWithRules.add(line.substring(1, line.length()));
            }
            else
            {
              containsRules.add(line.substring(1, Math.max(1, line.length() - 1)));
            }
          }
          line = fileIo.readLine(fio);
        }
        fileIo.close(fio);
        // hasRules only turns true here; only the constructor clears it.
        if( startsWithRules.size() > 0 
            ||
            endsWithRules.size() > 0 
            ||
            containsRules.size() > 0 
            ||
            exactRules.size() > 0
           )
        {
          hasRules = true;  
        }
        if(logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(LOG_SOURCE, ident, "exclude Web sites lists:startsWith(" 
									+ startsWithRules.size() 
									+ ")=" + startsWithRules.toString());
        } 
        if(logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(LOG_SOURCE, ident, "exclude Web sites lists:endsWith(" 
									+ endsWithRules.size() 
									+ ")=" + endsWithRules.toString());
        }
        if(logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(LOG_SOURCE, ident, "exclude Web sites lists:contains(" 
									+ containsRules.size() 
									+ ")=" + containsRules.toString());
        }
        if(logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(LOG_SOURCE, ident, "exclude Web sites lists:exact(" 
									+ exactRules.size() 
									+ ")=" + exactRules.toString());
        }
      }
    }
  }
  
  /**
  * Test if the string matches any rule in the set of configured exclude Web sites.
  * @param url Name of the Web site to test against the current rules.
  * @return boolean True if it was matched, else false.
  */
  public boolean isExcludeUrl(String url) 
  { 
    final String ident = "isExcludeUrl";
    boolean matched = false;
    // Checks run exact, then prefix, then suffix, then contains, stopping at the first match. The
    // url is compared as given while rules are lower case, so capitals in the url prevent a match.
    if(hasRules)
    {
      int offset = -1;
      for(int i = 0; !matched && i < exactRules.size(); i++)
      {
        // currentPattern keeps the last pattern compared, in shared static state.
        currentPattern = (String)exactRules.get(i);
        matched            = url.equals(currentPattern);
      } 
      for(int i = 0; !matched && i < startsWithRules.size(); i++)
      {
        currentPattern = (String)startsWithRules.get(i);
        matched            = url.startsWith(currentPattern);
      }
      for(int i = 0; !matched && i < endsWithRules.size(); i++)
      {
        currentPattern = (String)endsWithRules.get(i);
        matched            = url.endsWith(currentPattern);
      }
      for(int i = 0; !matched && i < containsRules.size(); i++)
      {
        currentPattern = (String)containsRules.get(i);
        offset         = url.indexOf(currentPattern);
        if(offset >= 0)
        {
          matched = true;
        }
      }
    }
    return matched;
  }
  
  /**
   * Get a list of the exclude web sites rules.
   * @return ArrayList An unordered collection of exclude Web sites.
   */
  public static ArrayList<String> getExcludeUrls()
  {
    final String ident = "get";
    
    // This rebuilds the file syntax by adding the asterisks back, grouped by rule kind rather than
    // file order. Comments and blank lines from the file are not kept.
    ArrayList rules = new ArrayList();
    for(int i = 0; i < exactRules.size(); i++)
    {
      rules.add((String)exactRules.get(i));
    }
    for(int i = 0; i < startsWithRules.size(); i++)
    {
      rules.add((String)startsWithRules.get(i)+"*");
    }
    for(int i = 0; i < endsWithRules.size(); i++)
    {
      rules.add("*"+(String)endsWithRules.get(i));
    }
    for(int i = 0; i < containsRules.size(); i++)
    {
      rules.add("*"+(String)containsRules.get(i)+"*");
    }
    return rules;
  } 
  
  /**
   * Write the exclude web sites rules to the exclude file.
   * @param rules An unordered collection of exclude Web sites.
   * @return boolean True if the rules were written, else false.
   */
  public static boolean setExcludeUrls(ArrayList<String> rules)
  {
    final String ident = "set";
    boolean written = false;
    // A null or empty list writes nothing and returns false.
    if(rules != null && rules.size() > 0)
    {
      StringBuffer excludes = null;
      excludes = new StringBuffer();
      Iterator excludeIter = rules.iterator();
      while(excludeIter.hasNext())
      {
        String str = (String)excludeIter.next();
        excludes.append(str).append("\n");
      }
      written = fileIo.write(utilProductPaths.createDbPath(EXCLUDE_FILE), 
			    excludes, 
			    true);
      // Until getInstance builds a new instance, the static rules and hasExcludes still reflect
      // the old file.
      if(written)
      {
        //set the instance to null for the next get
        reset();
      }
    }
    return written;
  } 
  
  /**
   * Do we have any rules.
   * @return boolean True if any exclude rule is loaded.
   */
  public static boolean hasExcludes()
  {
    return hasRules;
  }
}
