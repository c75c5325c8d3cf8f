/*
 * Represents one database row: an insertion-ordered map of column names to values, an optional map
 * of column SQL type names, a unique id (-1 by default) and an update flag. Typed reads, JSON
 * conversion and XML-script serialization all work from those maps. toJSONArray uses the type
 * names to decide how each numeric column is emitted. data and types are public, so callers may
 * edit them directly as well as through setValue.
 */
package wc.utils.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.XmlScriptSerializer;

import wc.utils.logging.logging;

public class dbRecord
{

    private static final String CURRENT_CLASS_NAME = "dbRecord";
    private long uniqueId;
    private boolean isUpdate;
    public LinkedHashMap<String, Object> data;
    public HashMap<String, String> types;

    public dbRecord()
    {
        this.uniqueId = -1;
        this.data = new LinkedHashMap<String, Object>();
        this.types = new HashMap<String, String>();
        this.isUpdate = false;
    }

    /**
     * data is copied into a new LinkedHashMap that keeps the source map's iteration order. types
     * is stored as given. A null uniqueId or isUpdate throws NullPointerException on unboxing.
     */
    public dbRecord(Long uniqueId, Boolean isUpdate, Map<String, Object> data, HashMap<String, String> types)
    {
        this.uniqueId = uniqueId;
        this.data = new LinkedHashMap<String, Object>();
        this.data.putAll(data);
        this.isUpdate = isUpdate;
        this.types = types;
    }

    public <T> T getValue(String key, T defaultValue) throws ClassCastException
    {
        // A missing key or a null value yields defaultValue. The cast is unchecked under erasure,
        // so a type mismatch surfaces where the caller uses the result, not here.
        T val = defaultValue;

        Object obj = this.data.get(key);
        if (obj != null)
        {

            val = (T) obj;
        }
        return val;
    }

    public JSONObject toJSON()
    {

        // The names and the values both come from data.keySet() in the same order, so toJSONObject
        // pairs column i with value i. If it throws, an empty object is returned and the error is
        // logged.
        JSONArray colNames = new JSONArray();
        for (String columnName : this.data.keySet())
        {
            colNames.put(columnName);
        }
        JSONObject val = new JSONObject();
        try
        {
            val = this.toJSONArray().toJSONObject(colNames);
        }
        catch (JSONException e)
        {
            if (logging.getInstance().pmedReady()) logging.getInstance().pmed(CURRENT_CLASS_NAME, "toJSON", "ERROR: Unable to convert (" + this.toString() + ") to JSON.");
        }
        return val;
    }

    public JSONArray toJSONArray()
    {

        JSONArray values = new JSONArray();
        for (String key : this.data.keySet())
        {
            String type = this.types.get(key);
            // BIGINT must be tested before INT because "BIGINT" contains "INT". A column typed
            // "BIGINT" gives a long, and "INT" or "TINYINT" gives an int. Columns with any other
            // type or no type go through getValue with "" as default, so null values become "".
            if (type != null && type.contains("BIGINT"))
            {
                values.put(this.getNumberValue(key).longValue());
            }
            else if (type != null && type.contains("INT"))
            {
                values.put(this.getNumberValue(key).intValue());
            }
            else
            {
                values.put(this.getValue(key, ""));
            }
        }

        return values;
    }

    public Number getNumberValue(String key) throws ClassCastException
    {
        // A missing key or null value gives 0. A non-Number value throws ClassCastException.
        Number val = (Number) 0;

        Object obj = this.data.get(key);
        if (obj != null)
        {

            val = (Number) obj;
        }
        return val;
    }

    public ArrayList<String> getColumnNames()
    {
        ArrayList<String> colNames = new ArrayList<String>();
        colNames.addAll(this.data.keySet());
        return colNames;
    }

    public void setValue(String key, Object value)
    {
        this.data.put(key, value);
    }

    public void setValue(String key, Object value, String type)
    {
        this.data.put(key, value);
        // The stored type is what toJSONArray checks for BIGINT or INT.
        this.types.put(key, type);
    }

    public String toXmlScript(String i)
    {
        StringBuffer s = new StringBuffer();
        s.append(i).append("<object class=\"").append(getClass().getName()).append("\">\n");
        // Fields are serialized in the fixed order uniqueId, isUpdate, data, types.
        ArrayList<Object> vals = new ArrayList<Object>();
        vals.add(this.uniqueId);
        vals.add(this.isUpdate);
        vals.add(this.data);
        vals.add(this.types);
        s.append(XmlScriptSerializer.serialize(vals, i));
        s.append(i).append("</object>\n");
        return s.toString();
    }

    /*
     * Accessors and Mutators
     */
    /*
     * Mutators
     */
    public final void uniqueIdSet(Long uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public final void isUpdateSet()
    {
        // Only ever sets the flag to true. No method here clears it.
        this.isUpdate = true;
    }

    /*
     * Accessors
     */
    public final Long uniqueIdGet()
    {
        return this.uniqueId;
    }

    public final boolean isUpdateGet()
    {
        return this.isUpdate;
    }

    @Override
    public final String toString()
    {
        // Shows only the data map, not the id, flag or types.
        return this.data.toString();
    }
}
