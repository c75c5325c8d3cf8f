package unnamed;

/**
 * Forwards the proxy's web log records to the hit dispatcher through the job queue, so the
 * request thread does not wait for the listeners. Records added while stopped are dropped.
 */
public class EventForwarder implements LogEntryListener {

	private LogBroker broker;

	public synchronized void start(EventSink<WebLogRecord> target) {
		stop();
		broker = new LogBroker(new WebLogSession() {
			@Override
			public void addRecord(WebLogRecord record) {
				target.onResult(record);
			}

			@Override
			public void onDone() {
				target.onDone();
			}
		});
		JobQueueManager.getInstance().getQueue().addJob(broker);
		JobQueueManager.getInstance().start();
	}

	@Override
	public synchronized void add(WebLogRecord record) {
		if (broker != null) {
			broker.publish(record);
		}
	}

	public synchronized void stop() {
		if (broker != null) {
			JobQueueManager.getInstance().getQueue().removeJob(broker);
			broker.clear();
			broker = null;
		}
	}
}
