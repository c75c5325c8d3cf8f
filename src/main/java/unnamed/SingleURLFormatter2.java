/*
 * Registers ReportURLSnipFormatter behaviour under the single-URL format name and passes the link
 * flag straight through.
 */
package unnamed;

public class SingleURLFormatter2 extends ReportURLSnipFormatter {

    public static final String formatName = "ReportSingleURLFormatter";

    public SingleURLFormatter2(boolean linkEnabled) {
        super(linkEnabled);
    }

}
