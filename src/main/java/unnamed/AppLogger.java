package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

import wc.utils.logging.logging;

/**
 * Component logging by class and method into the profiler of {@link logging}: errors at perr,
 * warnings and information at pmin (profiler level 1), debug and trace at pmed (level 2). Each
 * level is written only while the profiler is set to take it.
 */
public class AppLogger {
	private static final AppLogger INSTANCE = new AppLogger();

	protected AppLogger() {
	}

	public static AppLogger getInstance() {
		return INSTANCE;
	}

	public static AppLogger get() {
		return INSTANCE;
	}

	public static AppLogger instance() {
		return INSTANCE;
	}

	public static AppLogger getLogger() {
		return INSTANCE;
	}

	private static logging log() {
		return logging.getInstance();
	}

	// ---- level checks ----

	public boolean isErrorEnabled() {
		return log().perrReady();
	}

	public boolean errorReady() {
		return isErrorEnabled();
	}

	public boolean isErrorReady() {
		return isErrorEnabled();
	}

	public boolean isWarnEnabled() {
		return log().pminReady();
	}

	public boolean isWarningEnabled() {
		return isWarnEnabled();
	}

	public boolean isInfoEnabled() {
		return log().pminReady();
	}

	public boolean infoReady() {
		return isInfoEnabled();
	}

	public boolean isInfoReady() {
		return isInfoEnabled();
	}

	public boolean isLoggingEnabled() {
		return isInfoEnabled();
	}

	public boolean isDebugEnabled() {
		return log().pmedReady();
	}

	public boolean isDebugReady() {
		return isDebugEnabled();
	}

	public boolean debugReady() {
		return isDebugEnabled();
	}

	public boolean isWarnReady() {
		return isWarnEnabled();
	}

	public boolean isLoggable() {
		return isInfoEnabled();
	}

	public boolean logReady() {
		return isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return log().pmedReady();
	}

	public boolean isEnabled() {
		return isErrorEnabled();
	}

	public boolean isReady() {
		return isErrorEnabled();
	}

	// ---- entries ----

	public void error(String cls, String method, String msg) {
		if (isErrorEnabled()) {
			log().perr(cls, method, msg);
		}
	}

	/** Writes the throwable with its stack trace as an error. */
	public void error(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void warn(String cls, String method, String msg) {
		if (isWarnEnabled()) {
			log().pmin(cls, method, msg);
		}
	}

	public void warning(String cls, String method, String msg) {
		warn(cls, method, msg);
	}

	public void info(String cls, String method, String msg) {
		if (isInfoEnabled()) {
			log().pmin(cls, method, msg);
		}
	}

	public void logInfo(String cls, String method, String msg) {
		info(cls, method, msg);
	}

	public void debug(String cls, String method, String msg) {
		if (isDebugEnabled()) {
			log().pmed(cls, method, msg);
		}
	}

	/** Writes the throwable with its stack trace at debug level. */
	public void debug(String cls, String method, Throwable t) {
		if (isDebugEnabled()) {
			log().pmed(cls, method, getStackTrace(t));
		}
	}

	public void logDebug(String cls, String method, String msg) {
		debug(cls, method, msg);
	}

	public void trace(String cls, String method, String msg) {
		if (isTraceEnabled()) {
			log().pmed(cls, method, msg);
		}
	}

	/** Writes the throwable with its stack trace as an error. */
	public void logException(String cls, String method, Throwable t) {
		if (isErrorEnabled()) {
			log().perrStackTrace(cls, method, t);
		}
	}

	public void logStackTrace(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	/** An entry at error level. */
	public void log(String cls, String method, String msg) {
		error(cls, method, msg);
	}

	public void logError(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void logError(String cls, String method, String msg) {
		error(cls, method, msg);
	}

	public void exception(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void stackTrace(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void errorStackTrace(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void errorWithStack(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	public void logThrowable(String cls, String method, Throwable t) {
		logException(cls, method, t);
	}

	// ---- text of throwables and stacks ----

	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String stackTraceOf(Throwable t) {
		return getStackTrace(t);
	}

	public static String stackTrace(Throwable t) {
		return getStackTrace(t);
	}

	public static String stackTraceToString(Throwable t) {
		return getStackTrace(t);
	}

	public static String formatStackTrace(Throwable t) {
		return getStackTrace(t);
	}

	/** The throwable and its causes on one line. */
	public static String describeThrowable(Throwable t) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		for (Throwable c = t == null ? null : t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
			sb.append(" Caused by: ").append(c);
		}
		return sb.toString();
	}

	/** The callers of the calling method, up to depth frames, one a line. */
	public static String callerStack(int depth) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// 0 is getStackTrace, 1 this method, 2 the caller.
		for (int i = 2; i < stack.length && i < depth + 2; i++) {
			sb.append(stack[i]).append('\n');
		}
		return sb.toString();
	}
}
