package wc.utils.filebeat;

import java.io.IOException;

/**
 * IOException subtype used for Filebeat configuration failures, so callers catching IOException
 * also catch it. getMessage appends the cause, e.g. ("Read failed", ioe) gives "Read failed.
 * Caused by " followed by ioe.
 */
public class FilebeatException extends IOException {

	public FilebeatException() {
		super();
	}
	public FilebeatException(String message) {
		super(message);
	}

	public FilebeatException(String message, Throwable cause) {
		super(message, cause);
	}

	public FilebeatException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		return super.getMessage() + (this.getCause() != null ? ". Caused by " + this.getCause() : "");
	}
}
