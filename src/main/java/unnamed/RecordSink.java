package unnamed;

/**
 * Takes the metric records that a cache lets go.
 */
public interface RecordSink {
	void handle(MetricLogRecord record);
}
