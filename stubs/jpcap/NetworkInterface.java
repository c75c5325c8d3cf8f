package jpcap;

/**
 * Stand-in for jpcap's description of a network device (see JpcapCaptor): its name.
 */
public class NetworkInterface {

	public final String name;

	public NetworkInterface(String name) {
		this.name = name;
	}
}
