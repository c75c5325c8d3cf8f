package unnamed;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicLong;

import wc.reporter.parser.LogRecord;

/**
 * Converts the log records of a direct (syslog) import into metric records and hands those
 * within the import interval to the sink.
 */
public class LogRecordMetricImporter implements LogRecordConsumer {

	private static final String CONSUMER_NAME = "LogRecordMetricImporter";

	/**
	 * An import interval without bounds: every record is imported. Record times are taken in the
	 * given zone.
	 */
	public static class UnboundedImportInterval {
		private final ZoneId zone;

		public UnboundedImportInterval(ZoneId zone) {
			this.zone = zone;
		}

		public ZoneId getZone() {
			return zone;
		}

		public boolean contains(ZonedDateTime time) {
			return true;
		}
	}

	private final UnboundedImportInterval interval;
	private final long timeShiftMillis;
	private final EventHandler sink;
	private final AtomicLong imported = new AtomicLong(0);

	public LogRecordMetricImporter(UnboundedImportInterval interval, long timeShiftMillis, EventHandler sink) {
		this.interval = interval;
		this.timeShiftMillis = timeShiftMillis;
		this.sink = sink;
	}

	@Override
	public void onRecord(LogRecord record) {
		if (record.getDate() == null) {
			return;
		}
		final ZonedDateTime time = ZonedDateTime.ofInstant(record.getDate().toInstant(), interval.getZone()).plus(timeShiftMillis, ChronoUnit.MILLIS);
		if (!interval.contains(time)) {
			return;
		}
		final MetricLogRecord metric = new MetricLogRecord();
		metric.setDateTime(time);
		metric.setSource(record.getSource());
		metric.getInfo().setIdentityKey(record.getIdentity());
		metric.getUserInfo().setIp(record.getIpAddress());
		metric.getUserInfo().setUsername(record.getUsername());
		metric.getRequest().setUrl(record.getUrl());
		metric.getRequest().setMethod(record.getMethod());
		metric.getRequest().setBytes(record.getBytes());
		metric.getRequest().setUseragent(record.getUseragent());
		metric.getRequest().setReferer(record.getReferer());
		metric.getRequest().setContentType(record.getContentType());
		metric.getRequest().setResultCode(record.getResultCode());
		if (record.getReferer() != null && !record.getReferer().isEmpty()) {
			try {
				metric.getRequest().setRefererDomain(URI.create(record.getReferer()).getHost());
			} catch (IllegalArgumentException e) {
				metric.getRequest().setRefererDomain("-");
			}
		}
		metric.getMetrics().setBlocked(record.getResult() == LogRecord.Result.DENIED);
		metric.getMetrics().setCategory(record.getCategory());
		metric.getMetrics().setAppSite(record.getApplication());
		imported.incrementAndGet();
		sink.handle(metric);
	}

	/**
	 * Logs and resets the count of records imported since the last flush.
	 */
	public void flush() {
		final long count = imported.getAndSet(0);
		if (AppLogger.getInstance().isInfoEnabled()) {
			AppLogger.getInstance().info(CONSUMER_NAME, "flush", String.format("%d records imported", count));
		}
	}
}
