/*
 * PAC proxy configuration for one device, stored in ApplianceSettings under two keys.
 * "pac_file_data" holds the ValueCollection as JSON, and "pac_file" holds the generated PAC text.
 * setProxyConfig writes both at once. When nothing is stored, the getters build a default from the
 * customer's PORT_KEYWORD and the device's session-store entry, falling back to the server
 * address. That default is rebuilt on every call and is never written back.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for providing a PAC configuration store.
 *
 */
public class PacConfigurationAdapter extends AbstractIdentityAdapter implements ProxyConfigStore {
    
    /**
     * The settings.
     */
    private final ApplianceSettings settings;
    
    /**
     * Instantiates a new PacConfigurationAdapter.
     *
     * @param key the identityKey
     * @param settings the settings
     */
    public PacConfigurationAdapter(DeviceAddress key, ApplianceSettings settings) {
        super(key);
        this.settings = settings;
    }
    
    @Override
    public void setProxyConfig(ValueCollection data) {
        try {
            // Both values are computed before putAll, so a serialisation or generation failure
            // writes neither key.
            Map<String,String> out = new HashMap<>();
            out.put("pac_file_data", new ProxyPacJsonSerializer().toJson(data).toString());
            out.put("pac_file", PacFileGenerator.generatePac(data));
            putAll(out);
        } catch (JSONException | IOException e) {
            // Checked JSON and IO failures are rethrown unchecked as DataRuntimeException.
            throw new DataRuntimeException(e);
        }
    }


    @Override
    public ValueCollection getProxyConfig() {
        ValueCollection proxyData = null;
        try {
            String valuesJson = get("pac_file_data");
            // An empty string counts the same as a missing key.
            if ((null == valuesJson) || "".equals(valuesJson)) {
                int portKeyword = ServiceLocator.getDataInteger(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA, "PORT_KEYWORD");
                proxyData = new ValueCollection();
                // The session store is searched by this device's serial; a match supplies the
                // proxy host.
                NamedValueList valueList = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().findByHost(identityKey.getSerialNumber());
                if (null == valueList) {
                    // The double-brace anonymous subclass builds a one-entry list.
                    proxyData.setOrderedValues(new ArrayList<String>() {
                        {
                            add(ServerAddress.getHostWithPort(portKeyword));
                        }
                    });
                } else {
                    proxyData.setOrderedValues(new ArrayList<String>() {
                        {
                            // With owner "proxy1" and port 8080, the single entry is
                            // "proxy1:8080".
                            add(String.format("%s:%d", valueList.getOwner(), portKeyword));
                        }
                    });

                }
                // The default is marked read-only, and PacFileGenerator.generatePac passes
                // isReadOnly as its useCustomerPac flag.
                proxyData.setReadOnly(true);
            } else {
                proxyData = new ProxyPacJsonSerializer().fromJson(new JSONObject(valuesJson));
            }
        } catch (JSONException e) {
            throw new DataRuntimeException(e);
        }

        return proxyData;
    }   
   
    @Override
    public String getPacFile() {
        String proxyPacData = get("pac_file");

        // Same fallback as getProxyConfig, but it goes through generatePacForProxy, which also
        // adds a DIRECT entry.
        if ((null == proxyPacData) || "".equals(proxyPacData)) {
            int portKeyword = ServiceLocator.getDataInteger(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA, "PORT_KEYWORD");
            try {
                NamedValueList valueList = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().findByHost(identityKey.getSerialNumber());

                if (null == valueList) {
                    proxyPacData = PacFileGenerator.generatePacForProxy(ServerAddress.getHostWithPort(portKeyword));
                } else {
                    proxyPacData = PacFileGenerator.generatePacForProxy(String.format("%s:%d", valueList.getOwner(), portKeyword));
                }
            } catch (IOException e) {
                throw new DataRuntimeException(e);
            }
        }
        return proxyPacData;
    }

    @Override
    public String get(String key) {
        // get, put and putAll pass straight through to the ApplianceSettings given at
        // construction.
        return settings.get(key);
    }

    @Override
    public void put(String key, String value) {
        settings.put(key, value);
    }
   
    @Override
    public void putAll(Map<String, String> data) {
        settings.putAll(data);
    }      
}
