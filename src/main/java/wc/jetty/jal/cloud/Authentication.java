/*
 * Serves JSON requests for the proxy authentication rules of the device named by the base class's
 * ident, plus its cookie-authentication page settings and negotiate settings. Rule changes go
 * through the proxy target registry. After changing rules or cookie settings, the methods reload
 * the pairing service and call notifyConfigured so the change takes effect. Cookie settings live
 * as data values in the PROXY_CONFIG scope. Negotiate changes also rewrite a krb5.conf file under
 * the install directory. Methods return a JSON string with "success": true or an "error" message.
 */
package wc.jetty.jal.cloud;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractIpSpec;
import unnamed.AuthenticationRuleSerializer;
import unnamed.IpSpec;
import unnamed.KrbConfigReader;
import unnamed.NegotiateAuthenticator;
import unnamed.ProxyRule;
import unnamed.ServiceLocator;
import unnamed.ServiceLocator.DataScope;
import unnamed.TraceFormatter;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.authentication.NegotiateSettings;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

public class Authentication extends AbstractCloudBase {

    /**
     * One serializer converts rules to and from JSON for every instance.
     */
    private static final AuthenticationRuleSerializer serializer = new AuthenticationRuleSerializer();
    
    public Authentication(final String ident) {
        super(ident);
    }

    public String getAllRules() throws JSONException {
        JSONObject jsontowrite = new JSONObject();
        JSONArray rules = new JSONArray();
        for ( final ProxyRule r : ServiceLocator.getProxyTargetRegistry(getIdent()).getAllTargets() ) {
        	rules.put(serializer.toJson(r));
        }
        jsontowrite.put("rules", rules);
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Malformed post_data throws JSONException to the caller; only an IllegalArgumentException
     * from parsing or from the registry becomes an error reply, and in that case reload and notify
     * are skipped.
     */
    public String addRule(final String post_data) throws JSONException {
        JSONObject jsonfromclient = new JSONObject(post_data);
        JSONObject jsontowrite = new JSONObject();
        try {
        	final ProxyRule rule = serializer.fromJson(jsonfromclient);
        	ServiceLocator.getProxyTargetRegistry(getIdent()).addTarget(rule);
        	// The registry is updated first, then the pairing service is reloaded, then listeners
        	// are notified, so each later step sees the new rule.
        	ServiceLocator.getPairingService(getIdent()).reload(java.util.Optional.empty());
        	ServiceLocator.notifyConfigured(getIdent());
        } catch ( final IllegalArgumentException e ) {
        	jsontowrite.put("error", e.getMessage());
        	return jsontowrite.toString();
        }
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Same flow and error handling as addRule, but replaces an existing rule through updateTarget.
     */
    public String updateRule(final String post_data) throws JSONException {
        JSONObject jsonfromclient = new JSONObject(post_data);
        JSONObject jsontowrite = new JSONObject();
        try {
        	final ProxyRule rule = serializer.fromJson(jsonfromclient);
        	ServiceLocator.getProxyTargetRegistry(getIdent()).updateTarget(rule);
        	ServiceLocator.getPairingService(getIdent()).reload(java.util.Optional.empty());
        	ServiceLocator.notifyConfigured(getIdent());
        } catch ( final IllegalArgumentException e ) {
        	jsontowrite.put("error", e.getMessage());
        	return jsontowrite.toString();
        }
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Expects a JSON array of objects with "ruleid" and "rank". Objects missing either key are
     * skipped silently, and for a repeated ruleid the last one wins:
     * [{ruleid:3,rank:1},{ruleid:3,rank:2}] yields {3:2}. An empty map is still passed to the
     * registry.
     */
    public String updateRanks(final String post_data) throws JSONException {
        JSONArray jsonfromclient = new JSONArray(post_data);
        JSONObject jsontowrite = new JSONObject();
        Map<Integer, Integer> ranks = new HashMap();
        for( int i=0; i<jsonfromclient.length(); i++) {
            JSONObject reference = jsonfromclient.getJSONObject(i);
            if ( reference.has("ruleid") && reference.has("rank") ) {
                ranks.put(reference.getInt("ruleid"), reference.getInt("rank") );
            }
        }
        ServiceLocator.getProxyTargetRegistry(getIdent()).setPriorityMap(ranks);
    	ServiceLocator.getPairingService(getIdent()).reload(java.util.Optional.empty());
    	ServiceLocator.notifyConfigured(getIdent());
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }

    /**
     * Reports success whenever the registry calls return without throwing; a lookup by id comes
     * first because removeTarget takes the rule object.
     */
    public String deleteRule(final int ruleId) throws JSONException {
        JSONObject jsontowrite = new JSONObject();
        final ProxyRule rule = ServiceLocator.getProxyTargetRegistry(getIdent()).getTargetById(ruleId);
        ServiceLocator.getProxyTargetRegistry(getIdent()).removeTarget(rule);
    	ServiceLocator.getPairingService(getIdent()).reload(java.util.Optional.empty());
    	ServiceLocator.notifyConfigured(getIdent());
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * getByName accepts a literal IP or a host name; a name triggers a DNS lookup, and a failed
     * lookup becomes an error reply.
     */
    public String findMatchingRules(final String address) throws JSONException {
    	InetAddress addr;
        final JSONObject jsontowrite = new JSONObject();
    	try {
    		addr = InetAddress.getByName(address);
    	} catch ( final UnknownHostException e ) {
    		jsontowrite.put("error", "Not a valid Host/IP");
    		return jsontowrite.toString();
    	}
    	final Collection<ProxyRule> matches = ServiceLocator.getProxyTargetRegistry(getIdent()).findTargetsByAddress(addr, true);
        final JSONArray rules = new JSONArray();
        for ( final ProxyRule r : matches ) { 
            rules.put(serializer.toJson(r));
        }
        jsontowrite.put("rules", rules);
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Builds an address spec from "ipspectype" (HOST, RANGE or NETWORK, case-insensitive) and
     * returns only the count of matching rules, not the rules themselves. A missing or unknown
     * type leaves spec null and produces an error reply.
     */
    public String hasMatchingRules(final String query) throws JSONException {
        final JSONObject request = new JSONObject(query);
        JSONObject jsontowrite = new JSONObject();
        try {
            IpSpec spec = null;
        	if ( request.has("ipspectype") ) {
        		switch ( request.getString("ipspectype").toUpperCase() ) {
        			case "HOST":
        				spec = AbstractIpSpec.factory().forHost(request.getString("host"));
        				break;
        			case "RANGE":
        				spec = AbstractIpSpec.factory().forRange(request.getString("lower"), request.getString("upper"));
        				break;
        			case "NETWORK":
        				spec = AbstractIpSpec.factory().forNetwork(request.getString("network"), request.getString("subnetmask"));
        				break;
        			default:
        				break;
        		}
        	}
        	if ( spec == null ) {
        		jsontowrite.put("error", "Unable to determine Network Definition");
            	return jsontowrite.toString();
        	}
            // -1 is used when no rule should be excluded from the search, e.g. for a rule that has
            // not been saved yet; an empty "ruleid" string counts as absent.
            int ruleIdToIgnore = -1;
            if ( request.has("ruleid") && !request.getString("ruleid").isEmpty() ) {
            	ruleIdToIgnore = request.getInt("ruleid");
        	}
        	final Collection<ProxyRule> matches = ServiceLocator.getProxyTargetRegistry(getIdent()).searchTargets(spec, false, ruleIdToIgnore);
        	jsontowrite.put("matchcount", matches.size());
        } catch ( final UnknownHostException e ) {
        	jsontowrite.put("error", "Unable to lookup Host");
        	return jsontowrite.toString();
        } catch ( final IllegalArgumentException e ) {
        	jsontowrite.put("error", e.getMessage());
        	return jsontowrite.toString();
        }
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
	
    /**
     * Returns the stored value for each setting, or a default when none is stored. The two text
     * defaults are base64url-encoded, while the link, colour, logo and expiry defaults are plain
     * strings.
     */
    public String getCookieAuthenticationParameters() throws JSONException {
        final JSONObject jsontowrite = new JSONObject();
        jsontowrite.put("auptext", ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_TEXT", utilBase64.base64EncodeUrl("I have read and agree to the")));
        jsontowrite.put("auplinktext", ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK_TEXT", utilBase64.base64EncodeUrl("AUP")));
        jsontowrite.put("auplink", ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK", "#"));
        jsontowrite.put("linkcolor", ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_LINK_COLOR", "#E68164"));
        // The default logo depends on whether the product info reports a cloud install.
        final String defaultLogo = cfsCfgMaster.productInfo.isCloud() ? "/include/common/images/logos/CBCloud_Slug.png" : "/include/common/images/logos/CBSoftware_Slug.png";
        jsontowrite.put("logopath", ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_LOGO_PATH", defaultLogo));
        jsontowrite.put("requireaup", ServiceLocator.getDataBooleanOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_REQ_AUP", true));
        // Expiry is kept as a string such as "30d", not parsed here.
        jsontowrite.put("cookieexptime",  ServiceLocator.getDataValueOr(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_EXP_TIME", "30d"));
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Only keys present in the request are written; values are stored as sent, without checks or
     * encoding. Reload and notify run even when the request changed nothing.
     */
    public String setCookieAuthenticationParameters(final String request) throws JSONException {
        final JSONObject jrequest = new JSONObject(request);
        final JSONObject jsontowrite = new JSONObject();
        if ( jrequest.has("auptext") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_TEXT", jrequest.getString("auptext"));
        }
        if ( jrequest.has("auplinktext") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK_TEXT", jrequest.getString("auplinktext"));
        }
        if ( jrequest.has("auplink") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK", jrequest.getString("auplink"));
        }
        if ( jrequest.has("linkcolor") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_LINK_COLOR", jrequest.getString("linkcolor"));
        }
        if ( jrequest.has("logopath") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_LOGO_PATH", jrequest.getString("logopath"));
        }
        if ( jrequest.has("requireaup") ) {
        	ServiceLocator.setDataBoolean(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_REQ_AUP", jrequest.getBoolean("requireaup"));
        }
        if ( jrequest.has("cookieexptime") ) {
        	ServiceLocator.setDataValue(getIdent(), DataScope.PROXY_CONFIG, "COOKIE_AUTH_EXP_TIME", jrequest.getString("cookieexptime"));
        }
    	ServiceLocator.getPairingService(getIdent()).reload(java.util.Optional.empty());
    	ServiceLocator.notifyConfigured(getIdent());
        jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
	
    /**
     * The stored password is never sent; the placeholder "DONOTCHANGE" goes out instead, and
     * setNegotiateSettings reads it back as "keep the current password".
     */
    public String getNegotiateSettings() throws JSONException {
        JSONObject jsontowrite = new JSONObject();
    	NegotiateSettings nego = ServiceLocator.getProxyTargetRegistry(getIdent()).getNegotiateSettings();
    	JSONObject settings = new JSONObject();
    	settings.put("status", nego.isEnabled() ? "enabled" : "disabled");
    	settings.put("domain", nego.getDomain());
    	settings.put("server", nego.getServer());
    	settings.put("port", nego.getPort());
    	settings.put("account", nego.getAccount());
    	settings.put("password",  "DONOTCHANGE");
    	jsontowrite.put("settings", settings);
    	jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
    
    /**
     * Builds a full settings object from the request, so missing fields are not kept from the
     * current settings: status defaults to disabled, port to 88 and strings to empty. Nothing is
     * written unless the new settings differ from the current ones. Unlike the other setters, this
     * one does not reload the pairing service or call notifyConfigured.
     */
    public String setNegotiateSettings(final String request) throws JSONException {
        JSONObject jsontowrite = new JSONObject();
        final JSONObject data = new JSONObject(request);
    	NegotiateSettings nego = ServiceLocator.getProxyTargetRegistry(getIdent()).getNegotiateSettings();
    	NegotiateSettings newSettings = new NegotiateSettings();
    	// Any status other than "enabled" (case-insensitive) disables negotiation.
    	newSettings.setEnabled("enabled".equalsIgnoreCase(data.optString("status", "disabled")));
    	newSettings.setDomain(data.optString("domain"));
    	newSettings.setServer(data.optString("server"));
    	newSettings.setPort(data.optInt("port", 88));
    	newSettings.setAccount(data.optString("account"));
    	// An absent "password" gives an empty string from optString, so the password is cleared
    	// rather than kept; only the placeholder keeps it.
    	if ( !"DONOTCHANGE".equalsIgnoreCase(data.optString("password")) ) {
    		newSettings.setPassword(data.optString("password"));
    	} else {
    		newSettings.setPassword(nego.getPassword());
    	}
    	// Invalid settings are rejected before any file or registry change is made.
    	if ( !newSettings.isValid() ) {
    		jsontowrite.put("error", "Missing negotiate configuration data.");
        	return jsontowrite.toString();
    	}
    	if ( !nego.equals(newSettings) ) {
    	    // KrbConfig file insert/update
    	    try {
    	        // The OS configuration file is written before the settings are saved, so a write
    	        // failure returns an error and leaves the stored settings unchanged.
    	        final Path base = Paths.get(utilProductPaths.installedDirectoryGet(), "wc", "service", "krb5.conf");
    	        KrbConfigReader kcr = new KrbConfigReader(base);
    	        kcr.updateFromSettings(newSettings);
    	        kcr.writeConfigFile();
    	    } catch ( final Throwable e ) {
	        	jsontowrite.put("error", "Unable to update OS settings. " + e);
	        	jsontowrite.put("trace", TraceFormatter.format(e));
	        	return jsontowrite.toString();
    	    }
    	    // Save newSettings
    		ServiceLocator.getProxyTargetRegistry(getIdent()).setNegotiateSettings(newSettings);
    		// flush NegotiateAuthenticator clients
    		NegotiateAuthenticator.clearClients();
    		// Set only when something changed; an unchanged request returns success without this
    		// flag.
    		jsontowrite.put("restart_required", true);
    	}
    	jsontowrite.put("success", true);
        return jsontowrite.toString();
    }
}
