/*
 * Keeps the inherited error handling and also queues an ERROR port event for the source id given
 * at construction. The event's detail holds the message, the name of the error code and the
 * exception text.
 */
package unnamed;

import java.util.Date;

import wc.utils.event.WCEventThread;

public class SyslogErrorManager extends LoggingErrorManager {
	private static final String TAG = "SyslogErrorManager";
	private final int eventSourceId;

	public SyslogErrorManager(int eventSourceId) {
		super();
		this.eventSourceId = eventSourceId;
	}

	@Override
	public void error( String msg, Exception e, int code) {
		super.error(msg, e, code);
		PortEvent.PortEventType eventType = PortEvent.PortEventType.ERROR;
		eventType.withDetail(String.format("ERROR: %s (%s). %s", msg, errorCodeName(code), e.toString()));
		WCEventThread.getInstance().queueEvent(
				new PortEvent(eventSourceId, new Date(), PortEvent.PortState.ERROR, eventType));
	}
}
