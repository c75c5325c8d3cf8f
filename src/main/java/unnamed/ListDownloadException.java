package unnamed;

/**
 * A list download failed; the help path names the console's help page of the failure.
 */
public class ListDownloadException extends Exception {

	private final String helpPath;

	public ListDownloadException(final String message, final String helpPath) {
		super(message);
		this.helpPath = helpPath;
	}

	public String getHelpPath() {
		return helpPath;
	}
}
