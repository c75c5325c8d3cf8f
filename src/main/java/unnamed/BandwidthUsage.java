package unnamed;

import java.util.Objects;

/**
 * Collects the information relevant to the amount of data transferred
 * as part of a transaction.
 */
public class BandwidthUsage {
    private static final String CLASS_NAME = "BandwidthUsage";
    /**
     * The number of bytes received in this exchange by the client.
     */
    private long clientBytesIn = 0L;
    /**
     * The number of bytes sent in this exchange by the client.
     */
    private long clientBytesOut = 0L;
    /**
     * The number of bytes received by the server for this exchange.
     */
    private long serverBytesIn = 0L;
    /**
     * The number of bytes sent by the server for this exchange.
     */
    private long serverBytesOut = 0L;
    /**
     * The inbound IP address.
     */
    private String inboundIp;
    /**
     * The outbound IP address.
     */
    private String outboundIp;

    public long getClientBytesIn() {
        return clientBytesIn;
    }

    public void setClientBytesIn(long clientBytesIn) {
        this.clientBytesIn = clientBytesIn;
    }

    public long getClientBytesOut() {
        return clientBytesOut;
    }

    public void setClientBytesOut(long clientBytesOut) {
        this.clientBytesOut = clientBytesOut;
    }

    public long getServerBytesIn() {
        return serverBytesIn;
    }

    public void setServerBytesIn(long serverBytesIn) {
        this.serverBytesIn = serverBytesIn;
    }

    public long getServerBytesOut() {
        return serverBytesOut;
    }

    public void setServerBytesOut(long serverBytesOut) {
        this.serverBytesOut = serverBytesOut;
    }

    public String getOutboundIp() {
        return outboundIp;
    }

    public void setOutboundIp(String outboundIp) {
        this.outboundIp = outboundIp;
    }

    public String getInboundIp() {
        return inboundIp;
    }

    public void setInboundIp(String inboundIp) {
        this.inboundIp = inboundIp;
    }

    @Override
    public String toString() {
        return "BandwidthUsage{" + "clientBytesIn=" + clientBytesIn + ", clientBytesOut=" + clientBytesOut + ", serverBytesIn=" + serverBytesIn + ", serverBytesOut=" + serverBytesOut + ", outboundIp=" + outboundIp + ", inboundIp=" + inboundIp + '}';
    }

    /**
     * Each long counter is folded into an int by XOR-ing its high 32 bits into its low 32 bits.
     * For example, 4294967297 (2^32 + 1) gives 1 ^ 4294967297 = 4294967296, which casts to 0.
     * Equal objects therefore share a hash, as equals requires.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 31 * hash + (int) (this.clientBytesIn ^ (this.clientBytesIn >>> 32));
        hash = 31 * hash + (int) (this.clientBytesOut ^ (this.clientBytesOut >>> 32));
        hash = 31 * hash + (int) (this.serverBytesIn ^ (this.serverBytesIn >>> 32));
        hash = 31 * hash + (int) (this.serverBytesOut ^ (this.serverBytesOut >>> 32));
        hash = 31 * hash + Objects.hashCode(this.outboundIp);
        hash = 31 * hash + Objects.hashCode(this.inboundIp);
        return hash;
    }

    /**
     * Compares all six fields, the same set that hashCode uses. Either address may be null, and
     * two null addresses count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BandwidthUsage other = (BandwidthUsage) obj;
        if (this.clientBytesIn != other.clientBytesIn) {
            return false;
        }
        if (this.clientBytesOut != other.clientBytesOut) {
            return false;
        }
        if (this.serverBytesIn != other.serverBytesIn) {
            return false;
        }
        if (this.serverBytesOut != other.serverBytesOut) {
            return false;
        }
        if (!Objects.equals(this.outboundIp, other.outboundIp)) {
            return false;
        }
        return Objects.equals(this.inboundIp, other.inboundIp);
    }
    
    
    
}
