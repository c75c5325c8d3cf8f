package wc.utils.event;

/**
 * Builds the e-mail for an event: {@link WCEmailEventHandler} hands it the event through setEvent,
 * then reads the mail.
 */
public interface WCEmailEventGeneratorInterface<T extends WCEvent> {

	void setEvent(T event);

	String getDisplayName();

	String getSubject();

	String getBody();

	String getToAddress();

	String getFromAddress();

	/** Path of a file to attach, or null for none. */
	String getAttachment();
}
