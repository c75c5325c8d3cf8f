package jpcap;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the jpcap packet capture library (native capture on a network device, which no
 * registry serves). It lists this machine's network interfaces and opens a captor on one, but it
 * captures nothing: loopPacket waits until breakLoop or close is called and hands no packet on.
 */
public class JpcapCaptor {

	private final CountDownLatch stopped = new CountDownLatch(1);

	private JpcapCaptor() {
	}

	/** The network interfaces of this machine, by name. */
	public static NetworkInterface[] getDeviceList() throws SocketException {
		List<NetworkInterface> devices = new ArrayList<>();
		for (java.net.NetworkInterface nic : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
			devices.add(new NetworkInterface(nic.getName()));
		}
		return devices.toArray(new NetworkInterface[0]);
	}

	public static JpcapCaptor openDevice(NetworkInterface device, int snaplen, boolean promisc, int timeoutMillis) throws IOException {
		if (device == null) {
			throw new IOException("No device to open");
		}
		return new JpcapCaptor();
	}

	public void setFilter(String filter, boolean optimize) throws IOException {
	}

	/** Waits until the loop is broken; no packets are captured by this stand-in. */
	public int loopPacket(int count, PacketReceiver receiver) {
		try {
			stopped.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}

	public void breakLoop() {
		stopped.countDown();
	}

	public void close() {
		stopped.countDown();
	}
}
