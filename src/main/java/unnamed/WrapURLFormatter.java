/*
 * URL formatter whose display text comes from TextUtil.makeUrlWrapable, so long URLs can break
 * across lines. URLFormatter decides whether the text is wrapped in an anchor.
 */
package unnamed;

/**
 * Provides a string or HTML link representation for the given URL after adding word breaks.
 *
 *
 */
public class WrapURLFormatter extends URLFormatter {

    public static final String FORMATTER_NAME = "ReportWrapURLFormatter";

    /**
     * Creates the formatter with the given link flag.
     *
     * @param linkEnabled can create a link if the value is true.
     *
     */
    public WrapURLFormatter(boolean linkEnabled) {
        super(linkEnabled);
    }

    /**
     * Adds word breaks to the URL.
     *
     * @param url the original url.
     * @return the word broken URL.
     */
    @Override
    public String format(final String url) {
        // In link mode, the input here has already been HTML-escaped by URLFormatter.apply.
        return TextUtil.makeUrlWrapable(url).toString();
    }
}
