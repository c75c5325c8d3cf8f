package wc.utils.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ServiceLocator;
import unnamed.CategoryData;
import unnamed.UrlPattern;
import unnamed.StringUtils;
import unnamed.IntParser;
import unnamed.DeviceAddress;
import unnamed.TimeframeFilterStore2;

import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.utilProperties;

/**
 * Configuration for the new "block list" policies.
 */
public class policyDataBlock extends policyData {
  
  private static final String CURRENT_CLASS_NAME = "policyDataBlock";
  
  /**
   * Internal class to represent a YouTube Video format and its associated regex.
   */
  private static class YoutubeVideoFormat {

    private String listUrl;
    private String regexEntry;
    private Pattern pattern;
    /**
     * YouTube video ids: uppercase or lowercase alphanumeric, underscore, dash, or plus
     */
    public static String videoIdPattern = "(?<videoid>[A-Za-z0-9_+-]+)";  
    
    public YoutubeVideoFormat(String format, String regex) {
      listUrl = format;
      regexEntry = regex;
      // The pattern is case-insensitive and used with matches(), so it must cover the whole input;
      // every regex must define the named group videoid or extractVideoId throws.
      pattern = Pattern.compile(regexEntry, Pattern.CASE_INSENSITIVE);
    }
    
    public String extractVideoId(String youtubeurl) {
      Matcher matcher = pattern.matcher(youtubeurl);
      if( matcher.matches() ) {
        return matcher.group("videoid");
      }
      return null;
    }
    
    public String formatUrl(String videoId) {
      return utilProperties.format(listUrl, new Object[] { videoId });
    }
    
    @Override
    public String toString() {
      return "YoutubeVideoFormat{listUrl="+listUrl+", regexEntry="+regexEntry+"}";
    }
    
  }
  
  private static final Set<String> YOUTUBE_DOMAINS = new HashSet<String>();
  static {
    YOUTUBE_DOMAINS.add("youtube.com");
    YOUTUBE_DOMAINS.add("googlevideo.com");
    YOUTUBE_DOMAINS.add("ytimg.com");
  }
  
  /**
   * getYoutubeVideoId returns the id from the first format that matches, and the sample and
   * per-video url lists follow this order; adding an entry also changes
   * getNumberOfYoutubeUrlEntries.
   */
  private final static YoutubeVideoFormat[] YOUTUBES = new YoutubeVideoFormat[] {
    // Short link
    new YoutubeVideoFormat("youtu.be/{0}", "(http[s]?://)?youtu.be/" + YoutubeVideoFormat.videoIdPattern),
    new YoutubeVideoFormat("y2u.be/{0}", "(http[s]?://)?y2u.be/" + YoutubeVideoFormat.videoIdPattern),
    // Full Text Link Basic
    new YoutubeVideoFormat("*.youtube.com/watch?v={0}",
        "(http[s]?://)?(\\w+\\.)?youtube.com/watch\\?(.*&)?v=" + YoutubeVideoFormat.videoIdPattern + "(&.*)?"),
    // Full Text Link as embedded
    new YoutubeVideoFormat("*.youtube.com/embed/*?video_id={0}",
        "(http[s]?://)?(\\w+\\.)?youtube.com/embed/.*\\?(.*&)?video_id=" + YoutubeVideoFormat.videoIdPattern + "(&.*)?"),
    // Embedded Video Link Basic
    new YoutubeVideoFormat("*.youtube.com/embed/{0}",
        "(http[s]?://)?(\\w+\\.)?youtube.com/embed/" + YoutubeVideoFormat.videoIdPattern),
    // Video info request
    new YoutubeVideoFormat("*.youtube.com/get_video_info?video_id={0}",
        "(http[s]?://)?(\\w+\\.)?youtube.com/get_video_info\\?(.*&)?video_id=" + YoutubeVideoFormat.videoIdPattern + "(&.*)?"),
  };

  public static final String BLOCK = "BLOCK";
  public static final String ALLOW = "ALLOW";
  public static final long BLOCK_ALL_DAY = 0x1FFFFFE;
  
  /**
   * A mapping of urls to action
   */
  private final Map<String, PolicyAction> urls;
  
  /**
   * YouTube video ids.
   */
  private final Set<String> youtubeVideos;
  
  /**
   * Filled by addUrl together with urls, with the same action, keyed by the pattern built from the
   * hostname.
   */
  private final Map<UrlPattern, PolicyAction> patterns;
  
  /**
   * The action urlsAdd applies, so blockOrAllowSet must run before urlsAdd for new entries to take
   * it.
   */
  private PolicyAction blockOrAllow = PolicyAction.BLOCK;
  
  private HashSet<Integer> coachedCategories;
  
  private DeviceAddress identKey;
  
  public policyDataBlock() {
    super("Default", BLOCK, "Web Categories Policy");
    urls = new ConcurrentHashMap<String, PolicyAction>();
    youtubeVideos = new TreeSet<String>();
    patterns = new ConcurrentHashMap<UrlPattern, PolicyAction>();
    coachedCategories = new HashSet<Integer>();
  }
  
  public policyDataBlock(DeviceAddress ident) {
    this();
    identKey = ident;
  }
  
  @Override
  public policyDataBlock clone() {
    policyDataBlock clone = new policyDataBlock();
    // Entries are copied into the clone's own maps and sets, so later additions to one object do
    // not show in the other.
    clone.urls.putAll(urls);
    clone.patterns.putAll(patterns);
    clone.youtubeVideos.addAll(youtubeVideos);
    clone.coachedCategories.addAll(coachedCategories);
    clone.identKey = this.identKey;
    clone.blockOrAllow = this.blockOrAllow;
    // Copied with putAll rather than setField, so the clone keeps the same filter ids instead of
    // creating new timeframe filters.
    clone.fields.putAll(fields);

    //clone policydata
    clone.databaseIdSet(this.databaseIdGet());
    clone.uidSet(this.uidGet());
    for( String user : this.usersGet() ) {
      clone.userAdd(user);
    }
    for( Long group : this.groupsGet() ) {
      // groupAdd takes a String, so each group id is passed in its decimal form.
      clone.groupAdd(group.toString());
    }
    
    return clone;
  }
  
  /**
   * Checks whether access to a specific category is blocked,
   * based on the configuration of the policy, at the current point in time.
   * 
   *  1. See if the category is configured.
   *  2. See if its blocked due to its timeframe filter.
   *  3. If its blocked, then figure out if its a coach.
   * 
   * @param category of the policy
   * @param filterOption deprecated, not used.
   * @return the action for the category
   */
  public PolicyAction isCategoryBlocked(int category, @Deprecated String filterOption) {
    PolicyAction action = PolicyAction.ALLOW;
    // fields is keyed by the category number as a string. The value is an Integer when set through
    // setField; otherwise its text is parsed, and non-numeric text throws NumberFormatException.
    Object opts = fieldsGet().get(category + "");
    if( opts != null ) {
      Integer filterID = opts instanceof Integer ? (Integer) opts : Integer.valueOf(opts.toString());
      TimeframeFilterStore2 lpm = ServiceLocator.getTimeframeFilters(identKey);
      TimeframeFilter filter = lpm.getFilterById(filterID.intValue());
      // A stored filter id that no longer exists is replaced by the store's BLOCK filter, and the
      // field is rewritten so later lookups find that filter directly.
      if( filter == null ) {
        filter = lpm.findFilter(TimeframeFilter.Action.BLOCK);
        loggingEvent.systemError("WARNING: Could not find timeframe filter config uid(" + filterID + "), " + 
                             "setting to default uid(" + filter.getUid() + ")");
        setField(category + "=" + filter.getUid());
      }
      //Determine if the Filter is active at this time
      if( filter.isSetCurrently(ServiceLocator.getZoneSettings(identKey).getTimeZone()) ) {
        action = getFilterOption(category);
      }
    }
    return action;
  }
  
  /**
   * @param category the category to get the filter id for
   */
  public Integer getCategoryBlockedInfo(int category) {
    Object val = fieldsGet().get(category + "");
    // Null means the category has no filter configured.
    if( val == null ) return null;
    return Integer.valueOf(val.toString());
  }
  
  /**
   * Adds the category code to the list of blocked categories, with a filter uid.
   * @param category
   */
  public void setBlockedCategory(int category, int filterUid, boolean isCoachFilter) {
    setField(category + "=" + filterUid);
    // A false flag does not remove an earlier coach marking.
    if( isCoachFilter ) 
      coachedCategories.add(category);
  }

  @Override
  public void setDefaultValues() {
    // fieldsReset clears only the category fields; coachedCategories and the url lists are left as
    // they are.
    fieldsReset();
    // The same BLOCK_ALL_DAY value is passed as both the start and the end of the filter.
    int defaultFilter = ServiceLocator.getTimeframeFilters(identKey).createFilter(TimeframeFilter.Action.BLOCK, BLOCK_ALL_DAY, BLOCK_ALL_DAY, "No Filter");
    for(CategoryData cd: listhackInterface.getInstance().getCategoryList()) {
      if( cd.isDefaultIsBlocked()) {
        setField(listhackInterface.getInstance().getCategoryId(cd) + "=" + defaultFilter);
      }
    }
  }

  @Override
  public void setAllowAllValues() {
    fieldsReset();
  }

  @Override
  public void setBlockAllValues() {
    fieldsReset();
    int defaultFilter = ServiceLocator.getTimeframeFilters(identKey).createFilter(TimeframeFilter.Action.BLOCK, BLOCK_ALL_DAY, BLOCK_ALL_DAY, "No Filter");
    // Unlike the other presets, the categories come from this identity's filter configuration and
    // are chosen by isAuditable.
    for(CategoryData cd: ServiceLocator.getPluginView(identKey).getCategories()) {
      if( cd.isAuditable() ) {
        setField(listhackInterface.getInstance().getCategoryId(cd) + "=" + defaultFilter);
      }
    }
  }

  @Override
  public void setBlockLegalLiabilityValues() {
    fieldsReset();
    int defaultFilter = ServiceLocator.getTimeframeFilters(identKey).createFilter(TimeframeFilter.Action.BLOCK, BLOCK_ALL_DAY, BLOCK_ALL_DAY, "No Filter");
    for(CategoryData cd: listhackInterface.getInstance().getCategoryList()) {
      if( cd.isLegalLiability() ) {
        setField(listhackInterface.getInstance().getCategoryId(cd) + "=" + defaultFilter);
      }
    }
  }
  
  /**
   * Update filter store, and create a filter block that will update dynamically.
   */
  @Override
  public void setBlockExceptLunchValues() {
    fieldsReset();
    TimeframeFilter all_week_but_lunch = new TimeframeFilterBlock();
    long work_day = 253440L;
    // Every day first gets the same work_day value, then days 0 and 6 are cleared, leaving days 1
    // to 5.
    for( int day = 0; day < 7; day++ ) {
      all_week_but_lunch.setData(day, work_day, work_day);
    }
    // Clear Sunday and Saturday
    all_week_but_lunch.setData(0, 0L, 0L);
    all_week_but_lunch.setData(6, 0L, 0L);
    TimeframeFilterStore2 lpm = ServiceLocator.getTimeframeFilters(identKey);
    String desc = "Monday-Friday only, 8-5, No Lunch";
    int default_block_filter = lpm.updateFilter(TimeframeFilter.Action.BLOCK, all_week_but_lunch, desc);
    // The BY_DAY flag is set on the stored filter, looked up by the id updateFilter returns, not
    // on the local object.
    lpm.getFilterById(default_block_filter).setFlags(TimeframeFilter.Flag.BY_DAY, true);
    for(CategoryData cd: listhackInterface.getInstance().getCategoryList()) {
      if( cd.isDefaultIsBlocked() ) {
        setField(listhackInterface.getInstance().getCategoryId(cd) + "=" + default_block_filter);
      }
    }
  }
  
  /**
   * Converts a "category=value" option to a timeframe filter id.
   * A value that is an existing filter id is used directly; otherwise a filter
   * is created from the value (or from a "start_end" range).
   */
  @Override
  public void setField(Object o) {
    String currentMethod = "setField";
    String optionString = (String) o;
    // The value must contain "=", or parts[1] throws ArrayIndexOutOfBoundsException; a second "="
    // stays in the value part.
    String [] parts = optionString.split("=",2);
    int existingFilter = -1;
    Long option;
    Long range = -1L;
    Long rangeEnd = -1L;
    // Get Filter Manager
    TimeframeFilterStore2 lpm = ServiceLocator.getTimeframeFilters(identKey);
    // Turn option string into Long and check for range
    int filter = -1;
    boolean by30 = false;
    // A "start_end" value always creates a new filter, and the half-hour flag is set only when
    // start and end differ: "12=5_9" gives 5, 9 and BY_HALFHOUR, while "12=7_7" gives no flag. An
    // underscore in first position is not taken as a range.
    if( parts[1].indexOf("_") > 0 ) {
      String [] strsplit = parts[1].split("_");
      option = IntParser.parseLong(0L,strsplit[0]);
      rangeEnd = IntParser.parseLong(0L, strsplit[1]);
      by30 = !option.equals(rangeEnd);
    } else {
      option = IntParser.parseLong(0L,parts[1]);
      // A plain value naming an existing filter id is reused; otherwise it becomes both start and
      // end of a new filter, so "12=40" points at filter 40 if present, or creates one from 40 to
      // 40.
      if( lpm.getFilterById(option.intValue()) != null ) {
        existingFilter = option.intValue();
        filter = existingFilter;
      } else {
        rangeEnd = option;
      }
    }
    // If no existing filter, create it
    if( existingFilter == -1 ) {
      // The new filter's description is the policy uid followed by the category in parentheses.
      filter = lpm.createFilter(TimeframeFilter.Action.BLOCK, option.longValue(), rangeEnd.longValue(), uidGet() + "(" + parts[0] + ")");
      if( logging.getInstance().pmedReady() ) {
        logging.getInstance().pmed(CURRENT_CLASS_NAME, currentMethod, 
            "Created new timeframe filter uid(" + filter + ") for old configuration(" + parts[1] + ")");
      }
      if( by30 ) lpm.getFilterById(filter).setFlags(TimeframeFilter.Flag.BY_HALFHOUR, by30);
    }
    // Add the filter config to the fields
    fields.put(parts[0], filter);
  }

  /**
   * @param inputUrl
   */
  public void urlsAdd(String inputUrl) {
    addUrl(inputUrl, this.blockOrAllow);
  }
  
  public void allowedUrlsAdd(String inputUrl) {
    addUrl(inputUrl, PolicyAction.ALLOW);
  }
  
  public void blockedUrlsAdd(String inputUrl) {
    addUrl(inputUrl, PolicyAction.BLOCK);
  }
  
  private void addUrl(String inputUrl, PolicyAction action) {
    // Blank entries are ignored; the url key is trimmed, and adding the same url again replaces
    // its earlier action.
    if( inputUrl != null && !inputUrl.trim().equals("") ) {
      String url = inputUrl.trim();
      urls.put(url, action);
      UrlPattern regex;
      // A leading or trailing asterisk selects the UrlPattern mode and is stripped before the
      // hostname is taken: "*x*" gives 0, "*x" gives 1, "x*" gives -1 and a plain entry 2.
      if( url.startsWith("*") && url.endsWith("*") ) {
        regex = new UrlPattern(StringUtils.getHostname(url.substring(1, url.length() - 1 )), 0);
      } else if( url.startsWith("*") ) {
        regex = new UrlPattern(StringUtils.getHostname(url.substring(1)), 1);
      } else if( url.endsWith("*") ) {
        regex = new UrlPattern(StringUtils.getHostname(url.substring(0, url.length() - 1)), -1);
      } else {
        regex = new UrlPattern(StringUtils.getHostname(url), 2);
      }
      patterns.put(regex, action);
    }
  }
  
  public void youtubeVideosAdd(String inputVideoId) {
    if( inputVideoId != null && !inputVideoId.trim().isEmpty() ) {
        // The TreeSet keeps ids sorted and drops duplicates; the text is stored as given, with no
        // id extracted from a url.
        youtubeVideos.add( inputVideoId.trim() );
    }
  }

  /**
   * @param coachedCategory
   */
  public void coachAdd(String coachedCategory) {
    // Unparseable input yields -1 and is ignored, as is a literal "-1".
    int id = IntParser.parseInt(-1, coachedCategory);
    if( id != -1 ) {
        coachedCategories.add(id);
    }
  }

  @Override
  public String toXmlSpecific() {
    StringBuffer xml = new StringBuffer();
    // urls iterates in no fixed order, while video ids come out sorted; blockOrAllow and the
    // category fields are not written here.
    for( Map.Entry<String, PolicyAction> urlEntry : urls.entrySet() ) {
      xml.append("\t\t<add ").append(urlEntry.getValue().isAllowed() ? "allowed" : "blocked")
              .append("Urls=\"").append(StringUtils.encodeHtmlAmpersand(urlEntry.getKey())).append("\"/>\n");
    }
    for( String youtubeVideoId : youtubeVideos ) {
        xml.append("\t\t<add youtubeVideos=\"").append(StringUtils.encodeHtmlAmpersand(youtubeVideoId)).append("\"/>\n");
    }
    for( Integer categoryCode : coachedCategories ) {
      xml.append("\t\t<add coach=\"").append(categoryCode).append("\"/>\n");
    }
    return xml.toString();
  }

  private long setBlockedTime(int cat, long option) {
    return option | getMask(cat);
  }

  private long setAllowedTime(int cat, long option) {
    return option & ( 0xFFFFFFFFFFFFFFFFL ^ getMask(cat) );
  }

  /**
   * @param cat
   * @return the bit mask for the category
   */
  private long getMask(int cat) {
    return 1L << (cat + 1);
  }

  /**
   * Returns COACH for coached categories, otherwise BLOCK.
   *    
   * @param bit
   * @return the action for the category
   */
  final public PolicyAction getFilterOption(int bit) {
    // Only decides between COACH and BLOCK; whether the category is configured and its filter
    // active is checked by the caller.
    if( coachedCategories.contains(bit) ) {
      return PolicyAction.COACH;
    } else {
      return PolicyAction.BLOCK;
    }
  }

  /**
   * Setter for the XML ID field; does nothing.
   * 
   * @param inputId
   */
  @Deprecated
  final public void idSet(String inputId) {
  }

  public Collection<String> allowedUrlsGet() {
    return getUrls(PolicyAction.ALLOW);
  }
  
  public Collection<String> blockedUrlsGet() {
    return getUrls(PolicyAction.BLOCK);
  }
  
  final private Collection<String> getUrls(PolicyAction action) {
    // Case-insensitive ordering means urls differing only in case appear once. Only exact action
    // matches count, so ALLOW_REFERER and COACH entries appear in neither list. The result is a
    // new set.
    TreeSet<String> urlPerms = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for( Map.Entry<String, PolicyAction> url : urls.entrySet() ) {
      if( url.getValue() == action ) 
        urlPerms.add(url.getKey());
    }
    return urlPerms;
  }

  final public void clearUrls() {
    urls.clear();
  }
  
  final public void blockOrAllowSet(String blockOrAllow) {
    // An unknown label yields ALLOW, which makes isBlockList false.
    this.blockOrAllow = PolicyAction.fromLabel(blockOrAllow);
  }

  final public PolicyAction blockOrAllowGet() {
      return blockOrAllow;
  }

  final public boolean isBlockList() {
    return blockOrAllow == PolicyAction.BLOCK;
  }

  public final boolean hasCoachedCategories() {
    return !coachedCategories.isEmpty();
  }
  
  public static int getNumberOfYoutubeUrlEntries() {
    return YOUTUBES.length;
  }
  
  final public Collection<String> youtubeVideosGet() {
    // Returns the live set; changes made through it bypass the trim and blank check of
    // youtubeVideosAdd.
    return youtubeVideos;
  }
  
  /**
   * Gets a list of urls for every video id in every known YouTube url format.
   * @return the urls
   */
  final public Collection<String> youtubeVideosUrlsGet() {
    // Every id is expanded in every format, so two ids give up to 12 urls; the set removes
    // repeats.
    Set<String> result = new HashSet<String>();
    for(String videoId : youtubeVideos ) {
      for(YoutubeVideoFormat formatter : YOUTUBES) {
        if( logging.getInstance().pmedReady() ) {
          logging.getInstance().pmed(CURRENT_CLASS_NAME, "youtubeVideosUrlsGet", "Adding youtube url: " + formatter.formatUrl(videoId));
        }
        result.add(formatter.formatUrl(videoId));
      }
    }
    return result;
  }
  
  /**
   * Extracts the video id from a YouTube url, or accepts a plain video id.
   * 
   * @param inputYouTubeVideoUrl
   * @return videoId
   * @throws IllegalArgumentException if it cant find the pattern
   * 
   */
  public static String getYoutubeVideoId(String inputYouTubeVideoUrl) 
          throws IllegalArgumentException {
    String currentMethod = "getYoutubeVideoId";
    String videoId = null;
    for(YoutubeVideoFormat formatter : YOUTUBES) {
      videoId = formatter.extractVideoId(inputYouTubeVideoUrl);
      if( videoId != null ) {
        if( logging.getInstance().pmedReady() ) {
          logging.getInstance().pmed(CURRENT_CLASS_NAME, currentMethod, "YouTube URL Match: \"" + videoId + "\" from \"" + inputYouTubeVideoUrl + "\"" + " with " +formatter.toString() );
        }
        return videoId;
      }
    }
    
    // Input that matches no format is accepted only if it is itself a bare id; an empty string
    // fails here and throws.
    Pattern idPattern = Pattern.compile(YoutubeVideoFormat.videoIdPattern);
    Matcher idMatcher = idPattern.matcher(inputYouTubeVideoUrl);
    
    if( idMatcher.matches() ) {
      if( logging.getInstance().pmedReady() ) {
        logging.getInstance().pmed(CURRENT_CLASS_NAME, currentMethod, "YouTube Exact URL Match: \"" + inputYouTubeVideoUrl + "\"" );
      }
      return inputYouTubeVideoUrl;
    } else {
      if( logging.getInstance().perrReady() ) {
        logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Invalid youtube video entry: \"" + inputYouTubeVideoUrl + "\"" );
      }
      throw new IllegalArgumentException("Invalid entry: " + inputYouTubeVideoUrl);
    }
  }
  
  /**
   * Checks whether the host belongs to one of the known YouTube domains.
   * 
   * @return true if the host ends with a YouTube domain
   */
  public static boolean isYouTubeDomain(String host) {
    // host must not be null.
    for( String domain : YOUTUBE_DOMAINS ) {
      if( host.endsWith(domain) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets a list of sample urls. The first entry is always the raw video id,
   * followed by one entry per known url format.
   * 
   * @return the samples
   */
  public static Collection<String> getYoutubeVideoIdSamples() {
    List<String> result = new ArrayList<String>();
    // With six formats the result holds seven entries.
    String videoId = "<video_id>";
    result.add(videoId);
    for( YoutubeVideoFormat format : YOUTUBES ) {
      result.add(format.formatUrl(videoId));
    }
    return result;
  }

}
