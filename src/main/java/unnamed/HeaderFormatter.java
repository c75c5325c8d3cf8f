package unnamed;

import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Formatter whose files start with a header line; the file handler turns the header off when it
 * appends to a file that already exists.
 */
public abstract class HeaderFormatter extends Formatter {
	protected boolean headerEnabled;
	/** The MessageFormat pattern of a record. */
	protected final String name;
	private final String header;

	/**
	 * @param headerEnabled whether the header is written at the head of a new file
	 * @param pattern MessageFormat pattern of a record, {0} being the record's message
	 * @param header the header text
	 */
	public HeaderFormatter(boolean headerEnabled, String pattern, String header) {
		this.headerEnabled = headerEnabled;
		this.name = pattern;
		this.header = header;
	}

	public void setHeaderEnabled(boolean headerEnabled) {
		this.headerEnabled = headerEnabled;
	}

	@Override
	public String getHead(Handler h) {
		return headerEnabled ? header : "";
	}

	@Override
	public String format(LogRecord record) {
		return MessageFormat.format(name, record.getMessage());
	}
}
