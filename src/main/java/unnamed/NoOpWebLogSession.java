package unnamed;

/**
 * No Op implementation of the web log session.
 *
 */
public class NoOpWebLogSession implements WebLogSession {

	// The val for the session name
	private static final String SESSION_NAME = "WebLogFlushSession";
	
	/**
	 * Create a new web log session.
	 */
	public NoOpWebLogSession() {
		
	}

	/**
	 * Does nothing with the given record.
	 * 
	 * @param data
	 */
	@Override
	public void addRecord(WebLogRecord data) {
		
	}

	/**
	 * Does nothing when the session is done.
	 */
	@Override
	public void onDone() {

	}
}
