/*
 * Holds every setting of one report, import or export request as mutable state, filled in through
 * setters and read back through getters by the code that runs the job. Nested enums encode the URL
 * style, delivery target, output format, request kind and identity kind, each with labels, and the
 * style and delivery parsers fall back to a default instead of failing. Some setters derive other
 * state, so their order matters: setReportType can switch the request to an export, setFrequency
 * fills in start and end times using the zone from setTimezone, and setCategories records the
 * report type code current at that moment. toSummary and logRequest render the state as text,
 * while equals and hashCode compare a fixed subset of the fields.
 */
package unnamed;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import wc.utils.list.UrlCustomizationManager;
import wc.utils.logging.logging;
import wc.utils.timeframes.Timeframe;

/**
 * Container for report, import and export requests.
 */
public class ReportRequest {
  /**
   * Log tag used by this class.
   */
  private static final String REPORTER_REQUEST_TAG = "cfsReporterRequest";

  /**
   * The URL styles available in manual/scheduled reports.
   */
  public enum UrlStyle {
    /**
     * Declaration order matters: getCode, getLabel and fromCode all rely on SINGLE, FULL_URLS and
     * TEXT having ordinals 0, 1 and 2.
     */
    SINGLE, FULL_URLS, TEXT;

    /**
     * The printable descriptions of the URL styles.
     */
    private String[] labels = {
      "Single line URL",
      "Full URLs (wrapped when necessary)",
      "Text"
    };

    /**
     * Gets the numeric encoding of this {@code UrlStyle}.
     * @return The ordinal plus one; the encoding of SINGLE is 1.
     */
    public final int getCode() {
      // Codes start at 1, so SINGLE is 1, FULL_URLS 2 and TEXT 3; fromCode maps these back, so
      // getCode and fromCode round-trip for every constant.
      return ordinal() + 1;
    }

    /**
     * Gets the printable label of this {@code UrlStyle}.
     * @return The printable label that describes the style.
     */
    public final String getLabel() {
      // Indexes the per-constant labels array by ordinal, so the array entries must stay in the
      // same order as the constants.
      return labels[ordinal()];
    }

    public final boolean isSingle() {
      return equals(SINGLE);
    }

    public final boolean isFullUrls() {
      return equals(FULL_URLS);
    }

    public final boolean isText() {
      return equals(TEXT);
    }

    /**
     * Gets the {@code UrlStyle} value that corresponds to the given code.
     * Never returns null; defaults to SINGLE for unrecognized values.
     * @param code The encoding of a url style.
     * @return The style represented by the code.
     */
    public static UrlStyle fromCode(int code) {
      UrlStyle style;
      // Only 2 and 3 are matched; 1, 0, negative numbers and anything above 3 all yield SINGLE, so
      // an unknown stored code quietly becomes the single-line style.
      switch (code) {
        case 2:
          style = FULL_URLS;
          break;
        case 3:
          style = TEXT;
          break;
        default:
          style = SINGLE;
          break;
      }

      return style;
    }
  }

  /**
   * Set of Report Delivery options for a set of recipients.
   */
  public enum ReportDelivery {
    //  Group-specific recipient options.
    WAIT_FOR_REPORT("Wait For Report"),
    EMAIL_REPORT_TO_GROUP_RECIPIENTS("Email Report(s) to Group(s) Recipient(s)"),
    ENTER_OTHER_EMAIL("Enter Other Email to Receive Report(s)"),
    SAVE_REPORT_TO_GROUP_DIRECTORIES("Save Report(s) to Groups(s) Directory(s)"),
    SELECT_OTHER_DIRECTORY("Select Other Directory to Save Report(s)"),
    EMAIL_TO_INDIVIDUAL("Email Report(s) to Individual User(s)"),

    /**
     * These three are the general options without the group-specific wording; WAIT shares its
     * label with WAIT_FOR_REPORT, which decides how fromLabel resolves that text.
     */
    EMAIL("Email Report"),
    SAVE("Save to Disk"),
    WAIT("Wait For Report");

    /**
     * The printable String.
     */
    private String label;

    ReportDelivery(String label) {
      this.label = label;
    }

    /**
     * Gets the {@code label}.
     *
     * @return The label of this report delivery recipient set.
     */
    public final String getLabel() {
      return label;
    }

    public final boolean isEmail() {
      // Four constants count as email delivery: the group, individual and other-address variants
      // plus the general EMAIL; the wait and save constants return false.
      return (this == EMAIL_REPORT_TO_GROUP_RECIPIENTS) ||
        (this == EMAIL_TO_INDIVIDUAL) ||
        (this == ENTER_OTHER_EMAIL) ||
        (this == EMAIL);
    }

    public final boolean isEmailToOther() {
      // A subset of isEmail: only ENTER_OTHER_EMAIL and EMAIL, leaving out the group and
      // individual email options.
      return (this == ENTER_OTHER_EMAIL) ||
        (this == EMAIL);
    }

    public final boolean isSavedLocal() {
      // A subset of isSaved that leaves out SAVE_REPORT_TO_GROUP_DIRECTORIES, keeping the two save
      // options that are not group directories.
      return (this == SELECT_OTHER_DIRECTORY) || (this == SAVE);
    }

    public final boolean isSaved() {
      return (this == SAVE_REPORT_TO_GROUP_DIRECTORIES) ||
        (this == SELECT_OTHER_DIRECTORY) ||
        (this == SAVE);
    }

    /**
     * Gets the {@code ReportDelivery} value that corresponds to the given
     * numeric code.
     *
     * @param i The numeric code of a report delivery.
     * @return The symbol representing the code, or {@code WAIT} by default.
     */
    private static ReportDelivery fromIndex(int i) {
      ReportDelivery delivery;
      // Codes 2 to 6 map to fixed constants; 1 and every other number fall to WAIT.
      // WAIT_FOR_REPORT, ENTER_OTHER_EMAIL and SELECT_OTHER_DIRECTORY have no code here, so they
      // can only be reached through a label match in fromLabel.
      switch (i) {
        case 2:
          delivery = ReportDelivery.EMAIL_REPORT_TO_GROUP_RECIPIENTS;
          break;
        case 3:
          delivery = ReportDelivery.EMAIL;
          break;
        case 4:
          delivery = ReportDelivery.SAVE_REPORT_TO_GROUP_DIRECTORIES;
          break;
        case 5:
          delivery = ReportDelivery.SAVE;
          break;
        case 6:
          delivery = ReportDelivery.EMAIL_TO_INDIVIDUAL;
          break;
        default:
          delivery = ReportDelivery.WAIT;
          break;
      }

      return delivery;
    }

    /**
     * Gets the {@code ReportDelivery} value that corresponds to the given
     * String. Numeric strings are looked up by their code, others by their label.
     *
     * @param s A numeric code or the label of a report delivery.
     * @return The symbol represented by {@code s}, or {@code WAIT} by default.
     */
    public static ReportDelivery fromLabel(String s) {
      ReportDelivery delivery = null;
      // A result of -1 is taken to mean the string is not a number; any other value is handed to
      // fromIndex as a delivery code.
      int index = IntParser.parseOrDefault(-1, s);
      if (index == -1) {
        //  Not a number, check for a label match.
        for (ReportDelivery candidate : ReportDelivery.values()) {
          if (candidate.label.equalsIgnoreCase(s)) {
            delivery = candidate;
            break;
          }
        }
      } else {
        //  Is a number.
        delivery = ReportDelivery.fromIndex(index);
      }

      // Covers a string that is neither a parsed code nor a known label; for example "Fax" ends
      // here and yields WAIT.
      if (null == delivery) {
        delivery = ReportDelivery.WAIT;
      }

      return delivery;
    }
  }

  /**
   * The output formats of a report.
   */
  public enum ReportFormat {
    HTML, PDF, CSV
  }

  /**
   * The output format of this report.
   */
  private ReportFormat format = ReportFormat.HTML;

  /**
   * Symbols for the handled types of requests.
   */
  public enum RequestType {
    /**
     * Ordinal order is relied on by the static labels array and by getHelpText, which switches on
     * ordinals 0 and 3.
     */
    IMPORT_DATA, MANUAL_REPORT, SCHEDULED_REPORT, EXPORT_DATA;

    private static String[] labels = { "Import Data", "Manual Report", "Scheduled Report", "Export Data" };

    /**
     * Gets the printable label of this {@code RequestType}.
     * @return The printable label.
     */
    public final String getLabel() {
      return labels[ordinal()];
    }

    /**
     * True if this request type is for a manual or scheduled report.
     * 
     * @return {@code true} if the request represents one of the report types;
     * otherwise {@code false}.
     */
    public final boolean isReport() {
      return this.equals(MANUAL_REPORT) || this.equals(SCHEDULED_REPORT);
    }

    /**
     * True if this request type is for an import.
     */
    public final boolean isImport() {
      return this.equals(IMPORT_DATA);
    }

    /**
     * True if this request type is for an export.
     */
    public final boolean isExport() {
      return this.equals(EXPORT_DATA);
    }

    /**
     * Gets the text of this {@code RequestType} as provided by
     * {@code JobDefaults}.
     * @return The text of this request type.
     */
    public final String getHelpText() {
      // Ordinal 0 is IMPORT_DATA and 3 is EXPORT_DATA; MANUAL_REPORT and SCHEDULED_REPORT both
      // fall to the default and share the report text.
      switch (ordinal()) {
        case 0:
          return JobDefaults.getImportDataJobType();
        case 3:
          return JobDefaults.getExportDataType();
        default:
          return JobDefaults.getReportType();
      }
    }

    /**
     * Gets the index of this type for sorting purposes.
     * @return The index of this request type, with IMPORT_DATA appearing first.
     */
    public final int getSortIndex() {
      // Only two ranks exist: imports sort before everything else, and the three other types tie
      // at 2, so their relative order is left to the caller's sort.
      return this == IMPORT_DATA ? 0 : 2;
    }
  }

  /**
   * The kinds of identities shown for users in reports.
   */
  public enum IdType {
    /**
     * getLabel indexes the labels array by ordinal, so constants and labels must stay in the same
     * order.
     */
    LOGIN_NAMES, IP_ADDRESSES, LOGIN_IP;

    private String[] labels = { "Login Names", "IP Addresses", "Login/IP" };

    /**
     * Gets the printable label of this kind of ID.
     */
    public final String getLabel() {
      return labels[ordinal()];
    }

    public final boolean isLoginNames() {
      return this.equals(LOGIN_NAMES);
    }

    public final boolean isIpAddresses() {
      return this.equals(IP_ADDRESSES);
    }

    public final boolean isLoginIp() {
      return this.equals(LOGIN_IP);
    }
  }

  /**
   * True means only visits are counted rather than all hits, as toSummary prints it; set from
   * strings, codes or booleans by the three setVisitsOnly variants.
   */
  private boolean hitsVisitsOnly = false;
  private boolean anonymousIds = false;
  private boolean includeKeystrokeSearches = false;
  private boolean interactive = false;
  private boolean deniedOnly = false;

  /**
   * The logfile configuration to be used.
   */
  private String logConfiguration = "all";

  /**
   * The selected network segments.
   */
  private Set<String> networkSegments = new HashSet<>();

  /**
   * The alias of the server the request is made to.
   */
  private String serverAlias = "";
  /**
   * Stored by setServerName and read back by getAlternateServerName; it takes no part in copying,
   * equality or the summary.
   */
  private String alternateServerName = "";

  /**
   * Zero until setPageLimit is called; like the alternate server name it is neither copied nor
   * compared.
   */
  private int pageLimit = 0;

  /**
   * The identity of who made this request.
   */
  private String requestIdentity = "";

  /**
   * The groups and ids this request applies to.
   */
  private PrincipalSet recipients = null;
  
  /**
   * The URL categories selected to report on.
   */
  private Set<String> selectedCategories = new HashSet<>();

  /**
   * The URLs selected to report on.
   */
  private Set<String> selectedUrls = new HashSet<>();

  /**
   * Extra rows, each of the form "category--name--value".
   */
  private List<String> extraRows = new ArrayList<>();

  /**
   * The report type code at the time the categories were last set.
   */
  private int categoryCount = -1;

  private String identityEmail = "";

  private String otherEmail = "";

  private String identitySaveDirectory = "";

  /**
   * The name of the timeframe of this report, or "customtimeframe".
   */
  private String frequency = "";

  /**
   * Epoch milliseconds, as filled from Timeframe.toMillis and printed through
   * TimeUtils.formatDateTime; -1 until set directly or through setFrequency.
   */
  private long startTime = -1;

  private long endTime = -1;

  private String timeframeFilter = "Default";

  private int rowLimit = -1;
  
  private ReportDelivery reportDelivery = ReportDelivery.WAIT;

  /**
   * reportTypeCode and reportType are set together by setReportType; the code is also what
   * setCategories records into categoryCount.
   */
  private int reportTypeCode = -1;
  private ReportType reportType = null;

  private IdType idType = IdType.LOGIN_NAMES;

  private String notes = "";

  private LogfileImportData dataFilter = null;

  /**
   * Overwritten with the clock in the no-argument constructor, so -1 is never seen on a
   * constructed instance.
   */
  private long generatedTime = -1;

  /**
   * Storage location, filename and format for export requests.
   */
  private String exportStorage = "";
  private String exportFilename = "";
  private String exportFormat = "";

  /**
   * Null unless passed to a constructor; excluded from equals and hashCode, so requests with
   * different owners can still compare equal.
   */
  private String ownerKey = null;
  private String reportTitle = "";
  private String exportLocation = "";
  /**
   * Epoch milliseconds as text, stamped in the constructor and replaceable through
   * setReportTimestamp.
   */
  private String reportTimestamp;
  private int exportFormatCode = -1;
  private RequestType requestType = RequestType.MANUAL_REPORT;

  private UrlStyle urlStyle = UrlStyle.SINGLE;

  /**
   * Report template for this request; empty if none is set.
   */
  private Optional<Long> reportTemplate = Optional.empty();

  /**
   * Serial from which the time zone of the timeframes is looked up;
   * the system default zone is used when null.
   */
  private String timezone = null;

  private long lastRunTime = -1l;

  /**
   * Every other constructor chains here, so each instance starts with an empty recipient set built
   * by PrincipalSetBuilder and timestamps read from the clock at construction.
   */
  public ReportRequest() {
    ownerKey = null;
    recipients = PrincipalSetBuilder.create().build();
    reportTimestamp = Long.toString(System.currentTimeMillis());
    generatedTime = System.currentTimeMillis();
  }

  /**
   * @param ownerKey
   */
  public ReportRequest(String ownerKey) {
    this();
    this.ownerKey = ownerKey;
  }

  /**
   * Copies other's settings first and then replaces the owner key, so the copy belongs to ownerKey
   * rather than to other's owner.
   */
  public ReportRequest(String ownerKey, ReportRequest other) {
    this(other);
    this.ownerKey = ownerKey;
  }

  /**
   * Copies the request settings of another request.
   * @param other
   */
  public ReportRequest(ReportRequest other) {
    // Runs the default constructor first, giving the copy its own recipient set and fresh
    // timestamps rather than those of other. Fields not assigned below, such as the export
    // settings, extra rows, data filter, page limit and template, keep their defaults.
    this();
    this.ownerKey = other.ownerKey;
    this.requestType = other.requestType;

    // reportTypeCode is copied before setCategories runs below, so the copy's categoryCount ends
    // up equal to other's report type code.
    this.reportTypeCode = other.reportTypeCode;
    this.reportType = other.reportType;
    this.reportDelivery = other.reportDelivery;
    this.format = other.format;
    this.urlStyle = other.urlStyle;

    this.serverAlias = other.serverAlias;
    this.requestIdentity = other.requestIdentity;
    this.identityEmail = other.identityEmail;
    this.otherEmail = other.otherEmail;
    this.identitySaveDirectory = other.identitySaveDirectory;
    this.logConfiguration = other.logConfiguration;
    this.frequency = other.frequency;
    this.startTime = other.startTime;
    this.endTime = other.endTime;
    this.timeframeFilter = other.timeframeFilter;
    this.rowLimit = other.rowLimit;
    this.interactive = other.interactive;
    this.deniedOnly = other.deniedOnly;
    this.idType = other.idType;
    this.anonymousIds = other.anonymousIds;
    this.includeKeystrokeSearches = other.includeKeystrokeSearches;
    this.hitsVisitsOnly = other.hitsVisitsOnly;
    this.reportTitle = other.reportTitle;
    this.notes = other.notes;
    this.timezone = other.timezone;

    // Copy recipient data.
    this.setIds(other.getGroups());
    // setIds stores group id strings and setGroups stores users, so together with the line above
    // each of other's lists lands in the matching slot of the copy's recipients.
    this.setGroups(other.getIds());
    
    // setCategories keeps the set it is given, so the copy and other hold the same category set
    // object, while the URLs and network segments below are copied into new sets.
    this.setCategories(other.getSelectedCategories());
    this.replaceUrls(other.selectedUrls);
    this.setNetworkSegments(other.networkSegments);
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, starting at 3 and multiplying by 37 per
    // field; a field added to equals must be added here too, or equal requests could hash
    // differently.
    int result = 3;
    result = 37 * result + Objects.hashCode(this.format);
    result = 37 * result + (this.hitsVisitsOnly ? 1 : 0);
    result = 37 * result + (this.anonymousIds ? 1 : 0);
    result = 37 * result + (this.includeKeystrokeSearches ? 1 : 0);
    result = 37 * result + (this.interactive ? 1 : 0);
    result = 37 * result + (this.deniedOnly ? 1 : 0);
    result = 37 * result + Objects.hashCode(this.logConfiguration);
    result = 37 * result + Objects.hashCode(this.networkSegments);
    result = 37 * result + Objects.hashCode(this.serverAlias);
    result = 37 * result + Objects.hashCode(this.requestIdentity);
    result = 37 * result + Objects.hashCode(this.recipients);
    result = 37 * result + Objects.hashCode(this.selectedCategories);
    result = 37 * result + Objects.hashCode(this.selectedUrls);
    result = 37 * result + Objects.hashCode(this.identityEmail);
    result = 37 * result + Objects.hashCode(this.otherEmail);
    result = 37 * result + Objects.hashCode(this.identitySaveDirectory);
    result = 37 * result + Objects.hashCode(this.frequency);
    // Folds the upper and lower 32 bits of the long together, the same reduction Long.hashCode
    // uses.
    result = 37 * result + (int) (this.startTime ^ (this.startTime >>> 32));
    result = 37 * result + (int) (this.endTime ^ (this.endTime >>> 32));
    result = 37 * result + Objects.hashCode(this.timeframeFilter);
    // rowLimit is boxed here, and the Integer hash is the int value itself.
    result = 37 * result + Objects.hashCode(this.rowLimit);
    result = 37 * result + Objects.hashCode(this.reportDelivery);
    result = 37 * result + Objects.hashCode(this.reportType);
    result = 37 * result + Objects.hashCode(this.idType);
    result = 37 * result + Objects.hashCode(this.notes);
    result = 37 * result + Objects.hashCode(this.reportTitle);
    result = 37 * result + Objects.hashCode(this.requestType);
    result = 37 * result + Objects.hashCode(this.urlStyle);
    result = 37 * result + Objects.hashCode(this.reportTemplate);
    result = 37 * result + Objects.hashCode(this.timezone);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so an instance of a subclass never equals a plain
    // ReportRequest.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ReportRequest other = (ReportRequest) obj;
    // Enum fields are compared by identity, since each constant exists as one instance.
    if (this.format != other.format) {
      return false;
    }
    if (this.hitsVisitsOnly != other.hitsVisitsOnly) {
      return false;
    }
    if (this.anonymousIds != other.anonymousIds) {
      return false;
    }
    if (this.includeKeystrokeSearches != other.includeKeystrokeSearches) {
      return false;
    }
    if (this.interactive != other.interactive) {
      return false;
    }
    if (this.deniedOnly != other.deniedOnly) {
      return false;
    }
    if (!Objects.equals(this.logConfiguration, other.logConfiguration)) {
      return false;
    }
    if (!Objects.equals(this.networkSegments, other.networkSegments)) {
      return false;
    }
    if (!Objects.equals(this.serverAlias, other.serverAlias)) {
      return false;
    }
    if (!Objects.equals(this.requestIdentity, other.requestIdentity)) {
      return false;
    }
    // Compared through Objects.equals, which hands off to PrincipalSet's equals, so the group and
    // user lists count toward equality.
    if (!Objects.equals(this.recipients, other.recipients)) {
      return false;
    }
    if (!Objects.equals(this.selectedCategories, other.selectedCategories)) {
      return false;
    }
    if (!Objects.equals(this.selectedUrls, other.selectedUrls)) {
      return false;
    }
    if (!Objects.equals(this.identityEmail, other.identityEmail)) {
      return false;
    }
    if (!Objects.equals(this.otherEmail, other.otherEmail)) {
      return false;
    }
    if (!Objects.equals(this.identitySaveDirectory, other.identitySaveDirectory)) {
      return false;
    }
    if (!Objects.equals(this.frequency, other.frequency)) {
      return false;
    }
    if (this.startTime != other.startTime) {
      return false;
    }
    if (this.endTime != other.endTime) {
      return false;
    }
    if (!Objects.equals(this.timeframeFilter, other.timeframeFilter)) {
      return false;
    }
    if (this.rowLimit != other.rowLimit) {
      return false;
    }
    if (this.reportDelivery != other.reportDelivery) {
      return false;
    }
    if (this.reportType != other.reportType) {
      return false;
    }
    if (this.idType != other.idType) {
      return false;
    }
    if (!Objects.equals(this.notes, other.notes)) {
      return false;
    }
    if (!Objects.equals(this.reportTitle, other.reportTitle)) {
      return false;
    }
    if (this.requestType != other.requestType) {
      return false;
    }
    if (this.urlStyle != other.urlStyle) {
      return false;
    }
    // Fields left out of this chain, such as ownerKey, the export settings, extra rows, timestamps
    // and categoryCount, do not affect equality.
    if (!Objects.equals(this.reportTemplate, other.reportTemplate)) {
      return false;
    }
    if (!Objects.equals(this.timezone, other.timezone)) {
      return false;
    }
    return true;
  }

  /**
   * Sets the selected categories; null is taken as an empty set.
   *
   * @param selectedCategories
   */
  public final void setCategories(Set<String> selectedCategories) {
    // A null argument becomes a new empty set, so selectedCategories is never null after this
    // call.
    selectedCategories = (null != selectedCategories) ? selectedCategories : new HashSet<>();
    // Records the report type code current at this moment; call setReportType first, or
    // categoryCount keeps whatever code was set before, -1 on a new request.
    this.categoryCount = this.getReportTypeCode();
    // pminReady is checked first so the message is only built when that logging level is on.
    if (logging.getInstance().pminReady()) {
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, "selectedCategoriesSet", "------> " + selectedCategories);
    }
    this.selectedCategories = selectedCategories;
  }

  /**
   * Replaces the selected URLs with a copy of the given ones.
   * @param urls
   */
  private void replaceUrls(Set<String> urls) {
    // A new HashSet is made on each call, so later changes to the argument do not reach this
    // request and duplicate entries collapse.
    this.selectedUrls = new HashSet<>();
    this.selectedUrls.addAll(urls);
  }

  /**
   * Sets the selected URLs from a comma separated list.
   * @param urls
   */
  public void setUrlsFromCsv(String urls) {
    Set<String> urlSet = new HashSet<>();
    // null, the literal text "null" and the empty string all give an empty URL set.
    if ((urls != null) && (!urls.equals("null")) && (!urls.equals(""))) {
      // Splits on commas without trimming; for example "a.com,b.com,a.com" yields {a.com, b.com},
      // and "a.com, b.com" keeps the leading space in " b.com".
      String[] urlArr = urls.split(",");
      for (int i = 0; i < urlArr.length; i++) {
        urlSet.add(urlArr[i]);
      }
    }

    this.setUrls(urlSet);
  }

  /**
   * Sets the selected URLs, skipping "null" entries.
   *
   * @param urls List of urls.
   */
  public void setUrlsFromList(List<String> urls) {
    Set<String> urlSet = new HashSet<>();

    if (urls != null) {
      for (String url : urls) {
        // Entries equal to the text "null" are dropped; a null list yields an empty set.
        if (!url.equals("null")) {
          urlSet.add(url);
        }
      }
    }

    this.setUrls(urlSet);
  }

  /**
   * Logs the contents of this request.
   *
   * @param isRetrieval
   */
  public void logRequest(boolean isRetrieval) {
    final String dump = "dump";
    // Everything below is skipped unless pminReady returns true.
    if (logging.getInstance().pminReady()) {
      // Retrieval dumps omit the server alias and delivery lines and use a shorter banner, which
      // is repeated as the closing line.
      if (isRetrieval) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "---------- retrieval ----------");
      } else {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "---------- CURRENT " + requestType.toString() + " REQUEST ----------");
      }
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "identity(" + getRequestIdentity() + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "requestType(" + requestType.toString() + ")");
      if (!isRetrieval) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "serverAliasName(" + getServerAlias() + ")");
      }
      if (requestType.isReport()) {
        // For report requests reportType is dereferenced, so setReportType must have been called
        // before logging one.
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "typeOfReport(" + reportType.getName() + ")");
        if (!isRetrieval) {
          logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "reportDelivery(" + reportDelivery.toString() + ")");
        }
      }
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "frequency(" + frequency + ")");
      // Start and end times are printed only for a custom timeframe; for named timeframes
      // setFrequency derives them from the name.
      if (frequency != null && frequency.equals("customtimeframe")) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "startDateTime(" + TimeUtils.formatDateTime(getStartTime()) + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "stopDateTime(" + TimeUtils.formatDateTime(getEndTime()) + ")");
      }
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "groups" + getGroups());
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "ids" + getIds());

      if (requestType.isImport()) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "selectedCategories(" + getSelectedCategories().toString() + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "selectedUrls(" + getSelectedUrls().toString() + ")");
      }

      if (requestType.isReport()) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "identityEmailAddress(" + getIdentityEmail() + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "otherEmailAddress(" + getOtherEmail() + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "identitySaveDirectory(" + getIdentitySaveDirectory() + ")");
      }

      if (requestType.isExport()) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "exportDataStorageLocation(" + getExportStorage() + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "exportFilename(" + getExportFilename() + ")");
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "exportDataFormat(" + getExportFormat() + ")");
      }

      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "interactiveReport(" + interactive + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "deniedOnly(" + deniedOnly + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "idType(" + idType.toString() + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "anonymousIds(" + isAnonymousIds() + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "includeKeystrokeSearches(" + includeKeystrokeSearches + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "logfileConfiguration(" + getLogConfiguration() + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "networkSegment(" + getNetworkSegments() + ")");
      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "visitsForThisReport(" + isVisitsOnly() + ")");

      if (requestType.isReport()) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "URL Style: (" + urlStyle.toString() + ")");
      }

      logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "timeframeFilter(" + timeframeFilter + ")");
      // format is null only if setFormat was given null, which this check guards against.
      if (null != format) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "reportFormat(" + format.toString() + ")");
      }
      if (reportTemplate.isPresent()) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "reportTemplate(" + reportTemplate.get() + ")");
      }

      if (isRetrieval) {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "---------- retrieval ----------");
      } else {
        logging.getInstance().pmin(REPORTER_REQUEST_TAG, dump, "---------- CURRENT " + requestType.toString() + " REQUEST ----------");
      }
    }
  }

  /**
   * Sets the "visits only" setting from a string; null, "EMPTY" and "true" mean true.
   * @param isVisitsOnly
   */
  public void setVisitsOnly(String isVisitsOnly) {
    // null and "EMPTY" count as true, as does any value that is neither "false" in any case nor
    // accepted by ReportFlags.isFalseValue; for example "TRUE" gives true and "False" gives false.
    if ((isVisitsOnly == null) || isVisitsOnly.equals("EMPTY") || isVisitsOnly.equalsIgnoreCase("true")) {
      this.hitsVisitsOnly = true;
    } else if (isVisitsOnly.equalsIgnoreCase("false")) {
      this.hitsVisitsOnly = false;
    } else if (ReportFlags.isFalseValue(isVisitsOnly)) {
      this.hitsVisitsOnly = false;
    } else {
      this.hitsVisitsOnly = true;
    }
  }

  /**
   * Sets the group id strings of the recipients.
   * @param ids
   */
  public final void setIds(List<String> ids) {
    // Replaces the recipients' group id strings, the list getGroups returns; user ids go through
    // setGroups instead.
    this.recipients.setGroupIdStrings(ids);
  }

  /**
   * Sets the users of the recipients.
   * @param groups
   */
  public final void setGroups(List<String> groups) {
    // Replaces the recipients' users, the list getIds returns.
    recipients.setUsers(groups);
  }

  /**
   * Sets the selected URLs.
   * @param urlsSource
   */
  public void setUrls(Set<String> urlsSource) {
    // Delegates to replaceUrls, which copies the entries into a new set.
    this.replaceUrls(urlsSource);
  }

  /**
   * Creates a printable summary of this request; empty for imports.
   * @return The summary.
   */
  public String toSummary() {
    // Import requests produce an empty string; for the rest each line is a label padded to a
    // 20-character column, then a value and a newline.
    StringBuilder sb = new StringBuilder();
    if (!this.requestType.isImport()) {
      sb.append("\n");
      sb.append("\n");
      sb.append("Requested by:       ").append(getRequestIdentity()).append("\n");
      sb.append("Request type:       ").append(this.requestType.toString()).append("\n");
      sb.append("Server:             ").append(getServerAlias()).append("\n");
      // The report-specific lines below are left out for export requests.
      if (!this.requestType.isExport()) {
        // reportType is read here and in the option checks below, so it must be set before
        // summarizing any non-import request.
        sb.append("Type of Report:     ").append(reportType.getName()).append("\n");
        sb.append("Report Delivery:    ").append(reportDelivery.toString()).append("\n");
        sb.append("Report Type:        ");
        if (interactive) {
          sb.append("Interactive");
        } else {
          sb.append("Read-Only");
        }
        sb.append("\n");
      }
      if (frequency != null && frequency.equals("customtimeframe")) {
        sb.append("Starting:           ").append(TimeUtils.formatDateTime(getStartTime())).append("\n");
        sb.append("Ending:             ").append(TimeUtils.formatDateTime(getEndTime())).append("\n");
      }

      // Which blocks follow is decided by the report type's options, so groups and IDs that are
      // set are still omitted when the type does not take them.
      if (reportType.getOptions().isGroupsAndIds()) {
        // Names are joined with ", "; after every fifth one a newline and a 20-space indent
        // replace the comma. With three groups a, b, c the block reads "a, b, c" plus a newline;
        // with exactly five it ends on the indent, so no extra newline is added.
        if (!this.getGroups().isEmpty()) {
          int i = 0;
          sb.append("Selected Groups:    ");
          for (String s : this.getGroups()) {
            // Groups are printed through their directory display names, while IDs below are
            // printed as stored.
            sb.append(GaiDirectory.getNameForUidName(s));
            i++;
            if ((i % 5) == 0) {
              sb.append("\n");
              sb.append("                    ");
            } else if (i < this.getGroups().size()) {
              sb.append(", ");
            }
          }

          if (i != 5) {
            sb.append("\n");
          }
        }

        if (!this.getIds().isEmpty()) {
          int i = 0;
          sb.append("Selected IDs:       ");
          for (String s : this.getIds()) {
            sb.append(s);
            i++;
            if ((i % 5) == 0) {
              sb.append("\n");
              sb.append("                    ");
            } else if (i < this.getIds().size()) {
              sb.append(", ");
            }
          }

          if (i != 5) {
            sb.append("\n");
          }
        }
      }

      // Same five-per-line layout as groups and IDs, but this label has no padding, so the first
      // category follows the colon directly.
      if (reportType.getOptions().isCategories() && !getSelectedCategories().isEmpty()) {
        int i = 0;
        sb.append("Selected Categories:");
        for (String s : getSelectedCategories()) {
          sb.append(s);
          i++;
          if ((i % 5) == 0) {
            sb.append("\n");
            sb.append("                    ");
          } else if (i < this.getSelectedCategories().size()) {
            sb.append(", ");
          }
        }

        if (i != 5) {
          sb.append("\n");
        }
      }

      if (!getSelectedUrls().isEmpty()) {
        int i = 0;
        sb.append("Selected URLs:      ");
        // Every URL gets a trailing ", " which the two deleteCharAt calls remove after the loop;
        // for example u1, u2 become "u1, u2, " and then "u1, u2". After a fifth URL the break and
        // indent come before that separator.
        for (String url : this.selectedUrls) {
          sb.append(url);
          i++;
          if ((i % 5) == 0) {
            sb.append("\n");
            sb.append("                    ");
          }
          sb.append(", ");
        }

        sb.deleteCharAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\n");
      }

      if (this.requestType.isExport()) {
        sb.append("Export Storage:     ").append(getExportStorage()).append("\n");
        sb.append("Export Filename:    ").append(getExportFilename()).append("\n");
        sb.append("Export Format:      ").append(getExportFormat()).append("\n");
      }

      if (reportType.getOptions().isTypeOfId()) {
        sb.append("ID Type:            ").append(idType.toString()).append("\n");
      }

      if (isAnonymousIds()) {
        sb.append("Id Presentation:    ").append("Anonymous IDs").append("\n");
      }
      
      if (isIncludeKeystrokeSearches()) {
        sb.append("Search Options:    ").append("Include Keystroke Searches").append("\n");
      }

      sb.append("Log Configuration:  ").append(getLogConfiguration()).append("\n");
      sb.append("Network Segment:  ").append(getNetworkSegments()).append("\n");

      // The hits-visits and URL detail lines appear only when the report type's options include
      // them.
      if (reportType.getOptions().isDetailHitsVisits()) {
        sb.append("Hits-Visits:        ");
        if (isVisitsOnly()) {
          sb.append("Visits Only (does not include jpg, gif, etc.)");
        } else {
          sb.append("All Hits (includes all URLs)");
        }
        sb.append("\n");
      }

      if (reportType.getOptions().isDetailUrlType()) {
        sb.append("URL Details:        ").append(this.urlStyle.getLabel()).append("\n");
      }
    }

    return sb.toString();
  }

  public void setAnonymousIds(boolean anonymousIds) {
    this.anonymousIds = anonymousIds;
  }
  
  public void setIncludeKeystrokeSearches(boolean includeKeystrokeSearches) {
    this.includeKeystrokeSearches = includeKeystrokeSearches;
  }

  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  public void setIdentityEmail(String identityEmail) {
    this.identityEmail = identityEmail;
  }

  public void setIdentitySaveDirectory(String identitySaveDirectory) {
    this.identitySaveDirectory = identitySaveDirectory;
  }

  public void setRequestIdentity(String identity) {
    this.requestIdentity = identity;
  }

  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  public void setDeniedOnly(boolean deniedOnly) {
    this.deniedOnly = deniedOnly;
  }

  public void setIdType(IdType idType) {
    this.idType = idType;
  }

  public void setOtherEmail(String otherEmail) {
    this.otherEmail = otherEmail;
  }

  public void setReportDelivery(ReportDelivery reportDelivery) {
    this.reportDelivery = reportDelivery;
  }



  public void setReportTitle(String title) {
    this.reportTitle = title;
  }

  public void setCategoriesFromCsv(String selectedCategories) {
    // Unlike setCategories, this assigns the tokenized set directly and leaves categoryCount
    // unchanged.
    this.selectedCategories = StringUtils.tokenizeToSet(selectedCategories, ",");
  }

  public void addGroup(String group) {
    this.recipients.addGroupIdString(group);
  }

  public void addId(String id) {
    this.recipients.addUser(id);
  }

  public void clearGroups() {
    this.recipients.clear();
  }

  public void setServerAlias(String serverAliasName) {
    this.serverAlias = serverAliasName;
  }

  public void setServerName(String serverName) {
    alternateServerName = serverName;
  }

  public void setPageLimit(int pageLimit) {
    this.pageLimit = pageLimit;
  }

  /**
   * Sets the frequency; for a known timeframe the start and end times are
   * computed in the time zone of the request.
   */
  public void setFrequency(String frequency) {
    // "Last 24 Hours" is stored as "Previous 24 Hours", so getFrequency returns the renamed value
    // and the lookup below uses it.
    this.frequency = "Last 24 Hours".equals(frequency) ? "Previous 24 Hours" : frequency;
    // Names without a system timeframe, such as "customtimeframe", find nothing and leave
    // startTime and endTime as they were, so times set through setStartTime and setEndTime
    // survive.
    java.util.Optional<Timeframe> optionalTimeframe = new SystemTimeframes().findByName(this.frequency);
    
    if (optionalTimeframe.isPresent()) {
      // The zone is read from the timezone field as it is now, so setTimezone has to come before
      // setFrequency; with no timezone the JVM default zone is used.
      ZoneId zid = (null != timezone) ? ServiceLocator.getZoneSettings(DeviceAddress.ofSerial(timezone)).getTimeZone() : ZoneId.systemDefault();
      Timeframe.Bounds frame = optionalTimeframe.get().getBounds(zid);
      this.startTime = Timeframe.toMillis(frame.getStart());
      this.endTime = Timeframe.toMillis(frame.getEnd());
    }
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void setLogConfiguration(String logConfiguration) {
    this.logConfiguration = logConfiguration;
  }
  
  public void setNetworkSegments(Set<String> networkSegments) {
    this.networkSegments = new HashSet<>();
    this.networkSegments.addAll(networkSegments);
  }
  
  public void setReportType(int reportTypeCode) {
    // Both the code and the decoded type are kept, so getReportTypeCode returns exactly what was
    // passed.
    this.reportTypeCode = reportTypeCode;
    this.reportType = ReportType.fromIndex(this.reportTypeCode);
    // Choosing the data manager export type also turns the request into an export with CSV format;
    // other types leave requestType alone, so a request switched to export stays one until
    // setRequestType changes it.
    if (this.reportType == ReportType.DATAMANAGER_EXPORT) {
      this.setRequestType(RequestType.EXPORT_DATA);
      this.setExportFormat("CSV");
    }
  }

  public void setDataFilter(LogfileImportData dataFilterRow) {
    this.dataFilter = dataFilterRow;
  }

  public void setVisitsOnlyFromCode(int code) {
    // Inverted: an enabled code means all hits, so visits-only becomes false, and any code
    // ReportFlags does not treat as enabled gives true.
    boolean isEnabledCode = ReportFlags.isEnabledCode(code);
    hitsVisitsOnly = !isEnabledCode;
  }

  public void setVisitsOnlyFlag(boolean visitsOnly) {
    hitsVisitsOnly = visitsOnly;
  }

  public void setGeneratedTime(long date) {
    generatedTime = date;
  }

  public void setExportFormatCode(int code) {
    exportFormatCode = code;
  }

  public void setUrlStyle(UrlStyle urlStyle) {
    this.urlStyle = urlStyle;
  }

  public void setExportStorage(String exportStorage) {
    this.exportStorage = exportStorage;
  }

  public void setExportFilename(String exportFilename) {
    this.exportFilename = exportFilename;
  }

  public void setExportFormat(String exportFormat) {
    this.exportFormat = exportFormat;
  }

  public void setTimeframeFilter(String timeframeFilter) {
    this.timeframeFilter = timeframeFilter;
  }

  public void setRowLimit(int rows) {
    this.rowLimit = rows;
  }

  public void setExportLocation(String exportLocation) {
    this.exportLocation = exportLocation;
  }

  public void setTimezone(String s) {
    this.timezone = s;
  }

  public void setFormat(ReportFormat reportFormat) {
    this.format = reportFormat;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  /**
   * Sets the report template; -1 clears it.
   */
  public void setTemplateId(long templateId) {
    // -1 clears the template; any other value, including 0, is kept. For example setTemplateId(42)
    // gives Optional[42].
    this.reportTemplate = Optional.ofNullable(templateId != -1l ? templateId : null);
  }

  public void addRows(Collection<String> rows) {
    // Rows are appended, never replaced; getRowMap expects each one to hold category, name and
    // value separated by "--".
    this.extraRows.addAll(rows);
  }

  public void addRow(String row) {
    this.extraRows.add(row);
  }

  public void setReportTimestamp(String reportTimestamp) {
    this.reportTimestamp = reportTimestamp;
  }

  public void addEntry(String category, String name, String value) {
    StringBuilder sb = new StringBuilder();
    // Builds the "category--name--value" form; for example ("Disk", "Used", "40%") stores
    // "Disk--Used--40%".
    final String sep = "--";
    sb.append(category).append(sep);
    sb.append(name).append(sep);
    sb.append(value);
    this.extraRows.add(sb.toString());
  }

  /**
   * Builds a map of category to sub-map of name value pairs from the extra rows.
   * 
   * @return The rows grouped by category.
   */
  public Map<String, Map<String, String>> getRowMap() {
    // TreeMaps keep both the categories and the names within each in sorted order.
    Map<String, Map<String, String>> result = new TreeMap<>();
    
    for (String row : this.extraRows) {
      // Each row needs at least two "--" separators, since parts[1] and parts[2] are read;
      // anything after a third separator is ignored, so a value containing "--" is cut at it.
      String[] parts = row.split("--");
      Map<String, String> sub = result.get(parts[0]);
      if (sub == null) {
        sub = new TreeMap<>();
        result.put(parts[0], sub);
      }
      // A repeated name within a category overwrites the earlier value, so the last row wins;
      // "Disk--Used--40%" then "Disk--Used--45%" gives {Disk={Used=45%}}.
      sub.put(parts[1], parts[2]);
    }
    
    return result;
  }
  
  
  /**
   * Gets the list strings of the category data of the selected URLs.
   */
  public Set<String> getCategoryStrings() {
    // Sized to the URL count; URLs whose list strings coincide collapse into one entry.
    HashSet<String> categoryStrings = new HashSet<>(this.selectedUrls.size());
    
    for (String url : this.selectedUrls) {
      categoryStrings.add(new UrlCustomizationManager.CategoryData(url).toListString());
    }
    
    return categoryStrings;
  }
  
 
  public boolean isAnonymousIds() {
    return anonymousIds;
  }

  public boolean isIncludeKeystrokeSearches() {
    return includeKeystrokeSearches;
  }
  
  public String getIdentityEmail() {
    return identityEmail;
  }

  public String getExportLocation() {
    return exportLocation;
  }

  public String getTimezone() {
    return timezone;
  }

  public String getRequestIdentity() {
    return requestIdentity;
  }

  public String getIdentitySaveDirectory() {
    return identitySaveDirectory;
  }

  public IdType getIdType() {
    return idType;
  }

  public boolean isInteractive() {
    return interactive;
  }

  public boolean isDeniedOnly() {
    return deniedOnly;
  }

  public String getOtherEmail() {
    return otherEmail;
  }

  public ReportDelivery getReportDelivery() {
    return reportDelivery;
  }

  public Optional<Long> getTemplateId() {
    return reportTemplate;
  }

  public String getReportTitle() {
    return reportTitle;
  }

  public RequestType getRequestType() {
    return requestType;
  }

  public Set<String> getSelectedCategories() {
    // Returns the live set, so changes made by a caller alter this request and its equality and
    // hash.
    return selectedCategories;
  }

  public Set<String> getSelectedUrls() {
    return selectedUrls;
  }

  public List<String> getGroups() {
    // Read from the shared recipient set, the list that setIds writes.
    return this.recipients.getGroupIdStrings();
  }

  public List<String> getIds() {
    return this.recipients.getUsers();
  }

  /**
   * True when the request names more than one group or id, so that each gets a report of its own.
   */
  public boolean isMultiReport() {
    // Counts groups and IDs together; one group plus one ID already makes a multi report, while a
    // single group or a single ID alone does not.
    return getGroups().size() + getIds().size() > 1;
  }

  public String getServerAlias() {
    return serverAlias;
  }

  public String getAlternateServerName() {
    return alternateServerName;
  }

  public int getPageLimit() {
    return pageLimit;
  }

  public String getFrequency() {
    return frequency;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getLogConfiguration() {
    return logConfiguration;
  }
  
  public Set<String> getNetworkSegments () {
    // Returns the live set that setNetworkSegments created, not a copy.
    return this.networkSegments;
  }

  public int getReportTypeCode() {
    return reportTypeCode;
  }

  public ReportType getReportType() {
    return reportType;
  }

  public LogfileImportData getDataFilter() {
    return dataFilter;
  }

  public long getGeneratedTime() {
    return generatedTime;
  }

  public String getReportTimestamp() {
    return reportTimestamp;
  }

  public int getExportFormatCode() {
    return exportFormatCode;
  }

  public UrlStyle getUrlStyle() {
    return urlStyle;
  }

  public String getExportStorage() {
    return exportStorage;
  }

  public String getExportFilename() {
    return exportFilename;
  }

  public String getExportFormat() {
    return exportFormat;
  }

  public int getCategoryCount() {
    // -1 until setCategories runs, then the report type code current at that call.
    return categoryCount;
  }

  public String getTimeframeFilter() {
    return timeframeFilter;
  }

  public int getRowLimit() {
    return rowLimit;
  }

  public List<String> getRows() {
    // Returns the live list that addRow, addRows and addEntry append to.
    return extraRows;
  }

  public ReportFormat getFormat() {
    return format;
  }

  public String getNotes() {
    return notes;
  }

  public String getOwnerKey() {
    return ownerKey;
  }

  public PrincipalSet getRecipients() {
    return recipients;
  }

  public boolean isVisitsOnly() {
    return hitsVisitsOnly;
  }
}
