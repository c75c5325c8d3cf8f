/*
 * Label that holds literal text, optionally with a property keyword and a property file name. It
 * can be built empty, from literal text only, from all three values, or as a field-by-field copy
 * of another label. Equality, hashing and toString use all three fields.
 */
package wc.reporter.reports.components;

import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportLabel {

  private String label;

  private String propertyKeyword;

  private String propertyFile;

  public ReportLabel() {
  }

  /**
   * The copy shares the String references, which are immutable, so later setter calls on either
   * label do not affect the other. other must be non-null.
   */
  public ReportLabel(ReportLabel other) {
    this.label = other.label;
    this.propertyKeyword = other.propertyKeyword;
    this.propertyFile = other.propertyFile;
  }

  /**
   * Keyword and file stay null, and equality still compares them, so this label differs from one
   * with the same text and a keyword.
   */
  public ReportLabel(String label) {
    this.label = label;
  }

  public ReportLabel(String label, String propertyKeyword, String propertyFile) {
    this.label = label;
    this.propertyKeyword = propertyKeyword;
    this.propertyFile = propertyFile;
  }

  public String labelGet() {
    return label;
  }

  public void labelSet(String value) {
    label = value;
  }

  public String propertyKeywordGet() {
    return propertyKeyword;
  }

  public void propertyKeywordSet(String propertyKeyword) {
    this.propertyKeyword = propertyKeyword;
  }

  public String propertyFileGet() {
    return propertyFile;
  }

  public void propertyFileSet(String propertyFile) {
    this.propertyFile = propertyFile;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // Seed 5, multiplier 53; with all three fields null the result is 5*53*53*53 = 744385.
    hash = 53 * hash + Objects.hashCode(this.label);
    hash = 53 * hash + Objects.hashCode(this.propertyKeyword);
    hash = 53 * hash + Objects.hashCode(this.propertyFile);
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
    final ReportLabel other = (ReportLabel) obj;
    if (!Objects.equals(this.label, other.label)) {
      return false;
    }
    if (!Objects.equals(this.propertyKeyword, other.propertyKeyword)) {
      return false;
    }
    // All three fields must match; null equals null through Objects.equals.
    return Objects.equals(this.propertyFile, other.propertyFile);
  }

  @Override
  public String toString() {
    return "ReportLabel{"
        + "label=" + label + ", "
        + "propertyKeyword=" + propertyKeyword + ", "
        + "propertyFile=" + propertyFile + "}";
  }

  /**
   * rootElementName is passed through unchanged; the XML produced is whatever XmlCommandSerializer
   * builds from this label.
   */
  public String toXmlScript(String rootElementName) {
    return XmlCommandSerializer.buildObjectXml(this, rootElementName);
  }

}
