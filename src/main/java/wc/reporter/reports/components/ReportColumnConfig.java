/*
 * Settings for one report column: label, hover label, data key, formatter and style names, an
 * optional filter and an optional drill-down. Instances come from the no-argument constructor plus
 * setters, from the nested builder, or from the copy constructor. The copy constructor builds
 * fresh label, filter and drill-down objects instead of sharing the source's. toXmlScript passes
 * the object to XmlCommandSerializer together with a caller-chosen root element name.
 */
package wc.reporter.reports.components;

import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportColumnConfig {

  private ReportLabel label;

  private ReportLabel hover;

  private String key;

  private String formatter;

  private String style;

  private ReportColumnFilter filter;

  private ReportColumnDrillDown drilldown;

  public ReportColumnConfig() {
  }

  /**
   * other.label must be non-null, because ReportLabel's copy constructor reads the fields of the
   * label it is given.
   */
  public ReportColumnConfig(ReportColumnConfig other) {
    label = new ReportLabel(other.label);
    // The hover label is optional: it is copied only when present and otherwise stays null.
    if (other.hover != null) {
      this.hover = new ReportLabel(other.hover);
    }
    // Strings are immutable, so sharing these three references cannot couple the two configs.
    this.key = other.key;
    this.formatter = other.formatter;
    this.style = other.style;

    // The filter is rebuilt from its name, key and field through the three-argument constructor.
    if (null != other.filter) {
      this.filter = new ReportColumnFilter(other.filter.nameGet(), other.filter.keyGet(), other.filter.fieldGet());
    }

    // The drill-down is rebuilt entry by entry through reportParamsPut, which skips null values,
    // so the copy gets its own TreeMap.
    if (null != other.drilldown) {
      this.drilldown = new ReportColumnDrillDown();
      other.drilldown.reportParamsGet().entrySet().forEach(
          (entry) -> drilldown.reportParamsPut(entry.getKey(), entry.getValue()));
    }
  }

  public ReportLabel labelGet() {
    return label;
  }

  public void labelSet(ReportLabel value) {
    label = value;
  }

  public ReportLabel hoverGet() {
    return hover;
  }

  public void hoverSet(ReportLabel value) {
    hover = value;
  }

  public String keyGet() {
    return key;
  }

  public void keySet(String key) {
    this.key = key;
  }

  public String styleGet() {
    return style;
  }

  public void styleSet(String style) {
    this.style = style;
  }

  public String formatterGet() {
    return formatter;
  }

  public void formatterSet(String formatter) {
    this.formatter = formatter;
  }

  public ReportColumnFilter filterGet() {
    return filter;
  }

  public void filterSet(ReportColumnFilter filter) {
    this.filter = filter;
  }

  public ReportColumnDrillDown drilldownGet() {
    return this.drilldown;
  }

  public void drilldownSet(ReportColumnDrillDown drilldown) {
    this.drilldown = drilldown;
  }

  @Override
  public int hashCode() {
    // Seed 5, multiplier 41, over all seven fields; null fields add 0.
    int hash = 5;
    hash = 41 * hash + Objects.hashCode(this.label);
    hash = 41 * hash + Objects.hashCode(this.hover);
    hash = 41 * hash + Objects.hashCode(this.key);
    hash = 41 * hash + Objects.hashCode(this.formatter);
    hash = 41 * hash + Objects.hashCode(this.style);
    hash = 41 * hash + Objects.hashCode(this.filter);
    hash = 41 * hash + Objects.hashCode(this.drilldown);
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
    final ReportColumnConfig other = (ReportColumnConfig) obj;
    if (!Objects.equals(this.key, other.key)) {
      return false;
    }
    if (!Objects.equals(this.formatter, other.formatter)) {
      return false;
    }
    if (!Objects.equals(this.style, other.style)) {
      return false;
    }
    if (!Objects.equals(this.label, other.label)) {
      return false;
    }
    if (!Objects.equals(this.hover, other.hover)) {
      return false;
    }
    if (!Objects.equals(this.filter, other.filter)) {
      return false;
    }
    // All seven fields must match; the nested label, filter and drill-down are compared through
    // their own equals.
    return Objects.equals(this.drilldown, other.drilldown);
  }

  @Override
  public String toString() {
    return "ReportColumnConfig{label=" + label
        + ", hover=" + hover
        + ", key=" + key
        + ", formatter=" + formatter
        + ", style=" + style
        + ", filter=" + filter
        + ", drilldown=" + drilldown + "}";
  }

  /**
   * rootElementName is passed through unchanged, and the XML produced is whatever
   * XmlCommandSerializer builds from this object.
   */
  public String toXmlScript(String rootElementName) {
    return XmlCommandSerializer.buildObjectXml(this, rootElementName);
  }

  public static ReportColumnConfigBuilder newBuilder() {
    return new ReportColumnConfigBuilder();
  }

  /**
   * Each setter writes the field directly and returns the builder for chaining. build returns the
   * same instance, not a copy: setters called after build still change the config already
   * returned, and calling build twice gives the same object.
   */
  public static class ReportColumnConfigBuilder {

    /**
     * Public field, so callers can reach and change the config before build is called.
     */
    public ReportColumnConfig instance = new ReportColumnConfig();

    /**
     * The private constructor means builders come only from newBuilder.
     */
    private ReportColumnConfigBuilder() {
      //empty.
    }

    public ReportColumnConfigBuilder setLabel(ReportLabel label) {
      instance.label = label;
      return this;
    }

    public ReportColumnConfigBuilder setHover(ReportLabel hover) {
      instance.hover = hover;
      return this;
    }

    public ReportColumnConfigBuilder setKey(String key) {
      instance.key = key;
      return this;
    }

    public ReportColumnConfigBuilder setFormatter(String formatter) {
      instance.formatter = formatter;
      return this;
    }

    public ReportColumnConfigBuilder setStyle(String style) {
      instance.style = style;
      return this;
    }

    public ReportColumnConfigBuilder setFilter(ReportColumnFilter filter) {
      instance.filter = filter;
      return this;
    }

    public ReportColumnConfigBuilder setDrillDown(ReportColumnDrillDown drillDown) {
      instance.drilldown = drillDown;
      return this;
    }

    public ReportColumnConfig build() {
      return this.instance;
    }
  }

}
