package unnamed;

/**
 * Called once per parsed redirect record, synchronously on the thread that delivers tailed data.
 */
public interface LogRecordListener {
    /**
     * Observers will listen for new records returned when someone has tailed a log file.
     *
     * @param record The successfully extracted log line.
     */
    void onLogRecord(RedirectRecord record);
}
