package com.wc.reporter.metric.client.queries;

import java.util.Locale;

/**
 * Writes byte counts for people to read.
 */
public final class SizeUtils {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private SizeUtils() {
	}

	/**
	 * The size in the largest unit (of 1024) that keeps it at least 1, with one decimal: 1536
	 * gives "1.5 KB", 100 gives "100 B".
	 */
	public static String toString(double bytes) {
		int unit = 0;
		double value = bytes;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? String.format(Locale.ROOT, "%.0f B", value) : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
	}
}
