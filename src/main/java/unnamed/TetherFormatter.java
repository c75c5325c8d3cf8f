package unnamed;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * <p>
 *    Converts data stored in {@link TetherRecord} objects into a String.
 * </p>
 *
 */
public class TetherFormatter extends Formatter {
    private static final String COMPONENT_NAME = "TetherFormatter";

    /** Formatter to display timestamp in human readable format */
    private final DateTimeFormatter timestampFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss:SSSS")
            .withZone(ZoneId.systemDefault());

    /**
     * Converts a {@link LogRecord} into a String
     * @param record  record to convert to String
     * @return the String equivalent of {@code record}
     */
    @Override
    public String format(final LogRecord record) {
        final String METHOD = "format";
        if(record instanceof TetherRecord) {
            return formatRecord((TetherRecord) record);
        } else {
            // Did not receive a TetherRecord, let's complain
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(COMPONENT_NAME, METHOD,
                        "Record was not TetherRecord");
            }
        }

        // Any other record type is logged as an error and written as the literal text ERROR.
        return "ERROR";
    }

    /**
     * TetherRecord to String
     * @param record   TetherRecord to convert to String
     * @return the String equivalent of {@code record}
     */
    private String formatRecord(final TetherRecord record) {

        // The error information decides the severity; fatal wins over non-fatal
        if(record.getErrorInfo() != null) {
            // Formatting writes the severity back into the record. With no error info, or neither
            // flag set, the severity already on the record is kept.
            if (record.getErrorInfo().isNonFatal()) {
                record.setSeverity(TetherRecord.Severity.NON_FATAL);
            }
            if (record.getErrorInfo().isFatal()) {
                record.setSeverity(TetherRecord.Severity.FATAL);
            }
        }

        // A record without error info prints NULL for category and message and -1 for code. This
        // formatter writes no file header.
        return String.format("%s\t%s\t%d\t%s\t\"%s\"\t%d\t\"%s\"\t%d%n",
                timestampFormat.format(record.getTimestamp()),
                record.getSource(), record.getThreadId(),
                record.getErrorInfo() == null ? "NULL" : record.getErrorInfo().getCategory(),
                record.getErrorInfo() == null ? "NULL" : record.getErrorInfo().getMessage(),
                record.getErrorInfo() == null ? -1 : record.getErrorInfo().getCode(),
                record.getSeverity().getDescription(), record.getSeverity().getCode() );
    }
}
