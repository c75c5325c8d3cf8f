/*
 * Holds a named weekly schedule as seven TimeframeMask entries, one per day index 0 to 6, together
 * with a uid, an owner, an Action type and a bit set of Flag values. setData fills the masks,
 * either one day at a time or from a 7x2 array of low and high bits. isSet turns a timestamp, or
 * the current time in a zone, into day, hour and minute and asks that day's mask. The same state
 * is written out as JSON, as text grids, or as an XML script whose constructor and setData calls
 * rebuild the filter.
 */
package wc.utils.timeframes.filter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.XmlWriter;
import unnamed.TimeframeMask;
import unnamed.TimeframeUtils;
import unnamed.StringUtils;

public class TimeframeFilter {

    @SuppressWarnings("unused")
    private static final String CURRENT_CLASS_NAME = "TimeframeFilterDefinition";

    private String name;
    private int uid;

    /**
     * Stored JSON holds the ordinal (REPORT=0, BLOCK=1), so reordering these constants changes how
     * saved filters are read back.
     */
    public enum Action {
        REPORT("Report"), BLOCK("Block");

        private final String label;

        private Action(final String aLabel) {
            label = aLabel;
        }

        /**
         * Human-readable label.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Each flag's bit comes from its ordinal, and toXmlScript writes the raw flags long. Inserting
     * or reordering constants would therefore change the meaning of stored values.
     */
    @SuppressWarnings("unused")
    public enum Flag { //@formatter:off
      DELETE("deletable")
    , EDIT("editable")
    , RENAME("renameable")
    , IS_VISIBLE("is_visible")
    , BY_HALFHOUR("by_halfhour")
    , BY_DAY("by_day");
//@formatter:on
        private final String label;

        private Flag(final String aLabel) {
            label = aLabel;
        }

        /**
         * Gives DELETE=1, EDIT=2, RENAME=4, IS_VISIBLE=8, BY_HALFHOUR=16 and BY_DAY=32.
         */
        private long bitValue() {
            return 1L << this.ordinal();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private long flags = 0;
    private String owner;
    /**
     * Stays null until assigned, because neither constructor sets it. toString and toJSON call
     * methods on it, so it must be set before they are used.
     */
    public Action type;
    /**
     * Entries stay null until setData fills them. setIncludeHourOnly, getData, toString and toJSON
     * dereference all seven, so every day must be set first.
     */
    private final TimeframeMask[] data = new TimeframeMask[7];

    /**
     * Constructor
     */
    public TimeframeFilter() {
        this.uid = -1;
        this.name = "";
        this.owner = "NONE";
    }

    /**
     * aUid and aFlags are unboxed, so passing null for either throws NullPointerException. type is
     * left unset.
     */
    public TimeframeFilter(final String aName, final Integer aUid, final Long aFlags, final String aOwner) {
        this.name = aName;
        this.uid = aUid.intValue();
        this.flags = aFlags.longValue();
        this.owner = aOwner;
    }

    /**
     * Turns on DELETE, EDIT, IS_VISIBLE and RENAME and leaves BY_HALFHOUR and BY_DAY as they were.
     * From flags 0 the result is 15.
     */
    public void setUserAddedFlags() {
        setFlags(Flag.DELETE, true);
        setFlags(Flag.EDIT, true);
        setFlags(Flag.IS_VISIBLE, true);
        setFlags(Flag.RENAME, true);
    }

    /**
     * Keeps EDIT and IS_VISIBLE on and DELETE and RENAME off. From flags 0 the result is 2|8 = 10.
     */
    public void setSystemAddedFlags() {
        setFlags(Flag.DELETE, false);
        setFlags(Flag.EDIT, true);
        setFlags(Flag.IS_VISIBLE, true);
        setFlags(Flag.RENAME, false);
    }

    /**
     * Set the high and low data for timeframetype
     * 
     * @param aValue Day index (0-6)
     * @param aLow Low valued to set
     * @param aHigh Value to set
     */
    public void setData(final int aValue, final long aLow, final long aHigh) throws IllegalArgumentException {
        // Rejects any index outside 0..6, so fromJSON fails with this exception if its data array
        // has more than seven entries.
        if (aValue < 0 || aValue >= data.length) {
            throw new IllegalArgumentException(
                    "Configuration does not have correct number of values for the full week (7). (" + aValue + ")");
        }
        data[aValue] = new TimeframeMask(aLow, aHigh);
    }

    /**
     * Set the high and low data for timeframetype
     * 
     * @param aValue Value to set
     */
    public void setData(final long aValue[][]) throws IllegalArgumentException {
        if (aValue.length != data.length) {
            throw new IllegalArgumentException(
                    "Configuration does not have correct number of values for the full week (7). (" + aValue.length + ")");
        }
        // Days are replaced in order, so a bad row partway through leaves the earlier days already
        // overwritten when the exception is thrown.
        for (int i = 0; i < aValue.length; ++i) {
            final long[] v = aValue[i];
            if (v.length != 2) {
                throw new IllegalArgumentException("Configuration for (" + TimeframeUtils.DAY_NAMES.get(i)
                        + ") does not have correct number of values. (" + v.length + ")");
            }
            data[i] = new TimeframeMask(v[0], v[1]);
        }
    }

    /**
     * Clear the existing data, except for a given hour of the day. This means that the filter will never match any other
     * time, as if all the other times are turned off.
     * 
     * @param aHourOfDay (0-23)
     */
    public void setIncludeHourOnly(final int aHourOfDay) {
        // Delegates to each day's mask, so each of the seven entries must already be set.
        for (final TimeframeMask vData : data) {
            vData.clearAllExceptHour(aHourOfDay);
        }
    }

    /**
     * Get the high and low data for timeframetype
     */
    public long[][] getData() {
        // Builds fresh arrays of primitive longs, so changing the returned array does not affect
        // this filter's masks.
        final long[][] aData = new long[7][2];

        for (int i = 0; i < data.length; ++i) {
            aData[i] = new long[2];
            aData[i][0] = data[i].getLowBits();
            aData[i][1] = data[i].getHighBits();
        }
        return aData;
    }

    /**
     * @param aTimeframe to check matching
     * @return true if the timeframe's data property matches this one. Note this is ignoring name, UID, flags, type and
     *         owner.
     */
    public boolean matchData(final TimeframeFilter aTimeframe) {
        // Compares only the seven masks, so a filter can match data while differing in name, uid,
        // flags, type or owner.
        return Arrays.deepEquals(this.data, aTimeframe.data);
    }

    /**
     * Tell if the timeframe is set in the current system time and zone.
     */
    public boolean isSetCurrently() {
        // Passes the current epoch millis to the TimeframeUtils-based overload, whereas the ZoneId
        // overload derives day, hour and minute through java.time.
        return isSet((new Date()).getTime());
    }

    public boolean isSetCurrently(final ZoneId aZoneId) {
        // The day index comes from a Sunday-first week definition, 1-based, minus 1. Index 0
        // is therefore Sunday.
        final WeekFields weekFields = WeekFields.SUNDAY_START;
        final LocalDateTime localNow = LocalDateTime.now(aZoneId);

        // With a Sunday-first week, dayOfWeek returns 1 for Sunday through 7 for Saturday. For
        // example, Wednesday gives 4 - 1 = 3.
        return isSet(localNow.get(weekFields.dayOfWeek()) - 1, localNow.get(ChronoField.HOUR_OF_DAY),
                localNow.get(ChronoField.MINUTE_OF_HOUR));
    }

    public boolean isSet(final long aDate) {
        return isSet(TimeframeUtils.dayOf(aDate), TimeframeUtils.hourOf(aDate), TimeframeUtils.minuteOf(aDate));
    }

    public boolean isSet(final int aDay, final int aHour, final int aMinute) {
        // An out-of-range day returns false instead of throwing, so no index check is needed
        // before reading data[aDay].
        if (aDay < 0 || aDay > 6) {
            return false;
        }
        return data[aDay].matchesHour(aHour, aMinute);
    }

    // consistent with equals(Object o)
    @Override
    public int hashCode() {
        // Equals requires equal data, so equal objects always get the same 133 +
        // deepHashCode(data). Name and uid are left out of the hash.
        int hash = 19 * 7;
        hash += Arrays.deepHashCode(this.data);
        return hash;
    }

    @Override
    public boolean equals(final Object aObj) {
        if (aObj == null) {
            return false;
        }
        // Uses an exact class comparison, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != aObj.getClass()) {
            return false;
        }
        final TimeframeFilter other = (TimeframeFilter) aObj;

        // Note: compares name, uid and data only
        if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.uid != other.uid) {
            return false;
        }
        if (!Arrays.deepEquals(this.data, other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder vResult = new StringBuilder();
        vResult.append("\t").append("name[").append(this.name).append("],");
        vResult.append("UID[").append(this.uid).append("],");
        vResult.append("Owner[").append(owner).append("],");
        vResult.append("Type[").append(type.toString()).append("]:");
        // Hidden takes priority: a hidden filter prints only "hidden", even if it is also not
        // deletable.
        if (!isFlagOn(Flag.IS_VISIBLE)) {
            vResult.append("hidden");
        } else if (!isFlagOn(Flag.DELETE)) {
            vResult.append("not deleteable");
        } else {
            vResult.append("\n").append("\t\t");
            for (int i = 0; i < this.data.length; ++i) {
                vResult.append(TimeframeUtils.DAY_NAMES.get(i)).append("=(").append(this.data[i].getLowBits()).append(",")
                        .append(this.data[i].getHighBits()).append(")").append(",");
            }
            // Removes the trailing comma left after the seventh day.
            vResult.deleteCharAt(vResult.length() - 1);
            vResult.append("\n");

            // Prints two grids side by side. For each hour and day, the left grid shows the mask
            // tested at minute 0 and the right grid at minute 30.
            vResult.append("\t\t").append("-- grid (00:29) --").append("\t\t").append("-- grid (30:59) --\n");
            vResult.append("\t\t").append(" h   S M T W T F S").append("\t\t").append(" h   S M T W T F S");
            for (int hr = 0; hr < 24; ++hr) {
                vResult.append("\n").append("\t\t").append(StringUtils.padAligned("" + hr, " ", 2, "__RIGHT")).append(" - ");
                for (final TimeframeMask element : data) {
                    vResult.append(element.matchesHour(hr, 0) ? "1" : "0").append(" ");
                }
                vResult.append("\t\t").append(StringUtils.padAligned("" + hr, " ", 2, "__RIGHT")).append(" - ");
                for (final TimeframeMask element : data) {
                    vResult.append(element.matchesHour(hr, 30) ? "1" : "0").append(" ");
                }
            }
        }
        vResult.append("\n");
        return vResult.toString();
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject jObj = new JSONObject();
        jObj.put("uid", this.uid);
        jObj.put("name", this.name);

        final JSONArray timeData = new JSONArray();
        // Writes each flag as its own boolean key named by its label, for example "deletable",
        // rather than the packed flags long.
        for (final Flag entry : Flag.values()) {
            jObj.put(entry.toString(), isFlagOn(entry));
        }
        for (final TimeframeMask d : data) {
            timeData.put(d.toJson());
        }
        jObj.put("data", timeData);
        // Writes the ordinal, which fromJSON maps back.
        jObj.put("type", this.type.ordinal());
        return jObj;
    }

    public static TimeframeFilter fromJSON(final JSONObject aJsonObj) throws JSONException {
        // All four keys are required. Flag keys are optional and default to false when read.
        if (!aJsonObj.has("uid") || !aJsonObj.has("name") || !aJsonObj.has("data") || !aJsonObj.has("type")) {
            throw new IllegalArgumentException("Invalid timeframe filter JSON Object. " + aJsonObj);
        }
        final TimeframeFilter timeframe = new TimeframeFilter();
        timeframe.uid = aJsonObj.getInt("uid");
        timeframe.name = aJsonObj.getString("name");
        // Owner is not part of the JSON, so every filter read back gets this fixed owner.
        timeframe.owner = "Hybrid";
        // The new filter starts with flags 0, so each call can only turn a bit on.
        for (final Flag entry : Flag.values()) {
            timeframe.setFlags(entry, aJsonObj.optBoolean(entry.toString(), false));
        }
        final JSONArray jData = aJsonObj.getJSONArray("data");
        // Rows whose length is not 2 are skipped, which leaves that day's mask null.
        for (int i = 0; i < jData.length(); ++i) {
            final JSONArray jVal = jData.getJSONArray(i);
            if (jVal.length() != 2) {
                continue;
            }
            timeframe.setData(i, jVal.getLong(0), jVal.getLong(1));
        }
        // Any value other than BLOCK's ordinal (1) becomes REPORT. For example, 0 and 5 both give
        // REPORT.
        timeframe.type = (aJsonObj.getInt("type") != Action.BLOCK.ordinal()) ? Action.REPORT : Action.BLOCK;
        return timeframe;
    }

    @SuppressWarnings("unchecked")
    public String toXmlScript(final String aPadding) {

        final StringBuilder rs = new StringBuilder();

        rs.append(aPadding + "<command>\n");
        final String innerPadding = aPadding + "\t";
        // The class named is the one whose constructor sets this filter's type, since the type
        // itself is not written.
        rs.append(innerPadding).append("<object class=\"").append((this.type == Action.BLOCK ? TimeframeFilterBlock.class : TimeframeFilterReport.class).getName()).append("\">\n");
        // Write the constructor arguments; data is set through
        // method calls.
        @SuppressWarnings("rawtypes")
        final List props = new ArrayList();
        // These four values follow the order of the (name, uid, flags, owner) constructor that the
        // script invokes. The class written above is TimeframeFilterBlock only for BLOCK and
        // TimeframeFilterReport otherwise, including when type is null.
        props.add(this.name);
        props.add(Integer.valueOf(this.uid));
        props.add(Long.valueOf(this.flags));
        props.add(this.owner);
        rs.append(XmlWriter.writeList(props, innerPadding));
        rs.append(innerPadding).append("</object>\n");

        // Emits one setData(i, low, high) call per day, so replaying the script restores all seven
        // masks after construction.
        for (int i = 0; i < data.length; ++i) {
            // The list is reused, so it is cleared before each day's three arguments are added.
            props.clear();
            props.add(Integer.valueOf(i));
            props.add(Long.valueOf(data[i].getLowBits()));
            props.add(Long.valueOf(data[i].getHighBits()));
            rs.append(XmlWriter.writeCall("setData", true, null, props, innerPadding));
        }
        rs.append(aPadding).append("</command>\n");
        return rs.toString();
    }

    /**
     * @return the flags
     */
    public long getFlags() {
        return this.flags;
    }

    /**
     * @param aFlags the flags to set
     */
    public void setFlags(final long aFlags) {
        this.flags = aFlags;
    }

    public void resetFlags() {
        this.flags = 0;
    }

    public boolean isFlagOn(final Flag aFlag) {
        // A flag is on when its single bit is set. For example, flags 10 has EDIT (2) and
        // IS_VISIBLE (8) on and DELETE (1) off.
        return (flags & aFlag.bitValue()) == aFlag.bitValue();
    }

    public void setFlags(final Flag aFlag, final boolean aOn) {
        // Returning early when the state already matches makes the XOR below act as a set or
        // clear, never a blind toggle. For example, turning EDIT on twice leaves bit 2 set.
        if (isFlagOn(aFlag) == aOn) {
            return;
        }
        this.flags ^= aFlag.bitValue();
    }

    /**
     * @return the uid
     */
    public int getUid() {
        return this.uid;
    }

    /**
     * @param aUid the uid to set
     */
    public void setUid(final int aUid) {
        this.uid = aUid;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param aName the name to set
     */
    public void setName(final String aName) {
        this.name = aName;
    }

    /**
     * @return the type
     */
    public Action getType() {
        return this.type;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * @param aOwner the owner to set
     */
    public void setOwner(final String aOwner) {
        this.owner = aOwner;
    }
}
