/*
 * Runs each captured packet through a fixed chain of SnifferProcessor steps: user lookup, protocol
 * identification and, unless configuration disables it, block checking. Each step takes the
 * previous step's result, and the final result goes to ProtocolAnalyzerLogger when any of three
 * logging modes is on.
 */
package unnamed;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;

public class ClientDataAnalyzer implements PacketListener<ClientData> {

	private static final String TAG = "CyBlockClientDataAnalyzer";
	
	private final boolean blockingDisabled;
	private final boolean loggingDisabled;

	public ClientDataAnalyzer() {
		// Only the literal value "false", in any case, disables blocking or logging; a missing
		// parameter defaults to "true".
		blockingDisabled = proxyConfiguration.getInstance().getParameter("blocking_enabled", "true").equalsIgnoreCase("false");		
		loggingDisabled  = proxyConfiguration.getInstance().getParameter("logging_enabled", "true").equalsIgnoreCase("false");
	}	

	@Override
	public void accept(ClientData t) {
		String methodName = "receivedPacket";
		ClientData ret;
		boolean rtmLoggingActive  = false;
		boolean normalLoggingActive = false;
		boolean sniffingActive    = false;
		
		// Process client information such as user name.
		ret = SnifferProcessor.getInstance().getUserInfo(t);
		// Identify the packet against one or more application protocols. 
		ret = SnifferProcessor.getInstance().identifyProtocol(ret);
		
		// Check to see if this packet matches a block rule.
		if (blockingDisabled == false) {
			ret = SnifferProcessor.getInstance().checkBlocked(ret);
		}
		
		// Log packets based on individual application requests.
		rtmLoggingActive = logging.getInstance().hasRtmProtocolActive();
		// Normal logging also needs a non-null identification, which is why identifyProtocol must
		// run before this test.
		normalLoggingActive = (loggingDisabled == false && CfsData.cfsConfig.isMultiRunMode()
				&& ret.getIdentification() != null);
		sniffingActive = NetworkManager.getInstance().getNetwork().snifferGet().analyzingGet();
		if (rtmLoggingActive || normalLoggingActive || sniffingActive)
			ProtocolAnalyzerLogger.getInstance().logProtocol(ret, rtmLoggingActive, normalLoggingActive, sniffingActive);
		
		if (logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, methodName, ret.toString());
		}
	}
}
