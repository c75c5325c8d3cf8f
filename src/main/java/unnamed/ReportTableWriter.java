package unnamed;

/**
 * A customer's report storage: its folders, their disk usage, their removal and the names of
 * the report files written there.
 */
public interface ReportTableWriter {

	long countRows();

	String getPrimaryText();
	String getSecondaryText();
	String getTertiaryText();

	String getSummary();

	void flush();

	String renderSummary(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText);
	String renderReport(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText);


	// The callers name the customer's storage folders and files in other forms.
	default String getLogDirectory() { return getSecondaryText(); }

	default String getOutputDirectory() { return getTertiaryText(); }

	default String getTempDirectory() { return getSummary(); }

	default long getUsedBytes() { return countRows(); }

	default long getStorageBytes() { return countRows(); }

	default void clear() { flush(); }

	default String buildWorkFileName(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText) {
		return renderReport(requestData, filename, tableName, durationText, gaiUser, productConfigState, b, separatorText, timeframeText);
	}

	default String buildDeliveryFileName(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText) {
		return renderSummary(requestData, filename, tableName, durationText, gaiUser, productConfigState, b, separatorText, timeframeText);
	}
}
