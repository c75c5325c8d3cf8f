/*
 * Implements SystemInfo2 using the JVM's platform MXBeans. Memory totals and CPU load come from
 * the com.sun.management operating-system bean, and heap use comes from the memory bean.
 */
package unnamed;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class MxBeanSystemInfo implements SystemInfo2 {

	private final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

	public MxBeanSystemInfo() {
	}

	@Override
	public long getCurrentPid() {
		return ProcessHandle.current().pid();

	}

	@Override
	public long getTotalPhysicalMemory() throws SystemInfoException {
		return osBean.getTotalPhysicalMemorySize();
	}

	@Override
	public long getTotalVirtualMemory() throws SystemInfoException {
		// Reports total swap space as the virtual-memory figure.
		return osBean.getTotalSwapSpaceSize();
	}

	@Override
	public double getTotalCpuUsage() throws SystemInfoException {
		return osBean.getSystemCpuLoad();
	}

	/**
	 * The pid argument is not used; the value is this JVM's CPU load.
	 */
	@Override
	public double getProcessCpuUsage(final long pid) throws SystemInfoException {
		return osBean.getProcessCpuLoad();
	}

	/**
	 * The pid argument is not used; the result is this JVM's used heap in bytes.
	 */
	@Override
	public long getMemoryUsage(final long pid) throws SystemInfoException {
		return memoryBean.getHeapMemoryUsage().getUsed();
	}
}
