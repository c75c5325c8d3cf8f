package unnamed;

import wc.utils.logging.logging;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilter.Action;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.timeframes.filter.TimeframeFilterReport;

/**
 * Class performs time-frame filter management; that is, the
 * {@link TimeframeFilterFactory} is responsible for discovering filters and creating
 * other filters on-the-fly as needed; useful for applying filters programmatically.
 * <p/>
 * The factory works by scanning the store for existing filters and
 * evaluating them to discover an exact match. If no exact match is found, the factory
 * proceeds to create a new filter.
 */
public final class TimeframeFilterFactory {


   private static final String FACTORY_TAG = "TimeframeFilterFactory";

   public static TimeframeFilter createForType(TimeframeFilter.Action action) {
      // Any action other than BLOCK, including null, yields a report filter.
      return action == TimeframeFilter.Action.BLOCK
            ? new TimeframeFilterBlock()
            : new TimeframeFilterReport();
   }

   /**
    * used to convert the existing filter into a single hour filter.
    * @param reportUid
    * @param hourToShow
    * @param filterToSave
    * @return 
    */
   public static TimeframeFilter createSingleHourReport(long reportUid, int hourToShow, TimeframeFilter filterToSave) {
      String methodName = "createSingleHourReportTimeframeFilter";

      // Always a report filter, whatever the type of filterToSave.
      TimeframeFilter newFilter = new TimeframeFilterReport();
      
      newFilter.setOwner(filterToSave.getOwner());
      
      //make the per hour name
      HourLabel hl = new HourLabel();
      hl.setHour(hourToShow); //set the basic hour
      newFilter.setName(hl.dayName + " " + hl.hourName + " only");

      //copy over the data and set what hour should be on. 
      newFilter.setData(filterToSave.getData());
      newFilter.setIncludeHourOnly(hourToShow);

      //-2 marks a single hour filter
      newFilter.setUid(-2);     //not a real filter
      newFilter.setUserAddedFlags();
      if (logging.getInstance().pmedReady()) {
         // reportUid is used only in this log message.
         logging.getInstance().pmed(FACTORY_TAG, methodName,
               "Created single hour (" + hourToShow + ") timeframe filter object for reportUid(" + reportUid + ") from (" + filterToSave.getName() + "):\n"
               + newFilter.toString());
      }

      return newFilter;
   }


  // State variables
  private final TimeframeFilterStore2 filterStore;

  /**
   * Name given to default filters.
   */
  public static final String DEFAULT_NAME = "Default";

  /**
   * The number of day slots in a week.
   */
  public static final int SLOT_COUNT = 7;

  /**
   * Constructs the filter factory.
   *
   * @param filterStore - A persistence implementation that backs this factory;
   * all operations on existing elements are derived from this instance.
   */
  public TimeframeFilterFactory(TimeframeFilterStore2 filterStore) {
    this.filterStore = filterStore;
  }

  /**
   * Method checks if an existing filter matches the passed in filter; if no
   * matching filter is found, a new filter is created to match the given data
   * attributes.
   * <p/>
   * When the name is null, the new filter is named with a generic alias
   * consisting of the ID of the filter, prefixed with the word 'UNKNOWN'.
   *
   * @param type - The type of the filter.
   * @param exact - The filter data to match against.
   * @param hintname - A suggested name to be used for creation if no existing
   * filters are found.
   * @return The unique identifier of the matching or newly created filter.
   */
  public int getOrCreateFilterUid(TimeframeFilter.Action type, TimeframeFilter exact, String hintname) {
    // The first stored filter of the same type whose data matches is reused. A new filter is built
    // only when none match.
    for (TimeframeFilter current : filterStore.listFilters(type)) {
      if (current.matchData(exact)) {
        return current.getUid();
      }
    }

    // Create a new filter object and return it
    TimeframeFilter filter = createForType(type);
    // Only the data is taken from the given filter. Owner and flags are set fresh.
    filter.setData(exact.getData());
    filter.setOwner("System");
    filter.setUserAddedFlags();

    if (hintname != null) {
      filter.setName(hintname);
      return filterStore.idOf(filter);
    } else {
      // The name embeds the id that idOf gives for the still-unnamed filter. The returned id comes
      // from a second idOf call after renaming.
      filter.setName("UNKNOWN_" + filterStore.idOf(filter));
      return filterStore.idOf(filter);
    }
  }

  /**
   * Simplified form of taking a {@link TimeframeFilter} instance as input; a new object
   * is created based on the provided parameters and the existing framework is used to
   * perform the match and return a guaranteed match (either new or existing).
   *
   * @param action - Type of the filter.
   * @param start - Start value set for every day slot.
   * @param expiry - End value set for every day slot.
   * @return Unique identifier of the filter.
   */
  public int createRangeFilterUid(Action action, long start, long expiry, String hint) {
    TimeframeFilter temp = createForType(action);
    // All seven day slots get the same start and expiry values.
    for (int i = 0; i < SLOT_COUNT; ++i) {
      temp.setData(i, start, expiry);
    }
    return getOrCreateFilterUid(action, temp, hint);
  }

  /**
   * Static factory method creates a default filter object of the given type;
   * returns null for unsupported types.
   */
  public static TimeframeFilter createDefaultFilter(Action type) {
    TimeframeFilter res = null;
    // Only BLOCK and REPORT are supported.
    if (type == Action.BLOCK) {
      res = new TimeframeFilterBlock();
    } else if (type == Action.REPORT) {
      res = new TimeframeFilterReport();
    } else {
      return null;
    }

    // Default attributes
    res.setSystemAddedFlags();
    res.setName(TimeframeFilterFactory.DEFAULT_NAME);
    res.setOwner("System");
    // Bit Flags
    res.setFlags(TimeframeFilter.Flag.BY_DAY, false);
    // Both flags are off, and every day slot then gets the same value for start and end.
    res.setFlags(TimeframeFilter.Flag.BY_HALFHOUR, false);
    // Set the default data for every day slot
    for (int i = 0; i < TimeframeFilterFactory.SLOT_COUNT; ++i)
      res.setData(i, TimeframeMask.ALL_HOURS_MASK, TimeframeMask.ALL_HOURS_MASK);
    return res;
  }
}
