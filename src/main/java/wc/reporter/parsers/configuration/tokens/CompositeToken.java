/*
 * Builds a token's value from other tokens' values by filling `{name}` placeholders in an
 * expression. Setting the expression records each placeholder's inner text in `tokenNames`. Its
 * parser never extracts anything from a line. Instead, `evaluateToken` reads values already
 * gathered in a name-to-value map and writes the finished result back into that map, so it must
 * run after the tokens it refers to have been stored.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LineSegment;

public class CompositeToken extends BaseToken {
    private String expression;
    private final List<String> tokenNames = new ArrayList<>();

    /**
     * Lazy `.*?` makes each `{...}` pair match separately; group 1 is the text between the braces.
     */
    private static final Pattern COMPOSITE_TOKEN_PATTERN = Pattern.compile("\\{(.*?)\\}", Pattern.CASE_INSENSITIVE);

    public CompositeToken() {
    }

    public CompositeToken(TokenKey tokenKey) {
        super(tokenKey);
    }

    public CompositeToken(String name) {
        super(name);
    }

    @Override
    public Function<List<LineSegment>, Optional<String>> getParser() {
        // Always empty, so `getTokenParser` for this token yields only its default value.
        return tokens -> Optional.empty();
    }

    @Override
    public void validate() {
        super.validate();
        if (null == expressionGet()) {
            throw new RuntimeException("Composite token must have a non-null expression.");
        }
    }

    public List<String> tokenNamesGet() {
        return Collections.unmodifiableList(tokenNames);
    }

    public String expressionGet() {
        return expression;
    }

    /**
     * Names are appended, not reset, so calling this twice keeps the placeholders from both
     * expressions.
     */
    public void expressionSet(String expression) {
        this.expression = expression;
        final Matcher m = COMPOSITE_TOKEN_PATTERN.matcher(expression);
        while (m.find()) {
            tokenNames.add(m.group(1));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CompositeToken other = (CompositeToken) obj;
        // `tokenNames` is not compared because it is derived from the expression.
        if (this.expression == null ? other.expression != null : !this.expression.equals(other.expression)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 67 * hash + (this.expression != null ? this.expression.hashCode() : 0);
        return hash;
    }

    public void evaluateToken(Map<String, String> tokenStore) {
        String tokenValue = expression;

        if (expression == null || expression.isEmpty()) {
            return;
        }

        for (String name : tokenNames) {
            /* Example: {source|src|sourceip}*/
            if (name.contains("|")) {
                // Alternatives are tried left to right; the first one with a non-null, non-empty
                // value wins.
                Optional<String> tokenValueMatch = Arrays.asList(name.split("\\|")).stream()
                        .map(tokenName -> tokenStore.get(tokenName))
                        .filter(val -> !(val == null || val.isEmpty()))
                        .findFirst();
                if (tokenValueMatch.isPresent()) {
                    tokenValue = tokenValue.replace("{" + name + "}", tokenValueMatch.get());
                } else {
                    // no alternative has a value, so the expression cannot be completed
                    tokenValue = null;
                    break;
                }
            } else {
                // A missing plain name leaves its placeholder in place, which stops the final
                // store below.
                String value = tokenStore.get(name);
                if (null != value) {
                    tokenValue = tokenValue.replace("{" + name + "}", value);
                }
            }
        }

        // The store is written only when every placeholder has been filled; otherwise any existing
        // entry under this name is left untouched.
        if (tokenValue != null && !COMPOSITE_TOKEN_PATTERN.matcher(tokenValue).find()) {
            tokenStore.put(nameGet(), tokenValue);
        }
    }

    public static CompositeTokenBuilder newBuilder() {
        return new CompositeTokenBuilder();
    }

    /**
     * Keeps its own typed reference so `expression` is reachable, and overrides `required` and
     * `nameKey` so a chain keeps this builder type.
     */
    public static class CompositeTokenBuilder extends TokenBuilder<CompositeToken> {
        private final CompositeToken token;

        private CompositeTokenBuilder() {
            this(new CompositeToken());
        }

        public CompositeTokenBuilder(final CompositeToken token) {
            super(token);
            this.token = token;
        }

        public CompositeTokenBuilder expression(String expression) {
            token.expressionSet(expression);
            return this;
        }

        @Override
        public CompositeTokenBuilder required(boolean required) {
            token.required(required);
            return this;
        }

        @Override
        public CompositeTokenBuilder nameKey(TokenKey name) {
            super.nameKey(name);
            return this;
        }
    }
}
