/*
 * Extracts a value from a fixed position in a line's segment list and, when a sub-index is set,
 * from one delimiter-separated part of that segment's text. The parser tests the text with the
 * base validator before returning it, and `getTokenParser` applies the rest of the base
 * post-processing. `getTokenAtIndex` does the sub-token split and is shared with other token types
 * as a static helper.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import unnamed.LineSegment;

public class IndexToken extends BaseToken {
    /**
     * -1 means unset for both fields: an unset index makes the parser return empty and fails
     * `validate`, and an unset sub-index means the whole segment text is used.
     */
    private int index = -1;
    private int subIndex = -1;

    public IndexToken() {
    }

    public IndexToken(TokenKey name) {
        super(name);
    }

    public IndexToken(String name) {
        super(name);
    }

    @Override
    public void validate() {
        super.validate();
        if (index < 0) {
            throw new RuntimeException("Token " + nameGet() + " must have a positive index.");
        }
    }

    @Override
    public Function<List<LineSegment>, Optional<String>> getParser() {
        // The validator is captured when the parser is created, so a later `validateValueSet` does
        // not affect parsers already obtained.
        final Predicate<String> validator = getValidator();
        return tokens -> {
            // An index past the end of the segment list gives an empty result rather than an
            // error.
            if (index != -1 && index < tokens.size()) {
                LineSegment line = tokens.get(index);
                String token = line.getText();
                if (-1 == subIndex) {
                    return validator.test(token) ? Optional.ofNullable(token) : Optional.empty();
                } else if (null == line.getText()) {
                    throw new RuntimeException(String.format("Used subindex where no token-group subindex was found for index %d. %s", index, token));
                } else {
                    // The delimiter comes from the segment's own grouped-token settings, not from
                    // this token.
                    String subtoken = getTokenAtIndex(subIndex, token, line.getGroupedTokens().delimiterGet());
                    return validator.test(subtoken) ? Optional.ofNullable(subtoken) : Optional.empty();
                }
            }
            return Optional.empty();
        };
    }

    public int indexGet() {
        return index;
    }

    public void indexSet(int index) {
        this.index = index;
    }

    public void indexSet(String index) {
        this.index = Integer.parseInt(index);
    }

    public int subIndexGet() {
        return subIndex;
    }

    public void subIndexSet(int subIndex) {
        this.subIndex = subIndex;
    }

    public void subIndexSet(String subIndex) {
        this.subIndex = Integer.parseInt(subIndex);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 97 * hash + this.index;
        hash = 97 * hash + this.subIndex;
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IndexToken other = (IndexToken) obj;
        if (this.index != other.index) {
            return false;
        }
        if (this.subIndex != other.subIndex) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * Returns the part at position `subIndex` (0-based) between delimiters. For "a,b,c" with ',':
     * sub-index 0 gives "a", 1 gives "b" (start 2 is set at the first comma, and the second comma
     * cuts at 3), and 2 gives "c" from the tail. It returns null when the text has no delimiter,
     * including for sub-index 0, and when `subIndex` is past the last part.
     */
    public static String getTokenAtIndex(final int subIndex, final String rawValueGroup, final char delimiter) {
        final char[] chars = rawValueGroup.toCharArray();
        int subTokenStart = 0;
        int subTokenCount = 0;
        for (int pos = 0; pos < chars.length; pos++) {
            if (chars[pos] == delimiter) {
                subTokenCount++;

                int subtokenDiff = subTokenCount - subIndex;
                if (subtokenDiff == 0) {
                    // the wanted sub-token starts right after this delimiter
                    subTokenStart = pos + 1;
                    // Moves the count ahead so the next delimiter yields a positive difference and
                    // closes this sub-token.
                    subTokenCount += 1;
                } else if (subtokenDiff > 0) {
                    return rawValueGroup.substring(subTokenStart, pos);
                }
            }
        }
        // Reached when the wanted part is the last one; a start still at 0 means it was never
        // found.
        if (subTokenStart > 0) {
            return rawValueGroup.substring(subTokenStart);
        }
        return null;
    }

    public static IndexTokenBuilder newBuilder() {
        return new IndexTokenBuilder();
    }

    /**
     * Keeps a typed reference so the index setters are reachable; it is public so subclass
     * builders can pass in their own token.
     */
    public static class IndexTokenBuilder extends TokenBuilder<IndexToken> {
        private final IndexToken token;

        private IndexTokenBuilder() {
            this(new IndexToken());
        }

        public IndexTokenBuilder(final IndexToken token) {
            super(token);
            this.token = token;
        }

        public IndexTokenBuilder index(int index) {
            token.indexSet(index);
            return this;
        }

        public IndexTokenBuilder subIndex(int subIndex) {
            token.subIndexSet(subIndex);
            return this;
        }
    }
}
