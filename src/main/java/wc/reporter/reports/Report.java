/*
 * Top-level report model: a title label, a query configuration and an ordered list of sections.
 * Sections can only be appended through sectionsAdd and are read back through a read-only view.
 * Equality and hashing cover all three parts.
 */
package wc.reporter.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportQueryConfig;
import wc.reporter.reports.components.ReportSection;

public class Report {

  private ReportLabel title;

  private ReportQueryConfig query;

  /**
   * Kept in insertion order; the list itself is final, so it lives as long as the report, and
   * ArrayList accepts duplicate and null sections.
   */
  private final List<ReportSection> sections = new ArrayList<>();

  public ReportQueryConfig queryGet() {
    return query;
  }

  public void querySet(ReportQueryConfig config) {
    query = config;
  }

  public ReportLabel titleGet() {
    return title;
  }

  public void titleSet(ReportLabel value) { title = value; }

  /**
   * This is a view, not a copy: later sectionsAdd calls show through it, while add or remove on
   * the view throws UnsupportedOperationException.
   */
  public List<ReportSection> sectionsGet() {
    return Collections.unmodifiableList(sections);
  }

  public void sectionsAdd(ReportSection value) {
    sections.add(value);
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 59 * hash + Objects.hashCode(this.title);
    hash = 59 * hash + Objects.hashCode(this.query);
    // List hashing and equality depend on order, so two reports holding the same sections in a
    // different order differ.
    hash = 59 * hash + Objects.hashCode(this.sections);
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
    final Report other = (Report) obj;
    if (!Objects.equals(this.title, other.title)) {
      return false;
    }
    if (!Objects.equals(this.query, other.query)) {
      return false;
    }
    return Objects.equals(this.sections, other.sections);
  }

  @Override
  public String toString() {
    return "Report{title=" + title + ", query=" + query + ", sections=" + sections + "}";
  }

}
