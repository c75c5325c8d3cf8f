/*
 * Declares boolean tests of a DeviceAddress: matching with a comment, optionally with a port, and
 * listed or excluded checks.
 */
package unnamed;

public interface DeviceFilter
{

    public boolean matchesWithPort(DeviceAddress address, String comment, int port);

    public boolean matches(DeviceAddress address, String comment);

    public boolean isListed(DeviceAddress address);

    public boolean isExcluded(DeviceAddress address);

}
