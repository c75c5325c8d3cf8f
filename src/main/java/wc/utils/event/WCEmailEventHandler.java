/*
 * Sends emails in response to events. Each registered generator is offered the event through
 * reflection, and each generator that accepts it supplies the recipient, subject, body and
 * attachment for MailSender. The handler is bound to one interested event class, which both
 * filters the generators and is reported through getInterestedEventClass.
 */
package wc.utils.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.EmailException.MailException;
import unnamed.MailSender;

import wc.utils.logging.logging;

public class WCEmailEventHandler<T extends WCEvent> implements WCEventHandler<T> {

	private Class<? extends WCEvent> clazz;
	private Collection<WCEmailEventGeneratorInterface<T>> emailInterfaces;

	private static final String CURRENT_CLASS_NAME = WCEmailEventHandler.class.getSimpleName();

	public WCEmailEventHandler(Class<? extends WCEvent> clazz,
			Collection<WCEmailEventGeneratorInterface<T>> emailInterfaces) {
		this.clazz = clazz;
		// The collection is copied, so later changes to the caller's collection do not change
		// which generators run.
		this.emailInterfaces = new ArrayList<>(emailInterfaces);
	}

	public WCEmailEventHandler(Class<? extends WCEvent> clazz, WCEmailEventGeneratorInterface<T> emailInterface) {
		this.clazz = clazz;
		this.emailInterfaces = new ArrayList<>(2);
		this.emailInterfaces.add(emailInterface);
	}

	/**
	 * Handle the event (send an email if the event is of the correct type)
	 * 
	 * @param event
	 *            event
	 */
	public void handleEvent(WCEvent event) {
		for (WCEmailEventGeneratorInterface<T> emailInterface : emailInterfaces) {
			if (trySetEvent(emailInterface, event)) {
				try {
					MailSender.sendMail(emailInterface.getToAddress(), emailInterface.getSubject(),
							emailInterface.getBody(), emailInterface.getAttachment());
				} catch (MailException e) {
					logging.getInstance().eventError("System", CURRENT_CLASS_NAME, "Unable to send "
							+ emailInterface.getDisplayName() + " email to: " + emailInterface.getToAddress() + ". " + e);
				}
			}
		}
	}

	public Class<? extends WCEvent> getEventClass() {
		return WCEvent.class;
	}

	public Class<? extends WCEvent> getInterestedEventClass() {
		return clazz;
	}

	private boolean trySetEvent(WCEmailEventGeneratorInterface<T> emailInterface, WCEvent event) {
		boolean ret = false;
		try {
			// Only a setEvent declared on the generator's own class and taking exactly the
			// interested class is found. A missing method, or an event the invoke rejects as the
			// wrong type, lands in the catch and yields false, so that generator sends nothing.
			Method m = emailInterface.getClass().getDeclaredMethod("setEvent", this.clazz);
			if (null != m) {
				m.invoke(emailInterface, event);
				ret = true;
			}
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "trySetEvent", e);
			}
		}
		return ret;
	}
}
