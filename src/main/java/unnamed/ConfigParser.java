package unnamed;

/**
 * Number parsing and formatting for configuration values: each parse returns the given default
 * when the text is null, empty or not a number.
 */
public final class ConfigParser
{
	private ConfigParser()
	{
	}

	public static int parseInt(int def, String s)
	{
		return (int) parseLong(def, s, 10);
	}

	public static int parseIntOr(int def, String s)
	{
		return parseInt(def, s);
	}

	public static int parseIntOrDefault(int def, String s)
	{
		return parseInt(def, s);
	}

	public static int parseOrDefault(int def, String s)
	{
		return parseInt(def, s);
	}

	/** A port number 1..65535, else the default. */
	public static int parsePort(int def, String s)
	{
		int port = parseInt(def, s);
		return port > 0 && port <= 65535 ? port : def;
	}

	/** A value clamped into the int range, not below the minimum. */
	public static int parseIntBounded(int min, long value)
	{
		return (int) Math.max(min, Math.min(Integer.MAX_VALUE, value));
	}

	public static long parseLong(long def, String s)
	{
		return parseLong(def, s, 10);
	}

	public static long parseLong(long def, String s, int radix)
	{
		if (s == null) {
			return def;
		}
		try {
			return Long.parseLong(s.trim(), radix);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long parseLongOrDefault(long def, String s)
	{
		return parseLong(def, s);
	}

	public static long toLong(long def, String s)
	{
		return parseLong(def, s);
	}

	/** A user, group or file uid: a whole number, else the default. */
	public static long parseUid(long def, String s)
	{
		return parseLong(def, s);
	}

	public static long resolveUid(long def, String s)
	{
		return parseUid(def, s);
	}

	/** A timeframe filter uid: an int, else the default. */
	public static int resolveUid(int def, String s)
	{
		return parseInt(def, s);
	}

	public static long buildFileUid(long def, String s)
	{
		return parseUid(def, s);
	}

	public static double parseDouble(double def, String s)
	{
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int roundToInt(double value)
	{
		return (int) Math.round(value);
	}

	/** The value as text, or the default for a negative or missing value. */
	public static String toStringOrDefault(String def, Object value)
	{
		if (value == null || (value instanceof Number && ((Number) value).doubleValue() < 0)) {
			return def;
		}
		return String.valueOf(value);
	}

	public static String formatInt(String def, long value)
	{
		return toStringOrDefault(def, value);
	}

	public static String formatLong(String def, long value)
	{
		return toStringOrDefault(def, value);
	}
}
