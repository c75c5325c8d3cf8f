/*
 * Wraps a serial-number string as a DeviceAddress, which subclasses use to pick their device's
 * services.
 */
package wc.jetty.jal.cloud;

import unnamed.DeviceAddress;

public class AbstractCloudBase {
    private DeviceAddress ident;

    public AbstractCloudBase(final String ident) {
        this.ident = DeviceAddress.ofSerial(ident);
    }

    public DeviceAddress getIdent() {
        return this.ident;
    }
}
