package unnamed;

/**
 * A logfile configuration that can tell whether it already holds a logfile described by another
 * array member, and where such a file goes locally.
 */
public interface LogfileLocator {

	/**
	 * A logfile as another member describes it.
	 */
	public static final class LogFileInfo {
		private final String fileName;
		private final long fileSize;
		private final long startTime;
		private final long stopTime;

		public LogFileInfo(String fileName, long fileSize, long startTime, long stopTime) {
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.startTime = startTime;
			this.stopTime = stopTime;
		}

		public String getFileName() {
			return fileName;
		}

		public long getStartTime() {
			return startTime;
		}
	}

	boolean findMatch(LogFileInfo log);

	String formatLocalLogFilePath(String remotePath);
}
