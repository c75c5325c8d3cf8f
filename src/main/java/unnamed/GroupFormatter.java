/*
 * Shows a group's name: it looks up a child uid by the value's text and returns the name for that
 * uid, or the text itself when no uid is found.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportGroupFormatter";

    private final GaiDirectInterfaceWrapper groups;

    public GroupFormatter(GaiDirectInterfaceWrapper groups) {
        this.groups = groups;
    }

    @Override
    public String apply(Object value) {
        Optional<String> uid = groups.findChildUidByName(value.toString());
        if (uid.isPresent()) {
            return groups.getNameByUidText(uid.get());
        } else {
            return value.toString();
        }
    }

}
