package unnamed;

import java.util.Optional;

/**
 * Queued job that collects a customer's uncategorized ("otherwise") top domains from the metric
 * server and uploads them (OtherwiseMetricTask), showing the task's progress on the job.
 */
public class OtherwiseDataJob extends AbstractJob {
    private static final String CLOUD_PREFIX = "cloud_";
    private final String customerName;
    private final String siteName;

    public OtherwiseDataJob(String customerName, String siteName) {
        super(JobDefaults.getReportType(), 2);
        this.customerName = customerName;
        this.siteName = siteName;
        setDescription("Collecting uncategorized sites for " + customerName);
    }

    @Override
    public boolean performJob() {
        // A cloud site reads its customer's metric server, any other site the default one.
        Optional<MetricServerConfiguration> server = ServiceLocator.createMetricReporter(
                siteName.startsWith(CLOUD_PREFIX) ? siteName.substring(CLOUD_PREFIX.length()) : "");
        if (!server.isPresent()) {
            setPercent(100);
            return false;
        }
        new OtherwiseMetricTask(customerName, siteName, server.get().getServer(), server.get().getPort(), server.get().getIndex())
                .setProgressCallback((percent, message) -> {
                    setPercent(percent);
                    setDescription(message);
                    return null;
                })
                .run();
        return true;
    }
}
