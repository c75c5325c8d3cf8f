package wc.utils.event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

/**
 * The event thread: events queued from anywhere are handed, in order, to every registered
 * handler whose interested class the event is an instance of. The program starts it on its own
 * thread at start-up and stops it with {@link #shutdown()}.
 */
public class WCEventThread implements Runnable {
	private static final String CURRENT_CLASS_NAME = "WCEventThread";
	private static final WCEventThread instance = new WCEventThread();

	private final BlockingQueue<WCEvent> queue = new LinkedBlockingQueue<>();
	private final CopyOnWriteArrayList<WCEventHandler<? extends WCEvent>> handlers = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	private WCEventThread() {
	}

	public static WCEventThread getInstance() {
		return instance;
	}

	/** Queues the event; false when there is none. */
	public boolean queueEvent(WCEvent event) {
		return event != null && queue.offer(event);
	}

	/** Registers the handler unless one of its class is registered already. */
	public synchronized void addProxyEventHandlerOnce(WCEventHandler<? extends WCEvent> handler) {
		if (handlers.stream().noneMatch(h -> h.getClass() == handler.getClass())) {
			handlers.add(handler);
		}
	}

	/** Ends the loop after the event in hand; events still queued are dropped. */
	public void shutdown() {
		running = false;
		queue.clear();
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				WCEvent event = queue.poll(500, TimeUnit.MILLISECONDS);
				if (event != null && running) {
					dispatch(event);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void dispatch(WCEvent event) {
		for (WCEventHandler handler : handlers) {
			if (handler.getInterestedEventClass().isInstance(event)) {
				try {
					handler.handleEvent(event);
				} catch (RuntimeException e) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "dispatch", e);
					}
				}
			}
		}
	}
}
