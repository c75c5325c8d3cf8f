package unnamed;

import org.json.JSONObject;

/**
 * The request values a report template can show ("requestInfo." keys), all as text; lists are
 * comma separated.
 */
public class ReportDefinitionJsonConverter {

    public JSONObject toJson(ReportOptions options) {
        JSONObject json = new JSONObject();
        json.put("creator", nullToEmpty(options.getFooter()));
        json.put("dataConfigurationAlias", nullToEmpty(options.getSubtitle()));
        json.put("networkSegment", String.join(", ", options.getSuppressedFields()));
        json.put("hitsvisits", options.getShowTotals().orElse(false) ? "Visits" : "Hits");
        json.put("selectedGroups", String.join(", ", options.getMetrics()));
        json.put("selectedUsers", String.join(", ", options.getDimensions()));
        json.put("selectedUrls", String.join(", ", options.getSortFields()));
        json.put("selectedCategories", String.join(", ", options.getHiddenFilters()));
        json.put("timeframe", nullToEmpty(options.getReportName()));
        json.put("startTime", ReportDateFormatter.formatDateTime(options.getStartDate().toLocalDateTime()));
        json.put("stopTime", ReportDateFormatter.formatDateTime(options.getEndDate().toLocalDateTime()));
        json.put("timeframeFilter", "");
        return json;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
