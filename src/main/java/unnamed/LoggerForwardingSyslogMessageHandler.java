/*
 * Receives syslog4j server callbacks for both session-based and sessionless listeners and passes
 * every received event to a SyslogMessageBroker's queue without filtering. Lifecycle callbacks
 * only write log lines, and session exceptions also raise a port ERROR event.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionlessEventHandlerIF;

import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;

public class LoggerForwardingSyslogMessageHandler implements SyslogServerSessionEventHandlerIF, SyslogServerSessionlessEventHandlerIF {

	private static final String LOG_SOURCE = "LoggerForwardingSyslogMessageHandler";

	private final SyslogMessageBroker forwarder;

	public LoggerForwardingSyslogMessageHandler(SyslogMessageBroker forwarder) {
		this.forwarder = forwarder;
	}

	@Override
	public void destroy(SyslogServerIF server) {
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(LOG_SOURCE, "destroy", "A Syslog Session has been destroyed " + server.getProtocol());
		}
	}
	

	@Override
	public void initialize(SyslogServerIF server) {
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(LOG_SOURCE, "initialize", "A Syslog Server has been initialized " + server.getProtocol());
		}
	}


	@Override
	public void event(SyslogServerIF server, SocketAddress socketAddress, SyslogServerEventIF event) {
		// Only enqueues; any further work on the event is left to the broker.
		forwarder.enqueue(event);
	}

	@Override
	public void exception(SyslogServerIF server, SocketAddress socketAddress, Exception e) {
		if (logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(LOG_SOURCE, "exception", e);
		}
	}

	@Override
	public Object sessionOpened(SyslogServerIF server, SocketAddress socketAddress) {
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(LOG_SOURCE, "sessionOpened", "A new Syslog Session has been opened from " + socketAddress);
		}
		// The returned Date, the time the session opened, is the session object syslog4j passes
		// back to the later session callbacks; none of them read it here.
		return new Date();
	}

	@Override
	public void sessionClosed(Object session, SyslogServerIF server, SocketAddress socketAddress, boolean timeout) {
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(LOG_SOURCE, "sessionClosed", "A new Syslog Session has been closed from " + socketAddress);
		}
	}

	@Override
	public void event(Object session, SyslogServerIF server, SocketAddress socketAddress, SyslogServerEventIF event) {
		forwarder.enqueue(event);
	}

	@Override
	public void exception(Object session, SyslogServerIF server, SocketAddress socketAddress, Exception e) {
		if (logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(LOG_SOURCE, "exception", e);
		}
		// withDetail is called on the shared ERROR enum constant, so the detail text is set on
		// that constant before it is attached to the new PortEvent.
		PortEvent.PortEventType tEvent = PortEvent.PortEventType.ERROR;
		tEvent.withDetail(String.format("ERROR: %s ", e.toString()));
		// The cast takes the socket address as an InetSocketAddress so its port can identify the
		// listener; the sessionless exception callback above logs only.
		WCEventThread.getInstance().queueEvent(new PortEvent(((InetSocketAddress) socketAddress).getPort(), new Date(), PortEvent.PortState.ERROR, tEvent));
	}
}
