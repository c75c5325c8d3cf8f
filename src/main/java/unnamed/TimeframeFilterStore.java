package unnamed;

import java.util.Map;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.timeframeFilter.timeframeFilterData;

/**
 * Timeframe Filter Preferences. Parses the filter file and holds the
 * filters in a table keyed by filter name.
 */
public class TimeframeFilterStore extends XmlObjectReader{
   /**
    * Tag passed to every log call made by this store.
    */
   private static final String READER_TAG = "timeframeFilterReader";
   /**
    * Name of the all-hours filter built by createDefaultFilters; only that default is explicitly
    * marked not deletable.
    */
   public static final String NO_FILTER_NAME = "No Filter"; 
   
   /**
    * Keyed by filter name, so two filters with the same name cannot both be held; a later put
    * replaces the earlier one. Hashtable iteration order is unspecified, so saved and listed order
    * is not stable.
    */
   private java.util.Hashtable<String, timeframeFilterData> filterMap; //used to hold the preferences   
   
   /**
    * Constructor. 
    */
   public TimeframeFilterStore(String path){
      super(path);
      // Must exist before parseData runs, because parsing calls onObjectComplete, which puts into
      // this map.
      filterMap = new java.util.Hashtable<String, timeframeFilterData>();
      super.setFile(path);
      super.parseData();      
   }
   
   /**
    * Used to create the default timeframe filters. This will create the
    * default filters and then save the filters. This will fill the 24 single
    * hour filters as well as the two base filters.
    * 
    * @param path 
    */
   public void createDefaultFilters(String path){
      String methodName = "createDefault";

      timeframeFilterData tfd = null; //used to hold the default filter
      
      if(logging.getInstance().pminReady()){
         logging.getInstance().pmin(READER_TAG, methodName
            , "setting up the default timeframe filters"
            );
      }

      tfd = new timeframeFilterData(); //create the base
      tfd.deleteableSet("false");
      tfd.setAllValues(); //set all of the hours on    
      tfd.nameSet(TimeframeFilterStore.NO_FILTER_NAME); //set name
      filterMap.put(tfd.nameGet(), tfd); //add this filter

      
      // setAllValues runs first and each day is then overwritten, so only the listed day values
      // remain.
      tfd = new timeframeFilterData(); //create the base
      tfd.setAllValues(); //set all of the hours on
      tfd.setField("Sun=0"); //set sunday to off
      tfd.setField("Mon=253440"); //set the business hours for this day
      tfd.setField("Tue=253440"); //set the business hours for this day
      tfd.setField("Wed=253440"); //set the business hours for this day
      tfd.setField("Thu=253440"); //set the business hours for this day
      tfd.setField("Fri=253440"); //set the business hours for this day
      tfd.setField("Sat=0"); //set saturday to off      
      tfd.nameSet("Monday-Friday only, 8-5, No Lunch"); //set name
      filterMap.put(tfd.nameGet(), tfd); //add this filter

      //begin setting up the single hours
      for(int i = 0; i < 24; i++){
         // Hour bits start at bit 1, as in TimeframeMask.bitFor: i = 0 gives 2, i = 23 gives 2^24
         // = 16777216, which still fits an int.
         int hour = i + 1;
         int shifted = (int)(Math.pow( (double)2, hour)); //the bit for this hour
         HourLabel hl = new HourLabel();
         hl.setHour(i); //set the basic hour
         String name = hl.dayName + " " +  hl.hourName; //set the name name
         //create the filter
         tfd = new timeframeFilterData(); //create the base
         tfd.setAllValues(); //set all of the hours on
         // Marks these 24 filters as removable, as their names say they serve a single report.
         tfd.removeSet("true");
         tfd.setField("Sun=" + shifted); //set sunday to on with correct hour mask
         tfd.setField("Mon=" + shifted); //set monday to on with correct hour mask
         tfd.setField("Tue=" + shifted); //set tuesday to on with correct hour mask
         tfd.setField("Wed=" + shifted); //set wednesday to on with correct hour mask
         tfd.setField("Thu=" + shifted); //set thurs to on with correct hour mask
         tfd.setField("Fri=" + shifted); //set friday to on with correct hour mask
         tfd.setField("Sat=" + shifted); //set saturday to on with correct hour mask
         tfd.nameSet(name + " Hour Only# (_temporary_ _only_ _for_ _this_ _report_)"); //set name
         // Rerunning this method replaces same-named entries rather than adding duplicates.
         filterMap.put(tfd.nameGet(), tfd); //add this filter
      }      
      // The defaults stay in the map even if the save fails; the result of save is not checked
      // here.
      this.save(); //need to save the changes        
   }
      
   
   /**
    * Used to save the xml file after a change to the file has been made. This 
    * will generate the entire contents of the xml and write the config out
    * again. 
    *
    * @return true if the save works, false if it fails. Messages logged.
    */
   public boolean save(){
      String methodName = "putData";
      boolean b_return = false; //return value for the method
       
      //we will walk through the names and put them into xml again
      XmlFileWriter fwriter = new XmlFileWriter(); //used to write the file
      
      // Rewrites the whole file from the current map, not just the changed filter.
      if(!fwriter.write(this.getFilePath(), this.toXml(), true)){ //we failed to write the xml file
         if(logging.getInstance().perrReady()){
            logging.getInstance().perr(READER_TAG, methodName
                  , "ERROR:saving timeframe filter xml file(" + getFilePath() + ")"
                  ); //end print message
         } //end if we can log a ping
         // A failed save is reported both to the log and as a system event, whatever the log
         // level.
         loggingEvent.systemError("ERROR:saving timeframe filter xml file(" + getFilePath() + ")");
      }else{ //we managed to save the file
         b_return = true; //we saved correctly
         loggingEvent.system("timeframe filter configuration has been changed");
      } //end if we wrote the file
      
      return b_return; //let the user know we succeded
   }

    public boolean addFilter(timeframeFilterData filter) {
        // A filter whose name already exists replaces the stored one. The map change stays in
        // memory even when save returns false.
        filterMap.put(filter.nameGet(), filter);
        return save();
    }

    public boolean removeFilter(timeframeFilterData filter) {
        // Removal goes by name only; an unknown name leaves the map unchanged, but the file is
        // still rewritten.
        filterMap.remove(filter.nameGet());
        return save();
    }

   /**
    * used to generate the xml for this object, wrapping all filters in a
    * top tag.
    * @return 
    */
   public String toXml(){
      
      //we need to go through the names and add to this string
      StringBuffer sb_return = new StringBuffer(); //the XML we are building.
      
      //add the preference
      sb_return.append("<top>").append("\n"); //opening tag

      //add all of the filters
      for (Map.Entry<String, timeframeFilterData> filter : entries()) {
         // Each filter writes its own element inside the single top element.
         sb_return.append(filter.getValue().toXml());
      }

      sb_return.append("</top>").append("\n"); //closing tag
      sb_return.append("\n");

      return sb_return.toString();
   }
   
        
   /**
    * builds the description of these preferences for the profiler.
    * @return 
    */
   public String describe(){
      StringBuffer sb_ret = new StringBuffer();

      // count() reads the same map that is iterated below.
      sb_ret.append("timeframe filter configurations(").append(count()).append(")").append("\n");
      for (Map.Entry<String, timeframeFilterData> filter : entries()) {
         sb_ret.append(filter.getValue().toProfiler());
      }
      
      return sb_ret.toString();
   }
   
   /**
    * Returns the size and all of the filters.
    * @return 
    */
   @Override
   public String toString(){
      StringBuffer sb_return = new StringBuffer();
      
      sb_return.append("size(").append(count()).append("):").append("\n");
      
      //add all of the filters
      for (Map.Entry<String, timeframeFilterData> filter : entries()) {
         sb_return.append(filter.getValue().toString()).append("\n");
      }
      
      return sb_return.toString();      
   }
   
   /**
    * Called for each parsed object. Filters are added to the filter map.
    * @param o 
    */
   @Override
   public void onObjectComplete(Object o){
      // Non-filter objects from the parser are ignored; a later filter with a duplicate name
      // replaces the earlier one.
      if(o instanceof timeframeFilterData){
         timeframeFilterData tfd = (timeframeFilterData)o; //need to cast the object
         filterMap.put(tfd.nameGet(), tfd); //now we can add to the filter map
      } //end if we found a filter 
   }   


    public final int count() {
        return filterMap.size();
    }

    public final java.util.Set<String> names() {
        // These return empty collections while filterMap is unset; otherwise they are live views,
        // so removing through them changes the stored filters.
        return filterMap == null ? new java.util.HashSet<String>() : filterMap.keySet();
    }

    public final java.util.Collection<timeframeFilterData> filters() {
        return filterMap == null ? new java.util.HashSet<timeframeFilterData>() : filterMap.values();
    }

    public final java.util.Set<java.util.Map.Entry<String, timeframeFilterData>> entries() {
        return filterMap == null ? new java.util.Hashtable<String, timeframeFilterData>().entrySet() : filterMap.entrySet();
    }
}
