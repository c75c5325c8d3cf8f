package unnamed;

import java.util.logging.LogRecord;

import wc.utils.utilProductPaths;

/**
 * Rotating file handler for publishing proxy Tether meta data to file
 *
 */
public class ProxyTetherFileHandler extends EventDataFileRotationHandler {

    /** File name prefix */
    public final String filePrefix;

    /**
     * <p>Constructor - with default file prefix</p>
     * <p>The default file prefix is "tetherproxy"</p>
     * @param configKeyPrefix  prefix of property keywords
     */
    public ProxyTetherFileHandler(final String configKeyPrefix) {
        this(configKeyPrefix, "tetherproxy");
    }

    /**
     * Constructor
     * @param configKeyPrefix  prefix of property keywords
     * @param filePrefix       file name prefix
     */
    public ProxyTetherFileHandler(final String configKeyPrefix, final String filePrefix) {
        super(configKeyPrefix);

        this.filePrefix = filePrefix;
    }

    /**
     * Returns the path and file name to which a record should be logged.
     * @param  record  the record being logged; used
     *                 to determine path for log file
     * @return the path and file name
     * @see EventDataFileRotationHandler#computeFilePath(LogRecord)
     */
    @Override
    public String computeFilePath(final LogRecord record) {
        // The file is picked from the LogRecord's own creation millis, not the record's timestamp
        // field, so records of one rotation period share a file. With prefix "tetherproxy" and
        // stamp T, the name is "tetherproxyT.txt" under path.
        String timestamp = LogDateFormat.formatDate(record.getMillis());
        return this.path + utilProductPaths.getFileSeparator() +
            this.filePrefix + timestamp + ".txt";
    }
}
