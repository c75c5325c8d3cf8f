/*
 * Renders each record as one HTML line inside a pre block, which getHead opens and getTail closes.
 * The line is the thread name, "@", the record time, "->" and the formatted message. SEVERE,
 * WARNING, FINER and CONFIG lines are wrapped in a coloured font tag.
 */
package unnamed;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ProfilerHtmlFormatter extends Formatter
{
  private static final String formatterName = "loggingProxyProfilerFormatter";

  public ProfilerHtmlFormatter(){}

  public String getHead(Handler h)
  {
    return "\n<html><head><title>... profiler log ...</title></head><style>body{color:black;background-color:white;}pre{font-size:10px;}</style><body><pre><b>Profiler 2.0 Log</b>\n";
  }

  public String getTail(Handler h)
  {
    return "</pre></body></html>\n";
  }  

  public String format(LogRecord record)
  {
    String methodName = "format";
    StringBuffer b = new StringBuffer();
    // WARNING and FINER share one colour, and other levels get no tag.
    if(record.getLevel() == Level.SEVERE)
    {
      b.append("<font color=\"red\">");
    }else if(record.getLevel() == Level.WARNING)
    {
      b.append("<font color=\"#339933\">");
    }else if(record.getLevel() == Level.FINER)
    {
      b.append("<font color=\"#339933\">");
    }else if(record.getLevel() == Level.CONFIG)
    {
      b.append("<font color=\"#9900FF\">");
    }
    
    b.append(Thread.currentThread().getName());
    b.append("@");
    b.append(DateUtil.formatTime(record.getMillis()));
    b.append("->");

    b.append(formatMessage(record));
    // This test must list the same levels as the opening branches. Otherwise a font tag is left
    // open, or one is closed that was never opened.
    if((record.getLevel() == Level.SEVERE)||
       (record.getLevel() == Level.WARNING)||
       (record.getLevel() == Level.FINER)||
       (record.getLevel() == Level.CONFIG))
    {
      b.append("</font>");    
    }
    b.append("\n");
    return b.toString();
  }
}
