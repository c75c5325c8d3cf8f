package wc.utils.logging;

/**
 * The event log: short entries by area (system, array, report, import, list, download) written
 * through the event logger of {@link logging} to eventlog.html in the log directory. Error entries
 * are written at SEVERE and show in red.
 */
public class loggingEvent {
	private static final String SYSTEM = "System";
	private static final String ARRAY = "Array";
	private static final String REPORT = "Report";
	private static final String IMPORT = "Import";
	private static final String LIST = "List";
	private static final String DOWNLOAD = "Download";
	private static final String NO_SOURCE = "-";

	private loggingEvent() {
	}

	public static void system(String msg) {
		logging.getInstance().eventLog(SYSTEM, NO_SOURCE, msg);
	}

	public static void system(String source, String msg) {
		logging.getInstance().eventLog(SYSTEM, source, msg);
	}

	public static void systemError(String msg) {
		logging.getInstance().eventError(SYSTEM, NO_SOURCE, msg);
	}

	public static void systemError(String source, String msg) {
		logging.getInstance().eventError(SYSTEM, source, msg);
	}

	public static void array(String msg) {
		logging.getInstance().eventLog(ARRAY, NO_SOURCE, msg);
	}

	public static void array(String source, String msg) {
		logging.getInstance().eventLog(ARRAY, source, msg);
	}

	public static void arrayError(String source, String msg) {
		logging.getInstance().eventError(ARRAY, source, msg);
	}

	public static void report(String msg) {
		logging.getInstance().eventLog(REPORT, NO_SOURCE, msg);
	}

	public static void report(String jobName, String msg) {
		logging.getInstance().eventLog(REPORT, jobName, msg);
	}

	public static void reportError(String msg) {
		logging.getInstance().eventError(REPORT, NO_SOURCE, msg);
	}

	public static void importData(String msg) {
		logging.getInstance().eventLog(IMPORT, NO_SOURCE, msg);
	}

	public static void importDataError(String msg) {
		logging.getInstance().eventError(IMPORT, NO_SOURCE, msg);
	}

	public static void list(String msg) {
		logging.getInstance().eventLog(LIST, NO_SOURCE, msg);
	}

	public static void listError(String msg) {
		logging.getInstance().eventError(LIST, NO_SOURCE, msg);
	}

	public static void downloadError(String msg) {
		logging.getInstance().eventError(DOWNLOAD, NO_SOURCE, msg);
	}
}
