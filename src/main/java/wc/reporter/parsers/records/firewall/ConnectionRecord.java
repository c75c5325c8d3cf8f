/*
 * Describes one firewall connection record with session id, protocol, ports, destination address
 * and byte counters, layered on BaseInternetRecord. Its toString and equals call the base versions
 * last and hashCode seeds from the base hash. The total byte count is derived: getBytes returns an
 * explicit total when one was set and otherwise sent plus received. toString, hashCode and equals
 * all go through getBytes, so they see that derived value.
 */
package wc.reporter.parsers.records.firewall;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * This class contains the details about a connection record (internet traffic),
 * the data are stored in this class.
 *
 * The class contains the getters for various parameters necessary for accounting.
 */
public class ConnectionRecord extends BaseInternetRecord
{
    private static final String CURRENT_CLASS_NAME = "ConnectionRecord";
    @JsonProperty("sessionid")
    private String sessionId;
    private String protocol;
    @JsonProperty("sourceport")
    private int srcPort;
    @JsonProperty("destinationport")
    private int dstPort;
    @JsonProperty("sentbytes")
    private long sentBytes;
    @JsonProperty("receivedbytes")
    private long receivedBytes;
    /**
     * The initial -1 marks that no total came in; a JSON bytes key or a call to setBytes replaces
     * it.
     */
    @JsonProperty("bytes")
    private long bytes = -1;
    @JsonProperty("destinationip")
    private String destinationIpAddress;

    @JsonIgnore
    @Override
    public String getRecordName()
    {
        return CURRENT_CLASS_NAME;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public int getSrcPort()
    {
        return srcPort;
    }

    public void setSrcPort(int srcPort)
    {
        this.srcPort = srcPort;
    }

    public int getDstPort()
    {
        return dstPort;
    }

    public void setDstPort(int dstPort)
    {
        this.dstPort = dstPort;
    }

    public long getSentBytes()
    {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes)
    {
        this.sentBytes = sentBytes;
    }

    public long getReceivedBytes()
    {
        return receivedBytes;
    }

    public void setBytes(long bytes)
    {
        this.bytes = bytes;
    }

    // -1 means no explicit total was set; fall back to sent + received
    public long getBytes()
    {
        // Example: sent 100 and received 50 with no total set gives 150; after setBytes(0) it
        // gives 0, and setBytes(-1) brings back the sum.
        return bytes == -1 ? (sentBytes + receivedBytes) : bytes;
    }

    public void setReceivedBytes(long receivedBytes)
    {
        this.receivedBytes = receivedBytes;
    }

    public String getDestinationIpAddress()
    {
        return destinationIpAddress;
    }

    public void setDestinationIpAddress(String destinationIpAddress)
    {
        this.destinationIpAddress = destinationIpAddress;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public String toString()
    {
        return "ConnectionRecord{protocol=" + protocol +
                ", srcPort=" + srcPort + ", dstPort=" + dstPort +
                ", sentBytes=" + sentBytes + ", receivedBytes=" + receivedBytes +
                ", bytes=" + getBytes() + ", destinationIpAddress=" + destinationIpAddress +
                ", sessionId=" + sessionId + "," + super.toString() + "}";
    }

    @Override
    public int hashCode()
    {
        // Starts from the base class hash so the fields held there also affect the result; the
        // multiplier 67 makes field order matter.
        int hash = super.hashCode();
        hash = 67 * hash + Objects.hashCode(this.sessionId);
        hash = 67 * hash + Objects.hashCode(this.protocol);
        hash = 67 * hash + this.srcPort;
        hash = 67 * hash + this.dstPort;
        hash = 67 * hash + (int) (this.sentBytes ^ (this.sentBytes >>> 32));
        hash = 67 * hash + (int) (this.receivedBytes ^ (this.receivedBytes >>> 32));
        // Uses the derived total, matching equals, so a record with an explicit total of 150 and
        // one with no total but sent plus received of 150 give the same value for this term.
        hash = 67 * hash + (int) (this.getBytes() ^ (this.getBytes() >>> 32));
        hash = 67 * hash + Objects.hashCode(this.destinationIpAddress);
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (getClass() != o.getClass())
        {
            return false;
        }
        final ConnectionRecord other = (ConnectionRecord) o;
        if (this.srcPort != other.srcPort)
        {
            return false;
        }
        if (this.dstPort != other.dstPort)
        {
            return false;
        }
        if (this.sentBytes != other.sentBytes)
        {
            return false;
        }
        if (this.receivedBytes != other.receivedBytes)
        {
            return false;
        }
        if (!Objects.equals(this.sessionId, other.sessionId))
        {
            return false;
        }
        if (!Objects.equals(this.protocol, other.protocol))
        {
            return false;
        }
        if (!Objects.equals(this.destinationIpAddress, other.destinationIpAddress))
        {
            return false;
        }
        // Compares the derived totals boxed as Long; Objects.equals compares their values, not
        // their identity.
        if (!Objects.equals(this.getBytes(), other.getBytes()))
        {
            return false;
        }
        // The base class fields are compared only after every local field matches, passing on the
        // same object o.
        return super.equals(o);
    }
}
