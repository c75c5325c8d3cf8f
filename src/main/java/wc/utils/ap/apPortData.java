/*
 * Holds one port number with TCP and UDP flags, built from portal input and written back out for
 * the GUI, for XML and as bytes. parsePortData reads a single token such as "T80", while parse
 * splits a CRLF-separated list that shares one protocol. toGuiString writes the same
 * prefix-plus-number form that parsePortData reads, toXml writes one set line per field, and
 * getBytes packs the fields into three bytes.
 */
package wc.utils.ap;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringUtils;
import unnamed.IntParser;
import unnamed.ConfigJsonHelper;

/**
 * This is data received from a user on the portal so this class provides conversion methods
 * 
 *
 */
public final class apPortData 
{
    private static final String CURRENT_CLASS_NAME = "apPortData";
    
    private int port;
    private boolean tcp;
    private boolean udp;
    
    public static apPortData parsePortData(String data)
    {
        final String methodName = "parsePortData";
        
        // The first character picks the protocol: 'b' sets both flags, 't' only TCP and 'u' only
        // UDP. The rest is parsed with -1 as the fallback, so "B443" gives port 443 with TCP and
        // UDP both true. The data needs at least one character, because substring(1) throws on an
        // empty string.
        return new apPortData(IntParser.parseInt(-1, data.substring(1)),
        					  data.toLowerCase().charAt(0) == 'b' || data.toLowerCase().charAt(0) == 't',
        					  data.toLowerCase().charAt(0) == 'b' || data.toLowerCase().charAt(0) == 'u');
    }  
    
	
	/**
	 * Converts this list of ports received from the configuration engine to an object
	 * 
	 * @param isTcp either everything in inPorts is tcp or everything is udp
	 * @param inPorts port numbers delimited by <CR><LF>
	 * @return list of ports to add to the profile entity
	 */
	public static List<apPortData> parse(final boolean isTcp, final String inPorts)
	{
		//create entities with ports broken out
        final String methodName = "parsePortData";
        
        List<apPortData> ports = new ArrayList<>();

        // Each CRLF-separated token becomes its own entity, so "80\r\n443" yields two entries that
        // share the given protocol.
        for(String port: StringUtils.tokenizeToList(inPorts, "\r\n"))
        {
        	final apPortData entity = new apPortData();
        	// The decoded text goes to the String overload of portSet, so a token that isn't
        	// numeric stores -1.
        	entity.portSet(ConfigJsonHelper.decodeXml(port)); //in the portal we always get a string
        	
        	// Only one flag is set here; the other stays false from the default constructor.
        	if(isTcp) 	entity.tcpSet(true);
        	else  		entity.udpSet(true);
        	
        	ports.add(entity);
        }
        return ports;
	}
    
    public apPortData()
    {
        // -1 marks that no port has been parsed, and both protocols start off.
        this(-1, false, false);
    }
    
    
    
    public apPortData(
            int     port,
            boolean tcp,
            boolean udp
            )
    {
        final String methodName = "apPortData";
                
        this.port = port;
        this.tcp  = tcp;
        this.udp  = udp;
    }
    
    
    @Override
    public String toString()
    {
        final String methodName = "toString";
               
        StringBuffer buf = new StringBuffer();        
        buf.append(port);
        if(tcp) buf.append("(TCP)");
        if(udp) buf.append("(UDP)");
        buf.append("\n");
        
        return buf.toString();
    }
    
    public String toGuiString()
    {
        final String methodName = "toGuiString";               
        StringBuffer buf = new StringBuffer();        
        
        // The letter matches what parsePortData reads, so TCP-only port 80 becomes "T80" and
        // parses back to the same values; with neither flag set, only the number is written.
        if(tcp && udp)      buf.append("B");
        else if(tcp)        buf.append("T");
        else if(udp)        buf.append("U");
        buf.append(port);                
        return buf.toString();
    }
    
    public String toXml()
    {
        final String methodName = "toXml";
        
        StringBuffer buf = new StringBuffer();
        buf.append("\t\t").append("<set port=\"").append(port).append("\"/>\n" );
        buf.append("\t\t").append("<set tcp=\"").append(tcp).append("\"/>\n" );
        buf.append("\t\t").append("<set udp=\"").append(udp).append("\"/>\n" );
        
        return buf.toString();
    }
    
    public byte[] getBytes()
    {
        final String methodName = "getBytes";
        
        byte[] result = new byte[3];
        
        // The port is stored big-endian in two bytes and only its low 16 bits survive, so 443
        // becomes 0x01, 0xBB.
        result[0] = (byte) ((port >> 8) & 0xFF);
        result[1] = (byte) ((port >> 0) & 0xFF);
        result[2] = 0;
        // Bit 0 holds TCP and bit 1 holds UDP, so a port with both flags gets the value 3.
        result[2] |= (tcp ? (byte)0x1 : (byte)0x0);
        result[2] |= (udp ? (byte)0x2 : (byte)0x0);
        
        return result;
    }
    
    public int portGet()
    {
        return port;
    }

    public boolean tcpGet()
    {
        return tcp;
    }
    public boolean udpGet()
    {
        return udp;
    }
    
    // *****************************************************************************************
    // SETTERS
    // *****************************************************************************************

    public void portSet(final int port)
    {
        this.port = port;
    }
    public void tcpSet(final boolean tcp)
    {
        this.tcp = tcp;
    }
    public void udpSet(final boolean udp)
    {
        this.udp = udp;
    }
    
	public void portSet(final String strPort) {this.port=IntParser.parseInt(-1, strPort);}
	/**
	 * Only "true" in any letter case sets the flag; every other string clears it.
	 */
	public void tcpSet(final String strTcp) {this.tcp=strTcp.equalsIgnoreCase("true");}	
	public void udpSet(final String strUdp) {this.udp=strUdp.equalsIgnoreCase("true");}
}
