/*
 * Formats a chart cell by passing the element at index 1 of its List to CsvPercentageFormatter;
 * null gives an empty string.
 */
package unnamed;

import java.util.List;
import java.util.function.Function;

public class CsvPercentageChartFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportCsvPercentageChartFormatter";

    private final CsvPercentageFormatter percentageFormatter = new CsvPercentageFormatter();

    @Override
    public String apply(Object input) {
        if (input == null) {
            return "";
        } else {
            List<?> inputValues = (List<?>) input;
            // Input that is not a List throws ClassCastException, and a list with fewer than two
            // elements throws IndexOutOfBoundsException.
            Object percentage = inputValues.get(1);
            return percentageFormatter.apply(percentage);
        }
    }

}
