package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import wc.reporter.parser.LogRecord;

/**
 * Fans each transaction out to every registered filter; as the importer's dispatcher it accepts
 * the log records falling within an import interval and forwards them to a sink.
 */
public class RecordDispatcher extends AbstractJobSender implements LogRecordConsumer {
	public static final JobName LOG_TYPE = () -> "RTM_LOG_HIT";
	
	private final BlockingDeque<RecordFilter> filters = new LinkedBlockingDeque<>();
	private final BlockingDeque<MetricLogRecord> pending = new LinkedBlockingDeque<>();
	private final DeviceAddress connection;
	private final AtomicInteger count = new AtomicInteger(0);
	
	public RecordDispatcher(DeviceAddress connection) {
		this.connection = connection;
		this.interval = null;
		this.offsetMillis = 0;
		this.sink = null;
		this.errorAction = Optional.empty();
	}

	public void dispatch(MetricLogRecord transaction) {
		// Counts every transaction, including those dropped because no filter is registered.
		count.incrementAndGet();
		if (filters.size() > 0) {
			try {
				pending.putLast(transaction);
				// Each posted job empties the whole pending queue in FIFO order, so one job may
				// deliver several transactions and later jobs may find nothing.
				post(() -> {
					MetricLogRecord t; 
					while ((t = pending.poll()) != null) {
						for (RecordFilter f : filters) {
							f.offer(t);
						}
					}
				});
			} catch (InterruptedException ex) {
				// Interrupted while queueing; the hit is not posted.
			}
		}
	}

	public void addFilter(RecordFilter f) {
		try {
			filters.put(f);
		} catch (InterruptedException ex) {
			// Interrupted; the filter is not added.
		}
	}

	public void removeFilter(RecordFilter f) {
		// Removes one registration only; a filter added twice stays registered once.
		filters.removeFirstOccurrence(f);
	}

	@Override
	public JobName getTask() {
		return LOG_TYPE;
	}

	public int getCount() {
		return this.count.get();
	}

    /**
     * Used as the source name of the diagnostic report written by flush.
     */
    private static final String LOGGER_NAME = "LogRecordMetricServerImportStatter";

    /**
     * start/end dates of all records accepted
     */
    private final ImportInterval interval;

    /**
     * forwarding function for the import
     */
    private final RecordSink sink;

    /**
     * (optional) error action configured for import
     */
    private final Optional<LogfileParser.ParserControl> errorAction;

    /**
     * offset in millis added to each record's timestamp
     */
    private final long offsetMillis;

	/**
	 * The counters are atomic and are reset to zero by every flush.
	 */
	private final AtomicLong validCount = new AtomicLong(0);
	private final AtomicLong startExcludedCount = new AtomicLong(0);
	private final AtomicLong stopExcludedCount = new AtomicLong(0);

    /**
     * Represents a time interval which is valid for import consideration
     */
    public static class ImportInterval {
        /** start interval of the import (same timezone) */
        private final ZonedDateTime start;
        /** stop interval of the import (same timezone) */
        private final ZonedDateTime stop;
        /** timezone associated with interval */
        private final ZoneId zone;
        /**
         * True when stop falls on or after the start of the current day in the zone, as judged at
         * construction. A stop at 00:00 of that day sets it, and a stop at 23:59 of the day before
         * does not.
         */
        private final boolean checkStopTime;

		/**
         * builds an interval between the given start and stop times
         *
         * @param start start time of the interval
         * @param stop stop time of the interval
         * @param zone for time conversions
         */
        public ImportInterval(ZonedDateTime start, ZonedDateTime stop, ZoneId zone) {
            this.start = start;
            this.stop = stop;
            // Truncating to days and subtracting 1 ns gives the last instant of the previous day.
            ZonedDateTime yesterday = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS).minusNanos(1);
            checkStopTime = stop.isAfter(yesterday);
            this.zone = zone;
        }

        /**
         * compares the given {@code zdt} to interval start/stop times. If {@code zdt} is:
         * <ul>
         *  <li>BEFORE start time, this will return -1</li>
         *  <li>AFTER end(stop)time, this will return 1</li>
         *  <li>WITHIN start/stop, this will return 0</li>
         * </ul>
         *
         * @param zdt the time in question
         * @return for interval results
         */
        public int compare(ZonedDateTime zdt) {
            // Both bounds are inclusive, so a time equal to start or stop returns 0.
            if (zdt.isBefore(start)) { return -1; }
            if (zdt.isAfter(stop)) { return 1; }
            return 0;
        }

        @Override
        public String toString() {
            return "Interval{" + "start=" + start + ", stop=" + stop + ", timezone=" + zone + ", checkStopTime=" + checkStopTime + '}';
        }
    }

    /**
     * Represents an interval that accepts all records.
     */
    public static class UnboundedImportInterval extends ImportInterval {
        public UnboundedImportInterval(ZoneId zone) {
            // start and stop are only used for logging. compare never returns 1, so checkStopTime
            // is never consulted.
            super(ZonedDateTime.now(), ZonedDateTime.now(), zone);
        }

        @Override
        public int compare(ZonedDateTime t) {
            return 0;
        }
    }

    /**
     * main constructor for the dispatcher
     *
     * @param interval the interval of accepted record times
     * @param offsetMillis an offset in millis to shift each records' time
     * @param sink the receiver of each {@link ImportRecord} accepted
     * @param errorAction (optional) action to run when a record falls after the stop time
     */
    public RecordDispatcher(ImportInterval interval, long offsetMillis, RecordSink sink, LogfileParser.ParserControl errorAction) {
        this.connection = null;
        this.interval = interval;
        this.offsetMillis = offsetMillis;
        this.sink = sink;
        // A null errorAction is allowed and becomes an empty Optional.
        this.errorAction = Optional.ofNullable(errorAction);
    }

    /**
     * convenience constructor for the dispatcher without error action
     *
     * @param interval the interval of accepted record times
     * @param offsetMillis an offset in millis to shift each records' time
     * @param sink the receiver of each {@link ImportRecord} accepted
     */
    public RecordDispatcher(ImportInterval interval, long offsetMillis, RecordSink sink) {
        this.connection = null;
        this.interval = interval;
        this.offsetMillis = offsetMillis;
        this.sink = sink;
        this.errorAction = Optional.empty();
    }

    /**
     * called on each log record: forwards it if within the interval, counts it otherwise
     */
    @Override
    public void onRecord(LogRecord r) {
        // convert date to interval time to account for timezone offset
        ZonedDateTime adjusted = Instant.ofEpochMilli(r.getDate().getTime() + offsetMillis).atZone(interval.zone);

        // check for date validity
        int position = interval.compare(adjusted);
        // The offset is applied before the interval check. An offset of -3600000 moves a record at
        // 10:00 to 09:00. r.getDate() must not be null.
        if (position == 0) { // if record falls within the interval validate
                this.validCount.incrementAndGet();

                // populate the metric record with info
                final MetricLogRecord metricRecord = new MetricLogRecord();

                // set interval adjusted time
                metricRecord.setDateTime(adjusted);

                metricRecord.setSource(r.getSource());

                // set version
                metricRecord.getRequest().setMethod(r.getMethod());

                // get client info
                metricRecord.getUserInfo().setUsername(r.getUsername());
                metricRecord.getUserInfo().setIp(r.getIpAddress());

                // get request info
                metricRecord.getRequest().setBytes(r.getBytes());
                // set response
                metricRecord.getRequest().setResultCode(r.getResultCode());
                // set url
                metricRecord.getRequest().setUrl(r.getUrl());

                // set content type
                metricRecord.getRequest().setContentType(r.getContentType());

                String referrer = r.getReferer();
                metricRecord.getRequest().setReferer(referrer);

                // A null or empty referrer leaves the host unset. A malformed one sets the host to
                // "-".
                try {
                    // set host
                    if (referrer != null && !referrer.isEmpty()) {
						java.net.URL refUrl = new URL(referrer);
						// set host
						metricRecord.getRequest().setRefererDomain(refUrl.getHost());
                    }
                } catch (MalformedURLException e) {
                    metricRecord.getRequest().setRefererDomain("-");
                }

                // set user agent type
                // set user agent string
                metricRecord.getRequest().setUseragent(r.getUseragent());

                // get response info
                // set is user blocked
                metricRecord.getMetrics().setBlocked(r.getResult() == LogRecord.Result.DENIED);
                // set content size
                // set time taken

                // Only records inside the interval ever reach the sink.
                this.sink.handle(metricRecord);
        } else if (position >= 1) { // if the date falls beyond interval tracking, give option to stop
                // Every late record is counted and audited, and it can trigger the interrupt
                // again, since nothing here stops after the first.
                this.stopExcludedCount.incrementAndGet();

				AuditLog.getInstance().log("System", AuditLog.LogLevel.WARNING,
						String.format("Invalid import date %s found. %s. Record %s", adjusted, this.interval, r));

				// only interrupt when the stop time is checked
                if (interval.checkStopTime) {
                    this.errorAction.ifPresent((action) -> action.requestCommand(LogfileParser.ParserControl.RunCommand.INTERRUPT));
                }
        } else { // if the date falls before interval, ignore
                // Records before start are only counted. They are neither audited nor forwarded.
                this.startExcludedCount.incrementAndGet();
        }

    }

    /**
     * Logs the record counts and resets them.
     */
    public void flush() {
		final String FUNCTION = "flush";
		// Example report: 80 valid, 15 excluded by start and 5 by stop give a total of 100.
		if (DiagnosticLog.getInstance().isReady()) {
			StringBuilder report = new StringBuilder();
			long total = this.validCount.get() + this.startExcludedCount.get() + this.stopExcludedCount.get();
			report.append("Total records: ").append(total).append("\n");
			report.append("Number of valid records: ").append(this.validCount.get()) .append("\n");
			report.append("Number of excluded records by start time check of (").append(this.interval.start).append("): ").append(this.startExcludedCount.get()).append("\n");
			report.append("Number of excluded records by stop time check of (").append(this.interval.stop).append("): ").append(this.stopExcludedCount.get()).append("\n");
			DiagnosticLog.getInstance().print(LOGGER_NAME, FUNCTION, report.toString());
		}
		// Reset for next log file
		this.validCount.set(0);
		// The counters are reset even when the diagnostic log is not ready, so those counts are
		// then lost.
		this.startExcludedCount.set(0);
		this.stopExcludedCount.set(0);
    }
}
