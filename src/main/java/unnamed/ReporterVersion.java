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
		this.version = "2";
	}

	@Override
	public LicenseKey parseKey(String serial) {
		// Appliance serial numbers get a CyfinVmKey; every other serial gets a
		// CyfinReporterKey.
		if (LicenseKey.isApplianceSerialNumber(serial)) {
			return new CyfinVmKey();
		}
		return new CyfinReporterKey();
	}

	@Override
	public String getProductCode() {
		return "cyfinreporter";
	}

	@Override
	public boolean isServerEdition() {
		// The reporter is not a server edition.
		return false;
	}

	@Override
	public PollingTask getPollingTask() {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	public SettingsSource getSettingsSource() {
		return new RemoteReceiverConfigHandler();
	}
	
}
