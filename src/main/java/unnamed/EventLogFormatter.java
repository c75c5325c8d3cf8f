package unnamed;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import wc.utils.utilProperties;

/**
 * Formats event log records as HTML lines; the first two record
 * parameters and the message make up each line.
 */
public class EventLogFormatter extends Formatter {
  private static final String formatterName = "loggingEventLogFormatter";

  // formatting specs
  private static final String linePattern = "{0} +0000] {1} {2} {3}";

  public EventLogFormatter() {
    super();
  }

  /**
   * Overide the head method.
   * @return the HTML head of the event log
   */
  public String getHead(final Handler h) {
    return "\n<html><head><title>... event log ...</title></head><style>body{color:black;background-color:white;}pre{font-size:10px;}</style><body><pre><b>Event Log</b>\n";
  }

  /**
   * Overide the tail method.
   */
  public String getTail(final Handler h) {
    // Closing a handler appends nothing after the last entry.
    return "";
  }

  /**
   * Formats an event log record.
   * @param  record The log record to be formatted.
   * @return the formatted line
   */
  public String format(final LogRecord record) {
    final String methodName = "format";
    final StringBuffer resultBuffer = new StringBuffer();
    final Object resultObjects[] = new Object[4];
    resultObjects[0] = DateUtil.formatClfDate( record.getMillis() );
    // Precondition: at least two parameters. Without them, format throws instead of returning a
    // line.
    resultObjects[1] = record.getParameters()[0];
    resultObjects[2] = record.getParameters()[1];
    resultObjects[3] = record.getMessage();
    // SEVERE lines are wrapped in red; the close tag below uses the same test.
    if (record.getLevel()==Level.SEVERE) resultBuffer.append("<font color=\"red\">");
    resultBuffer.append(  utilProperties.format( EventLogFormatter.linePattern, resultObjects) );
    if (record.getLevel() == Level.SEVERE) resultBuffer.append("</font>");
    // make sure every entry ends with a newline
    if ( !resultBuffer.toString().endsWith("\n") ) {
      resultBuffer.append("\n");
    }
    return resultBuffer.toString();

  }


}
