/*
 * Holds one report query as three nullable strings: path, query and method. Equality and hashing
 * are based on those values, and toXmlScript hands the object to XmlCommandSerializer.
 * ReportSection keeps one of these, and ReportSummarySection.cloneSection hands the same instance
 * to its copy.
 */
package wc.reporter.reports.components;

import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportQueryConfig {
    private static final String CURRENT_CLASS_NAME = "ReportQuery";
    private String path;
    private String query;
    private String method;

    public String pathGet() {
        return path;
    }

    public void pathSet(String path) {
        this.path = path;
    }

    public String queryGet() {
        return query;
    }

    public void querySet(String query) {
        this.query = query;
    }

    public String methodGet() {
        return method;
    }

    public void methodSet(String method) {
        this.method = method;
    }

    /**
     * Starts from seed 7 and folds in path, query and method with multiplier 17. A null field
     * contributes 0 through Objects.hashCode, so configs that are equal under equals always hash
     * alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.path);
        hash = 17 * hash + Objects.hashCode(this.query);
        hash = 17 * hash + Objects.hashCode(this.method);
        return hash;
    }

    /**
     * Demands the exact same runtime class, so a subclass instance never equals a plain
     * ReportQueryConfig. Each field must match with Objects.equals, where null matches only null.
     */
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
        final ReportQueryConfig other = (ReportQueryConfig) obj;
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.query, other.query)) {
            return false;
        }
        if (!Objects.equals(this.method, other.method)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ReportQuery{" + "method=" + method + ", path=" + path + ", query=" + query + '}';
    }

    /**
     * The indent string is passed through unchanged, and XmlCommandSerializer builds the XML from
     * this object's state.
     */
    public String toXmlScript(String indent) {
        return XmlCommandSerializer.buildObjectXml(this, indent);
    }

}
