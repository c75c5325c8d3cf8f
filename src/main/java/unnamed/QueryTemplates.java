package unnamed;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of query and report templates.
 */
public final class QueryTemplates {
	private static final Pattern NAMED = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");
	private static final Pattern POSITIONAL = Pattern.compile("\\{(\\d+)\\}");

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

	public static String format(String template, Map<String, String> params) {
		return render(template, params);
	}

	public static String replacePlaceholders(String template, Map<String, String> params) {
		return render(template, params);
	}

	public static String fillTemplate(String template, Map<String, String> params) {
		return render(template, params);
	}

	/**
	 * Replaces each {n} of the template with the n-th value (counting from 0). An index without a
	 * value is left as it stands.
	 */
	public static String format(String template, List<?> values) {
		Matcher m = POSITIONAL.matcher(template);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			String value = index < values.size() ? String.valueOf(values.get(index)) : m.group();
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static String render(String template, List<?> values) {
		return format(template, values);
	}

	public static String fillTemplate(String template, List<?> values) {
		return format(template, values);
	}

	public static String formatMessage(String template, List<?> values) {
		return format(template, values);
	}

	/** The text trimmed, with each run of white space made one space. */
	public static String normalize(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}
}
