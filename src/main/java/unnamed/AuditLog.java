package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import wc.utils.utilProductPaths;

/**
 * The current event log: entries by source and category (imports, connections, dashboard, system)
 * appended to a text file in the log directory. Component traces by tag and operation go to the
 * profiler as in {@link AppLogger}.
 */
public class AuditLog extends AppLogger {

	public enum LogLevel2 {
		INFO, WARNING, ERROR, IMPORT, DASHBOARD, CONNECTIONS
	}

	public enum LogLevel {
		DEFAULT, INFO, WARNING
	}

	public enum EventType {
		GENERAL
	}

	public enum Category {
		GENERAL
	}

	private static final String FILE_NAME = "currenteventlog.txt";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final AuditLog INSTANCE = new AuditLog();

	private AuditLog() {
	}

	public static AuditLog getInstance() {
		return INSTANCE;
	}

	public static AuditLog getLogger() {
		return INSTANCE;
	}

	public String getFileName() {
		return utilProductPaths.createLogPath(FILE_NAME);
	}

	public void log(String source, Enum<?> category, String msg) {
		write(source, category, "INFO", msg);
	}

	public void info(String source, Enum<?> category, String msg) {
		write(source, category, "INFO", msg);
	}

	public void addEntry(String source, Enum<?> category, String msg) {
		write(source, category, "INFO", msg);
	}

	public void record(String source, Enum<?> category, String msg) {
		write(source, category, "INFO", msg);
	}

	public void write(String source, Enum<?> category, String msg) {
		write(source, category, "INFO", msg);
	}

	public void warning(String source, Enum<?> category, String msg) {
		write(source, category, "WARNING", msg);
	}

	public void warn(String source, Enum<?> category, String msg) {
		write(source, category, "WARNING", msg);
	}

	public void logWarning(String source, Enum<?> category, String msg) {
		write(source, category, "WARNING", msg);
	}

	public void error(String source, Enum<?> category, String msg) {
		write(source, category, "ERROR", msg);
	}

	public void logError(String source, Enum<?> category, String msg) {
		write(source, category, "ERROR", msg);
	}

	private synchronized void write(String source, Enum<?> category, String severity, String msg) {
		String line = LocalDateTime.now().format(TIME) + " [" + source + "] " + category + " " + severity + ": " + msg;
		try (PrintWriter out = new PrintWriter(new FileWriter(getFileName(), true))) {
			out.println(line);
		} catch (IOException | RuntimeException e) {
			System.err.println(line);
		}
	}
}
