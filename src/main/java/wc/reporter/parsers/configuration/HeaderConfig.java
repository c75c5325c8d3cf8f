/*
 * Holds how a header line is recognised and split: the delimiter character, the prefix a header
 * line starts with, and whether that prefix is removed. The delimiter and the removal flag each
 * have a typed setter and a string setter for text-based configuration. toXmlScript serializes
 * through XmlCommandSerializer, and equals and hashCode cover all three fields.
 */
package wc.reporter.parsers.configuration;

import java.util.Objects;

import unnamed.XmlCommandSerializer;

import wc.reporter.parsers.configuration.tokens.BaseToken;

public class HeaderConfig {
    /**
     * Defaults to a single space when no delimiter is set.
     */
    private char delimiter = ' ';
    private String headerStartsWith;
    private boolean removeHeaderStartsWith = false;

    public char delimeterGet() {
        return delimiter;
    }

    public void delimeterSet(char delimeter) {
        this.delimiter = delimeter;
    }

    public void delimeterSet(String valueOf) {
        this.delimiter = BaseToken.tabIn(valueOf);
    }

    public String headerStartsWithGet() {
        return headerStartsWith;
    }

    public void headerStartsWithSet(String headerStartsWith) {
        this.headerStartsWith = headerStartsWith;
    }

    public boolean removeHeaderStartsWithGet() {
        return removeHeaderStartsWith;
    }

    public void removeHeaderStartsWithSet(boolean removeHeaderStartsWith) {
        this.removeHeaderStartsWith = removeHeaderStartsWith;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; null or any other text sets
     * false.
     */
    public void removeHeaderStartsWithSet(String removeHeaderStartsWith) {
        this.removeHeaderStartsWith = Boolean.valueOf(removeHeaderStartsWith);
    }

    public String toXmlScript(String simpleName) {
        return XmlCommandSerializer.buildObjectXml(this, simpleName);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The char is added as its numeric value, e.g. a space adds 32.
        hash = 97 * hash + this.delimiter;
        hash = 97 * hash + Objects.hashCode(this.headerStartsWith);
        hash = 97 * hash + (this.removeHeaderStartsWith ? 1 : 0);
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
        final HeaderConfig other = (HeaderConfig) obj;
        if (this.delimiter != other.delimiter) {
            return false;
        }
        if (this.removeHeaderStartsWith != other.removeHeaderStartsWith) {
            return false;
        }
        return Objects.equals(this.headerStartsWith, other.headerStartsWith);
    }
}
