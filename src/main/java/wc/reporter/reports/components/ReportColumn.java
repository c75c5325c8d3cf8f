/*
 * Column description pairing a label and a data key with a string-to-string formatter function and
 * an optional width. Every value is set once in the constructor, and the class has only getters.
 */
package wc.reporter.reports.components;

import java.util.Optional;
import java.util.function.Function;

public class ReportColumn {

  private final ReportLabel label;

  private final String key;

  private final Function<String, String> formatter;

  /**
   * The constructor always replaces this initial value; a null width argument becomes
   * Optional.empty through ofNullable.
   */
  private Optional<String> width = Optional.empty();

  public ReportColumn(ReportLabel label, String key, String width, Function<String, String> formatter) {
    this.label = label;
    this.key = key;
    this.formatter = formatter;
    this.width = Optional.ofNullable(width);
  }

  public ReportLabel getLabel() {
    return label;
  }

  public String getKey() {
    return key;
  }

  public Function<String, String> getFormatter() {
    return formatter;
  }

  public Optional<String> getWidth() {
    return width;
  }

}
