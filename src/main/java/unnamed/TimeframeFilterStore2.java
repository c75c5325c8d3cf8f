/*
 * Resettable store of TimeframeFilter entries, reached by int id, by name or by Action.
 * createFilter and updateFilter return an int, and findFilter returns one filter for an action.
 */
package unnamed;

import java.util.Collection;

import wc.utils.timeframes.filter.TimeframeFilter;

public interface TimeframeFilterStore2 extends Resettable {
	TimeframeFilter getFilterById(int id);
	Collection<TimeframeFilter> listFilters(TimeframeFilter.Action action);
	int idOf(TimeframeFilter filter);
	void deleteFilter(int id);


	TimeframeFilter getFilterByName(String name);
	int createFilter(TimeframeFilter.Action action, long start, long end, String name);
	int updateFilter(TimeframeFilter.Action action, TimeframeFilter data, String name);
	TimeframeFilter findFilter(TimeframeFilter.Action action);
}
