/*
 * Moves an HTTP body from the primary channel to the secondary channel through the shared buffer,
 * bounded by the Content-Length of the given header. appendData takes body bytes that arrived
 * before the transfer starts. transferBody then loops reading and writing, and needToRead and
 * needToWrite steer that loop from the bytesRead and bytesWritten counters. When a channel cannot
 * make progress, the method registers interest with ConnectionStats and returns false, so the
 * caller must call it again. True means the body is done and the header is sealed.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import wc.utils.logging.logging;

public class ContentLengthHandler extends ProxyContentHandler {
	private static final String TAG = "proxyContentLengthHandler";
	/**
	 * -1 marks an unknown length, as returned by getContentLength, and makes needToRead report -1.
	 */
	private long contentLength = -1;
	private long bytesRead = 0;
	private long bytesWritten = 0;
	/**
	 * Result of the last write in the current transferBody call. It stays -1 until a write
	 * happens, and the read step uses it to tell whether the previous write moved nothing.
	 */
	private int lastWriteCount = -1;
	
	public ContentLengthHandler(int bufferSize, HttpHeader httpMessage) {
		final String methodName = TAG;
		buffer = ByteBuffer.allocate(bufferSize);
		this.response = httpMessage;
		contentLength = response.getContentLength();
		/* unknown length: the connection is closed after the body */
		if(contentLength == -1) {
			// With no length to stop at, the end of the body is only known when the peer closes,
			// so the outgoing message is marked connection close.
			response.setConnectionClose();
		}
		bytesRead = 0;
		bytesWritten = 0;
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, TAG, "Created new  Content Length Handler for ("+contentLength+") w/ buffer ("+bufferSize+")");
		}
	}

	@Override
	public void appendData(ByteBuffer input) {
		final String methodName = "appendData";
		// Switches input from filling to draining, so the caller must hand it over in fill mode.
		input.flip();
		long limit = this.needToRead();
		
		if(limit == 0) {
			/* do not process non-existent body */
			return;
		} else {
			int maxBytes = input.remaining();
			// Takes only the bytes that belong to this body. Example: contentLength 100, nothing
			// read yet, input holds 104 bytes. The input limit is set to 100, the buffer takes
			// 100, the limit goes back to 104, and compact leaves the 4 extra bytes at the front
			// of input.
			if((limit != -1) && (maxBytes > limit)) {
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Appended only ("+limit+") out of ("+maxBytes+")");
				}
				bytesRead += limit;
				int previousLimit = input.limit();
				input.limit(new Long(limit).intValue());
				// Grows to position plus incoming bytes so put cannot overflow; growBuffer adds
				// configured spare room on top.
				if(buffer.remaining() < input.remaining()) {
					growBuffer(buffer.position()+input.remaining());
				}
				
				buffer.put(input);
				input.limit(previousLimit);
				input.compact();
				
				/* CRLF = /r/n remove extra bytes from the input */
				if((previousLimit - limit) == 2) {
					input.clear();
				}
			} else {
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Appended ("+maxBytes+") out of ("+maxBytes+")");
				}
				bytesRead += maxBytes;
				if(buffer.remaining() < input.remaining()) {
					growBuffer(buffer.position()+input.remaining());
				}
				buffer.put(input);
				// All input was consumed, so it is reset to an empty buffer in fill mode for the
				// caller.
				input.clear();
				bytesRead = maxBytes;
			}
		}
		return;
	}
	
	@Override
	public boolean transferBody() throws IOException {
		final String methodName = "transferBody";
		// a protocol body is generated (Content-Length is included as a derived header)
		long limit = 0;
		int readCount = -1;
		boolean retval = false;
		lastWriteCount = -1;
		
		while(true) {
			limit = this.needToRead();
			if(limit != 0) {
				/* do not read past the remaining content length */
				if((limit != -1) && (limit < buffer.remaining())) {
					buffer.limit(buffer.position()+new Long(limit).intValue());
				}
				
				// Too many stalled reads in a row are handled like end of stream.
				if (readStalls > owner.getMaxSimultaneousRegisters()) {
					readCount = -1;
				} else {
					readCount = primaryChannel.read(buffer);
				}
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Read ("+readCount+") added to ("+bytesRead+"). Raw Bytes?"+primaryChannel.getLastRead());
				}
				// End of stream is an error when the length is known. With an unknown length, the
				// bytes read so far become the Content-Length.
				if(readCount == -1 ) {
					if(contentLength != -1) {
						throw new IOException("Pre-mature ending of body transfered. ("+bytesRead+"/"+contentLength+")");
					}
					response.setHeader("Content-Length", ""+bytesRead);
					response.seal();
					if(!this.needToWrite()) {
						retval = true;
						return retval;
					}
				} else if ((readCount == 0) && (!this.needToWrite() || (lastWriteCount == 0))) {
					ConnectionStats.getContext().setPending(primaryKey, primaryChannel.getChannel(), SelectionKey.OP_READ);
					if (primaryChannel.getLastRead() == 0) {
						readStalls++;
					}
					retval = false;
					return retval;
				} else {
					/* reset stall count */
					readStalls = 0;
					bytesRead += readCount;
				}
			} else {
				// The whole declared length has been read. The header is sealed, and the method
				// finishes unless buffered bytes still need to go out.
				response.setHeader("Content-Length", ""+bytesRead);
				response.seal();
				if(!this.needToWrite()) {
					retval = true;
					return retval;
				}
			} 
			if(this.needToWrite()) {
				buffer.flip();
				
				if (writeStalls > owner.getMaxSimultaneousRegisters()) {
					throw new IOException("ERROR: too many sequential registers");
				}
				lastWriteCount = this.secondaryChannel.write(buffer);
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Wrote ("+lastWriteCount+") added to ("+bytesWritten+"). Raw Bytes?"+secondaryChannel.getLastWritten());
				}
				
				// A zero-byte write counts as a stall only when the body is fully read or the
				// buffer limit is at capacity. Unsent bytes are then compacted back and write
				// readiness is registered; otherwise the loop keeps reading.
				if (lastWriteCount == 0 && (this.needToRead() == 0 || buffer.limit() == buffer.capacity())) {
					buffer.compact();
					ConnectionStats.getContext().setPending(secondaryKey, secondaryChannel.getChannel(), SelectionKey.OP_WRITE);
					writeStalls++;
					retval = false;
					return retval;
				} else {
					secondaryKey.markWritten();
					/* reset stall count */
					writeStalls = 0;
					bytesWritten += lastWriteCount;
					// compact keeps unwritten bytes at the front for the next pass; clear empties
					// the buffer once everything is sent.
					if(this.needToWrite()) {
						buffer.compact();
					} else {
						buffer.clear();
					}
					/* Handle SSL Negotiation */
					if(secondaryChannel.getChannelInterest() != 0) {
						if(logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(TAG, methodName, "Consumed ("+lastWriteCount+"), but still need to handle ssl handshaking. "+secondaryChannel.getChannelInterest());
						}
						// A nonzero channel interest means the wrapper still has handshake work.
						// If handling it returns a nonzero op, the method waits for write
						// readiness.
						int rawOp = secondaryChannel.handleChannelInterest(0);
						if(logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(TAG, methodName, "Handled Channel Op. Returned: "+rawOp);
						}
						if(rawOp != 0) {
							ConnectionStats.getContext().setPending(secondaryKey, secondaryChannel.getChannel(), SelectionKey.OP_WRITE);
							retval = false;
							return retval;
						}
					}
				}
				// Loops again while bytes remain to send, and leaves only when the body is fully
				// read as well; the header is sealed again after the loop.
				if(this.needToWrite()) {
					if(logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(TAG, methodName, "Consumed ("+lastWriteCount+"), but still need to write more raw data");
					}
					continue;
				} else if(this.needToRead() == 0){
					break;
				}
			}
		}
		response.seal();
		retval = true;
		return retval;
	}

	@Override
	public long needToRead() {
		final String methodName = "needToRead";
		// -1 means the content length is unknown
		long returnValue = -1;
		
		if (contentLength != -1) {
			// Bytes still owed by the declared length; 0 means the body is complete.
			returnValue = contentLength - bytesRead;
		}
		
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, methodName, "Need to read data ("+returnValue+")");
		}
		return returnValue;
	}

	@Override
	public boolean needToWrite() {
		final String methodName = "needToWrite";
		boolean needToWrite = false;

		if(secondaryChannel != null) {
			if(logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(TAG, methodName, "(BR/BW/HS/CL) -> ("+bytesRead+"/"+bytesWritten+"/"+byteCount+"/"+contentLength+")");
			}
			
			// Bytes from the last putData go out through the same buffer but are not counted in
			// bytesRead, so byteCount is subtracted from bytesWritten. Example: byteCount 200,
			// bytesRead 500, bytesWritten 700 gives 500 == 500, so nothing is left to write.
			needToWrite = ((bytesRead != 0) || (contentLength <= 0)) && (bytesRead != (bytesWritten - byteCount));
		} else {
			if(logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(TAG, methodName, "Output is NULL, just flush buffer");
			}
			// With no output channel, buffered data is dropped and false is returned.
			buffer.clear();
		}
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, methodName, "Need to write data ("+needToWrite+")");
		}
		return needToWrite;
	}
}
