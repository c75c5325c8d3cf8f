/*
 * Holds an IP, an optional port and a serial number, created through static factories that each
 * set one or two of them. Equality and hash code use only the serial, so addresses with different
 * IPs compare equal when their serials match, including when both serials are null. resolveSerial
 * fills a missing serial through one ServerSerialCache shared by all addresses, trying the port
 * first and then the IP.
 */
package unnamed;

import java.util.Objects;

public final class DeviceAddress {

    private static final String DEFAULT_SERIAL = "000";
						    
    public static final DeviceAddress zeroSerial = DeviceAddress.ofSerial(DEFAULT_SERIAL);
    public static final DeviceAddress fourSerial = DeviceAddress.ofSerial("444");
    private static final DeviceAddress nullAddress = DeviceAddress.ofSerial(null);
    private static final ServerSerialCache serialLookup = new ServerSerialCache();

    private String ip = null;
    private String serialNumber = null;
    /**
     * -1 marks an address built without a port; resolveSerial tries the port lookup only when the
     * port differs from -1.
     */
    private int port = -1; //not all IP's have ports

    public static final int ANY_PORT =  65535;
    public static final int RESERVED_PORT = 65526;
    
    private DeviceAddress() {

    }

    public static DeviceAddress getNullAddress() {
        return nullAddress;
    }

    public static DeviceAddress ofIp(String ip) {
        DeviceAddress address = new DeviceAddress();
        address.ip = ip;
        return address;
    }

    public static DeviceAddress ofIpAndPort(String ip, int port) {
        DeviceAddress address = new DeviceAddress();
        address.ip = ip;
        address.port = port;
        return address;
    }

    public static DeviceAddress ofSerial(String serialNumber) {
        DeviceAddress address = new DeviceAddress();
        address.serialNumber = serialNumber;
        return address;
    }

    public String getIp() {
        return ip;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getPort() {
        return port;
    }

    /**
     * The shared null address maps to 0. Any other address parses its serial, so a null or
     * non-numeric serial throws NumberFormatException, and "000" gives 0.
     */
    public int getSerialAsInt() {
        if (this == nullAddress) {
            return 0;
        }
        return Integer.parseInt(serialNumber);
    }

    /**
     * Synchronized on the address; once a serial is set, neither lookup runs again. Because
     * equality depends on the serial, an address's hash code changes when this method fills the
     * serial in.
     */
    public synchronized void resolveSerial() {
        //try and resolve the serialNumber
        if ((serialNumber == null) && (port != -1)) {
            serialNumber = DeviceAddress.serialLookup.lookupSerial(port);
        }
        if (serialNumber == null) {
            serialNumber = DeviceAddress.serialLookup.lookupName(ip);
        }
    }

    @Override
    public String toString() {
        return "IP(" + ip + "),PORT(" + port + "),SN(" + serialNumber + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        }
        final DeviceAddress other = (DeviceAddress) o;
        if (!Objects.equals(this.serialNumber, other.serialNumber)) {
            return false;
        }  
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.serialNumber);
        return hash;
    }

    /**
     * True when this serial is on the list of blocked serial numbers.
     */
    public boolean isRestricted() {
        return serialNumber != null && ExtendedInterface.getInstance().isSerialBlocked(serialNumber);
    }

    public boolean isDefaultSerial(){
	if (DEFAULT_SERIAL.equals(serialNumber)){
	    return true;
	} else {
	    return false;
	}
    }
}
