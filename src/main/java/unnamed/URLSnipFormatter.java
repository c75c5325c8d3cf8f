package unnamed;

/**
 * Provides a string or HTML link representation for the given URL, truncating long URLs.
 *
 *
 */
public class URLSnipFormatter extends URLFormatter {

    public static final String FORMATTER_NAME = "ReportURLSnipFormatter";

    /**
     * Creates the formatter with the given link flag.
     *
     * @param linkEnabled can create a link if the value is true.
     */
    public URLSnipFormatter(boolean linkEnabled) {
        super(linkEnabled);
    }

    /**
     * Truncates the URL if it is longer than 150 characters.
     *
     * @param url the original url.
     * @return the possibly truncated URL.
     */
    @Override
    public String format(final String url) {
        // Text over 150 characters keeps its first 143 and gains the 7-character "...snip",
        // totalling exactly 150. In link mode the length counts HTML entities.
        return url.length() > 150 ? url.substring(0, 143) + "...snip" : url;
    }
}
