package unnamed;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.LogRecord;

import wc.utils.utilProductPaths;

/**
 * This class resolves based on the time in the {@link LogRecord}
 * the destination file to which the formatted message ought to be
 * written.
 *
 */
public final class ProxyLogHandler extends EventDataFileRotationHandler
{
	private static final String loggerName = "proxyHandler";

	private final String filePrefix;
	private final String baseName;
	private final DateTimeFormatter formatter;

	public ProxyLogHandler(final String path)
	{
		this(path, "proxy", false);
	}

	/**
	 * Constructs a {@code ProxyLogHandler} with the specified
	 * {@code path} and {@code filePrefix}.
	 *
	 * @param path the running directory to persist the log data
	 * @param filePrefix the file name prefix for the appended file
	 * @param isHourly if {@code true}, a new log file is started
	 * every hour, else every day
	 */
	public ProxyLogHandler(final String path, 
						   final String filePrefix, 
						   final boolean isHourly)
	{
		super(path);
		this.filePrefix = filePrefix;
		this.baseName = path;

		if (isHourly)
		{
			// Hourly files get a ten-digit suffix and daily files eight, giving names like
			// filePrefix + "yyyyMMddHH" + ".txt". The system default zone puts the rollover on
			// local time.
			formatter = DateTimeFormatter.ofPattern("yyyyMMddHH")
					.withZone(ZoneId.systemDefault());
		} 
		else
		{
			formatter = DateTimeFormatter.ofPattern("yyyyMMdd")
					.withZone(ZoneId.systemDefault());
		}
	}

	@Override
	public String computeFilePath(LogRecord record)
	{
		// The record's own instant picks the file, not the current time, so a record logged late
		// still lands in the file for its time.
		String fileSuffix = formatter.format(record.getInstant());
		return path + utilProductPaths.getFileSeparator() 
	         + filePrefix + fileSuffix + ".txt";
	}
	
	@Override
	public synchronized void close() throws SecurityException
	{
		System.out.println("******************* Closing " + baseName);
		super.close();
	}

	@Override
	public synchronized void flush()
	{
		System.out.println("******************* Flushing " + baseName);
		super.flush();
	}
}
