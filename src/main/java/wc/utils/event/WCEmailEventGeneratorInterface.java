package wc.utils.event;

/**
 * Builds the e-mail for an event. Each generator also declares a public setEvent taking its own
 * event class, which {@link WCEmailEventHandler} calls before reading the mail.
 */
public interface WCEmailEventGeneratorInterface<T extends WCEvent> {

	String getDisplayName();

	String getSubject();

	String getBody();

	String getToAddress();

	String getFromAddress();

	/** Path of a file to attach, or null for none. */
	String getAttachment();
}
