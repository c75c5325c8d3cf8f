package unnamed;

import java.nio.channels.SocketChannel;

import wc.utils.logging.logging;

/**
 * Holds at most one registration for a NioSelectorManager. flushPending passes it on once and then
 * forgets it.
 */
public class DelayedSelectorRegistrator implements LoggingContext<ConnectionRequest> {
	/** Name used for logging. */
	private static String loggingName = "DelayedSelectorRegistrator";

	/** The selector manager that performs the registrations. */
	private ConnectionManager selector;

	/**
	 * Encapsulates a pending select operation.
	 */
	private class PendingRegistration {
		/** The connection request for which to perform the registration. */
		private ConnectionRequest runnable;

		/** The channel to register. */
		private SocketChannel channel;

		/** The interest operation to set. */
		private int interestOp;

		public PendingRegistration(ConnectionRequest request, 
			SocketChannel channel, int interestOp) {
			this.runnable = request;
			this.channel = channel;
			this.interestOp = interestOp;
		}

		public void clear() {
			runnable = null;
			channel = null;
			interestOp = 0;
		}

		@Override
		public String toString() {
			return "SafeRegisterEvent{" +
				"runnable=" + runnable +
				", channel=" + channel +
				", interestOp=" + interestOp +
				'}';
		}
	}

	/**
	 * The pending event waiting to be registered
	 */
	private PendingRegistration pending = null;

	/**
	 * @param selector The selector for which registrations are being made.
	 */
	public DelayedSelectorRegistrator(ConnectionManager selector) {
		this.selector = selector;
	}

	/**
	 * Stores an event to be registered later, replacing any earlier one.
	 */	
	@Override
	public void setPending(ConnectionRequest request, SocketChannel channel, int interestOp) {
		this.pending = new PendingRegistration(request, channel, interestOp);
	}

	/**
	 * Registers the pending event, if any, with the selector and clears it.
	 */
	@Override
	public void flushPending() {
		if (this.pending != null) {
			PendingRegistration pending = this.pending;
			// Cleared before register, so a setPending made during register is kept for the next
			// flush.
			this.pending = null;

			// With no selector, the registration is logged only when the logger is ready, and is
			// then dropped either way.
			if (selector != null) {
				selector.register(pending.runnable, pending.channel, pending.interestOp);
			} else {
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().perr(loggingName, "callRegister",
						"ERROR: Selector is null. Cannot register: " + pending);
				}
			}

			// Drops the request and channel references once handled.
			pending.clear();
		}
	}
}
