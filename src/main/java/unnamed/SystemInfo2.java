package unnamed;

/**
 * Host and process metrics behind one interface so the backend can be chosen at startup. Backends
 * report their failures as SystemInfoException.
 */
public interface SystemInfo2 {
	/**
	 * Checked wrapper for backend errors; the cause is kept for the stack trace.
	 */
	public static class SystemInfoException extends Exception {
		private static final long serialVersionUID = 5842788765584075803L;

		public SystemInfoException(final String message, final Throwable cause) {
			super(message, cause);
		}

		public SystemInfoException(final Throwable cause) {
			super(cause);
		}

	}

	/**
	 * the current process id
	 */
	public long getCurrentPid();

	/**
	 * the total physical memory in bytes
	 * 
	 * @throws SystemInfoException
	 */
	public long getTotalPhysicalMemory() throws SystemInfoException;

	/**
	 * the total virtual memory in bytes
	 * 
	 * @throws SystemInfoException
	 */
	public long getTotalVirtualMemory() throws SystemInfoException;

	/**
	 * the total cpu usage
	 * 
	 * @throws SystemInfoException
	 */
	public double getTotalCpuUsage() throws SystemInfoException;

	/**
	 * the cpu usage for a process id
	 * 
	 * @param pid
	 * @throws SystemInfoException
	 */
	public double getProcessCpuUsage(long pid) throws SystemInfoException;

	/**
	 * the memory usage for a process id in bytes
	 * 
	 * @param pid
	 * @throws SystemInfoException
	 */
	public long getMemoryUsage(long pid) throws SystemInfoException;

}
