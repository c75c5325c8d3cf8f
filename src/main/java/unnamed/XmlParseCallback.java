/*
 * Handles the reply to a query for one logfile configuration's XML. On success it takes the text
 * stored under key "0" of the destination's result and has the xmlLogfiles object with the stored
 * uid parse it. Each failure ends the call without parsing and is logged: an error message, a
 * request that is not a QueryMessage, an empty result or an unknown uid.
 */
package unnamed;

import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public class XmlParseCallback 
	implements 
		CommunicationCallback

{
	private static final String LOG_NAME = "xmlParseLogfilesCallback";	

	private String		logfileUid;

	public XmlParseCallback(String uid)
	{
		logfileUid = uid;
	} // constructor

	@Override
	public synchronized void log(String destination, CommunicationResult logRequest, RequestArgs httpRequest, HttpResponse2 httpResponse, String message)
	{
		String method = "communicationComplete";
		// A non-null message marks a failed request, so the result is never read in that case.
		if (message != null)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, method, "ERROR: Could not load logfiles.xml data for ("+ logfileUid +")."+ message);
			return;
		}

		if (!(logRequest instanceof QueryMessage))
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, method, "ERROR: Invalid callback. "+ logRequest);
			return;
		}
		QueryMessage req = (QueryMessage)logRequest;
		Map<String, Object> response = req.getResult(destination);
		if (response.isEmpty())
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, method, "ERROR: Invalid response from primary.");
			return;
		}

		String data = (String) response.get("0");
		// The uid is resolved when the reply arrives, not when the callback is created, so a
		// configuration removed in between is reported as unknown.
		xmlLogfiles xmlLogfiles = cfsCfgMaster.xmgr.getXmlLogfiles(logfileUid);
		if (xmlLogfiles == null)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, method, "ERROR: No logfile configuration with uid ("+ logfileUid + ")");
			return;
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(LOG_NAME, method, "OK: Logfile UID ("+ logfileUid +") parsing data...");
		xmlLogfiles.parseXmlLogfilesFile(data);
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(LOG_NAME, method, "OK: Logfile UID ("+ logfileUid +") parsing data...DONE!");
	} // log
} // XmlParseCallback
