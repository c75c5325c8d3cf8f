/*
 * Bridges admin requests to the proxy's configuration. cfgGet reads single settings by key from
 * several config stores, and the set methods take string maps or JSON, write the values into the
 * shared cfsCfgMaster, proxyConfiguration, network and proxy-settings singletons, then persist
 * them. Failures are reported twice: once as a boolean or int result, and once as an error code
 * recorded through jalCommon against a session string. The two setters for username settings push
 * them to secondary array members after saving. The remaining methods return JSON text for network
 * settings, the username cache, load statistics and coach data, or write coach data to a file.
 */
package wc.jetty.jal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.BrowserConnection;
import unnamed.ServiceLocator;
import unnamed.CoachComparators;
import unnamed.CoachManager;
import unnamed.DeviceAddress;
import unnamed.DirectoryUtils;
import unnamed.IntParser;
import unnamed.LoginNameCache;
import unnamed.NetworkManager;
import unnamed.StatsCounter;
import unnamed.ProxySettingsStore;
import unnamed.CalProxy;
import unnamed.ServiceStatusEvent;
import unnamed.StringUtils;
import unnamed.SystemUtils;
import unnamed.AppLogger;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.network.dnsConfiguration;
import wc.utils.network.ethernetDeviceConfiguration;
import wc.utils.network.iptablesConfiguration;
import wc.utils.network.networkConfiguration;
import wc.utils.network.networkSystem;
import wc.utils.proxySettings.proxySettingsData;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

public class jalProxy {

  private final static String CURRENT_CLASS_NAME = "jalProxy";
  /**
   * Shared by every instance and reassigned from CfsData.cfsConfig by each constructor; the
   * static methods read CfsData.cfsConfig directly instead.
   */
  private static cfsCfgMaster cfg = null;
  /**
   * Session key under which setProxySettings records error codes through jalCommon; it stays "tmp"
   * unless a non-null session is given to the constructor.
   */
  private String session;

  public jalProxy() {
    cfg = CfsData.cfsConfig;
    session = "tmp";
  }

  /**
   * Runs the no-argument constructor first, so cfg is refreshed and session starts as "tmp"; a
   * null argument leaves it at "tmp".
   */
  public jalProxy(String session) {
    this();
    if(session != null) {
      this.session = session; 
    } 
  }

  /**
   * Maps an admin key name to its current value, reading the same stores the setters write. Values
   * come back as whatever each getter returns (Strings from proxyConfiguration, numbers or
   * booleans from cfsConfig), and any unrecognised key yields null. A null key throws
   * NullPointerException at the first equals call.
   */
  public static Object cfgGet(String key) {
    Object value = null;


    cfsCfgMaster cfsConfig = CfsData.cfsConfig;
    if(key.equals("usernameSetting")) {
      // proxyConfiguration parameters fall back to the given default string when unset, so
      // "usernameSetting" reads as "moderate" until one is stored.
      value = proxyConfiguration.getInstance().getParameter("username_setting", "moderate") ;
    }
    else if(key.equals("threadLimit")) {
      value = cfsConfig.getLogBatchSize();
    }
    else if(key.equals("cleanupInterval")) {
      value = cfsConfig.getLogFlushSeconds();
    }
    else if(key.equals("multipleSelectors")) {
      value = cfsConfig.getSapMultipleSelectors();
    }
    else if(key.equals("selectorLimit")) {
      // Reported as "selectorLimit"; setProxySettings hands this same getter's value to
      // proxyThreads when the selector limit is applied.
      value = cfsConfig.getLogMaxWidth();
    }
    else if(key.equals("keepaliveTimeout")) {
      value = proxyConfiguration.getInstance().getParameter("keepalive_timeout", "120000") ;
    }
    else if (key.equals("proxyPort")) {
      value = cfsConfig.portGet();
    }
    else if (key.equals("domainName")) {
      value = cfsConfig.getSapDomainName();
    }
    else if (key.equals("dnsDomainName")) {
      value = cfsConfig.getSapDnsDomainName();
    }
    else if (key.equals("serverName")) {
      value = cfsConfig.getSapServerName();
    }
    else if (key.equals("dnsHostName")) {
      value = cfsConfig.getSapDnsHostName();
    }
    else if (key.equals("proxyChain")) {
      value = cfsConfig.isAuthRequired();
    }
    else if (key.equals("proxyChainServer")) {
      value = cfsConfig.getProxyChain();
    }    
    else if (key.equals("proxyChainPort")) {
      value = cfsConfig.getProxyChainPort();
    }

    else if(key.equals("loggingSetting")) {
      value = cfsConfig.getFilterAction();
    }
    else if(key.equals("loggingLocation")) {
      value = cfsConfig.getResolvedLogDirectory();
    }
    else if (key.equals("pacfileProxies")) {
      value = ProxySettingsStore.getInstance().getProxies();
    }
    else if (key.equals("pacfileDirects")) {
      value = ProxySettingsStore.getInstance().getBypassUrls();
    }
    else if (key.equals("loginnameCaching")) {
      value = BrowserConnection.inspectionMode.getValue();
    }
    else if (key.equals("loginnameRefresh")) {
      value = BrowserConnection.policyManager.getExpiryMinutes();
    }
    else if (key.equals("loginnameDonotcache")) {
      // The ignore list is stored comma-delimited; here each comma becomes CRLF so entries appear
      // one per line, the form setLoginNameCaching splits back apart.
      value = BrowserConnection.policyManager.ignoredListAsString().replace(",", "\r\n");
    }
    else if (key.equals("loginnameIdleTimeout")) {
      value = proxyConfiguration.getInstance().getParameter("username_cache_idletimeoutonly", "disabled") ;
    }
    else if (key.equals("isNetworkBridged")) {
      value = NetworkManager.getInstance().getNetwork().isBridged();
    }
    else if (key.equals("isWan")) {
      value = NetworkManager.getInstance().getNetwork().isWan();
    }
    else if (key.equals("wanBootProtocol")) {
      value = NetworkManager.getInstance().getNetwork().wanGet().bootprotoGet();
    }
    return value;
  }



/**
 * Change the proxy settings and update proxy specific files with the new
 * changes
 * 
 * @param val
 *          a hash table of settings to change - may contain:
 *          usernameSetting=&lt;value&gt;
 * @return true for success, false for failure
 */
public boolean setProxySettings(HashMap<String,String> val) {

	// Only keys present in val are applied; each block below is independent, and everything ends
	// in a single putConfiguration save.
	String CURRENT_METHOD_NAME = "setProxySettings";
	boolean success = false;

	try {
		// Username setting
		String key = "usernameSetting";
		String value = val.get(key);
		
		if(value != null) {
			
			String oldValue = proxyConfiguration.getInstance().getParameter("username_setting");
			
			// The username level is written and flushed only when it differs from the stored one,
			// so resending the same value touches nothing.
			if(oldValue == null || !oldValue.equals(value)) {
				String message = "Changing username level from (" + oldValue + ") to (" + value + ")";
				
				if(logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, message);
				}
				
				proxyConfiguration.getInstance().setParameter("username_setting", value); 

				// Stores the string "true" unless the new level is exactly "off", in which case it
				// stores "false".
				cfg.sapLoginNamesSet(""+ !value.equals("off")); 

				// This will set 'username_cache' to 'enabled' if the cache is disabled and the new value is not "off"
				// Otherwise it won't change the browser user name cache settings 
				if(!value.equalsIgnoreCase("off")) {
					if (BrowserConnection.inspectionMode == LoginNameCache.CacheMode.DISABLED) { 
						proxyConfiguration.getInstance().setParameter("username_cache", "enabled"); 
					}  
				}
				
				// Flushes proxyConfiguration to disk inside this branch, separately from the cfg
				// save at the end of the method.
				proxyConfiguration.getInstance().toDisk();
			}
		}

		// Both limits must be supplied together. For example, connectionLimit 100 with
		// keepaliveConnectionLimit 50 is stored, while 100 with 100, or any keep-alive value of 0
		// or less, only logs a warning. A non-numeric value throws NumberFormatException, which
		// the outer catch turns into an error code.
		if(val.containsKey("connectionLimit") && val.containsKey("keepaliveConnectionLimit")) {
			int connectionLimit = Integer.parseInt(val.get("connectionLimit"));
			int keepAliveConnectionLimit = Integer.parseInt(val.get("keepaliveConnectionLimit"));
			
			if(keepAliveConnectionLimit > 0 && keepAliveConnectionLimit < connectionLimit) {
				proxyConfiguration.getInstance().setParameter("keep_alive_connection_limit", Integer.toString(keepAliveConnectionLimit)); 
				proxyConfiguration.getInstance().setParameter("connection_limit", Integer.toString(connectionLimit)); 
			} else {
				if (AppLogger.getInstance().isWarnEnabled()) {
					AppLogger.getInstance().warn(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, 
					  String.format("Keep-Alive Limit %d has to be less than connection limit %d but greater than 0", keepAliveConnectionLimit, connectionLimit));
				}
			}
		}

		// Thread Limit
		key = "threadLimit";
		if(val.containsKey(key)) {
			cfg.setThreadLimit(val.get(key));
		}

		// Cleanup Interval
		key = "cleanupInterval";
		if(val.containsKey(key)) {
			cfg.setCleanupInterval(val.get(key));
		}

		// Multiple Selectors
		key = "multipleSelectors";
		if(val.containsKey(key)) {
			// Once the multiple-selectors flag is stored, the selector limit depends on
			// cfg.isLogColorized(). When true, "selectorLimit" is read from val, and a missing key
			// passes null to setSelectorLimit.
			cfg.sapMultipleSelectorsSet(val.get(key));

			if(cfg.isLogColorized()) {
				key = "selectorLimit";
				cfg.setSelectorLimit(val.get(key));

				// The thread pool gets the value cfg reports after the setter, not the raw string
				// from val.
				proxyThreads.getInstance().selectorLimitSet(cfg.getLogMaxWidth());
			} 
			else {
				// If 'per selector' state is off then 'max concurrent' becomes the maximum integer value
				proxyThreads.getInstance().selectorLimitSet(Integer.MAX_VALUE);
			}
		}

		// Keepalive Timeout
		key = "keepaliveTimeout";
		if(val.containsKey(key)) {
			proxyConfiguration.getInstance().setParameter("keepalive_timeout", val.get(key)); 
			proxyConfiguration.getInstance().toDisk();
			// proxyThreads takes the new timeout as a long, so a non-numeric value fails here
			// after the string was already stored and written to disk.
			proxyThreads.getInstance().proxyExpirationIntervalSet(Long.valueOf(val.getOrDefault(key, "30000")));
		}

		// Proxy port
		key = "proxyPort";
		// Check if proxy port is locked or not
		if(val.containsKey(key) && !cfsCfgMaster.productInfo.isFeatureLocked()) {
			// The port argument passed into this method
			String temp = val.get(key);
			// The port is read before and after the setter, so the comparison uses the port cfg
			// actually accepted rather than the argument. An argument cfg rejects or normalises to
			// the old port falls through to the "has not changed" branch.
			int origPort = cfg.portGet();
			
			// Set the port to the argument value
			cfg.setSapCommunicationPort(temp);

			// The port used
			int port = cfg.portGet();
			
			// Is the current port different than the original port?
			if(origPort != port) {
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmed(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Proxy port change from(" + origPort + ") to (" + port + ").");
				}

				// Add the new port
				proxyThreads.getInstance().addProxyPort(
						DeviceAddress.fourSerial, 
						port,
						ServiceLocator.getReporterOverride(), 
						ServiceStatusEvent.EventKind.CONFIG_CHANGE);

				// Remove the original port
				proxyThreads.getInstance().removeProxyPort(
						origPort, 
						ServiceStatusEvent.EventKind.CONFIG_CHANGE);

				// Now go and fix the settings object with the new port

				// For every proxy setting object
				for(Map.Entry<String,proxySettingsData> entry : ProxySettingsStore.getInstance().getSettingsMap().entrySet()) {
					// Rewrites every proxy settings entry that points at this device. If the local
					// address is L and the port moves from 8080 to 8081, the entry L:8080 becomes
					// L:8081, a bare L also becomes L:8081, and entries for other hosts are copied
					// unchanged and kept in order.
					proxySettingsData data = entry.getValue();
					ArrayList<String> newProxyList = new ArrayList<String>();

					// This is for this proxy setting object of the proxy object
					for(String proxy : data.proxysGet()) {
						// Is the proxy this device's address, with or without a port?
						if(proxy.equals(SystemUtils.getLocalAddress()) || proxy.startsWith(SystemUtils.getLocalAddress() + ":")) {
							// Change the proxy to use the new port
							newProxyList.add(SystemUtils.getLocalAddress() + ":" + port);
						} else {
							newProxyList.add(proxy); 
						}
					}

					// Note there might be a better way to do a replace all, but this is fine
					data.proxysReset();

					// The list is rebuilt in place by clearing it and re-adding, which keeps the
					// data object itself shared with the store.
					for(String newProxy : newProxyList) {
						data.proxyAdd(newProxy);
					}
				}

				DirectoryUtils directoryUtils = new DirectoryUtils();
				// A failed save records "pacfile_001" but does not stop the method; the PAC data
				// is refreshed only when the save succeeded.
				if(!ProxySettingsStore.getInstance().saveToDisk()) {
					jalCommon.setErrorCode(session, "pacfile_001") ;
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:Unable to save proxy settings configuration") ;
					}

				} else {
					ProxySettingsStore.getInstance().refreshPacData();
				}

				// Only products that report they need it have the network configuration saved and
				// the network restarted after a port change. A failed restart is logged only.
				if(cfsCfgMaster.productInfo.isNetworkRestartRequired()) {
					NetworkManager.getInstance().saveConfiguration();
					if(!NetworkManager.getInstance().restartNetwork()) {
						if(logging.getInstance().perrReady()) {
							logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Unable to restart the network system");
						}
					}
				}
			} else {
				if(logging.getInstance().pmedReady()) {
					logging.getInstance().pmed(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Proxy port has not changed from(" + origPort + "). Arg passed in (" + temp + ").");
				}
			}
		}

		// Domain name
		key = "domainName";
		if(val.containsKey(key)) {
			cfg.sapDomainNameSet(val.get(key));
		}

		// DNS domain name
		key = "dnsDomainName";
		if(val.containsKey(key)) {
			cfg.sapDnsDomainNameSet(val.get(key));
		}

		// Server name
		key = "serverName";
		if(val.containsKey(key)) {
			cfg.sapServerNameSet(val.get(key));
		}

		// DNS host name
		key = "dnsHostName";
		if(val.containsKey(key)) {
			cfg.sapDnsHostNameSet(val.get(key));
		}
		
		//Proxychain
		key = "proxyChain";
		if(val.containsKey(key)) {
			cfg.sapProxyChainSet(val.get(key));
			// The chain host and port are applied only after the chain flag is set and cfg then
			// reports auth as enabled; otherwise any supplied host and port are ignored.
			if(cfg.isAuthEnabled()) {
				key = "proxyChainServer";
				if(val.containsKey(key)) {
					cfg.sapProxyChainHostSet(val.get(key));
				}
				
				key = "proxyChainPort";
				if(val.containsKey(key)) {
					cfg.sapProxyChainPortSet(val.get(key));
				}
			}
		}

		// Save it
		success = cfg.putConfiguration(2 | 1); 

		if(!success) {
			jalCommon.setErrorCode(session, "cfg_001") ;
		}

		// Is there a secondary array?
		if(array.getInstance().hasSecondaries() == true) {
			CalProxy sender = new CalProxy();
			sender.sendUsernameSettings(array.getInstance().arraysCommGet());
		}
	} 
	catch(Throwable exc) {
		if(logging.getInstance().perrReady()) {
			logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR: Changing proxy settings failed." + val);
		}

		if(logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, exc) ;
		}

		jalCommon.setErrorCode(session, exc.getClass().getName()) ;
	}
	return success;
}

/** 
 * Set whether to cache browser login names or not. 
 * 
 * key                  custom admin property
 * ------------------------------------------------------------------------------------
 * usernamecache        username_cache
 * usernamecachetimeout username_cache_timeout
 * usernamecacheignore  username_cache_ignore (comma delimited list)
 * 
 * @param val
 * @return true for success, false for failure
 */
public final boolean setLoginNameCaching(HashMap<String,String> val) {
	
	// Unlike setProxySettings, this method records its error code under the map's "session" entry,
	// not the instance's session field.
	boolean success = false;
	
	if(val.containsKey("usernamecache")) {
		proxyConfiguration.getInstance().setParameter("username_cache", val.get("usernamecache"));
	}
	
	// A missing or unparsable timeout, or the literal -1, leaves the stored timeout untouched.
	long value = IntParser.parseLongOr(-1, val.get("usernamecachetimeout"));
	if (value != -1) {
		proxyConfiguration.getInstance().setParameter("username_cache_timeout", "" + value);  
	}
	
	// Omitting "usernamecacheignore" clears the ignore list instead of keeping the old one.
	if (!val.containsKey("usernamecacheignore")) {
		proxyConfiguration.getInstance().setParameter("username_cache_ignore", "");
	}
	else {
		ArrayList<String> tokens = StringUtils.tokenizeToList(val.get("usernamecacheignore"), "\r\n");
		StringBuffer newPropValue = new StringBuffer();
		// Empty tokens are skipped and the trailing comma is removed. For example, tokens a,
		// empty, b give the stored value "a,b", and input with no non-empty tokens stores an empty
		// string.
		for (String token: tokens) {
			if (!token.equals("")) {
				newPropValue.append(token).append(',');
			}
		}
		int length = newPropValue.length();
		if (length > 0) {
			newPropValue.deleteCharAt(length-1);
		}
		proxyConfiguration.getInstance().setParameter("username_cache_ignore", newPropValue.toString());
	}
	// success depends only on the disk write; secondaries are sent the cache settings afterwards
	// either way.
	if (proxyConfiguration.getInstance().toDisk()) {
		success = true;
	} else {
		jalCommon.setErrorCode(val.get("session"), "proxyconfig_001");
	}
	
	// Is there a secondary array?
	if(array.getInstance().hasSecondaries() == true) {
		CalProxy sender = new CalProxy();
		sender.sendUsernameCache(array.getInstance().arraysCommGet());
	}

	return success;
}

/**
 * Change the proxy logging settings
 * 
 * @param val
 *          a hash table of settings to change - must contain:
 *          loggingSetting=&lt;value&gt; loggingLocation=&lt;value&gt;
 * @return true for success, false for failure
 */
public boolean setProxyLoggingSettings(HashMap<String,String> val) {

	// err marks a rejected directory, which skips the final save so nothing in cfg is persisted by
	// this call. The logging setting itself has already been set on cfg in memory by then.
	String CURRENT_METHOD_NAME = "setProxyLoggingSettings";
	boolean success = false;
	boolean err = false;

	try {
		String directory = val.get("loggingLocation");
		
		cfg.setLoggingSetting(val.get("loggingSetting"));
		
		// In an array, we have to check whether the log path has any other appliances
		// using the same log path.  If not, then update the xml and delete out the old uid.
		
		// If only logging is being turned off, does not need to modify the path. xmlLogFiles
		if (cfg.getFilterAction() == 0) {
			// Turn off the alerts
			if(logging.getInstance().pminReady()) {
				logging.getInstance().pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Stop the proxy logging.");
			}
			
			ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).stop();
		} 
		else {

			// Verify
			if(!DirectoryUtils.isDirectory(directory)) {
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR: Directory does not exist. " + directory);
				}

				jalCommon.setErrorCode(val.get("session"), "proxy_001"); // Invalid argument
				err = true;
			} else {
				// A relative directory is resolved before comparing. A trailing separator is
				// stripped so that, for example, "/logs/" compares equal to a stored "/logs".
				if(cfsCfgMaster.fileHelper.isAbsolute(directory) == false) {
					directory = DirectoryUtils.resolveDirectory(directory);
				}

				if(directory != null && directory.endsWith(utilProductPaths.getFileSeparator())) {
					directory = directory.substring(0, directory.length() - 1);
				}

				// Is this a new directory?
				if(cfg.getResolvedLogDirectory().equals(directory) == false) {
					
					// Might have to change the xml based on the fact some other appliance has this path.
					if(array.getInstance().hasSecondaries() == true) {
						// With secondaries, the first log entry whose path is unknown to the array
						// is treated as this appliance's own entry. That entry is deleted by uid
						// and re-added with the new directory under the product label chosen by
						// branding. If none is found, only an error is logged.
						xmlLogfiles delLog = null;
						Set<xmlLogfiles> logs = cfsCfgMaster.xmgr.getXmlLogfiles();
						for(xmlLogfiles tmpLog : logs) {
							String uid = tmpLog.pathGet();						
							
							// The path is not known to the array
							if(array.getInstance().arrayDataGet(uid) == null) { 
								// Delete this uid's
								delLog = tmpLog;
								break;
							}
						}

						if(delLog != null) {
							if(logging.getInstance().pdebugReady()) {
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Found local configuration w/ path (" + delLog.pathGet() + ")");
							}
							
							// Delete local path
							cfsCfgMaster.xmgr.delete(delLog.uidGet());
																								
							// Add new path
						  if(cfsCfgMaster.productInfo.isCyBlockBranded())							
							  cfsCfgMaster.xmgr.add("CyBlock Software", directory, "proxy", 0); 
							else 
							  cfsCfgMaster.xmgr.add("Cyfin Proxy", directory, "proxy", 0);															
						} else {							
						  if(logging.getInstance().perrReady()) {
							  logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:Could not find old local configuration.");
						  }
						}
						
					} 
					else {
						// Without secondaries the new path is registered with addOnly, and no old
						// entry is deleted.
						if(cfsCfgMaster.productInfo.isCyBlockBranded()) { 
						  cfsCfgMaster.xmgr.addOnly("CyBlock Software", directory, "proxy", 0); 
						} else {
						  cfsCfgMaster.xmgr.addOnly("Cyfin Proxy", directory, "proxy", 0); 
						}
					}

					// The output path changes only when the directory differs from the current
					// resolved one; the notifier below is started in both cases.
					cfg.setLogOutputPath(directory);

				}

				// Turn on the alerts
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Start the proxy logging to (" + cfg.getResolvedLogDirectory() + ")");
				}
				
				ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).start();
			}
		}

		if(!err) {
			success = cfg.putConfiguration(2 | 1); 

			if(!success) {
				jalCommon.setErrorCode(val.get("session"), "cfg_001") ;
			}
		}
	} catch(Throwable exc) {
		if(logging.getInstance().perrReady()) {
			logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR: Changing proxy settings failed." + val);
		}

		if(logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, exc) ;
		}

		jalCommon.setErrorCode(val.get("session"), exc.getClass().getName()) ;
	}
	return success;
}

/**
 * Is the proxy profiling on
 */
public final static boolean isProxyProfilingOn() {
	// Checks profiling for the port cfg currently reports; the overload below takes an explicit
	// port.
	return logging.getInstance().pproxyReady(CfsData.cfsConfig.portGet()); 
}

public final static boolean isProxyProfilingOn(int port) {
	return logging.getInstance().pproxyReady(port); 
}


/**
 * Is the webFilter (iptables) on
 */
public final static boolean isWebFilterOn() {
	return NetworkManager.getInstance().getNetwork().iptablesGet().filterGet();
}

/**
 * Turn the webFilter (iptables) on or off
 * 
 * @return the result in json format
 */
public final String setWebFilter(boolean on) throws JSONException {

	// The JSON always includes "isWebFilterOn", taken before any change, plus "restart", "setting"
	// and either "success" or "error".
	final String CURRENT_METHOD_NAME = "setWebFilter";
	iptablesConfiguration iptables = NetworkManager.getInstance().getNetwork().iptablesGet();
	JSONObject retVal = new JSONObject();
	boolean apply = false;
	boolean success = true;
	retVal.put("isWebFilterOn", isWebFilterOn());
	// iptables are touched only when the requested state differs. Asking for the current state
	// sets "restart" to false and reports "no errors".
	if(isWebFilterOn() && !on) {		
		iptables.filterSet(false);			
		apply = true;
	} 
	else if(!isWebFilterOn() && on) {		
		iptables.filterSet(true);
		apply = true;
	}

	if(apply) {
		NetworkManager.getInstance().saveConfiguration();

		// The configuration is saved before the refresh, so a failed refresh leaves the new filter
		// state stored while "error" is returned.
		if(!NetworkManager.getInstance().refreshIptables()) {
			success = false;
			if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Unable to refresh iptables");
			}
		}
	}

	retVal.put("restart", apply);
	retVal.put("setting", on);

	if(success) { 
		retVal.put("success", "no errors");
	} 
	else {
		retVal.put("error", "Unable to refresh iptables");
	}

	return retVal.toString();
}

/**
 * Get the proxy filter list
 */
public final static List<String> getProxyFilterList() {
	return logging.getInstance().proxyFilterList();
}

/**
 * Get the test network settings for Admin UI Network settings in json format
 * 
 * @return make-believe settings
 * @throws JSONException 
 */
public String getNetworkSettingsTest() throws JSONException {
	// Builds JSON with the same keys as getNetworkSettings from constant values, without reading
	// any network state.
	JSONObject json = new JSONObject();

	json.put("network_hostname", "myhostname");
	json.put("wan_ip_address", "1.2.3.4");
	json.put("wan_subnet_mask", "255.255.255.0");
	json.put("dns_domain", "corp.example");
	json.put("dns_1", "7.7.7.7");
	json.put("dns_2", "8.8.8.8");
	json.put("dns_3", "");
	json.put("gateway", "1.1.1.0");
	json.put("ip_address", "3.3.3.3");
	json.put("subnet_mask", "251.251.251.251");
	
	return json.toString();
}

/**
 * Get the current network settings in json format
 */
public String getNetworkSettings() {
	ethernetDeviceConfiguration wan;
	ethernetDeviceConfiguration lan;
	// Fills JSON for the admin network page. The WAN keys appear only in WAN mode, and the LAN
	// address comes from the bridge device in bridged mode. A JSONException is logged and the keys
	// added so far are still returned.
	networkSystem n = NetworkManager.getInstance().getNetwork(); 
	n.wanGet();
	JSONObject json = new JSONObject();

	try {
		// Hostname
		json.put("network_hostname", n.netGet().hostnameGet());

		if (NetworkManager.getInstance().getNetwork().isWan()) {
			// WAN
			wan = NetworkManager.getInstance().getNetwork().wanGet();
			json.put("wan_ip_address", wan.ipaddrGet());
			json.put("wan_subnet_mask", wan.subnetGet());
		}

		// DNS
		dnsConfiguration dns = NetworkManager.getInstance().getNetwork().dnsGet();
		json.put("dns_domain", dns.domainGet());
		json.put("dns_1", dns.primaryGet());
		json.put("dns_2", dns.secondaryGet());
		json.put("dns_3", dns.tertiaryGet());

		// Gateway
		json.put("gateway", NetworkManager.getInstance().getNetwork().netGet().gatewayGet());

		if (NetworkManager.getInstance().getNetwork().isBridged()) {
			// Bridge
			lan = n.bridgeGet();
		} else {
			// LAN
			lan = n.lanGet();
		}
		
		json.put("ip_address", lan.ipaddrGet());
		json.put("subnet_mask", lan.subnetGet());
	} catch(JSONException exc) {
		if(logging.getInstance().perrReady()) {
			logging.getInstance().perr(CURRENT_CLASS_NAME, "getNetworkSettings", "ERROR:Unable to retrieve current network settings: " + exc) ;
		}
	}

	return json.toString();
}

/**
 * Set the Network settings
 * @throws JSONException 
 */
public final int setNetworkSettings(String input) throws JSONException {

	// Returns 0, or -1 when the network restart fails. Any other failure, such as malformed input
	// JSON, propagates as an exception.
	int retVal = 0;
	String oldHost = null;
	String oldBridgeIP = null;

	HashMap<String,String> val = new HashMap<String,String>();
	JSONObject found = new JSONObject(input);	
	for(String key : JSONObject.getNames(found)) {
		val.put(key, found.getString(key));
	}

	networkSystem n = NetworkManager.getInstance().getNetwork();
	networkConfiguration netConfig = n.netGet();
	
	// "networkHostname" and "lipaddr" must be present in all modes, and in WAN mode so must
	// "lsubnet", "wanIpAddress" and "wanSubnetMask", because they are dereferenced without a null
	// check.
	String networkHostname = val.get("networkHostname");
	String lipaddr = val.get("lipaddr");
	String lsubnet = val.get("lsubnet");
	String gateway = val.get("gateway");

	// Network hostname
	if(!networkHostname.trim().equals("")) {
		// oldHost stays null when the hostname is blank, which is how onNetworkChange can tell
		// whether the hostname changed.
		oldHost = netConfig.hostnameGet();
		netConfig.hostnameSet(networkHostname);			
	}

	// DNS
	dnsConfiguration dns = NetworkManager.getInstance().getNetwork().dnsGet();
	// An empty string and a missing key both pass null to the DNS setters.
	dns.domainSet("".equals(val.get("dnsdomain")) ? null : val.get("dnsdomain"));
	dns.primarySet("".equals(val.get("dns1")) ? null : val.get("dns1"));
	dns.secondarySet("".equals(val.get("dns2")) ? null : val.get("dns2"));
	dns.tertiarySet("".equals(val.get("dns3")) ? null : val.get("dns3"));

	// Gateway
	if(gateway != null && !gateway.equals("")) {
		netConfig.gatewaySet(gateway);
	}

	if (NetworkManager.getInstance().getNetwork().isBridged()) {
		// Bridged Mode
		ethernetDeviceConfiguration bridge = NetworkManager.getInstance().getNetwork().bridgeGet();

		// oldBridgeIP stays null when no new bridge address is supplied; both old and new values
		// are passed to onNetworkChange so proxy settings can follow the change.
		if(!lipaddr.equals("")) { 
			oldBridgeIP = bridge.ipaddrGet(); 
			bridge.ipaddrSet(lipaddr);
		}

		if (lsubnet != null && !lsubnet.equals("")) {
			bridge.subnetSet(lsubnet);
		}

		// Pass the old and new hostname and bridge address on to the proxy settings
		ProxySettingsStore.getInstance().onNetworkChange(oldHost, networkHostname, oldBridgeIP, lipaddr);						
	} 
	else if (NetworkManager.getInstance().getNetwork().isWan()) {
		// WAN Mode

		// LAN
		ethernetDeviceConfiguration lan = NetworkManager.getInstance().getNetwork().lanGet();
		// Blank LAN and WAN fields keep their current values. In neither bridged nor WAN mode,
		// only the hostname, DNS and gateway are applied.
		if(!lipaddr.trim().equals("")) {
			lan.ipaddrSet(lipaddr);
		}

		if(!lsubnet.trim().equals("")) {
			lan.subnetSet(lsubnet);
		}

		// WAN
		ethernetDeviceConfiguration wan = NetworkManager.getInstance().getNetwork().wanGet();
		// Static WAN setup

		if(!val.get("wanIpAddress").trim().equals("")) {
			wan.ipaddrSet(val.get("wanIpAddress"));
		}

		if(!val.get("wanSubnetMask").trim().equals("")) {
			wan.subnetSet(val.get("wanSubnetMask"));
		}
	}

	
	// Finally...
	NetworkManager.getInstance().getNetwork().firstTimeNetworkSetupSet("false");			
	// Setup is marked as no longer first-time and saved before the restart, so the settings remain
	// stored even if the restart fails.
	NetworkManager.getInstance().saveConfiguration();

	if(!NetworkManager.getInstance().restartNetwork()) {
		if(logging.getInstance().perrReady()) {
			logging.getInstance().perr(CURRENT_CLASS_NAME, "setNetworkSettings", "Unable to restart the network system");
		}

		retVal = -1;
	}

	return retVal;
}

/**
 * Get the user name cache
 * 
 * @return the cache in json format
 */
public final String getUserNameCache() {

  String CURRENT_METHOD_NAME = "getUserNameCache";
  String retVal = "dummy";
	
	try {
		// Lists each cached IP with its username, and with a hostname when the reverse lookup
		// succeeds. A failed lookup logs a warning and leaves "hostname" out of that record.
		JSONObject json = new JSONObject();
		
		json.put("caching", BrowserConnection.inspectionMode.getValue());
		json.put("timeout", BrowserConnection.policyManager.getExpiryMinutes() + " minutes");
		
		JSONArray records = new JSONArray();
		
		// For each cache record
		for(Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set) BrowserConnection.policyManager.getCache().asMap().entrySet()) {
			JSONObject record = new JSONObject();
			
			// Record the IP address
			record.put("ipaddress", entry.getKey());
			
			try {
				record.put("hostname", InetAddress.getByName(entry.getKey()).getHostName());
			} catch (UnknownHostException e) {
			  if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, 
				  "WARNING: Unable to look up hostname for (" + entry.getKey() + ")." + e);
			  }						
			}
			
			// Get the login name
			String userName = entry.getValue();
			record.put("username", userName);
			
			// Add this record to our list
			records.put(record);
		}
		
		json.put("cachedusers", records);
		
		retVal = json.toString();
	}
	catch(JSONException e) {
		// On a JSON error the result is an array holding one error object, not the object shape
		// returned on success.
		retVal = "[ { \"error\" : \"JSONError:" + e.toString() + "\" } ]";
	}
	
	return retVal;
}


/**
 * Disabling also resets the counters; enabling keeps any existing counts.
 */
public void setProxyLoadStatterEnabled(boolean t) {
	StatsCounter stats = StatsCounter.getInstance();
	stats.setEnabled(t);
	if (t == false) {
		stats.reset();
	}
}

public String getProxyLoadStats() throws JSONException {
  JSONObject o  = new JSONObject();
  StatsCounter stats = StatsCounter.getInstance();
  // Reports the counter's count, sum and per-result-code counters under the keys the admin UI
  // reads.
  o.put("num_connects", stats.getCount()); 
  o.put("num_headers", stats.getSum());
  o.put("hits_by_result_code", stats.getNamedCounters());
  return o.toString();
}

public String getProxyLoadStatterInfo() throws JSONException {
  JSONObject o = new JSONObject();
  StatsCounter stats = StatsCounter.getInstance();
  o.put("enabled", stats.isEnabled());
  return o.toString();
}

/**
 * @param s the sort order
 * @param limit
 */
public static String getCoachSummary(int s, int limit) {
	
  final String CURRENT_METHOD_NAME = "getCoachSummary";
  String results = "";
	
	try {
    // Sort codes 1 to 4 select URL, user agent, count or reason; any other value, including 0,
    // sorts by last time. limit is passed through to CoachManager.
    switch (s) {
 		  case 1:   results = CoachManager.getInstance().getSummary(CoachComparators.byUrl(), limit).toString();        break;
 		  case 2:   results = CoachManager.getInstance().getSummary(CoachComparators.byUserAgent(), limit).toString();  break;
 		  case 3:   results = CoachManager.getInstance().getSummary(CoachComparators.byCount(), limit).toString();      break;
 		  case 4:   results = CoachManager.getInstance().getSummary(CoachComparators.byReason(), limit).toString();     break;
 		  default:  results = CoachManager.getInstance().getSummary(CoachComparators.byLastTime(), limit).toString();
 	  }
	} 
	catch(JSONException e) {			
	  if(logging.getInstance().pmedReady()) {
	    logging.getInstance().pmed(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, 
	      "ERROR: Unable to dump summary coach data to JSON. (" + e + ")");
	  }
	  
		results = "[ { \"error\" : \"JSONError:" + e.toString() + "\" } ]";
	}
	
	return results.toString();
} 

/**
 * @param by
 * @param b
 * @param limit
 */
public static String getCoachDetail(String by, String b, int limit) {
	String results = "";
	
	try {
		// by and b are handed to CoachManager unchanged, and a JSON error yields the same
		// single-error array shape as getCoachSummary.
		results = CoachManager.getInstance().getDetail(by, b, limit).toString();
	} 
	catch(JSONException e) {
	  if(logging.getInstance().pmedReady()) {
	    logging.getInstance().pmed(CURRENT_CLASS_NAME, "getCoachSummary", 
	      "ERROR: Unable to dump summary coach data to JSON. (" + e + ")");
	  }

		results = "[ { \"error\" : \"JSONError:" + e.toString() + "\" } ]";
	}
	
	return results.toString();
}

public static String exportCoachData() {
	// The file is written at the Jetty-side path derived from the httpd-relative one. On success
	// the httpd-relative path is returned, and on failure null.
	String coachExportFileFromHttpdDir =  "/myfiles/coachExport.txt";
	String coachExportFileFromJettyDir = utilProductPaths.createJettyInterfacePath(coachExportFileFromHttpdDir);
	return (exportCoachData(coachExportFileFromJettyDir, '|')  ? coachExportFileFromHttpdDir : null);
}

public static boolean exportCoachData(String file, char delimit) {
	// Returns CoachManager's result directly, using the given character as the field delimiter.
	return CoachManager.getInstance().exportToDisk(file, delimit);
} 

}
