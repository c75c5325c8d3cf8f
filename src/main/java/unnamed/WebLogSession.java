package unnamed;

/**
 * Responsible for passing each web log record into an underlying
 * web log session.
 *
 */
public interface WebLogSession extends EventSink<WebLogRecord> {

	/**
	 * Called when the session is done.
	 */
	@Override
	void onDone();
}
