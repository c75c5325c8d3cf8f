/*
 * Implements IList in plain Java on top of list store objects rather than native calls. The main
 * store chain (a CachingList over a CachingWavecrestList over an H2ListStore), its monitor and the
 * category, tag and header loaders are static, so every instance shares them. Each instance owns
 * its own customer and policy pattern stores, fed by AddableListLoader buffers that
 * loadListDirect_locked fills. The customer store falls back to the shared list, and the customer
 * category and tag loaders delegate to the shared loaders. startList_locked must run first because
 * it sets listConfig, which later calls read.
 */
package wc.utils.list.exp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import unnamed.AbstractWavecrestList;
import unnamed.AddableListLoader;
import unnamed.CachingList;
import unnamed.CachingWavecrestList;
import unnamed.CustomerCategoryLoader;
import unnamed.CustomerTagLoader;
import unnamed.DomainPatternStore;
import unnamed.EntryFeed;
import unnamed.EntrySource;
import unnamed.EntryStream;
import unnamed.ErrorTracker;
import unnamed.H2ListStore;
import unnamed.JsonListLoader;
import unnamed.ListConfig;
import unnamed.ListEntry;
import unnamed.ListHeaderLoader;
import unnamed.ListStatus;
import unnamed.ListStatus.ListState;
import unnamed.CategoryFileLoader;
import unnamed.ScanConfig;
import unnamed.WarListDateReader;
import unnamed.WavecrestList;
import unnamed.WebRuleUtils;

import static unnamed.ListStatus.ListState.LOADING;
import static unnamed.ListStatus.ListState.READY;

public class PojoListFacade implements IList {

    private static final String CURRENT_CLASS_NAME = PojoListFacade.class.getSimpleName();

    /**
     * Null until startList_locked runs; the embedded URL flag methods, startCustomList,
     * reloadList_locked and the date read all dereference or pass it.
     */
    private ListConfig listConfig;

    /**
     * The same root monitor is handed to both store layers below, and it is the one getStatus
     * reads for the shared list's state.
     */
    private static final ListStatus rootListMonitor = new ErrorTracker();
    private static final WavecrestList pojoList = new CachingList(new CachingWavecrestList(rootListMonitor,
            new H2ListStore(rootListMonitor)));

    /**
     * Customer entries, categories and tags report to customerListMonitor, while policy entries
     * use policyListMonitor; both monitors feed the READY_NO_CUST check in getStatus.
     */
    private final ListStatus customerListMonitor = new ErrorTracker();
    private final ListStatus policyListMonitor = new ErrorTracker();
    private final AddableListLoader customerEntries = new AddableListLoader();
    private final AddableListLoader customerCategories = new AddableListLoader();
    private final AddableListLoader customerTags = new AddableListLoader();
    private final AddableListLoader policyEntries = new AddableListLoader();

    /**
     * Each pattern store reads from its own loader buffer and reports to its own monitor.
     */
    private final WavecrestList entryList = new DomainPatternStore(customerListMonitor, customerEntries);
    private final WavecrestList policyList = new DomainPatternStore(policyListMonitor, policyEntries);
    private final CustomerCategoryLoader entryCategories = new CustomerCategoryLoader(customerCategories);
    private final CustomerTagLoader entryTags = new CustomerTagLoader(customerTags);

    private static final EntrySource pojoCategories = new CategoryFileLoader();
    private static final EntryStream pojoTags = new JsonListLoader();
    private static final EntryFeed pojoHeaders = new ListHeaderLoader();

    /**
     * SimpleDateFormat is not thread-safe, so the static lock is held around every parse on this
     * shared instance.
     */
    private static final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds the class-load time at first, then the parsed list date after a start and the current
     * time after a stop; getLastListDateLong only reads it.
     */
    private static final AtomicLong listDate = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    /**
     * Wires the per-instance objects to the shared ones: entry lookups fall back to pojoList, and
     * customer categories and tags delegate to the shared category and tag loaders.
     */
    public PojoListFacade() {
        this.entryList.setFallback(pojoList);
        this.entryCategories.setDelegate(pojoCategories);
        entryTags.setDelegate(pojoTags);
    }

    @Override
    public boolean getAsiaListInUse_locked() {
        return false;
    }

    @Override
    public Collection<AppSiteInfo> getAppSites_locked() {
        // Converts every customer tag entry and sorts by name ignoring case, so "beta" sorts after
        // "Alpha".
        return entryTags.getEntries().stream()
                .map(WebRuleUtils::toAppSiteInfo)
                .sorted((entry, other) -> String.CASE_INSENSITIVE_ORDER.compare(entry.getName(), other.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public CategoryInfo[] getCategories_locked() {
        // Raw List, so each element reaches toCategoryInfo untyped.
        final List entries = entryCategories.getEntries();
        final CategoryInfo[] result = new CategoryInfo[entries.size()];
        // The AtomicInteger gives the lambda a mutable index, so the array keeps the list's order
        // and entry i becomes result[i].
        final AtomicInteger idx = new AtomicInteger(0);
        entries.stream().forEach(cat -> {
            result[idx.getAndIncrement()] = WebRuleUtils.toCategoryInfo(cat);
        });
        return result;
    }

    @Override
    public boolean getEmbeddedUrlChecking_locked() {
        // Throws NullPointerException if startList_locked has not run, since listConfig is still
        // unset.
        return listConfig.isEnabled();
    }

    @Override
    public long getLastListDateLong(int attribute) {
        // The attribute is ignored; the cached value changes only in startList_locked and
        // stopList_locked.
        return listDate.get();
    }

    /**
     * Reads the date string for the current config and parses it as yyyyMMdd under the lock,
     * giving midnight of that day in the default time zone; any string that fails to parse yields
     * the current time instead.
     */
    private long extractListDateLong(int attribute) {
        final String listDate = WarListDateReader.getLastListDateString(listConfig);
        lock.lock();
        try {
            return sdf.parse(listDate).getTime();
        } catch (java.text.ParseException e) {
            return System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getListErrorMessage(int i) throws UnsatisfiedLinkError {
        return getListErrorMessage_locked(i);
    }

    @Override
    public String getListErrorMessage_locked(int i) {
        // Maps a code back to the ListState with that ordinal, so codes from getStatus and
        // loadListDirect_locked turn back into names; an out-of-range 42 gives "UNKNOWN
        // ERROR(42)".
        for (ListState state : ListState.values()) {
            if (state.ordinal() == i) {
                return state.name();
            }
        }
        return String.format("UNKNOWN ERROR(%d)", i);
    }

    @Override
    public int getMatch(String matchValue, int type) {
        // Uses the first value in the lookup map's iteration order and ignores type. An empty
        // result returns -1, the category index used for no category.
        final java.util.Iterator<ListEntry<?>> matches = entryList.lookup(matchValue).values().iterator();
        if (!matches.hasNext()) {
            return -1;
        }
        return matches.next().getInt(AbstractWavecrestList.RuleField.CATEGORYINDEX.prefix());
    }

    @Override
    public MatchInfo[] getMatchInfo(int nlcat, String matchValue, int matchType) {
        // Each map key becomes the rank of its match, and the result follows the map's iteration
        // order.
        final Map<Integer, ListEntry<?>> lookupResults = entryList.lookup(matchValue);

        // first non-zero tag seen, carried over to the top match
        final AtomicInteger nonCatTag = new AtomicInteger(-1);
        // Entries whose category index is -1 are dropped, but only after the tag scan above has
        // seen them, so their tag can still reach the top match.
        final MatchInfo[] result = lookupResults.entrySet().stream()
                .map(entry -> {
                    MatchInfo matchInfo = WebRuleUtils.toMatchInfo(entry.getValue());
                    if (nonCatTag.get() == -1 && matchInfo.tagIndexGet() != 0) {
                        nonCatTag.set(matchInfo.tagIndexGet());
                    }

                    if (matchInfo.categoryIndexGet() == -1) {
                        return null;
                    }

                    matchInfo.rankSet(entry.getKey());
                    return matchInfo;
                }).filter(matchInfo -> matchInfo != null)
                .collect(Collectors.toList())
                .toArray(new MatchInfo[0]);

        // Example: entries A (tag 0, category 5), B (tag 7, category -1) and C (tag 3, category 4)
        // give nonCatTag 7 and result [A, C]; A's tag 0 differs, so A takes tag 7 and list type 2.
        if (nonCatTag.get() != -1 && result.length > 0 && result[0].tagIndexGet() != nonCatTag.get()) {
            result[0].tagIndexSet(nonCatTag.get());
            result[0].listTypeSet(2);
        }

        return result;
    }

    @Override
    public int getPolicyMatch(String matchValue, int categoryIndex, int matchType) {
        // Returns 1 as soon as any policy entry for the value has the requested category index,
        // else 0; matchType is not used.
        for (ListEntry result : policyList.lookup(matchValue).values()) {
            if (result.getInt(AbstractWavecrestList.RuleField.CATEGORYINDEX.prefix()) == categoryIndex) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int getStatus() throws UnsatisfiedLinkError {
        // READY_NO_CUST is reported only when the shared list is READY and either per-instance
        // list is not; otherwise the root state is returned as is.
        if (rootListMonitor.getState() == READY &&
                (customerListMonitor.getState() != READY || policyListMonitor.getState() != READY)) {
            return ListState.READY_NO_CUST.ordinal();
        } else {
            return rootListMonitor.getState().ordinal();
        }
    }

    @Override
    public int getStatus_locked() {
        return getStatus();
    }

    /**
     * listType 2 replaces customer categories, entries and tags, 4 replaces policy entries, and
     * any other type changes nothing and returns READY's ordinal. Text is split on the platform
     * line.separator, so text with other line endings stays in one piece.
     */
    @Override
    public int loadListDirect_locked(final String listContent, final String entryCategoryItems, final String applicationSiteItems, final int listType, final int updateCrc) {
        int result = READY.ordinal();
        switch (listType) {
            case 2:
                // Errors are cleared and the state set to LOADING first, so the check after the
                // submits can tell whether the state changed during this load.
                customerListMonitor.clearErrors();
                customerListMonitor.setState(LOADING);
                // complete() is called on each buffer before its new lines are submitted.
                customerCategories.complete();
                for (String entry : entryCategoryItems.split(System.getProperty("line.separator"))) {
                    if (!entry.isEmpty()) {
                        customerCategories.submit(entry);
                    }
                }
                customerEntries.complete();
                for (String entry : listContent.split(System.getProperty("line.separator"))) {
                    if (!entry.isEmpty()) {
                        customerEntries.submit(entry);
                    }
                }
                customerTags.complete();
                for (String entry : applicationSiteItems.split(System.getProperty("line.separator"))) {
                    if (!entry.isEmpty()) {
                        customerTags.submit(entry);
                    }
                }
                // Promoted to READY only if still LOADING; any other state reached while
                // submitting is kept and its ordinal returned.
                if (customerListMonitor.getState() == LOADING) {
                    customerListMonitor.setState(READY);
                }
                result = customerListMonitor.getState().ordinal();
                break;
            case 4:
                policyListMonitor.clearErrors();
                policyListMonitor.setState(LOADING);
                policyEntries.complete();
                // Unlike the customer case, empty lines are submitted here as well.
                for (String entry : listContent.split(System.getProperty("line.separator"))) {
                    policyEntries.submit(entry);
                }
                if (policyListMonitor.getState() == LOADING) {
                    policyListMonitor.setState(READY);
                }
                result = policyListMonitor.getState().ordinal();
                break;
        }
        return result;
    }

    @Override
    public int reloadList_locked() {
        // A separate H2 store with its own monitor loads the configured path with reload set and
        // is stopped. Only after that are the shared list and loaders stopped, refreshed and
        // started again with the same config.
        final ListStatus warListMonitor = new ErrorTracker();
        AbstractWavecrestList warListStore = new H2ListStore(warListMonitor);
        warListStore.load(ScanConfig.builder().reload(true).includeDefaults(listConfig.isIncludeDefaults())
                .path(listConfig.getPath()).build());
        warListStore.stop();
        stopList_locked();
        pojoList.refresh(listConfig);
        return startList_locked(listConfig);
    }

    @Override
    public int setAsiaListInUse_locked(boolean z) {
        return 0;
    }

    @Override
    public int setEmbeddedUrlChecking_locked(boolean z) {
        // Only updates the config flag; always returns 0.
        listConfig.setEnabled(z);
        return 0;
    }

    @Override
    public int startList_locked(ListConfig listfile) {
        // The list and loaders are static, so starting any instance reloads them for all
        // instances; always returns 0.
        this.listConfig = listfile;
        pojoList.load(listConfig);
        pojoCategories.reset();
        pojoTags.reset();
        pojoHeaders.reset();
        listDate.set(extractListDateLong(-1));
        return 0;
    }

    @Override
    public int stopList_locked() {
        // listConfig is kept, so reloadList_locked can start the list again with it.
        pojoList.stop();
        pojoCategories.close();
        pojoTags.close();
        pojoHeaders.close();
        listDate.set(System.currentTimeMillis());
        return 0;
    }

    @Override
    public int startCustomList() {
        // Needs listConfig from startList_locked; loads both per-instance pattern stores and
        // resets the customer category and tag loaders.
        entryList.load(listConfig);
        entryCategories.reset();
        entryTags.reset();
        policyList.load(listConfig);
        return 0;
    }

    @Override
    public int stopCustomList() {
        // Counterpart of startCustomList, stopping the per-instance stores and closing the
        // customer loaders.
        entryList.stop();
        entryCategories.close();
        entryTags.close();
        policyList.stop();
        return 0;
    }

}
