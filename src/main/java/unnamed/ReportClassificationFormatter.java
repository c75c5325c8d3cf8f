/*
 * Renders a classification value as an empty HTML span whose CSS class is "ad" followed by the
 * value. The value is escaped with escapeHtml4 before it goes into the attribute.
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportClassificationFormatter  implements
        Function<String, String> {

    public static final String FORMATTER_NAME = "ReportClassificationFormatter";

    @Override
    public String apply(String classification) {
       return String.format("<span class=\"ad%s\">&nbsp;</span>",
               StringEscapeUtils.escapeHtml4(classification));
    }
}
