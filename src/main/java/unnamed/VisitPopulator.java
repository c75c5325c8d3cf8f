package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which hits are visits: a hit that every visit filter accepts, in order, is marked a
 * visit and the filters are told of it. Every hit goes on; the visit mark is all that changes.
 */
public class VisitPopulator implements EventFilter {

	private final List<VisitFilter> filters = new ArrayList<>();

	private VisitPopulator() {
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		for (VisitFilter filter : filters) {
			if (!filter.filter(event)) {
				return true;
			}
		}
		event.getMetrics().setVisit(true);
		filters.forEach(filter -> filter.onVisit(event));
		return true;
	}

	@Override
	public void start() {
		filters.forEach(VisitFilter::start);
	}

	@Override
	public void stop() {
		filters.forEach(VisitFilter::stop);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final VisitPopulator populator = new VisitPopulator();

		private Builder() {
		}

		public Builder add(VisitFilter filter) {
			populator.filters.add(filter);
			return this;
		}

		public VisitPopulator build() {
			return populator;
		}
	}
}
