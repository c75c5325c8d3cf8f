/*
 * Persists network segments as one JSON array string under a fixed key of the ApplianceSettings it
 * is given. load reads that string and turns each array element into a NetworkSegment through the
 * shared serializer, keeping array order. store converts every segment back and overwrites the
 * key. A JSONException in either direction is logged and not rethrown.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSegmentStore implements SegmentStore<NetworkSegment>{
    private static final String LOAD_STORE_NAME = "NetworkSegmentLoadStore";
    private static final NetworkSegmentRuleJsonSerializer converter = new NetworkSegmentRuleJsonSerializer();
    private static final String STORE_KEY = "KV_NETWORK_SEGMENTS";
    private final ApplianceSettings store;
    
    public NetworkSegmentStore(ApplianceSettings store){
        this.store = store;
    }

    @Override
    public Collection<NetworkSegment> load() {
        String methodName = "loadRules";
        List<NetworkSegment> models = new ArrayList<>();
        try{
            String globalJsonRulesRaw = store.get(STORE_KEY);
            // A missing or empty value means nothing is stored yet, and an empty list is returned.
            if ((globalJsonRulesRaw != null) && !globalJsonRulesRaw.isEmpty()){
                JSONArray globalJsonRules = new JSONArray(globalJsonRulesRaw);
                for (int ruleIndex = 0; ruleIndex < globalJsonRules.length(); ruleIndex++) {
                    JSONObject ruleJson = globalJsonRules.getJSONObject(ruleIndex);
                    models.add(converter.fromJson(ruleJson));
                }
            }
        } catch(JSONException e){
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOAD_STORE_NAME, methodName, String.format("ERROR: Unable to load Network Segments. %s", e));
                AppLogger.getInstance().errorStackTrace(LOAD_STORE_NAME, methodName, e);
            }
        }
        // After a JSONException partway through the array, the segments converted before the bad
        // element are still returned.
        return models;
    }

    @Override
    public void store(Collection<NetworkSegment> models) {
        String methodName = "storeRules";
        try{
            JSONArray globalJsonRules = new JSONArray();
            for(NetworkSegment rule:models){
                globalJsonRules.put(converter.toJson(rule));
            }
            // Written only after every segment has converted, so a JSONException from toJson
            // leaves the stored value as it was.
            store.put(STORE_KEY, globalJsonRules.toString());
        }catch(JSONException e){
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOAD_STORE_NAME, methodName, String.format("ERROR: Unable to store Network Segments. %s", e));
                AppLogger.getInstance().errorStackTrace(LOAD_STORE_NAME, methodName, e);
            }
        }
    }
    
    
}
