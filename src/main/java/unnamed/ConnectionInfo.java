/*
 * Holds the per-connection filtering state of a web proxy. Each instance is bound to one
 * DeviceAddress session, and setters give it the request, the response, the client address and the
 * proxy port before its checks run. checkBlocked resolves the destination host and looks up its
 * category. It then counts the user against the license and combines URL, referer, search-term,
 * extension and throttle rules into a BlockResult, keeping that decision as lastAction.
 * enforceSafeSearch then rewrites the request for the SearchEngine that checkBlocked detected, and
 * checkContentTypeBlocked runs once the response is known. All instances share static state: the
 * applied config, the local-destination predicate, and a per-serial table of monitored IDs whose
 * counts are reported through a task queue.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;
import wc.utils.policy.policyDataSSL;
import wc.utils.utilBase64;
import wc.utils.utilProperties;

public class ConnectionInfo
{
  /**
   * Source name attached to every log line written by the outer class's own methods.
   */
  private static final String LOG_SOURCE = "proxyData"; //$NON-NLS-1$

  public static final String SCHEME_HTTPS = "https"; //$NON-NLS-1$
  public static final String SCHEME_HTTP = "http"; //$NON-NLS-1$

  public static final String METHOD_GET = "GET"; //$NON-NLS-1$
  public static final String METHOD_POST = "POST"; //$NON-NLS-1$
  public static final String METHOD_CONNECT = "CONNECT"; //$NON-NLS-1$
  public static final String METHOD_HEAD = "HEAD"; //$NON-NLS-1$

  /**
   * isPacRequest compares the request path to this with exact, case-sensitive equality.
   */
  public static final String PAC_PATH = "/proxy.pac"; //$NON-NLS-1$

  /**
   * Only read by isVendorIp; a client at this address is never counted by recordMonitoredId.
   */
  private static final String VENDOR_IP = "203.0.113.162"; //$NON-NLS-1$
  /**
   * One process-wide flag that only toggleMalwareMode changes; nothing synchronizes access to it.
   */
  public static boolean malwareMode = false;

  /**
   * MessageFormat-style template: {0} receives config.getBaseUrl() and {1} the coach link id, both
   * supplied by getBlockMessageArgs. It is used only as the fallback when the "Coach_Message"
   * property is not found.
   */
  public static final String COACH_MESSAGE_HTML =
    "<p>Coaching is enabled for this Web site. To bypass this block message and access the Web site <a href=\"#\" onclick=\"document.forms[0].submit();\">click here</a>. This action will be logged. </p>" +
      "<form id=\"c\" action=\"{0}/coach.php\" method=\"post\"><input type=\"hidden\" id=\"id\" name=\"id\" value=\"{1}\" /></form>";

  /**
   * Search sites whose query terms can be extracted and whose safe-search setting can be forced.
   * The methods branch on ordinal() by comparing against each constant, so each constant keeps its
   * behaviour even if the declaration order changes.
   */
  public static enum SearchEngine
  {
    GOOGLE ( "Google" ),
    YAHOO ( "Yahoo" ),
    BING ( "Bing" ),
    LIVE ( "Live" ),
    YOUTUBE ( "YouTube" );

    /**
     * Shadows the outer LOG_SOURCE, so log lines written from the enum's own methods carry this
     * source name instead.
     */
    private final String LOG_SOURCE = "SEARCH_SITES_ENUM";//$NON-NLS-1$

    // Cookie rewrites that force strict adult filtering
    private static final utilStringPatterns adltRules = new utilStringPatterns();
    /**
     * Rules use the /pattern/replacement/flags form. The first rewrites an existing ADLT=DEMOTE or
     * ADLT=OFF to ADLT=STRICT, turning "x=1; ADLT=OFF; y=2" into "x=1; ADLT=STRICT; y=2". The
     * second matches only a value with no "ADLT" anywhere and appends ";
     * SRCHHPGUSR=NEWWND=0&ADLT=STRICT" to it.
     */
    static
    {
      adltRules.addPattern( "/(.*)ADLT=(DEMOTE|OFF)(.*)/$1ADLT=STRICT$3/i" );
      adltRules.addPattern( "/(^(?:(?!ADLT).)*$)/$1; SRCHHPGUSR=NEWWND=0&ADLT=STRICT/i" );
    }

    /**
     * A header value whose PREF cookie already contains f2=8000000 is left untouched. matches()
     * must cover the whole value, which is why the pattern has a leading and trailing ".*".
     */
    private static final Pattern prefF2Pattern = Pattern.compile( ".*PREF=[^;]*f2=8000000[^;]*;.*" );
    private static final utilStringPatterns prefRules = new utilStringPatterns();
    /**
     * Prepends "f2=8000000&" to the PREF value, so "PREF=hl=en; a=b" becomes
     * "PREF=f2=8000000&hl=en; a=b". The rule needs a ';' after the PREF value, so a PREF cookie at
     * the very end of the header without one is left unchanged.
     */
    static
    {
      prefRules.addPattern( "/(.*)PREF=([^;]*);(.*)/$1PREF=f2=8000000&$2;$3/i" );
    }

    /**
     * Display text only; detection and the branch logic never use it.
     */
    private final String displayName;

    SearchEngine( String displayName )
    {
      this.displayName = displayName;
    }

    // Query parameter prefixes that carry the search terms
    private String[] queryKeys()
    {
      // Each key includes its '=' so that "q=" does not match a parameter such as "qs=". LIVE has
      // no keys, so extractSearchTerms always returns an empty list for it.
      int ordNo = this.ordinal();

      if( ordNo == GOOGLE.ordinal() )
      {
        return new String[] { "q=" };
      }

      if( ordNo == YAHOO.ordinal() )
      {
        return new String[] { "p=", "command=" };
      }

      if( ordNo == BING.ordinal() )
      {
        return new String[] { "query=", "q=" };
      }

      if( ordNo == LIVE.ordinal() )
      {
        return new String[] {};
      }

      if( ordNo == YOUTUBE.ordinal() )
      {
        return new String[] { "q=", "search_query=" };
      }

      return new String[] {};
    }

    /**
     * Lowercases the whole query, turns each '+' into %20, splits it on '&' and keeps the
     * parameters that start with one of this engine's keys. Each non-empty value is then split on
     * %20. For GOOGLE, "q=Red+Car&hl=en" gives "q=red%20car" and "hl=en", which yields ["red",
     * "car"]. A null or empty query gives an empty list, and other percent escapes stay encoded.
     */
    public List<String> extractSearchTerms( String query )
    {
      List<String> terms = new ArrayList<>();
      if( query != null && !query.isEmpty() )
      {
        String[] subqueries = query.toLowerCase().replaceAll( "\\+", "%20" ).split( "&" );
        String[] queryKeys = queryKeys();

        for( String subquery : subqueries )
        {
          for( String key : queryKeys )
          {
            if( subquery.startsWith( key ) && !subquery.substring( key.length() ).isEmpty() )
            {
              // Adjacent encoded spaces produce empty strings here: "q=a%20%20b" yields "a", ""
              // and "b". A parameter that matches two keys contributes its terms twice.
              terms.addAll( Arrays.asList (subquery.substring ( key.length() ).split ( "%20" ))); //$NON-NLS-1$
            }
          }
        }
      }
      return terms;
    }

    /**
     * Google and Yahoo are judged from the URL text alone. The cookie-based engines always report
     * true, so their cookies are rewritten on every qualifying request. url must not be null.
     */
    public boolean needsSafeSearch( String url )
    {
      int ordNo = this.ordinal();
      if( ordNo == GOOGLE.ordinal() )
      {
        return !url.contains( "&safe=strict" );
      }

      if( ordNo == YAHOO.ordinal() )
      {
        return !url.contains( "&vm=r" );
      }

      if( ordNo == BING.ordinal() || ordNo == LIVE.ordinal() || ordNo == YOUTUBE.ordinal() )
      {
        return true;
      }

      return false;
    }

    /**
     * For Google and Yahoo, rebuilds the first request line from the method, the full URL with an
     * extra parameter, and the protocol. For YouTube, Bing and Live, rewrites the Cookie and
     * Set-Cookie values instead. The appended "&..." assumes the URL already has a query; the
     * outer enforceSafeSearch guarantees this by requiring '?'.
     */
    public void enforceSafeSearch( RequestArgs request )
    {
      String methodName = "turnSafeSearchOn";//$NON-NLS-1$

      int ordNo = this.ordinal();
      if( ordNo == GOOGLE.ordinal() )
      {
        request.setFirstHeaderLine( request.getMethod() + " " + //$NON-NLS-1$
            request.getFullUrl() + "&safe=active " + request.getProtocol() );
        if( logging.getInstance().pproxyReady() )
          logging.getInstance().pproxy( LOG_SOURCE, methodName,
            "Applying " + this.name() + " safe search" + //$NON-NLS-1$ //$NON-NLS-2$
              " (" + request.getFullUrl() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else if( ordNo == YAHOO.ordinal() )
      {
        // An existing vm=p is replaced with vm=r rather than having a second vm parameter appended
        // after it.
        if( request.getFullUrl().contains( "&vm=p" ) )
        {
          request.setFirstHeaderLine( request.getMethod() + " " + //$NON-NLS-1$
              request.getFullUrl().replace( "&vm=p", "&vm=r" ) + //$NON-NLS-1$
              " " + request.getProtocol() ); //$NON-NLS-1$
          if( logging.getInstance().pproxyReady() )
            logging.getInstance().pproxy( LOG_SOURCE, methodName,
              "Replacing " + this.name() + " safe search" + //$NON-NLS-1$ //$NON-NLS-2$
                "(" + request.getFullUrl() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
          request.setFirstHeaderLine( request.getMethod() + " " + //$NON-NLS-1$
              request.getFullUrl() + "&vm=r " + request.getProtocol() ); //$NON-NLS-1$
          if( logging.getInstance().pproxyReady() )
            logging.getInstance().pproxy( LOG_SOURCE, methodName,
              "Applying " + this.name() + " safe search" + //$NON-NLS-1$ //$NON-NLS-2$
                " (" + request.getFullUrl() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else if( ordNo == YOUTUBE.ordinal() )
      {
        if( logging.getInstance().pproxyReady() )
          logging.getInstance().pproxy( LOG_SOURCE, methodName,
            "Applying " + this.name() + " safe search" + //$NON-NLS-1$ //$NON-NLS-2$
              " (" + request.buildMessage() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$

        // For each header, all values are transformed first; the header is then removed and the
        // new values are re-added in their original order. This way the records are not changed
        // while they are being read.
        List<String> headers = new ArrayList<>();
        headers.add( "Set-Cookie" ); //$NON-NLS-1$
        headers.add( "Cookie" ); //$NON-NLS-1$
        for( String header : headers )
        {
          List<String> tempValues = new ArrayList<>();
          for( String value : request.getHeaderRecords( header ) )
            tempValues.add( prefF2Pattern.matcher( value ).matches() ? value : prefRules.replace( value ) );
          request.removeHeader( header );
          for( String value : tempValues )
            request.addHeader( header, value );
        }
        if( logging.getInstance().pproxyReady() )
          logging.getInstance().pproxy( LOG_SOURCE, methodName,
            "Applying " + this.name() + " safe search " + //$NON-NLS-1$ //$NON-NLS-2$
              "(" + request.getFullUrl() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else if( ordNo == LIVE.ordinal() || ordNo == BING.ordinal() )
      {
        if( logging.getInstance().pproxyReady() )
          logging.getInstance().pproxy( LOG_SOURCE, methodName,
            "Applying " + this.name() + " safe search " + "(" + request.buildMessage() + //$NON-NLS-1$//$NON-NLS-2$
              ")" ); //$NON-NLS-1$
        // Same remove-and-re-add rewrite as the YouTube branch, but using the ADLT
        // strict-filtering rules.
        List<String> headers = new ArrayList<>();
        headers.add( "Set-Cookie" ); //$NON-NLS-1$
        headers.add( "Cookie" ); //$NON-NLS-1$
        for( String header : headers )
        {
          List<String> tempValues = new ArrayList<>();
          for( String value : request.getHeaderRecords( header ) )
            tempValues.add( adltRules.replace( value ) );
          request.removeHeader( header );
          for( String value : tempValues )
            request.addHeader( header, value );
        }
        if( logging.getInstance().pproxyReady() )
          logging.getInstance().pproxy( LOG_SOURCE, methodName,
            "Applying " + this.name() + " safe search " + "(" + request.getFullUrl() + ")" );//$NON-NLS-1$//$NON-NLS-2$
      }
    }

    public String getDisplayName()
    {
      return this.displayName;
    }

    public static SearchEngine detectEngine( String hostname, String path )
    {
      if( hostname.contains( "google." ) && ( path.contains ( "search?" ) || path.contains ( "/s?" ) ) ) //$NON-NLS-1$ //$NON-NLS-2$
        return GOOGLE;
      if( hostname.contains( "search.yahoo." ) ) //$NON-NLS-1$
        return YAHOO;
      if( hostname.contains( ".live." ) )//$NON-NLS-1$
        return LIVE;
      if( hostname.contains( ".bing." ) )//$NON-NLS-1$
        return BING;
      if( hostname.contains( ".youtube." ) ) //$NON-NLS-1$
        return YOUTUBE;
      return null;
    }
  }

  /**
   * Immutable pair of a decision and what caused it: the content type, or the download file name
   * when an extension was blocked.
   */
  public static class ContentBlockResult
  {
    private final wc.utils.policy.PolicyAction blockAction;
    private final String contentType;

    public ContentBlockResult( wc.utils.policy.PolicyAction blockAction, String contentType )
    {
      this.contentType = contentType;
      this.blockAction = blockAction;
    }

    public String getContentType()
    {
      return contentType;
    }

    public wc.utils.policy.PolicyAction getBlockAction()
    {
      return blockAction;
    }

    /**
     * True only for the two content-level actions; a URL-level BLOCK returns false.
     */
    public boolean isBlockingContent()
    {
      return blockAction == wc.utils.policy.PolicyAction.BLOCK_CONTENT ||
             blockAction == wc.utils.policy.PolicyAction.BLOCK_EXTENSION;
    }
  }

  /**
   * Per-serial record of counted user IDs and of IDs refused for exceeding the license. The two
   * sets stay null until recordMonitoredId fills them for the entry that wins putIfAbsent. Every
   * reader and writer that changes the sets locks the entry object itself.
   */
  class MonitoredIdEntry
  {
    public Set<String> monitoredIds;
    public Set<String> excludedIds;
    /**
     * The epoch value stands for "no limit notice yet"; checkBlocked sets it to the current time
     * whenever notifyLimit returns true.
     */
    public Date lastReset = new Date (0);

    public MonitoredIdEntry()
    {
    }

    /**
     * Callers hold the entry lock. Clearing excludedIds as well lets previously refused IDs be
     * counted again.
     */
    public void resetEntry()
    {
      this.monitoredIds.clear();
      this.excludedIds.clear();
      this.lastReset = new Date (0);
    }
  }

  /**
   * The greedy group takes everything from the quote after filename= up to the last quote in the
   * header, so 'attachment; filename="a.exe"' gives a.exe. An unquoted filename does not match at
   * all.
   */
  private static final Pattern CONTENT_DISPOSITION_PATTERN =
    Pattern.compile (".*filename=\"(.*)\".*"); //$NON-NLS-1$

  /**
   * Filled only on the appliance by refreshLocalAddresses. It is cleared and refilled in place,
   * and the appliance predicate reads it live on each test.
   */
  public final static List<String> localAddresses =
    new ArrayList<>();
  /**
   * Starts as always-false, so no host counts as local until refreshLocalAddresses runs.
   * Afterwards it is replaced as a whole rather than changed.
   */
  private static Predicate<String> localDestinationTest = ( host ) -> false;
  /**
   * isDestinationInterface treats this host as the interface on any port, which exempts it from
   * filtering and from license handling.
   */
  public final static String DOWNLOADS_HOST = "downloads.acmecorp.example"; //$NON-NLS-1$
  public final static String VENDOR_SERVER_IP = "203.0.113.88"; //$NON-NLS-1$

  // Monitored IDs per serial number
  private static final ConcurrentHashMap<String, MonitoredIdEntry> monitoredIdsByUser = new ConcurrentHashMap<>();
  /**
   * Shared by all instances. recordMonitoredId submits tasks through scheduleUnique keyed by the
   * serial number, or by "LPA_" plus the serial number.
   */
  public final static UniqueTaskQueue scheduler = new UniqueTaskQueue( 4, 10, TimeUnit.MINUTES );

  /**
   * Set by applyConfig. isDestinationInterface, isDestinationProxy on the appliance, and
   * getBlockMessageArgs dereference it, so it must be applied before they run.
   */
  public static cfsCfgMaster config;

  /**
   * Static, yet written through instance setters, so one value is shared by every connection.
   */
  private static String productName = "SAP"; //$NON-NLS-1$
  private static String productVersion = "3.0"; //$NON-NLS-1$

  private RequestArgs request = null;
  private HttpResponse2 response = null;

  public int reservedCountY = 0;
  public int reservedCountZ = 0;
  private String clientHost = null;
  private int clientPort = 0;
  private int proxyPort = 0;
  private int categoryIndex = 0;
  /**
   * Decision from the most recent checkBlocked, read by isCoachAction; resetState puts it back to
   * ALLOW.
   */
  private wc.utils.policy.PolicyAction lastAction = wc.utils.policy.PolicyAction.ALLOW;
  /**
   * Set only on checkBlocked's allowed path. enforceSafeSearch does nothing while it is null.
   */
  private SearchEngine searchEngine = null;
  private final BlockResponses urlBlocker;
  /**
   * Null unless checkBlocked's allowed path obtained a window from the throttle registry.
   */
  private BandwidthThrottle2 throttle = null;
  private boolean inspectSsl = false;

  public String reservedText = "";

  /**
   * Basic credential built by applyConfig when authentication is required and a login name is set;
   * it is null until then.
   */
  public static String proxyAuthHeader = null;
  public boolean reservedFlagAk = false;
  /**
   * checkInspectSsl checks this before forceInspect, so it wins when both are true.
   */
  private boolean forceNoInspect = false;

  public boolean reservedFlagAo = false;
  private boolean forceInspect = false;

  private final DeviceAddress session;

  public ConnectionInfo( DeviceAddress session )
  {
    this.session = session;
    // Each connection gets its own BlockResponses, created once here.
    urlBlocker = new BlockResponses();
  }

  /**
   * Stores the config and rebuilds the local-address predicate. The credential is the login name
   * and secret joined by ':' and then Base64-encoded, so a name "u" and secret "p" encode the
   * string "u:p".
   */
  public static void applyConfig( cfsCfgMaster susbeta )
  {
    // Set config and re-calculate local IPs
    config = susbeta;
    refreshLocalAddresses();
    if( config.isAuthRequired() && !config.getProxyLoginName().equals( "" ) )
      proxyAuthHeader = "Basic " + utilBase64.encode( //$NON-NLS-1$
          config.getProxyLoginName() + ":" + config.getProxyLoginSecret() ); //$NON-NLS-1$
  }

  /**
   * Clears the per-request results so a reused connection starts again from ALLOW, with no engine,
   * throttle or SSL decision. The request, response, client address, proxy port and force flags
   * are left as they are.
   */
  public void resetState()
  {
    categoryIndex = 0;
    lastAction = wc.utils.policy.PolicyAction.ALLOW;
    searchEngine = null;
    throttle = null;
    inspectSsl = false;
  }

  /**
   * Collects the names that mean "this proxy": the local hostname and IP, "localhost", and the
   * comma-separated values of two system properties. It then installs a predicate over that set.
   * If the local host cannot be resolved, both strings stay empty and only the other sources
   * remain. Property values are split without trimming, so "a, b" adds " b" with its leading
   * space.
   */
  public static void refreshLocalAddresses()
  {
    String methodName = "resetLocalIps"; //$NON-NLS-1$
    String localIp = ""; //$NON-NLS-1$
    String localHostname = ""; //$NON-NLS-1$

    try
    {
      localIp = InetAddress.getLocalHost().getHostAddress();
      localHostname = InetAddress.getLocalHost().getHostName().toLowerCase();
    }
    catch( IOException e )
    {
      // could not get an IP on this server
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy(
          LOG_SOURCE, methodName,
          "ERROR: Unable to get local ip and hostname." ); //$NON-NLS-1$
    }
    final String lowerHostname = localHostname.toLowerCase();

    // Add all local information to a list
    final Set<String> hostsToBlock = new HashSet<>();
    if( !lowerHostname.isEmpty() )
      hostsToBlock.add( lowerHostname );
    if( !localIp.isEmpty() )
      hostsToBlock.add( localIp );
    hostsToBlock.add( "localhost" ); //$NON-NLS-1$
    final String externalIps = System.getProperty( "wc.proxy.external.ip", "" );// separated by commas
    if( !externalIps.isEmpty() )
      hostsToBlock.addAll( Arrays.asList( externalIps.split ( "," ) ) ); //$NON-NLS-1$
    final String externalHostNames = System.getProperty( "wc.proxy.external.hostname", "" );// separated by commas
    if( !externalHostNames.isEmpty() )
      hostsToBlock.addAll( Arrays.asList( externalHostNames.split ( "," ) ) ); //$NON-NLS-1$

    // Besides exact matches, the predicate accepts any hostname that starts with the local
    // hostname (a local "proxy" matches "proxy.lan") and any address of the form 127.x.x.1.
    // Because && binds tighter than ||, the two 127 checks form a single alternative. The isEmpty
    // guard stops startsWith("") from matching every host.
    final Predicate<String> isDestinationLocalPredicate = ( hostname ) ->
    {
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy( LOG_SOURCE, "isDestinationLocalPredicate", //$NON-NLS-1$
          "Checking hostnames (" + hostname + //$NON-NLS-1$
                          ") for access to " + hostsToBlock ); //$NON-NLS-1$
      // Set lookup is case-sensitive: callers lowercase the hostname, but IPs and property entries
      // are stored exactly as given.
      return hostsToBlock.contains( hostname ) ||
            (!lowerHostname.isEmpty() && hostname.startsWith(lowerHostname)) ||
            // ie: 127.rrr.rrr.1
            hostname.startsWith ( "127." ) && hostname.endsWith( ".1" ); //$NON-NLS-1$ //$NON-NLS-2$
    };

    // On the appliance, also match all of its local addresses
    if( cfsCfgMaster.productInfo.isAppliance() )
    {
      // Cleared and refilled rather than replaced, because the predicate installed below keeps a
      // reference to this same list.
      localAddresses.clear();
      localAddresses.addAll( SystemUtils.getAllLocalAddresses() );
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy( LOG_SOURCE, methodName,
          "Local addresses (" + localAddresses + ")" );//$NON-NLS-1$ //$NON-NLS-2$
      // or() short-circuits: the shared set-based test runs first, and the appliance address list
      // is consulted only when it fails.
      localDestinationTest = isDestinationLocalPredicate.or( ( hostname ) ->
        {
          if( logging.getInstance().pproxyReady() )
            logging.getInstance().pproxy( LOG_SOURCE, "isDestinationLocalPredicate", //$NON-NLS-1$
                              "Checking Appliance hostnames (" + hostname + ") for access to " + localAddresses ); //$NON-NLS-1$//$NON-NLS-2$
          return localAddresses.contains( hostname );
        } );
    }
    else
    {
      localDestinationTest = isDestinationLocalPredicate;
    }
  }

  /**
   * Exact string comparison; ip must be non-null.
   */
  public static boolean isVendorIp( String ip )
  {
    return ip.equals( VENDOR_IP );
  }

  @Deprecated
  private int lookupCategoryIndex( String hostname )
  {
    // Looks up with the null device address rather than this connection's session.
    return lookupCategory( hostname, DeviceAddress.getNullAddress() );
  }

  /**
   * Besides returning the category, writes it into categoryIndex, so every call replaces the value
   * that later steps read. If the lookup throws, the error is logged and the previous
   * categoryIndex is kept and returned.
   */
  private int lookupCategory( String url, DeviceAddress session )
  {
    String methodName = "getCategoryIndex";//$NON-NLS-1$
    try
    {
      categoryIndex = wc.utils.list.listhackInterface.getInstance().getCategoryUid(url, session);
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady ())
        logging.getInstance().perr(LOG_SOURCE, methodName,
          "ERROR: COULD NOT LOOKUP URL(" + url + ")!!!!!" + "(" + e + ")."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if (logging.getInstance().pproxyReady ())
      logging.getInstance ().pproxy (LOG_SOURCE, methodName,
        "Looked up (" + url + ") as category index (" + categoryIndex + ")"); //$NON-NLS-1$ //$NON-NLS-2$

    return categoryIndex;
  }

  @Deprecated
  public int updateCategoryIndex() {
    // Uses the value returned by request.setThirdToken(...) as the lookup key, then the
    // session-less lookup.
    categoryIndex = lookupCategoryIndex( request.setThirdToken( getDestinationHostname() ) );
    return categoryIndex;
  }

  /**
   * Starts from ALLOW and filters only when the product is ready, the license is valid and the
   * list service is not busy; otherwise it allows. Order: count the user, exempt the interface,
   * let over-limit users through, evaluate the URL policy, apply the YouTube exceptions, then the
   * search-term, extension and throttle checks. lastAction is updated on every path.
   */
  public BlockResponses.BlockResult checkBlocked (String userId, String clientIp)
  {
    String methodName = "isBlocked";//$NON-NLS-1$
    BlockResponses.BlockResult blockResult = new BlockResponses.BlockResult(wc.utils.policy.PolicyAction.ALLOW, false);
    String url = request.setThirdToken (getDestinationHostname ());
    // Also sets categoryIndex, which the extension and throttle checks below and later calls such
    // as checkContentTypeBlocked read.
    categoryIndex = lookupCategory (url, session);

    if (cfsCfgMaster.productInfo.isReady () && ServiceLocator.getConfig(session).getLicense().isValid() &&
        !listhackInterface.getInstance().isBusy ()) {
      // The user is counted before the interface test, so requests to the proxy's own interface
      // still record the ID.
      final boolean countId = recordMonitoredId (userId, clientIp);

      if (isDestinationInterface()) {
        if (logging.getInstance ().pproxyReady ())
          logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                "Destination is interface. Do not filter."); //$NON-NLS-1$
      }
      else if (!countId) {
        if (logging.getInstance ().pproxyReady ())
          logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                        "ERROR: User exceeded license. Do not filter."); //$NON-NLS-1$

        // The entry for this serial was just created or found by recordMonitoredId. notifyLimit
        // decides whether a notice is due, and lastReset is moved to the current time only when it
        // returns true.
        final String serialNumber = session.getSerialNumber ();
        final MonitoredIdEntry entry = monitoredIdsByUser.get (serialNumber);
        if (ServiceLocator.getConfig(session).getLicense().notifyLimit (
            entry.monitoredIds, entry.excludedIds, entry.lastReset,
            cfsCfgMaster.productInfo.getProductName())) {
          entry.lastReset = new Date ();
        }
      }
      else {
        if (logging.getInstance ().pproxyReady ())
          logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                        "Checking block configuration now. "); //$NON-NLS-1$

        // The CookieAuthenticator domain is always allowed without consulting URL policy.
        if (getDestinationHostname().equalsIgnoreCase(CookieAuthenticator.getCookieDomain()))
        {
          blockResult = new BlockResponses.BlockResult(wc.utils.policy.PolicyAction.ALLOW, false);
        }else{
          blockResult = urlBlocker.evaluateBlock (session, userId, url, categoryIndex);
        }

        // The exceptions apply only when the decision is BLOCK or COACH, a YouTube video was
        // flagged, and the host is a YouTube domain. Direct watch or embedded URLs keep the block.
        // crossdomain.xml and googlevideo URLs get ALLOW_REFERER. Anything else is allowed only
        // when its referer is itself allowed.
        if ((blockResult.getDecision() == wc.utils.policy.PolicyAction.BLOCK || blockResult.getDecision() == wc.utils.policy.PolicyAction.COACH) &&
            blockResult.getYoutubeVideoPresent () &&
            policyDataBlock.isYouTubeDomain(getDestinationHostname())) {
          if (url.contains ("el=embedded") || url.contains ("watch?v=")) { //$NON-NLS-1$ //$NON-NLS-2$
            if (logging.getInstance ().pproxyReady ())
              logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                "Stop direct embedded video access! " + url); //$NON-NLS-1$
          }
          else if (url.endsWith ("crossdomain.xml")) { //$NON-NLS-1$
            if (logging.getInstance ().pproxyReady ())
              logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                            "ALLOW crossdomain: " + url); //$NON-NLS-1$
            blockResult.setDecision (wc.utils.policy.PolicyAction.ALLOW_REFERER);
          }
          else if (url.contains (".googlevideo.com")) { //$NON-NLS-1$
            if (logging.getInstance ().pproxyReady ())
              logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                            "ALLOW video playback: " + url); //$NON-NLS-1$
            blockResult.setDecision (wc.utils.policy.PolicyAction.ALLOW_REFERER);
          }
          else {
            final String referer = request.getHeader ("Referer"); //$NON-NLS-1$

            if (referer != null) {
              // Don't allow videos from videos as referers
              if (referer.contains ("watch?v=") && url.contains ("watch?v=")) { //$NON-NLS-1$ //$NON-NLS-2$
                if (logging.getInstance ().pproxyReady ())
                  logging.getInstance().pproxy(LOG_SOURCE, methodName, "Do not allow video (" +
                    referer + ") from video (" + url + ")!");  //$NON-NLS-1$

              }else{
                // This lookup also overwrites categoryIndex with the referer's category.
                final int referrerCategoryIndex = lookupCategory (referer, session);
                final BlockResponses.BlockResult referrerBlockResult =
                    urlBlocker.evaluateBlock (session, userId,
                    referer, referrerCategoryIndex);

                if (referrerBlockResult.getDecision ().isAllowed())
                  blockResult.setDecision((wc.utils.policy.PolicyAction.ALLOW_REFERER));
                if (logging.getInstance ().pproxyReady ())
                  logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                        "Checking referer: (" + referer + ") with cat Index: "
                              + referrerCategoryIndex + " -> " +
                              blockResult.getDecision () + ". From (" + url + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
              }
            }
          }
        }

        // Everything below runs only while the decision passes isAllowed().
        if (blockResult.getDecision ().isAllowed()) {
          searchEngine = SearchEngine.detectEngine(
            getDestinationHostname().toLowerCase(), request.getFile ().toLowerCase());

          // Short-circuits: terms are extracted only when an engine was detected and term blocking
          // is enabled. The request becomes SEARCH_TERM when the addAll call on the domains
          // collection returns true for the extracted terms.
          if (searchEngine != null &&
              ServiceLocator.getDataBoolean(session, ServiceLocator.DataScope.CUSTOMER_DATA,
              "BLOCKTERMSENABLED") &&
              ServiceLocator.getDomains(session).addAll(
                searchEngine.extractSearchTerms (request.getQuery ()))) {

            if (logging.getInstance ().pproxyReady ())
              logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                    "Search term is blocked!"); //$NON-NLS-1$

            blockResult.setDecision(wc.utils.policy.PolicyAction.SEARCH_TERM);
          }
          // Runs even after a search-term block, so a blocked extension replaces SEARCH_TERM with
          // BLOCK_EXTENSION.
          if (urlBlocker.isExtensionBlocked (
              request.getPath (), userId, Integer.valueOf (categoryIndex), session)) {

            if (logging.getInstance ().pproxyReady ())
              logging.getInstance ().pproxy (LOG_SOURCE,
                    methodName, "Extension is blocked!"); //$NON-NLS-1$

            blockResult.setDecision(wc.utils.policy.PolicyAction.BLOCK_EXTENSION);
          }
          // Throttling is considered only when neither the search-term check nor the extension
          // check blocked the request.
          if (blockResult.getDecision ().isAllowed())
          {
            final long parentUid = new GaiDirectInterfaceWrapper(
                ServiceLocator.getAccountService(session)).getParentUidOfName(userId);
            throttle = ServiceLocator.getThrottlePolicyRegistry(session).createWindow(categoryIndex, parentUid);

            if (throttle != null) {
              // A limit of 0 is turned into a THROTTLE block; the throttle field still keeps the
              // window.
              if (throttle.getLimit () == 0) {
                if (logging.getInstance ().pproxyReady ())
                  logging.getInstance().pproxy(LOG_SOURCE, methodName,
                    "THROTTLE: User (" + userId + ") throttled to 0 kbs! Block site."); //$NON-NLS-1$ //$NON-NLS-2$

                blockResult.setDecision(wc.utils.policy.PolicyAction.THROTTLE);
              }else{
                if (logging.getInstance ().pproxyReady ())
                  logging.getInstance().pproxy(LOG_SOURCE, methodName,
                    "THROTTLE: User (" + userId + ") using throttle (" + throttle + ")");
              }
            }
          }
        }
      }
    }
    else {
      if (logging.getInstance ().pproxyReady ())
        logging.getInstance ().pproxy (LOG_SOURCE, methodName,
                        "ERROR: System not ready. Do not filter."); //$NON-NLS-1$
    }

    if (logging.getInstance ().pproxyReady ())
      logging.getInstance ().pproxy (LOG_SOURCE, methodName,
        "*** User (" + userId + ") -> Url (" +  //$NON-NLS-1$//$NON-NLS-2$
        request.getFullUrl () + ") is (" + blockResult.getDecision().toString() + ")");  //$NON-NLS-1$ //$NON-NLS-2$

    // Kept so isCoachAction can report a coached decision after the method returns.
    lastAction = blockResult.getDecision();
    return blockResult;
  }

  /**
   * Acts only when safe search is enabled for the customer, an engine was detected by the last
   * checkBlocked, the URL has a '?', and the engine says it is needed. The '?' test ensures the
   * engine's "&..." parameter follows an existing query.
   */
  public void enforceSafeSearch( RequestArgs request )
  {
    if( ServiceLocator.getDataBoolean(session, ServiceLocator.DataScope.CUSTOMER_DATA, "SAFESEARCHENABLED")
        && searchEngine != null
        && request.getFullUrl().contains ("?") //$NON-NLS-1$
        && searchEngine.needsSafeSearch( request.getFullUrl() ))
    {
      searchEngine.enforceSafeSearch( request );
    }
  }

  /**
   * Uses the same readiness gate as checkBlocked except for the license validity check. Interface
   * destinations and over-limit users get ALLOW with a null content type. It reads categoryIndex
   * from the last lookup, so it belongs after checkBlocked, and the Content-Disposition branch
   * needs setResponse to have been called.
   */
  public ContentBlockResult checkContentTypeBlocked( String userId, String clientIp, String contentType, String contentInfo )
  {
    String methodName = "isContentTypeBlocked"; //$NON-NLS-1$
    ContentBlockResult result = new ContentBlockResult( wc.utils.policy.PolicyAction.ALLOW, contentType );
    if( cfsCfgMaster.productInfo.isReady() && !listhackInterface.getInstance().isBusy() )
    {
      final boolean countId = recordMonitoredId( userId, clientIp );
      if( isDestinationInterface() )
      {
        result = new ContentBlockResult( wc.utils.policy.PolicyAction.ALLOW, null );
      }
      else if( !countId )
      {
        result = new ContentBlockResult( wc.utils.policy.PolicyAction.ALLOW, null );
      }
      else if( urlBlocker.isContentBlocked( contentType, request.getPath(), contentInfo, userId,
          Integer.valueOf( categoryIndex ), session ) )
      {
        result = new ContentBlockResult( wc.utils.policy.PolicyAction.BLOCK_CONTENT, contentType );
      }
      else
      {
        // Check the file name of a download for a blocked extension
        final String disposition = response.getHeader( "content-disposition" ); //$NON-NLS-1$
        if( disposition != null )
        {
          if( logging.getInstance().pproxyReady() )
            logging.getInstance().pproxy( LOG_SOURCE, methodName,
              "Found Content-Disposition: " + disposition ); //$NON-NLS-1$
          // The pattern begins with ".*", so find() here effectively tests the whole header value.
          final Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher( disposition );
          if( matcher.find() )
          {
            final String fileName = matcher.group( 1 );
            if( urlBlocker.isExtensionBlocked( fileName, userId, Integer.valueOf( categoryIndex ), session ) )
            {
              if( logging.getInstance().pproxyReady() )
                logging.getInstance().pproxy( LOG_SOURCE, methodName,
                  "Extension is blocked!" ); //$NON-NLS-1$
              // The file name, not the content type, is stored as the cause of the block.
              result = new ContentBlockResult( wc.utils.policy.PolicyAction.BLOCK_EXTENSION, fileName );
            }
          }
        }
      }
    }
    if( logging.getInstance().pproxyReady() )
      logging.getInstance().pproxy( LOG_SOURCE, methodName,
        "*** User (" + userId + ") -> Content-Type (" + result.getContentType() + //$NON-NLS-1$ //$NON-NLS-2$
          ") is BLOCKED (" + result.getBlockAction() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
    return result;
  }

  /**
   * With default ports, a local host on 9191 or 9090 is the interface; otherwise the relay
   * configuration's inbound and outbound ports are used. DOWNLOADS_HOST and VENDOR_SERVER_IP count
   * as the interface on any port. Calling getDestinationHostname may rewrite the request's host on
   * the appliance.
   */
  public boolean isDestinationInterface()
  {
    String methodName = "isDestinationInterface"; //$NON-NLS-1$
    final String hostname = getDestinationHostname().toLowerCase();

    boolean isInterface;
    if (cfsCfgMaster.productInfo.usesDefaultPorts()) {
      if (logging.getInstance().pproxyReady())
        logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Checking hostname(" + hostname + ") at port (" +
          request.getPort() + ") for access to interface at port (9191"
          + ") or port (9090) or (" + config.getInterfacePort() + ")"); //$NON-NLS-1$//$NON-NLS-2$

      isInterface = localDestinationTest.test(hostname) && (request.getPort() == 9191
          || request.getPort() == 9090);
    }
    else {
      final RelayPortConfig relayPorts = cfsCfgMaster.current.getInterfaceConfiguration();

      if (logging.getInstance().pproxyReady())
        logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Checking hostname(" + hostname + ") at port (" +
          request.getPort() + ") for access to interface at port ("
          + relayPorts.getInboundPort() + ") or port (" +
            relayPorts.getOutboundPort() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

      isInterface = localDestinationTest.test(hostname) &&
        (request.getPort() == relayPorts.getInboundPort()
          || request.getPort() == relayPorts.getOutboundPort());
    }

    return isInterface || hostname.equalsIgnoreCase(DOWNLOADS_HOST) ||
      hostname.equalsIgnoreCase(VENDOR_SERVER_IP);
  }

  // Whether the address is one of the proxy's own
  public static boolean isProxyAddress( String address )
  {
    // Always false until refreshLocalAddresses has installed a predicate.
    return localDestinationTest.test( address );
  }

  /**
   * Off the appliance, compares against the port given to setProxyPort; on the appliance, the test
   * uses config.portGet() and proxyPort only appears in the log.
   */
  public boolean isDestinationProxy()
  {
    String methodName = "isDestinationProxy"; //$NON-NLS-1$

    final int port = 0;

    final String hostname = getDestinationHostname().toLowerCase();

    final boolean appliance = cfsCfgMaster.productInfo.isAppliance();
    if (!appliance) {
      if (logging.getInstance().pproxyReady())
        logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Checking hostname(" + hostname + ") at port (" + //$NON-NLS-1$ //$NON-NLS-2$
          request.getPort() + ") for access to proxy at port (" + proxyPort + ")"); //$NON-NLS-1$ //$NON-NLS-2$

      return localDestinationTest.test(hostname) && request.getPort() == proxyPort;
    }
    if (logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(LOG_SOURCE, methodName,
        "Checking hostname(" + hostname + ") at port (" +
          request.getPort() + ") for access to proxy at port (" +
          config.portGet() + ", " + proxyPort + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Allow request destined for local proxy port
    return localDestinationTest.test(hostname) &&
      request.getPort() == config.portGet();
  }

  /**
   * On the appliance, when the parsed request has no host, takes the Host header, or failing that
   * the packet map entry for the client address and port recorded by setClientAddress. The result
   * is written into the request and the URLs are rebuilt. The method always returns
   * request.getHost(), and callers call toLowerCase on it.
   */
  public String getDestinationHostname() {
    String methodName = "getDestinationHostname"; //$NON-NLS-1$

    String hostname = null;

    if (logging.getInstance().pproxyReady())
      logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Original hostname (" + request.getHost() +
          "), is AP (" + cfsCfgMaster.productInfo.isAppliance() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

    // On the appliance the destination comes from the Host header or the packet map
    if (request.getHost() == null && cfsCfgMaster.productInfo.isAppliance ())
    {
      final String hostHeader = request.getHeader ("Host"); //$NON-NLS-1$
      if (hostHeader == null)
      {
        hostname = PacketMapCache.getInstance().getDestinationHost( clientHost, clientPort );
      }
      else {
        hostname = hostHeader;
      }

      // Writing the host back means later calls find a host and skip this branch.
      request.setFirstToken (hostname);
      request.buildUrls ();

      if (logging.getInstance().pproxyReady()) {
        logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Hostname in data null, packet destination (" + request.getHost() + ")"); //$NON-NLS-1$  //$NON-NLS-2$
      }
    }
    hostname = request.getHost ();
    if (logging.getInstance().pproxyReady())
      logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "Returning (" + request.getHost () + ")"); //$NON-NLS-1$ //$NON-NLS-2$

    return hostname;
  }

  public Object[] getBlockMessageArgs (String userId, wc.utils.policy.PolicyAction decision, boolean useHttps)
  {
    String url = request.getFullUrl ();
    if (useHttps) {
      if (url.startsWith(SCHEME_HTTP + ":"))//$NON-NLS-1$
        url = SCHEME_HTTPS + url.substring(4);
      else if( !url.contains( SCHEME_HTTPS + ":" ) )//$NON-NLS-1$
        url = SCHEME_HTTPS + "://" + url; //$NON-NLS-1$
    }
    if (logging.getInstance().pproxyReady())
      logging.getInstance().pmed(LOG_SOURCE, "getBlockMsgArgs",
          "URL for coaching: " + url); //$NON-NLS-1$

    // Add coach message if reason for blockage is coaching
    String coachMsg = ""; //$NON-NLS-1$
    if (decision == wc.utils.policy.PolicyAction.COACH)
    {
      coachMsg = utilProperties.format(
          utilProperties.getPropValue("propBlockMessage", "Coach_Message", COACH_MESSAGE_HTML),
          new Object[] { config.getBaseUrl(), CoachManager.getCoachLink(userId, url) });
    }

    final String company = ServiceLocator.getDataValue(session, ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME");
    // The category name comes from categoryIndex, so it reflects the most recent lookup.
    final String category = ServiceLocator.getPluginView(session).
        getCategoryName(getCategoryIndex());

    return new Object[] { userId, url, category, company,
        BlockResponses.lookupUid (session, userId),
        config.getProductName(), coachMsg };
  }

  /**
   * Returns false only when the ID is already excluded or adding it puts the count over the
   * license. Computer names ending in '$' or '#', the vendor IP and "bypassed" return true without
   * being counted. A null serial number is filed under "000". putIfAbsent keeps one entry per
   * serial, and only the caller that inserted newEntry creates its sets.
   */
  public boolean recordMonitoredId(String clientIdentifier, String ipAddress)
  {
    String methodName = "monitoredIdsAdd";//$NON-NLS-1$

    boolean records = true;

    final String serialNumber;

    if (session.getSerialNumber() != null)
    {
      serialNumber = session.getSerialNumber();
    }
    else
      serialNumber = "000";

    MonitoredIdEntry newEntry = new MonitoredIdEntry();

    MonitoredIdEntry entry = monitoredIdsByUser.putIfAbsent(serialNumber, newEntry);

    if (null == entry)
    {
      // Initial set capacity is taken from the group count; it sizes the set and does not limit
      // it.
      int initialSize = ServiceLocator.getGroups(session).getCount();
      newEntry.monitoredIds = new HashSet<>(initialSize);
      newEntry.excludedIds = new HashSet<>();
      entry = newEntry;
    }

    // Entries are also locked while being reset
    synchronized( entry )
    {
      if( clientIdentifier.endsWith( "$" ) || clientIdentifier.endsWith( "#" ) )
      {
        // Do not count computer names
        if( logging.getInstance().pdebugReady() )
          logging.getInstance().pdebug(LOG_SOURCE, methodName,
                  "Unauthenticated or computer name, do not count (" //$NON-NLS-1$
                      + clientIdentifier + ")"); //$NON-NLS-1$
        records = true;
      }
      else if( isVendorIp( ipAddress ) )
      {
        // Do not count the vendor's own address
        if (logging.getInstance().pdebugReady ())
          logging.getInstance ().pdebug (LOG_SOURCE, methodName,
                        "Acmecorp IP, do not count(" + ipAddress + ")");   //$NON-NLS-1$ //$NON-NLS-2$
        records = true;
      }
      else if( clientIdentifier.equals( "bypassed" ) ) //$NON-NLS-1$
      {
        if( logging.getInstance().pdebugReady() )
          logging.getInstance().pdebug(LOG_SOURCE, methodName,
                  String.format("Bypassed user, do not count(%s)", //$NON-NLS-1$
                        clientIdentifier ) );
        records = true;
      }
      else if( entry.excludedIds.contains( clientIdentifier ) )
      {
        // Do not count ClientIds that are already marked as excluded
        if( logging.getInstance().pdebugReady() )
          logging.getInstance().pdebug(LOG_SOURCE, methodName,
                  "ID(" + clientIdentifier + ")" + //$NON-NLS-1$ //$NON-NLS-2$
                  " already excluded due to license exceeded.");
        records = false;
      }
      else
      {
        // Only a newly added ID is checked against the license, because an ID that is already
        // counted returns true at once. The ID is added before the check, so isOverLimit sees a
        // size that includes it.
        final boolean added = entry.monitoredIds.add( clientIdentifier );
        records = true;
        if( added )
        {
          if( ServiceLocator.getConfig(session).getLicense().isOverLimit(
              entry.monitoredIds.size() ) )
          {
            // Record the ID as exceeding the limit and do not count it
            entry.excludedIds.add (clientIdentifier);
            records = false;
          }
          else
          {
            // Report the new count for this serial number
            Runnable task = new Runnable() {
              @Override
              public void run()
              {
                MonitoredIdEntry entry = monitoredIdsByUser.get(serialNumber);
                final int count;
                synchronized( entry )
                {
                  count = entry.monitoredIds.size();
                }
                ServiceLocator.getDefaultAccess().updateMonitoredCount(
                        serialNumber, count );
              }
            };
            scheduler.scheduleUnique(serialNumber, task);
          }
        }
      }
      // A last-access update is scheduled on every call, keyed "LPA_" plus the serial number so it
      // never shares a key with the count task.
      final long now = System.currentTimeMillis();
      final String serial = "LPA_" + serialNumber;  //$NON-NLS-1$

      scheduler.scheduleUnique( serial, new Runnable()
      {
        @Override
        public void run()
        {
          ServiceLocator.getDefaultAccess().updateLastAccess( now, serialNumber );
        }
      } );
    }

    if( logging.getInstance().pproxyReady() )
      logging.getInstance().pproxy(LOG_SOURCE, methodName,
          "monitoredIds list(" + entry.monitoredIds.toString() + ")");    //$NON-NLS-1$ //$NON-NLS-2$
    return records;
  }

  public void setProductName( String productName )
  {
    // Writes the static field, so the value changes for every connection.
    ConnectionInfo.productName = productName;
  }

  public void setProductVersion( String productVersion )
  {
    ConnectionInfo.productVersion = productVersion;
  }

  /**
   * The address and port stored here are the key for the appliance packet-map lookup in
   * getDestinationHostname.
   */
  public void setClientAddress(Socket connection)
  {
    clientHost = connection.getInetAddress().getHostAddress();
    clientPort = connection.getPort();
  }

  public void setProxyPort( int proxyPort )
  {
    this.proxyPort = proxyPort;
  }

  public void setRequest(RequestArgs request)
  {
    this.request = request;
  }

  public void setResponse(HttpResponse2 response)
  {
    this.response = response;
  }

  public void setForceNoInspect( boolean forceNoInspect )
  {
    this.forceNoInspect = forceNoInspect;
  }

  public DeviceAddress getSession ()
  {
    return session;
  }

  public void setForceInspect( boolean forceInspect )
  {
    this.forceInspect = forceInspect;
  }

  /**
   * forceNoInspect wins first, then forceInspect. Otherwise the "Default" SSL policy decides from
   * the user, the raw domain of the destination and the current categoryIndex. The result is kept
   * for isInspectSsl.
   */
  public final boolean checkInspectSsl( String username, String destination )
  {
    if( forceNoInspect )
    {
      inspectSsl = false;
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy( LOG_SOURCE, "checkInspectSSL", //$NON-NLS-1$
                "User (" + username + ") going to category index (" + //$NON-NLS-1$ //$NON-NLS-2$
                categoryIndex + ") is inspection? FORCED: " + inspectSsl ); //$NON-NLS-1$
    }
    else if( forceInspect )
    {
      inspectSsl = true;
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy( LOG_SOURCE, "checkInspectSSL", //$NON-NLS-1$
                "User (" + username + ") going to category index (" + //$NON-NLS-1$ //$NON-NLS-2$
                categoryIndex + ") is inspection? FORCED: " + inspectSsl ); //$NON-NLS-1$
    }
    else
    {
      final policyDataSSL sslConfig = ServiceLocator.<SslPolicyStore>getPolicyData(session, "SSL").getByName( "Default" ); //$NON-NLS-1$
      inspectSsl = !forceNoInspect && sslConfig.isInspect( username, StringUtils.getRawDomainName( destination ), categoryIndex );
      if( logging.getInstance().pproxyReady() )
        logging.getInstance().pproxy( LOG_SOURCE, "checkInspectSSL", //$NON-NLS-1$
                "User (" + username + ") going to (" + StringUtils.getRawDomainName( destination ) + //$NON-NLS-1$ //$NON-NLS-2$
                ") with category index (" + categoryIndex + ") is inspection? " + inspectSsl ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return inspectSsl;
  }

  public RequestArgs getRequest()
  {
    return request;
  }

  public HttpResponse2 getResponse()
  {
    return response;
  }

  public String getClientHost()
  {
    return clientHost;
  }

  public int getClientPort()
  {
    return clientPort;
  }

  public String getProductInfo() {
    // Joins the shared product name and version with " - ", for example "name - 3.0".
    return getProductName() + " - " + getProductVersion(); //$NON-NLS-1$
  }

  public String getProductName()
  {
    return productName;
  }

  public String getProductVersion()
  {
    return productVersion;
  }

  public int getCategoryIndex()
  {
    return categoryIndex;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public final BandwidthThrottle2 getThrottle()
  {
    return throttle;
  }

  public final boolean isInspectSsl()
  {
    return inspectSsl;
  }

  /**
   * Returns 0 when the serial has no entry; the size is read without taking the entry lock.
   */
  public static int getMonitoredIdCount( DeviceAddress session )
  {
    String serial = session.getSerialNumber();

    final MonitoredIdEntry entry = monitoredIdsByUser.get( serial );

    if( entry == null )
      return 0;

    return entry.monitoredIds.size();
  }

  /**
   * Locks the entry the same way recordMonitoredId does; the entry stays in the map with empty
   * sets.
   */
  public static void resetMonitoredIds( DeviceAddress session )
  {
    final String serial = session.getSerialNumber();

    final MonitoredIdEntry entry = monitoredIdsByUser.get( serial );

    if( entry != null )
    {
      synchronized( entry )
      {
        entry.resetEntry();
      }
    }
  }

  /**
   * Clears every entry under its own lock but removes no keys, so every serial keeps its entry.
   */
  public static final void resetAllMonitoredIds()
  {
    for (final MonitoredIdEntry entry : monitoredIdsByUser.values ())
    {
      synchronized (entry)
      {
        entry.resetEntry ();
      }
    }
  }

  public boolean isCoachAction()
  {
    // Reflects only the decision of the last checkBlocked call.
    return lastAction == wc.utils.policy.PolicyAction.COACH;
  }

  public boolean isPacRequest()
  {
    // Needs a request to have been set.
    return request.getPath().equals ( PAC_PATH );
  }

  public static String toggleMalwareMode()
  {
    // Flips the shared flag and reports the new state; the read and the write are not one atomic
    // step.
    malwareMode = !malwareMode;
    return "Malware turned " + (malwareMode ? "ON!" : "OFF!"); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
