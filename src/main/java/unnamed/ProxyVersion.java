package unnamed;

import wc.cyblock.server.cbsVersion;

/**
 * The CyBlock proxy (stand-alone server): its licence keys, its full array sync and its log
 * configuration (local, or sent to a remote logger).
 */
public class ProxyVersion extends cbsVersion {

	@Override
	public LicenseKey parseKey(String serial) {
		if (LicenseKey.isApplianceSerialNumber(serial)) {
			return new CyblockApplianceKey();
		}
		return new CyblockProxyKey();
	}

	@Override
	public String getProductCode() {
		return getProductNameForPath();
	}

	@Override
	public PollingTask getPollingTask() {
		return new FullSyncTask(DeviceAddress.fourSerial);
	}

	@Override
	public boolean isServerEdition() {
		return false;
	}

	@Override
	public SettingsSource getSettingsSource() {
		return new LoggerConfigurator();
	}
}
