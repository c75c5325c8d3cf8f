package wc.utils.sniffer;

import unnamed.NetworkManager;
import unnamed.SnifferProcessor;

/**
 * The receiving side of the protocol monitor: the processing that the captured packets pass.
 * init hands it the sniffer settings as they stand now.
 */
public final class snifferReceiver {
	private static final snifferReceiver instance = new snifferReceiver();

	public static snifferReceiver getInstance() {
		return instance;
	}

	/** Applies the sniffer settings to the packet processing: how long a client is waited for. */
	public void init() {
		SnifferProcessor.getInstance().setClientTimeout(
			NetworkManager.getInstance().getNetwork().snifferGet().clientCommunicationTimeoutIntGet());
	}
}
