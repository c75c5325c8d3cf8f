/*
 * Section laid out as key/value pairs, with separate title labels for the key and value columns.
 * The constructor tags it with TYPE, and subclass constructors can overwrite that tag. Equality
 * adds both titles to the inherited section fields.
 */
package wc.reporter.reports.components;

import java.util.Objects;

public class ReportKeyValueSection extends ReportSection {

  public static final String TYPE = "Report KeyValue Section";

  private ReportLabel keyColumnTitle;

  private ReportLabel valueColumnTitle;

  public ReportKeyValueSection() {
    typeSet(TYPE);
  }

  public ReportLabel keyColumnTitleGet() {
    return this.keyColumnTitle;
  }

  public void keyColumnTitleSet(ReportLabel value) {
    this.keyColumnTitle = value;
  }

  public ReportLabel valueColumnTitleGet() {
    return this.valueColumnTitle;
  }

  public void valueColumnTitleSet(ReportLabel value) {
    this.valueColumnTitle = value;
  }

  @Override
  public int hashCode() {
    // Seeded with 7 rather than the parent's hash, so inherited section fields do not affect the
    // hash. Equal objects still hash alike, because equals requires matching titles.
    int hash = 7;
    hash = 97 * hash + Objects.hashCode(this.keyColumnTitle);
    hash = 97 * hash + Objects.hashCode(this.valueColumnTitle);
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
    final ReportKeyValueSection other = (ReportKeyValueSection) obj;
    if (!Objects.equals(this.keyColumnTitle, other.keyColumnTitle)) {
      return false;
    }
    if (!Objects.equals(this.valueColumnTitle, other.valueColumnTitle)) {
      return false;
    }
    // Parent fields are checked only after both column titles match.
    return super.equals(obj);
  }

  @Override
  public String toString() {
    return "ReportKeyValueSection{"
        + "keyColumnTitle=" + keyColumnTitle
        + ", valueColumnTitle=" + valueColumnTitle
        + ", " + super.toString() + "}";
  }
}
