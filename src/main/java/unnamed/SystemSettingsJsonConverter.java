package unnamed;

import org.json.JSONObject;

/**
 * The server values a report template can show ("productConfig." keys), all as text.
 */
public class SystemSettingsJsonConverter {

    public JSONObject toJson(ReportSettings settings) {
        JSONObject json = new JSONObject();
        json.put("companyName", nullToEmpty(settings.getTitle()));
        json.put("serverAlias", nullToEmpty(settings.getDescription()));
        json.put("productVersion", nullToEmpty(settings.getFileName()));
        return json;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
