/*
 * Formats a percentage as a whole number with a percent sign. Nonzero values strictly between -1
 * and 1 instead get the HTML-escaped markers "<1%" and "<-1%".
 */
package unnamed;

import java.util.function.Function;

/**
 * Provides a string representation for the given percentage.
 *
 * Uses whole numbers as a percentage with adjustment for fractional values (<1% or <-1%)
 *
 */
public class PercentageFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportPercentageFormatter";

    /**
     * Returns the string representation of the provided argument.
     * May be &lt;1% or &lt;-1% if the percentage is fractional and will be rounded down to 0.
     *
     * @param percent the percentage.
     * @return the string representation.
     */
    @Override
    public String apply(Object percent) {
        // Null input and empty text both yield an empty string rather than "0%".
        if(percent == null) {
            return "";
        }
        double percentage;
        if(percent instanceof Double) {
            percentage = (double)percent;
        } else {
            String strPercent = percent.toString();
            if(strPercent.isEmpty()) {
                return "";
            }
            // Non-Double input goes through its text, so unparsable text throws
            // NumberFormatException.
            percentage = Double.valueOf(strPercent);
        }
        String percentageString;
        if(percentage > 0 && percentage < 1) {
            percentageString = "&lt;1%";
        } else if(percentage > -1 && percentage < 0) {
            percentageString = "&lt;-1%";
        } else {
            // Math.round rounds halves upward, so 99.5 gives "100%", -1.5 gives "-1%" and 0 gives
            // "0%".
            percentageString = Math.round(percentage) + "%";
        }
        return percentageString;
    }
}
