package unnamed;

/**
 * Reads the on/off values of report request settings as they come from forms and saved
 * requests.
 */
public final class ReportFlags {

	private ReportFlags() {
	}

	/**
	 * "0", "no", "off" and "n", in any case, mean off.
	 */
	public static boolean isFalseValue(String value) {
		String v = value.trim();
		return v.equals("0") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("n");
	}

	/**
	 * Any code other than 0 means on.
	 */
	public static boolean isEnabledCode(int code) {
		return code != 0;
	}
}
