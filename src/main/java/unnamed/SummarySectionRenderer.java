package unnamed;

import org.json.JSONObject;

import wc.reporter.reports.components.ReportKeyValueSection;

/**
 * Constructs the summary statistics section from stats in the provided aggregation 
 * response.
 *
 */
public class SummarySectionRenderer extends ReportKeyValueRenderer {

	public static final String SUMMARY_KEY = "section.summary";
	private final ReportRenderContext context;
	private final ReportOptions queryFlags;

	/**
	 * Constructs a renderer for the summary statistics section.
	 * 
	 * @param section The summary statistics Section.
	 * @param settings The configuration.
	 * @param context The context of the layout.
	 */
	public SummarySectionRenderer(ReportKeyValueSection section, ReportConfig settings, ReportRenderContext context) {
		super(section, settings, context);
		this.context = context;
		queryFlags = settings.getOptions();
	}

	/**
	 * Returns only the substitution token, for example "$section.summary$". The filled section
	 * comes from renderSummary.
	 */
	@Override
	public String render(JSONObject aggregationResult) {
		//Render key token for substitution.
		return String.format("$%s$", SUMMARY_KEY);
	}

	/**
	 * Copies response statistics into the inherited values map. Absent scalar fields become empty
	 * strings via optString. A nested visit aggregation that is present but not an object throws
	 * JSONException.
	 */
	private void putStats(JSONObject data) {
		values.put("query.time", data.optString("took"));
		values.put("query.timed_out", data.optString("timed_out"));
		if (data.has("_shards")) {
			JSONObject shards = data.optJSONObject("_shards");
			if (shards != null) {
				values.put("query.shards.total", shards.optString("total"));
				values.put("query.shards.successful", shards.optString("successful"));
				values.put("query.shards.skipped", shards.optString("skipped"));
				values.put("query.shards.failes", shards.optString("failed"));
			}
		}
		if (data.has("hits")) {
			JSONObject hits = data.optJSONObject("hits");

			// Hit totals are recorded only when showTotals is absent or false. With showSubtotals
			// set, they are recorded as denied hits.
			if (hits != null && (!queryFlags.getShowTotals().isPresent() || !queryFlags.getShowTotals().get())) {
				if (queryFlags.getShowSubtotals().isPresent() && queryFlags.getShowSubtotals().get()) {
					values.put("results.totalDeniedHits", hits.optString("total"));
				} else {
					values.put("results.totalHits", hits.optString("total"));
				}
			}
		}

		if (data.has("aggregations")) {
			JSONObject aggs = data.optJSONObject("aggregations");
			if (aggs != null) {
				JSONObject totalBytes = aggs.optJSONObject("totalbytes");
				if (totalBytes != null) {
					values.put("results.totalBytes", totalBytes.optString("value"));

				}
				JSONObject totalVisits = aggs.optJSONObject("totalvisits");
				if (totalVisits != null) {
					String visitKey = "results.totalVisits";
					// With showSubtotals set, the visit count is recorded as denied visits.
					if (queryFlags.getShowSubtotals().isPresent() && queryFlags.getShowSubtotals().get()) {
						visitKey = "results.totalDeniedVisits";
					}
					values.put(visitKey, totalVisits.optString("doc_count"));
					// A nested denied-visits aggregation overwrites the denied-visit value written
					// just above.
					if (totalVisits.has("totaldeniedvisits")) {
						JSONObject denied = totalVisits.getJSONObject("totaldeniedvisits");
						values.put("results.totalDeniedVisits", denied.optString("doc_count"));
					}
					if (totalVisits.has("uniqueids")) {
						JSONObject uniqueIds = totalVisits.getJSONObject("uniqueids");
						values.put("results.totalIds", uniqueIds.optString("value"));
					}
				}
				// This runs after the hits block, so a totaldeniedhits aggregation overrides the
				// denied-hit value taken from hits.total.
				if (!queryFlags.getShowTotals().isPresent() || !queryFlags.getShowTotals().get()) {
					JSONObject deniedHits = aggs.optJSONObject("totaldeniedhits");
					if (deniedHits != null) {
						values.put("results.totalDeniedHits", deniedHits.optString("doc_count"));
					}
				}
			}
		}

	}

	/**
	 * Updates values and renders a key value section with the associated definition.
	 * 
	 * @param data The result of the key value aggregate query.
	 * @return The built section.
	 */
	public String renderSummary(JSONObject data) {
		//STore stats on this section using the aggregations response
		this.putStats(data);
		// Stats must be stored before rendering so that the template can read them from values.
		return super.render(data);
	}

}
