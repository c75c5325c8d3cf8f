package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Parses the iptables log data from the tailer.
 */
public class HttpsRedirectRecordParser {

    private final static String parserTag = "HttpsRedirectRecordParser";
    /**
     * The trailing space is part of the marker, so the fields begin right after it.
     */
    private final static String redirectMarker = "HTTPS Redirect ";

    /**
     * Returns a new {@link RedirectRecord} if source and destination addresses can be found in the
     * iptables log text.
     *
     * @param logRecord The iptables log text.
     * @return {@link RedirectRecord} if successfully parsed, otherwise Optional.empty().
     */
    public Optional<RedirectRecord> parse(final String logRecord) {
        final String METHOD = "parse";
        Optional<RedirectRecord> redirectLog = Optional.empty();

        // Looks for the prefix 'HTTPS Redirect '.
        final int logOffset = logRecord.indexOf(redirectMarker);
        // Lines without the marker are skipped without logging.
        if (logOffset == -1) {
            return redirectLog;
        }

        // The regex keeps the syslog prefix up to a time, e.g. "Jan 5 10:22:01 host kernel: HTTPS
        // Redirect ..." gives "Jan 5 10:22:01". If nothing matches, the whole line is kept as the
        // timestamp.
        try {
            // Extract the timestamp.
            final String timeStamp = logRecord.replaceAll("^(\\w.+\\s+\\d+\\:\\d+\\:\\d+).+$", "$1");

            // Collect the space delimited "name=value" strings.
            final int fieldOffset = logOffset + redirectMarker.length();
            // Only text after the marker is split, so earlier words cannot become fields.
            final Map<String, String> fields = parseFields(logRecord.substring(fieldOffset));

            // Looking for the important fields only.
            final String srcAddress = fields.get("SRC");
            // A missing SPT or DPT makes parseInt throw NumberFormatException, a subclass of
            // IllegalArgumentException caught below. Such a line yields empty, e.g. "SPT=51514"
            // gives 51514.
            final int srcPort = Integer.parseInt(fields.get("SPT"));

            final String dstAddress = fields.get("DST");
            final int dstPort = Integer.parseInt(fields.get("DPT"));

            // The record is rejected here only when both addresses are missing. A record with one
            // null address is still built.
            if (srcAddress == null && dstAddress == null) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(parserTag, METHOD, String.format("ERROR: Encountered a bad log record: %s", logRecord));
                }

            } else {
                // Finally build the final result.
                redirectLog = Optional.of(new RedirectRecord(timeStamp, srcAddress, srcPort, dstAddress, dstPort));
            }

        } catch (final IllegalArgumentException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(parserTag, METHOD, String.format(
                        "ERROR: Encountered a bad log with exception (%s): %s", e.getLocalizedMessage(), logRecord));
            }
        }

        return redirectLog;
    }

    /**
     * Looks for the fields of data in the iptables log record (space delimited: key=value).
     *
     * @param text the raw log text.
     * @return map of all key=value's in the log text
     */
    private Map<String, String> parseFields(final String text) throws IllegalArgumentException {
        // Build a lookup table of name=value fields.
        final String[] tokens = text.split(" ");
        final Map<String, String> fields = new HashMap<>();

        // Populate all name=value values.
        for (String token : tokens) {
            final String[] split = token.split("=");
            // Consecutive spaces give empty tokens. Flag tokens like "DF" have no '='. "SRC="
            // splits to one part and "A=b=c" to three; all of these are skipped. For a repeated
            // key, the last value wins.
            if (token.isEmpty() || !token.contains("=") || split.length != 2) {
                continue;
            }
            fields.put(split[0], split[1]);
        }
        return fields;
    }
}
