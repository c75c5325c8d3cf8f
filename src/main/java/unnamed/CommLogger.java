/*
 * Records each remote command exchange as a timestamped entry grouped by device udid, and renders
 * the whole log as JSON. log and toJson share the entriesByKey map and are both synchronized on
 * the logger, so a dump never iterates a list that log is appending to. Within one udid, entries
 * keep the order in which log was called.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;

/**
 * Concrete implementation of a communication log.
 * This class organizes communication log entries by udid.
 */
public class CommLogger implements CommLog
{
	private static final String LOG_SOURCE = "commLogger";

	/**
	 * An inner (non-static) class, so entries exist only through a CommLogger instance. The
	 * timestamp is taken at construction, which is the moment log is called.
	 */
	public class CommLogEntry
	{
		private static final String LOG_SOURCE = "commLoggerEntry";
		private CommMessage request = null;
		private RequestArgs requestMessage = null;
		private HttpResponse2 responseMessage = null;
		private String errorMessage = null;
		private long timestamp = -1;

		public CommLogEntry(
				CommMessage request,
				RequestArgs outMsg,
				HttpResponse2 inMsg,
				String err)
		{
			timestamp = System.currentTimeMillis();
			this.request = request;
			this.requestMessage = outMsg;
			this.responseMessage = inMsg;
			this.errorMessage = err;
		}

		/**
		 * The request field prefers the CommMessage description and falls back to the full URL of
		 * the outgoing arguments; response holds only the HTTP status code. org.json removes a key
		 * whose value is null, so errorMsg is absent when there was no error. On JSONException the
		 * partly filled object is still returned.
		 */
		public JSONObject toJson()
		{
			final String methodName = "toJSON";
			final JSONObject json = new JSONObject();
			try
			{
				if (request != null && request.getDescription() != null)
				{
					json.put("request", request.getDescription());
				}
				else if (requestMessage != null)
				{
					json.put("request", requestMessage.getFullUrl());
				}
				if (responseMessage != null)
				{
					json.put("response", responseMessage.getStatusCode());
				}
				json.put("errorMsg", errorMessage);
				json.put("timestamp", TimeUtils.formatTimestamp(timestamp));
			}
			catch (JSONException je)
			{
				if( logging.getInstance().perrReady() )
				{
					logging.getInstance().perr( LOG_SOURCE, methodName, "ERROR:(" + je + ")" );
				}
			}
			return json;
		}

		public RequestArgs getRequestMessage()
		{
			return requestMessage;
		}

		public HttpResponse2 getResponseMessage()
		{
			return responseMessage;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public long getTimestamp()
		{
			return timestamp;
		}
	}

	// Map of entries organized by udid.
	private Map<String, List<CommLogEntry>> entriesByKey = new HashMap<>();

	/**
	 * Log a communication.
	 */
	@Override
	public synchronized void log(
			String udid,
			CommMessage request,
			RequestArgs outMsg,
			HttpResponse2 inMsg,
			String err)
	{
		// A udid seen for the first time gets a fresh list. A null udid is stored like any other
		// key, since HashMap allows a null key.
		List<CommLogEntry> udidEntries = entriesByKey.get(udid);
		// create a new list if we don't have one for this udid.
		if (udidEntries == null)
		{
			udidEntries = new ArrayList<>();
			entriesByKey.put(udid, udidEntries);
		}
		udidEntries.add(new CommLogEntry(request, outMsg, inMsg, err));
	}

	public synchronized String toJson()
	{
		final String methodName = "toJSON";
		final JSONObject json = new JSONObject();
		try
		{
			// The output is one JSON object whose keys are udids and whose values are arrays of
			// entry objects. Key order follows HashMap iteration and is unspecified.
			for (Map.Entry<String, List<CommLogEntry>> entry : entriesByKey.entrySet())
			{
				JSONArray jsonEntries = new JSONArray();
				for (CommLogEntry commEntry : entry.getValue())
				{
					jsonEntries.put(commEntry.toJson());
				}
				json.put(entry.getKey(), jsonEntries);
			}
		}
		catch (JSONException je)
		{
			if( logging.getInstance().perrReady() )
			{
				logging.getInstance().perr( LOG_SOURCE, methodName, "ERROR:(" + je + ")" );
			}
		}
		return json.toString();
	}
}
