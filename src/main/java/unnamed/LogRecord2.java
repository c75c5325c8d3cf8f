package unnamed;

import java.util.Date;

/**
 * One logged event. RecordStore groups records by the key, which is fixed at construction.
 */
public class LogRecord2
{
    /**
     * the time this record was created.
     */
    private Date timestamp = new Date();

    /**
     * a one-line summary message of the event
     */
    private String summary = "";

    /**
     * additional information about the details of the event
     */
    private String details = "";

    /**
     * a bit of text to help identify the source of the record 
     */
    private String source = "";

    /**
     * key.
     */
    private final String key;

    /**
     * creates a record with the given key.
     */
    public LogRecord2(String key)
    {
        // Any string is accepted, null included, and RecordStore's HashMap stores a null key like
        // any other.
        this.key = key;
    }

    /**
     * return the date associated with this log record.
     */
    public Date getTimestamp()
    {
        // Returns the stored Date itself, so a caller that mutates it changes this record.
        return this.timestamp;
    }

    public void setTimestamp(final Date value)
    {
        this.timestamp = value;
    }

    /**
     * return the summary message associated with this log record.
     */
    public String getSummary()
    {
        return this.summary;
    }

    public void setSummary(final String value)
    {
        this.summary = value;
    }

    /**
     * return the detail message associated with this log record.
     */
    public String getDetails()
    {
        return this.details;
    }

    public void setDetails(final String value)
    {
        this.details = value;
    }

    /**
     * return the source text associated with this log record.
     */
    public String getSource()
    {
        return this.source;
    }

    public void setSource(final String value)
    {
        this.source = value;
    }

    /**
     * return the key associated with this log record.
     */
    public String getKey()
    {
        return this.key;
    }
}
