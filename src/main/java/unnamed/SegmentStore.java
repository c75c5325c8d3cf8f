package unnamed;

import java.util.Collection;

/**
 * Loads and stores a whole set of segment rules.
 */
public interface SegmentStore<T> {

	Collection<T> load();

	void store(Collection<T> models);
}
