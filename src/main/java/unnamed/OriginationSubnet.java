/*
 * Describes a network address and mask tied to a serial number, with an optional port. Equality
 * and hashing cover the address, mask, serial and port but not the id. Two records with different
 * ids but the same values therefore compare equal. toString prints the port only when it has been
 * set.
 */
package unnamed;

import java.util.Objects;

public class OriginationSubnet {
    /**
     * -1 until assigned. It is left out of equals and hashCode, so changing it never moves the
     * object inside a hash set.
     */
    private int originationSubnetId=-1;
    private String networkAddress="";
    private String subnetMask="";
    private String serialNumber="";
    /**
     * The port the subnet uses; -1 when not set.
     */
    private int port=-1;

    public OriginationSubnet() {
    }

    /**
     * @return the originationSubnetId
     */
    public int getOriginationSubnetId() {
        return originationSubnetId;
    }

    /**
     * @param originationSubnetId the originationSubnetId to set
     */
    public void setOriginationSubnetId(int originationSubnetId) {
        this.originationSubnetId = originationSubnetId;
    }

    /**
     * @return the networkAddress
     */
    public String getNetworkAddress() {
        return networkAddress;
    }

    /**
     * @param networkAddress the networkAddress to set
     */
    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    /**
     * @return the subnetMask
     */
    public String getSubnetMask() {
        return subnetMask;
    }

    /**
     * @param subnetMask the subnetMask to set
     */
    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("originationSubnetId(").append(originationSubnetId).append("),");
        sb.append("networkAddress(").append(networkAddress).append("),");
        sb.append("subnetMask(").append(subnetMask).append("),");
        // -1 is the unset marker. A subnet with port 8080 prints port(8080), before the serial,
        // while one left at the default prints no port entry.
        if (port != -1) {
            sb.append("port(").append(port).append("),");
        }
        sb.append("serialNumber(").append(serialNumber).append(")");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Matches the exact class, so a subclass instance never equals this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OriginationSubnet other = (OriginationSubnet) obj;
        if (!Objects.equals(this.networkAddress, other.networkAddress)) {
            return false;
        }
        if (!Objects.equals(this.subnetMask, other.subnetMask)) {
            return false;
        }
        if (!Objects.equals(this.serialNumber, other.serialNumber)) {
            return false;
        }
        // An unset port (-1) differs from any set port, so the same address and mask with and
        // without a port are unequal.
        if (this.port != other.port) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four fields that equals compares, so equal subnets hash alike; the id is
        // left out of both.
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.networkAddress);
        hash = 89 * hash + Objects.hashCode(this.subnetMask);
        hash = 89 * hash + Objects.hashCode(this.serialNumber);
        hash = 89 * hash + this.port;
        return hash;
    }

}
