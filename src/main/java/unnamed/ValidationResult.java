package unnamed;

/**
 * The outcome of a validation: invalid until marked valid, with a message telling what failed.
 */
public class ValidationResult {
	private boolean valid = false;
	public String message = "";

	public void markValid() {
		this.valid = true;
	}

	public boolean isValid() {
		return valid;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
