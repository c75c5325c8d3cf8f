package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.utilBase64;

/**
 * Wrapper class to add potential functionality if necessary. All messages
 * should extend from this class instead of the Message class directly, since
 * it provides json-based functionality that is needed.
 */
public class JsonMessages
{
	private static String TYPE_NAME = "JsonMessage";
	
	/**
	 * The top-level class that all messages sent from this system must extend
	 * from. It abstracts the conversion of the message object into a JSON
	 * string for transmission over the wire.
	 */
	public static abstract class JsonMessage extends Message
	{
		/**
		 * Built once from toJson(). offset counts how many bytes read() has already handed out.
		 */
		private byte[] payload;
		private int offset;
		private final ReentrantLock lock;
		/**
		 * Volatile, so a thread that sees this flag set also sees the payload assigned before it.
		 */
		private volatile boolean serialized;
		
		public JsonMessage() {
			offset = 0;
			lock = new ReentrantLock();
			serialized = false;
		}

		/**
		 * Ensures that the json string is serialized, so that it can be written
		 * to a buffer.
		 */
		private void ensureSerialized() 
		{
			// Double-checked locking so that concurrent readers serialize only once.
            if (!this.serialized) {
                this.lock.lock();
                
                try {
                	if (!this.serialized)
                	{
                		// The JVM always supports UTF-8, so the catch below is not expected to
                		// run.
                		payload = utilBase64.encode(toJson().toString()).getBytes("UTF-8");
                		serialized = true;
                	}
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    this.lock.unlock();
                }
            }
		}
		
		/**
		 * Allows the system to write to outgoing buffers. The message is
		 * serialized on the first call; each call continues from where
		 * the previous one stopped.
		 * @param buff The buffer to write the json data into.
		 * @param off The offset to write onto.
		 * @return The number of bytes written into the given buffer.
		 */
		public final int read(byte[] buff, int off)
		{
			if (!serialized) {
				ensureSerialized();
			}
			
			// A missing payload reads as zero bytes, the same as a fully read one.
			if (null == payload) {
				return 0;
			}
			
			// Once every byte has been handed out, each call returns 0.
			if (this.offset >= payload.length) {
				return 0;
			}
			
			// Copies as much as fits. For example, a 100-byte payload into a 64-byte buffer at off
			// 0 gives 64, then 36, then 0.
			int tw = Math.min(buff.length - off, payload.length - this.offset);
			System.arraycopy(payload, this.offset, buff, off, tw);
			this.offset += tw;
			
			return tw;
		}

		public abstract JSONObject toJson();
	}
	
	/**
	 * The base class that all responses from the cloud must extend from. This
	 * class abstracts the reading of the stream into a simple buffer.
	 */
	public static abstract class JsonRequestHandler implements MessageAssembler
	{
		/**
		 * Collects every write; processBuffer() parses the whole content at once.
		 */
		public final ByteAccumulator buffer = new ByteAccumulator();
		
		/**
		 * Saves the incoming byte buffer into the message assembler.
		 * @param buff	The incoming data, saved into the internal buffer.
		 * @param length	The number of bytes received. The data is sliced to just this amount.	
		 * @return The number of bytes handled.
		 */
		public final int write(byte[] buff, int length)
		{
			// Always copies from index 0 of buff and reports every byte as consumed.
			buffer.append(buff, 0, length);
			return length;
		}
		
		/**
		 * Extracts the data from the current buffer as a JSONObject
		 * @return A JSONObject representing the data in the buffer.
		 */
		private JSONObject parseBuffer()
		{
			try
			{
				return new JSONObject(utilBase64.decode(new String(buffer.toByteArray(), "UTF-8")));
			}
			catch (UnsupportedEncodingException | JSONException ex)
			{
				ex.printStackTrace(System.err);
				// Malformed input becomes an empty object, so handlers see missing keys and answer
				// with their own error.
				return new JSONObject();
			}
		}
		
		/**
		 * Extracts the JSONObject (or creates an empty one if the json data
		 * are malformed), then sends it to the primary handle function.
		 * @return The Response received from the handler.
		 */
		public final Response2 processBuffer()
		{
			return handle(parseBuffer());
		}
		
		/**
		 * Handles the json message read from the buffer.
		 * @param jsonObject The json object read from the message buffer.
		 * @return The Response to send back.
		 */
		public abstract Response2 handle(JSONObject jsonObject);
	}
	
	/**
	 * Wraps a JSONObject, allowing us to pass it wherever a Message is
	 * expected.
	 */
	public static final class JsonObjectMessage extends JsonMessage 
	{
		private static final String TYPE_CODE = "JSON";
		
		private final JSONObject json;

		public JsonObjectMessage(JSONObject json) {
			this.json = json;
		}
		
		@Override
		public Message clone() {
			// The clone shares the same JSONObject instance.
			return new JsonObjectMessage(this.json);
		}

		@Override
		public JSONObject toJson() {
			return this.json;
		}

		@Override
		public String getType() {
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName() {
			return "Simple JSON";
		}
		
		@Override
		public String toString() {
			return this.json.toString();
		}
	}
	
	/**
	 * Handler to pass the incoming JSONObject up the stack. 
	 */
	public static final class JsonPassthroughHandler extends JsonRequestHandler
	{

		@Override
		public Response2 handle(JSONObject json) {
			return new JsonObjectMessage(json);
		}

		public Class<? extends Response2> getMessageClass() {
			
			return JsonObjectMessage.class;
		}
		
	}
	
	
}
