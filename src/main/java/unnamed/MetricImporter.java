package unnamed;

import java.util.Optional;

/**
 *
 * Abstract class that delivers ParsedRecords to the Metric Server.
 */
public abstract class MetricImporter extends AbstractTypeRecordConsumer {

	/**
	 * One record class is required; any further classes are passed to the superclass as the
	 * varargs array.
	 */
	public MetricImporter(Class<? extends LogEntry> recordClass, Class<? extends LogEntry>... recordClasses) {
		super(recordClass, recordClasses);
	}

	/**
	 * Change the target Metric Server that this importer will deliver records to.
	 *
	 * @param target
	 */
	public abstract void setTarget(Optional<MetricServerConfiguration> target);

	/**
	 * Submits the pending records to the Metric Server without waiting for a
	 * full batch.
	 *
	 */
	public abstract void flush();
}
