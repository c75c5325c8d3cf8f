/*
 * Decides whether a LogEntry class is handled by comparing it exactly with one record type, or
 * with a further list of types given at construction. Subclasses supply the record handling
 * itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Accepts LogEntry records based on their exact class type, optionally with further accepted types
 */
public abstract class AbstractRecordConsumer implements RecordConsumer {

	private final Class<? extends LogEntry> recordType;
	private final Predicate<Class<? extends LogEntry>> typeFilter;

	public AbstractRecordConsumer(Class<? extends LogEntry> recordType, Class<? extends LogEntry>... exclusionTypes) {
		this.recordType = recordType;
		if (exclusionTypes.length > 0) {
			Collection<Class<? extends LogEntry>> exclusions = new ArrayList<>();
			exclusions.addAll(Arrays.asList(exclusionTypes));
			// Membership uses Class equality, so a subclass of a listed type does not match.
			typeFilter = (t) -> exclusions.contains(t);
		} else {
			typeFilter = (t) -> false;
		}
	}

	@Override
	public boolean test(final Class recordType) {
		return this.recordType.equals(recordType) || typeFilter.test(recordType);
	}
}
