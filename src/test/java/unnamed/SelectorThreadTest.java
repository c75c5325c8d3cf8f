package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SelectorThreadTest {

	@Test
	void aReadyChannelReachesItsHandlerAndIsListedInTheSelectorState() throws Exception {
		SelectorThread selector = new SelectorThread();
		selector.setDaemon(true);
		selector.start();
		CountDownLatch accepted = new CountDownLatch(1);

		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			server.configureBlocking(false);
			ChannelHandler2 handler = new ChannelHandler2() {
				@Override
				public void handleError(SelectorThread.ChannelError error) {
				}

				@Override
				public void handleOperation(int readyOps, SelectableChannel channel) {
					try {
						SocketChannel socket = server.accept();
						if (socket != null) {
							socket.close();
							accepted.countDown();
						}
					} catch (Exception e) {
						fail(e);
					}
				}

				@Override
				public int getInterestOps() {
					return SelectionKey.OP_ACCEPT;
				}

				@Override
				public String getLabel() {
					return "listener";
				}

				@Override
				public boolean isExpired(long timeout) {
					return false;
				}

				@Override
				public String getId() {
					return "listener-1";
				}
			};
			selector.register(handler, server);

			try (SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
				assertTrue(accepted.await(5, TimeUnit.SECONDS));
			}

			ChannelResult state = selector.getSnapshotTask().get(5, TimeUnit.SECONDS);
			assertEquals(1, state.channelCount);
			assertEquals("listener-1", state.handlers.get(0).handler);
			assertEquals(SelectionKey.OP_ACCEPT, state.handlers.get(0).key.interestOps);

			JSONObject json = new SelectorHandlerMapSerializer().serialize(state);
			assertEquals("listener-1", json.getJSONArray("handlers").getJSONObject(0).getString("handler"));
		}
	}

	@Test
	void everyHandlerOfAChannelIsToldWhenOneOfThemFails() throws Exception {
		SelectorThread selector = new SelectorThread();
		selector.setDaemon(true);
		selector.start();
		CountDownLatch told = new CountDownLatch(2);

		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			server.configureBlocking(false);
			for (String id : new String[] { "listener-1", "listener-2" }) {
				selector.register(new ChannelHandler2() {
					@Override
					public void handleError(SelectorThread.ChannelError error) {
						if (error == SelectorThread.ChannelError.EXCEPTION) {
							told.countDown();
						}
					}

					@Override
					public void handleOperation(int readyOps, SelectableChannel channel) {
						throw new IllegalStateException(id + " failed");
					}

					@Override
					public int getInterestOps() {
						return SelectionKey.OP_ACCEPT;
					}

					@Override
					public String getLabel() {
						return id;
					}

					@Override
					public boolean isExpired(long timeout) {
						return false;
					}

					@Override
					public String getId() {
						return id;
					}
				}, server);
			}

			try (SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
				assertTrue(told.await(5, TimeUnit.SECONDS));
			}
		}
	}
}
