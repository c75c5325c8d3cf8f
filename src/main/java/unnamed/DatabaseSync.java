package unnamed;

import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;

/**
 * Tells the other instances that the configuration in the database changed: for one account
 * (its serial number), or for all of them when the message carries none.
 */
public class DatabaseSync
{
	public static final class DatabaseSyncMessage extends JsonMessage
	{
		private static final String TYPE_CODE = "DBSC";

		private final String serialNumber;

		public DatabaseSyncMessage()
		{
			this(null);
		}

		public DatabaseSyncMessage(String serialNumber)
		{
			this.serialNumber = serialNumber;
		}

		@Override
		public Message clone()
		{
			return new DatabaseSyncMessage(serialNumber);
		}

		@Override
		public JSONObject toJson()
		{
			JSONObject obj = new JSONObject();
			if (null != serialNumber)
			{
				obj.put("serialNumber", serialNumber);
			}
			return obj;
		}

		@Override
		public String getType()
		{
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName()
		{
			return "DATABASE SYNC MESSAGE";
		}
	}

	/**
	 * Drops the configuration held for the account, or for every account, so that the next read
	 * loads it from the database again.
	 */
	public static final class DatabaseSyncMessageHandler extends JsonRequestHandler
	{
		@Override
		public Response2 handle(JSONObject json)
		{
			if (json.has("serialNumber"))
			{
				ServiceLocator.resetConfig(DeviceAddress.ofSerial(json.getString("serialNumber")));
			}
			else
			{
				ServiceLocator.resetAll();
			}
			JSONObject result = new JSONObject();
			result.put("success", true);
			return new JsonObjectMessage(result);
		}

		public Class<? extends Response2> getMessageClass()
		{
			return DatabaseSyncMessage.class;
		}
	}
}
