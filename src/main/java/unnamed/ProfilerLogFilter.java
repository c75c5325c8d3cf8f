/*
 * Decides which records reach the profiler log. FINER records are matched by the session name in
 * their first parameter against the list given at construction. Other levels pass when they are
 * FINER or more severe.
 */
package unnamed;

import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import wc.utils.logging.logging;

/**
 * Used to filter messages based on the client session name
 *
 */
public class ProfilerLogFilter implements Filter 
{
  private static final String filterName = "loggingProxyProfilerFilter";
  private List<String> allowedNames = null;
    
  public ProfilerLogFilter(List<String> allowedNames)
  {
    this.allowedNames = allowedNames;
  }

  /**
   * Used to vet a log message and return a boolean whether the same is loggable or not
   * 
   * If a messages level is:
   *  - FINER: Will take the session name from the first parameter and check it against the allowedNames List
   *   (if the list is Empty then all FINER messages will be returned)
   *  - Everything else is logged when its level is at least FINER
   */
  public boolean isLoggable(LogRecord record)
  {
    String methodName = "isLoggable";
    boolean mustLog = false;
    if(record != null)
    {
      try
      {
        // A FINER record without parameters is dropped. A first parameter that is not a String
        // throws, is logged below and leaves false. Other levels are compared by intValue, so FINE
        // passes while FINEST and ALL are dropped.
        if(record.getLevel() == Level.FINER)
        {
          Object[] params = record.getParameters();
          if(params != null)
          {
            String recordName = (String)params[0];
            
            //When the list is empty we want everything back
            if(allowedNames.isEmpty())
              mustLog = true;

            if(allowedNames.contains(recordName))
              mustLog = true;
            else if(recordName.equals("-")){
              //entries without a session name are always returned
              mustLog = true;
            }
          }        
        }else
          mustLog = (record.getLevel().intValue() < Level.FINER.intValue()) ? false : true;
      }catch(Exception e)
      {
        if(logging.getInstance().perrReady())
          logging.getInstance().perrStackTrace(filterName,methodName,e);
      }
    }
    // A null record is never loggable.
    return mustLog;
  }  
}
