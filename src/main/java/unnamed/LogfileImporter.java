/*
 * Imports one log file window described by the ImportContext's result and feeds its records to the
 * metric server. importLogfile checks the request data and resolves a LogfileConfiguration from
 * the proxy type. It then takes one of two parse paths: parseRecords for record configurations, or
 * parseLogfile for a log file or database cursor. Both paths share the importData and
 * logfileConfiguration fields that importLogfile sets, so they depend on it having run first.
 * setConfig, setContext and setProgress must be called beforehand. A successful parse queues or
 * extends a session analyzer job; a failed one waits, then queues delete jobs for the partial
 * data.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.reporter.configurables.classificationManager;
import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

/**
 * The pipeline entry point class for importing Log files (see variations
 * supported in LogfileConfiguration).
 *
 */
public class LogfileImporter {

    /**
     * Context name given to every application log entry written by this class; audit entries use
     * the owner key instead.
     */
    private static final String LOG_CONTEXT_NAME = "queryLogsMetricImportLogfileConfiguration";

    /**
     * The Settings object.
     */
    private cfsCfgMaster config;

    /**
     * The data coming from the caller about what is to be imported.
     */
    private LogfileImportData importData;

    /**
     * The logfile configuration.
     */
    private LogfileConfiguration logfileConfiguration;

    /**
     * The context providing the import request and its owner.
     */
    private ImportContext context;

    /**
     * Object used to provide feedback to the caller of importLogfile().
     */
    private JobMonitorData progress;

    /**
     * Sets the Settings instance to be used.
     *
     * @param config A Settings instance.
     */
    public void setConfig(cfsCfgMaster config) {
        this.config = config;
    }

    /**
     * Sets the context of the owner.
     *
     * @param context The context to set.
     */
    public void setContext(ImportContext context) {
        this.context = context;
    }

    /**
     * Must be set before importLogfile, whose first statement calls progress.formatStatus.
     */
    public void setProgress(JobMonitorData progress) {
        this.progress = progress;
    }

    /**
     * Imports a Log file and converts it into the XML format.
     *
     * @return True if it was successfully imported and converted, false
     * otherwise.
     */
    public boolean importLogfile() {
        String methodName = "rawLogsToXml";
        Instant startTime = Instant.now();

        // progress is dereferenced before any validation, so a missing setProgress call fails here
        // with a NullPointerException, outside the try block.
        progress.formatStatus(1, new String[0]);
        progress.setStatusIndex(2);

        // Suck out some sweet information from the Request data.
        importData = context.getResult().getDataFilter();
        // Each of the three rejections below logs an error and returns false before any parsing or
        // progress task update.
        if (importData == null) {
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName, "ERROR:utilLogfileData object is NULL.");
            }
            return false;
        } else if (importData.getImportingStartTime() == importData.getImportingStopTime()) {
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName,
                        "ERROR:utilLogfileData object has the import start=stop.");
            }
            return false;
        } else {
            // The configuration is looked up by the proxy type that the import data manager
            // derives from importData; a null lookup aborts the import.
            logfileConfiguration = LogConfigurationEngine.getInstance()
                    .getConfiguration(cfsCfgMaster.xmgr.getTypeOfProxyByUid(importData));
            if (logfileConfiguration == null) {
                if (AppLogger.getInstance().errorReady()) {
                    AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName,
                            "ERROR:utilLogfileData object has no LogfileConfiguration object ("
                            + cfsCfgMaster.xmgr.getTypeOfProxyByUid(importData) + ").");
                }
                return false;
            } else if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                        "LogfileConfiguration: " + logfileConfiguration.configNameGet());
            }
        }

        // When the import data is not flagged synchronous, the configuration is switched to
        // asynchronous; otherwise its own setting is left as it is.
        if (!cfsCfgMaster.xmgr.getSynchronousFlag(importData)) {
            logfileConfiguration.synchronous(false);
        }

        progress.setStatusIndex(3);
        // Effective bytes decide whether there is anything to import; zero or a negative count is
        // rejected at the check below.
        long totalBytes = importData.getEffectiveBytes();

        progress.setStatusIndex(5);
        if (AppLogger.getInstance().infoReady()) {
            AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName, "Total Raw Bytes For Import-> " + totalBytes);
        }

        if (totalBytes <= 0) {
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName, "ERROR: No data in file.");
            }
            return false;
        }

        if (AppLogger.getInstance().infoReady()) {
            AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName, "Total Bytes(" + totalBytes + ")");
        }

        String logFileName = importData.getFullPath();

        if (AppLogger.getInstance().infoReady()) {
            AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName, "currentLogFile(" + logFileName + ")");
        }

        try {
            boolean parsedSuccessfully = true;
            // Record configurations take the parseRecords path with their nested configurations;
            // any other configuration type goes through parseLogfile.
            if (logfileConfiguration instanceof RecordLogfileConfiguration) {
                parsedSuccessfully = parseRecords(((RecordLogfileConfiguration) logfileConfiguration)
                        .getConfigurations());
            } else {
                parsedSuccessfully = parseLogfile();
            }

            // Imported times and task properties are recorded only when the parse reported success
            // and the job was not cancelled.
            if (parsedSuccessfully && !progress.isCancelled()) {
                if (!cfsCfgMaster.xmgr.setImportedTimes(importData,
                        importData.getListBornOnDate(),
                        importData.getImportingStartTime(),
                        importData.getImportingStopTime(),
                        DateUtil
                                .now())) {
                    // A failure to set the imported times is only logged; the import still
                    // continues and can still return true.
                    if (AppLogger.getInstance().errorReady()) {
                        AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName,
                                "ERROR:the import data manager was unable to set the imported times for("
                                + importData.getFullPath() + ")");
                    }
                }
                // The task properties are read from importData after the parse, so they hold the
                // first and last imported times the parse produced.
                progress.getTask().putProperty("logfile", importData.getFullPath());
                progress.getTask()
                        .putProperty("importStartTime", "" + importData.getFirstImportedTime());
                progress.getTask()
                        .putProperty("importStopTime", "" + importData.getLastImportedTime());
                progress.getTask().putProperty("dateImported",
                        "" + importData.getDateImported());
                // Runs whether or not setImportedTimes succeeded.
                cfsCfgMaster.xmgr.putConfiguredData();
                if (AppLogger.getInstance().debugReady()) {
                    AppLogger.getInstance().debug(LOG_CONTEXT_NAME, methodName,
                            "the import data manager set the imported times for("
                            + importData.getFullPath() + ")");
                }
            } else {
                // Reached when the parse failed or the job was cancelled; only cancellation writes
                // an audit warning.
                if (progress.isCancelled()) { //cancel...
                    if (AppLogger.getInstance().infoReady()) {
                        AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                                "Cancelling:lets exiting gracefully for(" + importData.getFullPath() + ")");
                    }
                    AuditLog.getInstance().warning(context.getResult().getOwnerKey(), AuditLog.LogLevel2.IMPORT,
                            "cancelled import of log(" + importData.getFullPath() + ")");
                }
                // Imported times are cleared in both cases, and the parse result is returned as
                // is. A cancelled run whose parse reported success therefore returns true with no
                // times recorded.
                importData.clearImportTimes();
                return (parsedSuccessfully);
            }
            // Measured from the start of importLogfile, so it includes validation and
            // configuration lookup as well as parsing.
            Duration duration = Duration.between(startTime, Instant.now());
            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName, "log(" + importData.getFullPath() + "),imported in "
                        + duration);
            }

            AuditLog.getInstance().info(context.getResult().getOwnerKey(), AuditLog.LogLevel2.IMPORT,
                    "log(" + importData.getFullPath() + "),imported in " + duration);
            if (AppLogger.getInstance().infoReady()) {
                // Both the ms and clock fields print the same Duration in its ISO-8601 text form
                // (for example PT2M5S), not a millisecond count.
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                        "->Total Time Importing Data:ms(" + duration + "),clock("
                        + duration + "),bytes(" + totalBytes + ")");
            }
            return (parsedSuccessfully);
        } catch (Exception ex) {
            // Both parse methods catch Throwable themselves, so this mainly handles exceptions
            // from recording times and task properties. The method then falls through to return
            // false.
            handleImportFailure(ex);
        }

        return (false);
    }

    /**
     * Writes an audit error and an exception log entry, then builds an administrator mail that is
     * sent only in evaluation mode. It needs context, importData and config to be non-null.
     */
    private void handleImportFailure(Throwable ex) {
        String methodName = "handleImportFailure";

        //always log the error
        AuditLog.getInstance().error(context.getResult().getOwnerKey(), AuditLog.LogLevel2.IMPORT,
                "log(" + importData.getFullPath() + ") failed to be imported" + ex);
        if (AppLogger.getInstance().errorReady() == true) {
            AppLogger.getInstance().exception(LOG_CONTEXT_NAME, methodName, ex);
        }
        // Notify the administrator of the failure.
        StringBuilder strEmailMsg = new StringBuilder();
        StringBuilder strSubject = new StringBuilder();
        // The product name is prefixed to the subject only when emailServerNameGet() is true and
        // the name differs from company name plus space plus base product name. For example, a
        // differing name "X" gives "X: <edition> : Import Data Error", otherwise "<edition> :
        // Import Data Error".
        if (config.emailServerNameGet() && !config.getProductName().equals(cfsCfgMaster.product.getCompanyName() + " " + cfsCfgMaster.product.getBaseProductName())) {
            strSubject.append(config.getProductName());
            strSubject.append(": ");
        }
        strSubject.append(cfsCfgMaster.product.getEditionName());
        strSubject.append(" : Import Data Error");
        // The body has three lines: the logfile name from importData.getName(), the exception text
        // as the reason, and a fixed suggested solution.
        strEmailMsg.append("\n");
        strEmailMsg.append("The Import Data Process failed for logfile: ");
        strEmailMsg.append(importData.getName());
        strEmailMsg.append(".");
        strEmailMsg.append("\n");
        strEmailMsg.append("Reason: ");
        strEmailMsg.append(ex.toString());
        strEmailMsg.append(". (Exact reason unknown.)");
        strEmailMsg.append("\n");
        strEmailMsg.append("Solution: ");
        strEmailMsg.append("Verify your Import Data and Logfile Storage devices are running properly.");
        strEmailMsg.append("\n");
        // The mail text is logged at info level whether or not it is sent.
        if (AppLogger.getInstance().infoReady()) {
            AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName, strEmailMsg.toString());
        }
        // The administrator mail is only sent in evaluation mode. An EmailException.MailException is
        // logged and not rethrown.
        if (config.isEvaluationMode()) {
            try {
                // The recipient comes from CfsData.cfsConfig, not from the config field used for
                // the subject and the evaluation check.
                MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), strSubject
                        .toString(), strEmailMsg.toString());
            } catch (EmailException.MailException mex) {
                if (AppLogger.getInstance().errorReady()) {
                    AppLogger.getInstance().error(LOG_CONTEXT_NAME, methodName,
                            "ERROR:email to customer failed. errorMsg(" + strEmailMsg.toString() + "). " + mex);
                }
            }
        }
    }

    /**
     * Parses the records of the current logfile and sends them to the metric
     * server.
     *
     * @return True if the records were successfully parsed and sent, false
     * otherwise.
     */
    public boolean parseLogfile() {

        // Uses the importData and logfileConfiguration fields, so importLogfile (or an equivalent
        // setup) must have assigned them first.
        String methodName = "parseSingleLogfileConfiguration";
        Instant startTime = Instant.now();

        boolean parsedSuccessfully = false;

        // Extract logfile data.
        String logName = importData.getFullPath();
        long startMillis = importData.getImportingStartTime();
        long stopMillis = importData.getImportingStopTime();

        int validPreFilter = 0;
        try {
            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                        "Log(" + logName + "),Start(" + DateUtil
                                .format(startMillis) + "),Stop(" + DateUtil.format(stopMillis) + ")");
            }

            // Paired with clearInUse in the outer finally block, so every exit, including a
            // Throwable, clears the in-use mark.
            importData.setInUse();


            //Build the Parser
            LogfileParser parser;
            //database configurations are read through a database cursor, all others from the log file
            if (logfileConfiguration instanceof DatabaseConfiguration) {
                // The database account is looked up by the import data's name and handed to the
                // cursor-based parser with the configuration.
                DatabaseConnectionConfig pc = importData.format.findAccount(Optional.of(importData.getName()));

                parser = new DatabaseLogfileParser(pc, logfileConfiguration);
            } else {
                // The file's encoding is detected first and passed to the reader; the factory then
                // picks the parser for the configuration.
                FileLogfileReader logReader = new FileLogfileReader(new File(logName), FileUtil
                        .detectEncoding(logName));
                parser = ParserFactory.createParser(logfileConfiguration, logReader);
            }

            String importSource;

            // The import source is the customer serial number in multi-tenant products and the
            // import data suffix otherwise. It becomes the identity field, the sink source and the
            // session analyzer slice key.
            if (cfsCfgMaster.product.isMultiTenant()) {
                importSource = context.getOwner().getCustomerKey().getSerialNumber();
            } else {
                importSource = importData.getSuffix();
            }

            // A missing value defaults to "[]", giving an empty exclusion set. For example,
            // "[3,7]" gives {3, 7}; an element that getInt cannot read throws and ends in
            // handleImportFailure.
            String excludedDataIdsJson = ServiceLocator.getDataValueOr(context.getOwner().getCustomerKey(),
                    ServiceLocator.DataScope.CUSTOMER_DATA,
                    "DISABLED_CATEGORIES",
                    "[]");

            JSONArray disabledDataTypeArray = new JSONArray(excludedDataIdsJson);
            Collection<Integer> excludedDataIds = new HashSet<>();
            for (int i = 0; i < disabledDataTypeArray.length(); i++) {
                excludedDataIds.add(disabledDataTypeArray.getInt(i));
            }

            // The interface ports read here feed the URL stage below. Each port is passed only
            // when the opposite direction flag is set: the outbound port when inbound is set, the
            // inbound port when outbound is set.
            RelayPortConfig settings = cfsCfgMaster.current.getInterfaceConfiguration();
            // accounts supplies the id normalizer and directory wrapper for the user stage. That
            // stage's cache timeout is the proxy parameter username_cache_timeout in minutes,
            // default 15; a non-numeric value makes Long.parseLong throw.
            AccountService accounts = ServiceLocator.getAccountService(context.getOwner().getCustomerKey());

            // The URL stage marks the interface ports of the product itself, on any host for
            // multi-tenant or managed products. A port that is not configured is passed as an
            // empty Optional.
            MetricLogPopulatorSession pipeline = MetricLogPopulatorSession.builder()
                                                    .addPopulator(new LogPopulator())
                                                    .addPopulator(new ConstantFieldStage("source", logName))
                                                    .addPopulator(new ConstantFieldStage("identity", importSource))
                                                    .addPopulator(new UserPopulator(accounts.getIdNormalizer(),
                                                                                     new GaiDirectInterfaceWrapper(accounts),
                                                                                     Optional.of(Duration.ofMinutes(Long.parseLong(proxyConfiguration.getInstance().getParameter("username_cache_timeout", "15"))))))
                                                    .addPopulator(new URLPopulator((cfsCfgMaster.product.isMultiTenant() || cfsCfgMaster.product
                                                                                .isManaged()))
                                                               .addAltPort(Optional.ofNullable(settings.isInbound()
                                                                                              ? settings.getOutboundPort()
                                                                                              : null))
                                                               .addPort(Optional.ofNullable(settings.isOutbound()
                                                                                              ? settings.getInboundPort()
                                                                                              : null)))
                                                    .addPopulator(new CategoryPopulator(new CategoryResolver(ServiceLocator.getPluginView(context.getOwner().getCustomerKey()),
                                                                                         classificationManager.getInstance().getConfigurationByName("Default")),
                                                                                         excludedDataIds))
                                                    .addPopulator(new ParserPopulator())
                                                    .addPopulator(new NetworkPopulator(ServiceLocator
                                                                                                         .getNetworkSegmentLookup(context.getOwner()
                                                                                                                           .getCustomerKey())))
                                                    .addPopulator(new BrowserPopulator())
                                                    .addPopulator(new FileExcludeStage(Paths.get(utilProductPaths.createMyFilesPath("db"), "excludes.txt")))
                                                    .addPopulator(VisitPopulator.builder()
                                                                 .add(new EmptyConnectFilter())
                                                                 .add(new DomainPopulator("exact",
                                                                                          (key, map) -> DomainHitList.getInstance()
                                                                                      .apply(key, map)))
                                                                 .add(new DomainPopulator("wild",
                                                                                          (key, map) -> WildDomainHitList.getInstance()
                                                                                      .apply(key, map)))
                                                                 .add(new CategoryVisitFilter())
                                                                 .add(new BrowserVisitFilter())
                                                                 .add(config.getFirstVisitPopulator())
                                                                 .add(config.getLastVisitPopulator())
                                                                 .build())
                                                    .build();
            // The pipeline is started before the parser runs, because the dispatcher lambda calls
            // pipeline.addRecord for every record. endSession in the inner finally closes it on
            // every exit from the parse.
            pipeline.startAll();

            // Reports parser progress to the job monitor and its task.
            parser.addListener(new ImportParserObserver(progress, progress.getTask()));

            // The sink is bound to the import path, the import source and the customer's listener
            // host; only records the pipeline accepts are handed to its collector.
            LogMetricImportJobObserver sink = new LogMetricImportJobObserver(importData.toPath(),
                    importSource,
                    ServiceLocator.getListenerHost(context.getOwner()
                            .getCustomerKey()));

            parser.addListener(sink);

            //count of how many records pass pre-filtering
            AtomicLong validCount = new AtomicLong(0);

            //count of records that failed pre-filtering
            AtomicInteger invalidCount = new AtomicInteger(0);

            // Passes each record of the import window through the filter pipeline;
            // records that pass go to the metric sink.
            RecordDispatcher dispatcher = new RecordDispatcher(new RecordDispatcher.ImportInterval(Instant
                    .ofEpochMilli(startMillis)
                    .atZone(ZoneId
                            .systemDefault()), Instant
                            .ofEpochMilli(stopMillis)
                            .atZone(ZoneId
                                    .systemDefault()), context.getOwner().getZoneId()), config
                    .getImportOptions(),
                    rec -> {
                        // Only records the pipeline accepts reach the sink and are counted.
                        // validCount is the number of records LogMetricImportCompletedVerifierJob later waits for,
                        // so it has to match what the sink received.
                        if (pipeline.addRecord(rec)) {
                            // The record is passed to the sink before the count is raised, so
                            // validCount never runs ahead of what the collector has accepted.
                            sink.getCollector().accept(rec);
                            validCount.incrementAndGet();
                        } else {
                            invalidCount.incrementAndGet();
                        }
                    }, parser.getControl());

            // Registering the dispatcher as a listener is what routes parsed records into the
            // lambda above. The window endpoints are placed in the system default zone, and the
            // owner's zone is passed separately.
            parser.addListener(dispatcher);

            // Status entry 9 receives only the file name; for example "/data/logs/access.log"
            // becomes "access.log".
            progress
                    .formatStatus(9, new String[]{Paths.get(logName).getFileName().toString()});
            // Giving the task the parser's control lets the job queue act on the running parse
            // through the task.
            progress.getTask().controlSet(parser.getControl());

            try {
                parser.parse();
                // Success is whether the progress monitor is still active after parsing, not a
                // value returned by parse().
                parsedSuccessfully = progress.isActive();
            } catch (ParseException2 ex) {
                // The rethrown ParseException2, like any other exception here, reaches the outer
                // Throwable catch, which reports it and returns false.
                throw ex;
            } finally {
                // Flushing first lets any record the dispatcher still holds reach the lambda
                // before the counts are logged and the session ends.
                dispatcher.flush();

                if (AppLogger.getInstance().infoReady()) {
                    AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                            String.format("Number of valid metric server records: %d, invalid metric server records: %d",
                                    validCount
                                            .get(),
                                    invalidCount.get()));
                }
                pipeline.endSession();
            }

            // Only on success: write an audit entry, wait for the metric server to confirm the
            // records, then queue session analysis for the same window.
            if (parsedSuccessfully) {
                AuditLog.getInstance()
                        .info(context.getResult().getOwnerKey(), AuditLog.LogLevel2.IMPORT,
                                "log(" + importData.getFullPath() + "),sent to metric server in " + Duration
                                        .between(startTime,
                                                Instant
                                                        .now()));

                // The verifier is given the final valid count, the number of records that reached
                // the sink, and the log name it checks against.
                LogMetricImportCompletedVerifierJob collector = new LogMetricImportCompletedVerifierJob(ServiceLocator
                        .getListenerHost(context.getOwner()
                                .getCustomerKey()),
                        logName, validCount.get());

                //log a timeout message in case the wait times out
                collector.setCancelTask(() -> {
                    // Logged under the "system" owner rather than the import's owner key; the
                    // lambda returns null because it is only used for its side effect.
                    AuditLog.getInstance()
                            .error("system", AuditLog.LogLevel2.IMPORT,
                                    String
                                            .format("Timed out waiting for %s import of %d records to be processed by metric server.",
                                                    logName,
                                                    validCount
                                                            .get()));
                    return null;
                });

                // call() runs the verifier directly on this thread instead of queueing it, and the
                // session analyzer job is queued only after it returns.
                collector.call();

                //now, queue up a session analyzer to process all of this!
                queueSessionAnalyzerJob(importSource,
                        ZonedDateTime
                                .ofInstant(Instant
                                        .ofEpochMilli(startMillis), context.getOwner()
                                        .getZoneId()),
                        ZonedDateTime
                                .ofInstant(Instant
                                        .ofEpochMilli(stopMillis), context.getOwner()
                                        .getZoneId()));

            } else {
                // A failed or inactive parse removes what was already sent. This sleeps 30
                // seconds, and any exception it throws is handled by the catch below.
                deletePartialImport();
            }
        } catch (Throwable ex) {
            // Catches Throwable, including Errors, so the failure is logged and mailed and false
            // is returned; the finally block still clears the in-use mark.
            handleImportFailure(ex);
            return false;
        } finally {
            importData.clearInUse();
        }
        return parsedSuccessfully;
    }

    /**
     * The record-configuration path: reads the log through a record data source and fans each
     * record out to text parsers built from the configurations. Those parsers feed the customer's
     * record consumers within the import window. It relies on the importData field set by
     * importLogfile.
     */
    public boolean parseRecords(RecordConfigurations configurations) {
        String methodName = "parseSingleRecordConfiguration";
        Instant startTime = Instant.now();

        boolean parsedSuccessfully = false;
        // Extract logfile data.
        String logName = importData.getFullPath();
        long startMillis = importData.getImportingStartTime();
        long stopMillis = importData.getImportingStopTime();

        int validPreFilter = 0;
        try {
            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, methodName,
                        "Log(" + logName + "),Start(" + DateUtil
                                .format(startMillis) + "),Stop(" + DateUtil.format(stopMillis) + ")");
            }

            importData.setInUse();

            // The enabled data types and the disabled fields come from the per-suffix logfile
            // settings and are passed to the parser factory to limit what is produced.
            Collection enabledDataTypes = cfsCfgMaster.xmgr.getXmlLogfiles(importData
                    .getSuffix()).getEnabledDataTypes();

            Collection disabledFields = cfsCfgMaster.xmgr.getXmlLogfiles(importData
                    .getSuffix()).getDisabledFields();

            //prepare the timezone, prefer the one from the log configuration, and default to the timezone
            //from the admin settings if not there
            ZoneId timezoneId = cfsCfgMaster.xmgr.getXmlLogfiles(importData.getSuffix())
                    .getTimezoneId(ServiceLocator.getZoneSettings(context.getOwner()
                            .getCustomerKey())
                    .getDefaultZone());

            // Same rule as in parseLogfile: customer serial number when multi-tenant, device
            // suffix otherwise.
            String importSource;
            if (cfsCfgMaster.product.isMultiTenant()) {
                importSource = context.getOwner().getCustomerKey().getSerialNumber();
            } else {
                // otherwise, import source is the device name
                importSource = importData.getSuffix();
            }
            // The file supplier tags the data with the import source, and the input source built
            // on it owns the control handed to each consumer wrapper and to the task.
            FileRecordDataSupplier xmlFile = new FileRecordDataSupplier(Paths.get(logName),
                    importSource);
            RecordDataInputSource recordParser = new RecordDataInputSource(xmlFile);
            // Unlike parseLogfile, both window ends are placed in the owner's zone here, and the
            // owner's zone is also the interval's reference zone.
            TimeBasedRecordConsumerWrapper.Interval contextBuilder = new TimeBasedRecordConsumerWrapper.Interval(Instant
                    .ofEpochMilli(startMillis)
                    .atZone(context.getOwner().getZoneId()), Instant
                            .ofEpochMilli(stopMillis)
                            .atZone(context.getOwner().getZoneId()), context
                            .getOwner().getZoneId());

            // Each customer record consumer is wrapped with the window, the parser control and the
            // import options. forEachOrdered keeps the handler list in the order the service
            // locator returned.
            List<RecordConsumer> handlers = new ArrayList<>();
            ServiceLocator.getRecordConsumers(context.getOwner().getCustomerKey())
                    .stream()
                    .map(job -> new TimeBasedRecordConsumerWrapper(contextBuilder, job, recordParser.getControl(), config
                            .getImportOptions()))
                    .forEachOrdered(handlers::add);

            // The parsers are created with failOnError and receive the timezone, the handlers and
            // the data type and field filters.
            Collection<TextParser> consumers = RecordConfigurationsFactory
                    .createParsers(configurations, timezoneId, handlers, enabledDataTypes, disabledFields, RecordConfigurationsFactory.failOnError);

            RecordListener wrapper;

            // One parser is used directly as the listener. With several, every record goes to each
            // parser in collection order; for example, two parsers each see every record. With
            // none, records are dropped.
            if (consumers.size() == 1) {
                wrapper = consumers.iterator().next();
            } else {
                wrapper = (parseContext, record) -> consumers.stream()
                        .forEach(c -> c.onRecord(parseContext, record));
            }

            // The consumer must be set before parse() is called, or parsed records have nowhere to
            // go.
            recordParser.setRecordConsumer(wrapper);

            // Besides reporting progress, this observer decides success through wasSuccessful()
            // once parsing ends.
            JobQueueProgressObserver importController = new JobQueueProgressObserver(progress,
                    progress.getTask());
            recordParser.addObserver(importController);

            progress
                    .formatStatus(9, new String[]{Paths.get(logName).getFileName().toString()});
            // Uses sourceControlSet rather than the controlSet used by parseLogfile, handing the
            // task the input source's control.
            progress.getTask().sourceControlSet(recordParser.getControl());
            try {
                recordParser.parse();
                // onComplete is called on every parser only when parse() returns normally; an
                // exception skips it and goes through the finally block.
                consumers.stream()
                        .forEachOrdered(RecordListener::onComplete);
                parsedSuccessfully = importController.wasSuccessful();
            } catch (IOException | ParseException2 ex) {
                throw ex;
            } finally {
                // Runs on every exit from the parse, including a rethrown exception: handlers are
                // closed, the thread sleeps 10 seconds, and the customer configuration is flushed.
                // Each call to parseRecords therefore takes at least 10 seconds.
                handlers.stream()
                        .forEachOrdered(RecordConsumer::close);
                SystemUtils.sleepQuietly(10000);
                ServiceLocator.getConfig(context.getOwner().getCustomerKey())
                        .flush();
            }

            // On success this path writes the audit entry and queues session analysis directly; it
            // has no completion-verifier wait like parseLogfile.
            if (parsedSuccessfully) {
                AuditLog.getInstance()
                        .info(context.getResult().getOwnerKey(), AuditLog.LogLevel2.IMPORT,
                                "log(" + importData.getFullPath() + "),sent to metric server in " + Duration
                                        .between(startTime,
                                                Instant
                                                        .now()));

                queueSessionAnalyzerJob(importSource,
                        ZonedDateTime
                                .ofInstant(Instant
                                        .ofEpochMilli(startMillis), context.getOwner()
                                        .getZoneId()),
                        ZonedDateTime
                                .ofInstant(Instant
                                        .ofEpochMilli(stopMillis), context.getOwner()
                                        .getZoneId()));

            } else {
                // Same cleanup as parseLogfile: a 30-second wait, a flush, then delete jobs.
                deletePartialImport();
            }
        } catch (Throwable ex) {
            // Catches Throwable as in parseLogfile; the outer finally still clears the in-use
            // mark.
            handleImportFailure(ex);
            return false;
        } finally {
            importData.clearInUse();
        }
        return parsedSuccessfully;
    }

    /**
     * Deletes partially imported data for a single logfile import.
     *
     */
    private void deletePartialImport() {
        String methodName = "deletePartialImport";

        // We need to wait for the Metric Server to flush its pipeline before attempting to delete the data
        // or we may end up deleting nothing, but data would be left in Metric Server.
        if (logging.getInstance().pminReady()) {
            logging.getInstance()
                    .pmin(LOG_CONTEXT_NAME, methodName,
                            "Waiting for metric server to flush before deleting partial import data.");
        }

        // wait for 30 seconds
        SystemUtils.sleepQuietly(30000);

        if (logging.getInstance().pminReady()) {
            logging.getInstance()
                    .pmin(LOG_CONTEXT_NAME, methodName, "Wait complete!");
        }

        // The customer configuration is flushed after the wait and before any delete job is queued.
        ServiceLocator.getConfig(context.getOwner().getCustomerKey())
                .flush();

        // When no logfile settings exist for the suffix, nothing is queued; only the wait and the
        // flush have taken effect.
        xmlLogfiles configFile = cfsCfgMaster.xmgr.getXmlLogfiles(importData.getSuffix());

        if (configFile != null) {

            // The temp directory comes from the storage of the settings' key, and the key's serial
            // number is passed as the delete job's directory.
            String xtmpDir = ServiceLocator.getStorage(configFile.getKey())
                    .getTempDirectory();
            String moduleKey = configFile.getKey()
                    .getSerialNumber();
            Optional<String> baseMetricIndex = configFile.getBaseMetricIndex();
            Optional<String> baseConnectionMetricIndex = configFile.getBaseConnectionMetricIndex();
            Optional<String> basePaloAltoMetricIndex = configFile.getBasePaloAltoMetricIndex();
            Optional<String> baseFortiGateMetricIndex = configFile.getBaseFortiGateMetricIndex();

            jobQueue queue = jobQueue
                    .getInstance();
            String owner = context.getResult().getOwnerKey();
            // Only the main delete job may remove the temp directory tree, and only for O365
            // settings; the extra index jobs always pass false.
            boolean deleteTmpDirectoryTree = configFile.isO365();

            List<DeleteImportDataJob> jobs = new ArrayList<>();

            // The main delete job is queued even when baseMetricIndex is an empty Optional. The
            // connection, Palo Alto and FortiGate jobs below are queued only when their index is
            // present, so one to four delete jobs result.
            DeleteImportDataJob job = createImportDeleteJob(importData, owner, xtmpDir, moduleKey, baseMetricIndex, deleteTmpDirectoryTree);
            int deleteJobStatus = queue.enqueue(job, false);

            if (logging.getInstance().pminReady()) {
                logging.getInstance()
                        .pmin(LOG_CONTEXT_NAME, methodName, "Job Queue status for adding delete job(" + deleteJobStatus + ")");
            }

            jobs.add(job);

            if (baseConnectionMetricIndex.isPresent()) {
                DeleteImportDataJob connectionJob = createImportDeleteJob(importData, owner, xtmpDir, moduleKey, baseConnectionMetricIndex, false);
                int connectionJobStatus = queue.enqueue(connectionJob, false);

                if (logging.getInstance().pminReady()) {
                    logging.getInstance()
                            .pmin(LOG_CONTEXT_NAME, methodName,
                                    "Job Queue status for adding delete connection job(" + connectionJobStatus + ")");
                }

                jobs.add(connectionJob);
            }

            if (basePaloAltoMetricIndex.isPresent()) {
                DeleteImportDataJob paloAltoJob = createImportDeleteJob(importData, owner, xtmpDir, moduleKey, basePaloAltoMetricIndex, false);
                int paloAltoJobStatus = queue.enqueue(paloAltoJob, false);

                if (logging.getInstance().pminReady()) {
                    logging.getInstance()
                            .pmin(LOG_CONTEXT_NAME, methodName,
                                    "Job Queue status for adding delete palo alto job(" + paloAltoJobStatus + ")");
                }

                jobs.add(paloAltoJob);
            }

            if (baseFortiGateMetricIndex.isPresent()) {
                DeleteImportDataJob fortiJob = createImportDeleteJob(importData, owner, xtmpDir, moduleKey, baseFortiGateMetricIndex, false);
                int fortiJobStatus = queue.enqueue(fortiJob, false);

                if (logging.getInstance().pminReady()) {
                    logging.getInstance()
                            .pmin(LOG_CONTEXT_NAME, methodName,
                                    "Job Queue status for adding delete FortiGate job(" + fortiJobStatus + ")");
                }

                jobs.add(fortiJob);
            }


            // The delete verifier is queued after all delete jobs, for this log's path only, and
            // it is the only enqueue here passed true.
            final int queueResult = queue.enqueue(new LogMetricDeleteVerifierJob(ServiceLocator.getListenerHost(configFile.getKey()),
                    Set.of(importData.getFullPath())), true);

            if (logging.getInstance().pminReady()) {
                logging.getInstance()
                        .pmin(LOG_CONTEXT_NAME, methodName,
                                "Job Queue status for adding delete verifier (" + queueResult + ")");
            }

        }

    }

    /**
     * Construct a job definition.
     */
    private DeleteImportDataJob createImportDeleteJob(LogfileImportData logfile,
                                                   String owner,
                                                   String xtmpDir,
                                                   String directory,
                                                   Optional<String> baseMetricIndex,
                                                   boolean deleteTmpDirectoryTree) {

        // Builds a delete job of the remove-import type for one metric index and stamps it with a
        // description naming the log path and with the caller's owner key.
        String methodName = "createImportDeleteJob(utilLogfileData)";

        DeleteImportDataJob task = new DeleteImportDataJob(JobDefaults
                .getRemoveImportType(),
                1,
                logfile,
                CfsData.cfsConfig,
                xtmpDir,
                directory,
                baseMetricIndex,
                deleteTmpDirectoryTree);

        task.setDescription("Removing Import data for logfile " + logfile.getFullPath());

        task.setOwner(owner);

        return (task);
    }

    /**
     * Queues up a session analyzer to process the imported data. If a session
     * analyzer job is already queued, the new time window is simply added
     * to the original job's list of windows.
     *
     * @return -1 if auto import is disabled, 0 if an existing job was extended,
     * otherwise the job queue status of the new job.
     */
    private int queueSessionAnalyzerJob(String prodSuffix, ZonedDateTime start, ZonedDateTime stop) {
        // Boolean.parseBoolean accepts only "true", ignoring case. A missing property defaults to
        // enabled, while any other value, for example "yes", disables auto import and returns -1.
        if (!Boolean.parseBoolean(System.getProperty("wc.sessions.autoimport", "true"))) {

            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, "queueSessionAnalyzerJob", "Auto session import disabled!");
            }
            return -1;
        }

        // Searches the job queue for jobs of type "Session Analyzer"; a found job is extended
        // instead of queueing another.
        QueueSearchResult results = jobQueue
                .getInstance()
                .searchQueue(QueueSearchKey.createTypeComparator("Session Analyzer"), true);

        if (results.hasJobs()) {
            // Only the first matching job is used, and it is cast to WebSessionAnalyzerJob.
            WebSessionAnalyzerJob job = (WebSessionAnalyzerJob) results.getJobList()
                    .iterator()
                    .next();

            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance()
                        .info(LOG_CONTEXT_NAME, "queueSessionAnalyzerJob", "Found existing job: " + job);
            }

            //we shouldn't find multiples of these in the queue, but if we do, we'll just use the first one and add more slices to that
            job.addSlice(prodSuffix, start, stop);
            // The existing job receives the new window as an extra slice and nothing new is
            // queued. Both callers ignore this return value.
            return 0;
        } else {

            //see if there is custom configuration for the tracker
            String configJson = ServiceLocator.getDataValue(context.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");

            // Stays null, and the job is built with a null configuration, when no custom value is
            // stored or when it fails to parse.
            SessionTrackerConfiguration config = null;

            if (configJson != null) {
                // The mapper is created for the system default zone, not the owner's zone used for
                // the slice times.
                ObjectMapper mapper = JsonMapperFactory.create(ZoneId.systemDefault());

                try {
                    // A parse failure is logged and not rethrown, so a malformed stored value
                    // still yields a job with the null configuration.
                    config = mapper.readValue(configJson, SessionTrackerConfiguration.class);
                } catch (IOException ex) {
                    if (AppLogger.getInstance().errorReady()) {
                        AppLogger.getInstance().error(LOG_CONTEXT_NAME, "queueSessionAnalyzerJob", String.format("ERROR: Unable to load custom tracker config. %s", ex));
                    }
                }
            }

            WebSessionAnalyzerJob job = new WebSessionAnalyzerJob(config);

            if (AppLogger.getInstance().infoReady()) {
                AppLogger.getInstance().info(LOG_CONTEXT_NAME, "queueSessionAnalyzerJob", "New job: " + job);
            }

            // The window is added as a slice before enqueueing, so the new job never enters the
            // queue without one; the queue's status for it is returned.
            job.addSlice(prodSuffix, start, stop);
            return jobQueue.getInstance().enqueue(job, false);
        }
    }
}
