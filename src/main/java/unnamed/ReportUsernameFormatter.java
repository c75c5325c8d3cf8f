/*
 * Maps each raw user value to a display name by delegating every call to the wrapper's
 * resolveName.
 */
package unnamed;

import java.util.function.Function;

public class ReportUsernameFormatter implements Function<String, String> {
    public static final String formatterName = "ReportUsernameFormatter";

    private final GaiDirectInterfaceWrapper reportUser;

    public ReportUsernameFormatter(GaiDirectInterfaceWrapper reportUser) {
        this.reportUser = reportUser;
    }

    @Override
    public String apply(String in) {
        return this.reportUser.resolveName(in);
    }
}
