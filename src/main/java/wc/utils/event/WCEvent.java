package wc.utils.event;

/**
 * An event queued on {@link WCEventThread} and handed to each handler interested in its class.
 */
public interface WCEvent {
}
