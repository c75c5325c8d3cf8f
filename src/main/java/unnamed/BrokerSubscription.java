package unnamed;

import java.util.Set;

/**
 * A receiver of the broker's requests for the tasks it lists.
 */
public interface BrokerSubscription
{
	Set<BrokerTask> getTasks();

	/**
	 * @return true when the subscription took the request, so it leaves the queue
	 */
	boolean addJob( QueuedRequest job );
}
