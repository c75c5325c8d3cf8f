/*
 * Holds rule entries pushed in through an AddableListLoader, indexed by their domain field, so
 * lookupEntries returns every entry for one domain in insertion order. It reports itself as always
 * loaded. initialize asks for data and makes the loader's completion signal empty the store.
 * createLoader hands back the loader even though supportsLoader says false.
 */
package unnamed;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;

public class DomainPatternStore extends AbstractWavecrestList {
    private final ListMultimap<String, ListEntry<?>> entriesByDomain = ArrayListMultimap.create();
    private final AddableListLoader listLoader;

    public DomainPatternStore(ListStatus status, AddableListLoader loader) {
        super(status);
        this.listLoader = loader;
    }

    @Override
    public ListLoader createLoader() {
        return listLoader;
    }

    @Override
    public boolean supportsLoader() {
        return false;
    }

    public void clearEntries() {
        entriesByDomain.clear();
    }

    @Override
    public void release() {
        clearEntries();
        fallback.set(null);
    }

    @Override
    public LoadResult initialize(ListConfig config) throws Exception {
        listLoader.setCompletionListener(this::clearEntries);
        return LoadResult.READY_NEED_DATA;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public void addEntry(ListEntry<?> entry) {
        // The multimap keeps duplicates, so adding two entries with the same domain stores both
        // under that key.
        this.entriesByDomain.put(entry.getString(RuleField.DOMAIN.prefix()), entry);
    }

    @Override
    public long getEntryCount() {
        return entriesByDomain.size();
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public Collection<ListEntry<?>> lookupEntries(String domain) {
        // Guava returns a live list here, which is empty rather than null for an unknown domain.
        return entriesByDomain.get(domain);
    }
}
