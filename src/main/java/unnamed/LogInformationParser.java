/*
 * Reads a search response whose logs_table aggregation has one bucket per log and turns each
 * bucket into a LogInfo with its record count and a start and stop time. Start and stop are
 * widened by the optional logoff times when those lie earlier or later. Results accumulate across
 * parse calls in one set ordered by start time, then stop time, then name ignoring case. Buckets
 * lacking either time are reported as warnings and skipped.
 */
package unnamed;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses log file information from a query response.
 */
public class LogInformationParser {
    private static final String LOG_TAG = "LogInformationParser";
    /**
     * Compares start times with no null check; parse adds an entry to the set only after both
     * times are set.
     */
    private static Comparator<LogInfo> startTimeComparator() {
        return (LogInfo i1, LogInfo i2) ->
                i1.startTime.compareTo(i2.startTime);
    }
    private static Comparator<LogInfo> stopTimeComparator() {
        return (LogInfo i1, LogInfo i2) ->
                i1.stopTime.compareTo(i2.stopTime);
    }
    private static Comparator<LogInfo> nameComparator() {
        return (LogInfo i1, LogInfo i2) ->
                String.CASE_INSENSITIVE_ORDER.compare(i1.logName, i2.logName);
    }

    /**
     * Container for information about a log file.
     */
    public static final class LogInfo {
        private final String logName;
        /**
         * Defaults to zero until parse copies the bucket's doc_count.
         */
        private long numberOfRecords = 0;
        private LocalDateTime startTime;
        private LocalDateTime stopTime;

        public LogInfo(String logName) {
            this.logName = logName;
        }

        public String getLogName() {
            return logName;
        }

        public LocalDateTime getStartTime() {
            return startTime;
        }

        public void setStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
        }

        public LocalDateTime getStopTime() {
            return stopTime;
        }

        public void setStopTime(LocalDateTime stopTime) {
            this.stopTime = stopTime;
        }

        public long getNumberOfRecords() {
            return numberOfRecords;
        }

        public void setNumberOfRecords(long numberOfRecords) {
            this.numberOfRecords = numberOfRecords;
        }

        @Override
        public String toString() {
            return "LogInfo{logname=" + logName
                    + ", numberOfRecords=" + numberOfRecords
                    + ", startTime=" + startTime
                    + ", stopTime=" + stopTime + "}";
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 97 * hash + Objects.hashCode(this.logName);
            // Folds the 64-bit count into an int by XOR-ing its high and low halves.
            hash = 97 * hash + (int) (this.numberOfRecords ^ (this.numberOfRecords >>> 32));
            hash = 97 * hash + Objects.hashCode(this.startTime);
            hash = 97 * hash + Objects.hashCode(this.stopTime);
            return hash;
        }

        /**
         * Equality also compares the record count, which the set's ordering ignores.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final LogInfo other = (LogInfo) obj;
            if (!Objects.equals(this.logName, other.logName)) {
                return false;
            }
            if (this.numberOfRecords != other.numberOfRecords) {
                return false;
            }
            if (!Objects.equals(this.startTime, other.startTime)) {
                return false;
            }
            return Objects.equals(this.stopTime, other.stopTime);
        }
    }

    /**
     * Ordering and duplicate detection both come from this comparator: an entry with the same
     * start, stop and case-insensitive name as one already held is dropped by add, even if its
     * record count differs.
     */
    private final Set<LogInfo> logInfos = new TreeSet<>(startTimeComparator()
            .thenComparing(stopTimeComparator())
            .thenComparing(nameComparator()));

    /**
     * Parses the response string and adds the parsed entries to the set.
     *
     * @param response
     * The JSON response from the server.
     */
    public void parse(String response) {
        final JSONObject originalResultsArray = new JSONObject(response);
        final JSONObject hits = originalResultsArray.getJSONObject("hits");
        final JSONObject totalHits = hits.getJSONObject("total");
        int queryHits = totalHits.getInt("value");

        // No hits means no aggregations are read and the set is left unchanged.
        if (queryHits == 0) {
            return;
        }

        JSONObject aggs = originalResultsArray.getJSONObject("aggregations");
        JSONObject logsTable = aggs.getJSONObject("logs_table");
        JSONArray buckets = logsTable.getJSONArray("buckets");
        for (int i = 0; i < buckets.length(); i++) {
            JSONObject bucket = buckets.getJSONObject(i);
            String name = bucket.getString("key");
            LogInfo logInfo = new LogInfo(name);
            logInfo.setNumberOfRecords(bucket.getLong("doc_count"));
            // A missing value_as_string becomes empty, which routes the bucket to the warning
            // branch below.
            final String start = bucket.getJSONObject("starttime").optString("value_as_string", "");
            final String stop = bucket.getJSONObject("stoptime").optString("value_as_string", "");
            if (! start.isEmpty() && ! stop.isEmpty()) {
                // Every timestamp, logoff times included, is parsed with the same formatter; a
                // value that does not match throws DateTimeParseException out of parse.
                logInfo.startTime = LocalDateTime.parse(start, LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
                if (bucket.has("logoffstarttime")) {
                    String logoff = bucket.getJSONObject("logoffstarttime").optString("value_as_string", "");
                    if (! logoff.isEmpty()) {
                        LocalDateTime t = LocalDateTime.parse(logoff, LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
                        // Keeps the earlier of the two starts; for example a start of 10:00 and a
                        // logoff start of 09:30 leave 09:30.
                        if (t.isBefore(logInfo.startTime)) {
                            logInfo.startTime = t;
                        }
                    }
                }
                logInfo.stopTime = LocalDateTime.parse(stop, LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
                if (bucket.has("logoffstoptime")) {
                    String logoff = bucket.getJSONObject("logoffstoptime").optString("value_as_string", "");
                    if (! logoff.isEmpty()) {
                        LocalDateTime t = LocalDateTime.parse(logoff, LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
                        // Keeps the later of the two stops, so the range covers both times.
                        if (t.isAfter(logInfo.stopTime)) {
                            logInfo.stopTime = t;
                        }
                    }
                }
                logInfos.add(logInfo);
            } else {
                // Both times are required because the set's comparator needs them; the bucket is
                // reported and left out.
                ErrorReporter.getLogger().log("System",
                        ErrorReporter.LogLevel2.WARNING, "Invalid log record. No start or stop time. " + bucket.toString());
            }
        }
    }

    /**
     * @return
     * All the log file info in the set.
     */
    public Collection<LogInfo> getLogInfos() {
        // Returns the set itself, not a copy, so it reflects later parse calls.
        return logInfos;
    }
}
