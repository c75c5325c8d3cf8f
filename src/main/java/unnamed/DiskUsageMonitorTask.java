/*
 * Checks disk fullness every hour and raises a warning for every server instance over a percentage
 * threshold. doTask gathers the local node's usable and total bytes from the filesystem store of
 * the data directory, and adds whatever NodeStatsCallable returns. It keeps the entries above the
 * threshold, sorted from fullest down, and passes them to sendWarning. sendWarning always writes
 * an audit entry and queues a DiskUsageEvent unless the email property is off. A failure in either
 * lookup is logged, and the other lookup still contributes.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEventThread;
import wc.utils.utilProductPaths;

public class DiskUsageMonitorTask extends TimerTask2 {
    private static final String LOG_NAME = "DiskUsageMonitorTask";

    /**
     * Compared with getUsedPercent by strict greater-than, so usage exactly at the threshold
     * raises no warning.
     */
    private final int threshold;
    public DiskUsageMonitorTask(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public String getName() {
        // The threshold is part of the name, so monitors with different thresholds get distinct
        // names; SchedulingTimer keys tasks by name and rejects a duplicate.
        return "Disk Usage Timer Task (" + this.threshold + "%)";
    }

    @Override
    public Date getFirstDate(){
        // Starts at the top of the next hour. At 14:20 the hour becomes 15, so the first run is
        // today at 15:00. At 23:20 the hour becomes 0, today's 00:00 is already past, and
        // nextOccurrenceAtHour moves it to tomorrow.
        LocalDateTime startTime = LocalDateTime.now();
        startTime = startTime.plusHours(1L);
        return TimerTask2.nextOccurrenceAtHour(startTime.getHour());
    }

    @Override
    public long getRepeatDelay() {
        return TimerTask2.hoursToMillis(1);
    }

    private void sendWarning(Collection<NodeInfoParser.NodeInfo> issues) {
        final DiskUsageEvent event = new DiskUsageEvent(issues, this.threshold);
        // The audit text takes the event's "nodes" parameter, or a fixed fallback if the event
        // lacks it.
        AuditLog.getInstance().logWarning(getName(), AuditLog.LogLevel2.ERROR, String.format("Disk usage warning detected for %d server instances.\n%s", issues.size(), event.getParameters().getOrDefault("nodes", "error node info")));

        boolean emailWhenDiskLow = Boolean.parseBoolean(System.getProperty("wc.system.alerts.diskusage.email", "true"));
        if(emailWhenDiskLow) {
            WCEventThread.getInstance().queueEvent(event);
        }
    }

    private NodeInfoParser.NodeInfo getLocalDiskUsage() throws IOException {
        final String methodName = "getLocalDiskUsage";

        String lastError = CfsData.cfsConfig.getLastError();
        // The third argument is the first local address when the config's last error is the empty
        // string, otherwise the last error text itself.
        NodeInfoParser.NodeInfo localDiskUsage = new NodeInfoParser.NodeInfo("not_used", CfsData.cfsConfig.getProductName(), "".equals(lastError) ? SystemUtils.getAllLocalAddresses().get(0) : lastError);

        String rootDirectory;

        // The first matching branch picks the path. The external mount is used only if
        // /mnt/storage exists; otherwise cloud storage, then a custom data path, then the log
        // directory.
        if (cfsCfgMaster.productInfo.isExternalStorage() && Files.exists(Paths.get("/mnt/storage"))) {
            rootDirectory = "/mnt/storage";
        } else if (cfsCfgMaster.productInfo.isCloudStorage()) {
            rootDirectory = utilProductPaths.getCloudStorageDirectory();
        } else if (cfsCfgMaster.productInfo.usesCustomDataPath()) {
            // A custom data path is configured, measure disk usage there
            rootDirectory = cfsCfgMaster.productInfo.getDataPaths().getDefault().getDataDirectory();
        } else {
            rootDirectory = utilProductPaths.getLogDirectory();
        }

        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Using data path %s.", rootDirectory));
        }

        // Files.getFileStore throws IOException when the path is missing; doTask catches it and
        // logs it.
        FileStore store = Files.getFileStore(Paths.get(rootDirectory));

        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Root name \"%s\" and type \"%s\".", store.name(), store.type()));
        }

        // Usable space is what this JVM can write, which can be less than the free space on the
        // store.
        localDiskUsage.setAvailableBytes(store.getUsableSpace());
        localDiskUsage.setTotalBytes(store.getTotalSpace());

        return localDiskUsage;
    }

    @Override
    public void doTask() {
        Set<NodeInfoParser.NodeInfo> issues = new HashSet<>(); // Use a set so even if it's checked multiple times there are no duplicates

        try {
            issues.add(getLocalDiskUsage());
        } catch (IOException ex) {
            // The stack trace logged is the cause's when there is one, otherwise the exception's
            // own.
            AuditLog.getInstance().logError(getName(), AuditLog.LogLevel2.ERROR, String.format("ERROR: Unable to lookup local disk usage information. %s.\n%s", ex, AppLogger.getStackTrace((ex.getCause() != null) ? ex.getCause() : ex)));
        }

        final NodeStatsCallable collector = new NodeStatsCallable();
        try {
            Collection<NodeInfoParser.NodeInfo> rtmsIssues = collector.call();
            issues.addAll(rtmsIssues);
        } catch (Exception e) {
            AuditLog.getInstance().logError(getName(), AuditLog.LogLevel2.ERROR, String.format("ERROR: Unable to lookup metric disk usage information. %s.\n%s", e, AppLogger.getStackTrace((e.getCause() != null) ? e.getCause() : e)));
        }

        // Example with threshold 90: nodes at 95, 85 and 92 percent give the list [95, 92], and
        // the 85 is dropped.
        Collection<NodeInfoParser.NodeInfo> issueList = issues.stream().filter(s -> s.getUsedPercent() > threshold).sorted((s1, s2) -> Double.compare(s2.getUsedPercent(), s1.getUsedPercent())).collect(Collectors.toList());

        if(!issueList.isEmpty()) {
            sendWarning(issueList);
        }
    }
}
