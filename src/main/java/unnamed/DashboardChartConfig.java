/*
 * Describes one dashboard chart query: its chart type, metric, grouping, time window and optional
 * filters, plus helpers that turn raw result keys and timestamps into display labels. Instances
 * come only from Builder. Builder fills one private instance through its setters, and build()
 * checks that times, type, metric and grouping are set before returning that same instance.
 * Grouping and TimeRange.TimeBucket each carry a label function that callers apply to raw bucket
 * keys through format(). TimeRange picks a bucket size from the window length and renders the
 * window as a caption. getQueryPath derives a query template path from the type, metric, grouping
 * and index.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class DashboardChartConfig {

    private static final String TAG = "DashboardChartConfig";

    /**
     * The lowercased constant name becomes the first part of the query file name built in
     * buildQueryPath.
     */
    public enum ChartType {
        TOP,
        TREND
    }

    /**
     * Each constant pairs a field name, a display title and a label function that format() applies
     * to one raw bucket key.
     */
    public enum Grouping {

        /**
         * Every key is labelled "Enterprise" whatever its value, and buildQueryPath appends
         * "_nogroup" only for this constant.
         */
        NOGROUP("Enterprise", "Groups", (ignore) -> "Enterprise"),
        USER("user.keyword", "Users", (u) -> u),
        /**
         * Group keys are labelled with whatever GaiDirectInterfaceWrapper.getLastSegment returns for them.
         */
        GROUP("group.keyword", "Groups", (g) -> GaiDirectInterfaceWrapper.getLastSegment(g)),
        /**
         * A new formatter is built on each call from the current default locale, so a change of
         * default locale shows up in the next label produced.
         */
        CATEGORY("category", "Categories", (c) -> new LocalizedCategoryFormatter2(Locale.getDefault()).apply(c)),
        CLASSIFICATION("classification", "Classifications", (c) -> new LocalizedClassificationFormatter2(Locale.getDefault()).apply(c)),
        /**
         * A value with a scheme and host is reduced to its host alone. A bare name without a
         * scheme parses as a relative URI with no host, and a value that fails to parse is caught,
         * so both come back unchanged.
         */
        DOMAIN("domain.keyword", "Sites", (domainUrl) -> {
            try {
                final URI host = new URI(domainUrl);
                return null == host.getHost() ? domainUrl : host.getHost();
            } catch (URISyntaxException e) {
                return domainUrl;
            }
        }),
        /**
         * Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives "Denied
         * Traffic" while "false", "yes" or null all give "Allowed Traffic".
         */
        DENIED("blocked", "Traffic", (val) -> String.format("%s Traffic", Boolean.parseBoolean(val) ? "Denied" : "Allowed")),
        USERAGENT("useragent.keyword", "User Agents", (ua) -> ua),
        /**
         * From here on, every label function returns the raw key unchanged.
         */
        APPLICATION("application", "Applications", (ignore) -> ignore),
        APPSITE("appsite", "App/Sites", (ignore) -> ignore),
        NETWORK("network", "Networks", (ignore) -> ignore),
        COUNTRY("country", "Countries", (ignore) -> ignore),
        PROTOCOL("protocol", "Protocols", (ignore) -> ignore),
        ACTION("action", "Actions", (ignore) -> ignore),
        IP("ip.keyword", "IP Address", (ignore) -> ignore),
        RESULTCODE("resultcode", "Result Code", (ignore) -> ignore),
        CONTENTTYPE("contenttype.keyword", "Content-Type", (ignore) -> ignore),
        DEVICEOS("deviceos.keyword", "Device OS", (ignore) -> ignore),
        DEVICENAME("devicename.keyword", "Device Name", (ignore) -> ignore),
        ASSIGNEDIP("assignedip.keyword", "Assigned IP", (ignore) -> ignore),

        O365_EVENTPROVIDER("event.provider.keyword", "Event Providers", (ignore) -> ignore),
        O365_EVENTACTION("event.action.keyword", "Event Actions", (ignore) -> ignore),
        O365_EVENTOUTCOME("event.outcome.keyword", "Event Actions", (ignore) -> ignore),
        O365_EVENTCATEGORY("event.category.keyword", "Event Actions", (ignore) -> ignore),
        O365_EVENTTYPE("event.type.keyword", "Event Types", (ignore) -> ignore),
        O365_IP("o365.audit.ClientIP.keyword", "IP Addresses", (ignore) -> ignore),
        O365_FILENAME("file.name.keyword", "File Names", (ignore) -> ignore),
        O365_FILEEXTENSION("file.extension.keyword", "File Extensions", (ignore) -> ignore),
        O365_FILEDIRECTORY("file.directory.keyword", "File Directories", (ignore) -> ignore),
        O365_OPERATION("o365.audit.Operation.keyword", "Operations", (ignore) -> ignore),
        O365_CITY("source.geo.city_name.keyword", "Cities", (ignore) -> ignore),
        O365_COUNTRY("source.geo.country_iso_code.keyword", "Countries", (ignore) -> ignore),
        O365_REGION("source.geo.region_name.keyword", "Regions", (ignore) -> ignore),
        O365_USERAGENT("user_agent.name.keyword", "User-Agents", (ignore) -> ignore),
        O365_OS("user_agent.os.full.keyword", "OS", (ignore) -> ignore),
        O365_USERNAME("user.name.keyword", "Users", (ignore) -> ignore);

        private final String title;
        private final String field;
        private final Function<String, String> labelFunction;

        /**
         * The arguments arrive as field then title, which is the reverse of the field declaration
         * order above.
         */
        Grouping(String field, String title, Function<String, String> labelFunction) {
            this.field = field;
            this.title = title;
            this.labelFunction = labelFunction;
        }

        public String getField() {
            return field;
        }

        public String getTitle() {
            return title;
        }

        /**
         * What null yields depends on the constant: NOGROUP returns "Enterprise", DENIED returns
         * "Allowed Traffic", the identity constants return null, and DOMAIN's URI constructor
         * would throw.
         */
        public String format(String val) {
            return labelFunction.apply(val);
        }
    }

    /**
     * The lowercased constant name becomes the second part of the query file name, so TOTAL_BYTES
     * contributes "total_bytes".
     */
    public enum Metric {

        HITSVISITS("", ""),
        BYTES("bytes", "Bytes"),
        TIMEONLINE("timeonline", "Time Online"),

        TOTAL_BYTES("totalbytes", "Total Bytes"),
        BYTES_SENT("sentbytes", "Bytes Sent"),
        BYTES_RECEIVED("receivedbytes", "Bytes Received"),

        ;

        private final String field;
        private final String title;

        Metric(String field, String title) {
            this.field = field;
            this.title = title;
        }

        public String getField() {
            return field;
        }

        /**
         * This is a substring test, so it is true for BYTES, TOTAL_BYTES, BYTES_SENT and
         * BYTES_RECEIVED and false for HITSVISITS and TIMEONLINE.
         */
        public boolean isBytes() {
            return this.field.contains("bytes");
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Holds a start and an end with their zones. Both granularity and caption derive from the
     * wall-clock length computed by duration().
     */
    public static final class TimeRange {
        private final ZonedDateTime start;
        private final ZonedDateTime end;

        /**
         * This formatter is stateful: each label depends on the label produced just before it.
         * Feed one instance a single series in ascending time order, and do not share it between
         * series or threads.
         */
        public static final class DateLabelFormatter implements Function<String, String> {

            private final DateTimeFormatter hourFormatter = DateTimeFormatter.ofPattern("h a");
            private final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM d, h a");
            private final DateTimeFormatter parser;
            private final ZoneId zone;
            /**
             * Holds the timestamp of the last label that was printed with its date, and starts
             * null so that the first label carries a date.
             */
            private ZonedDateTime lastDay;

            public DateLabelFormatter(String parsePattern, ZoneId zone) {
                parser = DateTimeFormatter.ofPattern(parsePattern);
                this.zone = zone;
            }

            @Override
            public String apply(String t) {
                // The text must match the parse pattern given to the constructor. It is read as a
                // local date-time and then placed in the range's zone.
                final ZonedDateTime val = LocalDateTime.parse(t, parser).atZone(zone);
                // Only the day of month is compared. For a series of 10 PM, 11 PM and then
                // midnight of the next day, the labels are the full "MMM d, h a" form, then "11
                // PM", then the full form again for the new day.
                if (lastDay == null || lastDay.getDayOfMonth() != val.getDayOfMonth()) {
                    this.lastDay = val;
                    return lastDay.format(dayFormatter);
                }
                return val.format(hourFormatter);
            }
        }

        /**
         * The code selects the step through getStep, the pattern describes how bucket keys are
         * written, and the label function turns a key into display text.
         */
        public static final class TimeBucket {
            private final String code;
            private final String pattern;
            private final Function<String, String> labelFunction;

            public TimeBucket(String code, String pattern) {
                this.code = code;
                this.pattern = pattern;
                // Without a label function, format returns the key unchanged.
                this.labelFunction = (t) -> t;
            }

            public TimeBucket(String code, String pattern, Function<String, String> labelFunction) {
                this.code = code;
                this.pattern = pattern;
                this.labelFunction = labelFunction;
            }

            public String getCode() {
                return code;
            }

            public String getPattern() {
                return pattern;
            }

            public String format(String val) {
                return labelFunction.apply(val);
            }

            /**
             * "1M" gives a Period, so stepping follows calendar months of varying length. "1D" and
             * any unrecognised code both give one day.
             */
            public TemporalAmount getStep() {
                final TemporalAmount duration;
                switch (code) {
                    case "1H":
                        duration = Duration.ofHours(1);
                        break;
                    case "1M":
                        duration = Period.ofMonths(1);
                        break;
                    case "1D":
                    default:
                        duration = Duration.ofDays(1);
                        break;
                }
                return duration;
            }
        }

        public TimeRange(ZonedDateTime start, ZonedDateTime end) {
            this.start = start;
            this.end = end;
        }

        public ZonedDateTime getStart() {
            return start;
        }

        public ZonedDateTime getEnd() {
            return end;
        }

        /**
         * The code adds the end offset minus the start offset so that the span is measured in
         * wall-clock time. From midnight to midnight across a spring-forward change is 23 real
         * hours, but with offsets of -18000 and -14400 seconds it gains 3600 seconds and counts as
         * 24 hours.
         */
        private Duration duration() {
            return Duration.between(start, end).plusSeconds(end.getOffset().getTotalSeconds() - start.getOffset().getTotalSeconds());
        }

        /**
         * Two days gives 48 hours, which is hourly with dated labels. Ten days gives daily "MMM d"
         * buckets, and 61 days or more gives monthly "MMM" buckets.
         */
        public TimeBucket getGranularity() {
            final Duration duration = duration();

            // toHours truncates, so a span of 24 hours 59 minutes still counts as 24 and gets
            // plain hourly "h a" buckets.
            if (duration.toHours() <= 24) {
                return new TimeBucket("1H", "h a");
            } else if (duration.toHours() <= 48) {
                // Spans of 25 to 48 whole hours cross a day boundary, so the labels come from a
                // DateLabelFormatter in the start zone, which adds the date when the day changes.
                return new TimeBucket("1H", "MMM d yy, h a", new DateLabelFormatter("MMM d yy, h a", start.getZone()));
            } else if (duration.toDays() < 61) {
                return new TimeBucket("1D", "MMM d");
            } else {
                return new TimeBucket("1M", "MMM");
            }
        }

        @Override
        public String toString() {
            final Duration duration = duration();

            // Only the hour of day is tested, so both ends must fall in the midnight hour to be
            // treated as whole days. Any other case prints both ends with the hour.
            if (start.getHour() == 0 && end.getHour() == 0) {
                // This is one or more full days
                if (duration.toHours() == 24) {
                    // When today's range ends in the future, the caption shows the start date
                    // followed by the current time in the end zone, because data runs only up to
                    // now.
                    if (end.isAfter(ZonedDateTime.now(end.getZone()))) {
                        final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
                        final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("h:mm a");
                        return String.format("%s at %s",
                                start.format(dayFormatter),
                                ZonedDateTime.now(end.getZone()).format(timeFormatter)
                        );
                    } else {
                        final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
                        return String.format("%s", start.format(dayFormatter));
                    }
                } else {
                    // When both ends fall on the first of a month, the caption names months rather
                    // than days.
                    if ((start.getDayOfMonth() == 1 && end.getDayOfMonth() == 1)) {
                        // The code accepts the next month of the same number or December to
                        // January. Only the month numbers are compared, and the years are not.
                        if ((start.getMonthValue() == end.getMonthValue() - 1) || (12 == start.getMonthValue() && 1 == end.getMonthValue())) {
                            final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM, yyyy");
                            return String.format("%s", start.format(dayFormatter));
                        } else {
                            final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM, yyyy");
                            return String.format("%s - %s", start.format(dayFormatter), end.format(dayFormatter));
                        }
                    } else {
                        final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
                        // The end is exclusive at midnight, so one second is subtracted to show
                        // the last day covered. A range from the 1st to the 8th at midnight prints
                        // the 1st through the 7th.
                        return String.format("%s - %s", start.format(dayFormatter), end.minusSeconds(1).format(dayFormatter));
                    }
                }
            } else {
                final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy h a");
                return String.format("%s - %s", start.format(dayFormatter), end.format(dayFormatter));
            }
        }
    }

    /**
     * This value comes from Builder and is used only in toString.
     */
    private final DeviceAddress key;
    private ChartType type;
    private Metric metric;
    private Grouping grouping;
    /**
     * An empty Optional means the filter was never set, which differs from a present false set
     * through setVisitOnly or setDeniedOnly.
     */
    private Optional<Grouping> subgrouping = Optional.empty();
    private Optional<Boolean> visitOnly = Optional.empty();
    private Optional<Boolean> deniedOnly = Optional.empty();
    private Optional<String> source = Optional.empty();
    private TimeRange times;
    private Optional<TimeRange> secondaryTimes = Optional.empty();
    private Optional<String> category = Optional.empty();
    private Optional<String> networkSegment = Optional.empty();
    private Optional<String> appsite = Optional.empty();
    private Optional<String> application = Optional.empty();
    private Optional<String> country = Optional.empty();
    private Optional<String> protocol = Optional.empty();
    private Optional<String> action = Optional.empty();
    private Optional<String> username = Optional.empty();
    private Optional<String> ip = Optional.empty();
    private Optional<String> group = Optional.empty();
    /**
     * These sets grow with each add call on Builder, duplicates collapse, and the getters return
     * these same sets.
     */
    private final Set<String> restrictGroups = new HashSet<>();
    private final Set<String> disabledCategories = new HashSet<>();
    private Optional<String> classification = Optional.empty();
    private Optional<String> index = Optional.empty();
    /**
     * These defaults hold unless Builder overrides them, with no range check on the new value.
     */
    private int groupingSize = 15;
    private int subgroupingSize = 5;

    private DashboardChartConfig(DeviceAddress key) {
        this.key = key;
    }

    public ChartType getType() {
        return type;
    }

    public Grouping getGrouping() {
        return grouping;
    }

    public Optional<Grouping> getSubgrouping() {
        return subgrouping;
    }

    public Optional<Boolean> getDeniedOnly() {
        return deniedOnly;
    }

    public Optional<String> getSource() {
        return source;
    }

    public Optional<Boolean> getVisitOnly() {
        return visitOnly;
    }

    public TimeRange getTimes() {
        return times;
    }

    public Optional<TimeRange> getSecondaryTimes() {
        return secondaryTimes;
    }

    public Metric getMetric() {
        return metric;
    }

    public int getGroupingSize() {
        return groupingSize;
    }

    public int getSubgroupingSize() {
        return subgroupingSize;
    }

    /**
     * "wcvpn" is tested first, so an index containing both markers gets "_vpn". An index that is
     * unset, or has neither marker, gets no suffix.
     */
    private String suffixFor(String index) {
        return index.contains("wcvpn") ? "_vpn" : index.contains("wctraffic") ? "_traffic" : "";
    }

    /**
     * For TREND, BYTES, NOGROUP and an index containing "wcvpn", this yields
     * "wc/reporter/metric/query/queries/trend_bytes_vpn_nogroup.tjson".
     */
    public String getQueryPath() {

        return buildQueryPath(type, metric, grouping, suffixFor(index.orElse("")));
    }

    public Optional<String> getCategory() {
        return category;
    }

    public Optional<String> getNetworkSegment() {
        return networkSegment;
    }

    public Optional<String> getAppsite() {
        return appsite;
    }

    public Optional<String> getApplication() {
        return application;
    }

    public Optional<String> getCountry() {
        return country;
    }

    public Optional<String> getProtocol() {
        return protocol;
    }

    public Optional<String> getAction() {
        return action;
    }

    public Optional<String> getUsername() {
        return username;
    }

    public Optional<String> getIp() {
        return ip;
    }

    public Optional<String> getGroup() {
        return group;
    }

    public Set<String> getRestrictGroups() {
        return restrictGroups;
    }

    public Set<String> getDisabledCategories() {
        return disabledCategories;
    }

    public Optional<String> getClassification() {
        return classification;
    }

    public Optional<String> getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "DashboardChartConfig{" + "\n\tkey=" + key + ",\n\ttype=" + type + ",\n\tmetric=" + metric + ",\n\tgrouping=" + grouping + ",\n\tsubgrouping=" + subgrouping + ",\n\tvisitOnly=" + visitOnly + ",\n\tdeniedOnly=" + deniedOnly + ",\n\tsource=" + source + ",\n\ttimes=" + times + ",\n\tsecondaryTimes=" + secondaryTimes + ",\n\tcategory=" + category + ",\n\tnetworkSegment=" + networkSegment + ",\n\tappsite=" + appsite + ",\n\tapplication=" + application + ",\n\tcountry=" + country + ",\n\tprotocol=" + protocol + ",\n\taction=" + action + ",\n\tusername=" + username + ",\n\tip=" + ip + ",\n\tgroup=" + group + ",\n\trestrictGroups=" + restrictGroups + ",\n\tdisabledCategories=" + disabledCategories + ",\n\tclassification=" + classification + "\n\tindex=" + index + ",\n\tgroupingSize=" + groupingSize + ",\n\tsubgroupingSize=" + subgroupingSize + "\n}";
    }

    /**
     * Each of type, metric and grouping must be non-null, which build() guarantees.
     */
    private String buildQueryPath(ChartType type, Metric metric, DashboardChartConfig.Grouping grouping, String suffix) {
        // Traffic index queries always use the bytes metric
        final Metric actualMetric = "_traffic".equals(suffix) ? Metric.BYTES : metric;
        // With TOP, TIMEONLINE, USER and a "wctraffic" index, the metric is replaced, giving
        // "top_bytes_traffic.tjson" under the queries folder.
        return String.format("wc/reporter/metric/query/queries/%s_%s%s%s.tjson",
                type.toString().toLowerCase(Locale.ENGLISH),
                actualMetric.toString().toLowerCase(Locale.ENGLISH),
                suffix,
                grouping == DashboardChartConfig.Grouping.NOGROUP ? "_nogroup" : "");
    }

    public static Builder builder(DeviceAddress account) {
        return new Builder(account);
    }

    public static final class Builder {

        /**
         * Every setter writes into this single instance, and build() returns it as is. Setter
         * calls made on this Builder after build() therefore change the config already returned.
         */
        private final DashboardChartConfig chart;

        private Builder(DeviceAddress account) {
            this.chart = new DashboardChartConfig(account);
        }

        /**
         * Sets the times
         */
        public Builder setTimes(ZonedDateTime start, ZonedDateTime end) {
            // The ends are stored as given, and a later call replaces the whole range.
            this.chart.times = new TimeRange(start, end);
            return this;
        }

        /**
         * Sets the secondary times
         */
        public Builder setSecondaryTimes(ZonedDateTime start, ZonedDateTime end) {
            this.chart.secondaryTimes = Optional.of(new TimeRange(start, end));
            return this;
        }

        /**
         * Sets the type
         */
        public Builder setType(ChartType type) {
            this.chart.type = type;
            return this;
        }

        /**
         * Sets the metric
         */
        public Builder setMetric(Metric metric) {
            this.chart.metric = metric;
            return this;
        }

        /**
         * Sets the grouping
         */
        public Builder setGrouping(Grouping grouping) {
            this.chart.grouping = grouping;
            return this;
        }

        /**
         * Sets the grouping size
         */
        public Builder setGroupingSize(int size) {
            this.chart.groupingSize = size;
            return this;
        }

        /**
         * Sets the subgrouping
         */
        public Builder setSubgrouping(Grouping subgrouping) {
            // Optional.of rejects null with a NullPointerException, and the same holds for every
            // String setter below.
            this.chart.subgrouping = Optional.of(subgrouping);
            return this;
        }

        /**
         * Sets the subgrouping size
         */
        public Builder setSubgroupingSize(int size) {
            this.chart.subgroupingSize = size;
            return this;
        }

        /**
         * Sets the visit only filter
         */
        public Builder setVisitOnly(boolean filter) {
            this.chart.visitOnly = Optional.of(filter);
            return this;
        }

        /**
         * Sets reports to only show Denied visits if true
         *
         * @param filter If true, set deniedOnly
         */
        public Builder setDeniedOnlyIfTrue(boolean filter) {
            // A false argument leaves any earlier setting untouched instead of clearing it.
            if (filter) {
                this.chart.deniedOnly = Optional.of(filter);
            }
            return this;
        }

        /**
         * Sets reports to only show Denied visits
         */
        public Builder setDeniedOnly(boolean filter) {
            // A false argument stores a present false, which getDeniedOnly callers can tell apart
            // from never set.
            this.chart.deniedOnly = Optional.of(filter);
            return this;
        }

        /**
         * Sets the source filter
         */
        public Builder setSource(String val) {
            this.chart.source = Optional.of(val);
            return this;
        }

        /**
         * Sets target category in query
         */
        public Builder setCategory(String logMsg) {
            this.chart.category = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets network segment in query
         */
        public Builder setNetworkSegment(String logMsg) {
            this.chart.networkSegment = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets target appsite in query
         */
        public Builder setAppsite(String logMsg) {
            this.chart.appsite = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets target application in query
         */
        public Builder setApplication(String logMsg) {
            this.chart.application = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets country in query
         */
        public Builder setCountry(String logMsg) {
            this.chart.country = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets protocol in query
         */
        public Builder setProtocol(String logMsg) {
            this.chart.protocol = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets action in query
         */
        public Builder setAction(String logMsg) {
            this.chart.action = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets username in query
         */
        public Builder setUsername(String logMsg) {
            this.chart.username = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets ip in query
         */
        public Builder setIp(String logMsg) {
            this.chart.ip = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets group in query
         */
        public Builder setGroup(String logMsg) {
            this.chart.group = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets classification in query
         */
        public Builder setClassification(String logMsg) {
            this.chart.classification = Optional.of(logMsg);
            return this;
        }

        /**
         * Sets index in query
         */
        public Builder setIndex(String ix) {
            this.chart.index = Optional.of(ix);
            return this;
        }

        /**
         * Adds groups to the restricted groups
         */
        public Builder addRestrictGroups(Collection<String> groups) {
            // Groups are merged into the existing set, so repeated calls add to it and never
            // replace it.
            this.chart.restrictGroups.addAll(groups);
            return this;
        }

        /**
         * Add categories to disabled list
         */
        public Builder addDisabledCategories(Collection<String> categories) {
            this.chart.disabledCategories.addAll(categories);
            return this;
        }

        /**
         * Validates and returns the chart
         */
        public DashboardChartConfig build() {
            // The checks run in this order, so when several fields are missing the message names
            // the first one found.
            if (chart.times == null) {
                throw new IllegalArgumentException("Chart times not set");
            }
            if (chart.type == null) {
                throw new IllegalArgumentException("Chart type not set");
            }
            if (chart.metric == null) {
                throw new IllegalArgumentException("Chart metric not set");
            }
            if (chart.grouping == null) {
                throw new IllegalArgumentException("Chart grouping not set");
            }

            return chart;
        }
    }
}
