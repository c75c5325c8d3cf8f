package unnamed;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Parse a parameters map into a LogEntry object.
 */
public interface RecordGenerator {
	/**
	 * An operation converting a data map to a LogEntry.
	 *
	 * @param params data map containing field name as KEY and its data as VALUE
	 * @return A LogEntry built out of passed data
	 * @throws ParseException           if a Date field couldn't be parsed
	 * @throws IllegalArgumentException if a required field is missing
	 */
	LogEntry parse(Map<String, String> params)
			throws ParseException, IllegalArgumentException;

	/**
	 * Get any stored partial records.
	 * <p>
	 * Can be overridden by sub-classes to store records for later processing
	 *
	 * @return an empty collection by default
	 */
	default Collection<LogEntry> getPartialRecords(final boolean finalize) {
		// This default suits generators that keep no state. Both finalize values return the same
		// shared empty list, and that list cannot be modified.
		return Collections.EMPTY_LIST;
	}
}
