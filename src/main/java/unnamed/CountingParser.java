package unnamed;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Reads through another parser and counts the records it hands out; the count is reported as
 * "recordsCounted" with the progress.
 */
public class CountingParser extends LogfileParser {
	private final LogfileParser parser;
	private int count;

	public CountingParser(LogfileParser parser) {
		this.parser = parser;
	}

	@Override
	public void setConfiguration(LogfileConfiguration configuration) {
		parser.setConfiguration(configuration);
	}

	@Override
	public LogRecord readRecord() throws ParseException2 {
		LogRecord record = parser.readRecord();
		count++;
		return record;
	}

	@Override
	public void close() {
		parser.close();
	}

	@Override
	public void updateProgress(LogfileParserObservationData observer) {
		parser.updateProgress(observer);
		observer.getAdditionalInfo().put("recordsCounted", count);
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
		return parser.isSynchronous();
	}
}
