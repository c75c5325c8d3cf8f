package jpcap;

import jpcap.packet.Packet;

/**
 * Stand-in for jpcap's packet callback (see JpcapCaptor).
 */
public interface PacketReceiver {

	void receivePacket(Packet packet);
}
