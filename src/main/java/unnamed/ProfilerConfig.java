package unnamed;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The profiling state set by the profiler of wc.utils.logging.logging: the levels that are on,
 * the proxy port and host filter of proxy profiling, and the path of the HTML profile beside the
 * profiler file.
 */
public final class ProfilerConfig {

	public enum Flag {
		OFF, MINIMUM, MEDIUM, PROXY
	}

	private static final ProfilerConfig INSTANCE = new ProfilerConfig();

	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
	private volatile String outputPath;
	private volatile List<String> filterList = new ArrayList<>();
	private volatile int port = -1;

	private ProfilerConfig() {
	}

	public static ProfilerConfig getInstance() {
		return INSTANCE;
	}

	/** Turns the level on or off. */
	public synchronized void setFlag(Flag flag, boolean on) {
		if (on) {
			flags.add(flag);
		} else {
			flags.remove(flag);
		}
	}

	/** Sets only this flag: OFF clears every level. */
	public synchronized void setFlag(Flag flag) {
		flags.clear();
		if (flag != Flag.OFF) {
			flags.add(flag);
		}
	}

	/** The HTML profile beside the profiler file, moved to the log directory at shutdown. */
	public String getProfileFilePath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setFilterList(List<String> filterList) {
		this.filterList = filterList;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
