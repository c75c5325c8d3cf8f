/*
 * Relays a stream of unknown length from the primary channel to the secondary channel, through the
 * shared buffer, until the primary closes. transferBody loops reading and writing while counting
 * bytesReceived and bytesWritten. needToWrite is true while those counts differ, and needToRead
 * always reports an unknown length. A false return means readiness was registered with
 * ConnectionStats and the caller must call again. A true return means the header was sealed.
 * isCancelled sets aborted and reports whether a transfer is running; stateLock makes that check
 * atomic with the decision to pause.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.concurrent.locks.ReentrantLock;

import wc.utils.logging.logging;

public class SecureContentHandler extends ProxyContentHandler {
	private static final String TAG = "proxyContentSecureHandler";
	private long bytesReceived = 0;
	private long bytesWritten = 0;
	/**
	 * Cleared once a read ends; from then on the loop only writes out what is still buffered.
	 */
	private boolean readOpen = true;
	/**
	 * True while transferBody runs. It is cleared under stateLock just before the method pauses
	 * for read readiness.
	 */
	private volatile boolean finishing = false;
	/**
	 * Set by isCancelled. The next read is then handled as end of stream, and a pending pause
	 * finishes instead of waiting.
	 */
	private volatile boolean aborted = false;
	private final ReentrantLock stateLock = new ReentrantLock();
	
	public SecureContentHandler(int bufferSize, HttpHeader httpMessage) {
		final String methodName = TAG;
		buffer = ByteBuffer.allocate(bufferSize);
		this.response = httpMessage;
		bytesReceived = 0;
		bytesWritten = 0;
		readOpen = true;
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, TAG, "Created new  Content Secure Handler for w/ buffer ("+bufferSize+")");
		}
	}

	@Override
	public void appendData(ByteBuffer input) {
		final String methodName = "appendData";
		// A position of zero is taken to mean input is already in drain mode, so it is not flipped
		// again.
		if(input.position() != 0) {
			input.flip();
		}

			int maxBytes = input.remaining();
			// Counting these bytes as received makes needToWrite send them with the rest of the
			// stream.
			bytesReceived += maxBytes;
			if(buffer.remaining() < input.remaining()) {
				growBuffer(buffer.position()+input.remaining());
			}
			buffer.put(input);
			input.clear();
		return;
	}
	
	@Override
	public boolean transferBody() throws IOException {
		final String methodName = "transferBody";
		// a protocol body is generated (Content-Length is included as a derived header)
		int readCount = -1;
		int writeCount = -1;
		boolean retval = false;
		finishing = true;
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, methodName, "Transferring from ("+primaryChannel.getChannel().toString()+") to ("+secondaryChannel.getChannel().toString()+")");
		}
		while(true) {
			if(readOpen) {
				// A missing owner, too many stalled reads, or an abort are all handled as end of
				// stream.
				if (owner == null || (readStalls > owner.getMaxSimultaneousRegisters()) || aborted) {
					readCount = -1;
				} else {
					try {
						readCount = primaryChannel.read(buffer);
					} catch (IOException e) {
						if(logging.getInstance().pproxyReady()) {
							logging.getInstance().perr(TAG, methodName, "ERROR: Handled IOException("+e+")");
						}
						readCount = -1;
					}
				}
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Read ("+readCount+") added to ("+bytesReceived+"). Raw Bytes?"+primaryChannel.getLastRead());
				}
				// The Content-Length covers every byte received, including those passed in through
				// appendData.
				if(readCount == -1 ) {
					readOpen = false;
					response.setHeader("Content-Length", ""+bytesReceived);
					response.seal();
					if(!this.needToWrite()) {
						retval = true;
						return retval;
					}
				} else if ((readCount == 0) && !this.needToWrite()) {
					// Holding the lock means isCancelled cannot set aborted between this check and
					// the clearing of finishing. Either the abort is seen here and the transfer
					// ends, or isCancelled afterwards sees finishing as false.
					stateLock.lock();
                    try {
                        if (aborted) {
                            response.setHeader("Content-Length", ""+bytesReceived);
                            response.seal();
                            retval = true;
                            return retval;
                        }
                        finishing = false;
                            ConnectionStats.getContext().setPending(primaryKey, primaryChannel.getChannel(), SelectionKey.OP_READ);
                            // readStalls only grows when the channel's raw read was also zero.
                            if (primaryChannel.getLastRead() == 0) {
                                readStalls++;
                            }
							retval = false;
							return retval;
					} finally {
						stateLock.unlock();
					}
				} else {
					/* reset stall count */
					readStalls = 0;
					bytesReceived += readCount;
				}
			} else {
				// After the read side has closed, the transfer finishes as soon as the buffer is
				// drained.
				if(!this.needToWrite()) {
					response.setHeader("Content-Length", ""+bytesReceived);
					response.seal();
					retval = true;
					return retval;
				}
			}
			if(this.needToWrite()) {
				buffer.flip();

				// Without an owner no write stall cap applies.
				if (owner != null && writeStalls > owner.getMaxSimultaneousRegisters()) {
					String errorMessage = String.format("ERROR: too many sequential write registers(%d). Connection %s. BW(%d)/BR(%d)", writeStalls, secondaryChannel.getChannel().toString(), bytesWritten, bytesReceived);
					logging.getInstance().eventError("system", "proxy", errorMessage);
					throw new IOException(errorMessage);
				}
				try {
					writeCount = secondaryChannel.write(buffer);
				} catch (IOException e) {
					if(logging.getInstance().pproxyReady()) {
						logging.getInstance().perr(TAG, methodName, "ERROR: Handled Writing IOException("+e+")");
					}
					response.setHeader("Content-Length", ""+bytesReceived);
					response.seal();
					retval = true;
					return retval;
				}
				if(logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(TAG, methodName, "Wrote ("+writeCount+") added to ("+bytesWritten+"). Raw Bytes?"+secondaryChannel.getLastWritten());
				}

				// A zero-byte write after the read side closed leaves nothing else to do, so the
				// method waits for write readiness. writeStalls only grows when the raw write
				// count was also zero.
				if (writeCount == 0 && !readOpen) {
					buffer.compact();
						ConnectionStats.getContext().setPending(secondaryKey, secondaryChannel.getChannel(), SelectionKey.OP_WRITE);
						if (secondaryChannel.getLastWritten() == 0) {
							writeStalls++;
						}
					retval = false;
					return retval;
				} else {
					// Without this pause the loop would repeat at once with nothing moved on
					// either side.
					if (readCount == 0 && writeCount == 0) {
						// the connection is still open, so slow down to allow data to be passed through the ssl connection
						if(logging.getInstance().pdebugReady()) {
							logging.getInstance().pdebug(TAG, methodName, "Slow down secure traffic to allow data to pass through.");
						}
						SystemUtils.sleepQuietly(20);
					}
					secondaryKey.markWritten();
					/* reset stall count */
					writeStalls = 0;
					bytesWritten += writeCount;
					if(this.needToWrite()) {
						buffer.compact();
					} else {
						buffer.clear();
						// The read side is closed and everything is written, so the transfer is
						// complete.
						if (!readOpen) {
							response.seal();
							retval = true;
							return retval;
						}
					}
				}
			}
		}
	}

	@Override
	public long needToRead() {
		final String methodName = "needToRead";
		// the length of secure content is unknown
		return -1;
	}

	@Override
	public boolean needToWrite() {
		final String methodName = "needToWrite";
		// byteCount is not subtracted here, so bytes from putData are not part of this comparison.
		boolean needToWrite = (bytesReceived != bytesWritten);
		if(logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(TAG, methodName, "(BR/BW) -> ("+bytesReceived+"/"+bytesWritten+"). Need to write("+needToWrite+")");
		}
		return needToWrite;
	}

    @Override
    public boolean isCancelled() {
        // Calling this aborts the transfer as a side effect. It returns true while transferBody is
        // running and will act on the abort itself, and false when the transfer is paused or never
        // started.
        stateLock.lock();
        try {
            aborted = true;
            return finishing;
        } finally {
            stateLock.unlock();
        }
    }
}
