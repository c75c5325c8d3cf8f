package wc.utils.timeframeFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TimeframeUtils;
import unnamed.StringUtils;
import unnamed.IntParser;

public class timeframeFilterData {

  private static final String CURRENT_CLASS_NAME = timeframeFilterData.class.getSimpleName();

  /**
   * All hours are enabled.
   */
  public final static long ALL = 33554430;

  // Name of the current timeframe
  public String name;

  // Indicates that timeframe is hidden
  public boolean hidden = false;

  // Indicates that timeframe cannot be deleted
  public boolean deleteable = true;

  // Info on all enabled days/hours of timeframe
  public Map<String, Long> fields;


  public static final List<String> DAYS_OF_WEEK = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");

  /**
   * Creates an unnamed, visible and deleteable timeframe without fields.
   */
  public timeframeFilterData() {
    String vMethodName = "constructor";

    fields = new HashMap<String, Long>();
    name = null;
    deleteable = true;
    hidden = false;
  }


  /**
   * Sets fields info on the current timeframe.
   * 
   * @param aObj String of the form day=mask
   */
  public void setField(final Object aObj) {
    // Precondition: aObj must be a String containing '='. Anything else fails the cast or the [1]
    // index. An unparsable value becomes 0, which means no hours.
    String[] vFieldSectionArray = ((String) aObj).split("=", 2);
    long vValue = IntParser.parseOrDefault(0L, vFieldSectionArray[1]);
    // Bit 0 is never an hour bit, so 1 alone would match nothing. Values above ALL, for example
    // ALL | 1, also collapse to ALL. Negative values are stored unchanged.
    if ((vValue == 1) || (vValue > timeframeFilterData.ALL)) {
      // A value of 1 or one out of range sets the day to 'ALL'.
      fields.put(vFieldSectionArray[0], timeframeFilterData.ALL);
    } else {
      fields.put(vFieldSectionArray[0], vValue);
    }

  }


  /**
   * Enables all hours on every day.
   */
  public void setAllValues() {
    // Reset first so that keys other than the seven day names do not survive.
    fieldsReset();

    setField("Sun=" + ALL);
    setField("Mon=" + ALL);
    setField("Tue=" + ALL);
    setField("Wed=" + ALL);
    setField("Thu=" + ALL);
    setField("Fri=" + ALL);
    setField("Sat=" + ALL);

  }


  /**
   * Enables only the given hour on every day.
   * 
   * @param aValue Hour of the day
   */
  public void setHourValues(final String aValue) {
    fieldsReset();

    // This gives the same bit as getMask: hour 5 gives 2^6 = 64. An unparsable hour counts as 0
    // and gives 2. An hour of -1 gives 1, which setField widens to ALL.
    int vShiftBits = (int) Math.pow(2, IntParser.parseOrDefault(0, aValue) + 1);

    setField("Sun=" + vShiftBits);
    setField("Mon=" + vShiftBits);
    setField("Tue=" + vShiftBits);
    setField("Wed=" + vShiftBits);
    setField("Thu=" + vShiftBits);
    setField("Fri=" + vShiftBits);
    setField("Sat=" + vShiftBits);

  }


  /**
   * Sets info on the current filter configuration fields
   * 
   * @param aValue containing the field values to add
   */
  public void fieldSet(final String aValue) {
    // Same rules as setField(Object), but the input is typed as a String.
    String[] vFieldSectionArray = aValue.split("=", 2);

    long vValue = IntParser.parseOrDefault(0L, vFieldSectionArray[1]);
    if ((vValue == 1) || (vValue > timeframeFilterData.ALL)) {
      // A value of 1 or one out of range sets the day to 'ALL'.
      fields.put(vFieldSectionArray[0], timeframeFilterData.ALL);
    } else {
      fields.put(vFieldSectionArray[0], vValue);
    }
  }


  /**
   * @param aDay Day key
   * @return The hour mask stored for the day, or 0
   */
  public long getInfo(final int aDay) {
    // The key is the decimal text of the number, so 0 looks up "0", not "Sun". Absent keys read as
    // 0.
    return getInfo("" + aDay);
  }

  public long getInfo(final String aDay) {
    Long vInfo = fieldsGet().get(aDay);
    return ((vInfo != null) ? vInfo.longValue() : 0);
  }


  /**
   * Gets the filter information in a grid basis
   * 
   * @return One entry per hour and day, grouped by hour
   */
  public ArrayList<Boolean> getGrid() {
    ArrayList<Boolean> vList = new ArrayList<Boolean>();

    // Yields 168 entries at index hour * 7 + day, with Sun first. The grid printers start a new
    // row whenever i % 7 == 0 and rely on this order.
    for (int vHour = 0; vHour < 24; vHour++) {
      for (String vDay : timeframeFilterData.DAYS_OF_WEEK) {
        long vMask = getMask(vHour);
        // A day with no entry reads as 0, so every hour of that day is false.
        boolean vInfo = ((getInfo(vDay) & vMask) == vMask);
        vList.add(vInfo);
      }
    }

    return vList;
  }


  /**
   * Checks the filter against a timestamp
   * 
   * @param aTimestamp Time to match
   * @return true if the schedule contains the timestamp
   */
  public boolean isUsed(final long aTimestamp) {
    boolean vFunctionResult = false;

    // A null name, or "No Filter" in any case, matches every timestamp without looking at fields.
    if ((name == null) || name.equalsIgnoreCase("No Filter")) {
      vFunctionResult = true;
    } else {
      // Gets the mask for the current hour(0-23)
      long vMask = getMask(TimeframeUtils.hourOf(aTimestamp));
      long vInfo = getInfo(TimeframeUtils.dayKey(aTimestamp));
      // return true if the current hour(0-23) is enabled in the current
      // timeframe
      vFunctionResult = ((vInfo & vMask) == vMask);
    }

    return vFunctionResult;

  }


  /**
   * Prints filter structure info on the form of an XML object
   * 
   * @return The info printed
   */
  public String toXml() {
    StringBuffer vFunctionResult = new StringBuffer();
    vFunctionResult.append("\t").append("<new class=\"wc.utils.timeframeFilter.timeframeFilterData\">").append("\n");
    vFunctionResult.append("\t\t").append("<set name=\"").append(nameGet()).append("\" />").append("\n");
    vFunctionResult.append("\t\t").append("<set deleteable=\"").append(deleteableGet()).append("\" />").append("\n");
    vFunctionResult.append("\t\t").append("<set hidden=\"").append(hiddenGet()).append("\" />").append("\n");
    for (Map.Entry<String, Long> vField : fieldsGet().entrySet()) {
      vFunctionResult.append("\t\t").append("<set field=\"").append(vField.getKey()).append("=").append(vField.getValue())
          .append("\" />").append("\n");
    }
    vFunctionResult.append("\t").append("</new>").append("\n");
    return vFunctionResult.toString();
  }


  /**
   * Prints the filter structure for profiling output.
   */
  public String toProfiler() {
    // Prints out the filter structure
    StringBuffer vResult = new StringBuffer();
    // Hidden or non-deleteable filters print only their name and status, with no grid. If both
    // apply, the two words run together.
    if (hiddenGet() || !isDeleteable()) {
      vResult.append("\t").append("name[").append(nameGet()).append("]:");
      if (hiddenGet()) {
        vResult.append("hidden");
      }
      if (!isDeleteable()) {
        vResult.append("not deleteable");
      }
    } else {
      vResult.append("\t").append("name[").append(nameGet()).append("]:").append("\n");
      vResult.append("\t").append("\t");
      for (Map.Entry<String, Long> vField : fieldsGet().entrySet()) {
        vResult.append(vField.getKey()).append("=(").append(vField.getValue()).append(")").append(",");
      }
      vResult.append("\n");

      vResult.append("\t\t").append("------ grid ------\n");
      vResult.append("\t\t").append(" h   S M T W T F S");
      ArrayList<Boolean> vList = getGrid();
      for (int i = 0; i < vList.size(); ++i) {
        if (i % 7 == 0) {
          vResult.append("\n").append("\t\t").append(StringUtils.padAligned("" + (i / 7), " ", 2, "__RIGHT")).append(" - ");
        }
        vResult.append((vList.get(i).booleanValue() ? 1 : 0)).append(" ");
      }
    }
    vResult.append("\n");

    return vResult.toString();
  }


  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prints out the filter structure
    StringBuffer vResult = new StringBuffer();
    vResult.append("name(").append(nameGet()).append("):\n");
    vResult.append("deleteable(").append(deleteableGet()).append(")\n");
    vResult.append("hidden(").append(hiddenGet()).append(")\n");
    for (Map.Entry<String, Long> vField : fieldsGet().entrySet()) {
      vResult.append(vField.getKey()).append("=").append(vField.getValue()).append("\n");
    }

    vResult.append("\t\t").append("------ grid ------\n");
    vResult.append("\t\t").append(" h   S M T W T F S");
    ArrayList<Boolean> vList = getGrid();
    for (int i = 0; i < vList.size(); ++i) {
      if (i % 7 == 0) {
        vResult.append("\n").append("\t\t").append(StringUtils.padAligned("" + (i / 7), " ", 2, "__RIGHT")).append(" - ");
      }
      vResult.append((vList.get(i).booleanValue() ? 1 : 0)).append(" ");
    }
    vResult.append("\n");
    // Drops the final newline appended above.
    return vResult.toString().substring(0, vResult.length() - 1);

  }


  /**
   * Returns the mask for hour descretisation.
   * 
   * @param aHour Hour descretise
   * @return The mask
   */
  public long getMask(final int aHour) {
    // Hour 0 maps to bit 1 (value 2) and hour 23 to bit 24 (16777216). Java uses only the low 6
    // bits of the shift distance, so aHour + 1 wraps modulo 64.
    return 1L << (aHour + 1);
  }


  /**
   * delete all filter file info extracted so far
   */
  public void fieldsReset() {
    fields.clear();
  }


  /**
   * @param aDeleteableValue the deleteable to set
   */
  public void deleteableSet(final String aDeleteableValue) {
    // new Boolean(String) is true only for "true" ignoring case. Null or any other text gives
    // false.
    deleteable = new Boolean(aDeleteableValue);
  }


  /**
   * @param aName the name to set
   */
  public void nameSet(final String aName) {
    name = aName;
  }


  /**
   * @param aHiddenValue Value to set
   */
  public void hiddenSet(final String aHiddenValue) {
    hidden = new Boolean(aHiddenValue);
  }


  /**
   * Marks the filter as hidden.
   */
  public void hiddenSet() {
    hidden = true;
  }


  /**
   * @param aRemoveValue Value to set as hidden
   */
  public void removeSet(final String aRemoveValue) {
    // Writes the same hidden field as hiddenSet(String).
    hidden = new Boolean(aRemoveValue);
  }


  /**
   * @return the deleteable
   */
  public boolean deleteableGet() {
    return deleteable;
  }


  /**
   * @return the info
   */
  public Map<String, Long> fieldsGet() {
    return fields;
  }


  /**
   * @return the name
   */
  public String nameGet() {
    return name;
  }


  /**
   * @return the hidden
   */
  public boolean hiddenGet() {
    return hidden;
  }


  /**
   * Checks if the filter can be deleted
   * 
   * @return the deleteable
   */
  public boolean isDeleteable() {
    return deleteable;
  }


  /**
   * Checks if filter should be visible
   * 
   * @return true if the filter is not hidden
   */
  public boolean isHidden() {
    // Returns the opposite of hiddenGet(): true means the filter is visible.
    return !hidden;
  }
}
