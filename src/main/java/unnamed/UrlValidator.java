package unnamed;

/**
 * Checks the url entries of custom categories and applications: an entry is trimmed and loses its
 * scheme, and must then hold a host of letters, digits, '.', '-', '_' and '*' wildcards, followed
 * by an optional path without white space.
 */
public class UrlValidator {
	private static final int MAX_LENGTH = 2048;

	/** The entry without surrounding white space and without "http://" or "https://"; null stays null. */
	public String sanitize(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		int scheme = s.indexOf("://");
		if (scheme > 0 && s.substring(0, scheme).matches("[A-Za-z]+")) {
			s = s.substring(scheme + 3);
		}
		return s;
	}

	/** Valid when every entry passes; the message names the first one that does not. */
	public ValidationResult validate(String[] urls) {
		ValidationResult result = new ValidationResult();
		for (String url : urls) {
			String problem = check(url);
			if (problem != null) {
				result.setMessage("Invalid URL (" + url + "): " + problem);
				return result;
			}
		}
		result.markValid();
		return result;
	}

	private static String check(String url) {
		if (url == null || url.isEmpty()) {
			return "empty";
		}
		if (url.length() > MAX_LENGTH) {
			return "longer than " + MAX_LENGTH + " characters";
		}
		int slash = url.indexOf('/');
		String host = slash < 0 ? url : url.substring(0, slash);
		if (host.isEmpty() || !host.matches("[A-Za-z0-9.\\-_*]+")) {
			return "invalid host";
		}
		for (int i = 0; i < url.length(); i++) {
			if (Character.isWhitespace(url.charAt(i)) || Character.isISOControl(url.charAt(i))) {
				return "white space or control character at " + i;
			}
		}
		return null;
	}
}
