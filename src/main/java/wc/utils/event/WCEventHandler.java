package wc.utils.event;

/**
 * Handles events of the class that it is interested in, on the event thread.
 */
public interface WCEventHandler<T extends WCEvent> {

	void handleEvent(T event);

	Class<? extends WCEvent> getEventClass();

	/** Events of this class (and its subclasses) reach the handler. */
	Class<? extends WCEvent> getInterestedEventClass();
}
