package unnamed;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * A RecordConsumer that keeps the timestamp of the last accepted record.
 * Setting a listener resets the timestamp; with a non-null listener set, a STOP signal is sent to it as soon as
 * a timestamp has been found, so that parsing can stop after the first valid timestamp.
 */
public class SingleValidDateTimeRecordConsumer
		implements RecordConsumer {
	private final static String NAME = "SingleValidDateTimeRecordConsumer";

	private final Class<? extends LogEntry> recordClass;
	private Predicate<LogEntry> skipFilter = (LogEntry) -> false;
	private ZonedDateTime datetime;
	private RecordDataInputSource.ParseControl listener = null;

	public SingleValidDateTimeRecordConsumer() {
		this.recordClass = BaseInternetRecord.class;
		// exclude skipped web records
		this.skipFilter = (e) -> (e instanceof WebRecord) ? (((WebRecord) e).getResult() == BaseToken.Outcome.SKIP) : false;
	}

	public SingleValidDateTimeRecordConsumer(Class<? extends LogEntry> recordClass) {
		this.recordClass = recordClass;
		// exclude skipped web records
		if (recordClass == WebRecord.class) {
			this.skipFilter = (e) -> (((WebRecord) e).getResult() == BaseToken.Outcome.SKIP);
		}
	}

	public void setListener(RecordDataInputSource.ParseControl listener) {
		this.listener = listener;
		// The value is reset so that a new run does not report a timestamp from an earlier one.
		this.datetime = null; // reset whenever a listener is set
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
		// Every non-skipped record overwrites the value, including with null. Without a listener
		// it ends up holding the last record's datetime.
		datetime = ((BaseInternetRecord) record).getDatetime();
		// we got the datetime from the first occurrence, just exit
		if (datetime != null && listener != null) {
			listener.setState(RecordDataInputSource.ParseControl.ParseState.STOP);
		}
	}

	public ZonedDateTime getDatetime() {
		return datetime;
	}

	@Override
	public String toString() {
		return "StoppableSingleValidDateTimeRecordConsumer{"
				+ "datetime=" + datetime
				+ '}';
	}
}
