package unnamed;

import org.json.JSONObject;

import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;

/**
 * Utility class for responding to any unrecognized messages
 * received.
 */
public class UnknownMessages
{
	/**
	 * Handles all messages that don't match any defined message
	 * identifier type.
	 */
	public final static class UnknownMessageHandler extends JsonRequestHandler
	{
		/**
		 * Every input gets the same error reply; the incoming JSON is not read.
		 */
		@Override
		public Response2 handle(JSONObject json)
		{
			final JSONObject jsObj = new JSONObject();
			jsObj.put("error", "Unknown Message");
			return new JsonObjectMessage(jsObj);
		}

		/**
		 * Uses the base Response2 class because no specific message type applies.
		 */
		public Class<? extends Response2> getMessageClass()
		{
			return Response2.class;
		}
	}
}
