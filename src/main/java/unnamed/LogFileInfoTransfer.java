package unnamed;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;
import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

/**
 * This class houses the JsonMessage, JsonRequestHandler, and ResultCallback
 * objects that are used to transfer information about a system's logfiles.
 * This information is then used to queue downloads of the missing logfiles.
 */
public class LogFileInfoTransfer {
	
	/**
	 * Requests the logfile information, identified by the device key.
	 */
	public final static class LogFileInfoTransferMessage extends JsonMessage
	{
		private final static String TYPE_CODE = "LFITM";
		
		private final DeviceAddress treeKey;
		
		public LogFileInfoTransferMessage(DeviceAddress treeKey) {
			
			this.treeKey = treeKey;
		}
		
		@Override
		public Message clone() {
			return new LogFileInfoTransferMessage(treeKey);
		} 

		/**
		 * Encodes this message as a json object. All we need
		 * to do is encode the device key.
		 * @return The json object, representing this message.
		 */
		@Override
		public JSONObject toJson() {
			try
			{
				final JSONObject combined = new JSONObject();
				// The receiving handler does not read this field; it uses the key it was built
				// with.
				combined.put("ident", treeKey);
				
				return combined;
			}
			catch(JSONException ex)
			{
			}	
			
			return new JSONObject();
		}

		@Override
		public String getType() {
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName() {
			return "LOG FILE INFORMATION TRANSFER";
		}
		
	}
	
	/**
	 * Handles incoming requests for logfile information. Lists the logfiles
	 * of the configured alias from the last 3 months.
	 */
	public final static class LogFileInfoTransferHandler extends JsonRequestHandler
	{
		private final static String HANDLER_NAME = "LogFileInformationTransferHandler";
		
		private final DeviceAddress treeKey;
		
		public LogFileInfoTransferHandler(DeviceAddress treeKey)
		{
			
			this.treeKey = treeKey;
		}

		/**
		 * Processes the message and returns the name, recorded times, size,
		 * id and full path of each listed logfile.
		 * @param json
		 * @return The response holding the logfile list or an error.
		 */
		@Override
		public Response2 handle(JSONObject json) {
			
			final JSONObject jsObj = new JSONObject();
			
			try
			{
				// The alias comes from the network policy of this handler's key, not from the
				// incoming message.
				final String configAlias = ServiceLocator.getLogSource(treeKey).getName();

				xmlLogfiles logfilesObj = cfsCfgMaster.xmgr.getConfigFromAlias(configAlias);
				// An unknown alias yields an error reply and no list.
				if (logfilesObj == null)
				{
					jsObj.put("error", String.format("Invalid configuration alias %s", configAlias));
					return new JsonObjectMessage(jsObj);
				}

				final JSONArray combinedArray = new JSONArray();
				// The window runs from midnight three months back to the start of the current
				// hour, read in the New York zone. For example, at 14:35 the window ends at 14:00
				// today.
				logfilesObj.getLogsForTimeframe(LocalDateTime.now().truncatedTo(ChronoUnit.DAYS).minus(3, ChronoUnit.MONTHS)
						.atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli(),
						LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli(),
						false)
						.stream().filter(info -> !info.isRemoved() && !info.isInvalid() && !info.isInUse()).forEach(info -> {
							
							JSONObject pairings = new JSONObject();
							
							pairings.put("name", info.getName());
							pairings.put("firstRecordedTime", info.getFirstRecordedTime());
							pairings.put("lastRecordedTime", info.getLastRecordedTime());
							pairings.put("fileSize", info.getBytes());
							pairings.put("id", info.getId());
							pairings.put("fullpath", info.getFullPath());
							
							combinedArray.put(pairings);
						});
				jsObj.put("logfiles", combinedArray);
				
				jsObj.put("success", true);
			}
			catch(Exception ex)
			{
				try
				{
					jsObj.put("error", ex.getMessage());
					jsObj.put("error_trace", String.format("%s::processJsonData::%s", HANDLER_NAME, AppLogger.stackTraceOf(ex)));
				}
				catch(JSONException iex){}
			}
			
			return new JsonObjectMessage(jsObj);
		}

		public Class<? extends Response2> getMessageClass() {
			
			return LogFileInfoTransferMessage.class;
		}
		
	}

	/**
	 * ResultCallback used to process the response. Logfiles that the local
	 * config already matches are added to the existingFiles set; all others
	 * are added to the downloadPaths set. Then, a download is queued for each
	 * downloadPath.
	 */
	public final static class LogFileInfoTransferCallback extends PairingService.ErrorAdapter
	{
		private final static String CALLBACK_NAME = "LogFileInformationTransferCallback";

		private final LogfileLocator logFileConfig;
		
		/**
		 * Both sets hold full paths, so duplicates collapse. They are never cleared, so a later
		 * response on the same callback enqueues earlier download paths again.
		 */
		private final Set<String> existingFiles = new HashSet<>();
		private final Set<String> downloadPaths = new HashSet<>();

		private final DownloadQueue sink;
		
		public LogFileInfoTransferCallback(LogfileLocator logFileConfig, 
				DownloadQueue sink)
		{
			// Only the config is checked here; sink is stored as given.
			if(logFileConfig == null)
			{
				throw new IllegalArgumentException("Invalid logfile config.(null)");
			}
			this.logFileConfig = logFileConfig;

			this.sink = sink;
		}
		
		public Set<String> getExistingFiles()
		{
			return existingFiles;
		}
		
		public Set<String> getDownloadPaths()
		{
			return downloadPaths;
		}
		
		@Override
		public void communicationError(IOException exception) {
			
			if(AppLogger.getInstance().isErrorEnabled())
			{
				AppLogger.getInstance().error(CALLBACK_NAME, "communicationError", 
						String.format("ERROR: Unable to get logfile information. %s", exception));
				AppLogger.getInstance().exception(CALLBACK_NAME, "communicationError", exception);
			}
		}

		@Override
		public void responseReceived(Response2 response) {
			
			final String METHOD_NAME = "responseReceived";
			// Replies that are not JSON are logged and otherwise ignored.
			if(!(response instanceof JsonObjectMessage))
			{
				if(AppLogger.getInstance().isErrorEnabled())
				{
					AppLogger.getInstance().error(CALLBACK_NAME, METHOD_NAME, 
							String.format("ERROR: Invalid response type. %s", response));
				}
				
				return;
			}
			
			final JSONObject json = ((JsonObjectMessage)response).toJson();
			// An error from the remote handler is logged and nothing is queued.
			if(json.has("error"))
			{
				if(AppLogger.getInstance().isErrorEnabled())
				{
					AppLogger.getInstance().error(CALLBACK_NAME, METHOD_NAME, 
							String.format("ERROR: Cloud unable to respond properly. %s\n%s", json.getString("error"),
									json.optString("error_trace", "")));
				}
				
				return;
			}
			final JSONArray logArray = json.optJSONArray("logfiles");
			if(logArray == null)
			{
				if(AppLogger.getInstance().isErrorEnabled())
				{
					AppLogger.getInstance().error(CALLBACK_NAME, METHOD_NAME, 
							String.format("ERROR: No logfiles information. %s", json.toString()));
				}
				
				return;
			}
			for(int i = 0; i < logArray.length(); i++)
			{
				final JSONObject jsObj = logArray.getJSONObject(i);
			
				// Missing fields default to size -1 and times 0 before matching.
				boolean matchFound = this.logFileConfig.findMatch(new LogfileLocator.LogFileInfo(jsObj.optString("name"), 
						jsObj.optLong("fileSize", -1), 
						jsObj.optLong("firstRecordedTime", 0),
						jsObj.optLong("lastRecordedTime", 0)));
				if(matchFound)
				{
					if(AppLogger.getInstance().isDebugEnabled())
					{
						AppLogger.getInstance().debug(CALLBACK_NAME, METHOD_NAME, 
								String.format("Existing logfile found %s", jsObj.getString("name")));
					}
						
					// Missing paths are stored as empty strings.
					this.existingFiles.add(jsObj.optString("fullpath"));
				}
				else
				{
					if(AppLogger.getInstance().isInfoEnabled())
					{
						AppLogger.getInstance().info(CALLBACK_NAME, METHOD_NAME, 
								String.format("Download found for %s with uid %d", jsObj.getString("name"), jsObj.getLong("id")));
					}
					
					this.downloadPaths.add(jsObj.optString("fullpath"));
				}
			}
			
			// Queued only after every entry has been classified; the local path comes from the
			// config.
			this.downloadPaths.forEach(fullpath -> {
				
				final String localpath = this.logFileConfig.formatLocalLogFilePath(fullpath);
				this.sink.enqueue(fullpath, localpath);
			});

			
		}
	}
}
