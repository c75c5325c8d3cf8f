/*
 * Decides whether a LogEntry class is handled by assignability. A class matches if it is the
 * record class or one of its subtypes, or a subtype of any further type given at construction.
 * Subclasses supply the record handling itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Accepts records assignable to the record class, and allows for providing further record types to be accepted
 */
public abstract class AbstractTypeRecordConsumer implements RecordConsumer {

	private final Class<? extends LogEntry> recordClass;
	private final Predicate<Class<? extends LogEntry>> excludedTypes;

	public AbstractTypeRecordConsumer(Class<? extends LogEntry> recordClass, Class<? extends LogEntry>... excluded) {
		this.recordClass = recordClass;
		if (excluded.length > 0) {
			Collection<Class<? extends LogEntry>> excludedList = new ArrayList<>();
			excludedList.addAll(Arrays.asList(excluded));
			// Each test streams the copied list, so its cost grows with the number of extra types.
			// A subclass of any listed type also matches.
			this.excludedTypes = (clazz) ->
					excludedList
							.stream()
							.anyMatch(excludedClass -> excludedClass.isAssignableFrom(clazz))
					;
		} else {
			this.excludedTypes = (clazz) -> false;
		}
	}

	@Override
	public boolean test(final Class recordType) {
		return this.recordClass.isAssignableFrom(recordType) || this.excludedTypes.test(recordType);
	}

	public Class<? extends LogEntry> getRecordClass() {
		return this.recordClass;
	}
}
