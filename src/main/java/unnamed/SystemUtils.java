package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host facts and waits: the machine's addresses and name, name lookup, sleeping without an
 * exception, and dropping the system's disk cache.
 */
public final class SystemUtils {
	private static final Path DROP_CACHES = Paths.get("/proc/sys/vm/drop_caches");

	private SystemUtils() {
	}

	/** Sleeps; an interrupt ends the wait early and stays set on the thread. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepQuietly(long millis) {
		sleep(millis);
	}

	/** The JVM memory in megabytes: used, allocated and maximum. */
	public static long[] getMemoryStats() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024L * 1024L;
		return new long[] { (rt.totalMemory() - rt.freeMemory()) / mb, rt.totalMemory() / mb, rt.maxMemory() / mb };
	}

	/** The address of the host name or address, or null when it cannot be resolved. */
	public static String getIpAddress(String host) {
		if (host == null || host.trim().isEmpty()) {
			return null;
		}
		try {
			return InetAddress.getByName(host.trim()).getHostAddress();
		} catch (UnknownHostException | SecurityException e) {
			return null;
		}
	}

	/** The address of this machine's name, or the loopback address when it has none. */
	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** This machine's name, or null when it has none. */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** Every address of every network interface that is up, IPv4 first. */
	public static List<String> getAllLocalAddresses() {
		List<String> v4 = new ArrayList<>();
		List<String> v6 = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					(a.getAddress().length == 4 ? v4 : v6).add(a.getHostAddress());
				}
			}
		} catch (SocketException e) {
			v4.add(getLocalAddress());
		}
		v4.addAll(v6);
		return v4;
	}

	/**
	 * Has the system write its buffers and drop its page cache, so that sizes read next come from
	 * the disk. Where the process may not do so, nothing happens.
	 */
	public static void clearDiskCache() {
		if (!Files.isWritable(DROP_CACHES)) {
			return;
		}
		try {
			new ProcessBuilder("sync").inheritIO().start().waitFor();
			try (FileWriter w = new FileWriter(DROP_CACHES.toFile())) {
				w.write("1");
			}
		} catch (IOException e) {
			// not permitted here
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
