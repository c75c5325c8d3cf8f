package unnamed;

/**
 * Text helpers for the HTML the console and the reports show.
 */
public final class TextUtil {

	private static final String URL_BREAKS = "/?&=.-_";

	private TextUtil() {
	}

	/**
	 * The URL with a line break opportunity (&lt;wbr&gt;) after each separator, so long URLs wrap in
	 * a report table.
	 */
	public static StringBuilder makeUrlWrapable(String url) {
		StringBuilder sb = new StringBuilder(url.length() + 16);
		for (char c : url.toCharArray()) {
			sb.append(c);
			if (URL_BREAKS.indexOf(c) >= 0) {
				sb.append("<wbr>");
			}
		}
		return sb;
	}

	/**
	 * The text without the characters that would break the HTML it is put into: &lt; &gt; " ' &amp;
	 * and control characters.
	 */
	public static String removeInvalidHtmlChars(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if ("<>\"'&".indexOf(c) < 0 && !Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
