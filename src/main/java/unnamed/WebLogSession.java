package unnamed;

/**
 * Responsible for passing each web log record into an underlying
 * web log session.
 *
 */
public interface WebLogSession extends EventSink<WebLogRecord> {

	/**
	 * Passes one record into the session.
	 */
	void addRecord(WebLogRecord record);

	@Override
	default void onResult(WebLogRecord record) {
		addRecord(record);
	}

	/**
	 * Called when the session is done.
	 */
	@Override
	void onDone();
}
