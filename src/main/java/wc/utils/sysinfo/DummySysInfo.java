/*
 * Implements SystemInfo2 with fixed values and never queries the machine. The pid is always 1,
 * every memory figure is 1024*1024*1024, and both CPU usages are 0.10, whatever pid is passed.
 */
package wc.utils.sysinfo;

import unnamed.SystemInfo2;

public class DummySysInfo implements SystemInfo2 {
    // ================================================================================================================
    // SYSTEM INFO

    @Override
    public long getCurrentPid() {
        return 1;
    }
    @Override
    public long getTotalPhysicalMemory() throws SystemInfoException {
        // 1024*1024*1024 = 1073741824 is computed in int arithmetic and then widened to long. It
        // fits in an int, but one more factor of 1024 would overflow before widening.
        return 1024 * 1024 * 1024;
    }
    @Override
    public long getTotalVirtualMemory() throws SystemInfoException {
        return 1024 * 1024 * 1024;
    }
    @Override
    public double getTotalCpuUsage() throws SystemInfoException {
        return 0.10D;
    }
    @Override
    public double getProcessCpuUsage(final long pid) throws SystemInfoException {
        return 0.10D;
    }
    @Override
    public long getMemoryUsage(final long pid) throws SystemInfoException {
        return 1024 * 1024 * 1024;
    }

}
