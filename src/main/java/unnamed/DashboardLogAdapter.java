package unnamed;

/**
 * Hands the dashboard's web log records to the session that the facade sets, until it is closed.
 */
public class DashboardLogAdapter implements LifecycleListener {

	private volatile WebLogSession sink;

	public void setSink(WebLogSession sink) {
		this.sink = sink;
	}

	@Override
	public void onRecord(WebLogRecord record) {
		final WebLogSession current = sink;
		if (current != null) {
			current.addRecord(record);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		final WebLogSession current = sink;
		if (current != null) {
			current.onDone();
		}
	}

	/**
	 * Ends the session and drops it; later records are ignored until a new sink is set.
	 */
	public void close() {
		onStop();
		sink = null;
	}
}
