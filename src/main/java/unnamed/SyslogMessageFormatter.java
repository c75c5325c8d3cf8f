/*
 * Writes only the message text of a syslog event passed as a log record's first parameter, then
 * the platform line separator; any other record yields an empty string.
 */
package unnamed;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

public class SyslogMessageFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		if ((record.getParameters() != null) && (record.getParameters().length > 0) && (record.getParameters()[0] instanceof SyslogServerEventIF)) {
			StringBuilder builder = new StringBuilder();
			SyslogServerEventIF sseif = (SyslogServerEventIF) record.getParameters()[0];
			builder.append(sseif.getMessage());
			builder.append(System.lineSeparator());
			return builder.toString();
		}
		return "";
	}
}
