/*
 * Serves the JSON back end for managing log file configurations: listing, creating, editing and
 * deleting them, running background log analysis jobs, opening temporary syslog listeners that can
 * capture and upload traffic, and fetching custom configuration XML. Each public method takes or
 * returns a JSON string and reads shared state from cfsCfgMaster and from ServiceLocator, using
 * the caller's identity. Analysis jobs and syslog monitors live in static maps keyed by random
 * UUIDs, so a client starts one, polls it with the returned id, and later cancels or removes it.
 * Custom configurations go through a download step and then an install step, joined by a
 * short-lived cache.
 */
package wc.jetty.jal.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.graylog2.syslog4j.SyslogRuntimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.CustomUrlParser;
import unnamed.LogfileRemoteCommands;
import unnamed.CfsData;
import unnamed.DiagnosticLog;
import unnamed.ErrorReporter;
import unnamed.ErrorReporter.LogLevel2;
import unnamed.SyslogEventConsumer;
import unnamed.FilteringSyslogEventConsumer;
import unnamed.SyslogCompressedStreamAction;
import unnamed.PortEvent;
import unnamed.PortEvent.PortEventType;
import unnamed.RecentMessageMonitor;
import unnamed.StringUtils;
import unnamed.SupportUploader;
import unnamed.LogfileImportData;
import unnamed.DefenderLogfiles;
import unnamed.ConfigJsonHelper;
import unnamed.DeviceAddress;
import unnamed.Forwarder.Protocol;
import unnamed.SettingsSource;
import unnamed.LoggerConfig;
import unnamed.LoggerConfigSerializer;
import unnamed.SyslogAnalyzerJob;
import unnamed.DatabaseAnalyzerJob;
import unnamed.AnalyzerJob;
import unnamed.LogAnalyzerJob;
import unnamed.ReportJsonConverter;
import unnamed.LogfileJobTarget;
import unnamed.XmlCommandSerializer;
import unnamed.LogRecordMapper.LogField;
import unnamed.RecordConfigurationsFactory;
import unnamed.RecordLogfileConfiguration;
import unnamed.LogConfigurationEngine;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.jetty.download.DownloadRequest;
import wc.jetty.download.ZipDownloadServlet;
import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.utils.array.array;
import wc.utils.license.License;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;
import wc.utils.xml.xmlLogfilesDb;
import wc.utils.xml.xmlLogfilesO365;

public class LogfileConfiguration extends AbstractCloudBase {

  private static final String CURRENT_CLASS_NAME = "LogfileConfiguration";

  /**
   * Upper bound on alias length in createLogfileConfiguration; longer aliases are cut short before
   * alias validation.
   */
  private static final int MAX_ALIAS = 55;

  /**
   * Maintain a map of analyze jobs that are either currently running
   * or awaiting retrieval.
   */
  private static final Map<String, AnalyzeJobRunnable> ANALYZER_RUNNABLE_MAP = new HashMap<>();
  /**
   * A multimap because one monitor id can own two consumers: the recent-message monitor and, for a
   * capture, the compressed stream writer on the same port. Every stop, remove and check call acts
   * on all consumers under the id.
   */
  private static final ListMultimap<String, FilteringSyslogEventConsumer> SYSLOG_MONITOR_MAP = ArrayListMultimap.create();

  /**
   * Holds the wrapped configuration XML between downloadCustomLogConfiguration and
   * installCustomLogConfiguration; entries expire 30 minutes after being written, after which the
   * install step reports the id as not found.
   */
  private static final Cache<String, String> CUSTOM_LOGCONFIG_DOWNLOAD_CACHE = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();

  /**
   * Data types that a log file configuration can provide.
   */
  public static enum DataTypes {
    /**
     * The matcher predicates are tried in declaration order by findDataType, so WEB's test runs
     * first and the first constant to accept a type wins.
     */
    WEB("Web", RecordConfigurationsFactory::isWebType),
    VPN("VPN", s -> s.startsWith("VPN")),
    O365("Office365", s -> "o365".equalsIgnoreCase(s)),
    MDEFENDER("Microsoft Defender", s -> "mdefender".equalsIgnoreCase(s)),
    FIREWALL("Firewall", s -> "PALO_ALTO_THREAT".equalsIgnoreCase(s) || "PALO_ALTO_TRAFFIC".equalsIgnoreCase(s) ||
            "FORTIGATE_FORWARD".equalsIgnoreCase(s));


    /**
     * Display text sent to the client; the constant's name() is sent separately as the value.
     */
    private final String label;
    private final Predicate<String> matcher;

    private DataTypes(String label, Predicate<String> matcher) {
      this.label = label;
      this.matcher = matcher;
    }

    /**
     * Look for a data type that can handle the given configuration type.
     *
     * @param type The configuration type (example WEB).
     * @return The data type or Optional.empty() if the type is not matched.
     */
    public static Optional<DataTypes> findDataType(String type) {
      // Returns the first constant whose matcher accepts the type, in declaration order; a type
      // that no matcher accepts gives Optional.empty() rather than an exception.
      return Arrays.asList(DataTypes.values()).stream().filter(types -> types.matcher.test(type)).findFirst();
    }

    /**
     * Builds the client descriptor for one data type, including a nested license object that tells
     * the client whether the license must be updated before this type can be used.
     */
    public JSONObject toJSon(ZoneId zone) {
      JSONObject json = new JSONObject();
      json.put("label", this.label);
      json.put("value", this.name());
      // Only FIREWALL carries a resource warning; every other constant sends false.
      json.put("resourcewarning", this == DataTypes.FIREWALL);

      // The license lookup key is the constant's name, so a licence registered as VPN, O365,
      // MDEFENDER, FIREWALL or WEB is found directly.
      String licenseKey = this.name().toUpperCase();
      Optional<License> optionalLicense = cfsCfgMaster.g.getLicense(licenseKey);
      final LocalDate expiration;
      // A specific licence for this data type gives its own expiration; without one, the licence
      // snapshot's expiration instant is turned into a local date in the caller's zone.
      if (optionalLicense.isPresent()) {
        expiration = optionalLicense.get().getExpirationDate();
      } else {
        expiration = LocalDateTime.ofInstant(cfsCfgMaster.g.getLicenseSnapshot().getExpirationDate(), zone).toLocalDate();
      }

      JSONObject licenseJson = new JSONObject();

      if (null == this) {
        licenseJson.put("updaterequired", false);
      } else {
        // Each licensed type sets updaterequired to the negation of its snapshot flag, and adds
        // evalexpiration as yyyy-MM-dd only when a type-specific licence exists. WEB reaches the
        // default branch, so it never requires an update.
        switch (this) {
          case VPN:
            licenseJson.put("updaterequired", !cfsCfgMaster.g.getLicenseSnapshot().isVpnEnabled());
            if (optionalLicense.isPresent()) {
              licenseJson.put("evalexpiration", expiration.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            }
            break;
          case O365:
            licenseJson.put("updaterequired", !cfsCfgMaster.g.getLicenseSnapshot().isOffice365Enabled());
            if (optionalLicense.isPresent()) {
              licenseJson.put("evalexpiration", expiration.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            }
            break;
          case MDEFENDER:
            licenseJson.put("updaterequired", !cfsCfgMaster.g.getLicenseSnapshot().isMdefenderEnabled());
            if (optionalLicense.isPresent()) {
              licenseJson.put("evalexpiration", expiration.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            }
            break;
          case FIREWALL:
            licenseJson.put("updaterequired", !cfsCfgMaster.g.getLicenseSnapshot().isPaloaltoEnabled());
            if (optionalLicense.isPresent()) {
              licenseJson.put("evalexpiration", expiration.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            }
            break;
          default:
            licenseJson.put("updaterequired", false);
            break;
        }
      }
      json.put("license", licenseJson);

      return json;
    }
  }

  /**
   * Optional fields that a log file configuration can provide.
   */
  private static enum Fields {
    CATEGORY("Category"),
    APPLICATION("Application");

    private final String label;

    private Fields(String label) {
      this.label = label;
    }

    public JSONObject toJSon() {
      JSONObject json = new JSONObject();
      json.put("label", this.label);
      json.put("value", this.name());
      return json;
    }
  }

  /**
   * Per-instance converter between LoggerConfig and JSON, used by getLoggingOptions and
   * setLoggingOptions.
   */
  private final LoggerConfigSerializer CONFIG_SERIALIZER = new LoggerConfigSerializer();

  public LogfileConfiguration(final String host) {
    super(host);
  }

  /**
   * Reports the first and last year held by the caller's log source. putOpt skips null values, so
   * an empty range yields only the error flag; a JSON failure is logged and returned as error plus
   * msg.
   */
  public String getAvailableLogYears() {
    final String mName = "getAvailableLogYears";
    JSONObject json = new JSONObject();
    try {
      Map.Entry<?, ?> entry = ServiceLocator.getLogSource(getIdent()).getRange();

      json.putOpt("yearFirst", entry.getKey());
      json.putOpt("yearLast", entry.getValue());
      json.putOpt("error", false);
      return json.toString();
    } catch (JSONException e) {
      if (DiagnosticLog.get().isErrorEnabled()) {
        DiagnosticLog.get().exception(CURRENT_CLASS_NAME, mName, e);
      }
      JSONObject errorJson = new JSONObject();
      errorJson.put("error", true);
      errorJson.put("msg", e.toString());
      return errorJson.toString();
    }
  }

  /**
   * Builds the current LoggerConfig from the settings source and serializes it with
   * CONFIG_SERIALIZER.
   */
  public String getLoggingOptions() throws JSONException {
    SettingsSource settingsSource = cfsCfgMaster.g.getSettingsSource();
    LoggerConfig loggerConfig = settingsSource.buildSettings();
    return CONFIG_SERIALIZER.toJson(loggerConfig).toString();
  }

  /**
   * Parses the posted JSON into a LoggerConfig and returns the JSON the settings source produces
   * for it; a malformed body throws JSONException to the caller.
   */
  public String setLoggingOptions(String json) throws JSONException {
    LoggerConfig loggerConfig = CONFIG_SERIALIZER.fromJson(new JSONObject(json));
    SettingsSource settingsSource = cfsCfgMaster.g.getSettingsSource();
    return settingsSource.toJson(loggerConfig).toString();
  }

  /**
   * Collects the log files that fall inside a whole-day date range and registers them as one zip
   * download, returning the download path or an error.
   */
  public String requestLogfileDownload(String json) throws JSONException, ParseException {
    JSONObject jsonObject = new JSONObject(json);

    // Cover the whole start and stop days.
    String startDate = jsonObject.getString("startdate") + " 00:00:00";
    String stopDate = jsonObject.getString("stopdate") + " 23:59:59";

    // Dates must arrive in the form "MMM dd, yyyy" with English month names; the appended times
    // make start the first second of the start day and stop the last second of the stop day, both
    // in the JVM's default zone.
    final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
    Long start = sdf.parse(startDate).getTime();
    Long stop = sdf.parse(stopDate).getTime();

    JSONObject result = new JSONObject();
    List<LogfileImportData> logfileList;
    // In cloud mode the files come only from the configuration aliased cloudconfig_ plus this
    // device's serial number; otherwise every configuration's files in the time frame are
    // included.
    if (cfsCfgMaster.g.isCloudMode()) {
      xmlLogfiles logfiles = cfsCfgMaster.xmgr.getConfigFromAlias("cloudconfig_" + getIdent().getSerialNumber());
      if (logfiles == null) {
        result.put("error", "Invalid log file configuration " + getIdent().getSerialNumber());
        return result.toString();
      }

      logfileList = cfsCfgMaster.xmgr.getLogsForTimeframe(logfiles.uidGet(), start, stop);
    } else {
      logfileList = cfsCfgMaster.xmgr.getLogsForTimeframe(start, stop);
    }

    if (logfileList.isEmpty()) {
      result.put("error", "No log files found for given time frame");
    } else {
      DownloadRequest downloadRequest = new DownloadRequest(getIdent());

      // Every matching file's full path goes into the one request, so the zip contains all of
      // them.
      logfileList.stream().forEach(l -> downloadRequest.filesAdd(l.getFullPath()));

      // The user field is optional and only recorded on the request when present.
      if (jsonObject.has("user")) {
        downloadRequest.userSet(jsonObject.getString("user"));
      }
      String downloadKey = ZipDownloadServlet.downloadManager.addRequest(downloadRequest);
      // The key returned by the download manager becomes the zip's path, as /<key>.zip.
      result.put("path", "/" + downloadKey + ".zip");
      result.put("success", true);
    }
    return result.toString();
  }

  /**
   * Lists the regular files in a directory whose names match the glob; subdirectories are skipped.
   * A missing or unreadable directory throws IOException, which callers turn into an error
   * message.
   */
  private List<Path> getMatchingFileListing(String path, String filenameFilter) throws IOException {
    final List<Path> paths = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(path), filenameFilter)) {
      for (Path entry : stream) {
        if (!Files.isDirectory(entry)) {
          paths.add(entry);
        }
      }
    }
    return paths;
  }

  private AnalyzerJob createSyslogAnalyzeJob(JSONObject jsonObject) {
    // Protocol.valueOf throws IllegalArgumentException for an unknown porttype; startAnalyzeJob
    // catches that case and reports that the job could not start.
    AnalyzerJob job = new SyslogAnalyzerJob(Protocol.valueOf(jsonObject.getString("porttype")), jsonObject.getInt("portnumber"), jsonObject.optBoolean("ssl", false), jsonObject.optBoolean("compressed", false));
    // Owner defaults to N/A when no user is given; the other two factories do the same.
    job.setOwner(jsonObject.optString("user", "N/A"));
    return job;
  }

  private AnalyzerJob createDatabaseAnalyzeJob(JSONObject jsonObject) {
    // Missing numeric or string fields fall back to optInt and optString defaults, while a missing
    // database becomes null rather than an empty string.
    AnalyzerJob job = new DatabaseAnalyzerJob(DatabaseAnalyzerJob.JobSettings.builder()
            .setConfigName(jsonObject.optString("type"))
            .setServer(jsonObject.optString("server"))
            .setPort(jsonObject.optInt("port"))
            .setTable(jsonObject.optString("database", null))
            .setUsername(jsonObject.optString("username"))
            .setPassword(jsonObject.optString("password"))
            .build());
    job.setOwner(jsonObject.optString("user", "N/A"));
    return job;
  }

  /**
   * Builds a file-based analysis job for one existing file taken from the directory listing; when
   * no file can be picked, an error text is passed in place of a path so the job itself reports
   * the problem.
   */
  private AnalyzerJob createDirectoryAnalyzeJob(JSONObject jsonObject) {
    final String mName = "createDirectoryAnalyzeJob";
    // Retrieve all files that already exist.
    String logfile;
    try {
      List<Path> entries = getMatchingFileListing(jsonObject.optString("path"), jsonObject.optString("filenamefilter", "*"));
      if (!entries.isEmpty()) {
        // A single match is used directly; with several matches an index is chosen at random, so
        // repeated analyses of the same directory may sample different files.
        logfile = entries.get(entries.size() == 1 ? 0 : Math.abs(new Random().nextInt(entries.size()-1))).toString();
      } else {
        logfile = "ERROR: No matching files found.";
      }
    } catch (IOException e) {
      if (DiagnosticLog.get().isErrorEnabled()) {
        DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, String.format("ERROR: Unable to find file to analyze in directory %s. %s", jsonObject.opt("path"), e));
      }
      logfile = "ERROR: Exception when looking for file." + e;
    }

    AnalyzerJob job = new LogAnalyzerJob(logfile);
    job.setOwner(jsonObject.optString("user", "N/A"));
    return job;
  }

  /**
   * Picks the job kind from which key the request has: porttype means a syslog listener, server
   * means a database, and anything else is treated as a directory scan. porttype is checked first,
   * so a request with both keys becomes a syslog job.
   */
  private AnalyzerJob createAnalyzeJob(final String json) {
    JSONObject jSonObject = new JSONObject(json);
    AnalyzerJob job;
    if (jSonObject.has("porttype")) {
      job = createSyslogAnalyzeJob(jSonObject);
    } else if (jSonObject.has("server")) {
      job = createDatabaseAnalyzeJob(jSonObject);
    } else {
      job = createDirectoryAnalyzeJob(jSonObject);
    }
    return job;
  }

  /**
   * Runs one AnalyzerJob on its own thread and records its lifecycle in three flags that the
   * polling methods read; the flags only move from false to true.
   */
  private static class AnalyzeJobRunnable implements Runnable {

    private final AnalyzerJob job;
    private boolean started = false;
    private boolean completed = false;
    private boolean canceled = false;

    public AnalyzeJobRunnable(AnalyzerJob job) {
      this.job = job;
    }

    @Override
    public void run() {
      started = true;
      // Any Throwable from the job is logged rather than rethrown, so the thread ends quietly and
      // the job's state is still read from the flags.
      try {
        job.performJob();
      } catch (Throwable e) {
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error("AnalyzeJobRunnable", "run", String.format("ERROR: Uncaught exception while running analyze job. %s", e));
          DiagnosticLog.get().exception("AnalyzeJobRunnable", "run", e);
        }
      } finally {
        // Set in finally so a job that throws is still reported as complete by checkAnalyzerJob.
        completed = true;
      }
    }

    public AnalyzerJob getJob() {
      return job;
    }

    /**
     * Cancels at most once, and not after completion, so job.cancelJob is never called twice or on
     * a finished job.
     */
    public void cancelJob() {
      if (!canceled && !completed) {
        canceled = true;
        job.cancelJob();
      }
    }

    public boolean isStarted() {
      return started;
    }

    public boolean isCompleted() {
      return completed;
    }

    public boolean isCanceled() {
      return canceled;
    }
  }

  /**
   * Creates the job from the request, stores it under a fresh UUID before starting its thread so a
   * poll with that id can never miss it, and returns the id.
   */
  public String startAnalyzeJob(final String json) {
    JSONObject jSonObject = new JSONObject();

    try {
      AnalyzeJobRunnable runnable = new AnalyzeJobRunnable(createAnalyzeJob(json));

      final String id = UUID.randomUUID().toString();
      ANALYZER_RUNNABLE_MAP.put(id, runnable);

      new Thread(runnable).start();

      jSonObject.put("id", id);
      jSonObject.put("success", true);
    } catch (IllegalArgumentException e) {
      jSonObject.put("error", "Unable to start job.");
      jSonObject.put("exception", e);
    }

    return jSonObject.toString();
  }

  /**
   * Reports a job's progress. Once cancelled or finished it sends only complete true; while
   * running it adds the configuration currently being tried (or an empty string), the current
   * position and the total count.
   */
  public String checkAnalyzerJob(String id) {
    JSONObject jSonObject = new JSONObject();
    jSonObject.put("id", id);
    AnalyzeJobRunnable runnable = ANALYZER_RUNNABLE_MAP.get(id);
    if (runnable == null) {
      // Runnable was removed or never existed.
      jSonObject.put("error", "Log analyze job " + id + " not found.");
    } else {
      if (runnable.isCanceled() || runnable.isCompleted()) {
        jSonObject.put("complete", true);
      } else {
        jSonObject.put("complete", false);

        final AnalyzerJob job = runnable.getJob();

        jSonObject.put("currtype", job.getConfiguration().isPresent() ? job.getConfiguration().get().configNameGet() : "");
        jSonObject.put("currpos", job.getProgress());
        jSonObject.put("totalcount", job.getTotal());
      }
      jSonObject.put("success", true);
    }
    return jSonObject.toString();
  }

  /**
   * Lists every configuration name the finished job matched, including alternate names, sorted
   * case-insensitively. A cancelled job contributes no names.
   */
  public String getAnalyzeResults(final String id) {
    JSONObject jsonObj = new JSONObject();

    AnalyzeJobRunnable runnable = ANALYZER_RUNNABLE_MAP.get(id);
    if (runnable == null) {
      jsonObj.put("error", "Log analyze job " + id + " not found.");
    } else {
      final AnalyzerJob job = runnable.getJob();
      final JSONArray jsonArray = new JSONArray();
      if (!runnable.isCanceled()) {
        job.getResults().stream().flatMap(results -> {
          List<String> names = new ArrayList<>();
          names.addAll(results.getConfiguration().alternateConfigNamesGet());
          names.add(results.getConfiguration().configNameGet());
          return names.stream();
        }).sorted(String.CASE_INSENSITIVE_ORDER).forEachOrdered(s -> jsonArray.put(s));
      }
      // The full list of non-database configurations is built every time so it can be offered
      // alongside, or instead of, the matches.
      JSONObject fullList = new JSONObject(getNonDatabaseLogfileConfigs());

      // With no matches the reply is the full list itself with nomatch set and fulllist as an
      // empty object; with matches, configs holds the matched names and fulllist holds the full
      // list's array.
      if (jsonArray.length() == 0) {
        jsonObj = fullList;
        jsonObj.put("nomatch", true);
        jsonObj.put("fulllist", new JSONObject());
      } else {
        jsonObj.put("configs", jsonArray);
        jsonObj.put("fulllist", fullList.getJSONArray("configs"));
      }
      jsonObj.put("id", id);
      jsonObj.put("success", true);
    }
    return jsonObj.toString();
  }

  /**
   * Returns the detailed result for one matched configuration. The name is first resolved through
   * LogConfigurationEngine to its canonical configuration name, then compared case-insensitively
   * with each result, so an alternate name from the listing finds the same result.
   */
  public String getAnalyzeResults(final String id, final String name) {
    JSONObject jsonObj = new JSONObject();

    AnalyzeJobRunnable runnable = ANALYZER_RUNNABLE_MAP.get(id);
    if (runnable == null) {
      jsonObj.put("error", "Log analyze job " + id + " not found.");
    } else {
      final AnalyzerJob job = runnable.getJob();
      final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yy hh:mm:ss a");
      // Translate name into the real string.
      final String configName = LogConfigurationEngine.getInstance().getConfiguration(name).configNameGet();
      // Find the named group -- there should only be one.
      Optional<LogfileJobTarget> group = job.getResults().stream().filter(results -> results.getConfiguration().configNameGet().equalsIgnoreCase(configName)).findAny();
      // ReportJsonConverter produces an empty object when no result matched, so the reply still
      // carries id and success.
      JSONObject toJsonOrEmpty = new ReportJsonConverter(formatter).toJsonOrEmpty(group);
      toJsonOrEmpty.put("id", id);
      toJsonOrEmpty.put("success", true);
      return toJsonOrEmpty.toString();
    }
    return jsonObj.toString();
  }

  /**
   * Cancelling a finished job is accepted and answered with success without doing anything;
   * cancelling twice is reported as an error.
   */
  public String cancelAnalyzerJob(String id) {
    JSONObject jsonObj = new JSONObject();

    AnalyzeJobRunnable runnable = ANALYZER_RUNNABLE_MAP.get(id);
    if (runnable == null) {
      // Runnable was removed or never existed.
      jsonObj.put("error", "Log analyze job " + id + " not found.");
    } else if (runnable.isCanceled()) {
      jsonObj.put("error", "Job was already cancelled.");
    } else {
      // The job stays in the map so that the caller can still see that it was cancelled.
      if (!runnable.isCompleted()) {
        runnable.cancelJob();
      }
      jsonObj.put("success", true);
    }
    return jsonObj.toString();
  }

  /**
   * The entry is removed from the map before its state is checked, so the reply for an already
   * cancelled job is an error but the job is gone either way. A still-running job is cancelled as
   * it is removed.
   */
  public String removeAnalyzerJob(String id) {
    JSONObject jsonObj = new JSONObject();

    AnalyzeJobRunnable runnable = ANALYZER_RUNNABLE_MAP.remove(id);
    if (runnable == null) {
      // Runnable was removed or never existed.
      jsonObj.put("error", "Log analyze job " + id + " not found.");
    } else if (runnable.isCanceled()) {
      jsonObj.put("error", "Job was already cancelled.");
    } else {
      if (!runnable.isCompleted()) {
        runnable.cancelJob();
      }
      jsonObj.put("success", true);
    }
    return jsonObj.toString();
  }

  /**
   * Lightweight view of one configuration for the selection lists; isRemote and isDefault start
   * false and are set by the listing methods before toJson is called.
   */
  private static class LogfileConfig {

    private final String alias;
    private final String uid;
    private final String type;
    private boolean isRemote;
    private boolean isDefault;

    public LogfileConfig(final String alias, final String uid, final String type) {
      this.alias = alias;
      this.uid = uid;
      this.type = type;
    }

    public LogfileConfig(xmlLogfiles config) {
      this.alias = config.aliasGet();
      this.uid = config.uidGet();
      this.type = config.typeOfProxyGet();
    }

    public void setRemote(boolean remote) {
      isRemote = remote;
    }

    public void setDefault(boolean def) {
      isDefault = def;
    }

    /**
     * default is written only when true, so clients see it on at most the entries a listing method
     * marked.
     */
    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      json.put("uid", this.uid);
      json.put("alias", this.alias);
      json.put("remote", this.isRemote);
      if (isDefault) {
        json.put("default", true);
      }
      return json;
    }
  }

  /**
   * Controls whether a listing prepends a synthetic "all" entry, and whether it counts all
   * configurations or only local ones when deciding.
   */
  private static enum AllLogfileConfigurationOption {
    OFF,     // Do not include "All" entry.
    LOCAL,   // Include "All" local entry for local configs.
    FULL;    // Include "All" entry for all log configs.
  }

  /**
   * With advanced features only syslog-enabled configurations are listed, with a full "All" entry;
   * without them every configuration is listed and no "All" entry is added.
   */
  public String getRtmLogfileConfigurations() throws JSONException {
    if (cfsCfgMaster.g.hasAdvancedFeatures()) {
      return getLogfileConfigurations(AllLogfileConfigurationOption.FULL, xmlLogfiles::isSyslogEnabled);
    }
    return getLogfileConfigurations(AllLogfileConfigurationOption.OFF, s -> true);
  }

  public String getDashboardLogfileConfigurations() throws JSONException {
    return getLogfileConfigurations(AllLogfileConfigurationOption.LOCAL, s -> true);
  }

  public String getReportingLogfileConfigurations() throws JSONException {
    return getLogfileConfigurations(AllLogfileConfigurationOption.FULL, s -> true);
  }

  /**
   * For the alias "all" it returns every configuration of the log source that passes the
   * predicate, sorted by alias ignoring case, with isRemote set from the log source's key lookup.
   * For any other alias it returns just that one configuration and does not apply the predicate.
   */
  private List<LogfileConfig> getLogfileConfigs(final String alias, final Predicate<xmlLogfiles> predicate) {
    final List<LogfileConfig> configList;
    if ("all".equalsIgnoreCase(alias)) {
      configList = ServiceLocator.getLogSource(getIdent()).getLogfiles().stream()
              .filter(predicate)
              .sorted((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.aliasGet(), o2.aliasGet()))
              .map(ll -> {
                        LogfileConfig logfileConfig = new LogfileConfig(ll);
                        logfileConfig.isRemote = ServiceLocator.getLogSource(getIdent()).hasKey(ll.uidGet());
                        return logfileConfig;
                      }
              ).collect(Collectors.toList());
    } else {
      configList = new ArrayList<>(1);
      configList.add(new LogfileConfig(ServiceLocator.getLogSource(getIdent()).getLogfile(alias)));
    }
    return configList;
  }

  /**
   * Builds the selection list for the current log source name. The synthetic "all" entry is added
   * only when the counted configurations exceed one, and it is then the default; otherwise every
   * local entry is marked default.
   */
  private String getLogfileConfigurations(AllLogfileConfigurationOption allConfigOption, Predicate<xmlLogfiles> predicate) throws JSONException {
    JSONObject logfileConfigObject = new JSONObject();

    final List<LogfileConfig> logfileList = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(), predicate);

    boolean hasRemote = logfileList.stream().filter(l -> l.isRemote).findAny().isPresent();
    long localCount = logfileList.stream().filter(l -> !l.isRemote).count();
    // Example: FULL with three configurations counts 3, LOCAL with two local and one remote counts
    // 2, and OFF always counts 0, so the first two show an "All" entry and OFF never does.
    long configCount = allConfigOption == AllLogfileConfigurationOption.OFF ? 0 : (allConfigOption == AllLogfileConfigurationOption.LOCAL ? localCount : logfileList.size());
    // Place an "ALL" option to the array if more than one.
    boolean showBatchOption = allConfigOption != AllLogfileConfigurationOption.OFF && configCount > 1;

    JSONArray jsonArray = new JSONArray();

    if (showBatchOption) {
      // When remote configurations exist and only local ones are counted, the entry is labelled
      // All Local so users know the remote ones are not included.
      LogfileConfig logfileConfig = new LogfileConfig(hasRemote && allConfigOption == AllLogfileConfigurationOption.LOCAL ? "All Local" : "All", "all", "");
      logfileConfig.setDefault(true);
      jsonArray.put(logfileConfig.toJson());
    }

    logfileList.stream().forEachOrdered(logfile -> {
      // The remote flag is recomputed here because the single-alias path in getLogfileConfigs
      // leaves it false.
      logfile.setRemote(ServiceLocator.getLogSource(getIdent()).hasKey(logfile.uid));
      if (!showBatchOption) {
        // Without an "All" entry, local entries are marked as default.
        if (!logfile.isRemote) {
          logfile.isDefault = true;
        }
      }
      jsonArray.put(logfile.toJson());
    });

    logfileConfigObject.put("configs", jsonArray);
    logfileConfigObject.put("success", true);
    return logfileConfigObject.toString();
  }

  /**
   * Lists the configurations whose type contains the matched text, ignoring case. Restricted
   * identities and systems without advanced features get an empty list that still reports success.
   */
  public String getDashboardPaloAltoTrafficLogfileConfigurations() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    if (!getIdent().isRestricted()) {
      if (cfsCfgMaster.g.hasAdvancedFeatures()) {
        List<LogfileConfig> logfiles = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(),
                // Match any logfiles with Palo Alto in the name.
                logfile -> logfile.typeOfProxyGet().toLowerCase(Locale.getDefault()).contains("palo alto")).stream()
                .collect(Collectors.toList());

        // A synthetic "all" entry, marked default, is added only when there are at least two
        // matches.
        if (logfiles.size()>1) {
          final LogfileConfig config = new LogfileConfig("All Palo Alto","all","");
          config.setDefault(true);
          jsonArray.put(config.toJson());
        }

        logfiles.stream().map(LogfileConfig::toJson).forEachOrdered(jsonArray::put);

      }
    }
    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Same shape as the other dashboard lists, selecting configurations that report isVpnConfig.
   */
  public String getDashboardVpnLogfileConfigurations() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    if (!getIdent().isRestricted()) {
      if (cfsCfgMaster.g.hasAdvancedFeatures()) {
        List<LogfileConfig> logfiles = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(),
                logfile -> logfile.isVpnConfig()).stream()
                .collect(Collectors.toList());
        if (logfiles.size() > 1) {
          final LogfileConfig config = new LogfileConfig("All Vpn Configs", "all", "");
          config.setDefault(true);
          jsonArray.put(config.toJson());
        }
        logfiles.stream().map(LogfileConfig::toJson).forEachOrdered(jsonArray::put);
      }
    }
    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Same shape as the other dashboard lists, selecting configurations that report isO365.
   */
  public String getDashboardO365LogfileConfigurations() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    if (!getIdent().isRestricted()) {
      if (cfsCfgMaster.g.hasAdvancedFeatures()) {
        List<LogfileConfig> logfiles = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(),
                logfile -> logfile.isO365()).stream()
                .collect(Collectors.toList());
        if (logfiles.size() > 1) {
          final LogfileConfig config = new LogfileConfig("All Office365 Configs", "all", "");
          config.setDefault(true);
          jsonArray.put(config.toJson());
        }
        logfiles.stream().map(LogfileConfig::toJson).forEachOrdered(jsonArray::put);
      }
    }
    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Here the type must equal the literal exactly, including case, unlike the contains test of the
   * other firewall list.
   */
  public String getDashboardFortigateLogfileConfigurations() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    if (!getIdent().isRestricted()) {
      if (cfsCfgMaster.g.hasAdvancedFeatures()) {
        List<LogfileConfig> logfiles = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(),
            logfile -> logfile.typeOfProxyGet().equals("FortiGate")).stream()
            .collect(Collectors.toList());
        if (logfiles.size() > 1) {
          final LogfileConfig config = new LogfileConfig("All FortiGate", "all", "");
          config.setDefault(true);
          jsonArray.put(config.toJson());
        }
        logfiles.stream().map(LogfileConfig::toJson).forEachOrdered(jsonArray::put);
      }
    }
    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Same filtering as the other dashboard lists but never adds an "all" entry, even when several
   * configurations match.
   */
  public String getDashboardDefenderLogfileConfigurations() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    if (!getIdent().isRestricted()) {
      if (cfsCfgMaster.g.hasAdvancedFeatures()) {
        List<LogfileConfig> logfiles = getLogfileConfigs(ServiceLocator.getLogSource(getIdent()).getName(),
            logfile -> logfile.isMDefender()).stream()
            .collect(Collectors.toList());
        logfiles.stream().map(LogfileConfig::toJson).forEachOrdered(jsonArray::put);
      }
    }
    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Shorthand for the full description of all syslog listeners.
   */
  public String getSyslogInformation() {
    return getSyslogInformation("all");
  }

  /**
   * The alias should be "all" for all configs, or the explicitly configured alias.
   *
   * @param alias "all" or the alias of a single config
   * @return A json array with the syslog information.
   */
  public String getSyslogInformation(final String alias) {
    // For "all" the forwarder's own description string is returned as is; a single alias is
    // wrapped in a one-element array so both cases give the client a JSON array.
    String jsonArray;
    if ("all".equalsIgnoreCase(alias)) {
      jsonArray = ServiceLocator.getSyslogForwarder(getIdent()).describe();
    } else {
      JSONArray array = new JSONArray();
      array.put(ServiceLocator.getSyslogForwarder(getIdent()).resolveAddress(alias));
      jsonArray = array.toString();
    }
    return jsonArray;
  }

  /**
   * Plain monitor on an unencrypted, uncompressed port, with no capture file.
   */
  public String startSyslogMonitor(final String portType, final int port) throws JSONException {
    return startSyslogMonitor(portType, port, false, false, false);
  }

  /**
   * Opens a temporary listener on the port and returns an id for checking, stopping and removing
   * it. The recent-message monitor is always registered; a capture additionally streams every
   * message to a gzip file in the user files directory.
   */
  public String startSyslogMonitor(final String portType, final int port, final boolean isCapture, final boolean tls, final boolean compressed) throws JSONException {
    JSONObject json = new JSONObject();
    try {
      final String id = UUID.randomUUID().toString();
      // Keep the 10 most recent messages in-memory.
      RecentMessageMonitor monitor = new RecentMessageMonitor(10);
      ServiceLocator.getSyslogForwarder(getIdent()).open(Protocol.valueOf(portType), port, tls, compressed, monitor, PortEvent.PortEventType.CONFIG_ATTEMPT);
      // The monitor is stored before the capture branch, so if opening the capture fails the id is
      // not returned but the monitor stays in the map.
      SYSLOG_MONITOR_MAP.put(id, monitor);

      if (isCapture) {
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The capture file name includes today's date, so two captures on the same day share a
        // file.
        final Path capture = Paths.get(utilProductPaths.getMyFilesDirectory(), String.format("syslogCapture_%s.txt.gz", LocalDateTime.now().format(dateTimeFormatter)));

        // Deleting first means a new capture starts with an empty file instead of appending to an
        // earlier run.
        Files.deleteIfExists(capture);

        SyslogCompressedStreamAction syslogHandler = new SyslogCompressedStreamAction(new SyslogCompressedStreamAction.StreamSource() {

          @Override
          public OutputStream getOutputStream() throws IOException {
            return Files.newOutputStream(capture);
          }

          @Override
          public String getName() {
            return capture.toString();
          }
        });

        // Register to reset the port if the capture limit is reached.
        syslogHandler.setLimitListener(() -> stopSyslogMonitor(id));
        ServiceLocator.getSyslogForwarder(getIdent()).open(Protocol.valueOf(portType), port, tls, compressed, syslogHandler, PortEvent.PortEventType.CONFIG_ATTEMPT);
        SYSLOG_MONITOR_MAP.put(id, syslogHandler);
      }
      json.put("id", id);
      json.put("success", true);
    } catch (SyslogRuntimeException | IOException e) {
      json.put("error", String.format("ERROR: Unable to create syslog server of %s:%d. %s", portType, port, e));
    }
    return json.toString();
  }

  /**
   * Detaches each consumer under the id from the forwarder and resets it, but leaves them in the
   * map so checkSyslogMonitor and uploadSyslogCapture can still read the messages and the capture.
   * A reply can hold both success and error if only some consumers fail.
   */
  public String stopSyslogMonitor(final String id) throws JSONException {
    JSONObject json = new JSONObject();
    List<FilteringSyslogEventConsumer> monitorList = SYSLOG_MONITOR_MAP.get(id);
    if (monitorList == null) {
      json.put("error", String.format("Job %s not found.", id));
    } else {
      monitorList.forEach(monitor -> {
        try {
          ServiceLocator.getSyslogForwarder(getIdent()).accepts(monitor, PortEvent.PortEventType.CONFIG_ATTEMPT);
          monitor.reset();
          json.put("success", true);
        } catch (IOException ex) {
          json.put("error", String.format("ERROR: Unable to stop syslog server for %s. %s", monitor.toString(), ex));
        }
      });
    }

    return json.toString();
  }

  /**
   * Detaches and resets every consumer like stopSyslogMonitor, then drops the id and deletes any
   * capture file, whose path is taken from the writer's getStatus.
   */
  public String removeSyslogMonitor(final String id) throws JSONException {
    JSONObject json = new JSONObject();

    List<FilteringSyslogEventConsumer> monitorList = SYSLOG_MONITOR_MAP.removeAll(id);
    if (monitorList == null) {
      json.put("error", String.format("Job %s not found.", id));
    } else {
      monitorList.forEach(monitor -> {
        try {
          ServiceLocator.getSyslogForwarder(getIdent()).accepts(monitor, PortEvent.PortEventType.CONFIG_ATTEMPT);
          monitor.reset();
          // Remove the capture file, if there is one.
          if (monitor instanceof SyslogCompressedStreamAction) {
            Files.deleteIfExists(Paths.get(((SyslogCompressedStreamAction) monitor).getStatus()));
          }
          json.put("success", true);
        } catch (IOException ex) {
          json.put("error", String.format("ERROR: Unable to stop syslog server for %s. %s", monitor.toString(), ex));
        }
      });
    }

    return json.toString();
  }

  /**
   * Combines the recent messages from every monitor, the received count and last-logged time from
   * the first consumer's stats, and complete, which becomes true once any capture writer has
   * reached its limit.
   */
  public String checkSyslogMonitor(final String id) {
    JSONObject json = new JSONObject();
    json.put("id", id);

    final List<FilteringSyslogEventConsumer> monitorList = SYSLOG_MONITOR_MAP.get(id);
    if (monitorList == null || monitorList.isEmpty()) {
      json.put("error", String.format("Job %s not found", id));
    } else {
      // Flatten all the messages and stats
      final JSONArray msgArray = new JSONArray();
      monitorList.stream().filter(m -> m instanceof RecentMessageMonitor).flatMap(m -> ((RecentMessageMonitor) m).getMessages().stream()).forEachOrdered(msgArray::put);
      json.put("messages", msgArray);

      JSONObject statsObject = new JSONObject();
      // If no consumer reports stats, stats is sent as an empty object.
      monitorList.stream().map(m -> m.getStats()).findAny().ifPresent(s -> {
        statsObject.put("count", s.getReceivedCount());
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
        statsObject.put("lastLoggedTime", s.getLastLoggedTime().format(dateTimeFormatter));
      });
      json.put("stats", statsObject);

      json.put("complete", monitorList.stream()
              .filter(m -> m instanceof SyslogCompressedStreamAction)
              .map(m -> (SyslogCompressedStreamAction) m)
              .anyMatch(SyslogCompressedStreamAction::isLimitReached));
      json.put("success", true);
    }
    return json.toString();
  }

  /**
   * Text for details.txt in the support bundle; the deviceversion line carries the vendor
   * argument, followed by the customer company, serial number and administrator address.
   */
  private String getSyslogCaptureDetails(final String deviceName, final String vendor, final String name, final String email) {
    StringBuilder sHtml = new StringBuilder();
    sHtml.append("devicename: ").append(deviceName).append("\n");
    sHtml.append("deviceversion: ").append(vendor).append("\n");
    sHtml.append("contactname: ").append(name).append("\n");
    sHtml.append("contactemail: ").append(email).append("\n\n");
    sHtml.append("company: ").append(ServiceLocator.getDataValue(DeviceAddress.getNullAddress(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME")).append("\n");
    sHtml.append("serial: ").append(CfsData.cfsConfig.serialNumberGet()).append("\n");
    sHtml.append("admin: ").append(CfsData.cfsConfig.emailAddressAdministratorToGet()).append("\n");
    return sHtml.toString();
  }

  /**
   * Zips the capture file for the id together with details.txt and starts a support upload on a
   * new thread. Each missing prerequisite gives its own error: unknown id, no capture writer, no
   * file on disk, or an empty file.
   */
  public String uploadSyslogCapture(String json) {
    JSONObject jsonResult = new JSONObject();
    JSONObject jsonObject = new JSONObject(json);
    final String id = jsonObject.getString("id");
    jsonResult.put("id", id);

    List<FilteringSyslogEventConsumer> monitorList = SYSLOG_MONITOR_MAP.get(id);
    if (monitorList == null || monitorList.isEmpty()) {
      jsonResult.put("error", String.format("Job %s not found", id));
    } else {
      Optional<Path> first = monitorList.stream().filter(m -> m instanceof SyslogCompressedStreamAction).map(m -> Paths.get(((SyslogCompressedStreamAction) m).getStatus())).findAny();
      if (!first.isPresent()) {
        jsonResult.put("error", String.format("Captured file for job %s not found", id));
      } else {
        Path capture = first.get();
        if (!Files.exists(capture)) {
          jsonResult.put("error", String.format("Captured file %s for job %s does not exist", capture, id));
        } else {
          try {
            if (Files.size(capture) <= 0) {
              jsonResult.put("error", String.format("Captured file %s for job %s is empty", capture, id));
            } else {
              // The zip is created in the user files directory with a unique temporary name, and
              // its path is returned as localfiles.
              Path temp = Files.createTempFile(Paths.get(utilProductPaths.getMyFilesDirectory()), "syslogcapture", ".zip");
              jsonResult.put("localfiles", temp);

              try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(temp))) {

                if (Files.exists(capture)) {
                  ZipEntry e = new ZipEntry(capture.getFileName().toString());
                  zipOutputStream.putNextEntry(e);

                  // The capture is copied in 2048-byte chunks; read returns -1 at the end of the
                  // file, which ends the loop.
                  try (InputStream fileInputStream = Files.newInputStream(capture)) {
                    byte[] bytes = new byte[2048];
                    int length;
                    while ((length = fileInputStream.read(bytes)) != -1) {
                      zipOutputStream.write(bytes, 0, length);
                    }
                  }
                }

                ZipEntry e = new ZipEntry("details.txt");
                zipOutputStream.putNextEntry(e);

                zipOutputStream.write(getSyslogCaptureDetails(jsonObject.optString("devicename"), jsonObject.optString("deviceversion"), jsonObject.optString("name"), jsonObject.optString("email")).getBytes(StandardCharsets.UTF_8));
                // finish completes the zip before the uploader reads it; the try block then closes
                // the stream.
                zipOutputStream.finish();
              }

              final SupportUploader uploader = new SupportUploader(CfsData.cfsConfig.serialNumberGet(), true);
              uploader.setLocalPath(temp.toString());
              // The upload runs on its own thread, so the download link is returned before the
              // upload finishes.
              new Thread(uploader).start();

              jsonResult.put("downloadlink", uploader.getDownloadUrl());
              jsonResult.put("success", true);
            }
          } catch (IOException e) {
            jsonResult.put("error", String.format("ERROR: Bundling and uploading captured file %s for job %s. %s", capture, id, e));
            jsonResult.put("trace", DiagnosticLog.stackTraceOf(e));
          }
        }
      }
    }
    return jsonResult.toString();
  }

  /**
   * Lists the names of regular files in a directory matching a glob; a null or empty filter is
   * replaced by * so every file is listed.
   */
  public String checkDirectoryContents(final String path, final String filenameFilter) {
    JSONObject json = new JSONObject();
    json.put("path", path);
    final String filter = filenameFilter != null && !filenameFilter.isEmpty() ? filenameFilter : "*";
    json.put("filenamefilter", filter);
    JSONArray jsonArray = new JSONArray();
    try {
      getMatchingFileListing(path, filter).stream().forEach(f -> jsonArray.put(f.getFileName()));
      json.put("files", jsonArray);
      json.put("success", true);
    } catch (IOException e) {
      json.put("error", "Unable to look up contents. " + e);
    }
    return json.toString();
  }

  /**
   * Runs the database job on the calling thread, so the reply waits for the check to finish.
   */
  public String checkDatabaseConfig(final String json) {
    JSONObject jSonObject = new JSONObject();

    AnalyzerJob job = createDatabaseAnalyzeJob(new JSONObject(json));
    if (job.performJob()) {
      jSonObject.put("success", true);
    } else {
      jSonObject.put("error", "Unable to check database");
      // Check if there are any log configs with an exception.
      Optional<? extends LogfileJobTarget> first = job.getResults().stream().findAny();
      // When a result exists, its cause message replaces the generic error text.
      first.ifPresent(r -> jSonObject.put("error", r.getCurrentPosition().getCause().getMessage()));
    }
    return jSonObject.toString();
  }

  /**
   * Retrieve the list of all available log configs (excluding database configs).
   *
   * @return A sorted json list of file configs.
   */
  public String getNonDatabaseLogfileConfigs() {
    JSONObject json = new JSONObject();

    JSONArray jsonArray = new JSONArray();
    LogConfigurationEngine.getInstance().getConfigurationNames().stream()
            .filter(config -> !(LogConfigurationEngine.getInstance().getConfiguration(config) instanceof DatabaseConfiguration))
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .forEachOrdered(jsonArray::put);

    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Returns only database configurations, sorted by name ignoring case, each with its help link
   * and default connection values.
   */
  public String getDatabaseLogfileConfigs() {
    JSONObject json = new JSONObject();

    JSONArray jsonArray = new JSONArray();
    LogConfigurationEngine.getInstance().getConfigurationNames().stream().sorted(String.CASE_INSENSITIVE_ORDER).forEachOrdered(s -> {
      final wc.reporter.parser.LogfileConfiguration logCfg = LogConfigurationEngine.getInstance().getConfiguration(s);
      if (logCfg instanceof DatabaseConfiguration) {
        DatabaseConfiguration databaseConfiguration = (DatabaseConfiguration) logCfg;
        JSONObject jSonObject = new JSONObject();
        jSonObject.put("name", s);
        jSonObject.put("helpurl", databaseConfiguration.helpUrlGet());
        jSonObject.put("defaults", getDefaultDbConfigValues(databaseConfiguration));
        jsonArray.put(jSonObject);
      }
    });

    json.put("configs", jsonArray);
    json.put("success", true);
    return json.toString();
  }

  /**
   * Adds only the defaults the configuration defines; a port of -1 counts as no default.
   */
  private JSONObject getDefaultDbConfigValues(final DatabaseConfiguration configuration) {
    JSONObject json = new JSONObject();
    if (configuration.defaultDatabaseGet() != null) {
      json.put("database", configuration.defaultDatabaseGet());
    }
    if (configuration.defaultPathGet() != null) {
      json.put("server", configuration.defaultPathGet());
    }
    if (configuration.defaultUsernameGet() != null) {
      json.put("username", configuration.defaultUsernameGet());
    }
    if (configuration.defaultPortGet() != -1) {
      json.put("port", configuration.defaultPortGet());
    }

    // Always blank out the password.
    json.put("password", "EMPTY");
    return json;
  }

  /**
   * Retrieve the configured log configs for the current alias (including database configs).
   *
   * @return A json list of configs.
   */
  public String getLogfileConfigurations() {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();

    String currentNetwork = ServiceLocator.getLogSource(getIdent()).getName();
    if (currentNetwork.equalsIgnoreCase("all")) {
      cfsCfgMaster.xmgr.getXmlLogfiles().forEach(config -> {
        JSONObject jSonObject = new JSONObject();
        jSonObject.put("uid", config.uidGet());
        jSonObject.put("alias", config.aliasGet());
        jsonArray.put(jSonObject);
      });
    } else {
      JSONObject jSonObject = new JSONObject();
      jSonObject.put("uid", cfsCfgMaster.xmgr.getUidFromAlias(currentNetwork));
      jSonObject.put("alias", currentNetwork);
      jsonArray.put(jSonObject);
    }

    json.put("configs", jsonArray);
    json.put("success", "true");
    return json.toString();
  }


  /**
   * Tears down and rebuilds the syslog listeners of every syslog-enabled configuration.
   * Unregistering comes first so the port is free before the rebuilt handlers open it; disabled
   * configurations are only unregistered.
   */
  public void reregisterSyslogHandlers() {
    final String mName = "reregisterSyslogHandlers";

    if (DiagnosticLog.get().isDebugEnabled()) {
      DiagnosticLog.get().debug(CURRENT_CLASS_NAME, mName, String.format("Re-initializing syslog handlers"));
    }

    ServiceLocator.getLogSource(getIdent()).getLogfiles().stream()
            .filter(xmlLogfiles::isSyslogEnabled)
            .forEach(s -> {
              unregisterSyslogHandlers(s.getSyslogHandlers(), PortEvent.PortEventType.CONFIG_CHANGE);
              if (s.isConfigEnabled()) {
                s.setSyslogHandlers();
                registerSyslogHandlers(s.syslogPortTypeGet(), s.syslogPortGet(), s.isSyslogSsl(), s.isSyslogCompressed(), s.getSyslogHandlers(), PortEvent.PortEventType.RE_OPEN);
              }
              if (DiagnosticLog.get().isDebugEnabled()) {
                DiagnosticLog.get().debug(CURRENT_CLASS_NAME, mName, String.format("Re-registered %s with type %s on port %d", s.aliasGet(), s.syslogPortTypeGet(), s.syslogPortGet()));
              }
            });
  }

  /**
   * Opens each handler on the port through the forwarder for DeviceAddress.fourSerial. A failure
   * is reported and logged for that handler only, and the remaining handlers are still opened.
   */
  private void registerSyslogHandlers(final Protocol protocol, final int port, final boolean isSsl, boolean isCompressed, final Collection<SyslogEventConsumer> handlerList, final PortEventType eventType) {
    final String mName = "registerSyslogHandlers";
    handlerList.stream().forEachOrdered(handler -> {
      try {
        ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).open(protocol, port, isSsl, isCompressed, handler, eventType);
      } catch (IOException ex) {
        String error = String.format("ERROR:unable to register syslog action \"%s\" on %s:%d. %s", handler.toString(), protocol, port, ex);
        ErrorReporter.get().reportError(CURRENT_CLASS_NAME, LogLevel2.SYSLOG, error);
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, error);
          DiagnosticLog.get().exception(CURRENT_CLASS_NAME, mName, ex);
        }
      }
    });
  }

  /**
   * Detaches and resets each handler through the same forwarder; failures are reported per handler
   * and do not stop the loop.
   */
  private void unregisterSyslogHandlers(final Collection<SyslogEventConsumer> handlerList, final PortEventType eventType) {
    String mName = "registerSyslogHandlers";
    handlerList.stream().forEach(handler -> {
      try {
        ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).accepts(handler, eventType);
        handler.reset();
      } catch (IOException ex) {
        String error = String.format("ERROR:unable to unregister syslog action \"%s\". %s", handler.toString(), ex);
        ErrorReporter.get().reportError(CURRENT_CLASS_NAME, LogLevel2.SYSLOG, error);
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, error);
          DiagnosticLog.get().exception(CURRENT_CLASS_NAME, mName, ex);
        }
      }
    });
  }

  /**
   * Writes the UDP buffer size into additional.params and reloads dynamic properties so it takes
   * effect.
   */
  private void updateSyslogUdpBufferSize(int bufferSize) {
    final String mName = "updateSyslogUdpBufferSize";
    // Save the buffer size to the additional.params file.

    Properties prop = new Properties();
    Path path = Paths.get(utilProductPaths.getRootDirectory(), "service", "additional.params");
    // Existing properties are loaded first so the file is rewritten with them plus the new key; if
    // that load fails the method returns, because writing now would drop the other settings.
    if (Files.exists(path)) {
      // Loading existing properties.
      try (FileInputStream input = new FileInputStream(path.toFile())) {
        prop.load(input);
      } catch (Exception e) {
        // If we can't merge the existing properties, don't do anything.
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, String.format("ERROR: Unable to load existing prop file (%s). Do not update buffer size. %s", path, e));
        }
        ErrorReporter.get().reportError("System", LogLevel2.SYSLOG, String.format("ERROR: Unable to load existing prop file (%s). Do not update buffer size to %d. %s", path, bufferSize, e));
        return;
      }
    }
    prop.setProperty("wc.syslog.udp.maxsize", Integer.toString(bufferSize));

    try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
      prop.store(fos, null);
      ErrorReporter.get().reportInfo("System", LogLevel2.SYSLOG, String.format("Updated syslog UDP buffer size to %d", bufferSize));
    } catch (Exception e) {
      // If the file can't be written, don't do anything.
      if (DiagnosticLog.get().isErrorEnabled()) {
        DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, String.format("ERROR: Unable to save prop file (%s). %s", path, e));
      }
      ErrorReporter.get().reportError("System", LogLevel2.SYSLOG, String.format("ERROR: Unable to save prop file (%s) with buffer size %d. %s", path, bufferSize, e));
    }

    // Update our current system.
    cfs.loadDynamicProperties();
  }

  /**
   * Creates a new configuration or replaces one from the posted JSON. The type picks the class,
   * shared options are applied, the alias is cleaned, and then a uid of -1 adds a new entry while
   * a real uid updates the existing one. Afterwards the file is written and copied to array
   * secondaries.
   */
  public String createLogfileConfiguration(final String json) {
    final String mName = "createLogfileConfiguration";
    JSONObject jSonObject = new JSONObject();

    JSONObject inputJson = new JSONObject(json);

    String type = inputJson.optString("type");
    if (type.isEmpty()) {
      jSonObject.put("error", "Log file type is empty.");
      return jSonObject.toString();
    }

    xmlLogfiles logfiles;
    if ("o365".equalsIgnoreCase(type)) {
      final xmlLogfilesO365 info = new xmlLogfilesO365();
      info.applicationIdSet(inputJson.optString("appid"));
      info.tenantIdSet(inputJson.optString("tenant.id"));
      info.tenantNameSet(inputJson.optString("tenant.name"));
      // A clientsecret in auth takes precedence; otherwise certificate, key and an optional
      // non-empty passphrase are stored.
      if (inputJson.has("auth")) {
        final JSONObject authJson = inputJson.getJSONObject("auth");
        if (authJson.has("clientsecret")) {
          info.clientSecretSet(authJson.getString("clientsecret"));
        } else {
          info.certificateSet(authJson.optString("cert"));
          info.certKeySet(authJson.optString("key"));
          final String passphrase = authJson.optString("passphrase");
          if (null != passphrase && !passphrase.isEmpty()) {
            info.certKeyPassphraseSet(passphrase);
          }
        }
      }
      logfiles = info;
    } else if ("mdefender".equalsIgnoreCase(type)) {
      // Same authentication handling as the o365 branch, with a client id in place of an
      // application id.
      final DefenderLogfiles info = new DefenderLogfiles();
      info.clientIdSet(inputJson.optString("clientid"));
      info.tenantIdSet(inputJson.optString("tenant.id"));
      if (inputJson.has("auth")) {
        final JSONObject authJson = inputJson.getJSONObject("auth");
        if (authJson.has("clientsecret")) {
          info.clientSecretSet(authJson.getString("clientsecret"));
        } else {
          info.certificateSet(authJson.optString("cert"));
          info.certKeySet(authJson.optString("key"));
          final String passphrase = authJson.optString("passphrase");
          if (null != passphrase && !passphrase.isEmpty()) {
            info.certKeyPassphraseSet(passphrase);
          }
        }
      }
      logfiles = info;
    } else {
      // Look for known database types.
      wc.reporter.parser.LogfileConfiguration typeConfiguration = LogConfigurationEngine.getInstance().getConfiguration(type);
      // Types the engine knows as database configurations take each connection value from the
      // request when given, falling back to the configuration's defaults.
      if (typeConfiguration instanceof DatabaseConfiguration) {
        DatabaseConfiguration databaseConfiguration = (DatabaseConfiguration) typeConfiguration;
        logfiles = new xmlLogfilesDb(CfsData.cfsConfig, type,
                inputJson.optString("server"),
                inputJson.has("port") ? inputJson.getString("port") : Integer.toString(databaseConfiguration.defaultPortGet()),
                inputJson.has("database") ? inputJson.getString("database") : databaseConfiguration.defaultDatabaseGet(),
                inputJson.has("username") ? inputJson.getString("username") : databaseConfiguration.defaultUsernameGet(),
                inputJson.has("password") ? inputJson.getString("password") : databaseConfiguration.defaultPasswordGet(),
                -1);
      } else {
        // Any other type is file based, with an empty second argument and -1 passed through; a
        // request with porttype turns the same entry into a syslog listener that filters lines by
        // the type's include pattern and uses the syslog prefix.
        logfiles = new xmlLogfiles(CfsData.cfsConfig, type, inputJson.optString("path"), "", -1);
        if (inputJson.has("filenamefilter")) {
          logfiles.filenameFilterSet(inputJson.getString("filenamefilter"));
        }

        if (inputJson.has("porttype")) {
          logfiles.syslogEnabledSet(true);
          logfiles.syslogPortSet(inputJson.optInt("portnumber"));
          logfiles.syslogPortTypeSet(inputJson.getString("porttype"));
          logfiles.syslogSslSet(inputJson.optBoolean("ssl", false));
          logfiles.syslogCompressedSet(inputJson.optBoolean("compressed", false));
          logfiles.syslogFilterSet(typeConfiguration.includeLinePatternGet());
          logfiles.prefixSet("syslog");
        }
      }
    }

    if (inputJson.has("datatypes")) {
      JSONArray jArray = inputJson.getJSONArray("datatypes");
      for (int i = 0; i < jArray.length(); i++) {
        logfiles.dataTypeAdd(jArray.getString(i));
      }
    }
    if (inputJson.has("fields")) {
      JSONArray jArray = inputJson.getJSONArray("fields");
      for (int i = 0; i < jArray.length(); i++) {
        JSONObject jSobj = jArray.getJSONObject(i);
        logfiles.fieldsAdd(jSobj.optString("field"), jSobj.optString("parser"));
      }
    }
    // A missing timezone is stored as null.
    logfiles.timezoneSet(inputJson.optString("timezone", null));

    // The alias defaults to the type name, is trimmed when given, and has invalid HTML characters
    // removed before the length limit is applied.
    String alias = StringUtils.removeInvalidHtmlChars(inputJson.has("alias") ? inputJson.getString("alias").trim() : type);
    if (alias.length() > MAX_ALIAS) {
      alias = alias.substring(0, MAX_ALIAS - 1);
    }

    // If we are enabling log collection, then create the required directories.
    if (logfiles.isSyslogEnabled() && !logfiles.pathGet().isEmpty() && !Files.exists(Paths.get(logfiles.pathGet()))) {
      try {
        Files.createDirectories(Paths.get(logfiles.pathGet()));
      } catch (IOException e) {
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, "ERROR: Unable to create required directories for " + logfiles.pathGet() + ". " + e);
        }
      }
    }

    final String uid;
    if (inputJson.has("uid")) {
      uid = inputJson.getString("uid");
    } else {
      // -1 is the marker for a new entry, tested below.
      uid = "-1";
    }

    // One specific UDP syslog type gets a larger UDP buffer of 8192 written to additional.params.
    if (logfiles.isSyslogEnabled() && Protocol.UDP == logfiles.syslogPortTypeGet()) {
      if ("Check Point Syslog R80.10".equals(logfiles.typeOfProxyGet())) {
        updateSyslogUdpBufferSize(8192);
      }
    }

    if (uid.equals("-1")) {
      // Rename the alias, if it is being used (this should be a new entry).
      logfiles.aliasSet(cfsCfgMaster.xmgr.validateAlias(alias));
      cfsCfgMaster.xmgr.add(logfiles);
      if (logfiles.isSyslogEnabled() && logfiles.isConfigEnabled()) {
        // Configure and register the syslog handlers.
        logfiles.setSyslogHandlers();
        registerSyslogHandlers(logfiles.syslogPortTypeGet(), logfiles.syslogPortGet(), logfiles.isSyslogSsl(), logfiles.isSyslogCompressed(), logfiles.getSyslogHandlers(), PortEventType.CONFIG_ADDED);
      }
    } else {
      // Editing an entry that no longer exists returns an error before anything is written.
      xmlLogfiles oldConfig = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
      if (oldConfig == null) {
        if (DiagnosticLog.get().isErrorEnabled()) {
          DiagnosticLog.get().error(CURRENT_CLASS_NAME, mName, "ERROR: Unable to find previous config: " + uid);
        }
        jSonObject.put("error", "Unable to find previous config. " + uid);
        return jSonObject.toString();
      }
      // Validate the alias again only if it was changed.
      String finalAlias = oldConfig.aliasGet();
      // An unchanged alias is kept as is; revalidating it would find the entry's own alias in use
      // and rename it.
      if (!oldConfig.aliasGet().equals(alias)) {
        finalAlias = cfsCfgMaster.xmgr.validateAlias(alias);
        if (DiagnosticLog.get().isInfoEnabled()) {
          DiagnosticLog.get().info(CURRENT_CLASS_NAME, mName, "Changing alias name from (" + oldConfig.aliasGet() + "), to (" + finalAlias + ")");
        }
      }

      // Close out port handling for old configs.
      if (oldConfig.isSyslogEnabled()) {
        unregisterSyslogHandlers(oldConfig.getSyslogHandlers(), PortEventType.CONFIG_CHANGE);
      }

      // If the configs are equal, update the original entry in place instead of replacing it.
      if (logfiles.equals(oldConfig)) {
        oldConfig.aliasSet(finalAlias);
        oldConfig.filenameFilterSet(logfiles.filenameFilterGet());
        oldConfig.syslogEnabledSet(logfiles.isSyslogEnabled());
        oldConfig.syslogPortSet(logfiles.syslogPortGet());
        oldConfig.syslogPortTypeSet(logfiles.syslogPortTypeGet().toString());
        oldConfig.syslogSslSet(logfiles.isSyslogSsl());
        oldConfig.syslogCompressedSet(logfiles.isSyslogCompressed());
        oldConfig.syslogFilterSet(logfiles.syslogFilterGet());
        oldConfig.dataTypeSet(logfiles.dataTypesGet());
        oldConfig.fieldsSet(logfiles.fieldsGet());
        oldConfig.timezoneSet(logfiles.timezoneGet());
        if (logfiles.isSyslogEnabled() && oldConfig.isConfigEnabled()) {
          oldConfig.setSyslogHandlers();
          registerSyslogHandlers(oldConfig.syslogPortTypeGet(), oldConfig.syslogPortGet(), oldConfig.isSyslogSsl(), oldConfig.isSyslogCompressed(), oldConfig.getSyslogHandlers(), PortEventType.CONFIG_CHANGE);
        }
        // From here logfiles refers to the stored object, so the checks after the write see the
        // entry that was actually kept.
        logfiles = oldConfig;
      } else {
        logfiles.uidSet(oldConfig.uidGet());
        logfiles.aliasSet(finalAlias);
        cfsCfgMaster.xmgr.delete(oldConfig.uidGet());
        cfsCfgMaster.xmgr.add(logfiles);
        if (logfiles.isSyslogEnabled() && logfiles.isConfigEnabled()) {
          // Reconfigure the handlers in case the type of proxy changed.
          logfiles.setSyslogHandlers();
          registerSyslogHandlers(logfiles.syslogPortTypeGet(), logfiles.syslogPortGet(), logfiles.isSyslogSsl(), logfiles.isSyslogCompressed(), logfiles.getSyslogHandlers(), PortEventType.CONFIG_CHANGE);
        }
      }
    }

    // All changes are written before the copy to secondaries, so the secondaries receive the
    // updated file.
    cfsCfgMaster.xmgr.write();

    if (array.getInstance().hasSecondaries() && cfsCfgMaster.g.hasAdvancedFeatures()) {
      LogfileRemoteCommands remoteService = new LogfileRemoteCommands();
      remoteService.sendConfigurationsFileTo(array.getInstance().arraysCommGet());
    }

    // Tenant-based configurations are initialized only after being saved.
    if (logfiles.isO365() || logfiles.isMDefender()) {
      logfiles.init(CfsData.cfsConfig);

    }

    jSonObject.put("success", true);

    return jSonObject.toString();
  }

  /**
   * Retrieve the server which contains the log file configuration. This
   * will either be an array node or the local server.
   *
   * @param uid The config uid of interest ("all" returns "all").
   * @return The name of the server containing the file configuration.
   */
  private static String getLogfileServer(String uid) {
    if (uid.equals("all")) {
      return uid;
    }

    return cfsCfgMaster.xmgr.getXmlLogfiles().stream()
            .filter(conf -> conf.uidGet().equals(uid) && conf.isArray())
            .map(conf -> conf.pathGet())
            .findAny()
            .orElse(array.getInstance().localGet().uniqueNameGet());
  }

  /**
   * Asks the owning node to delete a configuration stored on another array node, then releases
   * local listeners, disables tenant-based modules, and removes the local entry.
   */
  public final String deleteLogfileConfiguration(String uid) {
    JSONObject jSonObject = new JSONObject();

    if (array.getInstance().hasSecondaries() && cfsCfgMaster.g.hasAdvancedFeatures()) {
      String server = getLogfileServer(uid);

      if (!array.getInstance().localGet().uniqueNameGet().equals(server)) {
        LogfileRemoteCommands service = new LogfileRemoteCommands();
        service.deleteLogfile(server, uid);
      }
    }

    xmlLogfiles config = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
    if (config != null) {
      if (config.isSyslogEnabled()) {
        unregisterSyslogHandlers(config.getSyslogHandlers(), PortEventType.CONFIG_REMOVED);
      }
      if (config.isO365() || config.isMDefender()) {
        ((xmlLogfilesO365) config).disableModule();
      }
      jSonObject.put("success", true);
    } else {
      jSonObject.put("error", "uid \"" + uid + "\" does not exist.");
    }

    // delete runs even when the uid was not found, after the error has been recorded.
    cfsCfgMaster.xmgr.delete(uid);
    return jSonObject.toString();
  }

  /**
   * Returns a configuration in the same shape createLogfileConfiguration accepts, so a client can
   * load it, edit it and post it back with its uid.
   */
  public String getLogfileConfiguration(String uid) {
    JSONObject jSonObject = new JSONObject();
    xmlLogfiles oldConfig = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
    if (oldConfig == null) {
      jSonObject.put("error", "Unable to find previous config. " + uid);
    } else {
      JSONObject config = new JSONObject();
      config.put("uid", oldConfig.uidGet());
      config.put("alias", oldConfig.aliasGet());
      config.put("type", oldConfig.typeOfProxyGet());
      JSONArray array = new JSONArray();
      oldConfig.dataTypesGet().stream().forEachOrdered(array::put);
      config.put("datatypes", array);
      JSONArray fieldArray = new JSONArray();
      oldConfig.fieldsGet().entrySet().stream()
              .map(entry -> {
                JSONObject fjson = new JSONObject();
                fjson.put("field", entry.getKey());
                // Field parsers are sent by enum name, matching the parser strings fieldsAdd
                // receives on creation.
                fjson.put("parser", entry.getValue().name());
                return fjson;
              })
              .forEachOrdered(fieldArray::put);
      config.put("fields", fieldArray);
      config.put("timezone", oldConfig.timezoneGet());

      if (oldConfig instanceof xmlLogfilesO365) {
        final xmlLogfilesO365 o365Config = (xmlLogfilesO365) oldConfig;

        config.put("clientid", o365Config.getClientId());

        config.put("appid", o365Config.getApplicationId());
        config.put("tenant.id", o365Config.getTenantId());
        config.put("tenant.name", o365Config.getTenantName());

        final JSONObject authJson = new JSONObject();
        // A stored client secret is sent instead of certificate details, mirroring the precedence
        // used when the entry was created.
        if (null != o365Config.getClientSecret()) {
          authJson.put("clientsecret", o365Config.getClientSecret());
        } else {
          authJson.put("cert", o365Config.getCertificate());
          authJson.put("key", o365Config.getCertKey());
          authJson.put("passphrase", o365Config.getCertKeyPassphrase());
        }
        config.put("auth", authJson);
      } else if (oldConfig instanceof xmlLogfilesDb) {
        final xmlLogfilesDb databaseConfig = (xmlLogfilesDb) oldConfig;
        config.put("server", databaseConfig.pathGet());
        config.put("port", databaseConfig.portGet());
        config.put("database", databaseConfig.databaseGet());
        config.put("username", databaseConfig.dbusernameGet());
        config.put("password", databaseConfig.dbpasswordGet());
      } else {
        config.put("path", oldConfig.pathGet());
        // Syslog entries send their port settings and file entries their filename filter, never
        // both.
        if (oldConfig.isSyslogEnabled()) {
          config.put("porttype", oldConfig.syslogPortTypeGet().toString());
          config.put("portnumber", oldConfig.syslogPortGet());
          config.put("ssl", oldConfig.isSyslogSsl());
          config.put("compressed", oldConfig.isSyslogCompressed());
        } else {
          config.put("filenamefilter", oldConfig.filenameFilterGet());
        }
      }
      jSonObject.put("config", config);
      jSonObject.put("success", true);
    }
    return jSonObject.toString();
  }

  /**
   * Uses the requested directory only when it exists as a directory; otherwise, and for null, the
   * product's log directory.
   */
  public static String getBrowseDirectory(String browse) {
    final String defaultDirectory = utilProductPaths.getLogDirectory();

    if (browse != null) {
      return Files.isDirectory(Paths.get(browse)) ? browse : defaultDirectory;
    }
    return defaultDirectory;
  }

  /**
   * Fetches a custom configuration from a link, checks that it parses into a configuration, and
   * caches its command XML under a new id for installCustomLogConfiguration. Nothing is written to
   * disk here.
   */
  public String downloadCustomLogConfiguration(String json) {
    JSONObject jsonObject = new JSONObject();

    JSONObject inputJson = new JSONObject(json);
    if (!inputJson.has("url")) {
      jsonObject.put("error", "No download link submitted.");
      return jsonObject.toString();
    }

    final String actualURL = inputJson.getString("url");

    Optional<wc.reporter.parser.LogfileConfiguration> logfileConfiguration = Optional.empty();
    Optional<String> xml = Optional.empty();

    try (InputStream inputStream = openDownloadLink(actualURL)) {
      CustomUrlParser customUrlParser = new CustomUrlParser(inputStream);
      customUrlParser.parse();
      // Only the first parsed configuration is used; any others in the document are ignored.
      if (!customUrlParser.getConfigurations().isEmpty()) {
        // Assumes only one config is found
        Object config = customUrlParser.getConfigurations().get(0);
        if (config instanceof wc.reporter.parser.LogfileConfiguration) {
          logfileConfiguration = Optional.of((wc.reporter.parser.LogfileConfiguration) customUrlParser.getConfigurations().get(0));
          xml = Optional.of(XmlCommandSerializer.toCommandXml(logfileConfiguration.get()));
        } else if (config instanceof RecordConfigurations) {
          // Record configurations are wrapped in RecordLogfileConfiguration so both kinds offer
          // configNameGet for the reply.
          logfileConfiguration = Optional.of(new RecordLogfileConfiguration((RecordConfigurations) config));
          xml = Optional.of(XmlCommandSerializer.toCommandXml((RecordConfigurations) config));
        }
      }
    } catch (IOException e) {
      jsonObject.put("error", e.toString());
      jsonObject.put("trace", DiagnosticLog.stackTraceOf(e));
      return jsonObject.toString();
    }
    // A document that parses but contains neither supported kind fails validation here.
    if (!logfileConfiguration.isPresent() || !xml.isPresent()) {
      jsonObject.put("error", "Log configuration validation failed.");
      return jsonObject.toString();
    }

    jsonObject.put("success", true);
    jsonObject.put("name", logfileConfiguration.get().configNameGet());
    final String uid = UUID.randomUUID().toString();
    // The XML is wrapped in the helper's header and footer so the cached text is a complete
    // document for the install step.
    CUSTOM_LOGCONFIG_DOWNLOAD_CACHE.put(uid, ConfigJsonHelper.getXmlHeader() + xml.get() + ConfigJsonHelper.getXmlFooter());
    jsonObject.put("id", uid);

    return jsonObject.toString();
  }

  private static InputStream openDownloadLink(final String link) throws IOException {
    final URL url = new URL(link);
    final String protocol = url.getProtocol();
    // Only http and https links are opened; a file or ftp link is refused with an IOException,
    // which the caller reports as an error.
    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
      throw new IOException("Unsupported download link protocol: " + protocol);
    }
    return url.openStream();
  }

  /**
   * Installs a previously downloaded configuration by its cache id. The cached XML is parsed again
   * before writing, and an expired or unknown id is reported as not found.
   */
  public String installCustomLogConfiguration(String json) {
    JSONObject jsonObject = new JSONObject();
    JSONObject inputJson = new JSONObject(json);
    if (!inputJson.has("id")) {
      jsonObject.put("error", "No configuration id submitted.");
      return jsonObject.toString();
    }
    final String id = inputJson.getString("id");

    String xml = CUSTOM_LOGCONFIG_DOWNLOAD_CACHE.getIfPresent(id);
    if (xml == null || xml.isEmpty()) {
      jsonObject.put("error", "Configuration id not found.");
      return jsonObject.toString();
    }

    Optional<wc.reporter.parser.LogfileConfiguration> validatedConfiguration = validateCustomLogConfiguration(xml);
    if (!validatedConfiguration.isPresent()) {
      jsonObject.put("error", "Log configuration validation failed.");
      return jsonObject.toString();
    }

    // Colons, dots, spaces and both slash kinds are removed and the rest is lowercased. Example:
    // My Log: v1.2 becomes My Log v1.2, then My Log v12, then MyLogv12, and the file is
    // mylogv12.xml.
    final String fileName = String.format("%s.xml", validatedConfiguration.get().configNameGet().replaceAll(":", "").replaceAll("\\.", "").replaceAll(" ", "").replaceAll("[/\\\\]", "").toLowerCase(Locale.ENGLISH));
    final Path path = Paths.get(utilProductPaths.getMyFilesDirectory(), "customLogConfiguration");
    final Path fullPath = path.resolve(fileName);
    try {
      Files.createDirectories(path);
      // CREATE with TRUNCATE_EXISTING replaces an earlier install of the same configuration name
      // instead of appending.
      Files.write(fullPath, xml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      jsonObject.put("location", fullPath.toString());
      jsonObject.put("success", true);
    } catch (IOException e) {
      jsonObject.put("error", String.format("Unable to save configuration locally %s. %s", fullPath, e));
      jsonObject.put("trace", DiagnosticLog.stackTraceOf(e));
    }

    return jsonObject.toString();
  }

  /**
   * Parses XML text with the same rules as the download step and returns the first configuration,
   * wrapping record configurations; an empty or unsupported document gives Optional.empty().
   */
  private Optional<wc.reporter.parser.LogfileConfiguration> validateCustomLogConfiguration(String xml) {
    CustomUrlParser customUrlParser = new CustomUrlParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    customUrlParser.parse();
    if (customUrlParser.getConfigurations().isEmpty()) {
      return Optional.empty();
    }
    Object config = customUrlParser.getConfigurations().get(0);
    if (config instanceof wc.reporter.parser.LogfileConfiguration) {
      return Optional.of((wc.reporter.parser.LogfileConfiguration) customUrlParser.getConfigurations().get(0));
    } else if (config instanceof RecordConfigurations) {
      return Optional.of(new RecordLogfileConfiguration((RecordConfigurations) config));
    }
    return Optional.empty();
  }

  /**
   * True when at least one configuration's type has a token named CATEGORY. Passing "all" makes
   * getLogfileConfigs apply the predicate to every configuration.
   */
  public boolean hasLogfileConfigurationsWithCategories() {
    return !getLogfileConfigs("all", new Predicate<xmlLogfiles>() {
      @Override
      public boolean test(xmlLogfiles config) {
        String type = config.typeOfProxyGet();
        final wc.reporter.parser.LogfileConfiguration logconfig = LogConfigurationEngine.getInstance().getConfiguration(type);
        // Types unknown to the engine, or without tokens, count as having no category.
        if (logconfig != null && logconfig.tokensGet() != null) {
          if (DiagnosticLog.get().isDebugEnabled()) {
            DiagnosticLog.get().debug(CURRENT_CLASS_NAME, "hasLogfileConfigurationsWithCategories",
                    String.format("%s(%s) -> %s", config.aliasGet(), config.typeOfProxyGet(), logconfig.tokensGet().stream().map(wc.reporter.parser.LogfileConfiguration.Token::nameGet).sorted().collect(Collectors.toList())));
          }
          return logconfig.tokensGet().stream().anyMatch(e -> LogField.CATEGORY.name().equalsIgnoreCase(e.nameGet()));
        }
        return false;
      }
    }).isEmpty();
  }

  /**
   * Lists every data type with its license details, using the system default zone for expiration
   * dates.
   */
  public String getDataTypeOptions() {
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    Arrays.asList(DataTypes.values()).stream().map(t -> t.toJSon(ZoneId.systemDefault())).forEach(jsonArray::put);
    jsonObject.put("types", jsonArray);
    return jsonObject.toString();
  }

  /**
   * Describes which data types and optional fields a configuration type offers, plus the matching
   * field sources and the current zone id. An unknown type, other than the two tenant-based names,
   * returns an error.
   */
  public String getLogfileTypeOptions(final String type) {
    JSONObject jsonObject = new JSONObject();

    final wc.reporter.parser.LogfileConfiguration typeKey = LogConfigurationEngine.getInstance().getConfiguration(type);

    JSONArray jsonArray = new JSONArray();
    JSONArray fArray = new JSONArray();

    if (typeKey != null && (typeKey instanceof RecordLogfileConfiguration)) {
      final RecordConfigurations c = ((RecordLogfileConfiguration) typeKey).getConfigurations();
      // Collect the distinct data types.
      c.configsGet().stream()
              .map(cfg -> DataTypes.findDataType(cfg.typeGet()))
              .filter(Optional::isPresent).map(Optional::get)
              .distinct()
              .forEach(entry -> jsonArray.put(entry.toJSon(ZoneId.systemDefault())));

      // Check for the category and application field.
      c.configsGet().stream().filter(config -> "WEB".equalsIgnoreCase(config.typeGet()) || config.typeGet().endsWith("_WEB"))
              .flatMap(cfg -> cfg.tokensGet().stream()).forEach(tokensGet -> {
        if (LogField.CATEGORY.getKey().equalsIgnoreCase(tokensGet.nameGet())) {
          fArray.put(Fields.CATEGORY.toJSon());
        } else if (LogField.APPLICATION.getKey().equalsIgnoreCase(tokensGet.nameGet())) {
          fArray.put(Fields.APPLICATION.toJSon());
        }
      });
    } else if ("o365".equalsIgnoreCase(type)) {
      jsonArray.put(DataTypes.O365.toJSon(ZoneId.systemDefault()));
    } else if ("mdefender".equalsIgnoreCase(type)) {
      jsonArray.put(DataTypes.MDEFENDER.toJSon(ZoneId.systemDefault()));
    } else if (typeKey == null) {
      jsonObject.put("error", String.format("ERROR: log type (%s) not found.", type));
      return jsonObject.toString();
    } else {
      jsonArray.put(DataTypes.WEB.toJSon(ZoneId.systemDefault()));
      if (typeKey.tokensGet() != null) {
        if (typeKey.tokensGet().stream().anyMatch(e -> LogField.CATEGORY.getKey().equalsIgnoreCase(e.nameGet()))) {
          fArray.put(Fields.CATEGORY.toJSon());
        }
        if (typeKey.tokensGet().stream().anyMatch(e -> LogField.APPLICATION.getKey().equalsIgnoreCase(e.nameGet()))) {
          fArray.put(Fields.APPLICATION.toJSon());
        }
      }
    }

    jsonObject.put("datatypes", jsonArray);
    jsonObject.put("fields", fArray);
    jsonObject.put("fieldtypes", buildFieldTypes(fArray, type));
    jsonObject.put("timezone", ServiceLocator.getZoneSettings(getIdent())
            .getZoneId().getId());
    return jsonObject.toString();
  }

  /**
   * Only build the field types if there are actual fields present.
   */
  private static JSONArray buildFieldTypes(final JSONArray fArray, final String type) {
    // If no fields, return an empty array.
    JSONArray typeArray = new JSONArray();
    if (fArray.length() == 0) {
      return typeArray;
    }

    JSONObject json = new JSONObject();
    json.put("label", "Northbeam");
    json.put("value", wc.utils.xml.xmlLogfiles.FieldSource.WAVECREST.name());
    typeArray.put(json);

    JSONObject json2 = new JSONObject();
    json2.put("label", type);
    json2.put("value", wc.utils.xml.xmlLogfiles.FieldSource.CONFIG.name());
    typeArray.put(json2);

    return typeArray;
  }
}
