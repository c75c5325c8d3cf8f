package unnamed;

import wc.cf.server.cfsVersion;

/**
 * Global CfServ apis configuring version specific
 * request behavior.
 *
 */
public class ReporterVersion extends cfsVersion{
	
	private final static String versionKey = "cVersion";
	
	/**
	 * Initialize default behaviors of cfsVersion. 
	 */
	public ReporterVersion() {
		this.version = 2;
	}

	@Override
	public LicenseKey createLicenseKey(String serial) {
		// Appliance serial numbers get an ApplianceLicenseKey; every other serial gets a
		// LegacyLicenseKey.
		if (LicenseKey.isApplianceSerialNumber(serial)) {
			return new ApplianceLicenseKey();
		}
		return new LegacyLicenseKey();
	}

	@Override
	public String getProductName() {
		return "cyfinreporter";
	}

	@Override
	public boolean isEnabled() {
		// Always reports this version as disabled.
		return false;
	}

	@Override
	public PollingTask createPollingTask() {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	public SettingsSource createSettingsSource() {
		return new RemoteReceiverConfigHandler();
	}
	
}
