/*
 * Sends and receives a proxy PAC configuration as JSON. The message reads the stored configuration
 * for its device key and serializes it. It then puts that JSON text, Base64-encoded, under
 * "contents", and the base message class encodes the whole object again when it is read out. The
 * handler reverses the inner encoding, replaces the stored unique values with the received ones,
 * saves the configuration and replies with their count or an error.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;

/**
 * Transfers PAC file data.
 */
public class PacFileDataTransfer {
	
	public final static class PacFileDataTransferMessage extends JsonMessage
	{
		private final static String TYPE_CODE = "PACD";
		
		private final DeviceAddress treeKey;
		
		public PacFileDataTransferMessage(DeviceAddress treeKey)
		{
			this.treeKey = treeKey;
		}
		
		@Override
		public Message clone() {
			return new PacFileDataTransferMessage(treeKey);
		}

		@Override
		public JSONObject toJson() {
			
			try
			{
				// 1. Retrieve the PAC data.
				final ValueCollection data = ServiceLocator.getProxyConfigStore(treeKey).getProxyConfig();
				
				// 2. Convert it to the json format.
				final ProxyPacJsonSerializer converter = new ProxyPacJsonSerializer();
				final JSONObject combined = converter.toJson(data);
				
				final String content = combined.toString();
				
				final JSONObject combinedJson = new JSONObject();
				// The text becomes UTF-8 bytes before Base64 so that the handler can rebuild it
				// with the same charset.
				combinedJson.put("contents", Base64.getEncoder().encodeToString(content.getBytes("UTF-8")));
				
				return combinedJson;
			}
			catch (JSONException | UnsupportedEncodingException e)
			{
			}
			
			// If serialization throws, this empty object is sent; the handler then finds no
			// "contents" key and replies with its invalid-message error.
			return new JSONObject();
		}

		@Override
		public String getType() {
			
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName() {
			return "PAC FILE DATA TRANSFER";
		}
		
	}
	
	/**
	 * Handles incoming pac file data. The stored unique values are
	 * replaced by the ones sent with this message.
	 */
	public static final class PacFileDataTransferHandler extends JsonRequestHandler
	{
		private final DeviceAddress treeKey;
		
		public PacFileDataTransferHandler(DeviceAddress treeKey)
		{
			this.treeKey = treeKey;
		}

		@Override
		public Response2 handle(JSONObject json) {
			
			final JSONObject responseObj = new JSONObject();
			try 
			{
				if(!json.has("contents"))
				{
					responseObj.put("error", "Invalid pac file data transfer message.");
				}
				else
				{
					// Convert the JSON string into a ValueCollection.
					final ValueCollection pacData = 
							(new ProxyPacJsonSerializer()).fromJson(new JSONObject(
									new String(Base64.getDecoder().decode(json.getString("contents")), "UTF-8")));

					// Replace unique values for this service instance.
					final ValueCollection collection = ServiceLocator.getProxyConfigStore(treeKey).getProxyConfig();
					// Cleared first so that the received unique values replace the stored ones
					// rather than adding to them; the rest of the loaded configuration is kept.
					collection.clearUniqueValues();
					pacData.getUniqueValues().stream().forEach(collection::addUniqueValue);

					ServiceLocator.getProxyConfigStore(treeKey).setProxyConfig(collection);
					// Reports how many unique values the collection holds after the replacement.
					responseObj.put("exception_count", collection.getUniqueValues().size());
					
					responseObj.put("success", true);
				}
			}
			catch(Exception ex)
			{
				// Any failure, including bad Base64, bad UTF-8 or unparseable JSON, ends here and
				// is answered with error and error_trace and no success key.
				System.err.println("Uncaught exception. " + ex);
				try
				{
					responseObj.put("error", ex.getMessage());
					responseObj.put("error_trace", 
							String.format("PacFileDataTransferHandler::processJsonData::%s", AppLogger.stackTraceOf(ex)));
				}
				catch(JSONException iex)
				{
				}
			}
			
			return new JsonObjectMessage(responseObj);
		}

		public Class<? extends Response2> getMessageClass() {
			
			return PacFileDataTransferMessage.class;
		}
		
	}
}
