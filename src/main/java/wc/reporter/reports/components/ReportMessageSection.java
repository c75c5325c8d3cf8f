/*
 * Section carrying a single message string, tagged with TYPE when constructed. Equality and
 * hashing add the message to the inherited section fields.
 */
package wc.reporter.reports.components;

import java.util.Objects;

public class ReportMessageSection extends ReportSection {

  public static final String TYPE = "Report Message Section";

  private String message;

  public ReportMessageSection() {
    // The message starts as an empty string, so a section that is never given one still returns
    // non-null, though messageSet accepts null.
    this.message = "";
    typeSet(TYPE);
  }

  public String messageGet() {
    return message;
  }

  public void messageSet(String value) {
    message = value;
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    // Seeded with the parent's hash, multiplier 47; a null message adds 0.
    hash = 47 * hash + Objects.hashCode(this.message);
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
    final ReportMessageSection other = (ReportMessageSection) obj;
    if (!Objects.equals(this.message, other.message)) {
      return false;
    }
    // Parent fields are checked only after the messages match.
    return super.equals(obj);
  }

  @Override
  public String toString() {
    return "ReportMessageSection{"
        + "message=" + message + ", "
        + super.toString() + "}";
  }

}
