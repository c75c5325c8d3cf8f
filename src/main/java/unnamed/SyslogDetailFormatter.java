/*
 * Formats a java.util.logging record carrying a syslog event as one tab-separated line of
 * formatting time, facility.level, host and message.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.util.SyslogUtility;

public class SyslogDetailFormatter extends Formatter {
	private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public String format(LogRecord record) {
		if ((record.getParameters() != null) && (record.getParameters().length > 0) && (record.getParameters()[0] instanceof SyslogServerEventIF)) {
			StringBuilder builder = new StringBuilder();
			SyslogServerEventIF sseif = (SyslogServerEventIF) record.getParameters()[0];
			builder.append(LocalDateTime.now().format(timeFormatter)).append('\t');
			// The facility is multiplied by 8 because SyslogUtility looks facilities up in the
			// shifted form used in the syslog priority value, where priority = facility * 8 +
			// level.
			builder.append(SyslogUtility.getFacilityString(sseif.getFacility() * 8)).append('.');
			builder.append(SyslogUtility.getLevelString(sseif.getLevel())).append('\t');
			builder.append(sseif.getHost()).append('\t');
			builder.append(sseif.getMessage());
			builder.append(System.lineSeparator());
			return builder.toString();
		}
		// Records without a syslog event as first parameter produce no output.
		return "";
	}
}
