/*
 * The same truncating URL formatter as URLSnipFormatter, with its 150-character snip, exposed
 * under its own FORMATTER_NAME. linkEnabled decides whether an anchor is produced.
 */
package unnamed;

/**
 * Provides a string or HTML link representation for the given URL, truncating long URLs.
 *
 *
 */
public class SingleURLFormatter extends URLSnipFormatter {

    public static final String FORMATTER_NAME = "ReportSingleURLFormatter";

    /**
     * Creates the formatter with the given link flag.
     *
     * @param linkEnabled can create a link if the value is true.
     */
    public SingleURLFormatter(boolean linkEnabled) {
        super(linkEnabled);
    }
}
