package unnamed;

import java.util.function.Function;

/**
 * The anonymous user name formatter for registries whose formatters take strings.
 */
public class AnonymousUsernameFormatter2 implements Function<String, String> {

    private final AnonymousUsernameFormatter formatter = new AnonymousUsernameFormatter();

    @Override
    public String apply(String value) {
        return formatter.apply(value);
    }
}
