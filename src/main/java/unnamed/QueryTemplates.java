package unnamed;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of query and report templates.
 */
public final class QueryTemplates {
	private static final Pattern NAMED = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");

	private QueryTemplates() {
	}

	/**
	 * Replaces each {{name}} of the template with the value of name in params. A name that params
	 * lacks is left as it stands.
	 */
	public static String render(String template, Map<String, String> params) {
		Matcher m = NAMED.matcher(template);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String value = params.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
