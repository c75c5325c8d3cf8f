package unnamed;

import java.util.List;

/**
 * The requests that the message broker hands on: fetched in batches, kept pending until removed.
 */
public interface BrokerWorkQueue
{
	/**
	 * Moves the posted requests to the pending ones, waiting a while when there are none.
	 */
	void fetchRequests() throws InterruptedException;

	List<QueuedRequest> getPending();

	void removeRequest( QueuedRequest request );
}
