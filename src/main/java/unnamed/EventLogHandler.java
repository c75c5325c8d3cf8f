/*
 * Writes formatted event records into one HTML file used as a ring: after the formatter head,
 * entries are written in place with a marker after the newest one, and every 25000 entries writing
 * restarts just after the head, overwriting the oldest. The entry count and byte position are
 * saved to ConfigStore on close and read back by the constructor when the file already exists, so
 * a restart resumes where it stopped.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class EventLogHandler extends StreamHandler {
  private static final String handlerName = "loggingEventLogHandler";
  private Object lock = new Object();
  private RandomAccessFile file = null;
  private final static int resetInterval = 25000 ;
  private int lineNumber = -1;
  private int filePosition = 0;
  private final static String trailerMarker = "<font color=\"#FF6600\">^^^^^^^^^^^^^^^^^^^^^^^^^^^^</font>";
  private boolean headerWritten = false;
  /**
   * Head length in characters, filled on the first publish; writeBytes writes one byte per char,
   * so it is also the byte offset of the first entry.
   */
  private int headLength = -1;

  public EventLogHandler(final String outputLogLocation) throws IOException {
    super();
    final String methodName = "constructor";
    if (FileHelper.exists(outputLogLocation + utilProductPaths.getFileSeparator() + "eventlog.html")) {
      headerWritten = true;
      lineNumber = IntParser.parse(0, ConfigStore.INSTANCE.getValue("event.log.lastlinenumber", "0"));
      filePosition = IntParser.parse(0, ConfigStore.INSTANCE.getValue("event.log.lastposition", "0"));
    }
    file = new RandomAccessFile(outputLogLocation + utilProductPaths.getFileSeparator() + "eventlog.html", "rwd");
    file.seek(filePosition);
  }

  @Override
  public boolean isLoggable(final LogRecord record) {
    // Level and filter are not checked; any record is accepted while the file is open.
    return isOpen();
  }

  @Override
  public void publish(final LogRecord record) {
    final String methodName = "publish";
    if (isLoggable(record)) {
      try {
        synchronized (lock) {
          if (!headerWritten) {
            file.writeBytes(getFormatter().getHead(this));
            lineNumber = 0;
            // headLength may still be -1 here; the reset below, taken because lineNumber is 0,
            // moves the position to just after the head.
            filePosition = headLength;
            headerWritten = true;
          }
          if (headLength < 0) {
            headLength = getFormatter().getHead(this).length();
          }
          // True when lineNumber is 0 or has reached 25000, since it is zeroed here and only
          // counts up.
          if (lineNumber % EventLogHandler.resetInterval == 0) {
            lineNumber = 0;
            filePosition = headLength;
            file.seek(filePosition);
          }
          // we append the trailer marker so that the current write position is visible in the file.
          final StringBuffer buf = new StringBuffer(getFormatter().format(record)).append(EventLogHandler.trailerMarker);
          file.writeBytes(buf.toString());
          // advance only past the entry, so the next entry overwrites the marker
          filePosition += buf.length() - EventLogHandler.trailerMarker.length();
          // Example: a 60-char entry written at position 200 moves the position to 260, where the
          // marker begins.
          file.seek(filePosition);
          lineNumber++;
        }
      } catch (final Exception e) {
        if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(EventLogHandler.handlerName, methodName, e);
      }
    }
  }

  @Override
  public synchronized void flush() {
    // do nothing.
  }

  @Override
  public void close() throws SecurityException {
    final String methodName = "close";
    if (isOpen()) {
      try {
        // save off the current progress should a restart occur.
        persistProgress();
        // The tail is written at the current position, over the start of the marker.
        file.writeBytes(getFormatter().getTail(this));
        file.close();
      } catch (final Exception e) {
        if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(EventLogHandler.handlerName, methodName, e);
      }
      file = null;
    }
  }

  private void persistProgress() {
    ConfigStore.INSTANCE.setValue("event.log.lastlinenumber", lineNumber);
    ConfigStore.INSTANCE.setValue("event.log.lastposition", filePosition);
  }

  public boolean isOpen() {
    return file != null;
  }
}
