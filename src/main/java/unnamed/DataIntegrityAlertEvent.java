/*
 * Notification event of type METRIC_DATA_INTEGRITY_ALERT that collects text messages. The
 * constructor binds it to DeviceAddress.fourSerial.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.utils.event.WCEvent;

public class DataIntegrityAlertEvent extends NotificationEvent implements WCEvent {

	/**
	 * getMessages returns this same list, so callers can add to it or clear it directly.
	 */
	private final List<String> messages = new ArrayList<>();

	public DataIntegrityAlertEvent() {
		super(EmailType.METRIC_DATA_INTEGRITY_ALERT);
		setAccount(DeviceAddress.fourSerial);
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	public List<String> getMessages() {
		return messages;
	}

}
