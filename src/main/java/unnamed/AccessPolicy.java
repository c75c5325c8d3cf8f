package unnamed;

/**
 * Allow and block rules are keyed by filter strings, and each operation reports its outcome as a
 * boolean. The report overloads take one event type each.
 */
public interface AccessPolicy
{

    public boolean isAllowed(String name);

    public boolean isBlocked(String name);

    public boolean allow(String filter, String comment);

    public boolean block(String filter, String comment);

    public boolean unblock(String filter);

    public boolean unallow(String filter);

    public boolean remove(String filter);

    /**
     * Same as allow(filter, comment), with an explicit priority.
     */
    public boolean allow(String filter, String comment, int priority);

    public boolean report(ExtraDataEvent event);

    public boolean report(LicenseExceededEvent event);

    public boolean report(ReportEvent event);

    public boolean report(BandwidthThrottleEvent event);

    public boolean report(ConversionReportEvent event);

    public boolean report(ServerConnectEvent event);

    public boolean reportDevice(DeviceAddress device);

    public boolean report(LicenseExpiringEvent event);

    public boolean report(MspDailyStatusEvent event);

    public boolean report(StorageUsageEvent event);

    public boolean allowDevice(DeviceAddress device, String comment);

    public boolean blockDevice(DeviceAddress device, String comment);

}
