/*
 * Runs one queued report job on a low-priority thread. run first checks the license, the server
 * status, the log configuration alias, the list version for cloud service reports and the user
 * filter. The first failing check records EXCEPTION status and metadata and queues an admin email;
 * otherwise the request type picks import, report or export. For reports, setupRequestData builds
 * the shared reportData and the report type builds reportGenerator from it.
 * createAndDeliverReports then splits the request into per-group, per-id and per-category runs,
 * writes each file and hands it to deliverReport. Cancellation is read from the job queue's
 * current running job.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsJobRequestData;
import wc.jetty.jal.jalList;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

public class ReportRequestThread extends Thread
{
	// FIELDS

	private static String LOG_TAG = "cfsJobRequest";

	private boolean                  cancelled       = false;
	/**
	 * Set in runReport and used for every bucket written by createAndDeliverReports;
	 * resetQueryData clears it.
	 */
	private	ReportWriter	   	  	 reportGenerator = null;
	
	/**
	 * Rebuilt by each setupRequestData call. createAndDeliverReports changes its result and report
	 * config for each bucket.
	 */
	public ReportJob                 reportData    = null;
	/**
	 * Holds the request's config, results, progress monitor and report config; all outcomes of the
	 * job are written into it.
	 */
	public cfsJobRequestData         requestData   = null;
	public cfsCfgMaster             cfgMaster     = null;
	
	private String statusText = "";
	/**
	 * Maps a group uid to either the group marker or an id under that group. Because it is a
	 * HashMultimap, a repeated pair is stored once. It is never cleared, so a second
	 * createReportBuckets call adds to the existing entries.
	 */
	private Multimap<String, String> groupIds = HashMultimap.create();

    /**
     * Taken from requestData when the thread is built. In multi-report mode it is used as the
     * template that each per-bucket copy starts from.
     */
    private ReportRequest reportInfo;

	// PUBLIC METHODS

	/**
	 * Constructor for ReportRequest
	 * 
	 * 
	 * @param rd the user's query parameters (required)
	 */
	public ReportRequestThread(cfsJobRequestData rd, cfsCfgMaster cfg)
	{
		String methodName = "contructor";

		requestData = rd;
        reportInfo = requestData.requestInfoGet();

		cfgMaster = cfg;
	}

	/**
	 * Runs report thread.  For background report running.  
	 * 
     * Inputs:
     *      Holds a reference to a cfsJobRequestData object that will be used to generate
     *      the request.
     * 
     * Outputs:
     *      The results are held inside the cfsJobRequestData object.
     * 
	 */
	@Override
	public void run()
	{
        String methodName = "run:start";

        try {
            // The lowest thread priority keeps report work from competing with other server
            // threads.
            setPriority(MIN_PRIORITY);

            // The license is checked for the request's zone, not for the whole product.
            LicenseChecker.DetailedLicenseInfo licenseInfo = cfsCfgMaster.productInfo.getLicenseInfo(requestData.configGet().getZoneId());
            // Every failure branch below follows the same steps: set a status message, copy the
            // event parameters into results metadata with a msgType, set EXCEPTION and queue the
            // event as an email.
            if (!licenseInfo.isUsable()) {
                ReportJobResults results = requestData.resultsGet();
                results.getStatus().setMessage("Product is not keyed");

                ReportEvent re = new ReportAdminInvalidKeyEvent(requestData.configGet(), requestData.resultsGet());
                re.getParameters().put("serial", CfsData.cfsConfig.serialNumberGet());
                re.getParameters().put("key", CfsData.cfsConfig.currentKeyGet());
                re.getParameters().put("statusMessage", licenseInfo.getMessage());
                results.getMetadata().putAll(re.getParameters());
                results.getMetadata().put("msgType", "key");
                results.setStatus(ReportJobResults.JobStatus.EXCEPTION);
                ServiceLocator.getAccessPolicy().queueEmailEvent(re);
            } else if (cfgMaster.getServerStatus() == 3) {
                // If the server status is error don't allow a report to back end.
                this.requestData.resultsGet().getStatus().setMessage("Server Status Error: " + cfsCfgMaster.logDirectory2);
                ReportEvent re = new ReportAdminServerErrorEvent(this.requestData.configGet(), this.requestData.resultsGet());
                re.getParameters().put("statusMessage", cfsCfgMaster.logDirectory2);
                this.requestData.resultsGet().getMetadata().putAll(re.getParameters());
                this.requestData.resultsGet().getMetadata().put("msgType", "servererror");
                this.requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
                ServiceLocator.getAccessPolicy().queueEmailEvent(re);
            } else if (cfsCfgMaster.xmgr.getAliasByUid(this.requestData.requestInfoGet().getLogConfiguration()).equals(
                    "ALIAS NOT FOUND")) {
                this.requestData.resultsGet().getStatus().setMessage("Invalid data configuration");
                ReportEvent re = new ReportAdminServerErrorEvent(this.requestData.configGet(), this.requestData.resultsGet());
                re.getParameters().put("statusMessage", this.requestData.resultsGet().getStatus().getMessage() );
                this.requestData.resultsGet().getMetadata().putAll(re.getParameters());
                this.requestData.resultsGet().getMetadata().put("msgType", "servererror");
                this.requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
                ServiceLocator.getAccessPolicy().queueEmailEvent(re);
		    } else if ((this.requestData.requestInfoGet().getReportType() == ReportType.CLOUD_SERVICES_DETAIL
					|| this.requestData.requestInfoGet().getReportType() == ReportType.CLOUD_SERVICES_SUMMARY)
					&& new jalList().getListVersion() < 9) {
				String message = "The Cloud Services report requires the latest version of the list.";
				this.requestData.resultsGet().getStatus().setMessage("Server Status Error: " + message);
				ReportEvent re = new ReportAdminServerErrorEvent(this.requestData.configGet(), this.requestData.resultsGet());
				re.getParameters().put("statusMessage", message );
				this.requestData.resultsGet().getMetadata().putAll(re.getParameters());
				this.requestData.resultsGet().getMetadata().put("msgType", "servererror");
				this.requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
				ServiceLocator.getAccessPolicy().queueEmailEvent(re);
			} else if (!this.requestData.configGet().getUserFilter().isPresent()) {
				String message = "Report requires metric server configuration.";
				this.requestData.resultsGet().getStatus().setMessage("Server Status Error: " + message);
				ReportEvent re = new ReportAdminServerErrorEvent(this.requestData.configGet(), this.requestData.resultsGet());
				re.getParameters().put("statusMessage", message );
				this.requestData.resultsGet().getMetadata().putAll(re.getParameters());
				this.requestData.resultsGet().getMetadata().put("msgType", "servererror");
				this.requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
				ServiceLocator.getAccessPolicy().queueEmailEvent(re);
			} else if (reportInfo.getRequestType().isImport()) {

                //	Import data 

                setName(reportInfo.getRequestIdentity() + "-IMPORT DATA-" + StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2));

                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(LOG_TAG, methodName, "Request to Import Data...");
                }

                importData();
            } else if ( reportInfo.getRequestType().isReport() ) {
			
				//	Report 

                setName(reportInfo.getRequestIdentity() + "-" + reportInfo.getReportType().ordinal() + "-" + StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2));

                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(LOG_TAG, methodName, "Report Request...");
                }

				runReport();
			}
            else if ( reportInfo.getRequestType().isExport() ) {

                //	Export data 

                setName(reportInfo.getRequestIdentity() + "-EXPORT DATA-" + StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2));

                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(LOG_TAG, methodName, "Request to Export Data...");
                }

                exportData();
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_TAG, methodName, "ERROR:unknown request type(" + reportInfo.getRequestType() + ")");
                }
			}
			// This is reached after every branch, including the precheck failures and the unknown
			// request type, so the monitor always ends at 100 percent and finished.
			requestData.monitorGet().setPercentage(100);
			requestData.monitorGet().setFinished();
			requestData.monitorGet().setStatusIndex(14);
			requestData.monitorGet().formatStatus(31, new Object[0]);
		} catch (Exception e) {
            // Exceptions that reach here are logged, the job is marked EXCEPTION and the monitor
            // is finished.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
            }
            requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
            requestData.resultsGet().getStatus().setMessage(e.toString());
            requestData.monitorGet().setFinished();
		}
	}

	/**
	 * Generates the requested report and delivers it unless the job was cancelled.
	 */
    private void runReport() {
        String methodName = "processRequestReport";

        ElapsedTimer timer = new ElapsedTimer();

        requestData.monitorGet().setTask(requestData);

        //  Fetch data

        setupRequestData();

        //  Build reports

        reportGenerator = reportInfo.getReportType().generate(reportData);

        loggingEvent.report(reportInfo.getRequestIdentity(), "Starting " +
                reportInfo.getReportType().getEnglishName() + " report");

        if (isJobCancelled()) {
            loggingEvent.report(reportInfo.getRequestIdentity(), reportInfo.getReportType().getEnglishName() + " report was cancelled");
        } else {
			createAndDeliverReports(true);

            loggingEvent.report(reportInfo.getRequestIdentity(), reportInfo.getReportType().getEnglishName() +
                    " report completed");
        }
	}

	/**
	 * Imports log files through the configuration found for the filter's proxy type. When no
	 * configuration is found, nothing is imported and the job status is left unchanged.
	 */
	private void importData() {
        String methodName = "processRequestImportData";

        requestData.monitorGet().setTask(requestData);

        //  Fetch data

        setupRequestData();

        //  Configure importer

        LogfileImportData dataFilter = reportData.getResult().getDataFilter();
        LogConfigurationEngine engine = LogConfigurationEngine.getInstance();
        LogfileConfiguration logConfig =  engine.getConfiguration(cfsCfgMaster.xmgr.getTypeOfProxyByUid(dataFilter));

        if (null != logConfig) {
            LogfileImporter importer = new LogfileImporter();

            importer.setConfig(cfgMaster);
            importer.setContext(reportData);
            importer.setProgress(requestData.monitorGet());

            //  Import files

            if(!importer.importLogfile() && !requestData.monitorGet().isCancelled()) {
                //  Something went wrong; a cancelled import keeps its CANCELLED status
                requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
                requestData.resultsGet().getStatus().setMessage("Log file import failed");
            }
        }
    }

    private void exportData() {
        //  Data export is not implemented.
    }

    /**
     * Creates the report data for the current request.
     */
    private void setupRequestData() {
        String methodName = "setupRequestData";

        reportData = new ReportJob(requestData.configGet());
        reportData.setResult(reportInfo);
    }	

    /**
     * Collects the requested groups and ids into report buckets, keyed by group.
     */
    private synchronized void createReportBuckets() {

        String methodName = "createReportBuckets";

        for ( String uid : reportInfo.getGroups() ) {
            addGroupId(uid, ReportConstants.groupIdMarker());
        }
        for ( String ip  : reportInfo.getIds() ) {
            addGroupId("" + reportData.getOwner().getLicenseState().getParentUidByName(ip), ip);
        }
    }

    /**
     * PDF and CSV get their own writers; every other format is written as HTML.
     */
    private ReportOutput createReportWriter(ReportRequest.ReportFormat format, String filename) throws IOException {
        switch (format) {
            case PDF:
                return new PdfReportWriter(filename);
            case CSV:
                return new CsvReportWriter(filename);
            default:
                return new HtmlReportWriter(filename);
        }
    }

    /**
     * Creates a report for every group, id and category of the request and
     * delivers each one unless the job was cancelled.
     */
    public synchronized void createAndDeliverReports( boolean   includeTimeStamp ) {

        String methodName = "createAndDeliverReports";

        String  pdfReportExt = "";
        String  reportExt    = "";
        if(logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_TAG, methodName, "BEGIN...");
            logging.getInstance().pmin(LOG_TAG, methodName, "Status(" + includeTimeStamp + ")");
        }
        try {
            String currentGroup;
            String currentId;

            ElapsedTimer timer = new ElapsedTimer();

            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_TAG, methodName, "howToReceiveReport \"" + reportInfo.getReportDelivery().getLabel() + "\"");
            }

            // Several categories are kept only for category audit reports. For all other types the
            // request's own category set is emptied, which also changes reportInfo.
            if (reportInfo.getSelectedCategories().size() > 1 && !ReportType.isCategoryAudit(reportInfo.getReportType())) {
                reportInfo.getSelectedCategories().clear();
            }
            Set<String> reportCategories = new HashSet<String>(reportInfo.getSelectedCategories());
            // An empty set gets one "" entry so the inner loop runs once; "" later becomes an
            // empty category set on the copied request.
            if (reportCategories.isEmpty()) {
                reportCategories.add("");
            }

            createReportBuckets();

            //  Split into single reports when there is more than one to make

            boolean isMultiReport = reportInfo.isMultiReport() && !reportInfo.getFrequency().equalsIgnoreCase("customtimeframe");
            if ((groupIds.size() > 1) || (reportCategories.size() > 1)) {
                isMultiReport = true;
            }

            for ( Map.Entry<String, String> entry : groupIds.entries()) {

                ReportRequest currentReportInfo;
                ProfileRecord  report;
                currentGroup = entry.getKey();
                currentId = entry.getValue();

                for (String category : reportCategories) {
                    // In multi mode each run gets a copy of the request narrowed to one group or
                    // one id and one category, and a policy record built for that copy. Otherwise
                    // the original request and requestData's report config are used unchanged.
                    if (isMultiReport) {
                        // Break apart the multi-report into single reports here
                        currentReportInfo = new ReportRequest(reportInfo);
                        currentReportInfo.clearGroups();
                        HashSet<String> singleCategoryContainer = new HashSet<>();
                        if (!category.isEmpty()) {
                            singleCategoryContainer.add(category);
                        }
                        currentReportInfo.setCategories(singleCategoryContainer);
                        if ( currentId.equalsIgnoreCase(ReportConstants.groupIdMarker())) {
                            currentReportInfo.addGroup(currentGroup);
                        } else {
                            currentReportInfo.addId(currentId);
                        }
                        report = ServiceLocator.getPolicyRegistry(DeviceAddress.ofSerial(currentReportInfo.getOwnerKey())).createPolicyFor(currentReportInfo);
                    } else {
                        // Do a simple report run; leave the IDs or Groups as is.
                        currentReportInfo = reportInfo;
                        report = requestData.reportConfigGet();
                    }

                    // The generator was built from this same reportData object, and these setters
                    // point it at the current bucket before it writes.
                    reportData.setResult(currentReportInfo);
                    reportData.setReportConfig(report);

                    if(logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(LOG_TAG, methodName, "currentGroup(" + currentGroup
                                + ")->currentId (" + currentId + ")");
                    }

                    GaiUser currentRange;
                    if ( currentId.equalsIgnoreCase(ReportConstants.groupIdMarker())) {
                        // Group buckets need a numeric uid. A non-numeric group throws
                        // NumberFormatException, which the outer catch turns into a failed job.
                        currentRange = reportData.getOwner().getLicenseState().getNodeByUid(Long.parseLong(currentGroup));
                    } else {
                        currentRange = reportData.getOwner().getLicenseState().findNode(currentId);
                    }

                    // The work file name gets "csv" for CSV and "html" for every other format, PDF
                    // included. The delivery name in deliverReport uses the format's own name.
                    String reportPath = ServiceLocator.getStorage(reportData.getOwner().getCustomerKey()).getOutputDirectory() + utilProductPaths.getFileSeparator() +
                        ServiceLocator.getStorage(reportData.getOwner().getCustomerKey()).buildWorkFileName(currentReportInfo, currentGroup, currentId,
                            category, currentRange, reportData.getOwner(), cfgMaster.fileNameOptionGet(), cfgMaster.fileNameFormatGet(),
                            ReportRequest.ReportFormat.CSV.equals(currentReportInfo.getFormat()) ? "csv" : "html");
                    // The chosen writer is wrapped in an 8192-size buffer, and the request records
                    // the path the buffer reports as its export location.
                    ReportOutput buffer = new BufferedReportWriter(8192, createReportWriter(currentReportInfo.getFormat(), reportPath));
                    currentReportInfo.setExportLocation(buffer.getPath());
                    
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(LOG_TAG, methodName, "Report filename: " +
                                currentReportInfo.getExportLocation());
                    }

                    // The finally block closes the file even when writing fails. If the job was
                    // cancelled, it also deletes the file; any write exception still goes on to
                    // the outer catch.
                    try {
                        reportGenerator.write(buffer, currentGroup, currentId, category);
                    } catch (Exception e)
                    {
                        throw e;
                    } finally {
                        buffer.close();

                        if( isJobCancelled()) {
                            loggingEvent.report(reportInfo.getRequestIdentity(), reportInfo.getReportType().getEnglishName() + " report was cancelled");
                            if (logging.getInstance().pdebugReady()) {
                                logging.getInstance().pdebug(LOG_TAG, methodName, "report was canceled. do not deliver.");
                            }

                            Files.deleteIfExists(Paths.get(buffer.getPath()));
                        }
                    }

                    // A cancelled job skips delivery, but the loop still writes and deletes the
                    // file for each remaining bucket.
                    if ( !isJobCancelled()) {
                        //  Deliver reports to the client

                        deliverReport(includeTimeStamp, "",
                                currentGroup, currentId, category, currentReportInfo, report, currentRange);
                    }
                }
            }

            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_TAG, methodName,
                        "Actual time to create all reports(" + timer.elapsed() + ")");
            }

            // SUCCESS is set only when the job was not cancelled. With grouped email delivery,
            // this single event covers all reports, while deliverReport sends no email of its own.
            if( !isJobCancelled()) {
                requestData.resultsGet().setStatus(ReportJobResults.JobStatus.SUCCESS);

                if (requestData.configGet().isGroupReports() && (requestData.requestInfoGet().getReportDelivery().isEmail())) {

                    InteractiveReportEvent re =
                            new InteractiveReportEvent(DeviceAddress.ofSerial(reportInfo.getOwnerKey()), new Date(),
                            requestData.configGet(), requestData.resultsGet());
                    ServiceLocator.getAccessPolicy().queueEmailEvent(re);
                }
            }
        } catch (Exception e) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
            }

            requestData.resultsGet().setStatus(ReportJobResults.JobStatus.EXCEPTION);
            requestData.resultsGet().getStatus().setMessage(e.toString());
            ReportEvent re = new ReportAdminExceptionEvent(requestData.configGet(), requestData.resultsGet());
            re.getParameters().put("message", e.toString());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            if (e.getCause() != null) {
                sw.append("\nCause: ");
                e.getCause().printStackTrace(new PrintWriter(sw));
            }
            re.getParameters().put("stacktrace", sw.toString());
            requestData.resultsGet().getMetadata().putAll(re.getParameters());
            requestData.resultsGet().getMetadata().put("msgType", "exception");
            ServiceLocator.getAccessPolicy().queueEmailEvent(re);
        }
    }

    /**
     * Records a generated report in the results and delivers it by the requested method.
     */
    public synchronized void deliverReport(boolean includeTimeStamp, String statusText,
                                           String currentGroup, String currentId, String category,
                                           ReportRequest currentReportInfo,
                          ProfileRecord report, GaiUser currentRange)
                                throws IOException, PdfConversionException {
        String methodName = "deliverReports";

        if(logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_TAG, methodName, "currentGroup(" +
                    reportData.getOwner().getLicenseState().getNameByUidText(currentGroup) + ")");
        }

        String reportLoc = currentReportInfo.getExportLocation();
        String reportName = ServiceLocator.getStorage(reportData.getOwner().getCustomerKey()).buildDeliveryFileName(currentReportInfo,
                currentGroup, currentId, category, currentRange, reportData.getOwner(), cfgMaster.fileNameOptionGet(),
                cfgMaster.fileNameFormatGet(), ReportRequest.ReportFormat.CSV == currentReportInfo.getFormat() ?
                        "zip" : currentReportInfo.getFormat().name().toLowerCase(Locale.ENGLISH));

        // Save the current path and file name to results.
        requestData.resultsGet().putResult(report.getLabel(),
                new ReportJobResults.ResultValue(reportLoc, reportName));

        if ( !requestData.configGet().isGroupReports() && (currentReportInfo.getReportDelivery().isEmail()) ) {
            InteractiveReportEvent re = new InteractiveReportEvent(requestData.configGet(), report, requestData.resultsGet(), reportLoc, reportName);
            ServiceLocator.getAccessPolicy().queueEmailEvent(re);
        } else if ( currentReportInfo.getReportDelivery().isSaved() ) {
            // The save directory is created if missing, and an existing file with the same
            // delivery name is replaced.
            Path file = Paths.get(reportLoc);
            Path directory = Paths.get(currentReportInfo.getIdentitySaveDirectory());
            Files.createDirectories(directory);
            Files.copy(file, directory.resolve(reportName), StandardCopyOption.REPLACE_EXISTING);
        }

        // The log line names the group, the id, any selected URLs and the delivery label.
        String output = currentReportInfo.getReportType().getEnglishName() + " generated for " +
                "\"" + reportData.getOwner().getLicenseState().getNameByUidText(currentGroup) + "/" + currentId + "\"";
        if ( currentReportInfo.getSelectedUrls().size() > 0 ) {
            output += ", with urls " + currentReportInfo.getSelectedUrls().toString();
        }
        output += ", " + "delivery via " + "\"" + currentReportInfo.getReportDelivery().getLabel() + "\"";

        loggingEvent.report(currentReportInfo.getRequestIdentity(), output);
    }

    /**
     * Check if the current jobqueue element has been flagged for cancel. 
     * 
     * @return true if the running job was cancelled
     */
    public boolean isJobCancelled() {
        String methodName = "isJobCancelled";
        boolean canceled = false;
        AbstractJob jqd = jobQueue.getInstance().getCurrentRunningData();
        if(null == jqd){
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(LOG_TAG, methodName, "ERROR: unable to cancel job. jqdm is NULL");
            }
        } else if ( jqd.isCancelled() ) {
            canceled = true;
        } else {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(LOG_TAG, methodName, "job is not canceled. why???");
            }
        }
        return canceled;
    }	

    /**
     * Releases the report data and optionally runs the garbage collector.
     */
    public void resetQueryData() {
        String methodName = "resetQueryData";
        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(LOG_TAG, methodName, "BEGIN:before garbage collection...");
        }

        utilSystem.dumpRuntime();

        reportData = null;
        reportGenerator = null;

        boolean enableGC = Boolean.parseBoolean(System.getProperty("wc.reporter.garbagecollector", "true"));

        if(enableGC) {
            utilSystem.garbageCollect();
        }

        utilSystem.dumpRuntime();
        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(LOG_TAG, methodName, "END:after garbage collection.");
        }
   }	

    /**
     * Same group and uid pair added twice is kept once, because groupIds is a HashMultimap.
     */
    private void addGroupId(String group, String uid) {
        groupIds.put(group, uid);
    }
}
