/*
 * Turns the percent field of a JSON object into a whole-percent label, with HTML-escaped markers
 * for small nonzero values.
 */
package unnamed;

import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class PercentageFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportPercentageFormatter";

    @Override
    public String apply(String unformattedValue) {

        if (unformattedValue != null && !unformattedValue.isEmpty()) {
            String retValue;
            try {
                JSONObject json = new JSONObject(unformattedValue);

                Double percentVal = json.optDouble("percent", 0D);

                // Values strictly between 0 and 1 show as "&lt;1%", and values strictly between -1
                // and 0 as "&lt;-1%". Everything else rounds half up, so 12.5 gives "13%" and a
                // missing percent gives "0%".
                if (percentVal > 0 && percentVal < 1) {
                    retValue = "&lt;1%";

                } else if (percentVal > -1 && percentVal < 0) {
                    retValue = "&lt;-1%";

                } else {
                    retValue = Math.round(percentVal) + "%";
                }

            } catch (JSONException ex) {
                // Text that isn't a JSON object is echoed behind a NOT_JSON: prefix.
                retValue = "NOT_JSON:" + unformattedValue;
            }
            return retValue;
        } else {
            return "";
        }
    }

}
