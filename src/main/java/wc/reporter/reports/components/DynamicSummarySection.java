/*
 * Summary section that carries a parent key, a parent drill-down of parameters, a parent trend
 * filter key and a set of filter labels. The constructor tags it with this class's TYPE string.
 * Equality and hashing extend the inherited ones with the three parent fields.
 */
package wc.reporter.reports.components;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class DynamicSummarySection extends ReportSummarySection {

  public static final String TYPE = "Dynamic Summary Section";

  private String parentKey;

  private ReportColumnDrillDown parentDrilldown;

  private String parentTrendFilterKey;

  /**
   * A HashSet drops labels that are equal by ReportLabel.equals and keeps no order; filtersGet
   * hands out this live set, so callers can change it directly.
   */
  private Collection<ReportLabel> filters = new HashSet<>();

  public DynamicSummarySection() {
    // Tags the section through the inherited typeSet; a later typeSet call would overwrite it.
    typeSet(TYPE);
  }

  public String parentKeyGet() {
    return parentKey;
  }

  public void parentKeySet(String parentKey) {
    this.parentKey = parentKey;
  }

  public ReportColumnDrillDown parentDrilldownGet() {
    return parentDrilldown;
  }

  public void parentDrilldownSet(ReportColumnDrillDown parentDrilldown) {
    this.parentDrilldown = parentDrilldown;
  }

  public void parentTrendFilterKeySet(String parentTrendFilterKey) {
    this.parentTrendFilterKey = parentTrendFilterKey;
  }

  public Collection<ReportLabel> filtersGet() {
    return filters;
  }

  public void filtersAdd(ReportLabel label) {
    filters.add(label);
  }

  public String parentTrendFilterKeyGet() {
    return parentTrendFilterKey;
  }

  @Override
  public int hashCode() {
    // The filters set is left out of both hashCode and equals, so two sections that differ only in
    // their filters compare equal and hash alike.
    int hash = super.hashCode();
    hash = 79 * hash + Objects.hashCode(this.parentKey);
    hash = 79 * hash + Objects.hashCode(this.parentDrilldown);
    hash = 79 * hash + Objects.hashCode(this.parentTrendFilterKey);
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
    final DynamicSummarySection other = (DynamicSummarySection) obj;
    if (!Objects.equals(this.parentKey, other.parentKey)) {
      return false;
    }
    if (!Objects.equals(this.parentDrilldown, other.parentDrilldown)) {
      return false;
    }
    if (!Objects.equals(this.parentTrendFilterKey, other.parentTrendFilterKey)) {
      return false;
    }
    // Parent fields are compared last, only after all three parent-link fields match.
    return super.equals(obj);
  }

  @Override
  public String toString() {
    return "DynamicSummarySection{"
        + "parentKey=" + parentKey + ", "
        + "parentDrilldown=" + parentDrilldown + ", "
        + "parentTrendFilterKey=" + parentTrendFilterKey + ", "
        + super.toString() + "}";
  }

}
