/*
 * Keeps per-key byte counters for proxy traffic and turns them into bounded rate histories on a
 * timer. recordSent and recordReceived add bytes to a key's counters and, for any key other than
 * TOTAL_KEY, to the total as well. Every PERIOD_MS the timer task samples each key's sent counter,
 * pushes the rate to that key's throttle policy and resets the counter. Readers get copies taken
 * under the history's lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class BandwidthMonitor
{
	// <editor-fold desc="Static Inner Classes">
	static final class UsageCounters
	{
		public ThroughputMeter total;
		public ThroughputMeter snapshot;
		public ThroughputMeter received;
		public ThroughputMeter sent;

		public UsageCounters()
		{
		}

		/**
		 * Only received and sent are created here; both carry the key as their name, which
		 * rollSample copies into each sample.
		 */
		public void init(String name)
		{
			received = new ThroughputMeter(name);
			sent = new ThroughputMeter(name);
		}
	}

	/**
	 * samples is the lock for every read and append of the history.
	 */
	static class UsageHistory
	{
		public UsageCounters counters;
		public final RingBuffer<ThroughputMeter> samples = new RingBuffer<>(HISTORY_LIMIT);
		public String key;

		@Override
		public String toString()
		{
			return key;
		}

		public UsageHistory(UsageCounters counters, String key)
		{
			this.counters = counters;
			this.key = key;
		}

		private ThroughputMeter getSentCounter()
		{
			return counters.sent;
		}

		private ThroughputMeter getLatestSample()
		{
			synchronized(samples)
			{
				// get the last sample
				int size = samples.size();
				if(0 == size)
				{
					return null;
				}
				return samples.get(size - 1);
			}
		}

		/**
		 * Returns up to hint samples before the newest one: with 10 samples and hint 3, from is 6
		 * and limit 9, giving indices 6 to 8. A large hint starts at index 0, and a single sample
		 * gives an empty list. The result is a view of a fresh copy.
		 */
		public List<ThroughputMeter> getSamples(final int hint)
		{
			synchronized(samples)
			{
				int size = samples.size();

				if(0 == size)
				{
					// empty
					return Collections.emptyList();
				}

				// get from/limit
				int from = size - 1 - hint;
				if(from <= 0)
				{
					from = 0;
				}
				int limit = size - 1;

				// return the sublist
				List<ThroughputMeter> list = new ArrayList<>(samples);
				return list.subList(from, limit);
			}
		}

		public List<ThroughputMeter> copySamples()
		{
			synchronized(samples)
			{
				return new ArrayList<>(samples);
			}
		}

		/**
		 * Captures the sent counter's rate and end time as a sample, but returns the live counter
		 * so the caller can reset it after use.
		 */
		private ThroughputMeter rollSample()
		{
			ThroughputMeter sentKeyCounter = getSentCounter();
			String key = sentKeyCounter.getName();
			double bytes = sentKeyCounter.calculateRate();
			Date time = sentKeyCounter.getEndTime();
			ThroughputMeter temp = new ThroughputMeter(key, bytes, time);
			synchronized(samples)
			{
				samples.add(temp);
			}
			return sentKeyCounter;
		}
	}
	// </editor-fold>

	private static final String MAP_NAME = "proxyBandwidthUsageMap";
	/**
	 * Built during class initialisation; the constants declared below are compile-time constants,
	 * so the constructor can already use them.
	 */
	private static final BandwidthMonitor INSTANCE = new BandwidthMonitor();
	/**
	 * Entries are only added, never removed, and the TOTAL_KEY entry exists from construction on.
	 */
	private final ConcurrentMap<String, UsageHistory> usageByKey;
	public static final String TOTAL_KEY = "KEY_TOTAL";

	public static BandwidthMonitor getInstance()
	{
		return INSTANCE;
	}
	public static final int PERIOD_MS = 4 * 1000; // 4 seconds
	/**
	 * 225 samples at one per 4 s period keep 900 s, or 15 minutes, of history per key.
	 */
	private static final int HISTORY_LIMIT = 225;
	private static final int MAX_HISTORY = 225;

	public int getHistorySize()
	{
		return HISTORY_LIMIT;
	}
	private final boolean enabledFlag = false;
	private boolean monitorEnabled;
	private Timer timer;

	public boolean isEnabled()
	{
		return monitorEnabled;
	}

	private BandwidthMonitor()
	{
		usageByKey = new ConcurrentHashMap<>();
		initTotals();
		monitorEnabled = ServiceLocator.getDataBooleanOr(DeviceAddress.getNullAddress(), ServiceLocator.DataScope.PROXY_CONFIG, "bandwidth_monitor_enabled", true);
		if(monitorEnabled)
		{
			startSampling();
		}
	}

	public void recordSent(final String key, final long bytes)
	{
		// A null key is counted once, against the total only.
		String mapKey = key == null ? TOTAL_KEY : key;
		recordUsage(mapKey, bytes, 0);

		// also add to the total
		if(!TOTAL_KEY.equals(mapKey))
		{
			recordUsage(TOTAL_KEY, bytes, 0);
		}
	}

	public void recordReceived(final String key, final long bytes)
	{
		String mapKey = key == null ? TOTAL_KEY : key;
		recordUsage(mapKey, bytes, 1);

		// also add to the total
		if(!TOTAL_KEY.equals(mapKey))
		{
			recordUsage(TOTAL_KEY, bytes, 1);
		}
	}

	// direction: 0 = sent, 1 = received
	private void recordUsage(final String key, final long bytes, final int direction)
	{
		// get the history bucket (or create it)
		UsageHistory usage = usageByKey.get(key);
		// Two threads may both miss here; putIfAbsent keeps the first history stored and the other
		// thread adopts it, so no bytes land in a discarded counter.
		if(null == usage)
		{
			// NOTE: the map record being created here will never be removed
			UsageCounters counters = new UsageCounters();
			counters.init(key);
			UsageHistory temp = new UsageHistory(counters, key);
			temp.counters = counters;
			usage = usageByKey.putIfAbsent(key, temp);
			if(null == usage)
			{
				usage = temp;
			}
		}

		// add just the one we're after...no cascading to "total"
		if(direction == 0)
		{
			usage.counters.sent.addBytes(bytes);
		}
		else if(direction == 1)
		{
			usage.counters.received.addBytes(bytes);
		}
	}

	public List<ThroughputMeter> getHistory(final String key, final int hint)
	{
		UsageHistory udh = usageByKey.get(key);
		if(null != udh)
		{
			return udh.getSamples(hint);
		}
		return Collections.emptyList();
	}

	public List<ThroughputMeter> getTotalSamples()
	{
		// No null check is needed: the TOTAL_KEY entry is put in the constructor and never
		// removed.
		return usageByKey.get(TOTAL_KEY).copySamples();
	}

	/**
	 * Null both for an unknown key and for a key that no tick has sampled yet.
	 */
	public ThroughputMeter getLatest(final String key)
	{
		UsageHistory udh = usageByKey.get(key);
		if(null == udh)
		{
			// unknown key
			return null;
		}

		return udh.getLatestSample();
	}

	public List<ThroughputMeter> getRecentTotals(final int hint)
	{
		return usageByKey.get(TOTAL_KEY).getSamples(hint);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(MAP_NAME).append("[");
		sb.append("period").append("=").append(PERIOD_MS);
		sb.append(", ");
		sb.append("enabled").append("=").append(enabledFlag);
		sb.append("]");
		return sb.toString();
	}

	// <editor-fold desc="Private Methods">
	private void initTotals()
	{
		UsageCounters counters = new UsageCounters();
		counters.init(TOTAL_KEY);
		UsageHistory userData = new UsageHistory(counters, TOTAL_KEY);
		usageByKey.put(TOTAL_KEY, userData);
	}

	private void startSampling()
	{
		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				for(Map.Entry<String, UsageHistory> e : usageByKey.entrySet())
				{
					UsageHistory udh = e.getValue();
					ThroughputMeter snapshot = udh.rollSample();
					if(!e.getKey().equals(TOTAL_KEY))
					{
						// Every other key is used as a device serial; that device's throttle
						// policy gets the rate just measured.
						ServiceLocator.getThrottlePolicyRegistry(DeviceAddress.ofSerial(e.getKey())).setRate(snapshot.getRate());
					}
					snapshot.reset(); // clear the counter for the next period
				}
			}
		};
		// No initial delay; fixed-rate scheduling keeps ticks on a 4000 ms grid even when one run
		// is late.
		timer.scheduleAtFixedRate(task, 0L, PERIOD_MS);
	}

	public void stopSampling()
	{
		if(timer != null)
		{
			timer.cancel();
		}
	}
	// </editor-fold>
}
