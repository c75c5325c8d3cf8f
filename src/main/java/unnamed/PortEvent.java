package unnamed;

import java.util.Date;

import wc.utils.event.WCEvent;

/**
 * A syslog or proxy port was opened, closed or failed, with the reason it happened.
 */
public class PortEvent implements WCEvent {

	public enum PortState {
		OPENED, CLOSED, ERROR
	}

	/**
	 * Why the port changed state; ERROR carries a detail text set by withDetail. The text is
	 * kept per thread, and each event copies its thread's text when it is made.
	 */
	public enum PortEventType {
		SERVICE_START, SERVICE_STOP, CONFIG_ADDED, CONFIG_CHANGE, CONFIG_REMOVED, CONFIG_ATTEMPT, RE_OPEN, ERROR;

		private final ThreadLocal<String> detail = ThreadLocal.withInitial(() -> "");

		public PortEventType withDetail(String detail) {
			this.detail.set(detail);
			return this;
		}

		public String getDetail() {
			return detail.get();
		}
	}

	private final int port;
	private final Date date;
	private final PortState state;
	private final PortEventType type;
	private final String detail;

	public PortEvent(int port, Date date, PortState state, PortEventType type) {
		this.port = port;
		this.date = date;
		this.state = state;
		this.type = type;
		this.detail = type.getDetail();
	}

	public int getPort() {
		return port;
	}

	public Date getDate() {
		return date;
	}

	public PortState getState() {
		return state;
	}

	public PortEventType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "PortEvent{port=" + port + ", date=" + date + ", state=" + state + ", type=" + type
				+ (type == PortEventType.ERROR ? ", detail=" + detail : "") + "}";
	}
}
