package wc.utils.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WCEventThreadTest {

	static class PortEvent implements WCEvent {
	}

	static class OtherEvent implements WCEvent {
	}

	static class PortHandler implements WCEventHandler<PortEvent> {
		final CountDownLatch handled = new CountDownLatch(1);
		int count;

		@Override
		public void handleEvent(PortEvent event) {
			count++;
			handled.countDown();
		}

		@Override
		public Class<? extends WCEvent> getEventClass() {
			return PortEvent.class;
		}

		@Override
		public Class<? extends WCEvent> getInterestedEventClass() {
			return PortEvent.class;
		}
	}

	@Test
	void eventReachesOnlyHandlersOfItsClassUntilShutdown() throws InterruptedException {
		PortHandler handler = new PortHandler();
		Thread thread = new Thread(WCEventThread.getInstance(), "WCEventHandler");
		thread.start();
		WCEventThread.getInstance().addProxyEventHandlerOnce(handler);

		assertFalse(WCEventThread.getInstance().queueEvent(null));
		assertTrue(WCEventThread.getInstance().queueEvent(new OtherEvent()));
		assertTrue(WCEventThread.getInstance().queueEvent(new PortEvent()));
		assertTrue(handler.handled.await(5, TimeUnit.SECONDS));
		assertEquals(1, handler.count);

		WCEventThread.getInstance().shutdown();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
