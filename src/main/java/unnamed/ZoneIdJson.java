package unnamed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneIdJson implements JsonSerializer2<ZoneId> {

    /**
     * Given a ZoneId, serialize it to a JSONObject
     * @param zid The ZoneId
     * @return A JSONObject containing the serialized data
     *
     * The serialized data will contain the following fields
     * label:   The human readable label
     * value:   The value associated with the label
     * current: The current date and time in the zone
     * offset:  The zone's current offset
     */
    @Override
    public JSONObject toJson(ZoneId zid) throws JSONException {
        // This is a 12-hour clock with an AM/PM marker, so "hh" needs the "a" to be unambiguous.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm:ss a");

        JSONObject result = new JSONObject();
        // The display name follows the default locale, so the label text varies by host while
        // "value" stays the zone id.
        result.put("label", String.format("%s (%s)", zid.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()), zid.getId()));
        result.put("value", zid.getId());
        result.put("current", LocalDateTime.now(zid).format(fmt));
        // The offset is taken at call time, so it follows daylight-saving changes and two calls
        // can differ.
        result.put("offset", zid.getRules().getOffset(Instant.now()));

        return result;
    }

    @Override
    public ZoneId fromJson(JSONObject json) throws JSONException {
        // A missing "value" falls back to the system default zone. An unknown id throws
        // DateTimeException rather than JSONException.
        return json.has("value") ?
                ZoneId.of(json.getString("value")) :
                ZoneId.systemDefault();
    }

    @Override
    public ZoneId fromJsonAt(JSONObject json, long index) throws JSONException {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(ZoneId id, long index) throws JSONException {
        return toJson(id);
    }
}
