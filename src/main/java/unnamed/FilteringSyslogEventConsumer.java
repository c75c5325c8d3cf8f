/*
 * Counts syslog events as they pass through a consumer and drops those that fail an optional
 * predicate before handing the rest to the subclass's process method. accept increments the
 * received count, asks isFiltered (which counts drops itself), then calls process and records the
 * logged count and time. setFilter, setMessageFilter and withPattern each overwrite the previous
 * filter. getStats hands out the live SessionStats object rather than a snapshot.
 */
package unnamed;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

public abstract class FilteringSyslogEventConsumer implements SyslogEventConsumer {
    
    public static final class SessionStats {
    		
        private final AtomicLong receivedCount = new AtomicLong(0);
        private final AtomicLong filteredCount = new AtomicLong(0);
        private final AtomicLong loggedCount = new AtomicLong(0);
        /**
         * LocalDateTime.MIN means nothing has been logged or reset yet; reset sets lastResetTime
         * to now but puts lastLoggedTime back to MIN.
         */
        private LocalDateTime lastLoggedTime = LocalDateTime.MIN;
        private LocalDateTime lastResetTime = LocalDateTime.MIN;
        private String name = "";
        

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getReceivedCount() {
			return receivedCount.get();
		}
		
		public long getFilteredCount() {
			return filteredCount.get();
		}
		
		public long getLoggedCount() {
			return loggedCount.get();
		}
		
		public LocalDateTime getLastLoggedTime() {
			return lastLoggedTime;
		}
		
		public LocalDateTime getLastResetTime() {
			return lastResetTime;
		}
		
		public void reset() {
			receivedCount.set(0l);
			filteredCount.set(0l);
			loggedCount.set(0l);
			lastLoggedTime = LocalDateTime.MIN;
			lastResetTime = LocalDateTime.now();
		}
		
		@Override
		public String toString() {
			return "SyslogSessionStats{" +
					"name=" + name +
					"counter=" + receivedCount +
					", filtered=" + filteredCount +
					", logged=" + loggedCount +
					", lastLoggedTime=" + lastLoggedTime +
					", lastResetTime=" + lastResetTime +
					'}';
		}
	}

	private Optional<Predicate<SyslogServerEventIF>> filter = Optional.empty();

    private final SessionStats stats = new SessionStats();
    
    public final void setFilter(Predicate<SyslogServerEventIF> filter) {
        this.filter = Optional.ofNullable(filter);
    }

    public final void setMessageFilter(Predicate<String> messageFilter) {
        this.filter = Optional.of((Predicate<SyslogServerEventIF>) sseif -> messageFilter.test(sseif.getMessage()));
    }

    public final FilteringSyslogEventConsumer withPattern(Optional<String> pattern) {
        // An empty Optional leaves the current filter in place rather than clearing it.
        if (pattern.isPresent()) {
            filter = Optional.ofNullable(buildFilter(pattern.get()));
        }
        return this;
    }
    
    private Predicate<SyslogServerEventIF> buildFilter(String pattern) {
        // A pattern containing '*' or '.' is used as a regular expression that must match the
        // whole message, so "err.*" matches "error 5"; any other pattern only has to appear
        // somewhere in the message.
        if (pattern.contains("*") || pattern.contains("."))
            return sseif -> sseif.getMessage().matches(pattern);
        else
            return sseif -> sseif.getMessage().contains(pattern);
    }
    
    @Override
    public boolean isFiltered(SyslogServerEventIF sseif) {
        // The predicate names the events to keep: an event is dropped only when a filter is set
        // and returns false, so with no filter nothing is dropped.
        if (this.filter.isPresent() && !this.filter.get().test(sseif)) {
            stats.filteredCount.incrementAndGet();
            return true;
        }
        return false;
    }

    public abstract void process(SyslogServerEventIF sseif);

    @Override
    public void accept(SyslogServerEventIF sseif) {
        stats.receivedCount.incrementAndGet();
        if (isFiltered(sseif)) return;
        process(sseif);
        // These run only after process returns normally, so an event whose processing throws
        // counts as received but neither filtered nor logged.
        stats.lastLoggedTime = LocalDateTime.now();
        stats.loggedCount.incrementAndGet();
    }
	
	public SessionStats getStats() {
		// The name is refreshed from this consumer's toString on every call.
		stats.setName(toString());
		return stats;
	}
}
