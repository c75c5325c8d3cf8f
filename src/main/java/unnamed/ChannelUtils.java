package unnamed;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Texts of socket channels for the proxy's log lines.
 */
public final class ChannelUtils {

	private ChannelUtils() {
	}

	/** "local -> remote" of the channel, with "(closed)" when it is no longer open. */
	public static String describe(SocketChannel channel) {
		if (channel == null) {
			return "(none)";
		}
		return address(channel, true) + " -> " + address(channel, false) + (channel.isOpen() ? "" : " (closed)");
	}

	/** The remote address of the channel alone. */
	public static String describeBrief(SocketChannel channel) {
		return channel == null ? "(none)" : address(channel, false);
	}

	private static String address(SocketChannel channel, boolean local) {
		try {
			SocketAddress address = local ? channel.getLocalAddress() : channel.getRemoteAddress();
			return address == null ? "?" : address.toString();
		} catch (IOException e) {
			return "?";
		}
	}
}
