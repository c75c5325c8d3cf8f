/*
 * Collects JSON records by id for iteration or reading; the count records how many puts were made,
 * not how many distinct ids are held.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonResultSet implements Iterable<Map.Entry<String,JSONObject>>{
    private final Map<String,JSONObject> entries = new HashMap<>();
    private int count = 0;

    @Override
    public Iterator<Map.Entry<String,JSONObject>> iterator() {
        return entries.entrySet().iterator();
    }
    
    public void put(String key, JSONObject value){
        entries.put(key, value);
        // Counts every call, so putting "a" twice leaves one entry but a count of 2.
        ++count;
    }
    
    public Collection<JSONObject> values(){
        // A read-only view backed by the map, so later puts show through it.
        return Collections.unmodifiableCollection(entries.values());
    }
    
    public int getCount(){
        return count;
    }
    
}
