package unnamed;

/**
 * ROT13, in which stored credentials are kept: letters move 13 places, everything else stays.
 */
public final class RotCipher {

	private RotCipher() {
	}

	public static String decodeROT13(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c >= 'a' && c <= 'z') {
				c = (char) ('a' + (c - 'a' + 13) % 26);
			} else if (c >= 'A' && c <= 'Z') {
				c = (char) ('A' + (c - 'A' + 13) % 26);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
