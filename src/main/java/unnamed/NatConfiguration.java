/*
 * Holds one NAT rule: an external address, an internal address, two ports kept as strings, and an
 * int type built from bits. It renders the rule either as XML set elements or as one HTML listing
 * line. The type combines protocol bits (TCP, UDP), a kind bit (TYPE_FORWARD or TYPE_ENDPOINT) and
 * flags that say which ports count. The named combinations below are ORs of those bits.
 * setExtIpAddress, setOrgPort and setNewPort turn the text "null", in any letter case, into Java
 * null, which is what toXml writes for a null field.
 */
package unnamed;

import wc.utils.network.ethernetDeviceConfiguration;

public final class NatConfiguration {

    private static final String TAG = "natConfiguration";
    
    /**
     * Each constant is a single bit, so one type can carry a protocol, a kind and flags together.
     * NONE means no rule.
     */
    public static final int NONE = 0;
    public static final int TCP = 1;
    public static final int UDP = 1<<1;
    public static final int TYPE_FORWARD = 1<<2;
    public static final int TYPE_ENDPOINT = 1<<3;
    public static final int FLAG_MAPPED = 1<<4;
    public static final int FLAG_ORG_PORT_PRESENT = 1<<5;
    public static final int FLAG_NEW_PORT_PRESENT = 1<<6;

    /**
     * Worked values: FORWARD_TCP = 1|4|16 = 21, and FORWARD_TCP_UDP_NEW_PORT = 1|2|4|64 = 71.
     */
    public static final int FORWARD_TCP = TCP | TYPE_FORWARD | FLAG_MAPPED;
    public static final int FORWARD_TCP_ORG_PORT = TCP | TYPE_FORWARD | FLAG_ORG_PORT_PRESENT;
    public static final int FORWARD_TCP_NEW_PORT = TCP | TYPE_FORWARD | FLAG_NEW_PORT_PRESENT;
    public static final int FORWARD_UDP = UDP | TYPE_FORWARD | FLAG_MAPPED;
    public static final int FORWARD_UDP_ORG_PORT = UDP | TYPE_FORWARD | FLAG_ORG_PORT_PRESENT;
    public static final int FORWARD_UDP_NEW_PORT = UDP | TYPE_FORWARD | FLAG_NEW_PORT_PRESENT;
    public static final int FORWARD_TCP_UDP = TCP | UDP | TYPE_FORWARD | FLAG_MAPPED;
    public static final int FORWARD_TCP_UDP_ORG_PORT = TCP | UDP | TYPE_FORWARD | FLAG_ORG_PORT_PRESENT;
    public static final int FORWARD_TCP_UDP_NEW_PORT = TCP | UDP | TYPE_FORWARD | FLAG_NEW_PORT_PRESENT;
    
    public static final int ENDPOINT_TCP = TCP | TYPE_ENDPOINT | FLAG_MAPPED;
    public static final int ENDPOINT_TCP_ORG_PORT = TCP | TYPE_ENDPOINT | FLAG_ORG_PORT_PRESENT;
    public static final int ENDPOINT_TCP_NEW_PORT = TCP | TYPE_ENDPOINT | FLAG_NEW_PORT_PRESENT;
    public static final int ENDPOINT_UDP = UDP | TYPE_ENDPOINT | FLAG_MAPPED;
    public static final int ENDPOINT_UDP_ORG_PORT = UDP | TYPE_ENDPOINT | FLAG_ORG_PORT_PRESENT;
    public static final int ENDPOINT_UDP_NEW_PORT = UDP | TYPE_ENDPOINT | FLAG_NEW_PORT_PRESENT;
    public static final int ENDPOINT_TCP_UDP = TCP | UDP | TYPE_ENDPOINT | FLAG_MAPPED;
    public static final int ENDPOINT_TCP_UDP_ORG_PORT = TCP | UDP | TYPE_ENDPOINT | FLAG_ORG_PORT_PRESENT;
    public static final int ENDPOINT_TCP_UDP_NEW_PORT = TCP | UDP | TYPE_ENDPOINT | FLAG_NEW_PORT_PRESENT;
    
    
    /**
     * No constructor sets this field and toXml does not write it; only its getter and setter touch
     * it.
     */
    private ethernetDeviceConfiguration ethernetDevice;// optional ethernet device config
    private String extIpAddress; // external ip address
    private String ipAddress; // internal ip address
    private String orgPort; // port on external ip
    private String newPort; // port on internal ip
    private int type;
    
    /**
     * A default instance has type NONE, so toListingString gives "ERROR" until the setters fill it
     * in.
     */
    public NatConfiguration() {
        this(null,null,null,null,NONE);
    }
    
    public NatConfiguration(String extIpAddress,String ipAddress,String orgPort,
            String newPort, int type) {
        
        this.extIpAddress = extIpAddress;
        this.ipAddress = ipAddress;
        this.orgPort = orgPort;
        this.newPort = newPort;
        this.type = type;
        
    }

    /**
     * Both ports are null here, so the listing leaves out ports even when a port flag is set.
     */
    public NatConfiguration(String extIpAddress,String ipAddress,int type) {
        this(extIpAddress,ipAddress,null,null,type);
    }

    /**
     * Writes each field on its own line as a set element, indented by two tabs. A null field
     * appears as the text null, and the type is written as a decimal int.
     */
    public String toXml() {
        String tag = "toXml";
        StringBuffer buffer = new StringBuffer();
        buffer.append("\t\t").append("<set extIpAddress=\"").append(this.extIpAddress).append("\" />").append("\n");
        buffer.append("\t\t").append("<set ipAddress=\"").append(this.ipAddress).append("\" />").append("\n");
        buffer.append("\t\t").append("<set orgPort=\"").append(this.orgPort).append("\" />").append("\n");
        buffer.append("\t\t").append("<set newPort=\"").append(this.newPort).append("\" />").append("\n");
        buffer.append("\t\t").append("<set type=\"").append(this.type).append("\" />").append("\n");
        return buffer.toString();
    }

    /**
     * Builds an HTML line. For FORWARD_TCP_ORG_PORT with orgPort 80 and newPort 8080 this gives
     * "TCP:ext:80&rarr;int:8080". With the new-port flag the two ports form a range instead:
     * "TCP:ext:80-8080&rarr;int". NONE gives "ERROR", and a type with neither rule bit gives an
     * empty string.
     */
    public String toListingString() {
        String tag = "toListingString";
        StringBuffer buffer =  new StringBuffer();
        // NONE is tested first, and forward is tested before endpoint, so a type with both kind
        // bits renders as a forward rule.
        if(this.type == NONE) {
            buffer.append("ERROR");
        } else if((this.type & TYPE_FORWARD) == TYPE_FORWARD) {
            // Both protocol bits are tested together first; otherwise the TCP branch would also
            // catch a TCP|UDP type such as 7.
            if((this.type & (TCP | UDP)) == (TCP | UDP)) {
                buffer.append("TCP&UDP:");
            } else if((this.type & TCP) == TCP) {
                buffer.append("TCP:");
            } else if((this.type & UDP) == UDP) {
                buffer.append("UDP:");
            }
            buffer.append(this.extIpAddress);
            // orgPort appears when either port flag is set. With only FLAG_MAPPED, as in
            // FORWARD_TCP, the line is "TCP:ext&rarr;int" with no ports.
            if((this.type & (FLAG_ORG_PORT_PRESENT | FLAG_NEW_PORT_PRESENT)) > NONE) {
                if(this.orgPort != null) {
                    buffer.append(":");
                    buffer.append(this.orgPort);
                }
            }
            if((this.type & FLAG_NEW_PORT_PRESENT) == FLAG_NEW_PORT_PRESENT) {
                if(this.newPort != null) {
                    buffer.append("-");
                    buffer.append(this.newPort);
                }
            }
            buffer.append("&rarr;");
            buffer.append(this.ipAddress);
            // Only the org-port flag puts newPort after the internal address; a range leaves the
            // internal side bare.
            if((this.type & FLAG_ORG_PORT_PRESENT) == FLAG_ORG_PORT_PRESENT) {
                if(this.newPort != null) {
                    buffer.append(":");
                    buffer.append(this.newPort);
                }
            }
        }
        else if((this.type & TYPE_ENDPOINT) == TYPE_ENDPOINT) {
            if((this.type & (TCP | UDP)) == (TCP | UDP)) {
                buffer.append("TCP&UDP:");
            } else if((this.type & TCP) == TCP) {
                buffer.append("TCP:");
            } else if((this.type & UDP) == UDP) {
                buffer.append("UDP:");
            }
            if((this.type & (FLAG_ORG_PORT_PRESENT | FLAG_NEW_PORT_PRESENT)) > NONE) {
                if(this.orgPort != null) {
                    buffer.append(this.orgPort);
                }
            }
            if((this.type & FLAG_NEW_PORT_PRESENT) == FLAG_NEW_PORT_PRESENT) {
                if(this.newPort != null) {
                    buffer.append("-");
                    buffer.append(this.newPort);
                }
            }
            buffer.append("&rarr;");
            buffer.append(this.ipAddress);
            if((this.type & FLAG_ORG_PORT_PRESENT) == FLAG_ORG_PORT_PRESENT) {
                if(this.newPort != null) {
                    buffer.append(":");
                    buffer.append(this.newPort);
                }
            }
        }
        return buffer.toString();
    }





    /////////////////////////////////////////////// getters /////////////////////////////////////////
    public ethernetDeviceConfiguration getEthernetDevice() { return this.ethernetDevice; }

    public String getExtIpAddress() { return this.extIpAddress; }
    public String getIpAddress() { return this.ipAddress; }
    public String getOrgPort() { return this.orgPort; }
    public String getNewPort() { return this.newPort; }
    public int getType() { return this.type; }


    /////////////////////////////////////////////// setters /////////////////////////////////////////
    public void setEthernetDevice(ethernetDeviceConfiguration value) { this.ethernetDevice = value; }
    /**
     * value must not be null, because equalsIgnoreCase is called on it.
     */
    public void setExtIpAddress(String value) { this.extIpAddress = value.equalsIgnoreCase("null")?null:value;  }
    /**
     * Unlike the neighbouring setters, this one stores the text null as it is.
     */
    public void setIpAddress(String value) { this.ipAddress = value; }
    public void setOrgPort(String value) { this.orgPort = value.equalsIgnoreCase("null")?null:value;  }
    public void setNewPort(String value) { this.newPort = value.equalsIgnoreCase("null")?null:value;  }
    /**
     * Parses the text through IntParser, with NONE passed as the default.
     */
    public void setTypeFromString(String value) { this.type = IntParser.parseOrDefault(NONE,value); }
    public void setType(int value) { this.type = value; }

}
