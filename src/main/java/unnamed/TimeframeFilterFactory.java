package unnamed;

import wc.utils.logging.logging;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.timeframes.filter.TimeframeFilterReport;

/**
 * Creates timeframe filters.
 */
public class TimeframeFilterFactory {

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
 
}
