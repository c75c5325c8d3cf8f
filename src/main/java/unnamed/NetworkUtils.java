package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Facts about this machine's network: its addresses and host name, whether a port is taken, and
 * whether a text is an IPv4 address.
 */
public final class NetworkUtils {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private NetworkUtils() {
	}

	/** A dotted IPv4 address, each part 0 to 255. */
	public static boolean isIpAddress(String text) {
		return text != null && IPV4.matcher(text).matches();
	}

	/** The addresses of all the machine's interfaces, as text. */
	public static List<String> getAllLocalAddresses() {
		List<String> addresses = new ArrayList<>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					// without the zone of a link-local IPv6 address ("%eth0"), which is no part of the address itself
					addresses.add(address.getHostAddress().split("%")[0]);
				}
			}
		} catch (SocketException e) {
			// no interface can be listed: none are named
		}
		return addresses;
	}

	/** The machine's host name, or null when it can not be found. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** The address of the machine's host name, or the loopback address. */
	public static String getLocalIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** A listening socket can not be opened on the port. */
	public static boolean isPortInUse(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
