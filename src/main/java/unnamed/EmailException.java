package unnamed;

/**
 * A failure to send e-mail.
 */
public class EmailException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmailException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The mail server refused or could not be reached. */
	public static class MailException extends EmailException {
		private static final long serialVersionUID = 1L;

		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
