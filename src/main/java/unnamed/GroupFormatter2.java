/*
 * Replaces a group reference with the display name the group tree gives for it. The value is
 * looked up as a child name to get a uid, and that uid's name text is returned; values not found
 * pass through unchanged.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportGroupFormatter";
    private final GaiDirectInterfaceWrapper groupSource;

    public GroupFormatter2(GaiDirectInterfaceWrapper groupSource) {
        this.groupSource = groupSource;
    }

    @Override
    public String apply(String value) {
        String ret = value;

        // Check the groupSource for the group with the given name.
        // If found, we can substitute the group name in place of its uid.
        // If not found, assume that we have the name already and do not modify the passed in
        // value.
        final Optional<String> groupUid = groupSource.findChildUidByName(value);
        if (groupUid.isPresent()) {
            ret = this.groupSource.getNameByUidText(groupUid.get());
        }

        return ret;
    }

}
