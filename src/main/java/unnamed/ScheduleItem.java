/*
 * Holds one scheduled report: which report to run, its recipients and name, and when it runs,
 * which is manually, daily at an hour, weekly on a named weekday or monthly on a day number.
 * isReady checks whether the current hour and day in a zone match the schedule, and
 * getNextRunMillis computes the next matching time, so the two must read the schedule fields the
 * same way. getFrequencyDisplay, getDisplayName and toJson render the schedule for display.
 * parseHour sets the hour from text such as '3 PM', and SortOrder2 supplies comparators for
 * listing items.
 */
package unnamed;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import wc.jetty.jal.cloud.Configs;
import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class ScheduleItem {

    private static String LOG_TAG = "ScheduledReporterRequest";

    /**
     * DEFAULT sorts by report id and REPORT_NAME by display name ignoring case, so REPORT_NAME
     * needs every item to have either an alias or a report.
     */
    public enum SortOrder2 {

        DEFAULT((ScheduleItem b1, ScheduleItem b2) -> Integer.compare(b1.reportId, b2.reportId)),
        REPORT_NAME((ScheduleItem b1, ScheduleItem b2) -> b1.getDisplayName().compareToIgnoreCase(b2.getDisplayName()));

        private final Comparator<ScheduleItem> comparator;

        SortOrder2(Comparator<ScheduleItem> c) {
            this.comparator = c;
        }

        public Comparator<ScheduleItem> getComparator() {
            return comparator;
        }
    }

    public enum Frequency {
        MANUALLY("Manually"),
        DAILY("Daily"),
        WEEKLY("Weekly"),
        MONTHLY("Monthly");

        private final String label;

        Frequency(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private int reportId = -1;
    private String title = null;
    private String alias = null;
    private String recipients = null;
    private String description = "";
    private Frequency frequency = Frequency.MANUALLY;
    /**
     * Hour of day 0 to 23, with -1 meaning unset; it must be set before formatHour or the
     * scheduled branch of getNextRunMillis is called, since withHour rejects -1.
     */
    private int hour = -1;
    /**
     * Weekday name, matched case-insensitively against English day names and used only for WEEKLY.
     */
    private String weekday = null;
    /**
     * Day of month 1 to 31 for MONTHLY, with 0 meaning unset.
     */
    private int dayOfMonth = 0;
    private ReportRequest report = null;
    private String reportUrl = null;

    public ScheduleItem() {
    }

    /**
     * Copies field by field, and the report object is shared with the source rather than copied.
     */
    public ScheduleItem(ScheduleItem sr) {
        this.reportId = sr.reportId;
        this.alias = sr.alias;
        this.recipients = sr.recipients;
        this.frequency = sr.frequency;
        this.hour = sr.hour;
        this.weekday = sr.weekday;
        this.dayOfMonth = sr.dayOfMonth;
        this.report = sr.report;
        this.title = sr.title;
        this.description = sr.description;
    }

    /**
     * Uses the same fields that equals compares; title, description and reportUrl take part in
     * neither, so items that differ only in those are equal.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + this.reportId;
        hash = 37 * hash + Objects.hashCode(this.alias);
        hash = 37 * hash + Objects.hashCode(this.recipients);
        hash = 37 * hash + Objects.hashCode(this.frequency);
        hash = 37 * hash + Objects.hashCode(this.hour);
        hash = 37 * hash + Objects.hashCode(this.weekday);
        hash = 37 * hash + Objects.hashCode(this.dayOfMonth);
        hash = 37 * hash + Objects.hashCode(this.report);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ScheduleItem other = (ScheduleItem) obj;
        if (this.reportId != other.reportId) {
            return false;
        }
        if (!Objects.equals(this.alias, other.alias)) {
            return false;
        }
        if (!Objects.equals(this.recipients, other.recipients)) {
            return false;
        }
        if (this.frequency != other.frequency) {
            return false;
        }
        if (!Objects.equals(this.hour, other.hour)) {
            return false;
        }
        if (!Objects.equals(this.weekday, other.weekday)) {
            return false;
        }
        if (!Objects.equals(this.dayOfMonth, other.dayOfMonth)) {
            return false;
        }
        if (!Objects.equals(this.report, other.report)) {
            return false;
        }
        return true;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    /**
     * Needs a non-empty string, e.g. 'MONDAY' becomes 'Monday'.
     */
    private String capitalize(String weekday) {
        return Character.toUpperCase(weekday.charAt(0)) + weekday.substring(1).toLowerCase();
    }

    /**
     * E.g. DAILY at hour 9 gives '9 AM Daily', WEEKLY on 'monday' at hour 14 gives 'Mondays at 2
     * PM', and MONTHLY on day 3 gives the ordinal of 3 followed by ' of the Month'.
     */
    public String getFrequencyDisplay() {
        switch (this.frequency) {
            case MANUALLY:
                return this.frequency.getLabel();
            case DAILY:
                return formatHour() + " " + this.frequency.getLabel();
            case WEEKLY:
                return capitalize(this.weekday) + "s at " + formatHour();
            case MONTHLY:
                return TimeUtils.toOrdinal(this.dayOfMonth) + " of the Month";
            default:
                return "unknown";
        }
    }

    /**
     * A null or empty alias falls back to a generated name that reads the report, so report must
     * be set in that case; the weekday or day phrase is added only for WEEKLY and MONTHLY.
     */
    public String getDisplayName() {
        if (alias != null && !alias.isEmpty()) {
            return alias;
        } else {
            // argument {1} is left empty; the pattern does not use it
            return utilProperties.format(
                    "# {0}, {2}{3} @ {4}, {5}, {6}",
                    new Object[]{
                            reportId,
                            null,
                            frequency.getLabel(),
                            frequency == Frequency.WEEKLY ? " on " + weekday : frequency == Frequency.MONTHLY ? " on day " + dayOfMonth : "",
                            hour,
                            report.getReportType().getName(),
                            report.getRequestIdentity()});
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency value) {
        this.frequency = value;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public ReportRequest getReport() {
        return report;
    }

    public void setReport(ReportRequest report) {
        this.report = report;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    /**
     * nextrun is computed for every frequency, so MANUALLY items get Long.MAX_VALUE; hour, the day
     * field matching the frequency and the formatted nextrunFriendly are added only for scheduled
     * items.
     */
    public JSONObject toJson(ZoneId zoneId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", this.alias);
        json.put("frequencyDisplay", this.getFrequencyDisplay());
        json.put("frequency", this.frequency.getLabel());
        json.put("nextrun", getNextRunMillis(zoneId));
        if (this.frequency != Frequency.MANUALLY) {
            json.put("hour", this.hour);
            if (this.frequency == Frequency.WEEKLY) {
                json.put("dayOfWeek", this.weekday);
            } else if (this.frequency == Frequency.MONTHLY) {
                json.put("dateOfMonth", this.dayOfMonth);
            }
            json.put("nextrunFriendly", Configs.formatReportDateTime(json.getLong("nextrun"), zoneId));
        }
        return json;
    }

    /**
     * Returns the start of the next scheduled hour as epoch milliseconds in the given zone, or
     * Long.MAX_VALUE for MANUALLY, which is larger than any real run time.
     */
    public long getNextRunMillis(ZoneId zoneId) {

        if (this.frequency == Frequency.MANUALLY) {
            return Long.MAX_VALUE;
        }

        // Working at hour precision makes the current hour count as already passed: at 08:30 with
        // hour 8 the next daily run is tomorrow at 08:00, while at 07:30 it is today at 08:00.
        LocalDateTime ldt = LocalDateTime.now(zoneId).truncatedTo(ChronoUnit.HOURS);

        if (ldt.getHour() >= this.hour) {
            ldt = ldt.plusDays(1l);
        }

        ldt = ldt.withHour(this.hour);

        if (this.frequency == Frequency.MONTHLY) {
            // If the chosen day is past dayOfMonth, the run moves to next month. A month that
            // lacks the day, e.g. 31 in April, is skipped.
            if (ldt.getDayOfMonth() > this.dayOfMonth) {
                // E.g. if the chosen day is the 20th and dayOfMonth is 5, the run moves to the 5th
                // of the following month.
                ldt = ldt.plusMonths(1l);
            }
            // The 31 guard keeps the loop from running forever when dayOfMonth is larger than any
            // month, and withDayOfMonth then throws for such a value.
            while (this.dayOfMonth <= 31 && ldt.toLocalDate().lengthOfMonth() < this.dayOfMonth) {
                ldt = ldt.plusMonths(1l);
            }
            ldt = ldt.withDayOfMonth(this.dayOfMonth);
        } else if (this.frequency == Frequency.WEEKLY) {
            // Uses ISO numbering, Monday 1 to Sunday 7, and with(DAY_OF_WEEK) stays inside the
            // same Monday-based week, so from a Thursday (4) looking for a Tuesday (2) it first
            // jumps a week and lands on next week's Tuesday. On the target day itself after the
            // hour, the earlier plusDays has already moved past it, which also leads to next week.
            if (ldt.getDayOfWeek().getValue() > getDayOfWeekIndex()) {
                ldt = ldt.plusWeeks(1l);
            }
            ldt = ldt.with(ChronoField.DAY_OF_WEEK, getDayOfWeekIndex());
        }
        // The offset is taken at the computed local time, not at the current time, so a run after
        // a daylight-saving change keeps its wall-clock hour.
        ZoneOffset offset = zoneId.getRules().getOffset(ldt);
        return (ldt.toEpochSecond(offset) * 1000);
    }

    /**
     * Maps the weekday name to its ISO value, Monday 1 through Sunday 7, or -1 for any other name;
     * weekday must not be null.
     */
    private int getDayOfWeekIndex() {
        switch (this.weekday.toLowerCase()) {
            case "sunday":
                return DayOfWeek.SUNDAY.getValue();
            case "monday":
                return DayOfWeek.MONDAY.getValue();
            case "tuesday":
                return DayOfWeek.TUESDAY.getValue();
            case "wednesday":
                return DayOfWeek.WEDNESDAY.getValue();
            case "thursday":
                return DayOfWeek.THURSDAY.getValue();
            case "friday":
                return DayOfWeek.FRIDAY.getValue();
            case "saturday":
                return DayOfWeek.SATURDAY.getValue();
            default:
                return -1;
        }
    }

    public ReportRequest buildReport() {
        return new ReportRequest(Integer.toString(this.reportId), this.report);
    }

    /**
     * Only the hour is taken from now, and the pattern 'h a' gives a 12-hour clock with a marker,
     * e.g. hour 0 gives '12 AM' in an English locale.
     */
    public String formatHour() {
        return LocalDateTime.now().withHour(this.hour).format(DateTimeFormatter.ofPattern("h a"));
    }

    /**
     * Reads the first token as the hour through IntParser with -1 as the default; a second token
     * equal to TimeUtils.AM maps 12 to 0, and any other second token adds 12 except to 12. E.g.
     * '12 AM' gives 0, '3 PM' gives 15, '12 PM' gives 12 and '9' gives 9, while null gives -1.
     */
    public void parseHour(String hour) {
        if (hour == null) {
            this.hour = -1;
            return;
        } else {
            String[] hourParts = hour.split(" ");
            this.hour = IntParser.parseOrDefault(-1, hourParts[0]);
            if (hourParts.length > 1 && this.hour != -1) {
                if (hourParts[1].equals(TimeUtils.AM)) {
                    if (this.hour == 12) {
                        this.hour = 0;
                    }
                } else {//PM add 12 to hour if not 12
                    if (this.hour != 12) {
                        this.hour += 12;
                    }
                }
            }
        }
    }

    /**
     * True only while the current hour in the zone equals hour and, for WEEKLY and MONTHLY, the
     * current weekday or day of month also matches; MANUALLY is never ready. Each rejection is
     * logged when logging.pmedReady() allows it. A MONTHLY day beyond the current month's length
     * never matches in that month.
     */
    public boolean isReady(ZoneId zoneId) {
        String methodName = "isReady";
        if (this.frequency == Frequency.MANUALLY) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(LOG_TAG, methodName,
                        "Report ID(" + reportId + "):Alias(" + alias + "): Set to manual.");
            }
            return false;
        }
        LocalDateTime ldt = LocalDateTime.now(zoneId);
        if (ldt.getHour() != this.hour) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(LOG_TAG, methodName,
                        "Report ID(" + reportId + "):Alias(" + alias + "):Hour(" + this.hour + ") != CurrentHour("
                                + ldt.getHour() + ")");
            }
            return false;
        } else {
            if (this.frequency == Frequency.WEEKLY) {
                int currentDayOfWeek = ldt.getDayOfWeek().getValue();
                if (currentDayOfWeek != getDayOfWeekIndex()) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(LOG_TAG, methodName,
                                "Report ID(" + reportId + "):Alias(" + alias + "):DayOfWeek(" + this.weekday
                                        + ") w/ index (" + getDayOfWeekIndex() + ") != CurrentDayOfWeek_Index("
                                        + currentDayOfWeek + ")");
                    }
                    return false;
                }
            } else if (this.frequency == Frequency.MONTHLY) {
                int currentDayOfMonth = ldt.getDayOfMonth();
                if (currentDayOfMonth != this.dayOfMonth) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(LOG_TAG, methodName,
                                "Report ID(" + reportId + "):Alias(" + alias + "):DayOfMonth(" + this.dayOfMonth
                                        + ") != CurrentDayOfMonth(" + currentDayOfMonth + ")");
                    }
                    return false;
                }
            }
        }
        return true;
    }
}
