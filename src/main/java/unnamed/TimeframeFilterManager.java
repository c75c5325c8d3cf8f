package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import wc.utils.logging.logging;
import wc.utils.timeframeFilter.timeframeFilterData;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.timeframes.filter.TimeframeFilterReport;
import wc.utils.utilProductPaths;

/**
 * This will manage the timeframe filter objects in the system. The filters
 * are loaded from disk into memory and saved back to disk.
 * 
 * This will allow multiple configurations to be setup and then used by various 
 * reports in the system.
 *
 */
public class TimeframeFilterManager {

   private static final String MANAGER_TAG = "TimeframeFilterManager";

   /**
    * Created when the class loads, so the filter file is read on first use of the class.
    */
   private static final TimeframeFilterManager INSTANCE = new TimeframeFilterManager();

   private static final int MAX_PERMITS = 10;

   //data
   private final Map<Integer, TimeframeFilter> filtersByUid;
   private final Map<TimeframeFilter.Action, Integer> uidsByType;
   private String filePath;
   private final Random random;
   /**
    * Every access to filtersByUid goes through this lock, and each acquire is matched by a release
    * on the same path.
    */
   private final TrackingSemaphore lock;

   public static TimeframeFilterManager getInstance() {
      return INSTANCE;
   }

   private TimeframeFilterManager() {
      this.filtersByUid = new HashMap<>();
      this.uidsByType = new HashMap<>();
      random = new Random();
      lock = new TrackingSemaphore(MAX_PERMITS);
      filePath = utilProductPaths.createDbPath("timeframeFilters.xml");

      loadDefinitions();

      if (logging.getInstance().pminReady()) {
         logging.getInstance().pmin(MANAGER_TAG, "constructor",
               "Timeframe Filter Configuration (" + filtersByUid.size() + "):\n" + toString());
      }

   }//end ctor

   private int nextUid() {

      // 0, -1 and -2 are reserved: -1 asks addFilter for a new uid and -2 marks single-hour
      // filters. Only called from addFilter while the lock is held.
      int lUid = -1;
      do {
         lUid = random.nextInt();
      } while (filtersByUid.containsKey(lUid) 
            || lUid == 0 
            || lUid == -1
            || lUid == -2);

      return lUid;
   }

   /**
    * This will autocreate the default system filters.
    */
   private void addDefaultFilters() {
      // Both defaults are named "Default" with owner System; loadDefinitions finds them again by
      // that name.
      TimeframeFilter reportFilter = new TimeframeFilterReport();
      
      reportFilter.setSystemAddedFlags();
      reportFilter.setName("Default");
      reportFilter.setOwner("System");
      reportFilter.setFlags(TimeframeFilter.Flag.BY_DAY, false);
      reportFilter.setFlags(TimeframeFilter.Flag.BY_HALFHOUR, false);

      for (int i = 0; i < 7; i++) {
         // Both halves get the all-hours mask, so every half-hour of every day matches.
         reportFilter.setData(i, TimeframeMask.ALL_HOURS_MASK, TimeframeMask.ALL_HOURS_MASK);
      }
      // addFilter returns the uid it assigned, which becomes the default uid for this action.
      uidsByType.put(TimeframeFilter.Action.REPORT, addFilter(reportFilter));
      
      TimeframeFilter blockFilter = new TimeframeFilterBlock();
      blockFilter.setSystemAddedFlags();
      blockFilter.setName("Default");
      blockFilter.setOwner("System");
      blockFilter.setFlags(TimeframeFilter.Flag.BY_DAY, false);
      blockFilter.setFlags(TimeframeFilter.Flag.BY_HALFHOUR, false);

      for (int i = 0; i < 7; i++) {
         blockFilter.setData(i, TimeframeMask.ALL_HOURS_MASK, TimeframeMask.ALL_HOURS_MASK);
      }
      uidsByType.put(TimeframeFilter.Action.BLOCK, addFilter(blockFilter));
   }//end method
   
   /**
    * This will import the hidden filters from the old system into our new system.
    * @param preferenceXmlPath
    */
   private void importHiddenFilters(String preferenceXmlPath) {
      
      //first lets load the old preferences
      
      TimeframeFilterStore oldFilterPreferences = new TimeframeFilterStore(preferenceXmlPath);
      
      // TimeframeFilterStore parses the old file in its constructor.
      Collection<timeframeFilterData> oldFilters = oldFilterPreferences.filters();
      //loop all of these finding the hidden filters
      for(timeframeFilterData oldFilter : oldFilters){
         //we found some filters that used to be hidden from the system
         if(oldFilter.isHidden()){
            //lets now create the new filter matcihg the old filter
            TimeframeFilterReport newFilter = new TimeframeFilterReport();
            
            //set up the filter for this 
            newFilter.setUserAddedFlags(); //user filter
            newFilter.setName(oldFilter.nameGet()); //set the name
            // Old filters held one value per day, so the new filter is by day, and the same value
            // goes into both halves so each half-hour keeps the old setting.
            newFilter.setFlags(TimeframeFilter.Flag.BY_DAY, true);   //as now we are by day
            newFilter.setFlags(TimeframeFilter.Flag.BY_HALFHOUR, false); //but not by half hour
            
            //pull the data from the old bitset and move into the new filter
            for(int i = 0; i < 7; i++){
               //now set the low and high bits for this day
               newFilter.setData(i, oldFilter.getInfo(timeframeFilterData.DAYS_OF_WEEK.get(i)), oldFilter.getInfo(timeframeFilterData.DAYS_OF_WEEK.get(i)));
            }
            
            //now we can add this filter as a user filter
            this.addFilter(newFilter);
         }
      }
   }//end method of importing old filters

   public final boolean loadDefinitions() {
      String methodName = "loadDefinitions";

      File file = new File(filePath);

      if (!file.exists()) { //the file does not exist
         if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(MANAGER_TAG, methodName,
                  "ERROR: timeframe filter xml file (" + filePath + ") does not exist.");
         } //end if we can print an error

         // This local shadows the filePath field, so the catch below logs the old preferences
         // path.
         StringBuffer filePath = new StringBuffer();
         filePath.append(utilProductPaths.createDbPath("preferences")).append(utilProductPaths.getFileSeparator());
         filePath.append("timeframeFilters.xml");

         try {
            // Order matters: imported filters and defaults must be in the map before
            // saveDefinitions writes the new file, so the next start takes the parse branch.
            importHiddenFilters(filePath.toString());  //add the old filters as new filters to our app. (hidden ones)
            addDefaultFilters();    //this will add in the defaults into the manager
            saveDefinitions();      //saves the defaults to disk
         } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
               logging.getInstance().perr(MANAGER_TAG, methodName,
                     "ERROR: Unable to parse oldtimeframe filter xml file (" + filePath + ")." + e);
            }
            return false;
         }
         return true;
      } else { //we had the file, so lets parse it int objects

         CustomUrlParser parser = new CustomUrlParser(filePath);

         // On a parse failure the in-memory filters are left as they were.
         if (!(parser.parse())) {
            if (logging.getInstance().perrReady()) {
               logging.getInstance().perr(MANAGER_TAG, methodName,
                     "ERROR: Unable to parse timeframe filter xml file (" + filePath + ").");
            }
            return false;
         }

         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(MANAGER_TAG, methodName,
                  "OK: Parsed timeframe filter xml file (" + filePath + ").");
         }
         // Both maps are cleared; uidsByType is refilled as each Default is read.
         lock.acquireUninterruptibly(MAX_PERMITS); //get a lock

         //clear the current filters out of the list
         filtersByUid.clear();
         uidsByType.clear();

         //time to set the data accordingly
         for (Object o : parser.getObjects()) {

            if (o instanceof TimeframeFilter) {
               TimeframeFilter filter = (TimeframeFilter) o;
               if (logging.getInstance().pminReady()) {
                  logging.getInstance().pmin(MANAGER_TAG, "addTimeframeDefinition",
                        "Loading (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
               }

               // If the file holds a duplicate uid, the last one read is kept.
               filtersByUid.put(filter.getUid(), filter);
               //if we found the default put it in the system
               if (filter.getName().equals("Default")) {
                  // Any filter named exactly Default becomes the default for its type; with
                  // several, the last one read wins.
                  uidsByType.put(filter.getType(), filter.getUid());
               }
            } else {
               if (logging.getInstance().perrReady()) {
                  logging.getInstance().perr(MANAGER_TAG, methodName,
                        "WARNING: Found incorrect object class(" + o.getClass().getName() + ")");
               }
            }

         }
         lock.release(MAX_PERMITS);

      }//end if the file exists

      return true; //we made it.
   }

   public boolean saveDefinitions() {
      String methodName = "toDisk";
      boolean result = false;

      PrintWriter printWriter = null;
      try {
         lock.acquireUninterruptibly(1);

         File file = new File(filePath);
         // FileOutputStream truncates the existing file, so the whole map is written each time.
         FileOutputStream fileStream = new FileOutputStream(file);
         printWriter = new PrintWriter(fileStream, true);
         printWriter.println("<top>");

         for (TimeframeFilter filter : filtersByUid.values()) {
            // Filters are written in HashMap order, which is not stable between saves.
            printWriter.println(filter.toXmlScript("\t"));
         }

         printWriter.println("</top>");

         result = true;
      } catch (FileNotFoundException ex) {
         if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(MANAGER_TAG, methodName,
                  "ERROR: Unable to write the timeframe definition file \"" + filePath + "\". (" + ex + ")");
         }
         if (logging.getInstance().perrReady()) {
            logging.getInstance().perrStackTrace(MANAGER_TAG, methodName, ex);
         }
         return result;
      } finally {
         lock.release(1);
         if (printWriter != null) {
            printWriter.close();
         }
      }

      return result; //send back if we worked or not
   }

   public final int addFilter(TimeframeFilter filter) {
      // Changes are not written to disk here; callers must call saveDefinitions to persist them.
      lock.acquireUninterruptibly(MAX_PERMITS);

      // -1 means not yet stored; any other uid replaces the filter stored under it.
      if (filter.getUid() == -1) {  //we need to make a new uid
         filter.setUid(nextUid());
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(MANAGER_TAG, "addTimeframeDefinition",
                  "Add new (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
         }
      } else {
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(MANAGER_TAG, "addTimeframeDefinition",
                  "Updating (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
         }
      } //end if we made a new one or updating one.

      filtersByUid.put(filter.getUid(), filter);
      lock.release(MAX_PERMITS);

      return filter.getUid();
   }

   public final void removeFilter(int uid) {

      lock.acquireUninterruptibly(MAX_PERMITS);

      // An unknown uid changes nothing. uidsByType is untouched, and nothing is written to disk.
      filtersByUid.remove(uid);

      lock.release(MAX_PERMITS);
   }

   public final java.util.Collection<TimeframeFilter> filtersOfType(TimeframeFilter.Action action) {

      /*
       Use a TreeMap to make sure the list is ordered by name.
       */
      Map<String, TimeframeFilter> sortedFilterByName = new TreeMap<>();

      lock.acquireUninterruptibly(1);

      for (TimeframeFilter filter : filtersByUid.values()) {
         if (filter.getType().equals(action)) {
            // Filters sharing a name collapse to one entry; which one survives depends on HashMap
            // order.
            sortedFilterByName.put(filter.getName(), filter);
         }
      }

      lock.release(1);

      // The values belong to the TreeMap, not to filtersByUid, so callers get a snapshot.
      return sortedFilterByName.values();
   }//end method

   public final TimeframeFilter getFilter(int uid) {
      lock.acquireUninterruptibly(1);
      TimeframeFilter filter = filtersByUid.get(uid);
      lock.release(1);

      return filter;
   }

   public final TimeframeFilter getDefaultFilter(TimeframeFilter.Action action) {

      int uid = -1;

      // Creates both default filters in memory when this action has none; they are not saved here.
      if (uidsByType.get(action) == null) {
         addDefaultFilters();
      }

      // Unboxes the Integer; after addDefaultFilters both actions are mapped.
      uid = uidsByType.get(action);

      return getFilter(uid);
   }

   /**
    * @param uidOrName a string containing reference either by uid or by name to the desired report configuration being searched for.
    * @return
    */
   public TimeframeFilter findReportConfiguration(String uidOrName) {

      String methodName = "findMatchingReportingConfiguration";

      // -1 is passed in as the fallback and is tested below as the "still a name" case.
      int desiredUid = ConfigParser.resolveUid(-1, uidOrName);

      TimeframeFilter match = null;
      // Only report filters are searched.
      for (TimeframeFilter filter : filtersOfType(TimeframeFilter.Action.REPORT)) {
         if (filter.getUid() == desiredUid) {
            match = filter;
            break;
         }
      }

      if (match != null) {
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(MANAGER_TAG, methodName,
                  "Found timeframe uid (" + match.getUid() + ").");
         }
      } else {

         if (desiredUid == -1) {  //if this is still a name, lets see if it matches the default list
            // The name match ignores case; with several matches, the first in name order wins.
            for (TimeframeFilter filter : filtersOfType(TimeframeFilter.Action.REPORT)) {
               /*
                loop through all the timeframes since we're trying to match by timeframe name!
                */
               if (filter.getName().equalsIgnoreCase(uidOrName)) {
                  if (logging.getInstance().pminReady()) {
                     logging.getInstance().pmin(MANAGER_TAG, methodName,
                           "Matched old stored timeframe configuration of (" + uidOrName + ") to new uid (" + filter.getUid() + ")");
                  }
                  match = filter;
                  break;
               }
            }

         }

         if (match == null) {
            if (logging.getInstance().pmedReady()) {
               logging.getInstance().pmed(MANAGER_TAG, methodName,
                     "Did not find any timeframe configurations matching uid or name (" + uidOrName + "), using Default.");
            }
            // Falls back to the report default, creating it when none is mapped.
            match = getDefaultFilter(TimeframeFilter.Action.REPORT);
         }

      }
      return match;
   }

   /**
    * used to convert the existing filter into a single hour filter.
    *
    * @param reportUid
    * @param hourToShow
    * @param filterToSave
    * @return
    */
   public static TimeframeFilter createSingleHourReportFilter(String reportUid, int hourToShow, TimeframeFilter filterToSave) {
      // Same as TimeframeFilterFactory.createSingleHourReport, but reportUid is a string here and
      // is used only for logging.
      String methodName = "createSingleHourReportTimeframeFilter";

      TimeframeFilter newFilter = new TimeframeFilterReport();

      //copy over information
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
         logging.getInstance().pmed(MANAGER_TAG, methodName,
               "Created single hour (" + hourToShow + ") timeframe filter object for reportUid(" + reportUid + ") from (" + filterToSave.getName() + "):\n"
               + newFilter.toString());
      }

      return newFilter;
   }

   @Override
   public final String toString() {

      StringBuilder sb = new StringBuilder(2048);

      lock.acquireUninterruptibly(1);

      // Filters are appended with no separator, in HashMap order.
      for (TimeframeFilter filter : filtersByUid.values()) {
         sb.append(filter);
      }

      lock.release(1);

      return sb.toString();
   }

   public String getFilePath() {
      return filePath;
   }

   public void setFilePath(String filePath) {
      // Only affects later loadDefinitions and saveDefinitions calls; filters already loaded are
      // not reloaded.
      this.filePath = filePath;
   }

}
