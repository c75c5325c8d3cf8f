package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IPv4 addresses of this machine's interfaces that are up, for the interactive report server
 * choices.
 */
public final class NetworkInterfaces {

	private NetworkInterfaces() {
	}

	public static List<String> getLocalAddresses() {
		List<String> addresses = new ArrayList<>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address.getAddress().length == 4) {
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces can be listed: none are offered
		}
		return addresses;
	}

	/**
	 * The address that this machine's name resolves to.
	 */
	public static String getExternalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "";
		}
	}
}
