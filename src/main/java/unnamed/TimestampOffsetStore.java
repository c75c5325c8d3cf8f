/*
 * Stores TimestampOffset entries and returns those between a start and an end time.
 */
package unnamed;

import java.util.List;

public interface TimestampOffsetStore {

	List<TimestampOffset> findBetween(long startTime, long endTime);

	void add(TimestampOffset offset);
}
