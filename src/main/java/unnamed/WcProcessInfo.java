/*
 * Samples the CPU and memory use of one process, and the whole system's CPU use, on a timer. The
 * most recent samples are kept in two ring buffers created with capacity 100. The constructor
 * resolves the process id, asking the SystemInfo2 api when none is given, and starts the timer
 * right away: the first run comes after 5 seconds, then one every 10 seconds. Each run stores a
 * process sample, unless the api call failed, and then a system sample. Callers read copies of
 * both histories and call stop to cancel the timer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import wc.utils.logging.logging;

/**
 * This class can keep track of a target process or the system-at-large.
 *
 */
public class WcProcessInfo {

	public static class ProcessUsageSample {
		private long memoryUsage;
		private double cpuUsage;
		private Date timestamp;

		public long getMemoryUsage() {
			return memoryUsage;
		}

		public double getCpuUsage() {
			return cpuUsage;
		}

		public Date getTimestamp() {
			// Returns a copy, so callers cannot change the stored timestamp.
			return new Date(timestamp.getTime());
		}

		@Override
		public String toString() {
			// cpuUsage is multiplied by 100 and memoryUsage is divided by 1024 twice. A cpuUsage
			// of 0.25 and a memoryUsage of 52428800 therefore print as "25.0%, 50.0 mb".
			return timestamp.getTime() + ": " + (cpuUsage * 100) + "%, " + ((double)memoryUsage/1024/1024) + " mb";
		}
	}

	public static class SystemCpuSample {
		private double cpuUsage;
		private Date timestamp;

		public double getCpuUsage() {
			return cpuUsage;
		}

		public Date getTimestamp() {
			return new Date(timestamp.getTime());
		}

		@Override
		public String toString() {
			return timestamp.getTime() + ": " + (cpuUsage * 100) + "%";
		}
	}

	private static final String TAG = "WcProcessInfo";
	private static final Injector processApiFactory = InjectorFactory.createInjector(new SystemInfoModule());

	private final SystemInfo2 api;

	private Timer timer;
	private static final int SAMPLE_INTERVAL_MS = 10000;
	private static final int SAMPLE_DELAY_MS = 5000;
	private static final int HISTORY_SIZE = 100;
	private final RingBuffer<ProcessUsageSample> processSamples;
	private final RingBuffer<SystemCpuSample> systemSamples;
	private long pid;

	/**
	 * Create an instance of our process info for the current process.
	 */
	public WcProcessInfo() {
		this(null);
	}

	/**
	 * Create an instance of our process info for that target process id of pid.
	 * @param pid Null for the current process id or a specific id
	 */
	public WcProcessInfo(Long pid) {
		// The api comes from one injector shared by all instances, built once from
		// SystemInfoModule.
		this.api = processApiFactory.getInstance(SystemInfo2.class);
		if (null == pid)  {
			// Only the parameter is replaced; a null pid means the current process is sampled.
			pid = this.api.getCurrentPid();
		}
		this.processSamples = new RingBuffer<>(HISTORY_SIZE);
		this.systemSamples = new RingBuffer<>(HISTORY_SIZE);
		this.pid = pid;
		// Sampling starts in the constructor, so each instance owns a non-daemon timer thread that
		// runs until stop is called.
		startSampling(pid);
		if (logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(TAG, "()", "Monitoring process id of " + pid );
		}
	}

	public int getHistorySize() {
		return HISTORY_SIZE;
	}
	public long getSampleIntervalMs() {
		return SAMPLE_INTERVAL_MS;
	}

	public long getPid() {
		return pid;
	}

	public long getSystemPhysicalMemory() {
		try {
			return this.api.getTotalPhysicalMemory();
		} catch (SystemInfo2.SystemInfoException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(TAG, "getSystemPhysicalMemory", e );
			}
		}
		// Returns 0 when the api throws, so callers cannot tell a failure from a zero reading.
		return 0;
	}

	public long getSystemVirtualMemory() {
		try {
			return this.api.getTotalVirtualMemory();
		} catch (SystemInfo2.SystemInfoException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(TAG, "getSystemVirtualMemory", e );
			}
		}
		return 0;
	}

	public List<ProcessUsageSample> getProcessSamples() {
		synchronized (this.processSamples) {
			// Copies the buffer into a new list while holding its monitor, so the caller gets a
			// snapshot it can keep.
			return new ArrayList<>(this.processSamples);
		}
	}

	public List<SystemCpuSample> getSystemSamples() {
		synchronized (this.systemSamples) {
			return new ArrayList<>(this.systemSamples);
		}
	}


	/**
	 * Can be used to get a sample of data at any time
	 */
	public synchronized ProcessUsageSample gatherProcessSample() {
		ProcessUsageSample result = new ProcessUsageSample();

		try {
			// If the api throws here, the sample keeps its zero defaults and a null timestamp.
			// recordProcessSample relies on that null to drop the sample.
			result.cpuUsage = this.api.getProcessCpuUsage(this.pid);
			result.memoryUsage = this.api.getMemoryUsage(this.pid);
			result.timestamp = new Date();

		} catch (SystemInfo2.SystemInfoException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(TAG, "gatherProcessData", e );
			}
		}
		return result;
	}



	private void startSampling(long pid) {
		this.timer = new Timer();
		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				recordProcessSample();
				gatherSystemSample();
			}
		};

		// scheduleAtFixedRate keeps runs aligned to the 10-second period, so a late run is
		// followed by closer-spaced runs that catch up.
		this.timer.scheduleAtFixedRate(myTask, SAMPLE_DELAY_MS, SAMPLE_INTERVAL_MS);
	}

	private void gatherSystemSample() {
		try {
			SystemCpuSample result = new SystemCpuSample();
			result.cpuUsage = this.api.getTotalCpuUsage();
			result.timestamp = new Date();
			systemSamples.add(result);
		} catch (SystemInfo2.SystemInfoException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(TAG, "gatherSystemData", e );
			}
		}
	}

	private void recordProcessSample() {
		ProcessUsageSample sample = gatherProcessSample();
		// A null timestamp marks a failed gather, and such samples are not stored.
		if (sample.timestamp != null) {
			processSamples.add(sample);
		}
	}

	public void stop() {
		// A cancelled Timer cannot schedule tasks again, and no method here creates a new one, so
		// sampling cannot be restarted on this instance.
		timer.cancel();
	}
}
