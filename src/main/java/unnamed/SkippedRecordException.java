package unnamed;

/**
 * Indicates that a record was skipped because of its result code.
 * 
 */
@SuppressWarnings("serial")
public class SkippedRecordException extends ParseException2 {
	/**
	 * Keeps the skipped line so that callers can report it.
	 */
	public SkippedRecordException(final String resultCode, final String line) {
		super(String.format("Skipped result code %s", resultCode), line);
	}
}
