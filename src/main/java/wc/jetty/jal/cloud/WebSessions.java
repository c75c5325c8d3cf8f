/*
 * Stores and reads the session tracker configuration as JSON in customer-scoped key-value data,
 * and queues a session analyzer job over a day range. All three operations reply with a JSON
 * string holding either "success":true or an "error" text, adding a stack trace when an exception
 * is caught. The stored configuration under KV_SESSIONS_CONFIG is written by setSessionConfigs and
 * read both by getSessionConfigs and by runSessionTracker, which hands it to the queued job.
 */
package wc.jetty.jal.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.JsonMapperFactory;
import unnamed.AppLogger;
import unnamed.WebSessionAnalyzerJob;

import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.jobqueue.jobQueue;

public class WebSessions extends AbstractCloudBase {

    private final static String CURRENT_CLASS_NAME = "WebSessions";

    private final ObjectMapper mapper;
    private final String currentUser;

    public WebSessions(final String ident, final String currentUser) {
        super(ident);
        this.currentUser = currentUser;
        // The mapper is built for the system default zone, which affects how any date-time values
        // in the configuration are written and read.
        this.mapper = JsonMapperFactory.create(ZoneId.systemDefault());
    }

    public String getSessionConfigs() {

        JSONObject result = new JSONObject();


        try {
            String config = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
            // With nothing stored yet, the caller gets a default SessionTrackerConfiguration
            // serialized by the same mapper.
            if(config == null) {
                config = mapper.writeValueAsString(new SessionTrackerConfiguration());
            }

            // The configuration is put as a JSON string, not a nested object, so the client has to
            // parse it a second time.
            result.put("config", config);
            result.put("success", true);


        } catch (Exception re) {
            result.put("error", "ERROR: Unable to get session configurations. " + re);
            result.put("trace", AppLogger.stackTrace(re));
        }

        return result.toString();
    }

    public String setSessionConfigs(String json) {

        JSONObject result = new JSONObject();

        try {
            // Binding to SessionTrackerConfiguration before storing rejects input that does not
            // map to it and stores the mapper's re-serialized form rather than the caller's text.
            final SessionTrackerConfiguration rc = mapper.readValue(json, SessionTrackerConfiguration.class);
            ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG", mapper.writeValueAsString(rc));
            result.put("success", true);
        } catch (Exception e) {
            result.put("error", "ERROR: Unable to store session configuration." + e);
            // On failure the submitted text is echoed back unchanged.
            result.put("config", json);
            result.put("trace", AppLogger.stackTrace(e));
        }

        return result.toString();
    }

    public String runSessionTracker(final String restSearch) {
        JSONObject result = new JSONObject();

        try {

            final JSONObject jo = new JSONObject(restSearch);

            String logConfigNote;


            // Only a request made for the fourSerial device may choose the log configuration
            // through "logconfig"; optString yields an empty string when the key is absent. Any
            // other device always uses its own serial.
            if(getIdent().getSerialNumber().equalsIgnoreCase(DeviceAddress.fourSerial.getSerialNumber())) {
                logConfigNote = jo.optString("logconfig");
            } else {
                logConfigNote = getIdent().getSerialNumber();
            }


            final ZoneId zoneId = ServiceLocator.getZoneSettings(getIdent()).getZoneId();
            // Start is midnight at the beginning of the start date in the device's zone.
            final ZonedDateTime start = LocalDate.parse(jo.getString("start"), DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay()
                    .atZone(zoneId);
            // Stop is the day after the stop date at that zone's start of day, minus one second,
            // so a stop date D ends at 23:59:59 of D and the range includes the whole last day.
            final ZonedDateTime stop = LocalDate.parse(jo.getString("stop"), DateTimeFormatter.ISO_LOCAL_DATE)
                    .plusDays(1)
                    .atStartOfDay(zoneId)
                    .minusSeconds(1);

            String cfg = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
            // Left null when no configuration is stored, and passed to the job as null.
            SessionTrackerConfiguration rc = null;
            if (cfg != null) {
                rc = mapper.readValue(cfg, SessionTrackerConfiguration.class);
            }

            WebSessionAnalyzerJob readerJob = new WebSessionAnalyzerJob(rc);
            readerJob.setOwner(currentUser);
            readerJob.addSlice(logConfigNote, start, stop);

            final int qid = jobQueue.getInstance().enqueue(readerJob, true);

            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "runSessionTracker", "Queued up (" + qid + ") session analyzer job " + readerJob);
            }
            // The queue reports failure with -1, which is turned into an error reply.
            if (qid != -1) {
                result.put("success", true);
            } else {
                result.put("error", "ERROR: Unable to queue job.");
            }

        } catch (Exception re) {
            result.put("error", "ERROR: Unable to kick off Session Analyzer. " + re);
            result.put("trace", AppLogger.stackTrace(re));
        }

        return result.toString();
    }

}
