package unnamed;

public interface ReportRenderer {
	/**
	 * 0x40000000 is bit 30, the highest int bit below the sign bit.
	 */
	int HIGH_BIT_FLAG = 0x40000000;

	long countRows();

	class SizeTable {
		/**
		 * Maps 3, 6, 12 and 24 to 10, 21, 42 and 84. Every other level, including 0, returns 10.
		 */
		public int lookupSize(int nLevel) {
			switch (nLevel) {
				case 3: return 10;
				case 6: return 21;
				case 12: return 42;
				case 24: return 84;
				default:
					break;
			} return 10;
		}
	}

	/**
	 * Interface field, so it is implicitly public static final and shared by all implementations.
	 */
	SizeTable sizeTable = new SizeTable();

	String getPrimaryText();
	String getSecondaryText();
	String getTertiaryText();

	String getSummary();

	void flush();

	String renderSummary(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText);
	String renderReport(ReportRequest requestData, String filename, String tableName, String durationText, GaiUser gaiUser, ProductConfigState productConfigState, boolean b, String separatorText, String timeframeText);

}
