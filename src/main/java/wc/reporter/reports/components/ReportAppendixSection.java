/*
 * Section holding a single appendix label, with its type set to TYPE by the constructor. Equality
 * and hashing add that label to the inherited section fields.
 */
package wc.reporter.reports.components;

import java.util.Objects;

public class ReportAppendixSection extends ReportSection {

  public static final String TYPE = "Report Appendix Section";

  private ReportLabel appendix;

  public ReportAppendixSection() {
    typeSet(TYPE);
  }

  public ReportLabel appendixGet() {
    return appendix;
  }

  public void appendixSet(ReportLabel value) {
    appendix = value;
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    // Seeded with the parent's hash, multiplier 47; a null appendix adds 0.
    hash = 47 * hash + Objects.hashCode(this.appendix);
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
    // Exact class match is required, so a subclass instance never equals this class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ReportAppendixSection other = (ReportAppendixSection) obj;
    if (!Objects.equals(this.appendix, other.appendix)) {
      return false;
    }
    return super.equals(obj);
  }

  @Override
  public String toString() {
    return "ReportAppendixSection{"
        + "appendix=" + appendix + ", "
        + super.toString() + "}";
  }

}
