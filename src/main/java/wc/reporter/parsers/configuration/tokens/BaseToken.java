/*
 * Defines the common configuration and value pipeline for tokens that pull a named value out of a
 * line split into `LineSegment`s. Each subclass supplies `getParser`, which does the raw
 * extraction. `getTokenParser` wraps that parser with the shared post-processing: replacement,
 * trimming, a regex qualifier and a default value. Tokens are configured through setters or the
 * chained `TokenBuilder`, and `validate` should be called once configuration is complete.
 * Instances compare by value and serialise to XML through `XmlCommandSerializer`.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import unnamed.LineSegment;
import unnamed.XmlCommandSerializer;

public abstract class BaseToken {
    private String name;
    private String defaultValue;
    private String replace;
    private String replaceWith;
    private boolean replaceRegex = false;
    private String validateValue;
    private boolean trim;
    private String regexQualifier;
    private boolean required;

    public BaseToken() {
    }

    public BaseToken(TokenKey tokenKey) {
        this(tokenKey.getKey());
    }

    public BaseToken(String name) {
        this.name = name;
    }

    /**
     * Returns the raw extractor for this token; an empty result means the line holds no value for
     * it, and `getTokenParser` then falls back to `defaultValue`.
     */
    public abstract Function<List<LineSegment>, Optional<String>> getParser();

    /**
     * Post-processing runs only on a present value: replacement first, then trimming, then the
     * qualifier check. Each call builds a new function around a fresh `getParser()` result, so it
     * reflects the configuration at the time of the call.
     */
    public Function<List<LineSegment>, Optional<String>> getTokenParser() {
        return getParser().andThen(potentialToken -> {
            if (potentialToken.isPresent()) {
                String tokenValue = replaceTokenValue(potentialToken.get());
                // `matches` must cover the whole value; for example, with qualifier `\d+`, "80"
                // passes but "80/tcp" is replaced by the default.
                if (null == regexQualifier || tokenValue.matches(regexQualifier)) {
                    return Optional.of(tokenValue);
                }
            }
            // Reached both when nothing was extracted and when the qualifier rejected the value;
            // with no default configured, the result is empty.
            return Optional.ofNullable(defaultValue);
        });
    }

    public void validate() {
        if (null == nameGet()) {
            throw new RuntimeException("Token must have a non-null name");
        }
    }

    /**
     * Replacement happens only when both `replace` and `replaceWith` are set. With `replaceRegex`,
     * both are treated as a regex and replacement pattern; otherwise they are literal text.
     * Trimming is applied after replacement, so it also removes whitespace introduced by the
     * replacement.
     */
    private String replaceTokenValue(String token) {
        String tokenValue = token;
        if (replace != null && replaceWithGet() != null) {
            if (replaceRegex) {
                tokenValue = token.replaceAll(replace, replaceWith);
            } else {
                tokenValue = token.replace(replace, replaceWith);
            }
        }
        if (trim && null != tokenValue) {
            tokenValue = tokenValue.trim();
        }
        return tokenValue;
    }

    /**
     * Used by subclasses to accept or reject the raw extracted text before post-processing; with
     * no `validateValue` every value passes, otherwise the whole text must match the pattern.
     */
    public Predicate<String> getValidator() {
        return validateValue == null ? token -> true : token -> token.matches(validateValue);
    }

    public String nameGet() {
        return name;
    }

    public void nameSet(String name) {
        this.name = name;
    }

    public String defaultValueGet() {
        return defaultValue;
    }

    public void defaultValueSet(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String replaceGet() {
        return replace;
    }

    public void replaceSet(String replace) {
        this.replace = replace;
    }

    public String replaceWithGet() {
        return replaceWith;
    }

    public void replaceWithSet(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    public boolean isReplaceRegex() {
        return replaceRegex;
    }

    public void replaceRegex(boolean replaceRegex) {
        this.replaceRegex = replaceRegex;
    }

    public String validateValueGet() {
        return validateValue;
    }

    public void validateValueSet(String validateValue) {
        this.validateValue = validateValue;
    }

    public boolean isTrim() {
        return trim;
    }

    public void trim(boolean trim) {
        this.trim = trim;
    }

    public String regexQualifierGet() {
        return regexQualifier;
    }

    public void regexQualifierSet(String regexQualifier) {
        this.regexQualifier = regexQualifier;
    }

    public boolean isRequired() {
        return required;
    }

    public void required(boolean required) {
        this.required = required;
    }

    /**
     * `toString` calls this with an empty prefix, so the XML form is also the debug form.
     */
    public String toXmlScript(String prefix) {
        return XmlCommandSerializer.buildObjectXml(this, prefix);
    }

    @Override
    public String toString() {
        return toXmlScript("");
    }

    /**
     * Combines all nine fields, which are the same fields `equals` compares, so equal tokens hash
     * alike.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.name);
        hash = 59 * hash + Objects.hashCode(this.defaultValue);
        hash = 59 * hash + Objects.hashCode(this.replace);
        hash = 59 * hash + Objects.hashCode(this.replaceWith);
        hash = 59 * hash + Objects.hashCode(this.validateValue);
        hash = 59 * hash + (this.replaceRegex ? 1 : 0);
        hash = 59 * hash + (this.trim ? 1 : 0);
        hash = 59 * hash + Objects.hashCode(this.regexQualifier);
        hash = 59 * hash + (this.required ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a base token never equals a subclass instance with the same
        // fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseToken other = (BaseToken) obj;
        if (this.replaceRegex != other.replaceRegex) {
            return false;
        }
        if (this.trim != other.trim) {
            return false;
        }
        if (this.required != other.required) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.defaultValue, other.defaultValue)) {
            return false;
        }
        if (!Objects.equals(this.replace, other.replace)) {
            return false;
        }
        if (!Objects.equals(this.replaceWith, other.replaceWith)) {
            return false;
        }
        if (!Objects.equals(this.validateValue, other.validateValue)) {
            return false;
        }
        return Objects.equals(this.regexQualifier, other.regexQualifier);
    }

    /**
     * Well-known token names; each constant carries the string actually stored as the token name,
     * which need not match the constant (for example `METHOD` gives "httpverb").
     */
    public enum TokenKey {
        SOURCE("source"), CONFIGID("configid"),DEVICELOGTYPE("devicelogtype"),
        SESSION_ID("hll_key"), USER("user"), IPADDRESS("ipaddress"),
        METHOD("httpverb"), URL("url"), PROTOCOL("protocol"), PORT("port"),
        DATETIME("datetime"), RESULTCODE("resultcode"),
        BYTES("bytes"), USERAGENT("useragent"), REFERER("referer"),
        CONTENT_TYPE("contenttype"), CATEGORY("category"), 
        
        APPLICATION("app"), ASSIGNEDIP("assignedip"), TIMEONLINE("timeonline"),
        
        VPNSERVER("vpnserver"),DEVICE_OS("deviceos"),DEVICE_NAME("devicename"),
        
        DSTIPADDRESS("destip"),
        
        SENTBYTES("sentbts"),
        
        RECEIVEDBYTES("recvbts"),
        
        SRCPORT("srcport"),
        DSTPORT("dstport");

        private final String key;

        private TokenKey(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum Outcome {
        SUCCESS, DENIED, FAILED, UNKNOWN, SKIP
    }

    /**
     * Mutates the token passed in rather than copying it. Its setters return the raw
     * `TokenBuilder` type, so subclass builders override the setters they need to keep their own
     * type in a chain.
     */
    public static class TokenBuilder<T extends BaseToken> {
        private final T token;

        public TokenBuilder(T token) {
            this.token = token;
        }

        public TokenBuilder trim(boolean trim) {
            token.trim(trim);
            return this;
        }

        public TokenBuilder required(boolean required) {
            token.required(required);
            return this;
        }

        public TokenBuilder defaultValue(String defaultValue) {
            token.defaultValueSet(defaultValue);
            return this;
        }

        public TokenBuilder nameKey(TokenKey name) {
            token.nameSet(name.getKey());
            return this;
        }

        public TokenBuilder name(String name) {
            token.nameSet(name);
            return this;
        }

        public TokenBuilder replace(String replace) {
            token.replaceSet(replace);
            return this;
        }

        public TokenBuilder replaceWith(String replaceWith) {
            token.replaceWithSet(replaceWith);
            return this;
        }

        public TokenBuilder validateValue(String validateValue) {
            token.validateValueSet(validateValue);
            return this;
        }

        public TokenBuilder replaceRegex(boolean replaceRegex) {
            token.replaceRegex(replaceRegex);
            return this;
        }

        public TokenBuilder regexQualifier(String regexQualifier) {
            token.regexQualifierSet(regexQualifier);
            return this;
        }

        /**
         * Returns the same instance the builder has been mutating, so further builder calls still
         * change the returned token.
         */
        public T build() {
            return this.token;
        }
    }

    /**
     * Converts a configured character string into one char: the two-character text backslash-t
     * becomes a tab, any other text yields its first character, and an empty string yields a
     * space.
     */
    public static char tabIn(String data) {
        if (data.equals("\\t")) {
            return '\t';
        }
        return data.length() > 0 ? data.charAt(0) : ' ';
    }
}
