package unnamed;

import java.net.URI;

/**
 * Sets the supplemental category of each record, found by the supplemental categorizer from the
 * URL's path and the whole URL.
 */
public class ParserPopulator implements EventFilter {

	private final PluginView categories = new NonCloudPluginsProvider(PluginRegistry.getInstance());

	@Override
	public boolean filter(MetricLogRecord event) {
		final String url = event.getRequest().getUrl();
		if (url == null || url.isEmpty()) {
			return true;
		}
		String path;
		try {
			path = URI.create(url).getRawPath();
		} catch (IllegalArgumentException e) {
			path = null;
		}
		final Integer index = SupplementalCategorizer.getInstance().categorize(path == null ? "" : path, url, false);
		if (index != null) {
			final CategoryData data = categories.getCategoryAt(index);
			if (data != null) {
				event.getBrowserInfo().setServerAddress(new CategoryLookup.CategoryLookupResult(data, null));
				event.getMetrics().setSupplementalCategory(data.getName());
			}
		}
		return true;
	}
}
