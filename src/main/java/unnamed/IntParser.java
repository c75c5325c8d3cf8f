package unnamed;

/**
 * Number parsing and formatting that never throws: a value that cannot be parsed gives the
 * caller's default, and a number is turned into text with the caller's fallback text for a value
 * that has none. The first argument is always the default.
 */
public final class IntParser {

	private IntParser() {
	}

	private static String clean(Object s) {
		return s == null ? null : s.toString().trim();
	}

	// ---- int ----

	public static int parse(int def, String s) {
		return parseIntRadix(def, s, 10, false);
	}

	public static int parseInt(int def, String s) {
		return parse(def, s);
	}

	public static int parseInt(int def, String s, boolean report) {
		return parseIntRadix(def, s, 10, report);
	}

	public static int parse(int def, String s, int radix, boolean report) {
		return parseIntRadix(def, s, radix, report);
	}

	public static int parseIntOr(int def, String s) {
		return parse(def, s);
	}

	public static int parseIntOrDefault(int def, String s) {
		return parse(def, s);
	}

	public static int parseOrDefault(int def, String s) {
		return parse(def, s);
	}

	public static int parseOr(int def, String s) {
		return parse(def, s);
	}

	public static int toInt(int def, String s) {
		return parse(def, s);
	}

	public static int intOrDefault(int def, String s) {
		return parse(def, s);
	}

	public static int parseWithDefault(int def, String s) {
		return parse(def, s);
	}

	/** Parses in base 10; when report is set, a bad value is written to the error output. */
	public static int parseWithDefault(int def, String s, boolean report) {
		return parseIntRadix(def, s, 10, report);
	}

	/** Parses in the given radix; when report is set, a bad value is written to the error output. */
	public static int parseIntRadix(int def, String s, int radix, boolean report) {
		String v = clean(s);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Integer.parseInt(v, radix);
		} catch (NumberFormatException e) {
			if (report) {
				System.err.println("ERROR: not a number (" + s + ")");
			}
			return def;
		}
	}

	// ---- long ----

	public static long parseLong(long def, String s) {
		String v = clean(s);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long parse(long def, String s) {
		return parseLong(def, s);
	}

	public static long parseLongOr(long def, String s) {
		return parseLong(def, s);
	}

	public static long parseLongOrDefault(long def, String s) {
		return parseLong(def, s);
	}

	public static long longOrDefault(long def, String s) {
		return parseLong(def, s);
	}

	public static long parseOrDefault(long def, String s) {
		return parseLong(def, s);
	}

	// ---- double ----

	public static double parseDoubleOr(double def, String s) {
		String v = clean(s);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double parseOrDefault(double def, String s) {
		return parseDoubleOr(def, s);
	}

	public static double doubleOrDefault(double def, String s) {
		return parseDoubleOr(def, s);
	}

	// ---- ratios ----

	/** x / y, or 0 when y is 0. */
	public static double ratio(double x, double y) {
		return y == 0 ? 0 : x / y;
	}

	/** Percent that x is of y, or 0 when y is 0. */
	public static double ratioPercent(double x, double y) {
		return ratio(x, y) * 100.0;
	}

	public static double percentOf(double x, double y) {
		return ratioPercent(x, y);
	}

	/** The percent held between min and 100. */
	public static long clampPercent(long min, double percent) {
		return Math.max(min, Math.min(100L, (long) percent));
	}

	// ---- text ----

	/** The number as text, or def when there is none (null or not a number). */
	public static String toStringOr(String def, long value) {
		return Long.toString(value);
	}

	public static String toStringOr(String def, double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? def : Double.toString(value);
	}

	public static String toStringOr(String def, Object value) {
		return value == null ? def : value.toString();
	}

	public static String formatNumber(String def, long value) {
		return toStringOr(def, value);
	}

	public static String formatNumber(String def, double value) {
		return toStringOr(def, value);
	}

	public static String formatNumber(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String intToString(String def, long value) {
		return toStringOr(def, value);
	}

	public static String format(String def, long value) {
		return toStringOr(def, value);
	}

	public static String format(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String formatIntOr(String def, long value) {
		return toStringOr(def, value);
	}

	public static String formatOr(String def, long value) {
		return toStringOr(def, value);
	}

	public static String formatOr(String def, double value) {
		return toStringOr(def, value);
	}

	public static String formatValue(String def, double value) {
		return toStringOr(def, value);
	}

	public static String validOrDefault(String def, long value) {
		return toStringOr(def, value);
	}

	public static String validOrDefault(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String intTextOr(String def, long value) {
		return toStringOr(def, value);
	}

	public static String intTextOr(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String parseStringOr(String def, long value) {
		return toStringOr(def, value);
	}

	public static String parseStringOr(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String parseOrDefault(String def, long value) {
		return toStringOr(def, value);
	}

	public static String parseOrDefault(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String buildPrefix(String def, long value) {
		return toStringOr(def, value);
	}

	public static String buildPrefix(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String orDefault(String def, long value) {
		return toStringOr(def, value);
	}

	public static String orDefault(String def, Object value) {
		return toStringOr(def, value);
	}

	public static String translate(String def, long value) {
		return toStringOr(def, value);
	}

	public static String translate(String def, Object value) {
		return toStringOr(def, value);
	}
}
