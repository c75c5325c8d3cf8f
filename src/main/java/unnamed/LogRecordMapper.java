/*
 * Turns one parsed log line, given as a map from field keys to raw strings, into a LogRecord,
 * applying the per-logfile options for hex IP decoding, URL scheme completion, year and time-zone
 * fixes, result mapping and byte counts. TokenExtractor cuts one field out of a raw line by
 * character positions, and LogField supplies the map keys that toLogRecord reads. A key missing
 * from the map leaves the matching record field null or at a default.
 */
package unnamed;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

public class LogRecordMapper {
    private static final String LOG_TAG = "TokenUtils";

    /**
     * Holds one field's character span within a line; extract fills value and returns this so
     * calls can be chained.
     */
    public static class TokenExtractor {

        public LogfileConfiguration.TokenGroup group;
        public String value;
        public int start;
        public int end;

        public TokenExtractor(LogfileConfiguration.TokenGroup group, int start, int end) {
            super();
            this.group = group;
            this.start = start;
            this.end = end;
        }

        public TokenExtractor extract(String line) {
            // start is inclusive and end exclusive, as in substring, and both must lie within the
            // line or substring throws.
            this.value = line.substring(start, end);
            if (group != null) {
                // For a backtracked group the first occurrence of the group's start character is
                // removed, e.g. a start of '[' turns '[abc' into 'abc'.
                if (group.wasBacktracked) {
                    value = this.value.replaceFirst(toRegexClass(this.group.startGet()), "");
                }
            }
            return this;
        }

        /**
         * Builds a regex matching exactly c: brackets are backslash-escaped, and other characters
         * are wrapped in a one-character class, e.g. '.' becomes '[.]'.
         */
        private static String toRegexClass(char c) {
            switch (c) {
                case '[':
                case ']':
                    return "\\" + c;
                default:
                    return "[" + c + "]";
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Keys under which the parser stores each field in the record map; toLogRecord reads every one
     * of them.
     */
    public enum LogField {
        USER("user"),
        IPADDRESS("ipaddress"),
        METHOD("httpverb"),
        URL("url"),
        PROTOCOL("protocol"),
        PORT("port"),
        DATETIME("datetime"),
        RESULTCODE("resultcode"),
        BYTES("bytes"),
        USERAGENT("useragent"),
        REFERER("referer"),
        CONTENT_TYPE("contenttype"),
        CATEGORY("category"),
        APPLICATION("app");

        private final String key;

        LogField(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Maps a port string to the scheme prefix for scheme-less URLs; a port not listed gives null,
     * and the URL then gets no prefix.
     */
    private static final HashMap<String, String> portToScheme = new HashMap<String, String>() {{
        put("80", "http://");
        put("443", "https://");
        put("21", "ftp://");
    }};

    private static String convertHexToIp(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        try {
            long padding = ipAddress.length() > 8 ? 10 : 16;
            long ipAddrLong = Long.parseLong(ipAddress, (int) padding);
            long mask[] = {0x000000FF, 0x0000FF00, 0x00FF0000, 0xFF000000};
            StringBuilder ipAddressSB = new StringBuilder();
            ipAddressSB.append((ipAddrLong & mask[3]) >> 24);
            ipAddressSB.append(".");
            ipAddressSB.append((ipAddrLong & mask[2]) >> 16);
            ipAddressSB.append(".");
            ipAddressSB.append((ipAddrLong & mask[1]) >> 8);
            ipAddressSB.append(".");
            ipAddressSB.append(ipAddrLong & mask[0]);
            return ipAddressSB.toString();
        } catch (NumberFormatException nfe) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_TAG, "convertLongToIpAddress", String.format("Error converting ip to long %s. %s", ipAddress, nfe));
            }
            return ipAddress;
        }

    }

    /**
     * sdf is used only when the config does not mark the datetime as a millisecond timestamp; a
     * datetime it cannot parse throws ParseException.
     */
    public static LogRecord toLogRecord(LogfileConfiguration logfileConfiguration, Map<String, String> record, DateFormat sdf) throws ParseException {
        LogRecord model = new LogRecord();

        model.setUser(record.get(LogField.USER.key));

        if (logfileConfiguration.isConvertHexToIp()) {
            model.setIpAddress(convertHexToIp(record.get(LogField.IPADDRESS.key)));
        } else {
            model.setIpAddress(record.get(LogField.IPADDRESS.key));
        }
        String method = record.get(LogField.METHOD.key);
        String url = record.get(LogField.URL.key);
        String protocol = record.get(LogField.PROTOCOL.key);

        if (url != null) {
            String lowerCaseUrl = url.toLowerCase(Locale.getDefault());
            if (logfileConfiguration.isAddProtocolFromPort()) {
                if (!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
                    String port = record.get(LogField.PORT.key);
                    protocol = portToScheme.get(port);
                    url = (null == protocol ? "" : protocol) + url;
                }
            } else if (logfileConfiguration.isAddHttpsFromConnect()) {
                if (url != null) {
                    if ("CONNECT".equalsIgnoreCase(method)) {
                        if (!lowerCaseUrl.startsWith("https://") && !lowerCaseUrl.startsWith("http://")) {
                            url = "https://" + url;
                        }
                    } else {
                        if (!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
                            url = "http://" + url;
                        }
                    }
                }
            }
        }

        model.setUrl(url);
        model.setProtocol(protocol);
        model.setMethod(record.get(LogField.METHOD.getKey()));
        model.setUserAgent(record.get(LogField.USERAGENT.getKey()));
        model.setReferer(record.get(LogField.REFERER.getKey()));
        model.setContentType(record.get(LogField.CONTENT_TYPE.getKey()));
        model.setCategory(record.get(LogField.CATEGORY.getKey()));
        model.setApplication(record.get(LogField.APPLICATION.getKey()));
        String dateTime = record.get(LogField.DATETIME.key);
        if (null != dateTime) {
            Date date;
            // In timestamp mode the string must hold epoch milliseconds, otherwise Long.parseLong
            // throws NumberFormatException.
            if (logfileConfiguration.dateTimestampGet()) {
                date = new Date(Long.parseLong(dateTime));
            } else {
                date = sdf.parse(dateTime);
            }
            // For formats without a year the current year is put in, and if the result lies in the
            // future the previous year is used, e.g. a December entry read in January lands in
            // last year's December. The GMT shift happens before that check, so the comparison
            // uses the shifted time.
            if (logfileConfiguration.isAddCurrentYear()) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                date = c.getTime();
                if (logfileConfiguration.isGmtToLocalTime()) {
                    date = new Date(TimeUtils.gmtToLocal(date.getTime()));
                }
                if (date.after(Calendar.getInstance().getTime())) {
                    Calendar minusOneYear = Calendar.getInstance();
                    minusOneYear.setTime(date);
                    minusOneYear.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
                    date = minusOneYear.getTime();
                }
            } else {
                if (logfileConfiguration.isGmtToLocalTime()) {
                    date = new Date(TimeUtils.gmtToLocal(date.getTime()));
                }
            }

            model.setDatetime(date);
        }

        // Without a result code the record counts as SUCCESS and no code is stored; otherwise the
        // config maps the code to a Result.
        String resultCode = record.get(LogField.RESULTCODE.key);
        if (null != resultCode) {
            model.setResult(logfileConfiguration.getResult(resultCode));
            model.setResultCode(resultCode);
        } else {
            model.setResult(LogRecord.Result.SUCCESS);
        }

        // A value not starting with a digit becomes 0. A value containing '.' or ',' is parsed
        // with US number rules and multiplied by 1000, e.g. '1.5' gives 1500, while a plain digit
        // string is parsed as it is.
        String strBytes = record.get(LogField.BYTES.key);
        if (null != strBytes) {
            long bytes = 0L;
            char firstDigit = strBytes.charAt(0);
            if (firstDigit >= '0' && firstDigit <= '9') {
                if (strBytes.contains(".") || strBytes.contains(",")) {
                    bytes = Double.valueOf(NumberFormat.getNumberInstance(Locale.US).parse(strBytes).doubleValue() * 1e3).longValue();
                } else {
                    bytes = Long.parseLong(strBytes);
                }
            }
            model.setBytes(bytes);
        }

        return model;
    }
}
