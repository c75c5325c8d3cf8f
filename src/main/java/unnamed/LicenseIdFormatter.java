package unnamed;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats the number of licensed IDs for display, grouped by the locale (e.g. "1,000").
 */
public final class LicenseIdFormatter {

	private LicenseIdFormatter() {
	}

	public static String format(final int licenseIds, final Locale locale) {
		return NumberFormat.getIntegerInstance(locale).format(licenseIds);
	}
}
