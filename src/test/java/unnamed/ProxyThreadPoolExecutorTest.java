package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProxyThreadPoolExecutorTest {

	/** Keeps the last registration asked for and records it when it is made. */
	private static final class Registrations implements LoggingContext<String> {
		final List<String> made = new CopyOnWriteArrayList<>();
		private String pending;

		@Override
		public void setPending(String request, SocketChannel channel, int interestOp) {
			pending = request + ":" + interestOp;
		}

		@Override
		public void flushPending() {
			if (pending != null) {
				made.add(pending);
				pending = null;
			}
		}
	}

	@Test
	void theLastRegistrationAskedForInATaskIsMadeWhenTheTaskEnds() throws Exception {
		ProxyThreadPoolExecutor pool = new ProxyThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), new ThreadPoolExecutor.AbortPolicy());
		Registrations first = new Registrations();
		Registrations second = new Registrations();
		List<Object> contextAtStart = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(2);
		try {
			pool.execute(() -> {
				ConnectionStats.setContext(first);
				ConnectionStats.getContext().setPending("site", null, SelectionKey.OP_CONNECT);
				ConnectionStats.getContext().setPending("site", null, SelectionKey.OP_READ);
				assertTrue(first.made.isEmpty());
				done.countDown();
			});
			pool.execute(() -> {
				contextAtStart.add(String.valueOf(ConnectionStats.getContext()));
				ConnectionStats.setContext(second);
				done.countDown();
			});
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} finally {
			pool.shutdown();
			assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		}
		assertEquals(List.of("site:" + SelectionKey.OP_READ), first.made);
		// The pooled thread starts its next task without the previous connection's context.
		assertEquals(List.of("null"), contextAtStart);
		assertTrue(second.made.isEmpty());
	}
}
