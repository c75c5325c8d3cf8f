/*
 * Moves logger settings between the global CfsData configuration and a LoggerConfig. buildSettings
 * reads the shared state into a new object, and applySettings writes an object's values back.
 * Implementations supply only the type string and the JSON form.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.xml.xmlLogfiles;

public interface SettingsSource {

	JSONObject toJson(LoggerConfig settings) throws JSONException;

	String getType();

	/**
	 * Fills a fresh LoggerConfig from the shared CfsData on each call.
	 */
	default LoggerConfig buildSettings() {
		LoggerConfig settings = new LoggerConfig();
		settings.setEnabled(CfsData.cfsConfig.isReady());
		settings.setRemoteEnabled(CfsData.cfsConfig.isConnected());
		settings.setType(getType());
		settings.setPort(CfsData.cfsConfig.getLoggerDaemonPort());
		// Empty for a default product or for type local; otherwise the current network sniffer
		// filter. The default-product check runs first, so getType is not read in that case.
		String profile = (cfsCfgMaster.productInfo.isDefault()) ? "" : getType().equals("local") ? "" : NetworkManager.getInstance().getNetwork().snifferGet().filterGet();
		settings.setProfile(profile);
		settings.setFilter(CfsData.cfsConfig.getLoggerHost());

		String logFile = CfsData.cfsConfig.getResolvedLogDirectory();
		// Keeps the resolved log directory unless some logfile alias has no array data; the first
		// such entry's path wins.
		for (xmlLogfiles l : cfsCfgMaster.xmgr.getXmlLogfiles()) {
			if (array.getInstance().arrayDataGet(l.aliasGet()) == null) {
				logFile = l.pathGet();
				break;
			}
		}
		settings.setLogFile(logFile);
		return settings;
	}

	default void applySettings(LoggerConfig settings) {
		settings.reset();
		// Booleans are stored as the strings true or false through string concatenation.
		CfsData.cfsConfig.setConfigDirectory(settings.isEnabled() + "");
		CfsData.cfsConfig.setHelpDir(settings.getLogFile());
		CfsData.cfsConfig.setPathSeparator(settings.isRemoteEnabled() + "");
		CfsData.cfsConfig.setLogDirectory(settings.getFilter());
		CfsData.cfsConfig.setBindAddress(settings.getFilterDigest());
		CfsData.cfsConfig.setLoggerPort(settings.getPort());
		CfsData.cfsConfig.setLogMode(settings.getMode());
	}

}
