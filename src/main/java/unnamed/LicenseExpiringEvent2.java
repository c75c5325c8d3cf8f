/*
 * LICENSE_EXPIRING notification bound to DeviceAddress.fourSerial. It carries the
 * DetailedLicenseInfo given at construction, and the final field cannot be pointed at another
 * license afterwards.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class LicenseExpiringEvent2 extends NotificationEvent implements WCEvent {
	private final LicenseChecker.DetailedLicenseInfo license;

	public LicenseExpiringEvent2(LicenseChecker.DetailedLicenseInfo license) {
		super(EmailType.LICENSE_EXPIRING);
		this.license = license;
		setAccount(DeviceAddress.fourSerial);
	}

	public LicenseChecker.DetailedLicenseInfo getLicense() {
		return license;
	}
}
