package unnamed;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sets the category and the application of each record from a URL lookup. Records of an excluded
 * category are dropped.
 */
public class CategoryPopulator implements EventFilter {
	private static final String CATEGORY = "CategoryPopulator";
	private final CategoryLookup resolver;
	private final Collection<Integer> excludedIds;
	private final AtomicInteger excluded = new AtomicInteger(0);

	public CategoryPopulator(CategoryLookup resolver, Collection<Integer> excludedIds) {
		this.resolver = resolver;
		this.excludedIds = excludedIds;
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		final CategoryLookup.UrlLookupResult result = resolver.lookupUrl(event.getRequest().getUrl());
		final CategoryLookup.CategoryLookupResult primary = result.getCategoryResult();
		if (excludedIds.contains(primary.getCategoryIndex())) {
			excluded.incrementAndGet();
			return false;
		}
		event.getBrowserInfo().setClientAddress(primary);
		event.getMetrics().setCategory(primary.getCategoryName());
		if (result.getApplicationResult() != null) {
			event.getMetrics().setAppSite(result.getApplicationResult().getName());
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
			AppLogger.getInstance().info(CATEGORY, "flush", String.format("%d records of excluded categories dropped", excluded.get()));
		}
		excluded.set(0);
	}
}
