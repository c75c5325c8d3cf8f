/*
 * Key-value section whose constructor runs after the parent constructor and overwrites the
 * key-value TYPE with the highlights TYPE.
 */
package wc.reporter.reports.components;

public class ReportHighlightSection extends ReportKeyValueSection {

  public static final String TYPE = "Report Highlights Section";

  public ReportHighlightSection() {
    typeSet(TYPE);
  }
}
