/*
 * Converts authentication ProxyRule objects to and from JSON objects. fromJson starts from a new
 * ProxyRule and fills only the fields whose keys are present: authtype sets the auth mode, ruleid
 * the slot, rank the priority, and ipspec an IP spec built through AbstractIpSpec.factory().
 * toJson writes these back, plus a fixed editable flag and a computed deletable flag. The indexed
 * variants ignore the index and delegate, so a rule serializes the same way at any position.
 */
package unnamed;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;

public class AuthenticationRuleSerializer implements JsonSerializer2<ProxyRule>
{

    /**
     * Source name passed to every perr call in this class.
     */
    private static final String LOG_SOURCE = "AuthenticationRuleSerialization";

    @Override
    public ProxyRule fromJson(JSONObject plainJSON) throws JSONException
    {
        String methodName = "fromJSON";
        ProxyRule newRule = new ProxyRule();

        //authtype (compared in upper case)
        if (plainJSON.has("authtype"))
        {
            // Matching ignores case through upper-casing, so "cookie" selects COOKIE; any other
            // value matches no case and leaves the auth mode as the new rule had it.
            switch (plainJSON.getString("authtype").toUpperCase())
            {
                case "DISABLED":
                    newRule.setAuthMode(ProxyRule.AuthMode.DISABLED);
                    break;
                case "NTLM":
                    newRule.setAuthMode(ProxyRule.AuthMode.NTLM);
                    break;
                case "COOKIE":
                    newRule.setAuthMode(ProxyRule.AuthMode.COOKIE);
                    break;
                case "AUP":
                    newRule.setAuthMode(ProxyRule.AuthMode.AUP);
                    break;
            }
        }

        //ruleid
        if (plainJSON.has("ruleid"))
        {
            // ruleid becomes the slot and rank the priority; toJson writes both back under the
            // same keys.
            newRule.setSlot(plainJSON.getInt("ruleid"));
        }

        //rank
        if (plainJSON.has("rank"))
        {
            newRule.setPriority(plainJSON.getInt("rank"));
        }

        //ipspec - needs to contain ipspectype, which itself may contain one or more of (host,lower,upper,network,subnetmask)
        if (plainJSON.has("ipspec"))
        {
            JSONObject ipSpecHash = plainJSON.getJSONObject("ipspec");
            // Without ipspectype the whole ipspec object is ignored, and the rule gets no spec
            // from it.
            if (ipSpecHash.has("ipspectype"))
            {
                //if we have any exceptions here, they'll just be logged and we'll generate a vanilla rule
                try
                {
                    // For HOST, RANGE and NETWORK a missing required field skips the spec without
                    // error; for example, RANGE with only "lower" leaves the proxy unset. An
                    // unknown type does the same.
                    switch (ipSpecHash.getString("ipspectype").toUpperCase())
                    {
                        case "HOST":
                            if (ipSpecHash.has("host"))
                            {
                                newRule.setProxy(AbstractIpSpec.factory().forHost(ipSpecHash.getString("host")));
                            }
                            break;

                        case "RANGE":
                            if (ipSpecHash.has("lower") && ipSpecHash.has("upper"))
                            {
                                newRule.setProxy(AbstractIpSpec.factory().forRange(ipSpecHash.getString("lower"), ipSpecHash.getString("upper")));
                            }
                            break;

                        case "NETWORK":
                            if (ipSpecHash.has("network") && ipSpecHash.has("subnetmask"))
                            {
                                newRule.setProxy(AbstractIpSpec.factory().forNetwork(ipSpecHash.getString("network"), ipSpecHash.getString("subnetmask")));
                            }
                            break;

                        case "HYBRIDCLOUD":
                            // iscloud is optional and reads as false when absent.
                            newRule.setProxy(AbstractIpSpec.factory().forHybridCloud(ipSpecHash.optBoolean("iscloud", false)));
                            break;

                        case "DEFAULT":
                            newRule.setProxy(AbstractIpSpec.factory().forDefault());
                            break;
                    }
                }
                catch (UnknownHostException ex)
                {
                // Logging happens only when perr is ready; either way the exception is swallowed
                // and the rule is returned with the fields already set.
                if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(LOG_SOURCE, methodName, "Unable to Generate IP Definition for (" + ipSpecHash.toString() + ")");
                        logging.getInstance().perrStackTrace(LOG_SOURCE, methodName, ex);
                    }
                }
            }
        }
        return newRule;
    }

    @Override
    public JSONObject toJson(ProxyRule rule) throws JSONException
    {
        // getProxy() must return non-null here, since its toJson is called before anything else is
        // written.
        JSONObject base = new JSONObject();
        //ipspec
        base.put("ipspec", rule.getProxy().toJson());
        //authtype
        switch(rule.getAuthMode())
        {
            // An auth mode outside these four cases writes no authtype key.
            case DISABLED:
                base.put("authtype","DISABLED");
                break;
            case NTLM:
                base.put("authtype","NTLM");
                break;
            case COOKIE:
                base.put("authtype","COOKIE");
                break;
            case AUP:
                base.put("authtype","AUP");
                break;
        }
        //ruleid
        base.put("ruleid",rule.getSlot());
        //rank
        base.put("rank",rule.getPriority());
        //deletable unless the spec is the default or hybrid cloud spec
        boolean deletable = !(rule.getProxy() instanceof DefaultIpSpec) && !(rule.getProxy() instanceof HybridCloudIpSpec);
        //editable is always true
        base.put("editable",true);
        base.put("deletable",deletable);
        return base;
    }

    @Override
    public ProxyRule fromJsonAt(JSONObject json, long index) throws JSONException
    {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(ProxyRule value, long index) throws JSONException
    {
        return toJson(value);
    }

}
