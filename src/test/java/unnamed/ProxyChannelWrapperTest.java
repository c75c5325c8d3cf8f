package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.junit.jupiter.api.Test;

import wc.proxy.throttle.throttlePolicy;

class ProxyChannelWrapperTest {

	@Test
	void aCappedConnectionReadsNoMoreThanItsLimitEachSecond() throws Exception {
		throttlePolicy policy = new throttlePolicy("office hours", 0, true, false);
		policy.addCap(1000, List.of(7L));
		assertNull(policy.getThrottleCap(8L));

		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
					SocketChannel accepted = server.accept()) {
				client.write(ByteBuffer.wrap(new byte[5000]));
				Thread.sleep(100);

				ProxyChannelWrapper wrapper = new ProxyChannelWrapper(accepted, ProxyChannelWrapper.FLAG_NONE, "test");
				wrapper.setBandwidthCap(policy.getThrottleCap(7L));
				ByteBuffer buffer = ByteBuffer.allocate(8192);

				// Reads come in chunks of at most 512 bytes until the second's budget is spent.
				assertEquals(512, wrapper.read(buffer));
				buffer.clear();
				assertEquals(488, wrapper.read(buffer));
				buffer.clear();
				assertEquals(0, wrapper.read(buffer));
				assertEquals(1000, wrapper.getTotalRead());

				// The next second brings a new budget.
				Thread.sleep(600);
				buffer.clear();
				assertEquals(512, wrapper.read(buffer));
				assertEquals(1512, wrapper.getTotalRead());
			}
		}
	}
}
