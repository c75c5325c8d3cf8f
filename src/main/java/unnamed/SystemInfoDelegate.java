/*
 * Implements SystemInfo2 by forwarding every call unchanged to the implementation given at
 * construction. Pid arguments, results and any SystemInfoException pass through as they are.
 */
package unnamed;

import wc.utils.di.Injection;

public class SystemInfoDelegate implements SystemInfo2 {
	private final SystemInfo2 delegate;

	/**
	 * Marked for the dependency-injection code, which supplies the SystemInfo2 to wrap.
	 */
	@Injection
	public SystemInfoDelegate(final SystemInfo2 delegate) {
		this.delegate = delegate;
	}

	@Override
	public long getCurrentPid() {
		return delegate.getCurrentPid();
	}

	@Override
	public long getTotalPhysicalMemory() throws SystemInfoException {
		return delegate.getTotalPhysicalMemory();
	}

	@Override
	public long getTotalVirtualMemory() throws SystemInfoException {
		return delegate.getTotalVirtualMemory();
	}

	@Override
	public double getTotalCpuUsage() throws SystemInfoException {
		return delegate.getTotalCpuUsage();
	}

	@Override
	public double getProcessCpuUsage(final long pid) throws SystemInfoException {
		return delegate.getProcessCpuUsage(pid);
	}

	@Override
	public long getMemoryUsage(final long pid) throws SystemInfoException {
		return delegate.getMemoryUsage(pid);
	}
}
