/*
 * Column filter made of name, key and field strings. It is filled through one of three
 * constructors (none, name only, or all three) or through setters. Equality and hashing use all
 * three strings, and toXmlScript hands it to the XML serializer.
 */
package wc.reporter.reports.components;

import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportColumnFilter {

  private String name;

  private String key;

  private String field;

  public ReportColumnFilter() {
  }

  /**
   * Key and field stay null.
   */
  public ReportColumnFilter(String name) {
    this.name = name;
  }

  public ReportColumnFilter(String name, String key, String field) {
    this.name = name;
    this.key = key;
    this.field = field;
  }

  public String nameGet() {
    return name;
  }

  public void nameSet(String value) {
    this.name = value;
  }

  public String keyGet() {
    return key;
  }

  public void keySet(String key) {
    this.key = key;
  }

  public String fieldGet() {
    return field;
  }

  public void fieldSet(String field) {
    this.field = field;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Seed 7, multiplier 37; with all three fields null the result is 7*37*37*37 = 354571.
    hash = 37 * hash + Objects.hashCode(this.name);
    hash = 37 * hash + Objects.hashCode(this.key);
    hash = 37 * hash + Objects.hashCode(this.field);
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
    final ReportColumnFilter other = (ReportColumnFilter) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    // Fields are checked in a different order than hashCode mixes them, but the same three are
    // used, so equal filters always share a hash.
    if (!Objects.equals(this.field, other.field)) {
      return false;
    }
    return Objects.equals(this.key, other.key);
  }

  @Override
  public String toString() {
    return "ReportColumnFilter{"
        + "name=" + name + ", "
        + "key=" + key + ", "
        + "field=" + field + "}";
  }

  public String toXmlScript(String rootElementName) {
    return XmlCommandSerializer.buildObjectXml(this, rootElementName);
  }

}
