/*
 * Probes the start of a text log by reading a few records through its parser and collecting what
 * the parser reports. A listener registered on the parser stores the header line it finds and
 * sorts the rejected lines reported through an event. Lines that start with the configured version
 * prefix become the version line; all others become extra lines. Attempts and successes are
 * counted, and the parser is closed when reading stops.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * This reads the header line, the version line and any extra lines at the start of a logfile.
 * Parse errors are ignored unless they are fatal.
 */
public class HeaderReader
{

    private static final String LOGGER_NAME = "LogfileHeaderReader";
    private LogfileTextParser source;
    
    public static class HeaderInfo
    {

        private List<String> extraLines = new ArrayList<>(4);
        /**
         * Counted before each read, including the read that hits the end of the log. Three records
         * followed by the end give 4 attempted, 3 succeeded and 1 failed.
         */
        private int recordsAttempted;
        private int recordsSuccess;

        public String getHeaderLine ()
        {
            return headerLine;
        }

        public String getVersionLine ()
        {
            return versionLine;
        }

        public List<String> getExtraLines ()
        {
            return extraLines;
        }

        public int getRecordsAttempted ()
        {
            return recordsAttempted;
        }

        public int getRecordsSuccess ()
        {
            return recordsSuccess;
        }

        public int getRecordsFailed ()
        {
            return recordsAttempted - recordsSuccess;
        }
        private String headerLine, versionLine;

        @Override
        public String toString ()
        {
            return "[headerLine=" + headerLine + ", numRecordsAttempted=" + recordsAttempted + ", numRecordsSuccess=" + recordsSuccess + ", versionLine=" + versionLine + "]";
        }
                
    }

    public HeaderReader(LogfileTextParser source)
    {
        this.source = source;
    }

  
    /**
     * Reads at most 10 records.
     */
    public HeaderInfo readHeader()
    {
        return readHeader(10);
    }
            
    public HeaderInfo readHeader (int maxLines)
    {
        final HeaderInfo headerInfo = new HeaderInfo();
        
        source.setListener(new LogfileTextParser.Listener() {
            @Override
            public void onRejectedLine(boolean viaEvent, String line)
            {
                // Rejected lines not reported through an event are not kept, and a later version
                // line replaces an earlier one.
                if (viaEvent)
                {
                    if (line.startsWith(source.config.versionStartsWithGet()))
                    {
                        headerInfo.versionLine = line;
                    } else
                        headerInfo.getExtraLines().add(line);
                }
            }            
            @Override
            public void onHeaderFound (String header)
            {
                headerInfo.headerLine = header;
            }
        });    
        
        // The finally block closes the parser whether the loop ends by count, by the end of the
        // log or by a fatal error; non-fatal errors just count as failed attempts.
        try
        {
            //
            // Try reading up to maxLines records.
            //
            for (int ndx=0; ndx < maxLines; ++ndx)
            {
                try
                {
                    ++headerInfo.recordsAttempted;
                    source.readRecord();
                    ++headerInfo.recordsSuccess;
                } catch (EndOfLogException ex)
                {
                    return headerInfo;
                } catch (ParseException2 ex)
                {
                    // If it's fatal, we'll just stop.
                    if (ex.getFatal()) return headerInfo;
                }
            }
        } finally
        {
            source.close();    
        }
        return headerInfo;
    }
    
   
}
