/*
 * Describes one HTTP-side error for TetherRecord reporting; callers set the target, numeric code
 * and ErrorCode through chained setters. getMessage joins all three, while getCode reports only
 * the ErrorCode's number.
 */
package unnamed;

public class HttpErrorInfo implements TetherRecord.ErrorInfo {
	private static final String PROTOCOL_NAME = "HTTP";

	public enum ErrorCode {
		NO_ERROR 	(0, "No Error"),
		PROXY_DOWN	(1, "Unable to connect to proxy"),
		;

		private final int code;
		private final String message;

		ErrorCode(final int code, final String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private String target = "NotSet";
	private int code = -1;
	private ErrorCode error = ErrorCode.NO_ERROR;

	@Override
	public String getMessage() {
		// Tab-separated, e.g. "host\t503\tNo Error"; the unset defaults show as "NotSet" and -1.
		return String.format("%s\t%d\t%s", target, code, error.message);
	}

	@Override
	public int getCode() {
		// Returns the enum's code, not the value stored by setCode.
		return error.code;
	}

	@Override
	public String getCategory() {
		return PROTOCOL_NAME;
	}

	public HttpErrorInfo setTarget(final String target) {
		this.target = target;
		return this;
	}

	public HttpErrorInfo setCode(final int code) {
		this.code = code;
		return this;
	}

	public HttpErrorInfo setError(final ErrorCode error) {
		this.error = error;
		return this;
	}

	@Override
	public boolean isNonFatal() {
		// Any error other than NO_ERROR counts, so PROXY_DOWN is both non-fatal here and fatal
		// below.
		return error != ErrorCode.NO_ERROR;
	}

	@Override
	public boolean isFatal() {
		return error == ErrorCode.PROXY_DOWN;
	}
}
