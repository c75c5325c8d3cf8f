package unnamed;

import java.util.Map;

import wc.proxy.proxyConfiguration;

/**
 * The proxy configuration of the non-cloud installation as a key/value store: values are the
 * parameters of the proxy configuration file, saved on each change. The PAC file and its data are
 * kept there under the same keys as for a cloud customer.
 */
public class ProxyConfigurationNonCloudAdapter extends PacConfigurationAdapter {

	public ProxyConfigurationNonCloudAdapter() {
		// The values live in the proxy configuration, not in customer settings.
		super(DeviceAddress.fourSerial, null);
	}

	@Override
	public String get(String key) {
		return proxyConfiguration.getInstance().getParameter(key);
	}

	@Override
	public void put(String key, String value) {
		// Reading first loads the file, so a later load does not drop the change.
		proxyConfiguration.getInstance().getParameter(key);
		proxyConfiguration.getInstance().setParameter(key, value);
		proxyConfiguration.getInstance().toDisk();
	}

	@Override
	public void putAll(Map<String, String> data) {
		proxyConfiguration.getInstance().getParameter(null);
		data.forEach((key, value) -> proxyConfiguration.getInstance().setParameter(key, value));
		proxyConfiguration.getInstance().toDisk();
	}
}
