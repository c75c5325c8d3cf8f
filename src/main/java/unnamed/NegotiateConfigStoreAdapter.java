/*
 * Loads and saves proxy authentication rules and Negotiate settings as base64url-encoded JSON
 * strings in the proxyConfiguration parameter store. Rules go through the shared
 * AuthenticationRuleSerializer as a JSONArray. Negotiate settings go through a Jackson mapper
 * built for the system time zone. Each save sets the parameter and then calls toDisk, and each
 * load falls back to built-in defaults when the parameter is absent. Failures are logged when
 * error logging is ready and are not rethrown.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.proxy.authentication.NegotiateSettings;
import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;
import wc.utils.utilBase64;

public class NegotiateConfigStoreAdapter implements NegotiateConfigStore {

    private static final String adapterName = "AuthenticationLoadStoreNonCloudAdapter";

    private static final String rulesKey = "proxy.authentication.rules";
    private static final String negotiateKey = "proxy.authentication.negotiate";
    /**
     * One serializer instance is shared by every load and save of rules.
     */
    private static final AuthenticationRuleSerializer ruleCodec = new AuthenticationRuleSerializer();

    @Override
    public Collection<ProxyRule> getProxyTargets() {

        String methodName = "loadRules";

        List<ProxyRule> rules = new ArrayList<>();

        String store = proxyConfiguration.getInstance().getParameter(rulesKey, "_");

        // "_" is the default passed to getParameter, so it marks an unset key; any other value
        // must be base64url-encoded JSON.
        if (!store.equals("_")) {
            try {
                JSONArray ja = new JSONArray(utilBase64.base64DecodeUrl(store));
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    rules.add(ruleCodec.fromJson(jo));
                }
            } catch (JSONException ex) {
                // On a parse error, the rules decoded before the failing element are still
                // returned, so the list may be partial and does not fall back to the default rule.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(adapterName, methodName, "Unable to store Authentication Rules");
                    logging.getInstance().perrStackTrace(adapterName, methodName, ex);
                }
            }
        } else {
            // An unset store yields a single default rule: NTLM, slot 1, priority 999, with the
            // proxy taken from the factory's default IP spec.
            ProxyRule everyuser = new ProxyRule();
            everyuser.setAuthMode(ProxyRule.AuthMode.NTLM);
            everyuser.setSlot(1);
            everyuser.setPriority(999);
            everyuser.setProxy(AbstractIpSpec.factory().forDefault());
            rules.add(everyuser);
        }

        return rules;
    }

    @Override
    public void setProxyTargets(Collection<ProxyRule> targets) {
        String methodName = "storeRules";

        try {
            JSONArray ja = new JSONArray();
            for (ProxyRule rule : targets) {
                ja.put(ruleCodec.toJson(rule));
            }

            // Reached only when every rule has been encoded, so a failure leaves the stored rules
            // untouched; toDisk then persists the change.
            proxyConfiguration.getInstance().setParameter(rulesKey, utilBase64.base64EncodeUrl(ja.toString()));
            proxyConfiguration.getInstance().toDisk();

        } catch (JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(adapterName, methodName, "Unable to store Authentication Rules");
                logging.getInstance().perrStackTrace(adapterName, methodName, ex);
            }
        }

    }

    @Override
    public NegotiateSettings getNegotiateSettings() {
        String methodName = "loadNegotiateSettings";

        String store = proxyConfiguration.getInstance().getParameter(negotiateKey, "_");

        if (!store.equals("_")) {
            try {
                ObjectMapper mapper = JsonMapperFactory.create(ZoneId.systemDefault());

                return mapper.readValue(utilBase64.base64DecodeUrl(store), NegotiateSettings.class);

            } catch (JsonProcessingException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(adapterName,
                            methodName,
                            "Unable to load Negotiate Authentication Rules. " + ex);
                    logging.getInstance().perrStackTrace(adapterName,
                            methodName,
                            ex);
                }
            }
        }

        // Used both when nothing is stored and when the stored value fails to parse: a fresh
        // NegotiateSettings with port 88.
        NegotiateSettings settings = new NegotiateSettings();
        settings.setPort(88);
        return settings;
    }

    @Override
    public void setNegotiateSettings(NegotiateSettings settings) {
        String methodName = "storeNegotiateSettings";

        try {
            // Save to proxy configuration
            ObjectMapper mapper = JsonMapperFactory.create(ZoneId.systemDefault());
            // Serialized with the same mapper factory and zone that getNegotiateSettings reads
            // with.
            String value = mapper.writer().writeValueAsString(settings);

            proxyConfiguration.getInstance().setParameter(negotiateKey,
                    utilBase64.base64EncodeUrl(
                            value));
            proxyConfiguration.getInstance().toDisk();
        } catch (JsonProcessingException | JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(adapterName,
                        methodName,
                        "Unable to store Negotiate Authentication Rules. " + ex);
                logging.getInstance().perrStackTrace(adapterName,
                        methodName,
                        ex);
            }

        }

    }

}
