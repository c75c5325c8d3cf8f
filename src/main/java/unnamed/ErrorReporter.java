package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The error log: one line per entry (time, source, level and message) appended to the error log
 * file in the log directory. Until a file is set, entries go to the error output.
 */
public class ErrorReporter {

	/** Levels used by the reporting components. */
	public enum LogLevel2 {
		DEFAULT, NORMAL, GENERAL, SYSTEM, SYSLOG, INFO, LEVEL_INFO, WARNING, ERROR, DEBUG
	}

	/** Levels used by the jobs. */
	public enum LogLevel {
		LOG_LEVEL_1, LOG_LEVEL_2, LOG_FILES, INFO, ERROR, LEVEL_ERROR
	}

	/** Kinds of events reported. */
	public enum EventType {
		GENERAL
	}

	/** The level for entries reported without a level of their own. */
	public static final class Level {
		public volatile LogLevel value = LogLevel.ERROR;
	}

	public static final Level level = new Level();

	private static final String DEFAULT_FILE_NAME = "errorlog.txt";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final ErrorReporter INSTANCE = new ErrorReporter();

	private final Object lock = new Object();
	private String logPath = DEFAULT_FILE_NAME;
	private boolean fileSet = false;

	public static ErrorReporter getInstance() {
		return INSTANCE;
	}

	public static ErrorReporter get() {
		return INSTANCE;
	}

	public static ErrorReporter instance() {
		return INSTANCE;
	}

	public static ErrorReporter getLogger() {
		return INSTANCE;
	}

	public String getLogFileName() {
		return Paths.get(logPath).getFileName().toString();
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String path) {
		synchronized (lock) {
			logPath = path;
			fileSet = true;
		}
	}

	public void setLogFile(String path) {
		setLogPath(path);
	}

	public void log(String source, Enum<?> level, String msg) {
		write(source, level, "INFO", msg);
	}

	public void logInfo(String source, Enum<?> level, String msg) {
		write(source, level, "INFO", msg);
	}

	public void reportInfo(String source, Enum<?> level, String msg) {
		write(source, level, "INFO", msg);
	}

	public void report(String source, Enum<?> level, String msg) {
		write(source, level, "INFO", msg);
	}

	public void logWarning(String source, Enum<?> level, String msg) {
		write(source, level, "WARNING", msg);
	}

	public void warn(String source, Enum<?> level, String msg) {
		write(source, level, "WARNING", msg);
	}

	public void logError(String source, Enum<?> level, String msg) {
		write(source, level, "ERROR", msg);
	}

	public void reportError(String source, Enum<?> level, String msg) {
		write(source, level, "ERROR", msg);
	}

	private void write(String source, Enum<?> level, String severity, String msg) {
		String line = LocalDateTime.now().format(TIME) + " [" + source + "] " + severity + " " + level + ": " + msg;
		synchronized (lock) {
			if (!fileSet) {
				System.err.println(line);
				return;
			}
			try (PrintWriter out = new PrintWriter(new FileWriter(logPath, true))) {
				out.println(line);
			} catch (IOException e) {
				System.err.println(line);
				System.err.println("ERROR: Unable to write error log " + logPath + ". " + e);
			}
		}
	}
}
