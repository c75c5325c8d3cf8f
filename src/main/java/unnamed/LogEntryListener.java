package unnamed;

/**
 * Takes the web log records of the proxy's requests.
 */
public interface LogEntryListener {

	void add(WebLogRecord record);
}
