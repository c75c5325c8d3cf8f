package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

/**
 * Takes the logfiles listing that an array member sends back for one logfile configuration and
 * merges it into the local configuration with the same uid.
 */
public class UidCallback implements CommunicationCallback {
	private static final String LOG_NAME = "UidCallback";
	private final String uid;

	public UidCallback(String uid) {
		this.uid = uid;
	}

	@Override
	public void log(String machineName, CommunicationResult result, RequestArgs request, HttpResponse2 response, String exceptionMessage) {
		if (!(result instanceof MultiMachineResult)) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_NAME, "log", "No logfiles listing from " + machineName + " for " + uid + ". " + exceptionMessage);
			}
			return;
		}
		String listing = ((MultiMachineResult) result).getResult(machineName);
		xmlLogfiles local = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
		if (listing != null && local != null) {
			local.parseXmlLogfilesFile(listing);
		}
	}
}
