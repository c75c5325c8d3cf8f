/*
 * Asks a peer to reload a customer groups-and-ids tree. The message carries only a serial number.
 * The handler turns that serial into a device address, refreshes the account service for it and
 * replies with success or an error. ENABLED and DISABLED are named boolean constants.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;

public class SyncFlags
{
	public static final boolean ENABLED	 = true;
	public static final boolean DISABLED = false;
	
	public static final class GroupsAndIdsSyncMessage extends JsonMessage
	{
		private static final String TYPE_CODE = "GAISC";
		private static final String MESSAGE_NAME = "GroupsAndIdsSyncMessage";
		
		private final String serialNumber;
		
		public GroupsAndIdsSyncMessage(String serialNumber)
		{
			this.serialNumber = serialNumber;
		}

		@Override
		public Message clone()
		{
			return new GroupsAndIdsSyncMessage(serialNumber);
		}

		@Override
		public JSONObject toJson()
		{
			try
			{
				JSONObject obj = new JSONObject();
				obj.put("serialNumber", serialNumber);
				
				return obj;
			}
			catch (JSONException ex)
			{
				// The exception is logged only when error logging is on. Either way the message
				// falls back to an empty object, which the handler answers with its
				// no-serial-number error.
				if(AppLogger.getInstance().isErrorEnabled())
				{
					AppLogger.getInstance().exception(MESSAGE_NAME, "sendGAISync", ex);
				}
				
				return new JSONObject();
			}
		}

		@Override
		public String getType()
		{
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName()
		{
			return "GROUPS AND IDS SYNC MESSAGE";
		}
		
	}
	
	public static final class GroupsAndIdsSyncHandler extends JsonRequestHandler
	{
		private final static String HANDLER_NAME = "GAISyncMessageHandler";

		@Override
		public Response2 handle(JSONObject json) 
		{
			final String METHOD_NAME = "processJsonData";
			JSONObject jsObj = new JSONObject();
			try
			{
				// A missing serialNumber key is answered with an error, and no service is touched.
				if(json.has("serialNumber"))
				{
					final AccountService service = ServiceLocator.getAccountService(DeviceAddress.ofSerial(
							json.getString("serialNumber")));
					// Only JSONException is caught below, so any other exception from the lookup
					// or the refresh propagates to the caller of handle.
					service.refresh();
					
					if(AppLogger.getInstance().isInfoEnabled())
					{
						AppLogger.getInstance().info(HANDLER_NAME, METHOD_NAME, String.format("Reloaded customer groups and ids tree with serial number %s", json.getString("serialNumber")));
					}
					
					jsObj.put("success", true);
				}
				else
				{
					jsObj.put("error", "Message contains no serial number.");
				}
			}
			catch (JSONException ex)
			{
				try
				{
					// The exception object itself is stored, not its message text.
					jsObj.put("error", ex);
					jsObj.put("error_trace", String.format("%s::%s::%s", HANDLER_NAME, METHOD_NAME, 
							AppLogger.stackTraceOf(ex)));
				}
				catch (JSONException suppressed)
				{
				}
			}
			
			return new JsonObjectMessage(jsObj);
		}

		public Class<? extends Response2> getMessageClass()
		{
			return GroupsAndIdsSyncMessage.class;
		}
		
	}
}
