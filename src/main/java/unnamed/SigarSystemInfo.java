/*
 * Implements SystemInfo2 on the Sigar library, wrapping each SigarException in a
 * SystemInfoException so callers handle a single checked type.
 */
package unnamed;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class SigarSystemInfo implements SystemInfo2 {

	/**
	 * One Sigar instance serves every call made on this object.
	 */
	private final Sigar sigar = new Sigar();

	@Override
	public long getCurrentPid() {
		return sigar.getPid();
	}

	@Override
	public long getTotalPhysicalMemory() throws SystemInfoException {
		try {
			return sigar.getMem().getTotal();
		} catch (final SigarException e) {
			throw new SystemInfoException(e);
		}
	}

	/**
	 * Reports total swap space as the virtual-memory figure.
	 */
	@Override
	public long getTotalVirtualMemory() throws SystemInfoException {
		try {
			return sigar.getSwap().getTotal();
		} catch (final SigarException e) {
			throw new SystemInfoException(e);
		}
	}

	@Override
	public double getTotalCpuUsage() throws SystemInfoException {
		try {
			return sigar.getCpuPerc().getCombined();
		} catch (final SigarException e) {
			throw new SystemInfoException(e);
		}
	}

	@Override
	public double getProcessCpuUsage(final long pid) throws SystemInfoException {
		try {
			return sigar.getProcCpu(pid).getPercent();
		} catch (final SigarException e) {
			throw new SystemInfoException(e);
		}
	}

	/**
	 * Uses the resident memory of the given process, so pages that are not resident are not
	 * counted.
	 */
	@Override
	public long getMemoryUsage(final long pid) throws SystemInfoException {
		try {
			return sigar.getProcMem(pid).getResident();
		} catch (final SigarException e) {
			throw new SystemInfoException(e);
		}
	}
}
