package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntPair layout: first is the update schedule (-1 off, -2 hourly, otherwise the hour from
 * AutomaticUpdateTime.convertTime). Second is the automaticupdateconfirmationemail value.
 */
public class AutomaticUpdateSerializer implements JsonSerializer2<IntPair>
{

    @Override
    public IntPair fromJson(JSONObject json) throws JSONException
    {
        IntPair updateData = new IntPair();

        if (json.has("automaticupdate") && json.getBoolean("automaticupdate"))
        {
            // Only frequency "hour" means a fixed time of day. Any other frequency, or none,
            // selects hourly updates (-2).
            if (json.has("frequency") && json.getString("frequency").equals("hour"))
            {
                // an update hour was requested; use the given time of day
                if (json.has("automaticupdatehour") && json.has("automaticupdateampm"))
                {
                    updateData.setFirst(Integer.valueOf(AutomaticUpdateTime.convertTime(json.getString("automaticupdatehour"),
                            json.getString("automaticupdateampm"))));
                } else
                {

                    //we will default to 12:00am.
                    updateData.setFirst(0);
                }
            }
            else 
            {
                //no update hour was requested, so we want to
                //enable hourly updates.
                updateData.setFirst(-2);
            }
        } else
        {
            //the client didn't have the update enabled, so we want to
            //turn off all updates
            updateData.setFirst(-1);
        }

        // Without this key, second keeps whatever a new IntPair holds.
        if (json.has("automaticupdateconfirmationemail"))
        {
            updateData.setSecond(json.getInt("automaticupdateconfirmationemail"));
        }
        return updateData;
    }

    @Override
    public JSONObject toJson(IntPair value) throws JSONException
    {
        JSONObject automaticHash = new JSONObject();

        AutomaticUpdateTime updateTime = new AutomaticUpdateTime();

        // -1 means updates are off, -2 means hourly updates
        automaticHash.put("automaticupdate", value.getFirst() != -1);
        automaticHash.put("automatichourlyupdate", value.getFirst() == -2);

        // setValue also receives -1 and -2, so automaticupdatehour and automaticupdateampm are
        // written even when updates are off or hourly. Readers must check the two flags first.
        updateTime.setValue(value.getFirst());

        automaticHash.put("automaticupdatehour", updateTime.hour);
        automaticHash.put("automaticupdateampm", updateTime.ampm);

        automaticHash.put("automaticupdateconfirmationemail", value.getSecond());

        return automaticHash;
    }

    /**
     * The index is ignored.
     */
    @Override
    public IntPair fromJsonAt(JSONObject json, long index) throws JSONException
    {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(IntPair value, long index) throws JSONException
    {
        return toJson(value);
    }

}
