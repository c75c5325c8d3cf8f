/*
 * Holds a packet sniffer's settings, mostly as strings that start at class defaults, and renders
 * them as XML set elements, as a JSON object, or as a short summary. Most setters store their
 * value unchanged. The port setters parse an integer and fall back to their default. The pcap
 * filter setters keep a supplied filter only if it contains the required port clauses; otherwise
 * they revert to the default filter. The is... checks read flags from the stored strings. A field
 * set to null through its plain setter makes its check throw.
 */
package wc.utils.network;

import org.json.JSONObject;

import unnamed.IntParser;
import unnamed.ConfigJsonHelper;

import wc.utils.logging.loggingEvent;

public final class snifferConfiguration {
	private static final String CURRENT_CLASS_NAME = "snifferConfiguration";

	//defaults
	private static final String  CLIENT_COMMUNICATION_TIMEOUT_DEFAULT       = "200";
	/**
	 * "Stop" is one of the three states tested by the isCollectStats... methods.
	 */
	private static final String  COLLECT_STATS_DEFAULT                      = "Stop";  
	private static final String  ENABLED_DEFAULT                            = "true";
	/**
	 * "0" is the exact value isFilterDisabled tests for; filterSet also falls back to this default
	 * on null.
	 */
	private static final String  FILTER_DEFAULT								= "1"; 
	private static final int     LOCAL_UDP_PORT_LOGS_DEFAULT                = 7891;
	private static final String  MAX_BLOCKED_DEFAULT                        = "5000";
	private static final String  NETWORK_INTERFACE_DEFAULT                  = "eth0";
	/**
	 * Kept with XML entity escapes. Every use passes it through ConfigJsonHelper.decodeXml, so
	 * pcapFilter holds the decoded text, and toXml escapes it again. The {0} and {1} placeholders
	 * stay as literal text in this class.
	 */
	private static final String  PCAP_FILTER_DEFAULT 						= "(tcp or udp) and ( (ip[2:2] - ((ip[0]&amp;0x0f)&lt;&lt;2) - (tcp[12]&gt;&gt;2)) &gt;= 1 ) and not ( host 127.0.0.1 or host {0} ) and not ( dst net {1} mask 255.255.255.0 ) and not ( udp port 53 or udp port 67 or udp port 68 or tcp port 80 or udp port 123 or udp port 137 or udp port 138 or udp port 139 or udp port 389 or udp port 1900 or udp port 3544 or udp port 3702 or udp port 5353 or udp port 5355 or tcp port 7980 or tcp port 7996 or tcp port 8080 or tcp port 8443 or tcp port 8888)";
	/**
	 * Chosen only by pcapFilterSet(key, null) with key "webload".
	 */
	private static final String  PCAP_FILTER_WEBLOAD 						= "(tcp or udp) and ( (ip[2:2] - ((ip[0]&amp;0x0f)&lt;&lt;2) - (tcp[12]&gt;&gt;2)) &gt;= 1 ) and ( dst port 8080 or dst port 21) and not ( udp port 5355 )";	
	private static final String  PROCESSING_DEFAULT                         = "true";
	private static final String  PROSIM_DEFAULT     						= "false";
	private static final int     REMOTE_UDP_PORT_LOGS_DEFAULT               = 7980;
	private static final String  USE_CLIENT_CACHE_DEFAULT                   = "true";

	// values
	private boolean analyzing = false;
	private String 	clientCommunicationTimeout = CLIENT_COMMUNICATION_TIMEOUT_DEFAULT;
	private String 	collectStats = COLLECT_STATS_DEFAULT;
	private String 	enabled = ENABLED_DEFAULT;
	private String 	filter = FILTER_DEFAULT;
	private int 	localUdpPortLogs = LOCAL_UDP_PORT_LOGS_DEFAULT;
	private String 	maxBlocked = MAX_BLOCKED_DEFAULT;
	private String  networkInterface = NETWORK_INTERFACE_DEFAULT;
	private String 	pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
	private String 	processing = PROCESSING_DEFAULT;
	private String 	prosim = PROSIM_DEFAULT;
	private int 	remoteUdpPortLogs = REMOTE_UDP_PORT_LOGS_DEFAULT;
	private String  useClientCache = USE_CLIENT_CACHE_DEFAULT;
	private String 	protocol;

	/**
	 * Builds one tab-indented set element per line. Only networkInterface and pcapFilter go
	 * through encodeXml; every other value is appended as stored. collectStats and analyzing are
	 * not written.
	 */
	public String toXml() {
		@SuppressWarnings("unused")
		String methodName = "toXml";
		StringBuffer b = new StringBuffer();

		b.append("\t\t").append("<set ").append("clientCommunicationTimeout").append("=\"").append(clientCommunicationTimeout).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("enabled").append("=\"").append(enabled).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("filter").append("=\"").append(filter).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("localUdpPortLogs").append("=\"").append(localUdpPortLogs).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("maxBlocked").append("=\"").append(maxBlocked).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("networkInterface").append("=\"").append(ConfigJsonHelper.encodeXml(networkInterface)).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("pcapFilter").append("=\"").append(ConfigJsonHelper.encodeXml(pcapFilter)).append("\"/>").append("\n");		
		b.append("\t\t").append("<set ").append("processing").append("=\"").append(processing).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("prosim").append("=\"").append(prosim).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("remoteUdpPortLogs").append("=\"").append(remoteUdpPortLogs).append("\"/>").append("\n");
		b.append("\t\t").append("<set ").append("useClientCache").append("=\"").append(useClientCache).append("\"/>").append("\n");

		return b.toString();
	}

	/**
	 * Writes collectStats but not filter. Any exception from put is ignored, and whatever was
	 * added before it is still returned.
	 */
	public String toJSON() {
		JSONObject snifferConfigurationJSON = new JSONObject();
		try {
			// standard fields
			snifferConfigurationJSON.put("clientCommunicationTimeout", clientCommunicationTimeout);
			snifferConfigurationJSON.put("enabled", enabled);
			snifferConfigurationJSON.put("processing", processing);
			snifferConfigurationJSON.put("prosim", prosim);
			snifferConfigurationJSON.put("collectStats", collectStats);
			snifferConfigurationJSON.put("localUdpPortLogs", localUdpPortLogs);
			snifferConfigurationJSON.put("maxBlocked", maxBlocked);
			snifferConfigurationJSON.put("networkInterface", networkInterface);
			snifferConfigurationJSON.put("pcapFilter", pcapFilter);
			snifferConfigurationJSON.put("remoteUdpPortLogs", remoteUdpPortLogs);
			snifferConfigurationJSON.put("useClientCache", useClientCache);
		} catch (Exception e) {
		}

		return snifferConfigurationJSON.toString();
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();

		b.append("maxBlocked").append("(").append(maxBlocked).append(")").append(",");
		b.append("clientCommunicationTimeout").append("(").append(clientCommunicationTimeout).append(")").append(".");

		return b.toString();
	}

	public boolean analyzingGet() {
		return this.analyzing;
	}

	public String clientCommunicationTimeoutGet() {
		return this.clientCommunicationTimeout;
	}

	/**
	 * Passes -1 as the fallback, so a caller can tell an unparsable timeout from the default of
	 * 200.
	 */
	public int clientCommunicationTimeoutIntGet() {
		return IntParser.parseOrDefault(-1, this.clientCommunicationTimeout);
	}

	public String collectStatsGet() {
		return this.collectStats;
	}

	public String enabledGet() {
		return this.enabled;
	}

	public String filterGet() {
		return this.filter;
	}

	public String filterDefaultGet() {
		return FILTER_DEFAULT;
	}

	public String pcapFilterGet() {
		return this.pcapFilter;
	}

	/**
	 * Decodes the constant on each call, so the result does not depend on the current pcapFilter.
	 */
	public String pcapFilterDefaultGet() {
		return ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
	}

	public int localUdpPortLogsGet() {
		return this.localUdpPortLogs;
	}

	public String maxBlockedGet() {
		return this.maxBlocked;
	}

	/**
	 * The fallback of 5000 matches MAX_BLOCKED_DEFAULT.
	 */
	public int maxBlockedIntGet() {
		return IntParser.parseOrDefault(5000, this.maxBlocked);
	}

	public String networkInterfaceGet() {
		return this.networkInterface;
	}

	public String processingGet() {
		return this.processing;
	}

	public String prosimGet() {
		return this.prosim;
	}

	public int remoteUdpPortLogsGet() {
		return this.remoteUdpPortLogs;
	}

	public String useClientCacheGet() {
		return this.useClientCache;
	}

	public void analyzingSet(boolean v) {
		this.analyzing = v;
	}

	public void clientCommunicationTimeoutSet(String s) {
		this.clientCommunicationTimeout = s;
	}

	public void collectStatsSet(String s) {
		this.collectStats = s;
	}

	public void enabledSet(String s) {
		this.enabled = s;
	}

	public void filterSet(String s) {
		// Mapping null to "1" means isFilterDisabled never meets a null filter set through this
		// method.
		this.filter = s == null ? FILTER_DEFAULT : s;
	}

	public void localUdpPortLogsSet(String s) {
		// Passes 7891 as the fallback to IntParser.parseOrDefault.
		this.localUdpPortLogs = IntParser.parseOrDefault(LOCAL_UDP_PORT_LOGS_DEFAULT, s);
	}

	public void maxBlockedSet(String s) {
		this.maxBlocked = s;
	}

	public void networkInterfaceSet(String s) {
		this.networkInterface = s;
	}

	public void pcapFilterSet(String s) {
		// s must not be null. Both clauses must occur at an index above 0, so a string that starts
		// with one of them is rejected. For example, a filter with no "tcp port 8443" logs a
		// notice, discards s and reverts to the decoded default.
		if ( s.indexOf("udp port 5355") > 0 && s.indexOf("tcp port 8443") > 0 ) {
			this.pcapFilter = ConfigJsonHelper.decodeXml(s);
		} else {
			loggingEvent.system("protocol monitor will no longer display udp traffic on port 5355 or tcp port 8443. pcap filter reset.");
			this.pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
		}
	}

	/**
	 * When s is null, key picks a built-in filter: null or "normal" gives the default, "webload"
	 * gives the web filter, and any other key leaves pcapFilter unchanged. When s is given, key is
	 * ignored and s only needs "udp port 5355" past index 0.
	 */
	public void pcapFilterSet(String key, String s) {
		if (s == null) {
			if (key == null) {
				this.pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
			} else if (key.equals("normal")) {
				this.pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
			} else if (key.equals("webload")) {
				this.pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_WEBLOAD);
			}
		} else {
			if ( s.indexOf("udp port 5355") > 0 ) {
				this.pcapFilter = ConfigJsonHelper.decodeXml(s);
			} else {
				loggingEvent.system("protocol monitor will no longer display udp traffic on port 5355. pcap filter reset.");
				this.pcapFilter = ConfigJsonHelper.decodeXml(PCAP_FILTER_DEFAULT);
			}
		}

		return;
	}

	public void processingSet(String s) {
		this.processing= s;
	}

	public void prosimSet(String s) {
		this.prosim = s;
	}

	public void remoteUdpPortLogsSet(String s) {
		// Passes 7980 as the fallback to IntParser.parseOrDefault.
		this.remoteUdpPortLogs = IntParser.parseOrDefault(REMOTE_UDP_PORT_LOGS_DEFAULT, s);
	}

	public void useClientCacheSet(String s) {
		this.useClientCache = s;
	}

	public boolean isCollectStats() {
		// collectStats is compared case-insensitively against "Reset and Collect", "Pause" and
		// "Stop". Any other string makes all three checks false.
		return this.collectStats.equalsIgnoreCase("Reset and Collect");
	}

	public boolean isCollectStatsPaused() {
		return this.collectStats.equalsIgnoreCase("Pause");
	}

	public boolean isCollectStatsStopped() {
		return this.collectStats.equalsIgnoreCase("Stop");
	}

	public boolean isEnabled() {
		// Only "true", ignoring case, counts as enabled; "1" or "yes" read as false.
		return this.enabled.equalsIgnoreCase("true");
	}

	public boolean isProcessingEnabled() {
		return this.processing.equalsIgnoreCase("true");
	}

	public boolean isProtocolSimulatorEnabled() {
		return this.prosim.equalsIgnoreCase("true");
	}

	public boolean isFilterDisabled() {
		// Uses an exact, case-sensitive comparison, unlike the other flag checks.
		return filter.equals("0");
	}

	public boolean isUseClientCacheEnabled() {
		return useClientCache.equalsIgnoreCase("true");
	}
}
