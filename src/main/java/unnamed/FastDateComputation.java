package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import wc.reporter.parser.LogRecord;
import wc.utils.logging.logging;

/**
 * Computes the start and stop date of a log source, returning a date range result.
 * Seeks back from the end of the source to find the stop date where the source allows it.
 */
public class FastDateComputation implements DateRangeSource
{
   
    /**
     * Pulls records from source; every exit of getStartStopDate() closes it.
     */
    private static final String LOGGER_NAME = "LogfileFastDateComputation";
    private final LogfileTextParser source;

    
    /**
     * Seek window = SEEK_FACTOR * seekInterval * averageRecordBytes * 1024 bytes back from the
     * end. Example: 200-byte records give 409,600 bytes at interval 1 and 819,200 at interval 2.
     */
    static private final int SEEK_FACTOR = 2;
    private int averageRecordBytes = 1;
    
    private int maxConsecutiveErrors;
    
    public FastDateComputation(LogfileTextParser source)
    {
        this.source = source;
        // At least 20 errors are tolerated, even if the configuration asks for fewer.
        maxConsecutiveErrors = Math.max(20, source.config.maxConsecutiveErrorsGet().intValue());
        averageRecordBytes = this.source.getByteSizeEstimate();
    }

    @Override
    public DateValidationResult getStartStopDate()
    {
        try
        {            
            if ((!source.isRandomAccess()) && logging.getInstance().perrReady())
            {
                logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "WARNING: start and stop date being run on a non-seekable parser.");
            }
            
            //
            // Parse the record
            //
            LogRecord lastRecord;
            try
            {
                lastRecord = readValidRecord();
            } catch (EndOfLogException ex)
            {
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Unable to parse the first record to find the start and stop date, already reached end of file.");
                }
                return DateValidationResult.empty();                
            } catch (ParseException2 ex)
            {
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Encountered fatal exception trying to find the first record: " + ex.getMessage());
                }
                return DateValidationResult.empty();                
            }
            
            //
            // We got the first record, let's add this to the value. 
            // A synchronous provider is in chronological order, so this is the start.
            //
            DateValidationResult result = new DateValidationResult();
            // A synchronous source is in chronological order, so its first record is the start;
            // otherwise the range is widened record by record.
            if (source.isSynchronous())
            {
                result.setStart(lastRecord.getDate());
            } else
                result.include(lastRecord.getDate());
            
            //
            // Check if we can seek
            //
            long fileSize = source.getSource().getFile().length();
            boolean isSeekable = source.isSeekable();
            
            // A non-seekable source is read from memory sequentially to the end, as the seek branch
            // below is skipped; if buffering fails the result is empty.
            if (!isSeekable && !bufferFileContents()) return DateValidationResult.empty();

            int seekInterval = 1;
            boolean seekError  = false;
            boolean shouldParse = true;
            boolean inHead = false;
            
            LogRecord newRecord;
            do
            {
                // Seeks only for a seekable source, when a new position is wanted and the
                // previous read was not a skip.
                if ((isSeekable && shouldParse && !seekError))   
                {
                    // Try to just seek to the location.
                    try
                    {
                        //
                        // Seek back from the end of the file by a window that grows with the seek interval.
                        // When the window reaches before the start, seek to the start once.
                        long seekLoc = fileSize - (SEEK_FACTOR * seekInterval * averageRecordBytes * 1024);
                        // The first time the window passes the start, reading begins at 0; passing
                        // it a second time gives up.
                        if (seekLoc < 0)
                        {
                            if (inHead)
                            {
                                if (logging.getInstance().perrReady())
                                {
                                    logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Unable to find stop dates with seeks: " + seekInterval);
                                }
                                return DateValidationResult.empty();
                            }  else
                            {
                                inHead = true;
                                seekLoc = 0;
                            }
                        }
                        source.seekTo(seekLoc);
                    } catch (IOException ex)
                    {
                        if (logging.getInstance().perrReady())
                        {
                            logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Unable to seek to find start and stop dates: " + ex.getMessage());
                        }
                        return DateValidationResult.empty();
                    }
                   
                }
                // A skip only suppresses the seek for one pass.
                seekError = false;
                try
                {
                    // After a seek the position can fall mid-record. The first ParseException2
                    // retries from the current position without seeking; a second falls through to
                    // the loop below.
                    newRecord = source.readRecord();
                    //
                    // If we're synchronous then we just want to update the stop time.
                    //
                    if (source.isSynchronous())
                    {
                        result.setStop (newRecord.getDate());
                    }
                    else
                    {
                        result.include(newRecord.getDate());
                    }
                } catch (SkippedRecordException ex)
                {
                    // Just skip it.
                    seekError = true;
                    // Reads on from the current position, without seeking, on the next pass.
                    continue;
                } catch (EndOfLogException ex)
                {
                    // We're in the middle of the file, but we just reached the end. Go ahead and do the find again.
                    seekInterval += 1;                    
                    // The end was hit right after the seek, so the window grows by one interval
                    // and the seek is repeated.
                    shouldParse = true;
                    continue;                    
                } 
                catch (ParseException2 ex)
                {
                    if (shouldParse) 
                    {
                            shouldParse = false;
                            continue;
                    }                     
                    // Otherwise keep reading from here.
                }

                //
                // Read the remaining records until the end of the file.
                //     
                int recordsRead = 0;
                // Reads to the end. Reaching the end returns the result; any ParseException2 from
                // readValidRecord, fatal or over the error limit, gives an empty result.
                while (true)
                {
                    //
                    // Parse the record
                    //
                    try
                    {
                        newRecord = readValidRecord();
                        
                        if (source.isSynchronous())
                        {
                            result.setStop(newRecord.getDate());
                        }
                        else
                        {
                            result.include(newRecord.getDate());
                        }
                        recordsRead += 1;
                    } catch (EndOfLogException ex)
                    {
                        // We've reached the end of the file.
                        if (logging.getInstance().pdebugReady())
                        {
                            logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Read " + recordsRead + " to find end date.");
                        }
                        return result;
                    } catch (ParseException2 ex)
                    {
                        if (logging.getInstance().perrReady())
                        {
                            logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Encountered fatal exception trying to find the last record: " + ex.getMessage());
                        }
                        return DateValidationResult.empty();                            
                    }
                }
            } while (true);
        } finally
        {
            // Runs on every path, including the early returns.
            source.close();
        }
    }
    
    /** 
     * If the logfile source is not seekable, then read the contents of this file to memory. 
     * @return Whether we were successful in reading the contents.
     */
    private boolean bufferFileContents ()
    {
        //
        // First, load the entire file in to memory
        //          
        FileBufferReader bufferer = new FileBufferReader();

        try
        {
            // The whole file is held in memory, a compressed one decompressed, and getBytes()
            // re-encodes it with the platform default charset.
            StringBuffer buffer = bufferer.getBuffer(this.source.getSource().decompressToTempFile().getPath());
            source.setInputStream(new ByteArrayInputStream(buffer.toString().getBytes()));
            return true;
        }
        catch (IOException ex)
        {
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(LOGGER_NAME, "getStartStopDate", "Unable to seek to find start and stop dates: " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Skipped records do not count as errors. More than maxConsecutiveErrors non-fatal errors in
     * one call throw a fatal ParseException2, e.g. the 21st error with a limit of 20.
     */
    private LogRecord readValidRecord ()
            throws ParseException2
    {
        int errorCount = 0;
        do
        {
            if (errorCount > maxConsecutiveErrors)
            {
                ParseException2 ex = new ParseException2("Unable to find valid log record.");
                ex.setFatal (true);
                throw ex;
            }
            try
            {                 
                return source.readRecord();
            } catch (EndOfLogException ex)
            {
                // EndOfLogException is a ParseException2, so it must be caught here first or it
                // would be counted as a parse error.
                throw ex;
            } catch (SkippedRecordException ex)
            {
                // we can continue                
            } catch (ParseException2 ex)
            {
                ++errorCount;
                
                if (ex.getFatal() == true)
                {
                    throw ex;
                }
            }
        } while (true);
        
    }
    
    
    
}
