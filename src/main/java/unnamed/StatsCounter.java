/*
 * Holds process-wide statistics in one shared instance: a running count, a running sum and
 * counters keyed by name, all atomic so threads update them without locks. The enabled flag is
 * only stored and read here, and no counting method checks it. reset zeroes the count and sum and
 * removes every named counter.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public final class StatsCounter {
    private AtomicLong count = new AtomicLong();
    private AtomicLong sum = new AtomicLong();
    private ConcurrentMap<String, AtomicLong> namedCounters = new ConcurrentHashMap<String, AtomicLong>();

    private static final StatsCounter INSTANCE = new StatsCounter();
    private boolean enabled = false;

    private StatsCounter() {
    }

    public static StatsCounter getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long incrementCount() {
        return count.incrementAndGet();
    }

    public long addToSum(long amount) {
        return sum.addAndGet(amount);
    }

    public long incrementNamed(String name) {
        AtomicLong namedCount = namedCounters.get(name);
        if (null == namedCount) {
            AtomicLong newCount = new AtomicLong();
            // If two threads add the same new name at once, putIfAbsent returns the winner's
            // counter to the loser, which then uses it, so both increments land on one counter; a
            // name's first call returns 1.
            namedCount = namedCounters.putIfAbsent(name, newCount);
            if (null == namedCount) {
                namedCount = newCount;
            }
        }

        return namedCount.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }

    public long getSum() {
        return sum.get();
    }

    public Map<String, AtomicLong> getNamedCounters() {
        return Collections.unmodifiableMap(namedCounters);
    }

    public void reset() {
        count.set(0);
        sum.set(0);
        namedCounters.clear();
    }

}
