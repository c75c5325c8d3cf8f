package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * First stage of the metric chain: drops log records that have no time or no URL, which no later
 * stage can place.
 */
public class LogPopulator implements EventFilter {
	private static final String CATEGORY = "LogPopulator";
	private final AtomicInteger invalid = new AtomicInteger(0);

	@Override
	public boolean filter(MetricLogRecord event) {
		final String url = event.getRequest().getUrl();
		if (event.getDateTime() == null || url == null || url.isEmpty()) {
			invalid.incrementAndGet();
			return false;
		}
		return true;
	}

	@Override
	public void start() {
		stop();
	}

	@Override
	public void stop() {
		if (AppLogger.getInstance().isInfoEnabled()) {
			AppLogger.getInstance().info(CATEGORY, "flush", String.format("%d records without time or URL dropped", invalid.get()));
		}
		invalid.set(0);
	}
}
