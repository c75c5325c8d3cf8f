/*
 * Shows a user name for a user id by passing the id's string form to the GaiDirectInterfaceWrapper
 * given at construction. Whatever resolveName returns becomes the cell text, and a null id throws
 * NullPointerException.
 */
package unnamed;

import java.util.function.Function;

/**
 * Provides the user ID's resolved name.
 *
 */
public class UsernameFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportUsernameFormatter";
    private final GaiDirectInterfaceWrapper usernameResolver;

    /**
     * Creates a user name resolver.
     *
     * @param usernameResolver the resolver to use.
     */
    public UsernameFormatter(GaiDirectInterfaceWrapper usernameResolver) {
        this.usernameResolver = usernameResolver;
    }

    /**
     * Provides the user ID's resolved name.
     *
     * @param userId the user ID.
     * @return the user's resolved name.
     */
    @Override
    public String apply(Object userId) {
        return usernameResolver.resolveName(userId.toString());
    }
}
