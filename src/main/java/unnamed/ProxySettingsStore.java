package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.proxySettings.proxySettingsData;
import wc.utils.utilProductPaths;

/**
 * Holds the proxy settings in memory and builds pac file data from them.  The proxy settings xml file
 * is loaded once when the class is initialized; defaults are written when it is missing or unreadable.
 *
 */
public class ProxySettingsStore {
	private static final String TAG = "proxySettingsManager";
	private static final String PAC_FILE_PATH;
	private final Map<String, proxySettingsData> settingsByName = Collections.synchronizedMap(new HashMap<>());
	private String pacData;
	/**
	 * Must stay above the static block. INSTANCE is built first, with an empty map, and the block
	 * then fills it; moving it below would leave INSTANCE null inside load.
	 */
	private static final ProxySettingsStore INSTANCE = new ProxySettingsStore();

	static {
		StringBuffer buffer = new StringBuffer();
		buffer.append(utilProductPaths.createProductPath("pac"));
		buffer.append(utilProductPaths.getFileSeparator());
		buffer.append("proxy");
		// The product "pac" directory, a separator, then "proxy.xml".
		PAC_FILE_PATH = buffer.toString() + ".xml";

		// Loads during class initialization. PAC_FILE_PATH is already set, which applyDefaults
		// needs for writing.
		INSTANCE.load(PAC_FILE_PATH);
	}

	private ProxySettingsStore() {}

	public static ProxySettingsStore getInstance() {
		return INSTANCE;
	}

	/**
	 * A missing file, a failed parse or any exception falls back to defaults, and those are also
	 * written to disk. The pac data is rebuilt on every path.
	 */
	private void load(String proxySettingsXmlFilePath) {
		final String op = "load";
		try {
			if (!FileUtil.fileExists(proxySettingsXmlFilePath)) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(TAG, op,
							"proxy settings xml file (" + proxySettingsXmlFilePath + ") not found. reset to defaults.");
				}
				loggingEvent.systemError("proxy settings xml file (" + proxySettingsXmlFilePath
						+ ") not found. reset to defaults.");

				applyDefaults();
			} else {
				ProxySettingsApplier applier = new ProxySettingsApplier(proxySettingsXmlFilePath);
				if (!applier.parse()) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(TAG, op,
								"unable to parse the file (" + proxySettingsXmlFilePath + "). reset to defaults.");
					}
					loggingEvent.systemError("unable to parse the file (" + proxySettingsXmlFilePath
							+ "). reset to defaults.");
					applyDefaults();
				}
			}
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, op, e.toString());
			}
			loggingEvent.systemError(e.toString() + ". reset to defaults.");


			applyDefaults();
		}
		pacData = buildPacData();
	}

	/**
	 * Returns an array of proxy list from the settings.
	 * @return list of proxies
	 */
	public ArrayList<String> getProxies() {
		ArrayList<String> result = new ArrayList<>();

		// Follows HashMap order. Entries from different settings are concatenated without removing
		// duplicates.
		for (proxySettingsData data : settingsByName.values()) {
			result.addAll(data.proxysGet());
		}
		return result;
	}

	/**
	 * Returns the patterns to bypass from the settings
	 * @return list of bypass
	 */
	public ArrayList<String> getBypassUrls() {
		ArrayList<String> result = new ArrayList<>();

		for (proxySettingsData data : getSettingsMap().values()) {
			result.addAll(data.bypassUrlsGet());
		}
		return result;
	}

	/**
	 * Returns the bypass ips in the settings.
	 */
	public ArrayList<String> getBypassIps() {
		ArrayList<String> result = new ArrayList<>();

		for(proxySettingsData data : getSettingsMap().values()) {
			result.addAll(data.bypassIpsGet());
		}
		return  result;
	}


	/**
	 * Adds the bypass ip to every setting.
	 * @return always true
	 */
	public boolean addBypassIp(String ip) {
		// Does nothing when there are no settings, yet still returns true.
		getSettingsMap().values().stream().forEach(setting -> setting.bypassIpAdd(ip));
		return true;
	}

	public boolean resetBypassIps() {
		boolean result = true;

		for(proxySettingsData data : getSettingsMap().values()) {
			data.bypassIpsReset();
		}
		return result;
	}

	/**
	 * Removes the bypass ip entry if found
	 * @return true if the ip was found and removed
	 */
	public boolean removeBypassIp(String ip) {
		// A counter object because the lambda cannot change a local int. The result is true if any
		// setting dropped the ip.
		AtomicInteger removedCount = new AtomicInteger(0);
		getSettingsMap().values().stream().forEach(setting -> {
			if (setting.bypassIpsGet().remove(ip)) removedCount.incrementAndGet();
		});
		return removedCount.get() != 0;
	}

	public static String getSettingsPath() {
		return PAC_FILE_PATH;
	}

	/**
	 * Returns the contents of the settings as an xml string.
	 */
	public String toXml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n<proxysettings>\n");

		for (proxySettingsData data : settingsByName.values())
			buffer.append(data.toXml());
		buffer.append("</proxysettings>\n\n");
		return buffer.toString();
	}

	/**
	 * Rebuilds the pac file data.
	 */
	public void refreshPacData() {
		this.pacData = buildPacData();
	}

	/**
	 * Returns the most recent pac file data.
	 */
	public String getPacData() {
		return pacData;
	}

	/**
	 * Passes all proxies, bypass URLs and bypass IPs to the template. If the template
	 * fails, each setting's own pac text is concatenated instead.
	 */
	private String buildPacData() {
		try {
			final ArrayList<String> direct = getBypassUrls();
			direct.addAll(getBypassIps());
			return PacFileGenerator.generatePac(getProxies(), direct, true, true);
		} catch(IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, "getPacFileData",
						"Unable to create pac file from template. " + e);
			}
		}
		StringBuffer buffer = new StringBuffer();

		for (proxySettingsData data : settingsByName.values()) {
			buffer.append(data.toPac());
		}
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		for (proxySettingsData data : settingsByName.values())
			buffer.append(data.toString());
		return buffer.toString();
	}

	/**
	 * Settings are rebuilt only when all four arguments are non-null and the suffix or IP differs.
	 * The file write and pac rebuild happen on every call, including ones with null arguments.
	 */
	public void onNetworkChange(final String oldDnsSuffix, final String newDnsSuffix, final String oldIp, final String newIp) {
		final String op = "networkChange";

		if ((null != oldDnsSuffix) && (null != newDnsSuffix) && (null != oldIp) && (null != newIp)) {
			if (logging.getInstance().pdebugReady()) {
				logging.getInstance().pdebug(TAG, op, "before(" + toString() + ")");
			}
			if (!oldDnsSuffix.equals(newDnsSuffix) || !oldIp.equals(newIp)) {
				// The network changed: rebuild proxies and bypass entries around the new address.

				final ArrayList<String> proxyEntries = getProxies();
				// These lists are copies taken before the resets below clear the settings.
				final ArrayList<String> bypassEntries = getBypassUrls();
				final ArrayList<String> bypassIps = getBypassIps();
				// newIp is removed here and also filtered out when the bypass IPs are re-added, so
				// it never stays a bypass entry.
				removeBypassIp(newIp);
				// The copied lists merge all settings, so every setting receives every other
				// setting's entries. With two settings, each ends up with both sets.
				getSettingsMap().values().forEach(setting -> {
					setting.proxysReset();
					setting.bypassUrlsReset();

					// Add the proxy to our new host as the primary, then add the previous settings
					// that do not refer to the old network
					setting.proxyAdd(newIp + ":" + ((CfsData.cfsConfig.getProxyPort() != -1) ? CfsData.cfsConfig.getProxyPort() : 8080));

					proxyEntries.stream()
							.filter(str -> (!str.startsWith(oldDnsSuffix) && !str.equals(oldIp) && !str.startsWith(oldIp + ":")))
							.forEach(entry -> setting.proxyAdd(entry));
					// Bypass URLs are dropped only on exact equality, unlike proxies.
					bypassEntries.stream()
							.filter(str -> !str.equals(oldDnsSuffix) && !str.equals(oldIp))
							.forEach(entry -> setting.bypassUrlAdd(entry));
					bypassIps.stream()
							.filter( str -> (!str.equals(newIp)))
							.forEach(entry -> setting.bypassIpAdd(entry));
				});
			}
			if (logging.getInstance().pdebugReady()) {
				logging.getInstance().pdebug(TAG, op, "after(" + toString() + ")");
			}
		}

		// Write our settings to disk.
		if (!(new FileUtil()).writeFile(
				getSettingsPath(), toXml(), true)) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, op, "ERROR:unable to write proxy.xml file");
			}
		}
		// rebuild the pac file.
		pacData = buildPacData();
	}


	// Falls back to default proxy settings and writes them to disk.
	private void applyDefaults() {
		final String methodName = "setDefaults";

		proxySettingsData defaultProxySettings = new proxySettingsData();
		defaultProxySettings.proxyAdd(SystemUtils.getLocalAddress() +
				":" + (((CfsData.cfsConfig.getProxyPort() != -1) ? CfsData.cfsConfig.getProxyPort() : 8080)));
		defaultProxySettings.bypassUrlAdd("127.0.0.1");
		defaultProxySettings.bypassUrlAdd("127.1");
		defaultProxySettings.bypassUrlAdd("localhost");
		// Merged into the existing map by name, so other settings stay in place.
		addSettings(defaultProxySettings);

		if (!(new FileUtil()).writeFile(getSettingsPath(), toXml(), true)) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, methodName, "unable to write proxy.xml file");
			}
			loggingEvent.systemError("unable to write proxy.xml file");
		} else {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(TAG, methodName, "proxy settings are now defaults");
			}
			loggingEvent.system("proxy settings are now defaults");
		}
	}


	public boolean saveToDisk() {
		try {
			// Creates the file or truncates the existing one and writes UTF-8. IOException is
			// logged and reported as false.
			Files.write(Paths.get(getSettingsPath()),
					getInstance().toXml().getBytes(Charsets.UTF_8),
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			return true;
		} catch (IOException e) {
			if (AppLogger.getInstance().errorReady()) {
				AppLogger.getInstance().error(TAG, "toDisk",
						String.format("ERROR: Unable to write proxy settings file %s. %s", getSettingsPath(), e));
			}
		}
		return false;
	}


	/**
	 * The live synchronized map. Iterating its views requires holding the map's lock.
	 */
	public final Map<String, proxySettingsData> getSettingsMap() {
		return settingsByName;
	}

	public final void clearSettings() {
		settingsByName.clear();
	}

	public final void addSettings(final proxySettingsData newSetting) {
		if (null != newSetting) {
			// Null settings are ignored, and a setting with an existing name replaces the old one.
			settingsByName.put(newSetting.nameGet(), newSetting);
		}
	}
}
