/*
 * Holds one Fortigate forward-traffic record on top of FortigateBaseRecord. Its fields are ports,
 * sent and received bytes, LAN and WAN byte counters split by direction, protocol, service and
 * duration, read from dotted JSON keys such as src.port and bytes.wan.in. All numeric fields are
 * boxed, so a key missing from the JSON stays null and stays apart from a real zero.
 */
package wc.reporter.parsers.records.firewall;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import wc.reporter.parsers.records.FortigateBaseRecord;

/**
 * This class contains the details about a Fortigate forward traffic record,
 * the data are stored in this class.
 *
 * The class contains the getters for various parameters necessary for accounting.
 */

public class FortigateForwardRecord extends FortigateBaseRecord
{
    private static final String CURRENT_CLASS_NAME = "FortigateForwardRecord";
    @JsonProperty("src.port")
    private Integer srcport;
    @JsonProperty("dst.port")
    private Integer dstport;
    @JsonProperty("bytes.sent")
    private Long sentbyte;
    @JsonProperty("bytes.received")
    private Long rcvdbyte;
    @JsonProperty("bytes.lan.in")
    private Long lanin;
    @JsonProperty("bytes.lan.out")
    private Long lanout;
    @JsonProperty("bytes.wan.in")
    private Long wanin;
    @JsonProperty("bytes.wan.out")
    private Long wanout;
    /**
     * The JSON key protocol lands in the field proto, which is read back through getProto rather
     * than a getProtocol method.
     */
    @JsonProperty("protocol")
    private String proto;
    /**
     * Kept in this class even though the base class declares service accessors: getService and
     * setService override them, so any base code calling them reads and writes this field.
     */
    private String service;
    private Long duration;

    @JsonIgnore
    @Override
    public String getRecordName()
    {
        return CURRENT_CLASS_NAME;
    }

    public Integer getSrcport()
    {
        return srcport;
    }

    public void setSrcport(Integer srcport)
    {
        this.srcport = srcport;
    }

    public Integer getDstport()
    {
        return dstport;
    }

    public void setDstport(Integer dstport)
    {
        this.dstport = dstport;
    }

    public Long getSentbyte()
    {
        return sentbyte;
    }

    public void setSentbyte(Long sentbyte)
    {
        this.sentbyte = sentbyte;
    }

    public Long getRcvdbyte()
    {
        return rcvdbyte;
    }

    public void setRcvdbyte(Long rcvdbyte)
    {
        this.rcvdbyte = rcvdbyte;
    }

    public Long getLanin()
    {
        return lanin;
    }

    public void setLanin(Long lanin)
    {
        this.lanin = lanin;
    }

    public Long getLanout()
    {
        return lanout;
    }

    public void setLanout(Long lanout)
    {
        this.lanout = lanout;
    }

    public Long getWanin()
    {
        return wanin;
    }

    public void setWanin(Long wanin)
    {
        this.wanin = wanin;
    }

    public Long getWanout()
    {
        return wanout;
    }

    public void setWanout(Long wanout)
    {
        this.wanout = wanout;
    }

    public String getProto()
    {
        return proto;
    }

    public void setProto(String proto)
    {
        this.proto = proto;
    }

    /**
     * Returns this class's own field, which stays null until the JSON key service or setService
     * fills it.
     */
    @Override
    public String getService()
    {
        return service;
    }

    @Override
    public void setService(String service)
    {
        this.service = service;
    }

    public Long getDuration()
    {
        return duration;
    }

    public void setDuration(Long duration)
    {
        this.duration = duration;
    }

    @Override
    public String toString()
    {
        // Lists every local field, null ones included, and then appends the base class text, so
        // the output shows both levels; the class declares no equals or hashCode of its own.
        return "FortigateForwardRecord{"
                + "srcport=" + srcport
                + ", dstport=" + dstport
                + ", sentbyte=" + sentbyte
                + ", rcvdbyte=" + rcvdbyte
                + ", lanin=" + lanin
                + ", lanout=" + lanout
                + ", wanin=" + wanin
                + ", wanout=" + wanout
                + ", proto=" + proto
                + ", service=" + service
                + ", duration=" + duration
                + ", " + super.toString() + '}';
    }
}
