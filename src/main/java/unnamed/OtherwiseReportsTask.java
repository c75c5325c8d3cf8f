package unnamed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsJobRequestData;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;

/**
 * Timer task that schedules one emailed Top Not Categorized report per customer on the configured
 * weekday and hour.
 */
public class OtherwiseReportsTask extends TimerTask {

    private static final String LOG_TAG = "OtherwiseReportsTimerTaskImpl";

    /**
     * Run the other wise report at a certain day and hour of the week. Other
     * requirements will be check such as date and for being a secondary.
     *
     * @return true when time to run.
     */
    private boolean isReady() {
        // The checks run in order: enabled, not a secondary, list status not 3, then the time
        // window. The first check that fails ends the run.
        final String methodName = "isReady";
        if (!CfsData.cfsConfig.isOtherwiseEnabled()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Otherwise program disabled."));
            }
            return false;
        }

        if (array.getInstance().isSecondary()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Secondaries do not send Otherwise report."));
            }
            return false;
        }

        if (CfsData.cfsConfig.getListStatus() == 3) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_TAG, methodName, String.format("List error, do not run Otherwise report (%s).", cfsCfgMaster.profilerFile));
            }
            return false;
        }

        // Add 2 minutes and check whether that time falls in the configured day and hour.
        LocalDateTime checkTime = LocalDateTime.now().plusMinutes(2);

        // Matches the English full day name, ignoring case, plus the hour, both taken two minutes
        // ahead. With hour 9, a run at 08:58 becomes 09:00 and matches, while a run at 09:58
        // becomes 10:00 and does not.
        if (checkTime.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(CfsData.cfsConfig.getOtherwiseDay()) && checkTime.getHour() == CfsData.cfsConfig.getOtherwiseHour()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Correct Otherwise day (%s) and hour (%d). Run report(s).", CfsData.cfsConfig.getOtherwiseDay(), CfsData.cfsConfig.getOtherwiseHour()));
            }
            return true;
        }
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Currently  (%s) and (%d) NOT Otherwise day (%s) and hour (%d).", checkTime.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), checkTime.getHour(), CfsData.cfsConfig.getOtherwiseDay(), CfsData.cfsConfig.getOtherwiseHour()));
        }
        return false;
    }

    @Override
    public void run() {
        final String methodName = "run";
        if (isReady()) {

            // Iterate over each customer, creating a new report request to run, we will still need to do the normal import check
            for (String serial : ServiceLocator.getDefaultAccess().listSerialNumbers()) {

                final String customerName = ServiceLocator.getDefaultAccess().getCustomer(serial).getName();

                // Create a new Job Data for the customer
                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Scheduling otherwise for customer %s with serial numnber %s", customerName, serial));
                }
                final DeviceAddress device = DeviceAddress.ofSerial(serial);
                // The data job is queued for every customer before the existing-report check, so
                // it is queued even when no report is scheduled. In cloud mode the identifier is
                // the customer's serial prefixed with "cloud_"; otherwise it is the admin serial
                // number.
                final OtherwiseDataJob jobData = new OtherwiseDataJob(customerName, cfsCfgMaster.productInfo.isCloud() ? "cloud_" + serial : CfsData.cfsConfig.serialNumberGet());
                jobQueue.getInstance().enqueue(jobData, false);

                // Check and see if there are any scheduled top non categorized report already enabled
                // If one already exists, then just skip this customer.
                boolean reportEnabled = false;
                // Any saved request of this type whose other emails contain the Otherwise address
                // counts as already enabled. Records with unreadable JSON are logged and ignored.
                for (ProfileRecord record : ServiceLocator.getPolicyRegistry(device).listPolicies()) {
                    try {
                        final ReportRequest recordReqOfCurrentIteration = new ReportRequestJsonAdapter(device).fromJson(new JSONObject(record.getJson()));
                        if (recordReqOfCurrentIteration.getReportType() == ReportType.TOP_NONCAT_SITES && recordReqOfCurrentIteration.getOtherEmail().contains(CfsData.cfsConfig.getOtherwiseEmail())) {
                            reportEnabled = true;
                        }

                    } catch (JSONException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(LOG_TAG, methodName, String.format("ERROR: Unable to convert config to report for report id %s. %s", record.getLabel(), e));
                        }
                    }
                }

                if (reportEnabled) {
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Top Not Categorized report already being sent to %s", CfsData.cfsConfig.getOtherwiseEmail()));
                    }
                    // continue skips only this customer, so serials after this one are still
                    // scheduled in this run.
                    continue;
                }

                // Now create the new report request
                final ReportRequest req = new ReportRequest();
                req.setRequestType(ReportRequest.RequestType.SCHEDULED_REPORT);
                req.setTimeframeFilter("-1");
                req.setFormat(ReportRequest.ReportFormat.HTML);
                req.setLogConfiguration("all");
                req.setTimezone(serial);
                req.setUrlStyle(ReportRequest.UrlStyle.SINGLE);
                req.setRequestIdentity("System");
                req.setServerAlias(CfsData.cfsConfig.getServerAlias());

                // The type is stored as an enum ordinal, so reordering ReportType changes which
                // report this request asks for.
                req.setReportType(ReportType.TOP_NONCAT_SITES.ordinal());        //Other wise type
                req.setInteractive(false);      //Not interactive
                req.setIdType(ReportRequest.IdType.IP_ADDRESSES);
                req.setAnonymousIds(false);
                req.setVisitsOnlyFlag(true);
                req.addGroup("" + GaiDirectory.getRootGroupUid());
                req.setReportDelivery(ReportRequest.ReportDelivery.EMAIL);    //Email
                req.setOtherEmail(CfsData.cfsConfig.getOtherwiseEmail());

                //last week only currently for other wise report
                req.setFrequency("Last Week");

                final TimeZoneHolder zoneSettings = ServiceLocator.getZoneSettings(device);
                final ZoneId zoneId = zoneSettings.getTimeZone();

                // Check the imports now before actually saving the report.
                if (cfsCfgMaster.xmgr.getXmlForTimeframe(req.getStartTime(), req.getEndTime()).isEmpty()) {
                    if (AppLogger.getInstance().isWarnEnabled()) {
                        AppLogger.getInstance().warn(LOG_TAG, methodName, String.format("No import data for %s for Otherwise report (%s - %s)", customerName, Instant.ofEpochMilli(req.getStartTime()).atZone(zoneId).format(DateTimeFormatter.RFC_1123_DATE_TIME), Instant.ofEpochMilli(req.getEndTime()).atZone(zoneId)));
                    }
                    continue;   //Do not schedule it.
                }

                // Save the report, then build its job data and enqueue it
                final ProfileRecord record = ServiceLocator.getPolicyRegistry(device).createPolicyFor(req);
                final cfsJobRequestData job = ServiceLocator.getPolicyRegistry(device).buildJobRequest(record, false);

                // The job keeps the "System" identity set on the request.
                job.setOwner(req.getRequestIdentity());
                jobQueue.getInstance().enqueue(job, false);

                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Scheduled Otherwise report for %s with serial number %s to %s ", ServiceLocator.getDefaultAccess().getCustomer(serial).getName(), serial, CfsData.cfsConfig.getOtherwiseEmail()));
                }
            }
        }

    }
}
