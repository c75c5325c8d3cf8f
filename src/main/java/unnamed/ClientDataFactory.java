/*
 * Converts a jpcap packet into a ClientData, choosing TCP, UDP or GRE handling by the packet's
 * class. Any other class, and any IP version other than 4, is rejected with
 * IllegalArgumentException. TCP and UDP copy fields straight from the parsed packet. GRE parses
 * addresses and ports by hand from fixed byte offsets in the captured header, using the big-endian
 * helpers at the end.
 */
package unnamed;

import jpcap.packet.IPPacket;
import jpcap.packet.Packet;
import jpcap.packet.TCPPacket;
import jpcap.packet.UDPPacket;

public class ClientDataFactory {
	private static final String TAG = "CyBlockClientDataFactory";

	public static final ClientData create(Packet packet) {
		// The subclass checks come first because jpcap's TCPPacket and UDPPacket are IPPacket
		// subclasses and would otherwise reach the GRE path; a null packet matches no branch and
		// throws.
		if (packet instanceof TCPPacket) {
			return createTcp((TCPPacket)packet);
		} else if (packet instanceof UDPPacket) {
			return createUdp((UDPPacket)packet);
		} else if (packet instanceof IPPacket) {
			return createGre((IPPacket)packet);
		} else
			throw new IllegalArgumentException(String.format("Unsupported packet class. %s", packet));
	}
	
	
	private static ClientData createTcp(TCPPacket packet)
	   {
	      ClientData ret = new ClientData();

	      if (packet.version == 4)
	      {
	         ret.setProtocol(ClientData.PROTO_TCP);
	         ret.setSrcAddr(packet.src_ip.getHostAddress());
	         ret.setSrcPort(packet.src_port);
	         ret.setDstAddr(packet.dst_ip.getHostAddress());
	         ret.setDstPort(packet.dst_port);
	         ret.setHeader(packet.header);
	         ret.setData(packet.data);
	         ret.setSize(packet.len);
	      }
	      else
	         throw new IllegalArgumentException(String.format("Unsupported TCP Version %d", packet.version));
	      
	      return ret;
	   }

	   private static ClientData createUdp(UDPPacket packet)
	   {
	      ClientData ret = new ClientData();

	      if (packet.version == 4)
	      {
	         ret.setProtocol(ClientData.PROTO_UDP);
	         ret.setSrcAddr(packet.src_ip.getHostAddress());
	         ret.setSrcPort(packet.src_port);
	         ret.setDstAddr(packet.dst_ip.getHostAddress());
	         ret.setDstPort(packet.dst_port);
	         ret.setHeader(packet.header);
	         ret.setData(packet.data);
	         ret.setSize(packet.len);
	      }
	      else
	         throw new IllegalArgumentException(String.format("Unsupported UDP Version %d", packet.version));
	      
	      return ret;
	   }

	   private static ClientData createGre(IPPacket packet)
	   {
	      ClientData ret = new ClientData();

	      // All later offsets are relative to this copy, which starts 13 bytes into the captured
	      // header; a header too short for the offsets used below makes the allocation or a copy
	      // throw.
	      int gre_header_beginning = 13; // offset of the copied ip4 header inside the captured header
	      int proto_index = 10; // ip4 protocol index inside ip header
	      byte[] ip4Header = new byte[packet.header.length - gre_header_beginning];

	      System.arraycopy(packet.header, gre_header_beginning, ip4Header, 0, ip4Header.length);
	      
	      byte[] protocolHolder = new byte[1];
	      System.arraycopy(ip4Header, proto_index, protocolHolder, 0, 1);

	      int ip4proto = (int)protocolHolder[0];
	      // 47 is the IP protocol number for GRE; any other value throws, and the version check
	      // runs only after this byte is read.
	      if (ip4proto == 47) // this is GRE tunneling
	      {
	         if (packet.version == 4)
	         {
	            ret.setProtocol(ClientData.PROTO_GRE);

	            int src_ip_index = 13; // ip4 header source ip beginning index
	            byte[] srcIpHeader = new byte[4];
	            System.arraycopy(ip4Header, src_ip_index, srcIpHeader, 0, srcIpHeader.length);
	            // Four bytes become an unsigned long, e.g. 10, 0, 0, 1 gives 167772161, which is
	            // passed as decimal text to StringUtils.convertLongToIpAddress.
	            Long srcIpLong = bytesToLong(srcIpHeader);
	            String srcIp = StringUtils.convertLongToIpAddress(Long.toString(srcIpLong));
	            
	            int dst_ip_index = 17; // ip4 header destination ip beginning index
	            byte[] dstIpHeader = new byte[4];
	            System.arraycopy(ip4Header, dst_ip_index, dstIpHeader, 0, dstIpHeader.length);
	            Long dstIpLong = bytesToLong(dstIpHeader);
	            String dstIp = StringUtils.convertLongToIpAddress(Long.toString(dstIpLong));
	            
	            // Only the 8 bytes after the destination address are copied; the first two hold
	            // the source port and the next two the destination port, e.g. 0x01 0xBB gives 443.
	            byte[] greHeader = new byte[ip4Header.length - 20]; // read 8 bytes following the destination ip
	            System.arraycopy(ip4Header, dst_ip_index + 4, greHeader, 0, 8);
	            
	            // fetch srcPort from gre header starting index 0
	            byte[] srcBuf = new byte[2];
	            System.arraycopy(greHeader, 0, srcBuf, 0, srcBuf.length);
	            int srcPort = bytesToInt(srcBuf);
	            
	            // fetch dstPort from gre header starting index 2
	            byte[] dstBuf = new byte[2];
	            System.arraycopy(greHeader, 2, dstBuf, 0, dstBuf.length);
	            int dstPort = bytesToInt(dstBuf);
	            
	            ret.setSrcAddr(srcIp);
	            ret.setSrcPort(srcPort);
	            ret.setDstAddr(dstIp);
	            ret.setDstPort(dstPort);
	            // The stored header is this GRE slice, not the captured IP header as in the TCP
	            // and UDP paths.
	            ret.setHeader(greHeader); // set only gre header
	            ret.setData(packet.data);
	            ret.setSize(packet.len);
	         }
	         else
	            throw new IllegalArgumentException(String.format("Unsupported GRE Version %d", packet.version));
	      }
	      else
	         throw new IllegalArgumentException(String.format("Unsupported protocol number: %d", ip4proto));

	      return ret;
	   }

	   /**
	    * Big-endian accumulation; masking with 0xFF keeps a byte such as 0xC0 at 192 instead of
	    * -64.
	    */
	   private static long bytesToLong(byte[] buff)
	   {
	      long ret = 0;
	      for (int i = 0; i < buff.length; i++)
	         ret = (ret << 8) + (buff[i] & 0xFF);
	      return ret;
	   }

	   private static int bytesToInt(byte[] buff){
	      int ret = 0;
	      for (int i = 0; i < buff.length; i++)
	         ret = (ret << 8) + (buff[i] & 0xFF);
	      return ret;
	   }

}
