/*
 * Carries a parse failure with an optional cause and, when the caller knows it, the log line that
 * failed, plus a fatal flag set after construction.
 */
package unnamed;

public class ParseException2 extends Exception {
	/**
	 * False unless set; the text parser sets it for I/O errors and missing header keywords.
	 */
	private boolean fatal;
	private String line;
	
	public ParseException2() {
		super();
	}

	public ParseException2(final String m) {
		super(m);
	}

	public ParseException2(final String m, final String line) {
		super(m);
		this.line = line;
	}

	public ParseException2(final Throwable cause) {
		super(cause);
	}

	public ParseException2(final Throwable cause, final String line) {
		super(cause);
		this.line = line;
	}

	
	public boolean getFatal() {
		return fatal;
	}
	
	public void setFatal(final boolean fatal) {
		this.fatal = fatal;
	}

	public String getLine() {
		return line;
	}

	public void setLine(final String line) {
		this.line = line;
	}
}
