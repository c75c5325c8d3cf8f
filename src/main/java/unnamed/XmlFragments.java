package unnamed;

/**
 * The pieces of a logfiles listing file: one path element holding a logfile element per file, with
 * its log time range and its import times. LogfileXmlHandler reads it back. Times are epoch
 * milliseconds; the text forms beside them are for a human reader only.
 */
public final class XmlFragments {

	private XmlFragments() {
	}

	private static String attr(String name, Object value) {
		String text = value == null ? "" : value.toString();
		return " " + name + "=\"" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"";
	}

	public static String header() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<logfiles>\n";
	}

	public static String footer() {
		return "</logfiles>\n";
	}

	public static String pathOpen(String path, String prefix) {
		return "\t<path" + attr("name", path) + attr("prefix", prefix) + ">\n";
	}

	public static String pathClose() {
		return "\t</path>\n";
	}

	public static String logfileOpen(String name, String path, long bytes, long uncompressedBytes, String status,
			UserAccountStore format, boolean compressed, long modified, String modifiedText) {
		return "\t\t<logfile" + attr("name", name) + attr("path", path) + attr("bytes", bytes)
				+ attr("uncompressedbytes", uncompressedBytes) + attr("status", status)
				+ attr("database", format != null) + attr("compressed", compressed) + attr("modified", modified)
				+ attr("modifiedText", modifiedText) + ">\n";
	}

	public static String logfileClose() {
		return "\t\t</logfile>\n";
	}

	public static String timeRange(long start, String startText, long stop, String stopText) {
		return "\t\t\t<logtime" + attr("start", start) + attr("startText", startText) + attr("stop", stop)
				+ attr("stopText", stopText) + "/>\n";
	}

	public static String importOpen() {
		return "\t\t\t<import>\n";
	}

	public static String importClose() {
		return "\t\t\t</import>\n";
	}

	public static String importTimeRange(long start, String startText, long stop, String stopText, long date, String dateText) {
		return "\t\t\t\t<importtime" + attr("start", start) + attr("startText", startText) + attr("stop", stop)
				+ attr("stopText", stopText) + attr("date", date) + attr("dateText", dateText) + "/>\n";
	}
}
