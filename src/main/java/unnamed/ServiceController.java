package unnamed;

import java.util.Optional;

/**
 * Non-cloud web log service: while started, the proxy's web log records go through a dispatcher
 * to the web log session that the product settings select (local log file, syslog or remote
 * logger).
 */
public class ServiceController implements MessageNotifier {

	private final RecordDispatcher2 logSink = new RecordDispatcher2();
	private WebLogSession session;

	@Override
	public void onEntry(WebLogRecord record) {
		logSink.dispatch(record);
	}

	@Override
	public synchronized void start() {
		stop();
		session = WebLogSessionFactory.createSession();
		logSink.start(session);
	}

	@Override
	public synchronized void stop() {
		logSink.stop();
		if (session != null) {
			session.onDone();
			session = null;
		}
	}

	@Override
	public Optional<MessageSupplier> getMessageSupplier() {
		// Only a syslog session reports its transmit statistics.
		return session instanceof SyslogWriterSession ? Optional.of(((SyslogWriterSession) session).getStats()) : Optional.empty();
	}
}
