/*
 * Shortens URL text longer than 150 characters to its first 143 plus "...snip" (7 characters), so
 * the result is exactly 150 long.
 */
package unnamed;

public class ReportURLSnipFormatter extends UrlFormatter {

    public static final String FORMATTER_NAME = "ReportURLSnipFormatter";

    public ReportURLSnipFormatter(boolean href) {
        super(href);
    }

    @Override
    public String formatText(String txt) {
        if (txt.length() > 150) {
            return txt.substring(0, 143)
                + "...snip";
        } else {
            return txt;
        }
    }
}
