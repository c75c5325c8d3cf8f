/*
 * Shows a group's display path: it looks up a child uid by the value's text and returns the path
 * for that uid, or the text itself when no uid is found.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupPathFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportGroupPathFormatter";

    private final GaiDirectInterfaceWrapper groups;

    public GroupPathFormatter(GaiDirectInterfaceWrapper groups) {
        this.groups = groups;
    }

    @Override
    public String apply(Object value) {
        Optional<String> uid = groups.findChildUidByName(value.toString());
        if (uid.isPresent()) {
            // The uid text is parsed as a long, so a non-numeric uid throws NumberFormatException.
            return groups.getDisplayPath(Long.parseLong(uid.get()));
        } else {
            return value.toString();
        }
    }

}
