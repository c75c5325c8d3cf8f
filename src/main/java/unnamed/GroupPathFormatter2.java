/*
 * Resolves a group reference against the group tree and returns that group's display path, passing
 * unknown values through unchanged.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupPathFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportGroupPathFormatter";
    private final GaiDirectInterfaceWrapper groupSource;

    public GroupPathFormatter2(GaiDirectInterfaceWrapper groupSource) {
        this.groupSource = groupSource;
    }

    @Override
    public String apply(String value) {
        String ret = value;

        // Check the groupSource for the group with the given name.
        // If found, we can substitute the group path in place of its uid.
        // If not found, assume that we have the name already and do not modify the passed in
        // value.
        final Optional<String> groupUid = groupSource.findChildUidByName(value);
        if (groupUid.isPresent()) {
            // The uid string must parse as a long; a non-numeric uid makes parseLong throw
            // NumberFormatException rather than fall back to the input.
            ret = this.groupSource.getDisplayPath(Long.valueOf(Long.parseLong(groupUid.get())));
        }

        return ret;
    }

}
