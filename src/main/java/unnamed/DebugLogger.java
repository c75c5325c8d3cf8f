package unnamed;

/**
 * The start-up and service debug log; writes through the profiler like {@link AppLogger}.
 */
public class DebugLogger extends AppLogger {
	private static final DebugLogger INSTANCE = new DebugLogger();

	private DebugLogger() {
	}

	public static DebugLogger getInstance() {
		return INSTANCE;
	}
}
