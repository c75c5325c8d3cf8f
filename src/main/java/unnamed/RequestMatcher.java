package unnamed;

import java.util.regex.Pattern;

/**
 * A wildcard pattern for a request part (URL, host or user agent): '*' stands for any text and
 * '?' for one character; matching ignores case. Two matchers are equal when their patterns are.
 */
public class RequestMatcher {

	private String pattern = "*";
	private Pattern regex = compile("*");

	public void setPattern(String pattern) {
		this.pattern = pattern;
		this.regex = compile(pattern);
	}

	/**
	 * True when the whole text matches the pattern; null text never matches.
	 */
	public String getText() {
		return pattern;
	}

	public boolean matches(String text) {
		return text != null && regex.matcher(text).matches();
	}

	private static Pattern compile(String wildcard) {
		StringBuilder re = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RequestMatcher && ((RequestMatcher) o).pattern.equals(pattern);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
