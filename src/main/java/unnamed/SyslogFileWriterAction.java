/*
 * Writes syslog events to log files through a dedicated java.util.logging Logger that has a single
 * file handler. The constructor picks either the raw syslog formatter or the detailed one. It
 * sends handler errors to a SyslogErrorManager keyed by the port and exposes the handler's current
 * file path as a supplier. reset silences the logger, then flushes, closes and detaches its
 * handlers.
 */
package unnamed;

import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

import wc.utils.logging.logging;

public class SyslogFileWriterAction extends FilteringSyslogEventConsumer {
	private static final String LOG_NAME = "SyslogFileWriterAction";
	private final Logger logger;
	private final Supplier<String> pathSupplier;
	private final String description;

	public SyslogFileWriterAction(String logPath, String name, int port, boolean formatNative, boolean append) {
		this.description = String.format("%s{ Directory=%s, Port=%d}", LOG_NAME, logPath, port);
		// The name is joined straight onto the fixed prefix with no separator, so each distinct
		// name gets its own logger.
		this.logger = Logger.getLogger("wc.utils.syslog" + name);
		ProxyLogHandler handler = new ProxyLogHandler(logPath, "syslog", append);
		if(formatNative) {
			handler.setFormatter(new SyslogMessageFormatter());
		} else {
			handler.setFormatter(new SyslogDetailFormatter());
		}

		handler.setErrorManager(new SyslogErrorManager(port));
		this.pathSupplier = handler::getCurrentPath;
		logger.addHandler(handler);
		logger.setLevel(Level.INFO);
		// Without this, records would also reach the parent handlers, such as the root logger's
		// console handler.
		logger.setUseParentHandlers(false);
	}

	public Supplier<String> getPathSupplier() {
		return pathSupplier;
	}

	@Override
	public void process(SyslogServerEventIF sseif) {
		LogRecord record = new LogRecord(Level.INFO, "SyslogFileWriterAction::addRecord");
		record.setParameters(new Object[]{sseif});
		logger.log(record);
	}

	@Override
	public void reset() {
		// Setting the level to OFF first makes any log call made during shutdown drop its record
		// instead of reaching a handler that is being closed.
		logger.setLevel(Level.OFF);
		for (Handler handler : logger.getHandlers()) {
			handler.flush();
			handler.close();
			logger.removeHandler(handler);
		}

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(LOG_NAME, "shutdown",
					"Stopped syslog file writer(" + logger.getName() + ")");
		}
	}

	@Override
	public String toString() {
		return this.description;
	}
}
