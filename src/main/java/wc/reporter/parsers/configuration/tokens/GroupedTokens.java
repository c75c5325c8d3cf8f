/*
 * Holds the settings for a grouped part of a line: start and end characters plus an optional
 * delimiter that splits the group into sub-tokens. `IndexToken` reads `delimiterGet` from a
 * segment's groups to select a sub-token, and the settings can be written out as XML.
 */
package wc.reporter.parsers.configuration.tokens;

import unnamed.XmlCommandSerializer;

public class GroupedTokens {
    private char start;
    private char end;
    private char delimiter;
    private boolean useDelimiter = false;
    private boolean ignoreConsecutiveStartTokens = false;

    public GroupedTokens() {
    }

    /**
     * The delimiter defaults to a space here, but `useDelimiter` stays false; only the
     * three-argument constructor turns it on.
     */
    public GroupedTokens(final char start, final char end) {
        this.start = start;
        this.end = end;
        this.delimiter = ' ';
    }

    public GroupedTokens(final char start, final char end, final char delimiter) {
        this.start = start;
        this.end = end;
        this.delimiter = delimiter;
        this.useDelimiter = true;
    }

    public void useDelimiter(boolean useDelimiter) {
        this.useDelimiter = useDelimiter;
    }

    public boolean isUseDelimiter() {
        return useDelimiter;
    }

    public void ignoreConsecutiveStartTokens(boolean ignoreConsecutiveStartTokens) {
        this.ignoreConsecutiveStartTokens = ignoreConsecutiveStartTokens;
    }

    public boolean isIgnoreConsecutiveStartTokens() {
        return ignoreConsecutiveStartTokens;
    }

    public char startGet() {
        return start;
    }

    public void startSet(char start) {
        this.start = start;
    }

    /**
     * Keeps only the first character; an empty string makes `charAt` throw.
     */
    public void startSet(final String start) {
        this.start = start.charAt(0);
    }

    public char endGet() {
        return end;
    }

    public void endSet(char end) {
        this.end = end;
    }

    public void endSet(final String end) {
        this.end = end.charAt(0);
    }

    public char delimiterGet() {
        return delimiter;
    }

    /**
     * The char form also switches `useDelimiter` on, while the String form below leaves that flag
     * unchanged.
     */
    public void delimiterSet(char delimited) {
        this.delimiter = delimited;
        this.useDelimiter = true;
    }

    public void delimiterSet(final String delimiter) {
        // Goes through `tabIn`, so the configured text backslash-t gives a tab and an empty string
        // gives a space.
        this.delimiter = BaseToken.tabIn(delimiter);
    }

    public String toXmlScript(String prefix) {
        return XmlCommandSerializer.buildObjectXml(this, prefix);
    }

    @Override
    public String toString() {
        return "GroupedTokens{" + "start=" + start + ", end=" + end + ", delimiter=" + delimiter + ", useDelimiter=" + useDelimiter + ", ignoreConsecutiveStartTokens=" + ignoreConsecutiveStartTokens + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupedTokens other = (GroupedTokens) obj;
        if (this.start != other.start) {
            return false;
        }
        if (this.end != other.end) {
            return false;
        }
        if (this.useDelimiter != other.useDelimiter) {
            return false;
        }
        return this.delimiter == other.delimiter;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + this.start;
        hash = 29 * hash + this.end;
        hash = 29 * hash + this.delimiter;
        hash = 29 * hash + (this.useDelimiter ? 1 : 0);
        return hash;
    }
}
