package unnamed;

import java.util.Comparator;
import java.util.PriorityQueue;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Reads ahead through another parser and hands its records out in date order, so a source whose
 * records come slightly out of order within BUFFER_SIZE records is read in order.
 */
public class BufferedParser extends LogfileParser {
	private static final int BUFFER_SIZE = 1000;
	private final LogfileParser parser;
	private final PriorityQueue<LogRecord> buffer = new PriorityQueue<>(
			Comparator.comparing(LogRecord::getDate, Comparator.nullsFirst(Comparator.naturalOrder())));
	private EndOfLogException end;

	public BufferedParser(LogfileParser parser) {
		this.parser = parser;
	}

	@Override
	public void setConfiguration(LogfileConfiguration configuration) {
		parser.setConfiguration(configuration);
	}

	/**
	 * Skipped and bad records of the source are passed on as they come; the end of the source is
	 * passed on once the buffer is empty.
	 */
	@Override
	public LogRecord readRecord() throws ParseException2 {
		while (end == null && buffer.size() < BUFFER_SIZE) {
			try {
				buffer.add(parser.readRecord());
			} catch (EndOfLogException e) {
				end = e;
			}
		}
		if (buffer.isEmpty()) {
			throw end;
		}
		return buffer.poll();
	}

	@Override
	public void close() {
		buffer.clear();
		parser.close();
	}

	@Override
	public void updateProgress(LogfileParserObservationData observer) {
		parser.updateProgress(observer);
	}

	@Override
	public boolean isSeekable() {
		return parser.isSeekable();
	}

	@Override
	public int getByteSizeEstimate() {
		return parser.getByteSizeEstimate();
	}

	@Override
	public boolean isSynchronous() {
		return true;
	}
}
