/*
 * Registers ReportWrapURLFormatter behaviour under the text URL format name, with links always
 * turned off.
 */
package unnamed;

/**
 * URL formatter for text rendering; produces no hyperlink.
 */
public class TextURLFormatter2 extends ReportWrapURLFormatter {

    public static final String formatName = "ReportTextURLFormatter";
    public TextURLFormatter2() {
        super(false);
    }
    
}
