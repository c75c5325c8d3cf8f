package jpcap.packet;

/**
 * Stand-in for a captured jpcap packet (see jpcap.JpcapCaptor): its header bytes, its payload and
 * its length on the wire.
 */
public class Packet {

	public byte[] header = new byte[0];
	public byte[] data = new byte[0];
	public int len;
}
