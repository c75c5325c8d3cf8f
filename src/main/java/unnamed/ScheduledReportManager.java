package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import wc.utils.logging.logging;

/**
 * A report scheduler manager
 */
public class ScheduledReportManager {
    
    private static String LOGGER_NAME = "ScheduledReportManager";

    /**
     * Schedule configuration file parser
     */
    private ReportConfigParser configParser = new ReportConfigParser();

     /**
     * container for scheduled reports
     */
    private Map<Integer, ScheduleItem> reports = new HashMap<>();

    /**
     * directory where report schedules will be stored
     */
    private Path directory;

    /**
     * name of the user running the scheduler
     */
    private String ownerName;

    /**
     * thread lock for scheduled access to reports
     */
    private TrackingSemaphore lock = new TrackingSemaphore(10);    
    
    /**
     * Create a ScheduledReportManager
     *
     * @param directory the full path to the directory in which to store scheduled report configurations
     * @param ownerName the user's name running the application
     */
    public ScheduledReportManager(String directory, String ownerName) {
        // The path is resolved once here. Every config file is read from and written to this
        // directory.
        this.directory = FileSystems.getDefault().getPath(directory);
        this.ownerName = ownerName;
    }

    /**
     * Load report configurations from disk
     */
    public void reload() {
        final String FUNCTION = "reload";
        // reload clears the cache first. If listing the directory fails, the cache keeps only the
        // files loaded before the IOException, which is logged and not rethrown.
        lock.acquireUninterruptibly();
        try {
            reports.clear();
            // Only files named sched*.cfg are loaded. The id stored in each file becomes the map
            // key, so two files with the same id leave only the one read last.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.directory, "sched*.cfg")) {
                for (Path entry : stream) {
                    ScheduleItem schedule = configParser.loadSchedule(entry.toAbsolutePath().toString(), true);
                    // store the report query under its template key
                    ReportRequestArchiver.getInstance().saveRequest(schedule.getReport().getReportTitle(), schedule.getReport());

                    reports.put(schedule.getReportId(), schedule);
                }
            } catch (IOException x) {
                // When perr is not ready, the IOException is dropped without any trace.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOGGER_NAME, FUNCTION, "ERROR: " + x);
                    logging.getInstance().perrStackTrace(LOGGER_NAME, FUNCTION, x);
                }
            }
        } finally {
            lock.release();
        }
    }
     /**
     * Get the report schedule configuration for a specific report id
     *
     * @param reportId id of report to retrieve
     * @return the {@link ScheduleItem}
     */
    public ScheduleItem getReport(int reportId) {
        // Returns null when no schedule has this id.
        lock.acquireUninterruptibly(1);
        try {
            return reports.get(reportId);
        } finally {
            lock.release(1);
        }
    }

    /**
     * Find the scheduled report by query key, returns the report id or -1 if
     * not found
     *
     * @param queryKey query title
     * @return the report id
     */
    public int findReportId(String queryKey) {
        // Returns the first match in HashMap iteration order. If several schedules share a
        // template key, which id comes back is not defined. Returns -1 when none match.
        lock.acquireUninterruptibly(1);
        try {
            for (ScheduleItem schedule : reports.values()) {
                if (schedule.getReport().getReportTitle().equals(queryKey)) {
                    return schedule.getReportId();
                }
            }
        } finally {
            lock.release(1);
        }
        return -1;
    }

    public Set<ScheduleItem> getReports() {
        return getSortedReports(ScheduleItem.SortOrder2.DEFAULT);
    }

    /**
     * The TreeSet is a new set filled under the lock. Later cache changes do not show in it, but
     * the ScheduleItem objects are shared. Items the comparator ranks as equal collapse into one
     * entry.
     */
    public Set<ScheduleItem> getSortedReports(ScheduleItem.SortOrder2 sortOrder) {
        Set<ScheduleItem> result = new TreeSet<>(sortOrder.getComparator());
        lock.acquireUninterruptibly(1);
        try {
            result.addAll(this.reports.values());
            return result;
        } finally {
            lock.release(1);
        }
    }

    /**
     * Remove all scheduled jobs (and stored config files)
     */
    public void removeAll() {
        // The ids are copied and the lock released before deleting, because deleteReport acquires
        // the lock itself.
        List<Integer> ids = new ArrayList<>();

        lock.acquireUninterruptibly();
        try {
            ids.addAll(reports.keySet());
        } finally {
            lock.release();
        }
        
        // The first IOException ends the loop, and the remaining schedules stay. An id removed by
        // another thread in the meantime makes deleteReport throw IllegalArgumentException, which
        // is not caught here.
        try {
            for (int id : ids) {
                deleteReport(id);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Add a report schedule configuration to internal cache
     *
     * @param schedule the report schedule configuration
     * @return the new report id for the scheduled report
     * @throws IllegalArgumentException when no more reports can be schedules
     */
    private int addReport(ScheduleItem schedule) throws IllegalArgumentException {
        // Hands out the lowest unused non-negative id, so ids freed by deleteReport are reused.
        // For example, with ids 0, 1 and 3 in use, the next id is 2.
        lock.acquireUninterruptibly();
        try {
            for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                if (!reports.containsKey(i)) {
                    schedule.setReportId(i);
                    this.reports.put(i, schedule);
                    return i;
                }
            }
        } finally {
            lock.release();
        }
        throw new IllegalArgumentException("ERROR: Maximum scheduled reports exceeded.");
    }    

    /**
     * Remove a scheduled report
     *
     * @param reportId scheduled report id to remove
     * @return whether the scheduled report existed or not
     * @throws IOException when deleting underlying config file fails
     */
    public boolean deleteReport(int reportId) throws IOException {
        // The entry leaves the cache before its file is deleted. The title is used as the file
        // path. The return value only says whether that file existed. An unknown id throws
        // IllegalArgumentException.
        ScheduleItem schedule = null;
        lock.acquireUninterruptibly();
        try {
            schedule = reports.remove(reportId);
        } finally {
            lock.release();
        }
        if (schedule != null) {
            return Files.deleteIfExists(Paths.get(schedule.getTitle()));
        }
        throw new IllegalArgumentException("Report id(" + reportId + ") does not exist.");

    }
  
    public boolean deleteReportByName(String reportName) throws IOException {
        // -1 marks "no match". addReport never assigns a negative id.
        int toRemove = -1;
        lock.acquireUninterruptibly();
        try {
            Iterator<Map.Entry<Integer, ScheduleItem>> reportsIterator = reports.entrySet().iterator();
            while (reportsIterator.hasNext()) {
                Map.Entry<Integer, ScheduleItem> entry = reportsIterator.next();

                // Only the first schedule with this template key is deleted.
                if (entry.getValue().getReport().getReportTitle().equals(reportName)) {
                    toRemove = entry.getKey();
                    break;
                }
            }
        } finally {
            lock.release();
        }
        if (toRemove != -1) {
            return deleteReport(toRemove);
        }
        return false;
    }

    /**
     * Remove all matching report schedules belonging to given owner id
     *
     * @param ownerId id of the owner to find
     * @return count of schedules deleted
     */
    public int removeByOwnerId(int ownerId) {
        // Matching ids are gathered under one permit and removed in a second acquisition. The
        // count returned is the number matched in the first pass.
        List<Integer> toRemove = new ArrayList<>();
        lock.acquireUninterruptibly(1);
        try {
            for (ScheduleItem item : this.reports.values()) {
                // A report with no owner id is treated as -2, so it matches only when ownerId is
                // -2.
                if (item.getReport().getTemplateId().orElse(-2L) == ownerId) {
                    toRemove.add(item.getReportId());
                }
            }
        } finally {
            lock.release(1);
        }
        // we'll try and remove only if necessary
        if (!toRemove.isEmpty()) {
            // Only the cached entries are removed. Their sched*.cfg files stay on disk and come
            // back on the next reload.
            lock.acquireUninterruptibly();
            try {
                for (int key : toRemove) {
                    this.reports.remove(key);
                }
            } finally {
                lock.release();
            }
        }
        return toRemove.size();
    }      
    
    /**
     * Save the report to disk and internal cache
     *
     * @param schedItem report schedules
     * @throws IOException throws when saving to disk fails
     */
    public void saveReport(ScheduleItem schedItem) throws IOException {

        // Recipients are always overwritten with the manager's owner name.
        schedItem.setRecipients(this.ownerName);

        // Handle case where configuration is new (not existing in report schedulers).
        if (schedItem.getReportId() == -1) {
            // Generate a new id and set it in the config object.
            int reportId = addReport(schedItem);
           
            // set the report config title to the name of the config file:
            schedItem.setTitle(Paths.get(this.directory.toString(),"sched"+reportId+".cfg").toString());
        }
        
        // A new item is already cached by addReport at this point. If saveSchedule throws, the
        // item stays cached without a file. A new item with id 3 is written to
        // <directory>/sched3.cfg.
        this.configParser.saveSchedule(schedItem.getTitle(), schedItem);
        
        lock.acquireUninterruptibly();
        try {
            // For an existing item, the cache is updated only after its file was written.
            reports.put(schedItem.getReportId(), schedItem);
        } finally {
            lock.release();
        }        
    }
    
    public int reportCount() {
        int count = 0;
        lock.acquireUninterruptibly(1);
        try {
            return reports.size();
        } finally {
            lock.release(1);
        }
    }    
}
