/*
 * Batches formatted records into one string and hands each batch to an optional ProgressListener2
 * on its own virtual thread. accept formats each record under a lock. Records without a docid
 * extra are appended to a buffer; records with one are kept in a map keyed by that id, so a later
 * record replaces an earlier one within a batch. When the buffered length passes bufferSize, close
 * drains the buffer and map into one string and submits it. reset flushes, waits for deliveries,
 * reports the accepted count and shuts the executor down; reset(Optional) supplies a new executor
 * for the next run.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class StringBufferAccumulator implements ClosableListener {
	private static final String LOG_NAME = "MetricStringBufferAccumulator";
	/**
	 * Defaults are 1024 characters, toString formatting, a newline separator and no action.
	 */
	public static class Builder {
		public int bufferSize = 1024;
		public Function<MetricLogRecord, String> formatter = m -> m.toString();
		public String separator = "\n";
		public Optional<ProgressListener2> action = Optional.empty();
		
		public Builder setBufferSize(int bufferSize) {
			if (bufferSize < 1) {
				throw new IllegalArgumentException(String.format("Buffer size (%d) cannot be less than 1.", bufferSize));
			}
			this.bufferSize = bufferSize;
			return this;
		}
		
		public Builder setFormatter(Function<MetricLogRecord, String> formatter) {
			this.formatter = formatter;
			return this;
		}
		public Builder setSeparator(String separator) {
			this.separator = separator;
			return this;
		}
		public Builder setAction(ProgressListener2 action) {
			this.action = Optional.of(action);
			return this;
		}
		
		public StringBufferAccumulator build() {
			return new StringBufferAccumulator(bufferSize, formatter, separator, action);
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	
	
	private final StringBuilder buffer;
	private final Function<MetricLogRecord, String> formatter;
	private final String separator;
	private final int bufferSize;
	/**
	 * Counts records accepted since the last reset; reset passes this count to the action's
	 * setPercent.
	 */
	private final AtomicLong acceptedCount = new AtomicLong(0L);
	private Optional<ProgressListener2> action;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Entries keyed by docid. At flush they are appended after the unkeyed entries, in HashMap
	 * iteration order.
	 */
	private final HashMap<String, String> keyedEntries = new HashMap<>();
	/**
	 * Grows by each keyed entry's length, including entries that replace one already held, so an
	 * id seen twice counts twice toward the threshold.
	 */
	private long keyedLength = 0;
	/**
	 * Not final because reset(Optional) replaces it. Once reset() has shut it down, a submission
	 * from close is rejected until reset(Optional) installs a new executor.
	 */
	private ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
	/**
	 * Counts deliveries currently running; maxActiveCount keeps the peak, which reset() logs.
	 */
	private final AtomicLong activeCount = new AtomicLong(0L);
	private final AtomicLong maxActiveCount = new AtomicLong(0L);
	public StringBufferAccumulator(int bufferSize, Function<MetricLogRecord, String> formatter, String separator, Optional<ProgressListener2> action) {
		this.formatter = formatter;
		this.separator = separator;
		this.bufferSize = bufferSize;
		if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug(LOG_NAME, "constructor", String.format("Created new instance with (%d) buffer", bufferSize));}
		// The extra 2048 characters of capacity exist because the size check runs after appending,
		// so the buffer can pass bufferSize by a record before it is flushed.
		this.buffer = new StringBuilder(bufferSize + 2048);
		this.action = action;
	}
	
	/**
	 * Starts a new run by clearing the counters, setting the action and creating a new executor.
	 * It neither flushes buffered data nor shuts down the old executor; reset() does both.
	 */
	public void reset(Optional<ProgressListener2> action) {
		acceptedCount.set(0);
		this.action = action;
		
		
		
		this.executor = Executors.newVirtualThreadPerTaskExecutor();
		activeCount.set(0);
		maxActiveCount.set(0);
	}
	
	@Override
	public void accept(MetricLogRecord metric) {
		{
			Lock l = lock;
			l.lock();
			try {
				var docId = metric.getExtras().get("docid");
				if (docId == null) {
					buffer.append(formatter.apply(metric)).append(separator);
				} else {
					// Records with a document id are kept by id, so a later record replaces an earlier one
					var entry = formatter.apply(metric) + separator;
					keyedLength += entry.length();
					keyedEntries.put(docId, entry);
				}
			} finally {
				l.unlock();
			}
		}
		acceptedCount.incrementAndGet();
		// The check and close run after the lock is released, and close takes the lock again. For
		// example, with bufferSize 1024, 1000 buffered characters plus a 50-character record give
		// 1050 > 1024, which flushes.
		if ((buffer.length()+keyedLength) > bufferSize) {
			close();
		}
	}

	@Override
	public void close() {
		Lock l = lock;
		l.lock();
		Optional<String> toSend = Optional.empty();
		try {
			// Without an action the data is still cleared, so the flush simply discards it.
			if (buffer.length() > 0 || !keyedEntries.isEmpty()) {
				if (action.isPresent()) {
					
					for (var o : keyedEntries.values()) {
						buffer.append(o);
					}
					
					toSend = Optional.of(buffer.toString());
				} 
				buffer.delete(0, buffer.length());
				keyedEntries.clear();
				keyedLength = 0;
			}
		} finally {
			l.unlock();
		}
		
		// The action runs outside the lock on its own virtual thread, so accept can keep
		// buffering. Several batches may be delivered at once, in any order.
		toSend.ifPresent(m->{
			action.ifPresent(o -> {
				
						executor.execute(() -> {
							// Records the peak number of deliveries running at once.
							maxActiveCount.set(Math.max(maxActiveCount.get(), activeCount.incrementAndGet()));
							o.accept(m);
							activeCount.decrementAndGet();
						});
				});
		});
	}
	
	public long getActiveCount() {
		return activeCount.get();
	}
	public long getMaxActiveCount() {
		return maxActiveCount.get();
	}

	@Override
	public void reset() {
		// Flushes the last partial batch before shutdown so that it is delivered too.
		close();
		try {
			Instant start = Instant.now();
			executor.shutdown();
			
			// Waits at most fifteen minutes and ignores the result, so reset continues even if
			// deliveries are still running.
			executor.awaitTermination(15,  TimeUnit.MINUTES);
			AuditLog.getInstance().log(LOG_NAME, AuditLog.LogLevel2.INFO, String.format("Time to complete active threads: %s. Max Threads: %d", Duration.between(start, Instant.now()),maxActiveCount.get()));
		} catch (InterruptedException e) {
			AuditLog.getInstance().error(LOG_NAME, AuditLog.LogLevel2.INFO, String.format("ERROR: While waiting for active threads to shutdown. %s", e));
		}
		// Passes the number of records accepted since the last reset to setPercent.
		action.ifPresent(p -> p.setPercent(acceptedCount.get()));
		acceptedCount.set(0);		
	}
	
	@Override
	public String toString() {
		return "MetricStringBufferAccumulator{" +
				"formatter=" + formatter +
				", bufferSize=" + bufferSize +
				", action=" + action +
				'}';
	}
}
