package unnamed;

/**
 * Indicates that the object is a source of records.
 */
public interface RecordSource extends EventFilter {
}
