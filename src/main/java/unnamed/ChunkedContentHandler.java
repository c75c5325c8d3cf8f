package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import wc.utils.logging.logging;

/***
 * Content handler that consumes data whose transfer-encoding is set to 'chunked'.
 */
public class ChunkedContentHandler extends ProxyContentHandler {
	/**
	 * Chunk state. chunkSize is -1 until a size line has been parsed, and again after a parse
	 * fails for lack of data.
	 */
	private static final String LOG_TAG = "proxyContentChunkHandler";
	private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

	private int chunkSize;
	private long bytesReceived;
	private long bytesWritten;

	/**
	 * chunkBytesRead counts the bytes of the current chunk already in the buffer. toWrite is the
	 * offset in chunkBuffer up to which bytes are parsed and may be forwarded; unparsed bytes
	 * after it stay in the buffer.
	 */
	private int chunkBytesRead;
	private int toWrite;
	private boolean readPending;
	private long lastReadResult;
	private boolean headerInitialized;
	private int pendingCount;
	

	/***
	 *
	 * @param bufferSize - initial size of the data buffer
	 * @param header - message the content belongs to
	 */
	public ChunkedContentHandler(int bufferSize, HttpHeader header){
		String methodName = "proxyContentChunkHandler";
		
		// A size of -1 keeps the first transferBody pass from treating the buffer start as the
		// tail of an unfinished chunk.
		chunkSize = -1;
		bytesReceived = 0;
		bytesWritten = 0;
		
		chunkBytesRead = 0;
		pendingCount = 0;

		toWrite = 0;
		// The first pass reads from the channel before parsing anything.
		readPending = true;

		headerInitialized = false;

		lastReadResult = 0;

		/** Create the data buffer */
		buffer = ByteBuffer.allocate(bufferSize);
		response = header;

		if(logging.getInstance().pproxyReady()){
			logging.getInstance().pproxy(LOG_TAG, methodName, "Created new  Chunked Content Handler w/ buffer (" + bufferSize + ")");
		}

	}

	
	/***
	 * Appending data to this content handler means that the buffer will be updated.
	 *  
	 * @param input - data to store
	 */
	@Override
	public void appendData(ByteBuffer input) {
		String methodName = "appendData";

		/** Working with the buffer, reset to read */
		input.flip();
		int bufferAdd = input.remaining();
		// lastReadResult is set to a positive count so transferBody parses the appended bytes
		// without a channel read.
		bytesReceived += bufferAdd;
		lastReadResult=bytesReceived;

		// The buffer grows to exactly what is needed. For example, position 100, 20 free and 50
		// incoming asks for 150.
		if(buffer.remaining() < input.remaining()){
			growBuffer(buffer.position() + input.remaining());
		}

		/** Append the passed in data to the core buffer */
		buffer.put(input);

		// The caller's buffer is left empty and ready for reuse.
		input.clear();
		
		/** hand off to writer. */
		readPending = false;

	}
	
	/***
	 * @see unnamed.ContentHandler#isFinished()
	 * @return always false
	 */
	@Override
	public boolean needToWrite(){
		// Completion is reported only through the return value of transferBody.
		return false;
	}

 
	/***
	 * Content flag for this handler type.
	 * @see unnamed.ContentHandler#getFlags()
	 * @return bit mask for client
	 */
	@Override
	public long needToRead() {
		return 1;
	}

	/***
	 * Takes what is in the core buffer and sends it to the output channel,
	 * parsing the chunk size lines to know how much belongs to the body.
	 * 
	 * @see unnamed.ContentHandler#transferBody()
	 * @return boolean finished, true if all chunks have been consumed
	 */
	@Override
	public boolean transferBody() throws IOException {
		String methodName="transferBody";
		boolean finished = false;

		/** On the first call, start from the initial offset. */
		if(headerInitialized == false){
			/** Sets where we start in the buffer */
			toWrite = byteCount;
			// The bytes before `initialized` count as writable and are never parsed as chunk data.
			headerInitialized = true;
		}

		/** Nothing left to write and the message is complete, so we are done. */
		if((toWrite==0) && response.isSealed()){
			if(logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(LOG_TAG, methodName, "Finished transferring secure data, exit cleanly.");
			}

			return true;
		}

		while (true) {
			/** We're going to read more data into the buffer */
			if(readPending){

					// STATUS_NONE counts consecutive zero-byte reads with no raw bytes. Once it
					// exceeds the version value, the read is treated as end of stream.
					if(readStalls > owner.getMaxSimultaneousRegisters()){
						lastReadResult = -1;
					}else{
						lastReadResult = primaryChannel.read(buffer);
					}

					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Read ("+ lastReadResult + ") data for chunk ("+chunkSize+") that already has (" + chunkBytesRead + ") read. Buffer remaining(" + buffer.remaining() + ")");
					}

					if(lastReadResult == -1){
						if(logging.getInstance().pproxyReady()){
							logging.getInstance().perr(LOG_TAG, methodName, "ERROR: while reading for data for chunked transfer. Last chunk("+chunkSize+"). Got a -1!");
						}

						if(logging.getInstance().pproxyReady()){
							logging.getInstance().perr(LOG_TAG, methodName, "ERROR: Buffer (P/L)->("+ buffer.position() + "/" + buffer.limit() + ")");
						}

						/** If there is any data to write in the body, flush it. */
						if(buffer.position() > 0 && secondaryChannel != null){
							/** Working with the buffer, reset to read */
							buffer.flip();
							if(logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(LOG_TAG, methodName, "ERROR: Flushing buffer (" + buffer.remaining() + ")");
							}

							// On end of stream, everything buffered is forwarded, including
							// unparsed bytes, before the exception.
							int flushed = secondaryChannel.write(buffer);
							
							if(logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(LOG_TAG, methodName, "ERROR: Flushed (" + flushed + ")");
							}
						}

						/*** Clear the buffer. */
						buffer.clear();

						throw new IOException("ERROR: while reading for data for chunked transfer. Last chunk("+chunkSize+"). Got a -1!");
					}else if(lastReadResult==0){

						/** Nothing to write either, so wait for more data. */
						if(toWrite == 0){
							if(logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(LOG_TAG, methodName, "0 bytes read, register for read. Raw bytes?" + primaryChannel.getLastRead());
							}

							// The method returns without finishing and waits for the read key.
							ConnectionStats.getContext().setPending(primaryKey, primaryChannel.getChannel(), SelectionKey.OP_READ);

							/** Have not received anything from a read with this context. */
							if(primaryChannel.getLastRead()==0){
								readStalls++;
							}

							return finished;
						}else{
							if(logging.getInstance().pproxyReady()){
								// With bytes still to write, a zero read falls through to the
								// write path.
								logging.getInstance().pproxy(LOG_TAG, methodName, "0 bytes read, but more to write.");
							}
						}
					}else{
						/** reset zero reads */
						readStalls=0;
						bytesReceived += lastReadResult;
					}
		
			}

			/** Working with the buffer, reset to read */
			if(buffer.position() != 0){
				// Flip turns the fill position into the limit. It is skipped at position 0, where
				// flip would set the limit to 0 and hide every stored byte.
				buffer.flip();
			}

			if(logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(LOG_TAG, methodName, "This buffer remaining ("+buffer.remaining()+") to write still (" + toWrite +")");
			}

			/** Correctly sets where we are in the buffer. */
			buffer.position(toWrite);

			if(logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(LOG_TAG, methodName, "NEW data (" + buffer.remaining() + ")");
			}

			/**
			 * -1 means some error occurred
			 *  0 means no bytes were read this round
			 *  otherwise we will have bytes to read.
			 *  
			 *  There could be two pieces of data:
			 *  (1) any left over bytes of the current chunk.
			 *  (2) The NEW chunk... after any leftover
			 */
			if(lastReadResult > 0){

				/** Do we have any bytes that were not written yet for the old chunk */
				if((chunkSize != -1) && (chunkBytesRead < chunkSize)){

					// Example: chunkSize 10 with 4 bytes already read and 8 available. Six bytes
					// finish the chunk and toWrite grows by 6. The other 2 are parsed below as the
					// start of the next size line.
					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Finishing previous chunk of ("+chunkSize+") w/ ("+chunkBytesRead+") already written.");
					}

					/** How much data is available */
					int available = buffer.remaining();

					/** Number of bytes left to read in the chunk */
					int toRead = chunkSize - chunkBytesRead;

					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Available ("+available+"), left to read ("+toRead+")");
					}

					if(available <= toRead){
						toWrite += available;

						/** All available data belongs to this chunk, so more must be read. */
						chunkBytesRead += available;
						readPending = true;

						/** Correctly sets where we are in the buffer. */
						buffer.position(toWrite);

					}else{
						/** The buffer holds the rest of this chunk and more, no read needed */
						toWrite += toRead;

						/** Correctly sets where we are in the buffer. */
						buffer.position(toWrite);
						readPending = false;
					}
				}

				/** Parse any further chunks in the buffer */
				if(buffer.remaining() > 0){

					/** Move onto the next chunk */
					while(true){

						/** mark current position in the buffer */
						int current = buffer.position();
						/** What is the size of the NEXT chunk? */
						int newChunkSize = getChunkSize(buffer);

						// getChunkSize moves the position even when it returns -1. Each pass
						// resets the position to toWrite, so a partial size line is scanned again
						// once more data arrives.
						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "Chunk Size ("+newChunkSize+")");
						}

						/** No complete chunk size line in the buffer. */
						if(newChunkSize == -1){
							/** We don't have enough data in the buffer to fully read the
							 * next chunk size, go back into read
							 */
							chunkSize = newChunkSize;
							/** We're ready for more content */
							readPending = true;

							/** Nothing to write yet, so open the buffer up to its capacity */
							if(toWrite == 0){
								if(logging.getInstance().pproxyReady()){
									logging.getInstance().pproxy(LOG_TAG, methodName, "OOOPS: GOOGLE ERROR! Buffer P/L ("+ buffer.position() + "/" + buffer.limit() + ")");
								}

								// With nothing to write, the write path does not run to reset the
								// limit. The next read fills from the current position up to
								// capacity.
								buffer.limit(buffer.capacity());

								if(logging.getInstance().pproxyReady()){
									logging.getInstance().pproxy(LOG_TAG, methodName, "OOOPS: FIXED GOOGLE ERROR! Buffer P/L ("+ buffer.position() + "/" + buffer.limit() + ")");
								}
							}

							break;
						}else{

							/** Position after the chunk size line */
							int loc = buffer.position();

							if(logging.getInstance().pproxyReady()){
								// loc - current covers the CRLF that ended the previous chunk's
								// data, the hex digits and the line's CRLF, because getChunkSize
								// skips non-hex characters. All of these are forwarded unchanged.
								logging.getInstance().pproxy(LOG_TAG, methodName, "To Write (" + toWrite + ") chunk length definition ("+(loc-current)+")");
							}

							
							/** The size line is written as well */
							toWrite += (loc - current);

							chunkSize = newChunkSize;

							/** If this is the final chunk, then we don't need to keep checking. This will exit
							 * the parser loop, drops down into the part that tries to write the final 0.
							 */
							if(chunkSize == 0){

								if(logging.getInstance().pproxyReady()){
									logging.getInstance().pproxy(LOG_TAG, methodName, "DONE! w/ reading header");
								}

								/** No more data to read */
								readPending=false;
								
								
								/** Hit the last 0, nothing else to parse. */
								lastReadResult = 0;
								
								/** Completed, update the content length*/
								response.setHeader("Content-Length", "" + bytesReceived);
								// Sealing marks the message complete. transferBody then returns
								// true once toWrite reaches 0.
								response.seal();
								
								break;
							}else{
								/** The rest of the buffer belongs to this chunk */
								if(buffer.remaining() <= chunkSize ){
									// The buffer ends inside this chunk. The next pass resumes
									// from the count of chunk bytes already seen.
									chunkBytesRead = buffer.remaining();
									toWrite += chunkBytesRead;

									/** Read more data for the rest of this chunk. */
									readPending = true;

									if(logging.getInstance().pproxyReady()){
										logging.getInstance().pproxy(LOG_TAG, methodName, "To Write (" + toWrite + ") chunk length already read ("+chunkBytesRead+")");
									}

									break;
								}else{

									/** The whole chunk is in the buffer, continue with the next one */
									chunkBytesRead = chunkSize;
									toWrite +=chunkSize;

									/** Correctly sets where we are in the buffer. */
									buffer.position(toWrite);
									readPending = false;

									if(logging.getInstance().pproxyReady()){
										logging.getInstance().pproxy(LOG_TAG, methodName, "Enough data for left over("+buffer.remaining()+") to handle chunk("+chunkSize+")");
									}
								}
							}
						}
					}
				}
			}

			/** Write what's in the buffer, if anything */
			if((toWrite > 0)){

				/** No output channel, so only drop the consumed data */
				if(secondaryChannel == null){

					// With no output channel, bytes up to toWrite are only dropped. Compact keeps
					// the unparsed tail at the buffer start.
					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Flushing input stream");
					}
					/** Correctly sets where we are in the buffer. */
					buffer.position(toWrite);

					/** Check how much more data needs to be compacted. */
					if(buffer.remaining() > 0){

						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "Buffer has ("+ buffer.remaining() + ") remaining, so compact.");
						}

						/** Compact saves the existing data, i.e the chunk that didn't get completely
						 * proxied, offsetting where in the buffer we'll store the next data.
						 */
						buffer.compact();
					}else{
						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "Buffer needs to be flushed completely, so clear.");
						}

						buffer.clear();
					}

					bytesWritten+=toWrite;

					// After compact or clear, offset 0 is the first unconsumed byte, so toWrite
					// restarts at 0.
					toWrite=0;

					/** Finished once the final chunk was consumed, else keep looping. */
					if(response.isSealed()){
						finished = true;
						break;
					}
				}else{

					/** Start from the beginning of the buffer; the limit marks the end of the stored data. */
					buffer.position(0);

					/** Keep the amount of stored data, so the limit can be restored after writing. */
					int storedRemaining = buffer.remaining();


					/** Prepare buffer limit for data */
					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Stored Remaining("+storedRemaining+"), toWrite ("+toWrite+")");
					}
					
					if(storedRemaining > toWrite){
						// The limit hides bytes past toWrite, so an unparsed size line or partial
						// chunk is never sent. Example: 100 stored with toWrite 60 sends at most
						// 60.
						buffer.limit(toWrite);
					}

					if(writeStalls > owner.getMaxSimultaneousRegisters()){
						// STATUS_OK counts consecutive zero-byte writes. Past the version value,
						// the transfer aborts.
						throw new IOException("ERROR: too many sequential write registers.");
					}

					/** Write as much as possible of the data that may be written; any
					 * partial chunk after it stays in the buffer.
					 */
					int wrote = secondaryChannel.write(buffer);

					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "Wrote ("+wrote+") from ("+toWrite+") needing to write. Raw Bytes?" + secondaryChannel.getLastWritten());
					}

					/** reset limit */
					buffer.limit(storedRemaining);

					/**
					 * If position and limit are the same, everything was written: clear entire buffer.
					 * 
					 * In other cases we compact the content, so that the offset is saved for the next write.
					 */
					if(buffer.position() != buffer.limit() ){
						// Compact moves the unwritten bytes to offset 0. toWrite is lowered by the
						// amount written below, so it still points at the same byte.
						buffer.compact();
					}else{
						/**sets pos->0,limit->capacity */
						buffer.clear();
					}

					/** data can't be written without a register */
					if(wrote==0){

						if(buffer.limit() == buffer.capacity()){
							// Waits for the channel to become writable. The method returns not
							// finished.
							ConnectionStats.getContext().setPending(secondaryKey, secondaryChannel.getChannel(), SelectionKey.OP_WRITE);

							/** Nothing written yet with this context. */
							if(secondaryChannel.getLastWritten()==0){
								writeStalls++;
							}

							break;
						}else{
							continue;
						}


					}else{

						/** We wrote data, clear the count to not mark false positive */
						secondaryKey.markWritten();
						/** reset zero writes */
						writeStalls=0;

						bytesWritten+=wrote;
						// This keeps toWrite aligned with the compacted buffer. For example,
						// toWrite 60 with 25 written leaves 35.
						toWrite-=wrote;

						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "After writing, toWrite is ("+toWrite+")");
						}

						/** Are there any pending handshaking SSL messages that need to be handled. Try to handle it now. */
						if(secondaryChannel.getChannelInterest()!=0){

							if(logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(LOG_TAG, methodName, "Consumed ("+wrote+"), but still need to handle ssl handshaking. " + secondaryChannel.getChannelInterest());
							}

							// A nonzero result means channel work is still pending. The loop is
							// left and the handler waits for the write key.
							int overFlow = secondaryChannel.handleChannelInterest(0);

							if(logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(LOG_TAG, methodName, "Handled Channel Op. Returned: " + overFlow);
							}

							/**
							 * More io is pending, so register for write and leave the loop.
							 */
							if(overFlow != 0){
								ConnectionStats.getContext().setPending(secondaryKey, secondaryChannel.getChannel(), SelectionKey.OP_WRITE);
								break;
							}
						}

						/**
						 * We have written out the amount of data required, escape loop. And we have finished
						 * the header too, so we got all of the content.
						 */
						if((toWrite == 0) && response.isSealed()){
							finished = true;
							break;								
						}
					}
				}
			}else{

				/**
				 * Nothing to write: if no more data is needed either, the encoding is broken.
				 * Otherwise read more of it in the loop.
				 */
				if(!readPending){
					// Nothing to write and no read pending means the loop would spin without
					// progress, so the stream is rejected.
					throw new IOException("Chunked Encoding ERROR: toWrite(" + toWrite + ") and do not need more data. Last chunk size? " + chunkSize + ". Header complete?"+response.isSealed() + ". Url?"+ response.getFirstHeaderLine());
				}
			}

		}

		return finished;

	}

	
	/**
	 * Parses the next chunk size line, starting at the buffer's current position.
	 * 
	 * Chunks are formatted follows:
	 * 
	 * HEX1\r\n DATA \r\n example: a\r\n e0123456789\r\n
	 * 
	 * Returns -1 if no complete size line was found, or if a size of 0 is not
	 * followed by the extra newline.
	 *
	 * @param buffer - input chunk information
	 * @return chunk size, or -1
	 * @throws IOException if the size cannot be converted
	 */

	public final int getChunkSize(ByteBuffer buffer) throws IOException {
		String methodName="getChunkSize";

		int size = -1;
		// Only bytes from position to limit are scanned. The position ends just past the last byte
		// examined.
		int val = (buffer.limit() - buffer.position());

		/** Data for the count */
		StringBuffer data = new StringBuffer();

		/** Encountered some hex digit */
		boolean hexSeen = false;

		/** Size digits have ended, later chars on the line are not part of the size */
		boolean extSeen = false;
		
		/** for chunk size 0, we will have 2 newlines, 1 for end of 
		 * the chunk size, and another for the end of the empty chunk. */
		boolean nlFound = false;

		// Characters that are not hex digits are skipped. A leading CRLF before the digits, and a
		// CR before the line's LF, do not end the line. An LF ends it only after at least one hex
		// digit.
		for (int x = 0; x < val; x++) {

			char c = (char) buffer.get();

			if(logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(LOG_TAG, methodName, "NOW CHECKING("+c+") against("+HEX_DIGITS+") index is ("+HEX_DIGITS.indexOf(c)+")");
			}
			/**
			 * Valid Hex Chars Take them for processing 0,1...9,a..f,A..F
			 */
			if (HEX_DIGITS.indexOf(c)!=-1 && !extSeen) {

				if(logging.getInstance().pproxyReady()){
					logging.getInstance().pproxy(LOG_TAG, methodName, "HEX CHAR ("+(c + 0x0)+")");
				}
				
				hexSeen = true;
				// Digits accumulate as text. For example, "1A" parses to 26.
				data.append(c);
			}else {
				/**
				 * If we've already seen some hex chars, and we read the newline,
				 * we are ready to parse.
				 */
				if (c == '\n' && hexSeen) {

					if(logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(LOG_TAG, methodName, "NEWLINE CHAR ("+(c + 0x0)+")");
					}
					
					/** 
					 * This extra logic is for chunked encoding, where after size
					 * 0 you have two newline characters \r\n\r\n. If this happens
					 * consume and ignore second newline...
					 */
					if(size == 0){
						
						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "GOT FINAL EXTRA NEWLINE DONE!");
						}
						
						
						/**Finished reading final 0 chunk + newline */
						nlFound = true;
						// The second LF after a size of 0 ends the final chunk, so "0\r\n\r\n"
						// returns 0.
						break;
					}
					
					/** We found a non hex char getting the chunk size */
					size = IntParser.parse(-1, data.toString(), 16, true);

					// A negative result from the parser is treated as a failed conversion.
					if (size < 0) {

						throw new IOException("ERROR: Could not convert chunk size from (" + data.toString() + ")");
					}
					
					/** 
					 * For empty chunk, need to check for an additional newline. If doesn't match here, it will get caught
					 * below in the final logic to check for the second newline
					 */
					if(size==0){

						if(logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(LOG_TAG, methodName, "CHUNK SIZE IS 0. LOOK FOR EXTRA NEWLINE!");
						}
						
						// A size of 0 keeps scanning for the second LF instead of returning.
						continue;
					}
					
					/** we got a good chunk! */
					break;
				}

				extSeen = hexSeen;

				if(logging.getInstance().pproxyReady()){
					logging.getInstance().pproxy(LOG_TAG, methodName, "OTHER CHAR ("+(c + 0x0)+")");
				}
			}
		}

		/**
		 * Size 0 means that we hit the end chunk, this requires 2 newline characters (\r\n\r\n)
		 * If we got an empty chunk size,  but didn't find the second extra newline, return -1.
		 */
		if((size==0) && !nlFound){

			if(logging.getInstance().pdebugReady()){
				logging.getInstance().pdebug(LOG_TAG, methodName, "Chunked Encoding missing last newline FIX!.");
			}

			// "0\r\n" alone returns -1, so the caller waits for more data. A terminal 0 is
			// reported only once its closing line has arrived.
			size=-1;
		}

		return size;
	}




}
