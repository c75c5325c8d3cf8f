/*
 * URL formatter whose text output is the input run through StringUtils.makeUrlWrapable; the
 * embedded flag only reaches the superclass.
 */
package unnamed;

public class ReportWrapURLFormatter extends UrlFormatter {
    public static final String formatterName = "ReportWrapURLFormatter";

    public ReportWrapURLFormatter(boolean isEmbedded) {
        super(isEmbedded);
    }

    @Override
    public String formatText(String in) {
        return StringUtils.makeUrlWrapable(in).toString();
    }
}
