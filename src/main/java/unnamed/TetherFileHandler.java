package unnamed;

import java.util.logging.LogRecord;

import wc.utils.utilProductPaths;

/**
 * <p>
 *     Rotating file handler for publishing Tether error messages to file.
 * </p>
 */
public class TetherFileHandler extends EventDataFileRotationHandler {

    /** File name prefix */
    public final String filePrefix;

    /**
     * <p>Constructor - with default file prefix</p>
     * <p>Default file prefix is "tether"</p>
     * @param configKeyPrefix  prefix of property keywords
     */
    public TetherFileHandler(final String configKeyPrefix) {
        this(configKeyPrefix, "tether");
    }

    /**
     * Constructor
     * @param configKeyPrefix  prefix of property keywords
     * @param filePrefix       file name prefix
     */
    public TetherFileHandler(final String configKeyPrefix, final String filePrefix) {
        super(configKeyPrefix);

        this.filePrefix = filePrefix;
    }

    /**
     * Returns the path and file name to which a record should be logged.
     * @param  record  the record being logged; used
     *                 to determine path for log file
     * @return the path and file name
     * @see EventDataFileRotationHandler#computeFilePath(LogRecord)
     * @see LogDateFormat#formatDate(long)
     */
    @Override
    public String computeFilePath(final LogRecord record) {
        // The file is picked from the LogRecord's own creation millis, so records of one rotation
        // period share a file. With the default prefix and stamp T, the name is "tetherT.txt"
        // under path.
        String timestamp = LogDateFormat.formatDate(record.getMillis());
        return this.path + utilProductPaths.getFileSeparator() +
            this.filePrefix + timestamp + ".txt";
    }
}
