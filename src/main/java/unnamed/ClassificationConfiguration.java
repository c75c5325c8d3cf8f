/*
 * Holds a named mapping from integer ids to positions in a ClassificationIndexes set; the map
 * stores only indexes, and the classification objects live in the set. putClassification stores
 * the index a classification reports about itself. getClassification turns that index back into an
 * object through the set. For unmapped ids it falls back to the default configuration from
 * classificationManager, or to NEUTRAL when this configuration is itself named "Default". toJson
 * writes the name and the raw id-to-index map, and fromJson rebuilds a configuration against a set
 * the caller supplies.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.utils.logging.logging;

/**
 * Maps an id to an index into its ClassificationIndexes set, resolving the index on lookup.
 */
public class ClassificationConfiguration {
    private static final String COMPONENT_NAME = "classificationConfiguration";

    private String name;
    /**
     * Public, so entries can be written directly without going through putClassification; values
     * must be valid indexes into set.
     */
    public Map<Integer, Integer> classificationMap;
    public ClassificationIndexes set;

    public ClassificationConfiguration(String name, ClassificationIndexes set) {
        this.name = name;
        this.set = set;
        this.classificationMap = new HashMap<>();
    }

    public String getName() {
        return this.name;
    }

    public void putClassification(Integer id, classification classification) {
        this.classificationMap.put(id, classification.classificationIndexGet());
    }

    public classification getClassification(Integer id) {
        Integer classificationId = this.classificationMap.get(id);
        // Mapped ids resolve through the set; unmapped ids in a configuration named "Default" give
        // NEUTRAL; any other unmapped id is delegated to the manager's default configuration.
        classification classification = null == classificationId ? name.equals("Default") ? ClassificationIndexes.NEUTRAL : classificationManager.getInstance().getDefaultConfig().getClassification(id) : this.set.getByIndex(classificationId.intValue());
        // A null from either source becomes NEUTRAL, so this method never returns null.
        return null == classification ? ClassificationIndexes.NEUTRAL : classification;
    }

    public ClassificationIndexes getSet() {
        return this.set;
    }

    /**
     * The argument is used directly as an index into the set, not looked up in classificationMap;
     * only IllegalArgumentException from getByIndex is turned into NEUTRAL.
     */
    public classification getClassificationOrDefault(int id) {
        try{
            return this.set.getByIndex(id);
        } catch(IllegalArgumentException e){
            return ClassificationIndexes.NEUTRAL;
        }
    }

    public boolean isCustomized() {
        return false;
    }


    /**
     * True only when the id had a mapping; removing an unmapped id changes nothing.
     */
    public boolean removeClassification(int id) {
        return (null != this.classificationMap.remove(id));
    }

    public Iterator<Map.Entry<Integer, Integer>> entryIterator() {
        return this.classificationMap.entrySet().iterator();
    }

    /**
     * Creates a deep copy of an ClassificationConfiguration.
     * 
     * @return A ClassificationConfiguration copy.
     */
    public ClassificationConfiguration copy() {

        ClassificationIndexes set = this.set.copy();

        ClassificationConfiguration copy = new ClassificationConfiguration(this.name, set);

        // Keys and values are immutable Integers, so copying the entries yields a map independent
        // of the original.
        for(Map.Entry<Integer, Integer> entry : this.classificationMap.entrySet()) {
            copy.classificationMap.put(entry.getKey(), entry.getValue());
        }

        return copy;

    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(128);
        b.append(this.name).append(":").append(this.set);
        return b.toString();
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            // The map is written as a nested JSON object whose keys become strings, e.g. {5=2}
            // becomes {"5":2}, which is why fromJson parses keys back with Integer.valueOf.
            json.put("classificationMap", this.classificationMap);
        } catch(JSONException e) {
            // On failure the returned text holds only the fields put before the exception.
            if(logging.getInstance().perrReady())
                logging.getInstance().perr(COMPONENT_NAME, "toJson", "ERROR:(" + e + ")");
        }
        
        return json.toString();
    }

    /**
     * The set must be the one the serialized indexes refer to, since every stored index is
     * resolved through it.
     */
    public static ClassificationConfiguration fromJson(String input, ClassificationIndexes set) {
        try {
            JSONObject json = new JSONObject(input);
            String name = json.getString("name");
            
            ClassificationConfiguration result = new ClassificationConfiguration(name, set);

            JSONObject map = json.getJSONObject("classificationMap");
            Iterator<String> keys = map.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                // toJson writes the values as numbers; their text is read.
                String value = String.valueOf(map.get(key));
                // Example: entry "5":2 calls putClassification(5, set.getByIndex(2)), which stores
                // that object's own classificationIndexGet() value under id 5.
                result.putClassification(Integer.valueOf(key), set.getByIndex(Integer.valueOf(value)));
            }
            
            return result;
        } catch(JSONException e) {
            if(logging.getInstance().perrReady())
                logging.getInstance().perr(COMPONENT_NAME, "toJson", "ERROR:(" + e + ")");
            // The fallback has an empty map, so every lookup on it goes to the manager's default
            // configuration.
            return new ClassificationConfiguration("ERROR", ClassificationIndexes.LOCALIZED_DEFAULTS);
        }
        
    }

}
