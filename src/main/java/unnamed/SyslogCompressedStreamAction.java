/*
 * Formats each received syslog event as text and writes it into a gzip stream wrapped around the
 * output stream that a StreamSource supplies, while counting events against a limit. Once the
 * count passes the limit, process calls the registered listener after every further event, not
 * just once. If opening or writing fails, the gzip stream becomes null and later events are only
 * counted. reset closes the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

public class SyslogCompressedStreamAction extends FilteringSyslogEventConsumer {
	private static final String LOG_NAME = "SyslogCompressedStreamAction";
	private GZIPOutputStream gzipStream;
	private final SyslogMessageFormatter formatter = new SyslogMessageFormatter();
	private final String name;
	private int recordCount = 0;
	private int recordLimit = 5_000;
	private Runnable limitListener = null;

	public interface StreamSource {
		OutputStream getOutputStream() throws IOException;
		String getName();
	}


	public SyslogCompressedStreamAction(StreamSource source) throws IOException {
		this.name = source.getName();
		try {
			// 4096 is the gzip buffer size in bytes. If opening fails, the constructor logs the
			// error and carries on with a null stream instead of throwing.
			this.gzipStream = new GZIPOutputStream(source.getOutputStream(), 4096);
		} catch (IOException e) {
			if (AppLogger.getInstance().errorReady()) {
				AppLogger.getInstance().error(LOG_NAME, "startGzipOutputStream",
						String.format("ERROR: Unable to initiate compressed outputstream. %s", e));
			}
			this.gzipStream = null;
		}
	}

	@Override
	public String getStatus() {
		return this.name;
	}

	public void setRecordLimit(int recordLimit) {
		this.recordLimit= recordLimit;
	}

	public void setLimitListener(Runnable listener) {
		this.limitListener = listener;
	}

	public boolean isLimitReached() {
		// The comparison is strictly greater. With the default limit of 5000, the 5001st event is
		// the first one to report the limit as reached.
		return recordCount > recordLimit;
	}

	@Override
	public void process(SyslogServerEventIF sseif) {
		// The count rises even when no stream is open, so the limit can still be reached after a
		// write failure.
		recordCount++;
		if (this.gzipStream != null) {
			LogRecord record = new LogRecord(Level.INFO, "SyslogCompressedStreamAction::act");
			record.setParameters(new Object[]{sseif});
			try {
				this.gzipStream.write(formatter.format(record).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				if (AppLogger.getInstance().errorReady()) {
					AppLogger.getInstance().error("SyslogCompressedStreamAction", "act",
							String.format("ERROR: Unable to write %s compressed outputstream. %s", sseif, e));
				}
				// reset closes the stream first. The field is then nulled so that later events
				// skip the write.
				reset();
				this.gzipStream = null;
			}
		}
		if (isLimitReached()) {
			if (AppLogger.getInstance().infoReady()) {
				AppLogger.getInstance().info(LOG_NAME, "act", String.format("Syslog captured limit of %d reached.", recordLimit));
			}
			if (null != limitListener) {
				limitListener.run();
			}
		}
	}

	@Override
	public void reset() {
		//stop our streams
		if (this.gzipStream != null) {
			try {
				this.gzipStream.close();
			} catch (IOException e) {
				if (AppLogger.getInstance().errorReady()) {
					AppLogger.getInstance().error("SyslogCompressedStreamAction", "shutdown",
							String.format("ERROR: Unable to close outputstream. %s", e));
				}
				// After a failed close the stream is dropped, so no later write or close is tried
				// on it.
				this.gzipStream = null;
			}
		}
	}
}
