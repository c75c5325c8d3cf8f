/*
 * Queued job that wraps one report, import or export request. The constructor fixes the
 * description and the export location. performJob builds the configuration state and a
 * ReportRequestThread, then runs it synchronously on the calling thread, and
 * completeVerificationCheck afterwards logs whether the import left import times on the logfile.
 * Result status and description are set to success before the run and replaced only by the
 * OutOfMemoryError handler or by cancelling an import. Cancellation works through the monitor and
 * through the parser controls registered with controlSet and sourceControlSet, and it has effect
 * only once performJob has created the reporter.
 */
package wc.cf.server;

import unnamed.CfsData;
import unnamed.ReportRequest;
import unnamed.utilSystem;
import unnamed.HtmlReportUtil;
import unnamed.JobDescriptionProvider;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.JobMonitorData;
import unnamed.ReportRequestThread;
import unnamed.LogfileImportData;
import unnamed.ProfileRecord;
import unnamed.ReportJobResults;
import unnamed.ReportJobResultsImpl;
import unnamed.ProductConfigState;
import unnamed.LogfileParser;
import unnamed.RecordDataInputSource;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.xml.xmlLogfiles;

/**
 * This class contains the data that needs to be saved when a report request is
 * placed into a queue.
 */
public class cfsJobRequestData extends AbstractJob {

    /**
     * This is the class name used in logging calls from this class.
     */
    private static final String CURRENT_CLASS_NAME = "cfsJobRequestData";

    /**
     * This object contains all of the request data for the report request.
     */
    private ReportRequest requestInfo;
    /**
     * This object is used to process the report requests.
     */
    private ReportRequestThread reporter;
    /**
     * This object is used to control the import process if it is currently
     * running.
     */
    private LogfileParser.ParserControl control;
    /**
     * Parse-state handle of the record input source; when not null, cancelRequest sets it to
     * INTERRUPT. Null until sourceControlSet is called.
     */
    private RecordDataInputSource.ParseControl sourceControl;
    /**
     * This object contains all of the configuration settings for the report
     * request.
     */
    private ProductConfigState config;
    /**
     * This sets up the monitor data for the duration of the engine's operation
     * and controls it.
     */
    private JobMonitorData jmd;
    /**
     * The results specific for a report request. This will contain any error
     * information that occurs while processing the job.
     */
    private ReportJobResults results;
    /**
     * Profile supplied at construction; this class only hands it out through reportConfigGet.
     */
    private ProfileRecord reportConfig;

    /**
     * Uses the report type defaults with priority 2 and an empty request, and leaves results and
     * reportConfig null.
     */
    private cfsJobRequestData() {
        super(JobDefaults.getReportType(), 2);
        this.requestInfo = new ReportRequest();
        setDescription("Initializing Report Engine...");
        this.control = null;
        this.sourceControl = null;
    }

    /**
     * Delegates with a fresh empty ProfileRecord and a results object built with null.
     */
    public cfsJobRequestData(String key, int priority, ReportRequest request) {
        this(key, priority, new ProfileRecord(), request, new ReportJobResultsImpl(null));
    }

    public cfsJobRequestData(String key, int priority, ProfileRecord configv,
            ReportRequest request, ReportJobResults resultsv) {
        super(key, priority);
        this.requestInfo = new ReportRequest();
        setDescription("Initialize Report Engine...");

        this.reportConfig = configv;
        this.requestInfo = request;
        // Every request gets its export location overwritten with
        // cfsCfgMaster.categoryResolutionStatus, whatever the caller set; a null request throws
        // NullPointerException here.
        this.requestInfo.setExportLocation(cfsCfgMaster.categoryResolutionStatus);
        this.results = resultsv;
        // Import requests are described by their logfile path, for example "Importing data for log
        // file /var/log/a.log"; all other requests by their report type name.
        if (this.requestInfo.getRequestType().isImport()) {
            setDescription("Importing data for log file " + requestInfo.getDataFilter().getFullPath());
        } else {
            setDescription(requestInfo.getReportType().getName());
        }
    }

    @Override
    public boolean completeVerificationCheck() {
        final String methodName = "completeVerificationCheck";
        // isValid is never changed, so the method always returns true and its only effect is
        // logging.
        boolean isValid = true;
        LogfileImportData testEntry = null;
        xmlLogfiles xmlRequestData = null;
        /**
         * Get the logfile entry of the request.
         */
        testEntry = requestInfo.getDataFilter();
        // Requests without a logfile, such as plain reports, skip the check entirely.
        if (testEntry != null) {
            loggingEvent.importData("Primary checking if (" + testEntry.getFullPath() + ") finished succesfully.");
            /**
             * Look up the logfile configuration by its alias (suffix).
             */
            xmlRequestData = cfsCfgMaster.xmgr.getXmlLogfiles(testEntry.getSuffix());
            // Null means no logfile configuration is registered under the logfile's suffix; that
            // case only logs an error.
            if (xmlRequestData != null) {

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(
                            CURRENT_CLASS_NAME,
                            methodName,
                            "Logfile (" + testEntry.getFullPath()
                            + ") stored in configuration ("
                            + xmlRequestData.aliasGet()
                            + ")");
                }
                // Refreshes the configuration's logfile information before the lookup so that the
                // import that just ran is reflected.
                xmlRequestData.updateLogfilesInformation();
                LogfileImportData logfileEntry = xmlRequestData.getUtilLogfileData(testEntry.getFullPath());

                // Presence of import times is the success test; either outcome only produces an
                // event-log entry.
                if (logfileEntry.hasImportTimes()) {
                    loggingEvent.importData("Data imported succesfully for \"" + testEntry.getFullPath() + "\"");
                } else {
                    loggingEvent.importDataError("Data did not imported succesfully for \"" + testEntry.getFullPath() + "\" .\n" + logfileEntry.toString());
                }
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(
                            CURRENT_CLASS_NAME,
                            methodName,
                            "ERROR: Could not find configuration for ("
                            + testEntry.getFullPath()
                            + "). Alias(" + testEntry.getSuffix() + ").");
                }
            }
        }

        return isValid;
    }

    /**
     * Begin the import and store the data in the database.
     *
     * @return boolean Was it able to perform the job.
     */
    @Override
    public boolean performJob() {
        final String methodName = "performJob";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "BEGIN...");
        }
        // RUNNING is recorded before the request is logged and the configuration is built.
        results.setStatus(ReportJobResults.JobStatus.RUNNING);
        requestInfo.logRequest(false);
        this.jmd = new JobMonitorData();
        /**
         * We need to load the settings specified when the report request was
         * sent
         */
        this.config = ProductConfigState.create(
                this.requestInfo, CfsData.cfsConfig);

        /**
         * This is specifically used to display the other category name for
         * those categories not used in the report.
         */
        HtmlReportUtil.setOtherCategoryName((this.config.getCategoryFilterState().getDefaultCategory() != null)
                ? this.config.getCategoryFilterState().getDefaultCategory().getCategoryName() : "Other");
        // The reporter receives this job and reads requestInfo, the monitor, config and results
        // through the getters below, which is why jmd and config are assigned first. A non-null
        // reporter is also what lets cancelRequest act.
        this.reporter = new ReportRequestThread(this, CfsData.cfsConfig);
        // Success text is set before the run and stays unless the OutOfMemoryError handler or an
        // import cancel replaces it; exports are also marked saved in advance.
        if (requestInfo.getRequestType().isReport()) {
            setResultStatus(true);
            setResultDescription("Successfully created \"" + this.requestInfo.getReportType().getName() + "\" report");
        } else if (requestInfo.getRequestType().isImport()) {
            setResultStatus(true);
            setResultDescription("Successfully imported " + this.requestInfo.getDataFilter().getFullPath());
        } else if (requestInfo.getRequestType().isExport()) {
            results.setSaved(true);
            setResultStatus(true);
            setResultDescription("Successfully exported data");
        }
        /**
         * Run the report request.
         */
        try {
            // run() is called directly, so the request executes on the current thread rather than
            // a new one.
            this.reporter.run();
            /**
             * Use the current time if no value has been set.
             */
            if (results.getRecordCount() == -1) {
                // -1 means no record count was set; the current epoch milliseconds are stored in
                // its place.
                results.setRecordCount(System.currentTimeMillis());
            }
        } catch (OutOfMemoryError ome) {
            // Only OutOfMemoryError is caught; any other throwable from run leaves performJob and
            // skips the cleanup below.
            results.setStatus(ReportJobResults.JobStatus.OUT_OF_MEMORY);
            results.getMetadata().put("failure_body", "Product ran out of memory while running report. Please increase memory settings.");
            StringBuffer subject = new StringBuffer();
            String reason = "This product is unable to complete the current " + requestInfo.getRequestType().getLabel() + " due to insufficient virtual memory. Please increase this product's memory setting to continue.";
            setResultStatus(false);
            setResultDescription(reason);
            final String CURRENT_NAME = "cfsJobRequestData";
            final String CURRENT_FUNCTION = "performJob";
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_NAME, CURRENT_FUNCTION, reason);
            }            //Prefix the email's Subject line with the server name when configured.
            // The server name prefix is added only when that email option is on and the server
            // name differs from the default "brand deployment" name, giving for example "web01:
            // <product name>: Job Error".
            if ((CfsData.cfsConfig.emailServerNameGet() == true)
                    && (CfsData.cfsConfig.serverNameGet().equals(cfsCfgMaster.productInfo.getBrand() + " " + cfsCfgMaster.productInfo.getDeployment()) == false)) {
                subject.append(CfsData.cfsConfig.serverNameGet());
                subject.append(": ");
            }
            subject.append(cfsCfgMaster.productInfo.getProductName());
            subject.append(": Job Error");
            // Notifies the administrator address using the configured mail server, port, sender
            // and credentials.
            JobDescriptionProvider.sendMail(subject.toString(), reason, CfsData.cfsConfig.emailServerGet(), CfsData.cfsConfig.emailServerPortGet(),
                    CfsData.cfsConfig.getEmailFromRecipient(), CfsData.cfsConfig.emailAddressAdministratorToGet(), CfsData.cfsConfig.emailUsernameGet(), CfsData.cfsConfig.emailPasswordGet());

        }
        // Runs after a normal finish and after a caught OutOfMemoryError, clearing the query data
        // the reporter held.
        this.reporter.resetQueryData();
        utilSystem.dumpRuntime();
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName,
                    "profiling statistics "
                    + logging.getInstance().getProfilingStatistics());
        }
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "END.");
        }
        // The policy reload ends every completed run; performJob always returns true, so failure
        // is reported only through the result status and description.
        this.config.reloadPolicy();
        return true;
    }

    /**
     * Cancel the current running report request for the job.
     *
     * @return boolean <b>true</b> if the cancel was issued to the running
     * report request.<br>
     * <b>false</b>otherwise.
     */
    public synchronized boolean cancelRequest() {
        final String methodName = "cancelRequest";
        // Stays false when the reporter does not exist yet, i.e. when cancelling before performJob
        // has run.
        boolean returnID = false;
        try {
            if (reporter == null) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(
                            CURRENT_CLASS_NAME,
                            methodName,
                            "ERROR:Reporter is NULL. Unable to cancel job.");
                }
            } else {
                // Only imports get a cancelled result description; reports and exports keep the
                // success text that performJob set.
                if (this.requestInfo.getRequestType().isImport()) {
                    setResultStatus(false);
                    setResultDescription("Cancelled import of "
                            + this.requestInfo.getDataFilter().getFullPath());
                }

                returnID = true;
                // jmd is assigned before reporter in performJob, so a non-null reporter implies a
                // monitor to finish and cancel here.
                this.jmd.setFinished();
                this.jmd.cancel();
                // A control is null when no parse is in progress or it was reset; only registered
                // controls are told to stop.
                if (this.control != null) {
                    this.control.requestCommand(LogfileParser.ParserControl.RunCommand.STOP);
                }
                if (this.sourceControl
                        != null) {
                    this.sourceControl.setState(
                            RecordDataInputSource.ParseControl.ParseState.INTERRUPT);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the method still returns true if it got past
            // the reporter check.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }
        }

        return returnID;
    }

    /**
     * Cancels the job.
     */
    @Override
    public synchronized void cancelJob() {
        // Base cancellation runs first, then the status becomes CANCELLED, then any in-flight work
        // is stopped; results must not be null here.
        super.cancelJob();
        this.results.setStatus(ReportJobResults.JobStatus.CANCELLED);
        cancelRequest();
    }

    /**
     * Returns the full path of the request's logfile, if any.
     *
     */
    @Override
    public String toString() {
        // Yields an empty string when the request has no logfile.
        StringBuffer retBuffer = new StringBuffer();
        LogfileImportData firstfile = requestInfo.getDataFilter();
        if (firstfile != null) {
            retBuffer.append(firstfile.getFullPath());
        }
        return (retBuffer.toString());
    }

    @Override
    public String getEmailBody() {
        return this.requestInfo.toSummary();
    }

    public final ReportRequest requestInfoGet() {
        return this.requestInfo;
    }

    public final JobMonitorData monitorGet() {
        return jmd;
    }

    public final ProductConfigState configGet() {
        return this.config;
    }

    /**
     * Registers the running import parser so cancelRequest can send it STOP; controlReset clears
     * it again.
     */
    public void controlSet(LogfileParser.ParserControl controlv) {
        this.control = controlv;
    }

    public void controlReset() {
        this.control = null;
    }

    /**
     * Registers the input source's parse control so cancelRequest can interrupt it;
     * sourceControlReset clears it.
     */
    public void sourceControlSet(RecordDataInputSource.ParseControl controlv) {
        this.sourceControl = controlv;
    }

    public void sourceControlReset() {
        this.sourceControl = null;
    }

    public final ReportJobResults resultsGet() {
        return this.results;
    }

    public final ProfileRecord reportConfigGet() {
        return this.reportConfig;
    }

}
