package unnamed;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * A RecordConsumer wrapper that also excludes timewise those LogEntry records that do not comply with
 * the start and stop timestamps.
 * An interval is needed in order to compute the exclusion.
 */
public class TimeBasedRecordConsumerWrapper
		implements RecordConsumer {
	private final static String NAME = "TimeBasedRecordConsumerWrapper";

	public static class Interval {
		private final ZonedDateTime start;
		private final ZonedDateTime stop;
		private final ZoneId zone;
		private final boolean checkStopTime;

		/**
		 * @param start the start timestamp
		 * @param stop  the stop timestamp
		 * @param zone  the time zone
		 */
		public Interval(final ZonedDateTime start, final ZonedDateTime stop, ZoneId zone) {
			this.start = start;
			this.stop = stop;
			// This is true only when stop is at or after 00:00 today in the given zone. The
			// reference point is 1 ns before today's midnight, i.e. the end of yesterday.
			this.checkStopTime = this.stop.isAfter(ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS).minusNanos(1L));
			this.zone = zone;
		}

		/**
		 * This method is used to check whether a time t is timewise before, after or within an interval
		 *
		 * @param t stands for the timestamp to be checked regarding the interval
		 * @return -1 if input t is before start(which leads to drop of this log),
		 * 1 if input t is after this.stop(which leads to reject of this verification),
		 * 0 if input t is within the interval(which leads to a success).
		 */
		public int compareTime(final ZonedDateTime t) {
			// Both bounds are inclusive: t equal to start or stop returns 0.
			if (t.isBefore(start)) {
				return -1;
			}
			if (t.isAfter(stop)) {
				return 1;
			}
			return 0;
		}

		@Override
		public String toString() {
			return "Interval{" + "start=" + start + ", stop=" + stop
					+ ", timezone=" + zone + ", checkStopTime=" + checkStopTime + '}';
		}
	}

	private final Interval interval;
	private final RecordConsumer consumer;
	private final Optional<RecordDataInputSource.ParseControl> stopListener;
	/**
	 * The counters are only ever reset together in close.
	 */
	private final AtomicLong invalidCount = new AtomicLong(0);
	private final AtomicLong validCount = new AtomicLong(0);
	private final AtomicLong excludedByStartCount = new AtomicLong(0);
	private final AtomicLong excludedByStopCount = new AtomicLong(0);

	private final long timeOffsetMillis;

	public TimeBasedRecordConsumerWrapper(final Interval interval,
	                                      final RecordConsumer consumer,
	                                      final RecordDataInputSource.ParseControl stopListener,
	                                      final long timeOffsetMillis) {
		this.interval = interval;
		this.consumer = consumer;
		this.stopListener = Optional.ofNullable(stopListener);
		this.timeOffsetMillis = timeOffsetMillis;
	}

	@Override
	public boolean test(final Class recordType) {
		return this.consumer.test(recordType);
	}

	@Override
	public void accept(final LogEntry record) {
		// we have a LogEntry object in order to apply the check against the start and stop timestamps of the interval.
		if (record instanceof BaseInternetRecord) {
			BaseInternetRecord r = (BaseInternetRecord) record;
			// The offset is applied only for comparison and logging. The wrapped consumer receives
			// the record unchanged.
			ZonedDateTime rdt = r.getDatetime().plus(timeOffsetMillis, ChronoUnit.MILLIS);
			int cr = this.interval.compareTime(rdt);
			if (cr == 0) { // inside of the interval
				this.validCount.incrementAndGet();
				this.consumer.accept(record);
			} else if (cr >= 1) { // after interval stop time
				this.excludedByStopCount.incrementAndGet();
				AuditLog.getInstance().log("System", AuditLog.LogLevel2.WARNING,
						String.format("Invalid import date %s found. %s. Record %s", rdt, interval, r));
				// Parsing is stopped only when stop falls on or after today and a listener exists.
				// Otherwise later records keep being checked and counted.
				if (interval.checkStopTime && this.stopListener.isPresent()) {
					this.stopListener.get().setState(RecordDataInputSource.ParseControl.ParseState.STOP);
				}
			} else { // otherwise, non-explicitly -1, i.e. before interval start time
				this.excludedByStartCount.incrementAndGet();
			}
		} else { // this is not of BaseInternetRecord, cannot check the timestamp
			// Records without a timestamp type are counted but never forwarded.
			this.invalidCount.incrementAndGet();
		}
	}

	@Override
	public void close() {
		final String methodName = "close";
		if (AppLogger.getInstance().isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Total records: ")
					.append(this.validCount.get() + this.excludedByStartCount.get() + this.excludedByStopCount.get() + this.invalidCount.get())
					.append("\n");
			sb.append("Number of valid records: ").append(this.validCount.get()).append("\n");
			sb.append("Number of excluded records by start time check of (")
					.append(this.interval.start)
					.append("): ")
					.append(this.excludedByStartCount.get())
					.append("\n");
			sb.append("Number of excluded records by stop time check of (")
					.append(this.interval.stop)
					.append("): ")
					.append(this.excludedByStopCount.get())
					.append("\n");
			sb.append("Number of invalid records: ").append(this.invalidCount.get()).append("\n");
			AppLogger.getInstance().debug(NAME, methodName, sb.toString());
		}
		// The counters are reset so the wrapper can be reused after close. Totals are reported
		// only at debug level.
		this.validCount.set(0);
		this.invalidCount.set(0);
		this.excludedByStartCount.set(0);
		this.excludedByStopCount.set(0);
	}
}
