package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import wc.proxy.proxyConfiguration;

class ConnectionTrackerTest {

	private final List<TimestampOffset> history = new ArrayList<>();
	private final ConnectionTracker tracker = new ConnectionTracker(new TimestampOffsetStore() {
		@Override
		public List<TimestampOffset> findBetween(long startTime, long endTime) {
			return history;
		}

		@Override
		public void add(TimestampOffset offset) {
			history.add(offset);
		}
	});
	private final DeviceAddress account = DeviceAddress.ofSerial("1");

	@AfterEach
	void defaults() {
		proxyConfiguration.getInstance().setParameter("connection_limit", null);
		proxyConfiguration.getInstance().setParameter("keep_alive_connection_limit", null);
	}

	@Test
	void opensAndClosesAreCountedAndTheLimitsTripAndResolve() {
		proxyConfiguration.getInstance().getParameter("connection_limit");
		proxyConfiguration.getInstance().setParameter("connection_limit", "3");
		proxyConfiguration.getInstance().setParameter("keep_alive_connection_limit", "2");

		tracker.trackConnection(new ConnectionOpenEvent(account, 1, "127.0.0.1"));
		assertEquals(1, tracker.getOpenCount());
		assertTrue(tracker.getStats().isIdle());

		tracker.trackConnection(new ConnectionOpenEvent(account, 2, "127.0.0.1"));
		assertTrue(tracker.getStats().isLimited());
		assertFalse(tracker.getStats().isHardLimited());

		tracker.trackConnection(new ConnectionOpenEvent(account, 3, "127.0.0.1"));
		assertTrue(tracker.getStats().isHardLimited());
		assertEquals(3, tracker.getTotalCount());

		// The hard limit resolves below the keep-alive limit, the reset limit below half of it.
		tracker.trackConnection(new ConnectionCloseEvent(account, 3, "127.0.0.1", ClientCloseReason.INSTANCE));
		assertTrue(tracker.getStats().isHardLimited());
		tracker.trackConnection(new ConnectionCloseEvent(account, 2, "127.0.0.1", ClientCloseReason.INSTANCE));
		assertFalse(tracker.getStats().isHardLimited());
		assertTrue(tracker.getStats().isLimited());
		tracker.trackConnection(new ConnectionCloseEvent(account, 1, "127.0.0.1", ClientCloseReason.INSTANCE));
		assertEquals(0, tracker.getOpenCount());
		assertTrue(tracker.getStats().isIdle());

		tracker.flushWindow();
		assertEquals(1, history.size());
		assertEquals(3, history.get(0).getOffset());
		assertEquals(0, tracker.getTotalCount());
	}
}
