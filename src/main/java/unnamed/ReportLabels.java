package unnamed;

import wc.reporter.reports.components.ReportLabel;

/**
 * Column labels of the audit detail tables, from the global strings of the reports
 * (propsGlobalStrings), with their English text when the strings lack them.
 */
public final class ReportLabels {

	private static final String GLOBAL_STRINGS = "propsGlobalStrings";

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
	 * The label made safe to put into the HTML of a report.
	 */
	public static String format(String label) {
		return label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
