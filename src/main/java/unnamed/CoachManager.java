/*
 * Keeps an in-memory record of coaching grants, each keyed by user and normalized domain, and
 * builds and decodes the encoded links that create them. getCoachLink packs user, host and the
 * current time into a URL-safe Base64 token. addCoachEntry decodes that token, accepts it only
 * while its embedded time is within the link active time, and then adds or extends a CoachEntry in
 * the shared map. isCoached later grants access while the entry's newest access is within the
 * coach active time. Map reads and writes are bracketed by acquire and release calls on one shared
 * TrackingSemaphore, and getSummary, getDetail and exportToDisk expose the data as JSON or
 * delimited lines.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.utilBase64;

/**
 * CoachManager - maintains an in-memory cache of coaching activity.
 */
public class CoachManager {

  private static final String LOG_COMPONENT = "proxyCoachManager";

  /**
   * Represents a coaching entry containing the user ID, last accessed URL and
   * date and time of access. Allows objects to equal on User ID and Domain.
   */
  public static class CoachEntry {

    /**
     * AccessRecord represents a previous access for the given domain.
     */
    private static class AccessRecord {

      private long timeMillis;
      private String url;

      public AccessRecord(long tm, String u) {
        timeMillis = tm;
        url = u;
      }

    }

    private String userId;
    private String domain;
    /**
     * Newest first: every record goes in with addFirst, so peekFirst is always the latest access
     * and iteration runs from newest to oldest. The constructor adds the first record, so the
     * deque is never empty and the peekFirst calls below always find a record.
     */
    private ArrayDeque<AccessRecord> accesses;

    /**
     * Constructs an entry from the provided user ID, URL and time of access.
     *
     * @param user The user ID of the current user logged in.
     * @param url The URL that the user is visiting.
     * @param timeMillis The time of the access in milliseconds.
     */
    private CoachEntry(String user, String url, long timeMillis) {
      userId = user;
      // The stored domain is the normalized form, while the access record keeps the raw string, so
      // equality and hashing work per domain rather than per URL.
      domain = normalizeDomain(url);
      accesses = new ArrayDeque<AccessRecord>();
      AccessRecord ar = new AccessRecord(timeMillis, url);
      
      accesses.addFirst(ar);
      
    }

    /**
     * @return The user ID.
     */
    public String getUserId() {
      return userId;
    }

    /**
     * @return The domain visited by the user.
     */
    public String getDomain() {
      return domain;
    }

    /**
     * @param coachActiveTimeMs the number of milliseconds the entry stays active
     * after its most recent access.
     *
     * @return true if the entry has not yet expired, false otherwise.
     *
     * @see System#currentTimeMillis()
     */
    public boolean isActive(long coachActiveTimeMs) {
      // Example: with a window of 1800000 and a last access 600000 ms ago, 600000 < 1800000 gives
      // true; once the elapsed time reaches the window exactly, the result is already false.
      return (System.currentTimeMillis() - accesses.peekFirst().timeMillis) < coachActiveTimeMs;
    }
    
    /**
     * Add another visit to the same site that will be used to represent the most
     * recent access to the site.
     * 
     * @param timeMillis the current time
     * @param url the most recent url
     */
    public void addAccess(long timeMillis, String url) {
      AccessRecord ar = new AccessRecord(timeMillis, url);
      accesses.addFirst(ar);
    }
    
    /**
     * Get the URL that was most recently used by the user to access this domain.
     * 
     * @return the most recent URL.
     */
    public String getLastUrl() {
      return accesses.peekFirst().url;
    }

    /**
     * normalizeDomain reduces a URL or host to its raw domain name.
     *
     * @param domain - the domain to normalize.
     *
     * @return the raw domain name.
     */
    public static String normalizeDomain(String domain) {
      return StringUtils.getRawDomainName(domain);
    }

    /**
     * getCount returns the number of times this coach entry was entered for the
     * same user and for this domain.
     *
     * @return the number of times this user accessed the same domain.
     */
    public int getCount() {
      return accesses.size();
    }
    
    /**
     * examine the category for this URL.
     * 
     * @return a category listed for this domain.
     */
    public String getCategory() {
       // The lookup uses the normalized domain, not the last URL, so every access record of an
       // entry shares one category.
       return listhackInterface.getInstance()
        .lookupCategory(
            listhackInterface.getInstance().toLookupKey(domain));
    }

    @Override
    public boolean equals(Object obj) {
      if(obj == null)
        return false;

      if(getClass() != obj.getClass())
        return false;

      CoachEntry entry = (CoachEntry)obj;

      // Equality uses only user ID and domain, matching hashCode, so two entries with different
      // access histories still compare equal.
      if(!userId.equals(entry.userId)) {
        return false;
      }

      if(!domain.equals(entry.domain)) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int hash = 7;
      // This is the same formula as hashKey in the outer class, and the map relies on that:
      // entries are stored under hashCode() and looked up under hashKey(user, domain). Example:
      // hash codes 97 and 98 give 59*(59*7+97)+98 = 30188.
      hash = 59 * hash + userId.hashCode();
      hash = 59 * hash + domain.hashCode();
      return hash;      
    }

    /**
     * @return The last time that this user accessed the same domain.
     */
    public long getLastAccessTime() {
      return accesses.peekFirst().timeMillis;
    }

    /**
     * toJson constructs a JSON object containing the coach entry.
     *
     * @return A JSON object containing user, domain, time, category and count.
     * (User the login ID of the coached user, domain is the domain that was
     * visited, time is the last time in milliseconds when this user was coached
     * on this domain, category is the category listed for the domain, and count
     * is the number of recorded accesses on this domain).
     *
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
      JSONObject jsonItem = new JSONObject();
      jsonItem.put("user", userId);
      jsonItem.put("domain", domain);      
      jsonItem.put("time", getLastAccessTime());
      jsonItem.put("category", getCategory());
      jsonItem.put("count", getCount());
      
      return jsonItem;
    }

    /**
     * toJsonUrls
     * 
     * @param maxUrls specify the maximum amount of urls to return.
     * 
     * @return a list of URLs with the maximum specified by the maxUrls parameter
     * @throws JSONException 
     */
    public JSONArray toJsonUrls(int maxUrls) throws JSONException {
      JSONArray jsonUrls = new JSONArray();
      int count = 0;
      for ( AccessRecord ar : accesses ) {
        JSONObject json = new JSONObject();
        try {
          // Only the path is sent, so scheme, host, query and fragment are dropped; a string that
          // URL cannot parse is sent back unchanged.
          URL url = new URL(ar.url);
          json.put("url", url.getPath());
        } catch (MalformedURLException ex) {
          json.put("url", ar.url);
        }
        json.put("time", ar.timeMillis);
        jsonUrls.put(json);
        // The limit is checked after the put, so a maxUrls of zero or less still yields the newest
        // record.
        if ( ++count >= maxUrls ) break;
      }
      return jsonUrls;
    }
    
    @Override
    public String toString() {
      return "coachEntry{" + "userId=" + userId + ", domain=" + domain + ", count=" + getCount() + ", activated=" + DateUtil.formatDateTime(getLastAccessTime()) + '}';
    }

    /**
     * toExportLines
     *
     * @param separator the character placed between the fields.
     *
     * @return one delimited line per recorded access.
     */
    public String[] toExportLines(char separator) {
      // One line per access record, newest first. The category is looked up once and repeated on
      // each line, and the last field has no trailing separator.
      String[] lines = new String[accesses.size()];
      String category = getCategory();
      int idx = 0;
      
      for ( AccessRecord ar : accesses ) {
        StringBuilder match = new StringBuilder();
        match.append(userId).append(separator);
        match.append(domain).append(separator);
        match.append(ar.url).append(separator);
        match.append(ar.timeMillis).append(separator);
        match.append(DateUtil.formatDateTime(ar.timeMillis)).append(separator);
        match.append(category);
        lines[idx++] = match.toString();
      }
      
      return lines;
    }
  }

  /**
   * Keyed by the int from hashKey rather than by the entry itself, so a lookup needs only the user
   * and the normalized domain.
   */
  private HashMap<Integer, CoachEntry>  coachEntries;
  /**
   * Every map access below is bracketed by an acquire and a matching release on this semaphore,
   * which is created with 10 permits.
   */
  private TrackingSemaphore                    accessLock;
  /**
   * Window in which a decoded link's embedded time must fall for addCoachEntry to accept the link.
   */
  private long                          linkActiveTimeMs;
  /**
   * Window after an entry's newest access during which isCoached returns true.
   */
  private long                          coachActiveTimeMs;
  private static CoachManager           instance;

  /**
   * @return Instance of the CoachManager singleton.
   */
  public static CoachManager getInstance() {
    return instance;
  }

  static {
    // Created eagerly at class load, so the configured active times are read once from
    // ServiceLocator before first use; the setters below change them afterwards.
    instance = new CoachManager();
  }

  private CoachManager() {
    coachEntries = new HashMap<Integer, CoachEntry>(2000);
    accessLock = new TrackingSemaphore(10);

    // coaching link active time defaults to 30 minutes.
    linkActiveTimeMs = ServiceLocator.getDataLongOr(null, ServiceLocator.DataScope.PROXY_CONFIG, "coach_link_active_time", 1800000l);
    coachActiveTimeMs = ServiceLocator.getDataLongOr(null, ServiceLocator.DataScope.PROXY_CONFIG, "coach_active_time", 1800000l);
  }

  private int hashKey(String user, String domain) {
    int hash = 7;
    hash = 59 * hash + (user).hashCode();
    hash = 59 * hash + (domain).hashCode();
    return hash;
  }

  /**
   * Adds a coaching entry into the database.
   *
   * @param coachLinkBase64 The encoded coaching link.
   *
   * @return The URL carried by the coaching link.
   *
   * @throws IllegalArgumentException If the coaching link is malformed,
   * resulting in being unable to be decoded.
   */
  public String addCoachEntry(String coachLinkBase64) throws IllegalArgumentException {
    // Throws IllegalArgumentException before any permit is taken if the link cannot be decoded.
    CoachEntry coachEntry = decodeEntry(coachLinkBase64);

    // if the link is still fresh, add the entry to the database.
    if(coachEntry.isActive(linkActiveTimeMs)) {
      int hash = hashKey(coachEntry.userId, coachEntry.domain);
      
      accessLock.acquireUninterruptibly();
      CoachEntry existingEntry = coachEntries.get(hash);
      
      if ( existingEntry != null ) {
        // if there is an existing active link, add a record to the old entry.
        existingEntry.addAccess(System.currentTimeMillis(), coachEntry.getLastUrl());
        if ( logging.getInstance().pproxyReady() ) {
          logging.getInstance().pproxy(LOG_COMPONENT, "addCoachEntry", "COACH: User(" + coachEntry.userId + 
              ") again overrode access to domain (" + existingEntry.domain + ") with hashcode(" + existingEntry.hashCode() + "). Allow access to (" + existingEntry.getLastUrl() + ")");
        }
      } else {
        // otherwise create the entry
        existingEntry = new CoachEntry(coachEntry.userId, coachEntry.getLastUrl(), System.currentTimeMillis() );
        
        // existingEntry.hashCode() equals hashKey(user, domain) here, so this put lands where
        // later get calls look.
        coachEntries.put(existingEntry.hashCode(), existingEntry);
        
        if ( logging.getInstance().pproxyReady() ) {
          logging.getInstance().pproxy(LOG_COMPONENT, "addCoachEntry", "COACH: User(" + coachEntry.userId + 
              ") overrode access to domain (" + existingEntry.domain + ") with hashcode(" + existingEntry.hashCode() + "). Allow access to (" + existingEntry.getLastUrl() + ")");
        }
      }
      
      accessLock.release();
    }
    // if the link is expired, don't add the entry to the database.
    else if(logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(LOG_COMPONENT, "addCoachEntry", "COACH: User(" + coachEntry.userId + ") used expired link to (" + coachEntry.domain + "). Deny access.");
    }

    // The decoded URL is returned whether the link was accepted or expired; acceptance shows only
    // through later isCoached results.
    return coachEntry.getLastUrl();
  }

  /**
   * isCoached checks whether the user has an active coach entry for the
   * given domain.
   *
   * @param userId The user ID of the logged in user.
   * @param domain The IP or host name that is being accessed by the user.
   *
   * @return If <i>true</i>, then system continues processing. If <i>false</i>,
   * then access to this domain will be denied.
   */
  public boolean isCoached(String userId, String domain) {
    // The domain is normalized the same way CoachEntry does it, so a full URL and a bare host for
    // the same site find the same entry.
    int hash = hashKey(userId, CoachEntry.normalizeDomain(domain));

    // grab the coach entry from the database.
    accessLock.acquireUninterruptibly(1);
    CoachEntry entry = coachEntries.get(hash);
    accessLock.release(1);

    // An expired entry stays in the map and simply yields false here; this class removes single
    // entries nowhere, and only clear empties the map.
    if(entry != null) {
      return entry.isActive(coachActiveTimeMs);
    }
    else if(logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(LOG_COMPONENT, "isCoached", "Coach entry for ("
          + userId + ") and domain (" + domain + ") not found with hashcode(" + hash + ").");
    }

    return false;
  }

  /**
   * getSummary returns a sorted set of coach entries returned as JSON.
   *
   * @param comparator The comparator used to sort the coach entries with.
   * @param resultLimit The limit in number of results from the sorted results.
   *
   * @return A list of CoachEntries sorted by comparator and limited to a given
   * number of results.
   *
   * @throws JSONException
   */
  public JSONArray getSummary(
      Comparator<CoachEntry> comparator, int resultLimit) throws JSONException {
    
    int currentItemCount = 0;
    JSONArray coachedEntries = new JSONArray();
    // A TreeSet keeps one element per comparator-equal group, so entries the comparator ranks as
    // equal collapse to one in the summary.
    TreeSet<CoachEntry> sortedEntries = new TreeSet<CoachEntry>(comparator);

    // convert the HashMap into a sorted set.
    accessLock.acquireUninterruptibly(1);
    // Only the copy into the set happens while the permit is held; JSON building, including the
    // category lookups, runs after release.
    sortedEntries.addAll(coachEntries.values());
    accessLock.release(1);

    // convert the sorted set into JSON.
    for(CoachEntry coachEntry : sortedEntries) {

      coachedEntries.put(coachEntry.toJson());

      // As in toJsonUrls, the limit is tested after adding, so a limit of zero or less still
      // returns one entry when the map is not empty.
      if(++currentItemCount >= resultLimit) {
        break;
      }
    }

    return coachedEntries;
  }

  /**
   * getDetail returns a list of URLs that were last accessed by the user
   * for a given domain.
   *
   * @param userId - the unique user id.
   * @param domain - the domain to return last access.
   * @param maxUrls - the maximum number of entries to return.
   * 
   * @return List of urls and last access time.
   * @throws JSONException 
   * 
   */
  public JSONArray getDetail(String userId, String domain, int maxUrls ) throws JSONException {
    // find the entry.
    int hash = hashKey(userId, CoachEntry.normalizeDomain(domain));

    // grab the coach entry from the database.
    accessLock.acquireUninterruptibly(1);
    CoachEntry entry = coachEntries.get(hash);
    accessLock.release(1);
    
    // toJsonUrls runs after the permit is released, reading the entry's deque outside the bracket.
    if ( entry != null ) return entry.toJsonUrls(maxUrls);
    
    if(logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(LOG_COMPONENT, "isCoached", "Coach entry for ("
          + userId + ") and domain (" + domain + ") not found with hashcode(" + hash + ").");
    }
    
    // An unknown user and domain give an empty array rather than null.
    return new JSONArray();
  }
  
  /**
   * Writes every access record of every entry as one delimited line to filePath, replacing any
   * existing file. Returns true on success, or false after logging the exception.
   */
  public boolean exportToDisk(String filePath, char separator) {
    final String METHOD = "toDisk";
    
    PrintWriter fileWriter = null;
    
    try {
      accessLock.acquireUninterruptibly(1);
      
      // open the file and write to it.
      File coachingExport = new File(filePath);
      FileOutputStream fOutStream = new FileOutputStream(coachingExport);
      // Auto-flush is on, so each println is pushed to the file as it is written.
      fileWriter = new PrintWriter(fOutStream, true);
      
      for ( CoachEntry coachItem : coachEntries.values() ) {
        for ( String line : coachItem.toExportLines(separator) )
          fileWriter.println(line);
      }
      
      // The finally block still runs on this return, releasing the permit and closing the writer.
      return true;
    } catch(Exception e) {
      if(logging.getInstance().perrReady())
        logging.getInstance().perr(LOG_COMPONENT, METHOD, "ERROR: Unable to export coaching data to \"" + filePath + "\". (" + e + ")");

      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(LOG_COMPONENT, METHOD, e);

      return false;
    } finally {
      accessLock.release(1);
      
      if ( fileWriter != null )
        fileWriter.close();
    }
  }

  /**
   * Generates a coach link for a user and host.
   *
   * @param userId The unique user id.
   * @param host The URL or domain that was accessed by the user.
   *
   * @return The coaching link that results from the combination of all
   * parameters.
   */
  public static String getCoachLink(String userId, String host) {
    String coachLink = encodeEntry(userId, host);
    
    if ( logging.getInstance().pproxyReady() )
      logging.getInstance().pproxy(LOG_COMPONENT, "getCoachLink", "Coach link: (" + coachLink + ")");
    
    return coachLink;
  }

  /**
   * Clears all coaching entries.
   */
  public void clear() {
    accessLock.acquireUninterruptibly();    
    coachEntries.clear();
    accessLock.release();
  }

  /**
   * Each character is XORed with a fixed mask, so applying the function twice gives back the
   * input; decodeEntry relies on this to reverse encodeEntry.
   */
  private static String xorString(String input) {
    StringBuilder xorResult = new StringBuilder();
    char[] charArray = input.toCharArray();

    for(char c : charArray) {
      char x = (char)(c ^ 0x7F);
      xorResult.append(x);
    }

    return xorResult.toString();
  }

  // user, domain and current time are obfuscated, joined and url-safe base 64 encoded.
  private static String encodeEntry(String userId, String domain) {
    StringBuilder result = new StringBuilder();
    result.append(xorString(userId));
    // decodeEntry splits on this separator to recover exactly three tokens, so the transformed
    // fields must not contain it.
    result.append(StringUtils.startOfText);
    result.append(xorString(domain));
    result.append(StringUtils.startOfText);
    // The creation time goes in as decimal digits, which decodeEntry parses back as the link's
    // time for the freshness check.
    result.append(xorString("" + System.currentTimeMillis()));
    
    if ( logging.getInstance().pproxyReady() )
      logging.getInstance().pproxy(LOG_COMPONENT, "encodeEntry", "COACH: User(" + userId + ") going to (" + domain + "): Encrypted(" + result.toString() + "): Encoded (" + utilBase64.encode(result.toString()) + ")");
    
    return utilBase64.base64EncodeUrl(result.toString());
  }

  private static CoachEntry decodeEntry(String encodedEntry) throws IllegalArgumentException {
    Object base64 = null;
    try {
      if ( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy(LOG_COMPONENT, "decodeEntry", "COACH: Encoded (" + encodedEntry + "), Encrypted(" + utilBase64.decode(encodedEntry) + ").");
      
      String decodedEntry = utilBase64.base64DecodeUrl(encodedEntry);
      // Fewer than three tokens raise ArrayIndexOutOfBoundsException, which the catch below turns
      // into IllegalArgumentException like any other failure.
      String[] entryTokens = decodedEntry.split(StringUtils.startOfText);
      String user = xorString(entryTokens[0]);
      String domain = xorString(entryTokens[1]);
      // -1 marks a time that cannot be parsed, and the check below rejects it; a link that
      // literally carries -1 is rejected the same way.
      long time = IntParser.parseLongOr(-1l, xorString(entryTokens[2].trim()));
      
      if(time == -1) {
        throw new Exception("Invalid datetime");
      }

      // The decoded domain is passed as the URL, so the entry's last URL is the encoded host
      // string and its domain is that host normalized.
      CoachEntry result = new CoachEntry(user, domain, time);
      if ( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy(LOG_COMPONENT, "decodeEntry", "COACH: Decoded (" + result.toString() + ").");
      
      return result;
    } catch(Exception e) {
      throw new IllegalArgumentException("ERROR: Unable to decode ("
          + encodedEntry + ") due to (" + e + ")");
    }
  }

  /**
   * setLinkActiveTime sets the active time of the link generated from the
   * system portal. After this time period elapses, users of this link will be
   * denied access to the host.
   *
   * @param activeTimeInMilliseconds Time in msec when link is denied.
   */
  public void setLinkActiveTime(long activeTimeInMilliseconds) {
    linkActiveTimeMs = activeTimeInMilliseconds;
  }

  /**
   * setCoachActiveTime sets the time in msec that the coach will allow the user
   * to continue to access the same domain after the most recent access.
   *
   * @param activeTimeInMilliseconds Time in msec when the coach expires.
   */
  public void setCoachActiveTime(long activeTimeInMilliseconds) {
    coachActiveTimeMs = activeTimeInMilliseconds;
  }

  public long getCoachActiveTime() { return coachActiveTimeMs; }
  
  public long getLinkActiveTime() { return linkActiveTimeMs; }
}
