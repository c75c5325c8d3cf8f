/*
 * Holds the shared state and buffer handling for handlers that move a message body from a primary
 * (read) connection to a secondary (write) connection. init binds the channels and owner, and
 * reset clears them so the handler can be reused. Subclasses implement the read and write loop on
 * the single buffer, which growBuffer enlarges while keeping its data. Stall counters are kept
 * here but are updated only by subclasses.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;

public abstract class ProxyContentHandler {
	public final String handlerName = "proxyContentHandler";
	public ConnectionManager owner;
	public ConnectionRequest secondaryKey;
	public ConnectionRequest primaryKey;
	public ProxyChannelWrapper secondaryChannel;
	public ProxyChannelWrapper primaryChannel;
	public HttpHeader response;
	public ByteBuffer buffer;
	/**
	 * Length of the last putData; ContentLengthHandler subtracts it when comparing read and
	 * written counts.
	 */
	public int byteCount = 0;
	public int readStalls = 0;
	public int writeStalls = 0;

	public abstract void appendData(ByteBuffer input);
	
	public abstract boolean transferBody() throws IOException;
	
	public abstract long needToRead();
	
	public abstract boolean needToWrite();
	
	/**
	 * The base handler never reports itself cancelled; subclasses may override.
	 */
	public boolean isCancelled() {
		return false;
	}
	
	public final ByteBuffer getBuffer() {
		return buffer;
	}
	
	public final void putData(byte[] data) {
		// byteCount records the data length even when the buffer is already large enough.
		byteCount = data.length;
		if(byteCount > buffer.capacity()) {
			growBuffer(byteCount);
		}
		buffer.put(data);
	}
	
	public void init(ConnectionRequest reader, ConnectionRequest writer, ConnectionManager newOwner) {
		this.primaryKey = reader;
		this.primaryChannel = primaryKey.getChannelWrapper();
		// The buffer is resized to whatever passThrough returns for its current capacity;
		// resizeBuffer never shrinks it.
		this.resizeBuffer(reader.getChannelWrapper().passThrough(buffer.capacity()));
		this.secondaryKey = writer;
		// A null writer leaves no output channel; ContentLengthHandler.needToWrite then discards
		// buffered data.
		if (writer != null) {
			this.secondaryChannel = writer.getChannelWrapper();
		} else {
			this.secondaryChannel = null;
		}
		this.owner = newOwner;
	}
	
	private void resizeBuffer(int memory) {
		final String methodName = "setBufferSize";
		// Only grows: a request at or below the current capacity does nothing, for example
		// capacity 4096 with memory 2048.
		if((buffer == null) || (buffer.capacity() < memory)) {
			if(logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(handlerName, methodName, "Upping buffer memory from ("+buffer.capacity()+") to ("+memory+")");	
			}
			// When the old buffer holds data, the bytes from 0 to position are copied to the front
			// of the new buffer, which stays in fill mode right after them.
			if((buffer != null) && (buffer.position() != 0)) {
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, methodName ,"Data exists in this buffer");
				}
				ByteBuffer newBuffer = ByteBuffer.allocate(memory);
				buffer.flip();
				newBuffer.put(buffer);
				buffer.clear();
				buffer = newBuffer;
			} else {
				buffer = ByteBuffer.allocate(memory);
			}
		}
	}
	
	public final void growBuffer(int memory) {
		// Adds spare room taken from the bufferSize setting, with 2048 passed as the parser's
		// default. Example: asking for 5000 when the parser yields 2048 requests 7048.
		resizeBuffer(memory + (ConfigParser.parseIntOrDefault(2048, proxyConfiguration.getInstance().getParameter("bufferSize"))));
	}
	
	/**
	 * Drops all connection references and empties the buffer for reuse; the buffer itself,
	 * byteCount and the stall counters are kept.
	 */
	public final void reset() {
		secondaryKey = null;
		secondaryChannel = null;
		primaryKey = null;
		primaryChannel = null;
		buffer.clear();
		response = null;
		owner = null;
	}
}
