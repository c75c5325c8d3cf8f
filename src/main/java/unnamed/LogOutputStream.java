package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import wc.utils.logging.logging;

/**
 * Takes the output of the log4j appender (each message ends with the byte 2) and writes each
 * message to the profiler: WARN, ERROR and FATAL messages as errors, the others at the minimum
 * level.
 */
public class LogOutputStream extends OutputStream
{
	private static final String SOURCE = "log4j";
	private static final int END_OF_MESSAGE = 2;

	private final ByteArrayOutputStream message = new ByteArrayOutputStream();

	@Override
	public synchronized void write(int b)
	{
		if (b == END_OF_MESSAGE) {
			flushMessage();
		} else {
			message.write(b);
		}
	}

	@Override
	public synchronized void flush()
	{
		flushMessage();
	}

	private void flushMessage()
	{
		if (message.size() == 0) {
			return;
		}
		String text = message.toString(StandardCharsets.UTF_8).trim();
		message.reset();
		if (text.isEmpty()) {
			return;
		}
		if (text.startsWith("WARN") || text.startsWith("ERROR") || text.startsWith("FATAL")) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(SOURCE, "log", text);
			}
		} else if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(SOURCE, "log", text);
		}
	}
}
