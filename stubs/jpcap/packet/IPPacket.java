package jpcap.packet;

import java.net.InetAddress;

/**
 * Stand-in for a captured IP packet (see jpcap.JpcapCaptor).
 */
public class IPPacket extends Packet {

	public int version = 4;
	public InetAddress src_ip;
	public InetAddress dst_ip;
}
