package unnamed;

/**
 * Fixed values of the report settings: the default report language, the visit filter switch
 * values, the report file name layouts and the marker of group entries in report buckets.
 */
public final class ReportConstants {

	/**
	 * Time ranges longer than one day are charted per day, shorter ones per hour.
	 */
	public static final long DAY_GROUPING_THRESHOLD = 24L * 60 * 60 * 1000;

	/**
	 * The file name layouts, in the order of the stored filenameFormatIndex.
	 */
	private static final String[] FILENAME_FORMATS = {
			"Name_Report.ext",
			"Report_Name.ext",
			"Name_Report_Timestamp.ext",
			"Report_Name_Timestamp.ext",
			"Timestamp_Name_Report.ext",
			"Timestamp_Report_Name.ext",
			"Name_Report_Timestamp_Id.ext",
			"Report_Name_Timestamp_Id.ext",
			"Timestamp_Id_Name_Report.ext",
			"Timestamp_Id_Report_Name.ext" };

	private ReportConstants() {
	}

	public static String getDefaultLanguage() {
		return "en";
	}

	public static String enabledValue() {
		return "true";
	}

	public static String disabledValue() {
		return "false";
	}

	public static String[] getFilenameFormats() {
		return FILENAME_FORMATS.clone();
	}

	/**
	 * An index outside the layouts gives the first one.
	 */
	public static String getFilenameFormat(int index) {
		return index >= 0 && index < FILENAME_FORMATS.length ? FILENAME_FORMATS[index] : FILENAME_FORMATS[0];
	}

	public static String groupIdMarker() {
		return "__group__";
	}
}
