package unnamed;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Renders profiler records as colored HTML lines. The head opens the pre block and the tail closes
 * it.
 */
public class ProfilerFormatter extends Formatter {
  private static final String formatterName = "loggingProfilerFormatter";

  public ProfilerFormatter() { super(); }

  public String getHead(final Handler h) {
    return "\n<html><head><title>... profiler log ...</title></head><style>body{color:black;background-color:white;}pre{font-size:10px;}</style><body><pre><b>Profiler 2.0 Log</b>\n";
  }

  public String getTail(final Handler h) { return "</pre></body></html>\n"; }

  /**
   * Formats a profiler log record, colored by level.
   * @param  record The log record to be formatted.
   * @return the formatted line
   */
  public String format(final LogRecord record) {
    final String methodName = "format";
    final StringBuffer resultBuffer = new StringBuffer();

    // WARNING and FINER share green. Other levels get no font tag.
    if (record.getLevel() == Level.SEVERE) {
      resultBuffer.append( "<font color=\"red\">" );
    } else if (record.getLevel() == Level.WARNING) {
      resultBuffer.append("<font color=\"#339933\">");
    } else if (record.getLevel() == Level.FINER) {
      resultBuffer.append("<font color=\"#339933\">");
    } else if (record.getLevel() == Level.CONFIG) {
      resultBuffer.append("<font color=\"#9900FF\">");
    }

    // Names the thread calling format, which is not necessarily the one that logged.
    resultBuffer.append( Thread.currentThread().getName() ); // name of the thread doing the logging
    resultBuffer.append("@");
    resultBuffer.append( DateUtil.formatTime( record.getMillis() ) ); // no date in this one just time
    resultBuffer.append("->");
    // formatMessage fills {n} placeholders from the record's parameters.
    resultBuffer.append( formatMessage( record ) ); // do the statements as defined by the resource bundle

    // Must list the same levels as the opening tags, or the HTML is left unbalanced.
    if (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING || record.getLevel() == Level.FINER || record.getLevel() == Level.CONFIG ) {
        resultBuffer.append("</font>");
    }

    resultBuffer.append("\n"); // append a newline.

    return resultBuffer.toString();

  }


}
