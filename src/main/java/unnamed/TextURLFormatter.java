/*
 * WrapURLFormatter with links always disabled, so URLs come out as word-broken plain text and
 * never as anchors.
 */
package unnamed;

/**
 * Provides a string representation for the given URL with added word breaks.
 *
 *
 */
public class TextURLFormatter extends WrapURLFormatter {

    public static final String FORMATTER_NAME = "ReportTextURLFormatter";

    /**
     * Creates the formatter.
     */
    public TextURLFormatter() {
        super(false);
    }
}
