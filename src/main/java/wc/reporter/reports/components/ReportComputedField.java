/*
 * Settings for a computed report field. It carries its own key, a data key, a label key, a style
 * key, a computation kind and a set of excluded keys. Values are filled either through setters or
 * through the nested builder, which writes into one instance and hands that same instance back
 * from build. Equality and hashing cover all six parts, and toXmlScript hands the object to the
 * XML serializer.
 */
package wc.reporter.reports.components;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportComputedField {

    /**
     * Only two kinds exist; the computation field stays null until one is set.
     */
    public enum COMPUTATION {
        PERCENTAGE,
        TREND
    }

  private String key;

  private String dataKey;

  private String labelKey;

  private String styleKey;

  private COMPUTATION computation;

  /**
   * A HashSet, so duplicate keys collapse and order is not kept; the field is final, so the same
   * set lives as long as the object.
   */
  private final Collection<String> excludedKeys = new HashSet<>();

  public String dataKeyGet() {
    return dataKey;
  }

  public void dataKeySet(String key) {
    this.dataKey = key;
  }

  public String keyGet() {
    return key;
  }

  public void keySet(String key) {
    this.key = key;
  }

  public String labelKeyGet() {
    return labelKey;
  }

  public void labelKeySet(String key) {
    this.labelKey = key;
  }

  public String styleKeyGet() {
    return styleKey;
  }

  public void styleKeySet(String key) {
    this.styleKey = key;
  }

  public COMPUTATION computationGet() {
    return computation;
  }

  public void computationSet(COMPUTATION computation) {
    this.computation = computation;
  }

  /**
   * Returns the live set, so callers can add or remove keys directly and change this object's
   * equality and hash.
   */
  public Collection<String> excludedKeysGet() {
    return excludedKeys;
  }

  public void excludedKeysAdd(String key) {
    excludedKeys.add(key);
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 19 * hash + Objects.hashCode(this.dataKey);
    hash = 19 * hash + Objects.hashCode(this.key);
    hash = 19 * hash + Objects.hashCode(this.labelKey);
    hash = 19 * hash + Objects.hashCode(this.styleKey);
    // Enum hashCode is identity-based, so this object's hash can differ between JVM runs, though
    // it stays consistent within one run.
    hash = 19 * hash + Objects.hashCode(this.computation);
    // A set's hash is the sum of its elements' hashes, so the order in which keys were added makes
    // no difference here or in equals.
    hash = 19 * hash + Objects.hashCode(this.excludedKeys);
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
    final ReportComputedField other = (ReportComputedField) obj;
    if (!Objects.equals(this.dataKey, other.dataKey)) {
      return false;
    }
    if (!Objects.equals(this.key, other.key)) {
      return false;
    }
    if (!Objects.equals(this.labelKey, other.labelKey)) {
      return false;
    }
    if (!Objects.equals(this.styleKey, other.styleKey)) {
      return false;
    }
    if (!Objects.equals(this.computation, other.computation)) {
      return false;
    }
    return Objects.equals(this.excludedKeys, other.excludedKeys);
  }

  @Override
  public String toString() {
    return "ReportComputedField{"
        + "key=" + key
        + ", dataKey=" + dataKey
        + ", labelKey=" + labelKey
        + ", styleKey=" + styleKey
        + ", computation=" + computation
        + ", excludedKeys=" + excludedKeys + "}";
  }

  public String toXmlScript(String rootElementName) {
    return XmlCommandSerializer.buildObjectXml(this, rootElementName);
  }

  public static ReportComputedFieldBuilder newBuilder() {
    return new ReportComputedFieldBuilder();
  }

  public static class ReportComputedFieldBuilder {

    /**
     * The builder fills one instance for its whole life, and its private constructor means it can
     * only be obtained from newBuilder.
     */
    private final ReportComputedField instance = new ReportComputedField();

    private ReportComputedFieldBuilder() {
    }

    public ReportComputedFieldBuilder setKey(String key) {
      instance.keySet(key);
      return this;
    }

    public ReportComputedFieldBuilder setDataKey(String dataKey) {
      instance.dataKeySet(dataKey);
      return this;
    }

    public ReportComputedFieldBuilder setLabelKey(String labelKey) {
      instance.labelKeySet(labelKey);
      return this;
    }

    public ReportComputedFieldBuilder setStyleKey(String styleKey) {
      instance.styleKeySet(styleKey);
      return this;
    }

    public ReportComputedFieldBuilder setComputation(COMPUTATION computation) {
      instance.computationSet(computation);
      return this;
    }

    public ReportComputedFieldBuilder addExcludedKeys(String key) {
      instance.excludedKeysAdd(key);
      return this;
    }

    /**
     * Adds to the existing keys rather than replacing them: addExcludedKeys("a") then
     * setExcludedKeys(["b"]) leaves {a, b}. A null collection makes addAll throw
     * NullPointerException.
     */
    public ReportComputedFieldBuilder setExcludedKeys(Collection<String> keys) {
      instance.excludedKeys.addAll(keys);
      return this;
    }

    /**
     * Returns the instance itself, so setter calls after build still change the returned field.
     */
    public ReportComputedField build() {
      return instance;
    }
  }

}
