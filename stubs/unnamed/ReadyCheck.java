package unnamed;

/**
 * Stand-in for the maker's Mercury messaging library: tells whether a session may carry messages.
 */
public interface ReadyCheck {

	boolean isReady();
}
