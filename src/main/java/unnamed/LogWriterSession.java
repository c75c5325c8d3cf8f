package unnamed;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import wc.utils.logging.logging;

/**
 * Writes records to a file through ProxyLogHandler, under the logger named "wc.proxy" followed
 * directly by purpose.
 */
public final class LogWriterSession implements WebLogSession {
  private final static String sessionName = "WebLogWriterSession";
  private Logger logger;

  /***
   * Creates a new log writer session
   * @param filePath The log file path to write to
   * @param purpose The intent of the file
   */
  public LogWriterSession(final String filePath, final String purpose) {
    super();
    this.logger = Logger.getLogger("wc.proxy" + purpose);
    this.logger.setLevel(Level.INFO);
    final Handler fileHandler = new ProxyLogHandler(filePath);
    fileHandler.setFormatter(new ClfLogFormatter(true));
    fileHandler.setErrorManager(new LoggingErrorManager());
    // Removes handlers left by an earlier session with the same purpose, so only the new file
    // receives records.
    for (final Handler oldHandler : logger.getHandlers()) {
      logger.removeHandler(oldHandler);
    }
    this.logger.addHandler(fileHandler);
    this.logger.setLevel(Level.INFO);
    this.logger.setUseParentHandlers(false);
    if (logging.getInstance().pminReady()) logging.getInstance().pmin(LogWriterSession.sessionName, "constructor", "Created New Session(" + logger.getName() + "): " + filePath);
  }

  @Override
  public void onDone() {
    if (logger != null) {
      logger.setLevel(Level.OFF);
      for (Handler handler : logger.getHandlers()) {
        handler.flush();
        handler.close();
        logger.removeHandler(handler);
      }

      if (logging.getInstance().pminReady()) logging.getInstance().pmin(LogWriterSession.sessionName, "tearDown", "Stopped Session(" + logger.getName() + ")");
      logger = null;
    }
  }

  @Override
  public void addRecord(final WebLogRecord record) {
    logger.log(record.getLogRecord());
  }

  /***
   * Writes a new line to the file owned by this session
   * @param rawLine The pre-formatted line to write
   */
  public void writeLine(final String rawLine) {
    logger.log(Level.INFO, rawLine);
  }

}
