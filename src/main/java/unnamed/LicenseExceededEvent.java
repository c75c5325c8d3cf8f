package unnamed;

import java.util.Date;

import wc.utils.event.WCEvent;

/**
 * An account uses more ids than its licence allows: mailed to sales and to the company.
 */
public class LicenseExceededEvent extends NotificationEvent implements WCEvent {
	private final DeviceAddress server;
	private final int licenseCount;

	/** The date is that of the check; the event takes the time it is sent. */
	public LicenseExceededEvent(DeviceAddress server, Date date, int licenseCount) {
		super(EmailType.LICENSE_EXCEEDED);
		this.server = server;
		this.licenseCount = licenseCount;
		setAccount(server);
	}

	/** The account over its licence. */
	public DeviceAddress getServer() {
		return server;
	}

	/** The number of licensed ids. */
	public int getLicenseCount() {
		return licenseCount;
	}
}
