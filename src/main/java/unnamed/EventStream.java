/*
 * Contract for an event stream: subscriptions, size and capacity, latest timestamp, time-range
 * queries, a snapshot and flush.
 */
package unnamed;

import java.util.List;

public interface EventStream {

	void subscribe(ConnectionEvent streamEvent);

	int size();

	long lastTimestamp();

	int capacity();

	List<TimestampOffset> range(long startTime, long stopTime);

	ConnectionLimiter snapshot();

	void flush();

}
