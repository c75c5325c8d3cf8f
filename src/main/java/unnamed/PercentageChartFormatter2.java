/*
 * Renders an HTML bar showing a value's share of the highest value. The input is a JSON object
 * with value, highest and an optional style, and the bar is labelled with the PercentageFormatter2
 * text for the same JSON, which reads its percent field.
 */
package unnamed;

import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class PercentageChartFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportPercentageChartFormatter";

    private final PercentageFormatter2 percentageFormatter = new PercentageFormatter2();

    @Override
    public String apply(String unformattedValue) {

        if (unformattedValue != null && !unformattedValue.isEmpty()) {
            String retValue;
            try {
                JSONObject json = new JSONObject(unformattedValue);

                // Missing or non-numeric keys count as 0, and a zero value or highest gives an
                // empty string, which also rules out division by zero.
                Double value = json.optDouble("value", 0D);
                Double highest = json.optDouble("highest", 0D);

                if (highest == 0 || value == 0) {
                    return "";
                }
                // The width scales the share to 85 percent of the container. For example, value 50
                // and highest 200 give 25, scaled to 21.25 and cast down to 21%.
                double outputWidth = ((value * 100) / highest) * 85 / 100;
                
                StringBuilder builder = new StringBuilder();
                // The style string is appended directly after "graph", so the default produces the
                // class graphInfo.
                builder.append("<div class=\"floatcontainer\">")
                        .append("<div class=\"graph")
                        .append(json.optString("style", "Info"))
                        .append("\" style=\"width:")
                        .append((int)outputWidth)
                        .append("%\">&nbsp;</div>")
                        .append("<div class=\"graphLabel\">")
                        .append(percentageFormatter.apply(unformattedValue))
                        .append("</div></div>");

                retValue = builder.toString();

            } catch (JSONException ex) {
                // Input that isn't a JSON object comes back behind a NOT_JSON: prefix instead of
                // throwing.
                retValue = "NOT_JSON:" + unformattedValue;
            }
            return retValue;
        } else {
            return "";
        }
    }

}
