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

}
