/*
 * Persists proxy authentication rules and Negotiate settings as strings in the appliance settings
 * store, one key for each. Rules pass through the shared serializer into a JSON array string.
 * Negotiate settings pass through a Jackson mapper and are then Base64 URL-encoded. When nothing
 * usable is stored, each getter supplies a default: a single NTLM rule, or settings with only port
 * 88 set. JSON failures are logged only when the error log is ready and are not rethrown; a load
 * then returns a partial or default result, and a store that fails while serializing leaves the
 * previous value in place.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.proxy.authentication.NegotiateSettings;
import wc.utils.logging.logging;
import wc.utils.utilBase64;

/**
 * Authentication rules data access, stored in settings for non cloud managed appliances.
 */
public class AuthenticationLoadStoreNonCloudAdapter extends AbstractIdentityAdapter implements NegotiateConfigStore {

  private static final String LOG_SOURCE = "AuthenticationLoadStoreNonCloudAdapter";
  private static final String RULES_KEY = "PROXY_AUTHENTICATION_RULES";
  private static final String NEGOTIATE_KEY = "PROXY_AUTHENTICATION_NEGOTIATE";
  /**
   * Backing store for both keys; this adapter keeps no other state of its own.
   */
  private final ApplianceSettings settingsStore;
  /**
   * Static, so one serializer instance converts rules for every adapter instance.
   */
  private static final AuthenticationRuleSerializer ruleMapper 
      = new AuthenticationRuleSerializer();

  public AuthenticationLoadStoreNonCloudAdapter(DeviceAddress identityKey, ApplianceSettings settingsStore) {
    super(identityKey);
    this.settingsStore = settingsStore;
  }

  public void init() {
  }

  @Override
  public Collection<ProxyRule> getProxyTargets() {
    String methodName = "loadRules";
    Collection<ProxyRule> targets = new ArrayList<ProxyRule>();
    try {
      
      // A null or empty setting both lead to the fallback branch below.
      String serialized = settingsStore.getSetting(RULES_KEY);
    
      if(null != serialized && !serialized.isEmpty()) {
        // Each array element is one rule object; a malformed element throws JSONException, which
        // ends the loop and keeps the rules already added.
        JSONArray list = new JSONArray(serialized);
        for(int i = 0; i < list.length(); i ++) {
          JSONObject listItem = list.getJSONObject(i);
          ProxyRule proxyAuthZRule = ruleMapper.fromJson(listItem);
          targets.add(proxyAuthZRule);
        }
      } else {
        // nothing stored yet: fall back to a single NTLM rule
        ProxyRule classroomDefaults = new ProxyRule();
        classroomDefaults.setAuthMode(ProxyRule.AuthMode.NTLM);
        // Slot 1 and priority 999 are the fixed values of this fallback rule, which takes the
        // proxy spec from the factory's default.
        classroomDefaults.setSlot(1);
        classroomDefaults.setPriority(999);
        classroomDefaults.setProxy(AbstractIpSpec.factory().forDefault());
        
        targets.add(classroomDefaults);
      }
    } catch(JSONException e) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(LOG_SOURCE,
                methodName,
                "Unable to load Authentication Rules");

        logging.getInstance().perrStackTrace(LOG_SOURCE,
                methodName,
                e);
      }
    }
    // After a JSON failure this can be empty or hold only the rules parsed before the bad element,
    // so a caller can't tell a failure from a shorter list.
    return targets;
  }

  @Override
  public void setProxyTargets(Collection<ProxyRule> t) {
    String methodName = "storeRules";
    try {
      // The whole array is built before setValue is called, so a rule that fails to serialize
      // leaves the stored rules unchanged.
      JSONArray list = new JSONArray();
      for(ProxyRule proxyAuthZRule : t) {
        JSONObject listItem = ruleMapper.toJson(proxyAuthZRule);
        list.put(listItem);
      }
      settingsStore.setValue(RULES_KEY, list.toString());
    } catch(JSONException e) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(LOG_SOURCE,
                methodName,
                "Unable to store Authentication Rules");

        logging.getInstance().perrStackTrace(LOG_SOURCE,
                methodName,
                e);
      }
    }
  }

    @Override
    public NegotiateSettings getNegotiateSettings() {
        String methodName = "loadNegotiateSettings";
        
        String negotiateSettingsSerialized = settingsStore.getSetting(NEGOTIATE_KEY);
        // Only null skips decoding; any stored string is Base64 URL-decoded and read by a mapper
        // built for the system default time zone.
        if(null != negotiateSettingsSerialized) {
            try {
    		     ObjectMapper mapper = JsonMapperFactory.create(ZoneId.systemDefault());
                return mapper.readValue(utilBase64.base64DecodeUrl(negotiateSettingsSerialized), NegotiateSettings.class);
            } catch (JsonProcessingException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE,
                        methodName,
                        "Unable to load Negotiate Authentication Rules. " + ex);

                    logging.getInstance().perrStackTrace(LOG_SOURCE,
                            methodName,
                            ex);
                }
            }
        }
        
        // Reached both when nothing is stored and when reading fails; the fallback sets only port
        // 88.
        NegotiateSettings settings = new NegotiateSettings();
        settings.setPort(88);
        return settings;
    }

    @Override
    public void setNegotiateSettings(NegotiateSettings config) {
        String methodName = "storeNegotiateSettings";
        try {
    		     final ZoneId userZone = ZoneId.systemDefault();
    		     // Built the same way as the mapper in getNegotiateSettings, so what is written
    		     // here is read back with the same setup.
    		     final ObjectMapper jsonMapper = JsonMapperFactory.create(userZone);

                String configSerialized = jsonMapper.writer().writeValueAsString(config);
                // The Base64 URL encoding must match the decode in getNegotiateSettings; changing
                // only one side makes the stored settings unreadable, and loads then fall back to
                // the defaults.
                settingsStore.setValue(NEGOTIATE_KEY, utilBase64.base64EncodeUrl(configSerialized));
        } catch (JsonProcessingException | JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE,
                    methodName,
                    "Unable to store Negotiate Authentication Rules. " +ex);

                logging.getInstance().perrStackTrace(LOG_SOURCE,
                methodName,
                ex);
            }
        }
    }
}
