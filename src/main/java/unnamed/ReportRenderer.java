/*
 * Declares a renderer that looks up cell formatters by name and receives its settings through
 * render. As a function it maps a formatter name to a Function<Object, String>. render supplies
 * the report options, data source, locale and license.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

public interface ReportRenderer extends Function<String, Function<Object, String>> {
	/**
	 * 0x40000000 is bit 30, the highest int bit below the sign bit.
	 */
	int HIGH_BIT_FLAG = 0x40000000;

	class SizeTable {
		/**
		 * Maps 3, 6, 12 and 24 to 10, 21, 42 and 84. Every other level, including 0, returns 10.
		 */
		public int lookupSize(int nLevel) {
			switch (nLevel) {
				case 3: return 10;
				case 6: return 21;
				case 12: return 42;
				case 24: return 84;
				default:
					// The break leaves the switch, so unmatched levels reach the shared return 10
					// after it.
					break;
			} return 10;
		}
	}

	/**
	 * Interface field, so it is implicitly public static final and shared by all implementations.
	 */
	SizeTable sizeTable = new SizeTable();

    /**
     * Set the options for the renderer.
     *
     * @param reportOptions the report options to use.
     * @param source        the server data source to use.
     * @param locale        the format locale to use.
     * @param license       the license configuration.
     */
    void render(ReportOptions reportOptions, GaiDirectInterfaceWrapper source, Locale locale, License2 license);
}
