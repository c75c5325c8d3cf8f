package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Predicate;

/**
 * Matches an AuthenticationMonitorInfo that has more hits than a minimum count
 * and was created longer ago than a minimum duration.
 */
public class CountAndTimeUpgradeCondition implements Predicate<AuthenticationMonitorInfo> {

    private static final String LOG_TAG = "CountAndTimeUpgradeCondition";
    private final int minCount;
    private final Duration minDuration;
    
    /**
     * Constructs a new count and duration upgrade condition object.
     * @param minCount the number of hits that must be exceeded.
     * @param minDuration the minimum duration since creation. 
     */
    public CountAndTimeUpgradeCondition(int minCount, Duration minDuration) {
        this.minCount = minCount;
        this.minDuration = minDuration;
    }

    @Override
    public boolean test(AuthenticationMonitorInfo infoEntry) {
        // Both comparisons are strict. With minCount 5 and 10 minutes, an entry needs 6 hits and
        // must be more than 10 minutes old.
        return infoEntry.getHits() > minCount
            && infoEntry.getCreatedAt().plus(minDuration).isBefore(Instant.now());
    }
}
