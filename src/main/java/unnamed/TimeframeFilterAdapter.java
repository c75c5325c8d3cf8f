package unnamed;

import java.util.Collection;

import wc.utils.timeframes.filter.TimeframeFilter;

/**
 * The non-cloud timeframe filters: those of the filter definitions file, through
 * TimeframeFilterManager. Each change is saved to the file.
 */
public class TimeframeFilterAdapter implements TimeframeFilterStore2 {

	private final TimeframeFilterFactory factory = new TimeframeFilterFactory(this);

	private static TimeframeFilterManager manager() {
		return TimeframeFilterManager.getInstance();
	}

	@Override
	public void reset() {
		manager().loadDefinitions();
	}

	@Override
	public TimeframeFilter getFilterById(int id) {
		return manager().getFilter(id);
	}

	@Override
	public Collection<TimeframeFilter> listFilters(TimeframeFilter.Action action) {
		return manager().filtersOfType(action);
	}

	/**
	 * Stores the filter, giving it a uid when it has none, and returns the uid.
	 */
	@Override
	public int idOf(TimeframeFilter filter) {
		final int uid = manager().addFilter(filter);
		manager().saveDefinitions();
		return uid;
	}

	@Override
	public void deleteFilter(int id) {
		manager().removeFilter(id);
		manager().saveDefinitions();
	}

	@Override
	public TimeframeFilter getFilterByName(String name) {
		return manager().findReportConfiguration(name);
	}

	@Override
	public int createFilter(TimeframeFilter.Action action, long start, long end, String name) {
		return factory.createRangeFilterUid(action, start, end, name);
	}

	@Override
	public int updateFilter(TimeframeFilter.Action action, TimeframeFilter data, String name) {
		return factory.getOrCreateFilterUid(action, data, name);
	}

	@Override
	public TimeframeFilter findFilter(TimeframeFilter.Action action) {
		return manager().getDefaultFilter(action);
	}
}
