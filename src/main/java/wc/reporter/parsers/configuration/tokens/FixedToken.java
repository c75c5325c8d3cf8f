/*
 * Produces the same configured value for every line regardless of its segments; a null value means
 * the parser is always empty, so `getTokenParser` then returns the default.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import unnamed.LineSegment;

public class FixedToken extends BaseToken {
    private final Optional<String> value;

    public FixedToken(TokenKey tokenKey, String value) {
        super(tokenKey.getKey());
        this.value = Optional.ofNullable(value);
    }

    public FixedToken(String name, String value) {
        super(name);
        this.value = Optional.ofNullable(value);
    }

    @Override
    public Function<List<LineSegment>, Optional<String>> getParser() {
        return tokens -> value;
    }
}
