package unnamed;

import java.util.logging.LogRecord;

/**
 * Formatter that writes only the record's message, without a header.
 */
public final class ProtocolAnalyzerFormatter extends HeaderFormatter {
  private static final String analyzerName = "loggingProtocolAnalyzerFormatter";

  /**
   * The header starts off and format adds no newline, so messages must carry their own line ends.
   */
  public ProtocolAnalyzerFormatter() { super(false, "{0}", ""); headerEnabled=false; }

  public String format(final LogRecord record) {
    return record.getMessage();
  }

}
