/*
 * Holds one instant along with its year, month and day as returned by DateUtil, and two keys
 * derived from them: the start of its month and its day. Each key is built by formatting
 * month/day/year text and parsing it back with DateUtil.parseDate. setTime fills the fields in a
 * fixed order, and the keys must come last because they read the month, day and year set just
 * before them. Ordering, equality and hashing all use the day key, so two instants on the same day
 * are equal.
 */
package unnamed;

import java.util.Calendar;

public class YmdDate implements Comparable {

    private static final String TYPE_NAME = "utilDateTimeData";

    private int year = -1;
    private int month = -1;
    private int day = -1;
    private String dateString = null;
    private Long monthStart = null;
    private Long dayKey = null;
    private Long timeMillis = null;

    public YmdDate() {
        final String methodName = "utilDateTimeData";

        // Starting at time 0 fills every field, so dayKey is never null when compareTo or hashCode
        // runs.
        setTime(0L);
    }

    public YmdDate(long time) {
        final String methodName = "utilDateTimeData";

        setTime(time);
    }

    public void setTime(long time) {
        final String methodName = "init";

        setTimeMillis(time);

        setYear(time);
        setMonth(time);
        setDay(time);

        setDateString(time);

        computeMonthStart();
        computeDayKey();
    }

    /* TIMEMILLIS */

    private void setTimeMillis(long time) {
        timeMillis = new Long(time);
    }

    public Long getTimeMillis() {
        return timeMillis;
    }

    /* YEAR */
    private void setYear(long time) {
        year = DateUtil.getYear(time);
    }

    public int getYear() {
        return year;
    }

    /* DATESTRING */

    private void setDateString(long time) {
        dateString = DateUtil.formatDate(time);
    }

    public String getDateString() {
        return dateString;
    }

    private void computeMonthStart() {
        StringBuffer sbuf = new StringBuffer();
        // Builds month/01/year text, with the month padded with "0" to two characters and the day
        // fixed at 1.
        sbuf.append(StringUtils.padAligned(IntParser.intToString("0", getMonth()),
                "0", 2, "__RIGHT"));
        sbuf.append("/");
        sbuf.append(StringUtils.padAligned(IntParser.intToString("0", 1),
                "0", 2, "__RIGHT"));
        sbuf.append("/");
        sbuf.append(getYear());

        monthStart = new Long(DateUtil.parseDate(sbuf.toString()));
    }

    public Long getMonthStart() {
        return monthStart;
    }

    private void computeDayKey() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(StringUtils.padAligned(IntParser.intToString("0", getMonth()),
                "0", 2, "__RIGHT"));
        sbuf.append("/");
        // Same text as computeMonthStart but with the real day, so every instant on one day gives
        // the same key.
        sbuf.append(StringUtils.padAligned(IntParser.intToString("1", getDay()),
                "0", 2, "__RIGHT"));
        sbuf.append("/");
        sbuf.append(getYear());

        dayKey = new Long(DateUtil.parseDate(sbuf.toString()));
    }

    public Long getDayKey() {
        return dayKey;
    }

    /* MONTH */

    private void setMonth(long time) {
        month = DateUtil.getMonth(time);
    }

    public int getMonth() {
        return month;
    }

    /* DAY */

    private void setDay(long time) {
        day = DateUtil.getDay(time);
    }

    public int getDay() {
        return day;
    }

    public long getStartOfDay() {
        final String methodName = "get24HourStartTime";
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months start at 0, hence getMonth() - 1. clear() zeroes the milliseconds and
        // the other fields first, so the result is midnight in the default time zone.
        calendar.set(getYear(), getMonth() - 1, getDay(), 0, 0, 0);
        return calendar.getTime().getTime();
    }

    public long getEndOfDay() {
        final String methodName = "get24HourStopTime";
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Milliseconds stay 0 after clear(), so the last 999 ms of the day fall after this value.
        calendar.set(getYear(), getMonth() - 1, getDay(), 23, 59, 59);
        return calendar.getTime().getTime();
    }

    public int compareTo(Object target) {
        // Anything that is not a YmdDate, null included, compares as less, so equals returns false
        // for it.
        int retVal = -1;
        if (target instanceof YmdDate) {
            retVal = dayKey.compareTo(((YmdDate) target).getDayKey());
        }
        return retVal;
    }

    public boolean equals(Object target) {
        final String methodName = "equals";

        boolean retVal = false;

        if (compareTo(target) == 0) {
            retVal = true;
        }

        return retVal;
    }

    public int hashCode() {
        // Hashes the same dayKey that equals compares, so equal dates always share a hash.
        return dayKey.hashCode();
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("YMD(");
        sbuf.append(getDayKey());
        sbuf.append("): (");
        sbuf.append(getMonth());
        sbuf.append("/");
        sbuf.append(getDay());
        sbuf.append("/");
        sbuf.append(getYear());
        sbuf.append(")");

        return sbuf.toString();
    }
}
