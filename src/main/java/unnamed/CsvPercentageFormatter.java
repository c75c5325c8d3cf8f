/*
 * Prints a number as a percentage with two decimals in the default locale, for example 12.5 gives
 * "12.50%"; null or empty text gives "".
 */
package unnamed;

import java.util.function.Function;

public class CsvPercentageFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportCsvPercentageFormatter";

    @Override
    public String apply(Object input) {
        if (input == null) {
            return "";
        } else {
            double number;
            if (input instanceof Double) {
                number = (double) input;
            } else {
                String text = input.toString();
                if (text.isEmpty()) {
                    return "";
                }
                // Text that is not a number throws NumberFormatException.
                number = Double.valueOf(text).doubleValue();
            }
            return String.format("%.2f%%", number);
        }
    }

}
