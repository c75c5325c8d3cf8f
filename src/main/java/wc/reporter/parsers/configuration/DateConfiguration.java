/*
 * Holds the settings for turning date strings into ZonedDateTime values, and builds the parsing
 * function from them. Settings arrive through the get/set pairs, the string setters or the
 * Builder. getDateFormatter reads them once to choose between epoch-timestamp parsing and pattern
 * parsing, and returns a lambda that the caller applies to each input string. Building the pattern
 * formatter can switch gmtToLocalTime on as a side effect, so equals, hashCode and toString may
 * give different results before and after the first getDateFormatter call.
 */
package wc.reporter.parsers.configuration;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.XmlCommandSerializer;

public class DateConfiguration {

    private String dateformat;
    private String dateformatLocale;
    private boolean dateTimestamp;
    /**
     * When true, the pattern formatter parses in GMT and each parsed value is converted to the
     * caller's zone. buildDateTimeFormatter also forces it on when the pattern contains z.
     */
    private boolean gmtToLocalTime = false;

    public String dateformatGet() {
        return dateformat;
    }

    public void dateformatSet(String dateformat) {
        this.dateformat = dateformat;
    }

    public String dateformatLocaleGet() {
        return dateformatLocale;
    }

    public void dateformatLocaleSet(String dateformatLocale) {
        this.dateformatLocale = dateformatLocale;
    }

    public void dateTimestampSet(boolean timestamp) {
        this.dateTimestamp = timestamp;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; null or any other text gives
     * false.
     */
    public void dateTimestampSet(String value) {
        this.dateTimestamp = Boolean.valueOf(value);
    }

    public boolean dateTimestampGet() {
        return dateTimestamp;
    }

    public void gmtToLocalTime(boolean gmtToLocalTime) {
        this.gmtToLocalTime = gmtToLocalTime;
    }

    public boolean isGmtToLocalTime() {
        return gmtToLocalTime;
    }

    @Override
    public int hashCode() {
        // Folds in the same four fields that equals compares, so equal objects hash alike.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.dateformat);
        hash = 79 * hash + Objects.hashCode(this.dateformatLocale);
        hash = 79 * hash + (this.dateTimestamp ? 1 : 0);
        hash = 79 * hash + (this.gmtToLocalTime ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DateConfiguration other = (DateConfiguration) obj;
        if (this.dateTimestamp != other.dateTimestamp) {
            return false;
        }
        if (this.gmtToLocalTime != other.gmtToLocalTime) {
            return false;
        }
        if (!Objects.equals(this.dateformat, other.dateformat)) {
            return false;
        }
        return Objects.equals(this.dateformatLocale, other.dateformatLocale);
    }

    /**
     * Reads dateformatLocale as language, language|country or language|country|variant, e.g.
     * "de|DE" gives German for Germany. A null value, or four or more parts, leaves Locale.US.
     */
    private Locale getLocale() {
        Locale locale = Locale.US;
        if (null != this.dateformatLocaleGet()) {
            String[] split = this.dateformatLocaleGet().split("\\|");
            switch (split.length) {
                case 1:
                    locale = new Locale(split[0]);
                    break;
                case 2:
                    locale = new Locale(split[0], split[1]);
                    break;
                case 3:
                    locale = new Locale(split[0], split[1], split[2]);
                    break;
            }
        }
        return locale;
    }

    public String toXmlScript(String elementName) {
        return XmlCommandSerializer.buildObjectXml(this, elementName);
    }

    @Override
    public String toString() {
        return "DateConfiguration{" + "dateformat=" + dateformat + ", dateformatLocale=" + dateformatLocale + ", dateTimestamp=" + dateTimestamp + ", gmtToLocalTime=" + gmtToLocalTime + '}';
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * build() returns the instance created in the constructor, not a copy, so with... calls made
     * after build still change that object.
     */
    public static class Builder {

        private final DateConfiguration configuration;

        private Builder() {
            this.configuration = new DateConfiguration();
        }

        public Builder withDateformat(String value) {
            configuration.dateformat = value;
            return this;
        }

        public Builder withDateformatLocale(String value) {
            configuration.dateformatLocale = value;
            return this;
        }

        /**
         * Parse dates as epoch timestamps. If a dateformat is set, it is used
         * as a regex with the named groups {@code timestamp} and {@code timezone}.
         */
        public Builder withDateTimestamp(boolean value) {
            configuration.dateTimestamp = value;
            return this;
        }

        /**
         * @param value Use gmt to dateformat parsing and than translate to
         * system time, else use system time to parse dates;
         */
        public Builder withGmtToLocalTime(boolean value) {
            configuration.gmtToLocalTime = value;
            return this;
        }

        public DateConfiguration build() {
            return configuration;
        }
    }

    private DateTimeFormatter buildDateTimeFormatter(boolean defaultYear, ZoneId zone) {
        // Timestamp mode returns null, since the returned function never uses a formatter in that
        // mode.
        if (dateTimestampGet()) {
            return null;
        }

        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                .appendPattern(dateformat);
        // Patterns without a year field get the current year in the given zone; otherwise
        // ZonedDateTime.parse would lack a year.
        if (defaultYear) {
            builder.parseDefaulting(ChronoField.YEAR, ZonedDateTime.now(zone).getYear());
        }

        // A pattern containing z carries its own zone name. Setting the field here lasts beyond
        // this call: it makes the formatter default to GMT and makes later parses convert to the
        // target zone.
        if (!isGmtToLocalTime() && dateformat.contains("z")) {
            gmtToLocalTime = true;
        }

        return builder.toFormatter(getLocale()).withZone(isGmtToLocalTime() ? ZoneId.of("GMT") : ZoneId.systemDefault());
    }

    public Function<String, Optional<ZonedDateTime>> getDateFormatter(ZoneId zoneId) {
        // Detects whether the pattern lacks a year, e.g. "MMM dd HH:mm:ss" gives true and
        // "yyyy-MM-dd" gives false. A null pattern gives false.
        boolean defaultYear = (null != dateformat && !(dateformat.contains("yy") || dateformat.contains("YY")));
        DateTimeFormatter formatter = buildDateTimeFormatter(defaultYear, zoneId);
        // Captured once, so later setter calls do not affect the returned function. The exception
        // is gmtToLocalTime, which the lambda reads on each call.
        final boolean tempDateTimestamp = dateTimestampGet();
        final Pattern pattern = tempDateTimestamp && null != dateformatGet() ? Pattern.compile(dateformatGet()) : null;

        return (String input) -> {
            if (null == input) {
                return Optional.empty();
            } else if (tempDateTimestamp) {
                if (null != pattern) {
                    Matcher matcher = pattern.matcher(input);
                    if (matcher.matches()) {
                        String timestamp = matcher.group("timestamp");
                        // A timestamp of 19 or more characters splits into 10 digits of seconds
                        // plus nanoseconds, e.g. "1700000000123456789" is 1700000000 s and
                        // 123456789 ns. A shorter one is read as milliseconds. The timezone group
                        // must be text that ZoneOffset.of accepts, such as "+02:00".
                        return Optional.of(ZonedDateTime.ofInstant(timestamp.length() > 18 ? Instant.ofEpochSecond(Long.parseLong(timestamp.substring(0, 10)), Long.parseLong(timestamp.substring(10))) : Instant.ofEpochMilli(Long.parseLong(timestamp)), ZoneId.ofOffset("GMT", ZoneOffset.of((matcher.group("timezone"))))));
                    } else {
                        return Optional.empty();
                    }
                } else if (input.length() > 18) {
                    // Without a pattern, the length picks the unit: 19 or more characters are read
                    // as seconds plus nanoseconds, 13 to 18 as milliseconds (e.g.
                    // "1700000000123"), and 12 or fewer as seconds.
                    return Optional.of(ZonedDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(input.substring(0, 10)), Long.parseLong(input.substring(10))), zoneId));
                } else if (input.length() > 12) {
                    return Optional.of(ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(input)), zoneId));
                } else {
                    return Optional.of(ZonedDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(input)), zoneId));
                }
            } else {
                ZonedDateTime result = ZonedDateTime.parse(input, formatter);
                // A yearless date that lands in the future is assumed to belong to the previous
                // year, e.g. "Dec 31" parsed in January steps back one year.
                if (defaultYear && result.isAfter(ZonedDateTime.now(zoneId))) {
                    result = result.minusYears(1);
                }
                // Converts to the requested zone only when parsing used GMT or the caller's zone
                // differs from the system default; otherwise the value is already in the system
                // zone.
                if (isGmtToLocalTime() || !zoneId.equals(ZoneId.systemDefault())) {
                    result = result.withZoneSameInstant(zoneId);
                }
                return Optional.ofNullable(result);
            }
        };
    }
}
