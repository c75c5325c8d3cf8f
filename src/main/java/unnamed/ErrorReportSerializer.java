package unnamed;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Write-only: both fromJson methods throw UnsupportedOperationException.
 */
public class ErrorReportSerializer implements JsonSerializer2<GaiOperationResult>
{

    @Override
    public GaiOperationResult fromJson(JSONObject json) throws JSONException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject toJson(GaiOperationResult result) throws JSONException
    {
        // The index 1 is arbitrary, because toJsonAt never reads it.
        return this.toJsonAt(result, 1L);
    }

    @Override
    public GaiOperationResult fromJsonAt(JSONObject json, long index) throws JSONException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject toJsonAt(GaiOperationResult result, long index) throws JSONException
    {
        JSONObject buffer = new JSONObject();

        // A successful result yields an empty object with no error_details key.
        if (!result.isSuccess())
        {
            JSONArray errorArr = new JSONArray();
            // The array is attached before it is filled. The object holds the same array, so the
            // later puts still appear in the output.
            buffer.put("error_details", errorArr);

            // result.getFailures maps each error to the GAI datas it affected;
            // each entry becomes an object with the error and an array of ids
            for (Map.Entry failureEntry : result.getFailures().entrySet())
            {
                JSONObject failureElem = new JSONObject();
                failureElem.put("error", failureEntry.getKey());
                JSONArray nameArr = new JSONArray();
                failureElem.put("ids", nameArr);

                // The raw entry is cast here, so every failure value must be a Collection of
                // GaiUser. The ids array holds each data's name.
                for (GaiUser data : (Collection<GaiUser>) failureEntry.getValue())
                {
                    nameArr.put(data.getName());
                }
                errorArr.put(failureElem);

            }
        }
        return buffer;
    }
}
