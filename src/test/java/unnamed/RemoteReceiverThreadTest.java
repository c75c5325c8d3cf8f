package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report server's receiver of the proxy's access-log records (UDP port 7980).
 */
class RemoteReceiverThreadTest {

	@Test
	void anEmptyDatagramStopsTheReceiverAndFreesItsPort(@TempDir Path received) throws Exception {
		RemoteReceiverThread receiver = new RemoteReceiverThread("Reporter", received.toString());
		receiver.start();
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < 50 && receiver.isAlive(); i++) {
				sender.send(new DatagramPacket(new byte[0], 0, InetAddress.getLoopbackAddress(), RemoteReceiverThread.REMOTE_PORT));
				receiver.join(100);
			}
		}
		assertFalse(receiver.isAlive());

		// a receiver started again can take the port
		new DatagramSocket(RemoteReceiverThread.REMOTE_PORT).close();
	}
}
