/*
 * Section with no fields of its own; the constructor only tags it with the audit TYPE string.
 */
package wc.reporter.reports.components;

public class ReportAuditSection extends ReportSection {

  public static final String TYPE = "Report Audit Section";

  public ReportAuditSection() {
    typeSet(TYPE);
  }
}
