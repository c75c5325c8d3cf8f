package unnamed;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <p>
    Self contained data structure (i.e., LogRecord) to aggregate tether
    related data, including:
    <ul>
        <li>Timestamp</li>
        <li>Severity (i.e., error severity)</li>
        <li>Event source (i.e., class creating the event)</li>
        <li>Thread id</li>
        <li>Error information</li>
    </ul>
 * </p>
 *
 * <p>The {@link LogRecord} members with which this class is concerned include:
 *
 * <ul>
 * <li>{@link LogRecord#level} - The default is {@link Level#INFO}.</li>
 * </ul>
 */
public class TetherRecord extends LogRecord {

    /**
     * Different levels of severity
     */
    public enum Severity {
        /**
         * Codes are written to the log files, so changing them changes the output. They do not
         * rank severity: FATAL is 1 and NON_FATAL is 2.
         */
        NO_ERROR(0, "No Error"),
        FATAL(1, "Fatal Error"),
        NON_FATAL(2, "Non-Fatal Error");

        /** Code metric for severity */
        private final int code;

        /** Description of severity */
        private final String description;

        /**
         * Constructor
         * @param code         severity code value
         * @param description  description of severity code
         */
        Severity(final int code, final String description) {
            this.code = code;
            this.description = description;
        }

        /**
         * Get the severity code
         * @return the severity code value
         */
        public int getCode() {
            return code;
        }

        /**
         * Get the description of severity
         * @return the description of severity
         */
        public String getDescription() {
            return description;
        }
    }

    /**
     * <p>
     *     Interface for representing a general error
     * </p>
     */
    public interface ErrorInfo {

        /**
         * Get the description of the error (or warning) message
         * @return the description of the error (or warning)
         */
        String getMessage();

        /**
         * Get the code metric of the error (or warning) message
         * @return the code metric of the error (or warning)
         */
        int getCode();

        /**
         * Get the category of the error (or warning) message
         * @return the category of the error (or warning)
         */
        String getCategory();

        /**
         * Indicates the error is non-fatal.
         * @return  {@code true} if the error is non-fatal
         */
        boolean isNonFatal();

        /**
         * Indicates the error is fatal.
         * @return  {@code true} if the error is fatal
         */
        boolean isFatal();
    }

    /** Time of event */
    private Instant timestamp = Instant.now();

    /** Who instantiated the entry */
    private String source = "-";

    /** Accommodate multithreaded systems */
    private int threadId = 0;

    /** Error severity - should be updated as appropriate */
    private Severity severity = Severity.NO_ERROR;

    /** Error information - the specific error exception, if any */
    private ErrorInfo errorInfo = null;

    /**
     * Constructor
     * @param message  is stored in property {@link LogRecord#message}
     */
    public TetherRecord(final String message) {
        // Defaults to Level.INFO. Severity starts as NO_ERROR and error info as null.
        this(Level.INFO, message);
    }

    /**
     * Constructor
     * @param level    is stored in property {@link LogRecord#level}
     * @param message  is stored in property {@link LogRecord#message}
     */
    public TetherRecord(final Level level, final String message) {
        super(level, message);
    }

    /**
     * Get the event timestamp
     * @return the event timestamp
     */
    public Instant getTimestamp() {
        // Set at creation. TetherFormatter prints this value, while the file handler picks the
        // file from LogRecord's own millis.
        return this.timestamp;
    }

    /**
     * Set the event timestamp
     * @param timestamp   the event timestamp
     * @return this object
     */
    public TetherRecord setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Get the event source (i.e., class which detected event)
     * @return the event source
     */
    public String getSource() {
        return this.source;
    }

    /**
     * Set the event source (i.e., class which detected event)
     * @param source   the event source (i.e., class which detected event)
     * @return this object
     */
    public TetherRecord setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * Get the thread ID
     * @return the thread ID
     */
    public int getThreadId() {
        return this.threadId;
    }

    /**
     * Set the thread ID
     * @param threadId   the thread ID
     * @return this object
     */
    public TetherRecord setThreadId(int threadId) {
        // Any int is stored. 0 is the unset value.
        this.threadId = threadId;
        return this;
    }

    /**
     * Get the error severity level
     * @return the error severity level
     */
    public Severity getSeverity() {
        return this.severity;
    }

    /**
     * Set the error severity level
     * @param severity   the error severity level
     * @return this object
     */
    public TetherRecord setSeverity(Severity severity) {
        // TetherFormatter overwrites this when the error info reports fatal or non-fatal. A value
        // set here survives formatting only when neither flag is set.
        this.severity = severity;
        return this;
    }

    /**
     * Get the error information (i.e., exception thrown, if any)
     * @return the error information, or {@code null}
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /**
     * Set the error information
     * @param errorInfo   the error information
     * @return this object
     */
    public TetherRecord setErrorInfo(ErrorInfo errorInfo) {
        // May be null. TetherFormatter then prints NULL for category and message and -1 for code.
        this.errorInfo = errorInfo;
        return this;
    }
}
