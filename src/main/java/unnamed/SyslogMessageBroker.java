/*
 * Separates receiving syslog events from delivering them. enqueue appends each event to an
 * unbounded deque and posts a job. The job drains everything queued at that moment and passes each
 * event to the sink in arrival order. Because each job empties the whole deque, a later job may
 * find it already empty and deliver nothing. BrokerStats records counts, byte totals, queue sizes
 * and the timing of the most recent drain, and getStats refreshes its queue length before
 * returning it.
 */
package unnamed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

/**
 * Queues syslog events and hands them to an {@link EventSink} from a posted job.
 */
public class SyslogMessageBroker extends AbstractJobSender {
	/**
	 * Key under which this sender's jobs are posted; getTask returns it.
	 */
	public static final JobName messageKeyProvider = () -> "SYSLOG_MESSAGE";

	private final EventSink<SyslogServerEventIF> sink;

	public static final class BrokerStats {
		private int queueLength;
		/**
		 * eventsTriggered rises before the sink call and eventsPublished after it. If the sink
		 * throws, the two counts therefore differ.
		 */
		private final AtomicLong eventsTriggered = new AtomicLong(0);
		private final AtomicLong eventsPublished = new AtomicLong(0);
		private final AtomicLong bytesReceived = new AtomicLong(0);
		private final AtomicLong lastStartingQueueSize = new AtomicLong(0);
		private final AtomicLong lastQueueSize = new AtomicLong(0);
		private Duration lastSignalDuration;
		private LocalDateTime lastSignalStart = LocalDateTime.MIN;
		private LocalDateTime lastSignalEnd = LocalDateTime.MIN;
		private LocalDateTime lastResetTime = LocalDateTime.MIN;
		private LocalDateTime lastEventTriggeredTime = LocalDateTime.MIN;

		private void setQueueLength(int queueLength) {
			this.queueLength = queueLength;
		}

		public int getQueueLength() {
			return queueLength;
		}

		public long getEventsTriggered() {
			return eventsTriggered.get();
		}

		public long getEventsPublished() {
			return eventsPublished.get();
		}

		public AtomicLong getBytesReceived() {
			return bytesReceived;
		}

		public LocalDateTime getLastEventTriggeredTime() {
			return lastEventTriggeredTime;
		}

		public LocalDateTime getLastResetTime() {
			return lastResetTime;
		}

		public LocalDateTime getLastSignalStartTime() {
			return lastSignalStart;
		}

		public LocalDateTime getLastSignalStopTime() {
			return lastSignalEnd;
		}

		public Duration getLastSignalDuration() {
			return lastSignalDuration;
		}

		public AtomicLong getStartingQueueSize() {
			return lastStartingQueueSize;
		}

		public AtomicLong getActualQueueSize() {
			return lastQueueSize;
		}

		/**
		 * Clears the counters and the last event time, and stamps the reset time. Queue sizes and
		 * signal timings are left unchanged.
		 */
		public void reset() {
			eventsTriggered.set(0);
			eventsPublished.set(0);
			bytesReceived.set(0);
			lastEventTriggeredTime = LocalDateTime.MIN;
			lastResetTime = LocalDateTime.now();
		}

		@Override
		public String toString() {
			return "SyslogBrokerStats{" +
					"queueLength=" + queueLength +
					", eventsTriggered=" + eventsTriggered +
					", eventsPublished=" + eventsPublished +
					", bytesReceived=" + bytesReceived +
					", lastStartingQueueSize=" + lastStartingQueueSize +
					", lastQueueSize=" + lastQueueSize +
					", lastSignalDuration=" + lastSignalDuration +
					", lastSignalStart=" + lastSignalStart +
					", lastResetTime=" + lastResetTime +
					", lastEventTriggeredTime=" + lastEventTriggeredTime +
					'}';
		}
	}

	private final BlockingDeque<SyslogServerEventIF> eventQueue = new LinkedBlockingDeque<>();
	private final BrokerStats stats = new BrokerStats();

	public SyslogMessageBroker(EventSink<SyslogServerEventIF> sink) {
		this.sink = sink;
	}


	@Override
	public JobName getTask() {
		return messageKeyProvider;
	}


	public void enqueue(SyslogServerEventIF sseif) {
		try {
			// A LinkedBlockingDeque built without a capacity is bounded only by Integer.MAX_VALUE,
			// so putLast effectively never blocks and the interrupt catch below only satisfies its
			// signature.
			eventQueue.putLast(sseif);
			post((JobCallback) () -> {
				stats.lastSignalStart = LocalDateTime.now();
				// This is the queue size when the drain begins. lastQueueSize, set below, is the
				// number actually drained. It is larger when events arrive during the drain, or
				// zero when an earlier job already took them.
				stats.lastStartingQueueSize.set(eventQueue.size());
				AtomicLong drainedCount = new AtomicLong();
				SyslogServerEventIF event;
				// Drain everything queued so far and hand it to the sink.
				while ((event = eventQueue.poll()) != null) {
					drainedCount.incrementAndGet();
					stats.eventsTriggered.incrementAndGet();
					stats.lastEventTriggeredTime = LocalDateTime.now();
					// getRaw gives the event's raw message bytes, so bytesReceived totals the raw
					// message lengths.
					stats.bytesReceived.addAndGet(event.getRaw().length);
					sink.onResult(event);
					stats.eventsPublished.incrementAndGet();
				}
				stats.lastQueueSize.set(drainedCount.get());
				stats.lastSignalEnd = LocalDateTime.now();
				stats.lastSignalDuration = Duration.between(stats.lastSignalStart, stats.lastSignalEnd);
			});
		} catch (InterruptedException ignore) {
		}
	}


	public BrokerStats getStats() {
		// queueLength is only a snapshot taken here; nothing else updates it.
		stats.setQueueLength(eventQueue.size());
		return stats;
	}
}
