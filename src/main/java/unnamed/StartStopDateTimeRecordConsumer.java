package unnamed;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * A RecordConsumer that consumes the record timestamp and keeps the min and max timestamps, which are treated as start
 * and stop timestamps.
 * It does not keep the records themselves, thus there is no memory retention.
 */
public class StartStopDateTimeRecordConsumer
		implements RecordConsumer {
	private final static String NAME = "StartStopDateTimeRecordConsumer";

	private final Class<? extends LogEntry> recordClass;
	private Predicate<LogEntry> skipFilter = (LogEntry) -> false;
	private ZonedDateTime start;
	private ZonedDateTime stop;

	public StartStopDateTimeRecordConsumer() {
		this.recordClass = BaseInternetRecord.class;
		// exclude skipped web records
		this.skipFilter = (e) -> (e instanceof WebRecord) ? (((WebRecord) e).getResult() == BaseToken.Outcome.SKIP) : false;
	}

	public StartStopDateTimeRecordConsumer(Class<? extends LogEntry> recordClass) {
		this.recordClass = recordClass;
		// exclude skipped web records
		if (recordClass == WebRecord.class) {
			// With the WebRecord class, test admits only WebRecord types, so the cast here needs
			// no check. Other classes skip nothing.
			this.skipFilter = (e) -> (((WebRecord) e).getResult() == BaseToken.Outcome.SKIP);
		}
	}

	@Override
	public boolean test(final Class recordType) {
		return this.recordClass.isAssignableFrom(recordType);
	}

	@Override
	public void accept(final LogEntry record) {
		if (skipFilter.test(record)) {
			return;
		}
		// The cast relies on test admitting only BaseInternetRecord subtypes.
		ZonedDateTime d = ((BaseInternetRecord) record).getDatetime();
		// Start and stop stay null until a non-skipped record arrives. Equal timestamps leave them
		// unchanged.
		if (this.start == null || d.isBefore(this.start)) {
			this.start = d;
		}
		if (this.stop == null || d.isAfter(this.stop)) {
			this.stop = d;
		}
	}

	public ZonedDateTime getStart() {
		return start;
	}

	public ZonedDateTime getStop() {
		return stop;
	}

	@Override
	public String toString() {
		return "StartStopDateTimeRecordConsumer{"
				+ "start=" + start
				+ ", stop=" + stop
				+ '}';
	}
}
