package unnamed;

/**
 * Character tests of the settings readers.
 */
public final class CharUtils {

	private CharUtils() {
	}

	/** An ASCII digit, '0' to '9'. */
	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
