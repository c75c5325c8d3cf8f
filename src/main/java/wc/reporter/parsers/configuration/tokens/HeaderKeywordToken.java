/*
 * An index token whose position is found by matching a keyword against a header line, not fixed in
 * the configuration. `setIndexFromHeader` scans the header's segments, including the sub-items of
 * grouped segments, and sets the index and, when needed, the sub-index. Because the inherited
 * `validate` rejects a negative index, validation only passes after a successful header match or
 * an explicitly set index.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.List;
import java.util.Objects;

import unnamed.LineSegment;

public class HeaderKeywordToken extends IndexToken {
    private String headerKeyword;

    public HeaderKeywordToken() {
    }

    public HeaderKeywordToken(TokenKey name) {
        super(name);
    }

    public HeaderKeywordToken(String name) {
        super(name);
    }

    @Override
    public void validate() {
        // Checks the name and the non-negative index first, so a token whose header match has not
        // yet run fails there before the keyword check.
        super.validate();

        if (headerKeyword == null || headerKeyword.isEmpty()) {
            throw new RuntimeException("Token " + nameGet() + " must have a headerKeyword.");
        }
    }

    public String headerKeywordGet() {
        return headerKeyword;
    }

    public void headerKeywordSet(String headerKeyword) {
        this.headerKeyword = headerKeyword;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 53 * hash + Objects.hashCode(this.headerKeyword);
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
        final HeaderKeywordToken other = (HeaderKeywordToken) obj;
        if (!Objects.equals(this.headerKeyword, other.headerKeyword)) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * Matching is case-insensitive and the first hit wins; a segment's own text is checked before
     * its group's items. Example: header segments "date" and a group with items "a" and "b", with
     * keyword "b". Index 0 does not match; index 1 matches at its second item, giving index 1 and
     * sub-index 1. With no match at all, the index is left as it was.
     */
    public void setIndexFromHeader(List<LineSegment> parts) {
        int index = 0;
        for (LineSegment part : parts) {
            if (part.getText().equalsIgnoreCase(headerKeyword)) {
                indexSet(index);
                return;
            }

            if (part.getGroupedTokens() != null) {
                // Counts positions within this segment's sub-items only, restarting at zero for
                // each grouped segment.
                int subIndex = 0;
                List<LineSegment> subItems = KeywordExpressionToken.getSubTokens(part);
                for (LineSegment item : subItems) {
                    if (item.getText().equalsIgnoreCase(headerKeyword)) {
                        indexSet(index);
                        subIndexSet(subIndex);
                        return;
                    }
                    subIndex++;
                }
            }

            index++;
        }
    }

    public static HeaderKeywordTokenBuilder newBuilder() {
        return new HeaderKeywordTokenBuilder();
    }

    /**
     * Only `headerKeyword` returns this builder type; the inherited setters return parent builder
     * types.
     */
    public static class HeaderKeywordTokenBuilder extends IndexTokenBuilder {
        private final HeaderKeywordToken token;

        private HeaderKeywordTokenBuilder() {
            this(new HeaderKeywordToken());
        }

        private HeaderKeywordTokenBuilder(final HeaderKeywordToken token) {
            super(token);
            this.token = token;
        }

        public HeaderKeywordTokenBuilder headerKeyword(String headerKeyword) {
            token.headerKeywordSet(headerKeyword);
            return this;
        }
    }
}
