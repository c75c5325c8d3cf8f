package unnamed;

import java.util.Collection;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Provides the basis for String/Entry lists.
 */
public abstract class AbstractWavecrestList implements WavecrestList {
    private static final String logName = "AbstractWavecrestList";

    /**
     * The fields defined by a WebRule's record.
     */
    public enum RuleField {
        DOMAIN,
        MATCHTYPE,
        PATH,
        QUERY,
        CATEGORYINDEX,
        PRIORITY,
        DATE,
        TAGINDEX;

        /**
         * Two-letter JSON key, for example DOMAIN gives "DO" and CATEGORYINDEX gives "CA". New
         * constants must not share their first two letters with an existing one, or their keys
         * collide.
         */
        public String prefix() {
            return name().substring(0, 2);
        }
    }

    /**
     * Result of initializing a list.
     */
    public enum LoadResult {
        READY,
        READY_NEED_DATA,
        ERROR
    }

    /**
     * Reference to a fallback list, if needed.
     */
    public final AtomicReference<WavecrestList> fallback = new AtomicReference<>(null);
    public final JsonRecord defaultEntry;
    private ListConfig config;
    private final ListStatus status;

    /**
     * The default entry has domain ".", rank 0, category index 0 and priority 1.
     */
    public AbstractWavecrestList(ListStatus processState) {
        // The default entry returned when nothing else matches
        JSONObject defaultObj = new JSONObject();
        defaultObj.put(RuleField.DOMAIN.prefix(), ".");
        defaultObj.put("rank", 0);
        defaultObj.put(RuleField.CATEGORYINDEX.prefix(), 0);
        defaultObj.put(RuleField.PRIORITY.prefix(), 1);
        defaultEntry = new JsonRecord(defaultObj);

        status = processState;
    }

    @Override
    public final void setFallback(WavecrestList fallback) {
        this.fallback.set(fallback);
    }

    @Override
    public final void clearFallback() {
        this.fallback.set(null);
    }

    public ListLoader createLoader() {
        return new WarFileListLoader();
    }

    public boolean supportsLoader() {
        return true;
    }

    @Override
    public final void load(ListConfig config) {
        // LOADING makes lookups return the default entry until onComplete promotes the state to
        // READY.
        status.setState(ListStatus.ListState.LOADING); // Our state for serving queries
        this.config = config;

        LoadResult loadResult = LoadResult.ERROR;
        try {
            loadResult = initialize(config);
        } catch (Exception ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().logError(logName, "init", ex);
            }
            status.setState(ListStatus.ListState.ERROR);
            status.addError(ex);
            return;
        }

        // Only READY_NEED_DATA runs the loader. READY and ERROR go straight to onComplete, which
        // turns LOADING into READY.
        if (loadResult == LoadResult.READY_NEED_DATA) {
            loadData();
        } else {
            onComplete();
        }
    }

    private void loadData() {
        ListLoader loader = createLoader();
        if (supportsLoader()) {
            // Following the TagIterable contract, the loader runs only when isEmpty() returns
            // true. Otherwise the state becomes ERROR_NOT_FOUND.
            if (config.getEntries().isEmpty()) {
                if (loader.load(config.getEntries(), this::parseRule, this::handleError,
                        this::onComplete) == ListLoader.LoadStatus.ERROR) {
                    // Setting ERROR here replaces a READY that onComplete may already have set.
                    status.setState(ListStatus.ListState.ERROR);
                }
            } else {
                // The entries can't be loaded, so don't stay in the loading state
                status.setState(ListStatus.ListState.ERROR_NOT_FOUND);
            }
        } else {
            // Use the loader without config entries
            if (loader.load(null, this::parseRule, this::handleError,
                    this::onComplete) == ListLoader.LoadStatus.ERROR) {
                status.setState(ListStatus.ListState.ERROR);
            }
        }
    }

    /**
     * Keys are the ranks from collectRanked. The returned map is never empty: it falls back to the
     * default entry at key 0 when the list is not READY, not loaded, or found nothing.
     */
    @Override
    public final NavigableMap<Integer, ListEntry<?>> lookup(String key) {
        // Build our results TreeMap
        NavigableMap<Integer, ListEntry<?>> allEntries = new TreeMap<>();

        // Is the list in ready state for queries?
        if (status.getState() != ListStatus.ListState.READY) {
            // Return the default if not ready.
            allEntries.put(0, defaultEntry);
            return allEntries;
        }

        if (!isLoaded()) {
            // Return the default if not ready.
            allEntries.put(0, defaultEntry);
            return allEntries;
        }

        allEntries.putAll(WebRuleUtils.collectRanked(key, this::lookupEntries, config));

        // Look in next list if not set to null.
        WavecrestList next = fallback.get();
        if (next != null) {
            // putAll lets a fallback entry replace an entry of this list that has the same key.
            allEntries.putAll(next.lookup(key));
        }

        // If we didn't find a matching entry, use the default entry.
        if (allEntries.isEmpty()) {
            allEntries.put(0, defaultEntry);
        }

        // Descending view, so the highest key comes first.
        return allEntries.descendingMap();
    }

    @Override
    public final ListEntry<?> firstMatch(String key) {
        // firstEntry() is never null, because lookup always returns at least the default entry.
        return lookup(key).firstEntry().getValue();
    }

    // Entry Specific Things

    /**
     * Given an input config, this sets up
     * this wavecrest list to support the lookup.
     *
     * @return the result of the initialization
     */
    public abstract LoadResult initialize(ListConfig config) throws Exception;

    /**
     * Whatever we need to do to release internal data structures.
     */
    public abstract void release();

    /**
     * Add a new entry to this list.
     *
     * @param entry the entry to add
     */
    public abstract void addEntry(ListEntry<?> entry);

    /**
     * Get the count of entries left at the end of loading
     *
     * @return long count of all entries added
     */
    public abstract long getEntryCount();

    /**
     * So we can tell if an incoming list implementation is ready for queries
     *
     * @return true if the list is loaded and is ready for queries, false otherwise
     */
    public abstract boolean isLoaded();

    /**
     * Looks up any entries associated with this key.
     *
     * @param key the key to lookup
     * @return a list of all entries matching this key
     */
    public abstract Collection<ListEntry<?>> lookupEntries(String key);

    /**
     * Get the priority for this implementation.
     */
    public abstract int getPriority();

    // Generic WarFile, Rule Loading system

    private ListLoader.ResultAction parseRule(String date, String line) {
        // Ignore blank lines
        if (line.isEmpty()) {
            return ListLoader.ResultAction.CONTINUE;
        }

        // The line is the url, the category index and an optional tag index, split by a separator
        int firstPipe = line.indexOf(StringUtils.startOfText);
        // The line must contain the separator. With indexOf returning -1, substring throws.
        String dbUrl = line.substring(0, firstPipe);
        UrlParser.ParsedUrl url = UrlParser.parse(dbUrl);

        // For matching
        String dbDomain = url.getBase();

        // Checking for .* or *.
        boolean hasWild = dbDomain.startsWith("*.");
        // Both flags are taken from the untrimmed domain, before either prefix or suffix is cut.
        boolean hasDotStar = dbDomain.endsWith(".*");
        if (hasWild) {
            dbDomain = dbDomain.substring(2);
        }

        if (hasDotStar) {
            // Only the '*' is removed, so "*.ex.com.*" becomes "ex.com." with match type ANY.
            dbDomain = dbDomain.substring(0, dbDomain.length() - 1);
        }

        // Category index and optional indices for tag lookup
        Integer catIdx = null;
        Integer tagIsIndex = null;

        int secondPipe = line.indexOf(StringUtils.startOfText, firstPipe + 1);
        if (secondPipe != -1) {
            // A field that is not numeric makes parseInt throw, and this method does not catch it.
            catIdx = Integer.parseInt(line.substring(firstPipe + 1, secondPipe));
            tagIsIndex = Integer.parseInt(line.substring(secondPipe + 1));
        } else {
            catIdx = Integer.parseInt(line.substring(firstPipe + 1));
        }

        JSONObject robj = new JSONObject();
        robj.put(RuleField.CATEGORYINDEX.prefix(), catIdx);
        if (tagIsIndex != null) {
            robj.put(RuleField.TAGINDEX.prefix(), tagIsIndex);
        }

        // Match type
        if (hasWild && hasDotStar) {
            robj.put(RuleField.MATCHTYPE.prefix(), WebRuleUtils.MatchMode.ANY.ordinal());
        } else if (hasDotStar) {
            robj.put(RuleField.MATCHTYPE.prefix(), WebRuleUtils.MatchMode.STARTS_WITH.ordinal());
        } else if (hasWild) {
            robj.put(RuleField.MATCHTYPE.prefix(), WebRuleUtils.MatchMode.ENDS_WITH.ordinal());
        } else {
            robj.put(RuleField.MATCHTYPE.prefix(), WebRuleUtils.MatchMode.EXACT.ordinal());
        }
        robj.put(RuleField.PATH.prefix(), url.getPath());
        robj.put(RuleField.QUERY.prefix(), url.getQuery());
        // Each entry carries this implementation's priority.
        robj.put(RuleField.PRIORITY.prefix(), getPriority());
        robj.put(RuleField.DOMAIN.prefix(), dbDomain);
        // The loader's context string must parse as an int.
        robj.put(RuleField.DATE.prefix(), Integer.parseInt(date));

        // Add json.
        addEntry(new JsonRecord(robj));

        return ListLoader.ResultAction.CONTINUE;
    }

    private ListLoader.ResultAction handleError(Throwable t) {
        // Because onComplete promotes only LOADING, a list that hit an error never becomes READY.
        status.addError(t);
        status.setState(ListStatus.ListState.ERROR);
        // Always continue processing
        return ListLoader.ResultAction.CONTINUE;
    }

    public void onComplete() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().logInfo(logName, "complete",
                    String.format("List Loading Complete, total entries added = %d",
                            getEntryCount()));
        }
        // Only LOADING is promoted, so an ERROR or other state set earlier is kept.
        if (status.getState() == ListStatus.ListState.LOADING) {
            status.setState(ListStatus.ListState.READY);
        }
    }

    @Override
    public final void stop() {
        // While release runs, the state is not READY, so lookups return the default entry.
        status.setState(ListStatus.ListState.STOPPING);
        release();
        status.setState(ListStatus.ListState.STOPPED);
    }

    @Override
    public void refresh(ListConfig config) {
        // Default empty implementation
    }
}
