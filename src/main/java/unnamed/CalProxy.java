/*
 * Builds XML command batches that push proxy settings, bandwidth throttle policies and the
 * authentication data file to one or more remote devices, each identified by a udid. Each public
 * operation has a single-id overload that wraps the id in a list and delegates to the collection
 * form. Every batch is built inside a <top> element by clearing and refilling the inherited
 * arguments list, serializing one call per fill with XmlWriter. The batch is then handed to
 * sendRequest or sendRequestWithCallback together with the inherited actions.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.jetty.jal.cloud.BandwidthThrottle;
import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.proxy.throttle.throttlePolicy;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * Calamari Proxy remote commands.
 */
public class CalProxy extends RemoteCommandBase
{
	/**
	 * Source tag given to AppLogger when throttle policy serialization fails.
	 */
	private static final String LOG_SOURCE = "calProxy";

	public void sendUsernameCache(String targetUdid)
	{
		ArrayList<String> targetList = new ArrayList<>();
		targetList.add(targetUdid);
		sendUsernameCache(targetList);
	}

	/**
	 * Sends five username cache parameters, each read from the local proxy configuration and
	 * replayed as a setParameter call, and then a toDisk call. A parameter missing locally is sent
	 * as the literal text "null" rather than skipped, so the batch always holds the same five
	 * setParameter calls. Replies are handled by an AsyncOutputLogger.
	 */
	public void sendUsernameCache(Collection<String> udids)
	{
		final StringBuffer xmlString = new StringBuffer();
		clearRequest();
		xmlString.append("<top>");
		// arguments is shared by every call in the batch and each toXml call receives the whole
		// list, so it is cleared before every call; without that, the previous name and value
		// would precede the next pair.
		arguments.clear();
		String propName = "username_cache";
		arguments.add(propName);
		String propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		propName = "username_cache_timeout";
		arguments.add(propName);
		propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		propName = "username_cache_idletimeoutonly";
		arguments.add(propName);
		propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		propName = "username_cache_timer";
		arguments.add(propName);
		propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		propName = "username_cache_ignore";
		arguments.add(propName);
		propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		// toDisk is written with an empty argument list, which is why nothing is added after this
		// clear.
		arguments.clear();
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"toDisk", arguments));
		xmlString.append("</top>");
		sendRequestWithCallback(
				xmlString.toString(), actions, udids,
				new AsyncOutputLogger(),
				"Setting Username Cache");

	}

	public void sendUsernameSettings(String targetUdid)
	{
		ArrayList<String> targetList = new ArrayList<>();
		targetList.add(targetUdid);
		sendUsernameSettings(targetList);
	}

	/**
	 * Pushes the username and SAP-related proxy settings in a fixed order. First come stored
	 * parameters and CfsData setters, with a toDisk after username_cache. Then four <command>
	 * blocks address the proxyThreads instance, followed by the domain, DNS and proxy chain
	 * setters, and the putConfiguration(3) output just before the closing tag. Unlike the cache
	 * parameters, username_setting is added exactly as read, with no "null" substitution.
	 */
	public void sendUsernameSettings(Collection<String> udids)
	{
		final StringBuffer xmlString = new StringBuffer();
		clearRequest();
		xmlString.append("<top>");
		arguments.clear();
		String propName = "username_setting";
		arguments.add(propName);
		String propValue = proxyConfiguration.getInstance().getParameter(propName);
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapLoginNames());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapLoginNamesSet", arguments));
		arguments.clear();
		propName = "username_cache";
		arguments.add(propName);
		propValue = proxyConfiguration.getInstance().getParameter(propName);
		if (propValue == null)
		{
			propValue = "null";
		}
		arguments.add(propValue);
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"setParameter", arguments));
		arguments.clear();
		xmlString.append(XmlWriter.toXml(proxyConfiguration.getInstance(),
				"toDisk", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapThreadLimit());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapThreadLimitSet", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapCleanupInterval());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapCleanupIntervalSet", arguments));

		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapMultipleSelectors());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapMultipleSelectorsSet", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapSelectorLimit());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapSelectorLimitSet", arguments));

		// Set immediate changes.
		arguments.clear();
		// Each <command> block groups the proxyThreads instance, a getter call and a setter call.
		// The getter is written while arguments is still empty and the value is added only
		// afterwards, so the getter is serialized with no arguments and the setter with exactly
		// one.
		xmlString.append("<command>");
		xmlString.append(XmlWriter.toXml(proxyThreads.getInstance(),
				""));
		xmlString.append(XmlWriter.writeCall("proxyThreadGet",
				false,
				null,
				arguments,
				""));
		arguments.add(CfsData.cfsConfig.getSapSelectorLimit());
		xmlString.append(XmlWriter.writeCall("selectorLimitSet",
				false,
				null,
				arguments,
				""));
		xmlString.append("</command>");
		arguments.clear();
		xmlString.append("<command>");
		xmlString.append(XmlWriter.toXml(proxyThreads.getInstance(),
				""));
		xmlString.append(XmlWriter.writeCall("proxyThreadGet",
				false,
				null,
				arguments,
				""));
		arguments.add(CfsData.cfsConfig.getSapMultipleSelectors());
		xmlString.append(XmlWriter.writeCall("useMultipleSelectorsSet",
				false,
				null,
				arguments,
				""));
		xmlString.append("</command>");

		// Set immediate changes.
		arguments.clear();
		xmlString.append("<command>");
		xmlString.append(XmlWriter.toXml(proxyThreads.getInstance(),
				""));
		xmlString.append(XmlWriter.writeCall("cleanupThreadGet",
				false,
				null,
				arguments,
				""));
		arguments.add(CfsData.cfsConfig.getSapCleanupInterval());
		xmlString.append(XmlWriter.writeCall("proxyCleanupIntervalSet",
				false,
				null,
				arguments,
				""));
		xmlString.append("</command>");
		// Set immediate changes.
		arguments.clear();
		xmlString.append("<command>");
		xmlString.append(XmlWriter.toXml(proxyThreads.getInstance(),
				""));
		xmlString.append(XmlWriter.writeCall("threadPoolGet",
				false,
				null,
				arguments,
				""));
		arguments.add(CfsData.cfsConfig.getSapThreadLimit());
		xmlString.append(XmlWriter.writeCall("setPoolSize",
				false,
				null,
				arguments,
				""));
		xmlString.append("</command>");
		arguments.clear();

		// domain only settings
		arguments.add(CfsData.cfsConfig.getSapDomainName());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapDomainNameSet", arguments));

		// dns only settings
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapDnsDomainName());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapDnsDomainNameSet", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapServerName());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapServerNameSet", arguments));
		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapDnsHostName());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapDnsHostNameSet", arguments));

		arguments.clear();
		// The proxy chain flag and port are turned into strings with "" + before being added; the
		// other values are added as their getters return them.
		arguments.add("" + CfsData.cfsConfig.getSapProxyChain());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapProxyChainSet", arguments));

		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapProxyChainHost());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapProxyChainHostSet", arguments));

		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapProxyChainUsername());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapProxyChainUsernameSet", arguments));

		arguments.clear();
		arguments.add(CfsData.cfsConfig.getSapProxyChainPassword());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapProxyChainPasswordSet", arguments));

		arguments.clear();
		arguments.add(""+CfsData.cfsConfig.getSapProxyChainPort());
		xmlString.append(XmlWriter.toXml(CfsData.cfsConfig,
				"sapProxyChainPortSet", arguments));

		// The putConfiguration(3) output is appended inside <top>, so it goes out in the same
		// request as the settings above.
		xmlString.append(putConfiguration(3));
		xmlString.append("</top>");
		sendRequestWithCallback(
				xmlString.toString(), actions, udids,
				new AsyncOutputLogger(),
				"Updating Proxy Settings");

	}

	public void sendThrottlePolicies(String remoteId)
	{
		ArrayList<String> toSend = new ArrayList<>();
		toSend.add(remoteId);
		sendThrottlePolicies(toSend);
	}

	/**
	 * Sends the current throttle policies as one loadArrayData call on a BandwidthThrottle created
	 * for the local device's serial number. The Base64 text from encodeThrottlePolicies is its
	 * only argument. sendRequest is used here, so no callback logger is attached.
	 */
	public void sendThrottlePolicies(Collection<String> recipients)
	{
		StringBuilder xmlString = new StringBuilder();
		clearRequest();
		xmlString.append("<top>");
		arguments.clear();
		arguments.add(encodeThrottlePolicies());
		xmlString.append(XmlWriter.toXml(new BandwidthThrottle(DeviceAddress.fourSerial.getSerialNumber()),
				"loadArrayData", arguments));
		xmlString.append("</top>");
		sendRequest(xmlString.toString(), actions, recipients, "Transfer Throttle Policies");
	}

	/**
	 * Serializes the local device's throttle registry to JSON of the form {"groupby": state label,
	 * "max": policy id, "policies": [...]}, with one ThrottlePolicyJson element per policy in
	 * registry order, and Base64-encodes it. passParams is replaced only after the whole object is
	 * built, so a JSONException yields the encoding of "{}" rather than a partial document. In
	 * that case the error is logged when the logger is ready.
	 */
	public static String encodeThrottlePolicies()
	{
		String passParams = "{}";
		try
		{
			ThrottlePolicyRegistry throttleRegistry = ServiceLocator.getThrottlePolicyRegistry(DeviceAddress.fourSerial);
			ThrottlePolicyJson formatter = new ThrottlePolicyJson();
			JSONObject throttleParams = new JSONObject();
			throttleParams.put("groupby", throttleRegistry.getThrottleState().getLabel());
			throttleParams.put("max", throttleRegistry.getPolicyId());
			JSONArray policyData = new JSONArray( );
			for (throttlePolicy policy : throttleRegistry.getPolicies())
			{
				policyData.put(formatter.toJson(policy));
			}
			throttleParams.put("policies", policyData);
			passParams = throttleParams.toString();
		}
		catch (JSONException e)
		{
			if (AppLogger.getInstance().errorReady())
			{
				AppLogger.getInstance().error(LOG_SOURCE, "reloadThrottlePolicies", "ERROR: serializing bandwidth throttle policies. " + e);
			}
		}
		return utilBase64.encode(passParams);
	}

	public void sendAuthenticationData(String udid)
	{
		ArrayList<String> udidList = new ArrayList<>();
		udidList.add(udid);
		sendAuthenticationData(udidList);
	}

	/**
	 * Transfers authentication.json from the product database directory. Its path is added to the
	 * inherited files list first, and the transferFile(5) output is then wrapped in <top>. As in
	 * sendThrottlePolicies, no callback logger is used.
	 */
	public void sendAuthenticationData(Collection<String> udids)
	{
		final StringBuffer xmlString = new StringBuffer();
		clearRequest();
		xmlString.append("<top>");
		files.add(utilProductPaths.createDbPath("authentication.json"));
		xmlString.append(transferFile(5));
		xmlString.append("</top>");
		sendRequest(xmlString.toString(), actions, udids, "Transfer Authentication Manager Data");
	}
}
