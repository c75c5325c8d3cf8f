package unnamed;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.LogfileParserListener.ParseStatus;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;

/**
 * A log file parser is a runnable job that can read a specific logfile provider and notify multiple listeners.
 * A source might a seekable object, such as a text or binary file.
 */
public abstract class LogfileParser extends LogParserListenerGroup implements Runnable, DateRangeSource
{

    private static final String LOG_NAME = "LogfileParser";
    /**
     * The current list of listeners.
     */
    public List<LogRecordConsumer> listeners = new CopyOnWriteArrayList<>();
    /**
     * By default progress is reported every 20 records.
     */
    private int observationInterval = 20;

    /**
     * A user-specified stop date for the source. Parsing finishes at the first record after this date.
     */
    private Date stopDate;

    /**
     * Set a configuration.
     */
    public abstract void setConfiguration(LogfileConfiguration configuration);

    /**
     * Try to read a single record.
     *
     * @return a valid log record.
     * @throws EndOfLogException when the end of the log is reached.
     * @throws SkippedRecordException When a record is skipped.
     * @throws ParseException2 a general parse exception. If this exception is fatal then this reader should no longer be used.
     */
    public abstract LogRecord readRecord() throws ParseException2;

    

    /**
     * Close this source.
     */
    public abstract void close();
    
    /**
     * Fill the observation data with the progress of this parser.
     */
    public abstract void updateProgress(LogfileParserObservationData observer);
    
    /** 
     * Return true if this reader is seekable.
     */
    public abstract boolean isSeekable ();
    
    /** 
     * Get the average estimated byte size of a record.
     */
    public abstract int getByteSizeEstimate ();
    
    /** 
     * True if the provider sends us records in chronological order.
     */
    public abstract boolean isSynchronous ();
    
    
    public final boolean addListener(LogRecordConsumer l)
    {
        return listeners.add(l);
    }

    public final boolean removeListener(LogRecordConsumer l)
    {
        return listeners.remove(l);
    }

   public final void notifyListeners(LogRecord record)
    {
        for (LogRecordConsumer l : listeners)
        {
            l.onRecord(record);
        }
    }

    /**
     * Get the number of records between progress callbacks.
     */
    public int getObservationInterval()
    {
        return observationInterval;
    }


    /**
     * Set the number of records between progress callbacks.
     *
     * @param interval the number of records per callback message, must not be negative.
     */
    public void setObservationInterval(int interval)
    {
        if (interval < 0)
        {
            throw new IllegalArgumentException("Invalid observation interval, must be positive: " + interval);
        }
        observationInterval = interval;
    }

    /**
     * Set the stopping date for this source. The reader will not read past this date.
     * @param stopDate a date that we should stop at. By default, a stop date will be null.
     */
    public void setStopDate (Date stopDate)
    {
        // Copied so later changes to the caller's Date have no effect; passing null throws
        // NullPointerException. The stop date starts as null.
        this.stopDate = new Date(stopDate.getTime());
    }
 
    /**
     * Accepts only the first command; commandSent is never reset here, so every later request
     * returns false.
     */
    public static class ParserControl
    {
        
        public enum RunCommand
        {
            NONE,
            STOP,
            START,
            PAUSE,
            INTERRUPT
        }
        
        /**
         * Volatile so the parsing thread sees a command set from another thread.
         */
        private volatile RunCommand command = RunCommand.NONE;
        private volatile boolean commandSent = false;
        /* This is used to send a command to a reader. Stopping, resuming, etc.*/
        public synchronized boolean requestCommand (RunCommand command)
        {
            // Synchronized so two concurrent requests cannot both be accepted.
            if (!commandSent)
            {
                this.command = command;
                commandSent = true;
                return true;
            }
            else return false;
        }
        public RunCommand getCommand ()
        {
            return command;
        }

    }
    
    private ParserControl control = new ParserControl();
    /**
     * Request that we stop the current read job.
     * @return True if the stop command was accepted, false if a command was already sent.
     */
    public boolean requestStop ()
    {
        return control.requestCommand (ParserControl.RunCommand.STOP);
    }
    

    public ParserControl getControl ()
    {
        return control;
    }

    /**
     * Reads records until the end of the log, a stop command, the stop date or a fatal error, and
     * reports the outcome through finish().
     */
    public final void parse ()
            throws ParseException2
    {
        LogRecord record;
        int numRecords = 0;
        int numErrors = 0;
        int numSkipped = 0;
        while (true)
        {
            //
            // If the stop flag has been set, exit immediately.
            // An interrupt only stops a seekable source.
            //
            if (control.command.equals (ParserControl.RunCommand.STOP) ||
                (control.command.equals (ParserControl.RunCommand.INTERRUPT) && this.isSeekable()))
            {
                finish (false, ParseStatus.STOPPED_EARLY, numRecords, numErrors, numSkipped);
                return;
            }
            try
            {
                //
                // Read the record.
                //
                record = readRecord();
                if (null == record)
                {
                    // A null record is handled by the ParseException2 branch below.
                    throw new ParseException2 ("Null record.");
                }
                //
                // If we have a user's stop date and this record is after it, we should just quit immediately.
                //                    
                if (null != stopDate && (record.getDate().after(stopDate)))
                {
                    finish (true, ParseStatus.SUCCESS, numRecords, numErrors, numSkipped);
                    return;
                }
                // Record found.
                ++numRecords;
                notifyListeners (record);
                //
                // Report progress
                //
                if (getObservationInterval() > 0 && (numRecords % getObservationInterval() == 0))
                {
                    reportProgress(numRecords, numErrors, numSkipped);
                }
            } 
            catch (EndOfLogException ex)
            {
                //
                // We are at the end of the log, just finish with success.
                //
                finish (true, ParseStatus.SUCCESS, numRecords + numSkipped, numErrors, numSkipped);
                return;
            } catch (SkippedRecordException ex)
            {
                ++numSkipped;
                continue;
            } catch (ParseException2 ex)
            {
                ++numErrors;
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perrStackTrace(LOG_NAME, "parse", ex);
                }

                if (ex.getFatal())
                {
                    finish (false, ParseStatus.FATAL_EXCEPTION, numRecords + numSkipped, numErrors, numSkipped);
                    throw ex;
                } else
                {
                    continue;
                }
            } catch (Throwable ex)
            {
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perrStackTrace(LOG_NAME, "parse", ex);
                }
                // This is a big problem, its a unchecked exception not handled properly.
                finish (false, ParseStatus.FATAL_EXCEPTION, numRecords, numErrors, numSkipped);

                ParseException2 cleansingException = new ParseException2 (ex);
                cleansingException.setFatal (true);
                throw cleansingException;
            }            
        }

    }

    /**
     * Reads the whole source and returns the dates of its earliest and latest records.
     */
    @Override
    public DateValidationResult getStartStopDate ()
    {
        final DateValidationResult range = new DateValidationResult();
        final LogRecordConsumer dates = record -> range.include(record.getDate());
        addListener(dates);
        try
        {
            run();
        } finally
        {
            removeListener(dates);
        }
        return range;
    }

    @Override
    public final void run ()
    {
        try
        {
            // A ParseException2 is only thrown after finish() has already reported the outcome to
            // the listeners.
            parse();        
        } catch (ParseException2 ex)
        {
            
        }
    }
    
    /**
     * The source is closed before the final progress is gathered and the finished event is fired.
     */
    private void finish (boolean success, ParseStatus status, int numRecords, int numErrors, int numSkipped)
    {
        //
        // Close the source, then report progress and fire the finished notification.
        //
        close();

        //
        // Report progress
        //
        LogfileParserObservationData observationData = new LogfileParserObservationData();
        observationData.setNumRecordsRead (numRecords);       
        observationData.setNumRecordsWithErrors(numErrors);
        observationData.setNumRecordsSkipped(numSkipped);
        updateProgress (observationData);
        
        fireFinished (success, status, observationData);
    }
    
    private void reportProgress(int numRecords, int numErrors, int numSkipped)
    {
        LogfileParserObservationData observationData = new LogfileParserObservationData();
        
        observationData.setNumRecordsRead (numRecords);       
        observationData.setNumRecordsWithErrors(numErrors);
        observationData.setNumRecordsSkipped(numSkipped);
        updateProgress (observationData);
        
        fireProgress (observationData);
    }
}
