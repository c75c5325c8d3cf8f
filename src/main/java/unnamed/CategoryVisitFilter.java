package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Drops hits that the category lookup classified. Keeps uncategorised hits and marks some of them
 * as predefined visits.
 */
public class CategoryVisitFilter implements VisitFilter {
    private static final String CATEGORY = "VisitByCategoryCheck";
    //Hit counter for supplemental categories
    private final AtomicInteger supplementalHits = new AtomicInteger(0);
    //Hit counter for normal categories
    private final AtomicInteger categoryHits = new AtomicInteger(0);
    //Visit counter
    private final AtomicInteger totalVisits = new AtomicInteger(0);
    //Forced visits counter
    private final AtomicInteger forcedVisits = new AtomicInteger(0);
    //Visits that did not contain direct category check
    private final AtomicInteger insufficientDataVisits = new AtomicInteger(0);

    @Override
    public boolean filter(MetricLogRecord ev) {
        final CategoryLookup.CategoryLookupResult primary = ev.getBrowserInfo().getClientAddress();
        final CategoryLookup.CategoryLookupResult supplemental = ev.getBrowserInfo().getServerAddress();
        // A hit with no lookup result at all passes, but it is not counted as a visit.
        if (primary == null && supplemental == null) {
            insufficientDataVisits.incrementAndGet();
            return true;
        }
        // The supplemental result is checked before the primary one. It drops the hit unless it is
        // category 58 or 71.
        if (supplemental != null && !supplemental.isCategory58() && !supplemental.isCategory71()) {
            supplementalHits.incrementAndGet();
            return false;
        }
        // Every primary result that is not special drops the hit. Special results flagged
        // unflagged or category 3, 49 or 57 drop it too, so only the remaining special results
        // reach the code below.
        if ((primary != null) && (!primary.isSpecial() || (primary.isUnflagged() || primary.isCategory3() || primary.isCategory49()
                || primary.isCategory57()))) {
            categoryHits.incrementAndGet();
            return false;
        }
        // Force visits for possibly valid entries which are not categorized.
        if (isRootPath(ev.getRequest().getUrl()) && isHostLike(ev.getRequest().getDomain()) && ev.getRequest().getBytes() > 0) {
            forcedVisits.incrementAndGet();
            ev.getMetrics().setLogged(true);
        }
        totalVisits.incrementAndGet();
        return true;
    }

    /**
     * Check if the string seems to be host name.
     *
     * @return true if data is likely to be host name string.
     */
    private static boolean isHostLike(String data) {
        if (data != null && !data.isEmpty()) {
            return data.contains("www.") || StringUtils.countMatches(data, ".") == 1;
        }
        return false;
    }

    /**
     * Check if the url path is root. That means, if the string does not contain slash character, after domain name.
     *
     * @return true if url path is root.
     */
    private static boolean isRootPath(String data) {
        if (data != null && !data.isEmpty()) {
            int protocol = data.indexOf("://"); // ignore protocol
            int index = 0;
            // A '://' found past index 8 is not taken as the scheme, so one inside a path or query
            // is not skipped over.
            if ((protocol != -1) && (protocol <= 8)) {
                index = protocol + 3;
            }
            index = data.indexOf('/', index);
            return (-1 == index) || (index == data.length() - 1);
        }
        return false;
    }

    @Override
    public void start() {
        stop();
    }

    @Override
    public void stop() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CATEGORY, "flush",
                    String.format(
                            "Total Visits (%d), Supplemental Hits(%d), Category Hits (%d), Insufficient Data Visits (%d), Forced visits (%d)",
                            totalVisits.get(), supplementalHits.get(), categoryHits.get(), insufficientDataVisits.get(), forcedVisits.get()));
        }
        totalVisits.set(0);
        supplementalHits.set(0);
        categoryHits.set(0);
        insufficientDataVisits.set(0);
        forcedVisits.set(0);
    }

}
