/*
 * Describes one HTTPS-side error for TetherRecord reporting; host, port, DNS name, redirect log
 * and attempt count are filled through chained setters, and the ErrorCode supplies the code, the
 * message and whether the error is fatal. Unset text fields print as "-" and unset numbers as -1.
 */
package unnamed;

public class HttpsErrorInfo implements TetherRecord.ErrorInfo {
	private static final String PROTOCOL_NAME = "HTTPS";

	public enum ErrorCode {
		/**
		 * The third value decides isFatal, so only NO_REDIRECT_LOG and PROXY_DOWN are fatal.
		 */
		NO_ERROR 			(0, "No Error", false),
		NO_REDIRECT_LOG		(1, "No redirect log entry (Fatal)", true),
		NO_DNS_ENTRY		(2, "No DNS entry", false),
		PROXY_DOWN			(3, "Unable to connect to proxy", true),
		;

		private final int code;
		private final String message;
		private final boolean fatal;

		ErrorCode(final int code, final String message, final boolean fatal) {
			this.code = code;
			this.message = message;
			this.fatal = fatal;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public boolean isFatal() {
			return fatal;
		}
	}

	private String host = "-";
	private int port = -1;
	private String dnsName = "-";
	private String redirectLog = "-";
	private int attempts = -1;
	private ErrorCode error = ErrorCode.NO_ERROR;

	@Override
	public String getMessage() {
		// Six tab-separated fields in a fixed order; the port is printed through %s, so -1 appears
		// as "-1".
		return String.format("%s\t%s\t%s\t%s\t%d\t%s", host, port, dnsName, redirectLog, attempts, error.message);
	}

	@Override
	public int getCode() {
		return error.code;
	}

	@Override
	public String getCategory() {
		return PROTOCOL_NAME;
	}

	public HttpsErrorInfo setRedirectLog(final String redirectLog) {
		this.redirectLog = redirectLog;
		return this;
	}

	public HttpsErrorInfo setAttempts(final int attempts) {
		this.attempts = attempts;
		return this;
	}

	public HttpsErrorInfo setError(final ErrorCode error) {
		this.error = error;
		return this;
	}

	public HttpsErrorInfo setHost(final String host) {
		this.host = host;
		return this;
	}

	public HttpsErrorInfo setPort(final int port) {
		this.port = port;
		return this;
	}

	public HttpsErrorInfo setDnsName(final String dnsName) {
		this.dnsName = dnsName;
		return this;
	}

	@Override
	public boolean isNonFatal() {
		// True for fatal errors as well, so this alone does not separate fatal from non-fatal
		// errors; isFatal must also be checked.
		return error != ErrorCode.NO_ERROR;
	}

	public boolean isNoError() {
		return error == ErrorCode.NO_ERROR;
	}

	@Override
	public boolean isFatal() {
		return error.fatal;
	}
}
