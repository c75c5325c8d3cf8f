/*
 * Draws a percentage as an HTML bar whose label comes from PercentageFormatter. The input is a
 * list holding the bar value, the label value and the row style.
 */
package unnamed;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Provides an HTML bar chart representation of the given percentage.
 *
 */
public class PercentageChartFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportPercentageChartFormatter";
    private final PercentageFormatter percentageFormatter;

    /**
     * Creates the formatter.
     */
    public PercentageChartFormatter() {
        this.percentageFormatter = new PercentageFormatter();
    }

    /**
     * Provides an HTML bar chart representation of the given percentage.
     *
     * @param value the percentage
     * @return the HTML bar chart.
     */
    @Override
    public String apply(Object value) {
        if(value == null) {
            return "";

        }
        // Index 0 must be a Double because it is cast directly, index 1 goes to
        // PercentageFormatter, and index 2 is the CSS style, with "info" used when it is empty.
        List<?> params = (List<?>) value;
        String rowStyle = params.get(2).toString();
        if (rowStyle.isEmpty()) {
            rowStyle = "info";
        }
        // The bar is scaled to 75% of the cell width, so a value of 40 gives width 30.00%.
        double percent = 75 * (double) params.get(0) / 100;
        return String.format("<div class=\"percentBar %s\" style=\"width:%.2f%%;\">"
                + "<div class=\"percentLabel\">%s</div>"
                + "</div>", rowStyle.toLowerCase(Locale.ENGLISH), percent, percentageFormatter.apply(params.get(1)));
    }
}
