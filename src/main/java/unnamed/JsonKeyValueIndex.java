/*
 * Keeps an in-memory map from one string field of each added JSON record to another string field
 * of that record, so a foreign key can be turned into its value. Records are added and removed by
 * their key field; the file path handed in is not used in the map.
 */
package unnamed;

import com.google.common.base.Optional;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonKeyValueIndex implements ForeignKeyIndex<JSONObject>{
    private final String keyField;
    private final String valueField;
    /**
     * One entry per key: a later record with the same key value replaces the earlier value.
     */
    private final Map<String, String> values = new HashMap<>();
    
    public JsonKeyValueIndex(String keyField, String valueField){
        this.keyField = keyField;
        this.valueField = valueField;
    }
    @Override
    public List<String> listKeys(int count) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addEntry(Path id, JSONObject record) {
        // Both fields must be present; a record missing either is left out of the index.
        if(record.has(keyField) && record.has(valueField)){
            try{
                // getString can throw JSONException; such a record is then left out rather than
                // failing the caller.
                values.put(record.getString(keyField), record.getString(valueField));
            }catch(JSONException ex){
                //do nothing, this is expected behavour. missing values dont mensa something should be persisted
            }
        }
    }

    @Override
    public Optional<String> findByForeignKey(String fk) {
        // A key that was never added, or was removed, gives Optional.absent().
        return Optional.fromNullable(values.get(fk));
    }

    @Override
    public void removeEntry(Path id, JSONObject data) {
        // Removal only needs the key field, so the value field of the passed record does not have
        // to match what was stored.
        if(data.has(keyField)){
            try{
                values.remove(data.getString(keyField));
            }catch(JSONException ex){
                //do nothing, this is expected behavour. missing values dont mensa something should be persisted
            }
        }
    }
    
}
