/*
 * Holds drill-down parameters as name-to-value pairs, kept sorted by name. Equality, hashing and
 * the text form all derive from that map alone.
 */
package wc.reporter.reports.components;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import unnamed.XmlCommandSerializer;

public class ReportColumnDrillDown {

  /**
   * TreeMap orders names in natural String order, so iteration and toString list parameters
   * alphabetically; a null name makes put throw NullPointerException.
   */
  private final Map<String, String> reportParams = new TreeMap<>();

  public ReportColumnDrillDown reportParamsPut(String name, String value) {
    // A null value is skipped silently, so it neither adds an entry nor removes an existing one. A
    // non-null value for an existing name replaces the old one.
    if (value != null) {
      reportParams.put(name, value);
    }
    return this;
  }

  /**
   * Returns the live map, so changes through it affect equality and hashing of this drill-down.
   */
  public Map<String, String> reportParamsGet() {
    return this.reportParams;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 73 * hash + Objects.hashCode(this.reportParams);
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
    final ReportColumnDrillDown other = (ReportColumnDrillDown) obj;
    return Objects.equals(this.reportParams, other.reportParams);
  }

  @Override
  public String toString() {
    return "ReportColumnDrillDown{reportParams=" + reportParams + '}';
  }

  public String toXmlScript(String rootElementName) {
    return XmlCommandSerializer.buildObjectXml(this, rootElementName);
  }

}
