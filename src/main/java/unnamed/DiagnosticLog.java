package unnamed;

/**
 * The diagnostic log of the configuration and bandwidth components; writes through the profiler
 * like {@link AppLogger}.
 */
public class DiagnosticLog extends AppLogger {
	private static final DiagnosticLog INSTANCE = new DiagnosticLog();

	private DiagnosticLog() {
	}

	public static DiagnosticLog getInstance() {
		return INSTANCE;
	}

	public static DiagnosticLog get() {
		return INSTANCE;
	}

	public boolean isReady() {
		return isInfoEnabled();
	}

	public void print(String cls, String method, String msg) {
		info(cls, method, msg);
	}

	public void logWarning(String cls, String method, String msg) {
		warn(cls, method, msg);
	}
}
