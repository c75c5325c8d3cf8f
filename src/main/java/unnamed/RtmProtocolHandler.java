package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;

/**
 * Holds records in a bounded queue for callers to drain as JSON and writes them nowhere else.
 */
public class RtmProtocolHandler extends Handler
{
    private final static String loggerName = "loggingRtmProtocolHandler";

    private final BoundedBlockingQueue<LogRecord> recordQueue;

    private int capacity = 50; // a default value
    
    /**
     * Output looks like "Mar 5, 02:07:09 PM", with a 12-hour clock, so 14:07:09 becomes 02:07:09
     * PM.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm:ss aaa");
    
    public RtmProtocolHandler(final int capacity)
    {
        super();
        this.capacity = capacity;
        recordQueue = new BoundedBlockingQueue<LogRecord>(this.capacity);
    }

    public void setCapacity(final int capacity) 
    {
        this.recordQueue.setCapacity(capacity);
        this.capacity = capacity;
    }

    public int getCapacity()
    {
        return this.capacity;
    }
    
    /**
     * Needs at least 11 parameters. Fewer, a non-String where one is cast, or a null "blocked"
     * value makes the whole result null, as do a null record or null parameters. This changes
     * parameters[7] and parameters[0] inside the record itself.
     */
    public static JSONObject toJson(final LogRecord record)
    {
        // A formatted record will have at least the following parameters:
        // parameters[0] = currentDateTime;
        // parameters[1] = srcIP;
        // parameters[2] = srcPort;
        // parameters[3] = dstIP;
        // parameters[4] = dstPort;           
        // parameters[5] = bytesStr; // Number as String
        // parameters[6] = protocol; 
        // parameters[7] = user;
        // parameters[8] = app
        // parameters[9] = blocked
        // parameters[10] = status
        
        JSONObject json = null;
        
        if (record != null)
        {           
            try 
            {
                Object[] parameters = record.getParameters();

                if (parameters != null)
                {
                    json = new JSONObject();
                    
                    String srcIp = (String)parameters[1];
                    
                    String id = (String)parameters[7];                                                                                           
                    // escape spaces so the id stays usable in a link
                    if ((id != null) && !id.isEmpty())
                    {
                        // Only spaces are escaped.
                        id = id.replace(" ", "%20");
                    }
                    else
                    {
                        id = "-";
                    }

                    final String currentDateTime = (String)parameters[0];

                    json.put("source", String.format("%s:%s", parameters[1], parameters[2]));
                    json.put("dest", String.format("%s:%s", parameters[3], parameters[4]));
                    // convert byte field from null to 0
                    final String bytes = (String)parameters[5];
                    // A null or empty byte count is sent as "0".
                    json.put("bytes", (bytes != null) && !bytes.equals("") ? bytes: "0");
                    json.put("protocol", parameters[6]);
                    json.put("app", parameters[8]);
                    json.put("blocked", ((String)parameters[9]).equals("BLOCKED"));
                    json.put("status", parameters[10]);
                    
                    // without a user id the source IP address is used instead
                    if (id.equals("-"))
                    {
                        parameters[7] = srcIp;
                    }
                    else
                    {
                        id = cfsCfgMaster.normalizeIdWithDefaults(id);
                        parameters[7] = id;
                    }
                    
                    json.put("id", parameters[7]);

                    // convert date format to something cleaner and readable
                    Date date = null;
                    try
                    {
                        // The leading "[" is matched literally. If parsing fails, parameters[0]
                        // keeps its raw value.
                        LocaleDateFormat sdf = new LocaleDateFormat("[dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);
                        date = sdf.parse(currentDateTime);
                        parameters[0] = dateFormat.format(date);
                    }
                    catch (Exception ex)
                    {
                        // keep the original value when it can't be parsed
                    }

                    json.put("datetime", parameters[0]);
                }
            }
            catch (Exception ex)
            {
                json = null;
            }
        }

        return json;
    } // end of toJson() method

    @Override
    public void publish(final LogRecord record)
    {
      if (isLoggable(record))
      {
        this.recordQueue.offer(record);    
      }
    } // end of publish() method
    
    /**
     * Setting the level to OFF makes isLoggable reject later records, while records already queued
     * can still be drained.
     */
    @Override
    public void close() throws SecurityException
    {
      setLevel(Level.OFF);
    }

    public List<JSONObject> drainAsJson()
    {
        // Entries may be null where a record could not be converted.
        final List<LogRecord> polled = new ArrayList<LogRecord>(this.capacity);

        this.recordQueue.drainTo(polled);

        return polled
                   .stream()
                   .map(RtmProtocolHandler::toJson)
                   .collect(Collectors.toList());
    }

    @Override
    public void flush()
    {
        // nothing to flush, records are kept in the queue
    }
} // end of RtmProtocolHandler
