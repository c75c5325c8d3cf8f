package unnamed;

import java.util.Date;

import wc.utils.event.WCEvent;

public class ServiceStatusEvent extends NotificationEvent implements WCEvent {
	
	public static enum OpenState {
		CLOSED,
		OPENED
	}
	
	public static enum EventKind {
		SERVICE_START,
		CUSTOMER_DISABLED,
		CUSTOMER_ENABLED,
		SERVICE_STOP,
		CUSTOMER_REMOVED,
		CUSTOMER_ADDED, 
		CONFIG_CHANGE, 
		RE_OPEN, 
		RECOVERY,
		ERROR;
		
		/**
		 * Enum constants are shared, so a detail is kept per thread: it holds for the event that
		 * this thread creates next, and stays until withDetail is called again on the thread.
		 */
		private final ThreadLocal<String> detail = new ThreadLocal<>();
		
		public EventKind withDetail(String detail) {
			this.detail.set(detail);
			return this;
		}
		
		public String describe() {
			return name() + (detail.get() == null ? "" : ": "+detail.get());
		}
	}
	
	private final OpenState state;
	private final EventKind eventType;
	private final String description;
	private final String reason;

    public ServiceStatusEvent(int serialNo, Date date, OpenState state, EventKind eventKind) {
        super(EmailType.PROXY_PORT);
		setPriority(serialNo);
        setAccount(DeviceAddress.ofSerial(ServiceLocator.getDefaultAccess().getKeyForSerial(serialNo)));
        LicenseInfo2 licInfo = ServiceLocator.getDefaultAccess().getLicense(getAccount().getSerialNumber());
        setContent(licInfo.getCompanyName());
        if(eventKind == EventKind.CUSTOMER_REMOVED) {
        	description = "Removed";
        } else {
        	// License status 1 reads as "Disabled" and any other value as "Enabled";
        	// CUSTOMER_REMOVED overrides both.
        	description = licInfo.getStatus() == 1 ? "Disabled" : "Enabled";
        }
        // Copies the date so later changes to the caller's Date do not reach this event.
        setDate(new Date(date.getTime()));
        this.state = state;
        this.eventType = eventKind;
        // Described now, with the detail given for this event.
        this.reason = eventKind.describe();
    }
    
    public String getStateName() {
        return state == OpenState.CLOSED ? "Closed" : "Opened";
    }
    
    public EventKind getEventType() {
    	return eventType;
    }
    
    public String getReason() {
    	return reason;
    }

    // License status as text
    public String getDescription() {
        return this.description;
    }

}
