/*
 * Runs one template update task built from nine named templates and one pipeline, each given as a
 * resource path. Any exception is raised as a system error event and, when the error logger is
 * ready, also logged with its stack trace. performJob returns true whether or not the update
 * succeeded, so a failure shows only in the logs.
 */
package unnamed;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Job which verify KiService is configured with templates required for metric data.
 *
 */
public class TemplateVerifierJob extends AbstractJob {
    private static final String         JOB_NAME        = "TemplateVerifierJob";

    public TemplateVerifierJob() {
        // The job type comes from JobDefaults.
        super(JobDefaults.getVerifyMetricDataType(), 0);
        setDescription("Verifying metric server templates");
    }

    /**
     * Perform the template verification
     */
    @Override
    public boolean performJob() {
        final var methodName = "performJob";

        // Each entry pairs a name with a resource path. The chained builder yields the single task
        // invoked below.
        final var updateTemplate =
                new TemplateUpdateTask()
                    .addTemplate("wavecrest", "wc/reporter/metric/config/wavecrest.template.json")
                    .addTemplate("wavecrest_vpn", "wc/reporter/metric/config/vpn.template.json")
                    .addTemplate("wavecrest_paloaltotraffic", "wc/reporter/metric/config/paloalto_firewall.template.json")
                    .addTemplate("wavecrest_paloalto", "wc/reporter/metric/config/paloalto.template.json")
                    .addTemplate("wavecrest_vpn_connection", "wc/reporter/metric/config/vpn_connection.template.json")
                    .addTemplate("wavecrest_office365", "wc/reporter/metric/config/o365.template.json")
                    .addTemplate("wavecrest_mdefender", "wc/reporter/metric/config/mdefender.template.json")
                    .addTemplate("wavecrest_fortigate", "wc/reporter/metric/config/fortigate.template.json")
                    .addTemplate("wavecrest_healthrecords", "wc/reporter/metric/config/healthrecord.template.json")
                    .addPipeline("vpn", "wc/reporter/metric/config/vpn.pipeline.json")
                ;

        try {
            updateTemplate.call();
        } catch (Exception e) {
            loggingEvent.systemError("ERROR: Unable to ensure metric server template. " + e);
            // The system error event above is always raised, but the detailed log and stack trace
            // are written only when the logger reports it is ready.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(JOB_NAME, methodName, "ERROR: Unable to ensure metric server template. " + e);
                logging.getInstance().perrStackTrace(JOB_NAME, methodName, e);
            }
        }

        // A failed update still counts as a completed job.
        return true;
    }
}
