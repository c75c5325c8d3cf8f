/*
 * Builds a metric-data-delete failure notification whose parameters hold the log file name, the
 * exception's toString text and its full stack trace, which is captured through a StringWriter.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

import wc.utils.event.WCEvent;

public class MetricDataDeleteExceptionEvent extends NotificationEvent implements WCEvent{
	private static final String eventName = "MetricDataDeleteExceptionEvent";
	
	public MetricDataDeleteExceptionEvent(final String logfile, final Exception exception) {
		super(EmailType.METRIC_DATA_DELETE_EXCEPTION);
		getParameters().put("metric_logfile", logfile);
		getParameters().put("message", exception.toString());
		final StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		getParameters().put("stacktrace", sw.toString());
	}
}
