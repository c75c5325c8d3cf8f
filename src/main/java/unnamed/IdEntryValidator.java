package unnamed;

/**
 * Checks the IDs (user names, addresses) entered or imported for groups and IDs: an ID is
 * trimmed of white space and surrounding quotes, and must then be non-empty, at most 128
 * characters and free of control characters.
 */
public class IdEntryValidator {
	private static final int MAX_LENGTH = 128;

	/** The store or certificate chain that callers hand in is not needed by these rules. */
	public IdEntryValidator(Object... context) {
	}

	/** The ID without surrounding white space and quotes; null stays null. */
	public String sanitize(String id) {
		if (id == null) {
			return null;
		}
		String s = id.trim();
		while (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			s = s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	/** Valid when every ID passes; the message names the first one that does not. */
	public ValidationResult validate(String[] ids) {
		ValidationResult result = new ValidationResult();
		for (String id : ids) {
			String problem = check(id);
			if (problem != null) {
				result.setMessage("Invalid ID (" + id + "): " + problem);
				return result;
			}
		}
		result.markValid();
		return result;
	}

	private static String check(String id) {
		if (id == null || id.isEmpty()) {
			return "empty";
		}
		if (id.length() > MAX_LENGTH) {
			return "longer than " + MAX_LENGTH + " characters";
		}
		for (int i = 0; i < id.length(); i++) {
			if (Character.isISOControl(id.charAt(i))) {
				return "control character at " + i;
			}
		}
		return null;
	}
}
