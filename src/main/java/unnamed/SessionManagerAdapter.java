package unnamed;

/**
 * Hands each record of the metric chain to the real-time monitor sessions.
 */
public class SessionManagerAdapter implements EventFilter {

	private final TransactionMapper sessions;

	public SessionManagerAdapter(TransactionMapper sessions) {
		this.sessions = sessions;
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		sessions.accept(event);
		return true;
	}
}
