package unnamed;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.logging.loggingRtmProtocolFilterData;

/**
 * Drops records of VIP users, records without a protocol when only known protocols are wanted,
 * and, when user filtering is on, records whose source IP and normalized id are both unrequested.
 * Records that are null, lack parameters or have fewer than 8 pass. Any exception keeps the
 * record, since the result starts as true.
 */
public class RtmProtocolFilter implements Filter
{
  private final static String loggerName = "loggingRtmProtocolFilter";
  
  private loggingRtmProtocolFilterData filterData = null;

  public RtmProtocolFilter(loggingRtmProtocolFilterData filterData)
  {
    this.filterData = filterData;
  }  
  
  @Override
  public boolean isLoggable(LogRecord record)
  {
    final String methodName = "isLoggable";
    boolean returnValue = true; // default return value
    
    // A formatted record will have at least the following parameters:
    // parameters[0] = currentDateTime;
    // parameters[1] = srcIP;
    // parameters[2] = srcPort;
    // parameters[3] = dstIP;
    // parameters[4] = dstPort;           
    // parameters[5] = bytesStr; // Number as String
    // parameters[6] = protocol;
    // parameters[7] = user;
            
    try
    {
      if (record != null)
      {
        Object[] parameters = record.getParameters();
        
        if (parameters != null)
        {
          if (parameters.length >= 8)
          {
            String srcIp = (String)parameters[1];
            String id = (String)parameters[7];
            
            if (id == null)
            {
              id = "-";
            }
            
            String normalizedId = "";
            
            // An id of "-", or any id starting with "-", falls back to the source IP as the
            // identity.
            if (id.startsWith("-"))
            {
              normalizedId = srcIp;
            }
            else
            {
              normalizedId = cfsCfgMaster.normalizeIdWithDefaults(id);
            }
            
            String protocol = (String)parameters[6];
            
            long parentUid = GaiDirectory.getParentUidOrDefault(normalizedId);
            
            // WARNING: Check to filter out VIP users
            if (parentUid == GaiDirectory.getVipUid())
            {
              returnValue = false;
            }
            else if ((this.filterData.knownProtocolsGet()) &&
                      (protocol.equals("-")))
            {
              // only known protocols are wanted, so drop records without one
              returnValue = false;
            }
            else if (this.filterData.filterUsersGet())
            {
              int nCriteriaMet = 0;
              boolean idStartsWithHyphen = id.startsWith("-");
              
              // Empty group and id lists mean every user passes.
              if ((this.filterData.groupsGet().size() <= 0) && (this.filterData.idsGet().size() <= 0))
              {
                // nothing was entered into the Filter Users List so we assume the user
                // wants criteria (to display data based on list) met
                // to ensure that all the criteria is met is set
                // explicitly so the final evaluation logic makes sense
                // instead of an in-line eval if statement
                
                nCriteriaMet++;  
              }
              else
              {                
                if (idStartsWithHyphen)
                {
                  nCriteriaMet += GaiDirectory.isUserRequested2(srcIp, this.filterData.groupsStringsGet(), this.filterData.idsGet()) ? 1 : 0;  
                }
                else
                {                    
                  // Either the source IP or the normalized id matching is enough to keep the
                  // record.
                  nCriteriaMet += GaiDirectory.isUserRequested2(srcIp, this.filterData.groupsStringsGet(), this.filterData.idsGet()) ? 1 : 0;                   
                  nCriteriaMet += GaiDirectory.isUserRequested2(cfsCfgMaster.normalizeIdWithDefaults(id), this.filterData.groupsStringsGet(), this.filterData.idsGet()) ? 1 : 0;
                }
              }
              
              // should be at max 2 successes
              returnValue &= nCriteriaMet > 0;
            } // end of else-if block
          } // end of if block
        } // end of if block
      } // end of if block
    } // end of try
    catch (Exception ex)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perrStackTrace(loggerName, methodName, ex);
      }
    }
    
    return returnValue;
  } // end of isLoggable() method  
} // end of RtmProtocolFilter
