/*
 * Callback that receives each WebLogRecord passed to onLogEntry.
 */
package unnamed;

public interface WebLogListener {
	void onLogEntry(WebLogRecord log);
}
