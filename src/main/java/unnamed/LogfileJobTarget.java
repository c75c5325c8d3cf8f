package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * collects log records for an import job until it is complete
 */
public class LogfileJobTarget implements LogRecordConsumer, RecordConsumer {
    /**
     * The future is completed with the live records list. Later complete calls do nothing, but
     * onRecord keeps adding to the same list after completion.
     */
    private final CompletableFuture<Collection<LogRecord>> completion = new CompletableFuture<>();
    
    private final LogfileConfiguration configuration;
    
    private final Collection<LogRecord> records = new ArrayList<>();
    
    private final int maxRecords;
    
    /** consecutive error tracking */
    private long consecutiveCount = 0;
    
    /** max consecutive error limit before actions */
    private final int maxConsecutiveErrors;
    
    /** offset position of the import */
    private ParseException2 currentPosition;
    
    /**
     * initialize with the given configuration
     *
     * @param config the configuration for the import
     * @param maxRecords number of records to obtain from job before completion
     */
    public LogfileJobTarget(LogfileConfiguration config, int maxRecords) {
        this.configuration = config;     
        this.maxRecords = maxRecords;
        // The error limit comes from the configuration here, while the other constructor takes it
        // as an argument.
        this.maxConsecutiveErrors = config.maxConsecutiveErrorsGet();               
    }
    
    /**
     * initialize with the given configuration and consecutive error limit
     * @param config the configuration for the import
     * @param maxRecords number of records to obtain from job before completion
     * @param consecutiveErrorLimit max consecutive errors allowed before job completion
     */
    public LogfileJobTarget(LogfileConfiguration config, int maxRecords, int consecutiveErrorLimit) {
        this.configuration = config;        
        this.maxRecords = maxRecords;
        this.maxConsecutiveErrors = consecutiveErrorLimit;
    }

    @Override
    public void onRecord(LogRecord record) {
        // With maxRecords 100, the 100th record completes the target. A maxRecords of 0 or less
        // completes it on the first record.
        this.records.add(record);

        // reset consecutive error count when a record is received
        consecutiveCount = 0;
        
        // complete this target if reached # records for query
        if (records.size() >= maxRecords) {
            this.completion.complete(records);
        }
    }

    /**
     * received position info with every non-record event
     */
    @Override
    public void onPosition(ParseException2 evt) {
        // Each position event counts as one consecutive error, and any record resets the count.
        // With a limit of 5, the fifth position event in a row completes the target. A limit of 0
        // or less completes it on the first event.
        currentPosition = evt;
        
        // track consecutive non-records and complete if reached limit
        consecutiveCount++;
        if (consecutiveCount >= maxConsecutiveErrors) {
            this.completion.complete(records);
        }
    }

    /**
     * when the file is done (regardless of how it got there), push the results.
     */
    public void complete() {
        completion.complete(records);
    }

    @Override
    public boolean test(Class c) {
        // Accepts BaseInternetRecord and its subclasses. accept casts without checking, so it must
        // only receive types this test approved.
        return BaseInternetRecord.class.isAssignableFrom(c);
    }
    

    /**
     * converts an internet record into a log record and collects it
     */
    @Override
    public void accept(LogEntry record) {
        // The IP address, username and date are copied, and a web record's URL, bytes and result.
        BaseInternetRecord sqtRecord = (BaseInternetRecord) record;
        
        LogRecord recordDs = new LogRecord();
        
        // add ip address to record
        recordDs.setIpAddress(sqtRecord.getIpAddress());
        // add username to record
        recordDs.setUsername(sqtRecord.getUsername());
        
        // add datetime timestamp to record
        recordDs.setDate(new Date(sqtRecord.getDatetime().toEpochSecond() * 1000));

        if (sqtRecord instanceof WebRecord) {
            WebRecord web = (WebRecord) sqtRecord;
            recordDs.setUrl(web.getUrl());
            recordDs.setBytes(web.getBytes());
            if (web.getResult() != null) {
                recordDs.setResult(LogRecord.Result.valueOf(web.getResult().name()));
            }
        }
        
        onRecord(recordDs);
    }

    public LogfileConfiguration getConfiguration() {
        return configuration;
    }

    public CompletableFuture<Collection<LogRecord>> getFuture() {
        return completion;
    }  

    public long getConsecutiveCount() {
        return consecutiveCount;
    }
    
    public void setConsecutiveCount(int value) {
        this.consecutiveCount = (long) value;
    }

    public int getMaxConsecutiveErrors() {
        return maxConsecutiveErrors;
    }    

    public ParseException2 getCurrentPosition() {
        return currentPosition;
    }
}
