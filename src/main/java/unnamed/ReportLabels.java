package unnamed;

import wc.reporter.reports.components.ReportLabel;

/**
 * Column labels of the audit detail tables, from the global strings of the reports
 * (propsGlobalStrings), with their English text when the strings lack them.
 */
public final class ReportLabels {

	private static final String GLOBAL_STRINGS = "propsGlobalStrings";

	/** The labels of the kinds of id, indexed by the ordinal of ReportRequest.IdType. */
	public static final String[] DEFAULT_VERSION = java.util.Arrays.stream(ReportRequest.IdType.values()).map(ReportRequest.IdType::getLabel).toArray(String[]::new);

	/** An empty id list reports on all ids. */
	public static final String idWildcard = "Leave empty for all IDs";

	private ReportLabels() {
	}

	private static String label(String english, String key) {
		return ReportUtilities.resolveLabel(new ReportLabel(english, key, GLOBAL_STRINGS));
	}

	public static String webPagesLabel() {
		return label("Web Pages", "global.webPages");
	}

	public static String categoryClassificationLabel() {
		return label("Category / Classification", "global.categoryClassification");
	}

	public static String statusOfAllVisitsLabel() {
		return label("Status of All Visits", "global.statusOfAllVisits");
	}

	/**
	 * The choices of the hits-or-visits setting, indexed by its value: 0 (false) all hits, 1 (true)
	 * visits only.
	 */
	public static String[] getHitsOrVisitsChoices() {
		return new String[] { label("All Hits", "global.allHits"), label("Visits Only", "global.visitsOnly") };
	}

	public static String getHitsOrVisitsChoice(int index) {
		return getHitsOrVisitsChoices()[index];
	}

	public static String getThresholdingChoice() {
		return label("Thresholding On", "global.thresholdingOn");
	}

	public static String getAlternateThresholdingChoice() {
		return label("Thresholding Off", "global.thresholdingOff");
	}

	/**
	 * The label made safe to put into the HTML of a report.
	 */
	public static String format(String label) {
		return label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
