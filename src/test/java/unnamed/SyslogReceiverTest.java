package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyslogReceiverTest {

	private static void awaitLogged(FilteringSyslogEventConsumer handler, long count) throws InterruptedException {
		for (int i = 0; i < 200 && handler.getStats().getLoggedCount() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, handler.getStats().getLoggedCount());
	}

	@Test
	void writesUdpMessagesToTheSyslogFile(@TempDir Path dir) throws Exception {
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		SyslogNettyComposite composite = new SyslogNettyComposite();
		SyslogFileWriterAction writer = new SyslogFileWriterAction(dir.toString(), "udptest", port, true, false);
		composite.open(Forwarder.Protocol.UDP, port, false, false, writer, PortEvent.PortEventType.CONFIG_ADDED);
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String msg : List.of("<14>first message", "<14>second message")) {
				byte[] data = msg.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
			awaitLogged(writer, 2);
		} finally {
			assertTrue(composite.accepts(writer, PortEvent.PortEventType.CONFIG_REMOVED));
		}
		Path file = Paths.get(writer.getPathSupplier().get());
		writer.reset();
		assertEquals(List.of("<14>first message", "<14>second message"), Files.readAllLines(file));
		assertFalse(composite.accepts(writer, PortEvent.PortEventType.CONFIG_REMOVED));
	}

	@Test
	void passesTcpMessagesThroughTheFilterToTheSyslogFile(@TempDir Path dir) throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		SyslogDaemon daemon = new SyslogDaemon();
		SyslogFileWriterAction writer = new SyslogFileWriterAction(dir.toString(), "tcptest", port, true, false);
		writer.withPattern(java.util.Optional.of("keep"));
		daemon.open(Forwarder.Protocol.TCP, port, false, false, writer, PortEvent.PortEventType.CONFIG_ADDED);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write("<14>Jan  2 10:00:00 myhost keep this\n<14>Jan  2 10:00:01 myhost drop that\n<14>Jan  2 10:00:02 myhost keep too\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			awaitLogged(writer, 2);
		} finally {
			daemon.accepts(writer, PortEvent.PortEventType.CONFIG_REMOVED);
		}
		assertEquals(1, writer.getStats().getFilteredCount());
		Path file = Paths.get(writer.getPathSupplier().get());
		writer.reset();
		List<String> lines = Files.readAllLines(file);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith("keep this") && lines.get(1).endsWith("keep too"), lines.toString());
	}

	@Test
	void eachPortErrorEventKeepsItsOwnDetail() throws Exception {
		PortEvent.PortEventType.ERROR.withDetail("first reason");
		PortEvent[] other = new PortEvent[1];
		Thread thread = new Thread(() -> other[0] = new PortEvent(2, new Date(), PortEvent.PortState.ERROR,
				PortEvent.PortEventType.ERROR.withDetail("second reason")));
		thread.start();
		thread.join();
		PortEvent first = new PortEvent(1, new Date(), PortEvent.PortState.ERROR, PortEvent.PortEventType.ERROR);
		PortEvent.PortEventType.ERROR.withDetail("third reason");
		assertTrue(first.toString().contains("detail=first reason"), first.toString());
		assertTrue(other[0].toString().contains("detail=second reason"), other[0].toString());
	}
}
