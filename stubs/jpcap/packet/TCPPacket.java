package jpcap.packet;

/**
 * Stand-in for a captured TCP packet (see jpcap.JpcapCaptor).
 */
public class TCPPacket extends IPPacket {

	public int src_port;
	public int dst_port;
}
