/*
 * Decides per visit record whether it passes, based on the user agent's browser group, and counts
 * each outcome. A record with no detected browser passes, as does one whose browser group is
 * listed in BROWSERS. A record from any other agent passes only when its metrics are already
 * marked as logged, and is dropped otherwise. The four counters are atomic and are written to the
 * log and zeroed on each stop, which start also calls.
 */
package unnamed;

import eu.bitwalker.useragentutils.Browser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Filters out visits whose user agent is not a browser, unless the visit is predefined.
 * Visits without a known user agent are let through.
 *
 */

public class BrowserVisitFilter implements VisitFilter {
    private static final String CATEGORY = "VisitByBrowser";
    private final AtomicInteger predefinedVisits = new AtomicInteger(0);
    private final AtomicInteger notBrowserVisits = new AtomicInteger(0);
    private final AtomicInteger browserVisits = new AtomicInteger(0);
    private final AtomicInteger noAgentVisits = new AtomicInteger(0);

    /**
     * Holds group-level values only; filter looks up browser.getGroup(), so any version or variant
     * of a listed browser that reports one of these groups is accepted.
     */
    public static final HashSet<Browser> BROWSERS = new HashSet<>();
    /**
     * Predefined user agent strings to ignore.
     */
    public static final Set<String> IGNORED_AGENTS = Set.of("Ztunnel Windows(Windows Microsoft Windows 10 Enterprise ZTunnel/1.0)");

    static {
        BROWSERS.add(Browser.IE);
        BROWSERS.add(Browser.CHROME);
        BROWSERS.add(Browser.MOZILLA);
        BROWSERS.add(Browser.SAFARI);
        BROWSERS.add(Browser.OPERA);
        BROWSERS.add(Browser.EDGE);
        BROWSERS.add(Browser.FIREFOX);
    }

    @Override
    public boolean filter(MetricLogRecord ev) {
        final Browser browser = ev.getBrowserInfo().getBrowser();
        if (browser == null) {
            noAgentVisits.incrementAndGet();
            return true;
        }
        // The browser test runs before the logged-flag test, so a browser visit that is also
        // marked logged is counted only under browserVisits.
        if (BROWSERS.contains(browser.getGroup())) {
            browserVisits.incrementAndGet();
            return true;
        } else if (ev.getMetrics().isLogged()) {
            predefinedVisits.incrementAndGet();
            return true; // let predefined visits through
        } else {
            notBrowserVisits.incrementAndGet();
            return false; // this is true filtering
        }
    }

    @Override
    public void start() {
        // Calling stop here writes out any counts left from a previous run and resets them, so
        // each run starts at zero.
        stop();
    }

    @Override
    public void stop() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Browser Possible Visits: %d. No Agent Possible Visits: %d. Not browser Visits: %d. Predefined Visit/Hit: %d",
                    browserVisits.get(), noAgentVisits.get(), notBrowserVisits.get(), predefinedVisits.get()));
            AppLogger.getInstance().info(CATEGORY, "flush", sb.toString());
        }
        // The counters are zeroed whether or not info logging is enabled.
        browserVisits.set(0);
        noAgentVisits.set(0);
        notBrowserVisits.set(0);
        predefinedVisits.set(0);
    }

}
