package unnamed;

/**
 * A task that the message broker delivers to the subscriptions that list it.
 */
public interface BrokerTask {
	String getName();
}
