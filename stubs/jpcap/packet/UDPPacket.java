package jpcap.packet;

/**
 * Stand-in for a captured UDP packet (see jpcap.JpcapCaptor).
 */
public class UDPPacket extends IPPacket {

	public int src_port;
	public int dst_port;
}
