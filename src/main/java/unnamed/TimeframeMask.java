package unnamed;

import java.util.Date;

import org.json.JSONArray;

public class TimeframeMask {
    private static final String TAG = "TimeframeFilterData";

    // All 24 hours (bits 1 to 24)
    public static final long ALL_HOURS_MASK = 0x0000000001FFFFFEL;

    // 8a to 5p, no lunch
    public static final long BUSINESS_HOURS_MASK = 0x000000000003DE00L;

    /**
     * Two halves per hour: lowBits covers minutes 0 to 29, highBits minutes 30 to 59, one bit per
     * hour at the position given by bitFor.
     */
    private long lowBits;
    private long highBits;

    public TimeframeMask(final long lowBits, final long highBits) {
        this.lowBits = lowBits;
        this.highBits = highBits;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TimeframeMask other = (TimeframeMask) obj;
        if (this.lowBits != other.lowBits) {
            return false;
        }
        if (this.highBits != other.highBits) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the upper and lower 32 bits of each long, so equal masks hash equally, consistent
        // with equals.
        hash = 29 * hash + (int) (this.lowBits ^ (this.lowBits >>> 32));
        hash = 29 * hash + (int) (this.highBits ^ (this.highBits >>> 32));
        return hash;
    }

    /**
     * Current time relative to the value held by this time Mask.
     *
     * @return true if the current hour and 30 minute period is allowed by this Mask.
     */
    public boolean matchesNow() {
        final long now = new Date().getTime();
        return this.matchesHour(HourLabel.hourOfDay(now),
                               HourLabel.minuteOfHour(now));
    }

    /**
     * Test if a time Mask bit corresponds to particular hour and half-hour period.
     *
     * @param hour   Time Mask hour to consider.
     * @param minute Minute within hour to consider.
     * @return true if this time Mask value matches the one corresponding to the
     * requested time metrics.
     */
    public boolean matchesHour(final int hour, final int minute) {
        // Minute 30 and above selects highBits; nothing checks that minute is below 60.
        final long mask = (minute > 29) ? highBits : lowBits;
        final long bitToTest = bitFor(hour);
        return (mask & bitToTest) == bitToTest;
    }

    /**
     * Returns the mask bit for the given hour.
     *
     * @param hour The time mask hour
     * @return power of 2 representing the hour requested in the mask
     */
    private long bitFor(final int hour) {
        // Bit 0 is never used: hour 0 maps to 2 and hour 23 to 1 << 24, the range covered by
        // ALL_HOURS_MASK.
        return (1L << (hour + 1));
    }

    public long getHighBits() {
        return highBits;
    }

    public long getLowBits() {
        return lowBits;
    }

    /**
     * The low bit mask and the high bit mask.
     *
     * @return array holding the low bits then the high bits
     */
    public JSONArray toJson() {
        final JSONArray maskArray = new JSONArray();
        maskArray.put(this.lowBits);
        maskArray.put(this.highBits);
        return maskArray;
    }

    /**
     * Used to clear all of the bits except the the hours that should remain on.
     *
     * @param hourToSaveOn
     */
    public void clearAllExceptHour(final int hourToSaveOn) {
        // Only ANDs, so the kept hour stays off in any half where it was already off.
        final long andMask = 1L << (hourToSaveOn + 1);
        // keep only this hour's bit in both halves
        lowBits = lowBits & andMask;
        highBits = highBits & andMask;
    }

}
