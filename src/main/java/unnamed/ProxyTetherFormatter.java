/*
 * Turns ProxyTetherRecord entries into tab-separated text lines, with a matching column header
 * that BaseFormatter returns as the file head. Any other record type is logged as an error and
 * written out as the literal ERROR.
 */
package unnamed;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.LogRecord;

/**
 * Formatter for ProxyTether records
 *
 */
public class ProxyTetherFormatter extends BaseFormatter {
    /**
     * Identifies this formatter in error log entries.
     */
    private static final String COMPONENT_NAME = "ProxyTetherFormatter";

    /** Formatter to display timestamp in human readable format */
    private final DateTimeFormatter timestampFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss:SSSS")
            .withZone(ZoneId.systemDefault());

    /**
     * Constructor
     */
    public ProxyTetherFormatter() {
        // The header is always enabled and the formatter's name is empty. Its columns follow the
        // same order and separators as formatRecord: userName in quotes, and the four byte
        // counters joined by commas.
        super(true, "",
                String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t\"%s\"\t%s,%s,%s,%s%n",
                    "datetime", "clientIp", "clientPort", "proxyIp",
                    "proxyPort", "proxyClientPort", "serverIp", "serverPort",
                    "domainName", "userName",
                    "clientBytesWritten", "clientBytesRead",
                    "serverBytesWritten", "serverBytesRead") );
    }

    /**
     * Converts a {@link LogRecord} into a String
     */
    @Override
    public String format(final LogRecord record) {
        final String METHOD = "format";
        // A record of the wrong type cannot be formatted, so it falls through to the placeholder
        // below.
        if(record instanceof ProxyTetherRecord) {
            return formatRecord((ProxyTetherRecord) record);
        } else {
            // Did not receive a ProxyTetherRecord, let's complain

            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(COMPONENT_NAME, METHOD,
                        "Record was not ProxyTetherRecord");
            }
        }

        // This literal is written into the output in place of the record.
        return "ERROR";
    }

    /**
     * ProxyTetherRecord to String
     * @param record   ProxyTetherRecord to convert to String
     * @return the String equivalent of {@code record}
     */
    private String formatRecord(final ProxyTetherRecord record) {
        // Timestamps use the system default zone and four fraction digits. Byte counters still at
        // their default print as -1, and unset text fields print as "-".
        return String.format("%s\t%s\t%d\t%s\t%d\t%d\t%s\t%d\t%s\t\"%s\"\t%d,%d,%d,%d%n",
                timestampFormat.format(record.getTimestamp()),
                record.getClientIp(), record.getClientPort(), record.getProxyIp(),
                record.getProxyPort(), record.getProxyClientPort(),
                record.getServerIp(),
                record.getServerPort(), record.getDomainName(), record.getUserName(),
                record.getClientBytesWritten(), record.getClientBytesRead(),
                record.getServerBytesWritten(), record.getServerBytesRead());
    }
}
