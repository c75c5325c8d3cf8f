/*
 * An abstract base that adds four String fields to BaseInternetRecord: device name, device OS,
 * assigned IP and VPN server. They start null and are set without checks, and subclasses supply
 * the record name.
 */
package unnamed;

import wc.reporter.parsers.records.BaseInternetRecord;

public abstract class VpnRecord extends BaseInternetRecord {
    private String deviceName;
    private String deviceOs;
    private String assignedIp;
    private String vpnServer;

    public String getAssignedIp() {
        return assignedIp;
    }

    public void setAssignedIp(String assignedIp) {
        this.assignedIp = assignedIp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getVpnServer() {
        return vpnServer;
    }

    public void setVpnServer(String vpnServer) {
        this.vpnServer = vpnServer;
    }

    @Override
    public String toString() {
        // Prints the four fields first, then the parent's text, and unset fields show as "null".
        return "VpnRecord{" + "vpnServer=" + vpnServer + ", "
                + "assignedIp=" + assignedIp + ", "
                + "deviceName=" + deviceName + ", "
                + "deviceOs=" +deviceOs+ ","
                + super.toString() + '}';
    }
}
