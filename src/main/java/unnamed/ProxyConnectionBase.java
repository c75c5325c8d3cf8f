/*
 * Shared engine for one side of a proxied HTTP exchange, paired through opposing with the handler
 * for the other side. A worker calls run after readiness is reported, and run dispatches on
 * readyOps to connect, read or write handling, or hands the event to opposing when the value is
 * negative. handleRead gathers bytes in headerBytes until extractHttpHeader finds a header
 * terminator, then subclasses take over through handleNewHeader. Afterwards handleWrite forwards
 * bodies through a content handler and flushes pendingBuffer with writeToChannel. When a channel
 * cannot make progress, the code never blocks; it re-registers the connection for the needed
 * operation through the ConnectionStats context.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;

import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.utils.logging.logging;

//=====================================================================================================================
public abstract class ProxyConnectionBase implements ConnectionRequest {

	//-----------------------------------------------------------------------------------------------------------------
	private static final String logSource = "proxyRunnable";

	private final String sourceName;

	//-----------------------------------------------------------------------------------------------------------------
	// State
	public ConnectionManager selectorManager;

	public ProxyEndpoint endpoint;
	public ProxyChannelWrapper channelWrapper;

	/**
	 * Set by the caller before run. A negative value is not handled on this side: run passes its
	 * absolute value to opposing as both interest and ready ops.
	 */
	public int readyOps;
	/**
	 * The operation this side last asked for. run sets it to 0 whenever it acts on an event.
	 * isReadInterest and isWriteInterest compare it to a single bit by equality, so a combined
	 * value such as 5 matches neither.
	 */
	private int interestOps;

	/**
	 * Null while a header is still being assembled. handleRead uses this to choose between header
	 * parsing and forwarding through handleWrite, and reset sets it back to null.
	 */
	public HttpHeader currentMessage;
	public StringBuffer headerBuffer;
	/**
	 * Holds the raw header bytes gathered so far, from index 0 up to headerScanOffset. It starts
	 * at 8192 bytes and only grows in extractHttpHeader; reset does not reallocate it.
	 */
	public byte[] headerBytes;
	/**
	 * Allocated once with defaultBufferSize, so changing defaultBufferSize later affects only
	 * connections built afterwards.
	 */
	public ByteBuffer readBuffer;
	/**
	 * Bytes queued for this side's channel. handleWrite flips the buffer only when its position is
	 * non-zero, so a freshly wrapped array is written as is.
	 */
	public ByteBuffer pendingBuffer;
	private long connectionId;
	/**
	 * The handler for the other end of the same exchange. run, handleWrite and isExpired read its
	 * fields in several branches, so setOpposing must be called before those paths run.
	 */
	public ProxyConnectionBase opposing;
	public ProxyContentHandler contentHandler;
	public ConnectionInfo requestFilter;
	public RequestTiming context;
	public SessionData authInfo = null;
	public String clientAddress = "-";
	/**
	 * Counts consecutive zero-byte reads in which channelWrapper.getLastRead() was also 0. Once it
	 * exceeds selectorManager.getMaxSimultaneousRegisters(), handleRead treats the next read as a
	 * close (-2). Any successful read resets it to 0.
	 */
	public int readStalls = 0;
	/**
	 * The write-side counterpart of readStalls. Exceeding the same limit makes writeToChannel
	 * throw an IOException before it attempts another write.
	 */
	public int writeStalls = 0;
	/**
	 * Stays 0 until the first run or setInterestOps, and isExpired treats 0 as "not yet used"
	 * rather than idle. Other threads read this value through isExpired.
	 */
	private long lastActivityTime;
	public boolean wroteData;
	public boolean finished;
	public boolean idle;

	public ConnectionCounter counters;

	/**
	 * Checked on opposing by handleWrite. While true, a site-side write cycle stops after readNext
	 * and waits.
	 */
	public boolean waitingForConnection = false;
	/**
	 * Set when a pendingBuffer write completes but the wrapper still reports a channel interest.
	 * The next handleWrite with a pending buffer then discards the buffer and calls handleFinish
	 * instead of writing again.
	 */
	public boolean httpsRequestDone = false;
	/**
	 * Number of header bytes already copied into headerBytes. A value of 0 means no partial
	 * header, which is what makes handleRead call handleInitialRead for a new message.
	 */
	public int headerScanOffset;

	/**
	 * run installs this object through ConnectionStats.setContext before any processing, so every
	 * ConnectionStats.getContext().setPending call made during that run goes through this
	 * connection's registrator.
	 */
	public DelayedSelectorRegistrator selectorContext = null;
	/**
	 * handleWrite completes this future when a secure content handler finishes a body. Nothing in
	 * this class assigns it, so it must be set before a SecureContentHandler reaches that point.
	 */
	public CompletableFuture<Void> completion;

	//-----------------------------------------------------------------------------------------------------------------
	public abstract HttpHeader createRequest();
	public abstract void handleNewHeader() throws Exception;
	public abstract void handleConnect() throws Exception;
	public abstract ProxyConnectionBase createServerHandler();
	public abstract void handleFinish() throws Exception;
	public abstract void readNext() throws Exception;
	public abstract void handleInitialRead();
	public abstract void sendHttpMessage(HttpHeader message) throws Exception;
	public abstract void handleInitiateProxy() throws Exception;
	public abstract boolean hasPendingBuffer();
	public abstract void setPendingBuffer(ByteBuffer buffer);
	
	//-----------------------------------------------------------------------------------------------------------------
	static final private List<String> headerDelimiters = new ArrayList<String>();
	/**
	 * Byte forms of the delimiters, built once at class load. extractHttpHeader searches for each
	 * one and uses whichever starts earliest.
	 */
	static final private List<byte[]> headerDelimiterBytes;
	static {
		// These delimiters begin with different byte pairs (LF LF, CR CR, CR LF), so no two can
		// start at the same index. As a result, the index-keyed map in extractHttpHeader never
		// overwrites an entry.
		headerDelimiters.add("\n\n");
		headerDelimiters.add("\r\r\n\r\r\n");
		headerDelimiters.add("\r\n\r\n");

		headerDelimiterBytes = new ArrayList<byte[]>();
		for (String delim :headerDelimiters) {
			headerDelimiterBytes.add(delim.getBytes());
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static int defaultBufferSize = 1024;
	/**
	 * Read once at class load from the bufferSize configuration parameter, with 2048 passed as the
	 * fallback. createContentHandler sizes every handler with it, and setBufferSize replaces it
	 * for all handlers created later.
	 */
	public static int bufferSize = IntParser.parseOrDefault(
			2048, proxyConfiguration.getInstance().getParameter("bufferSize"));

	//-----------------------------------------------------------------------------------------------------------------
	public ProxyConnectionBase(ConnectionManager selectorManager, String sourceName) {
		final String ident = "constructor";

		this.interestOps = 0;
		this.readyOps = 0;

		this.selectorManager = selectorManager;
		this.wroteData = false;
		this.finished = false;
		this.opposing = null;
		this.channelWrapper = null;
		this.contentHandler = null;
		this.currentMessage = null;
		this.headerBuffer = new StringBuffer();
		// The initial header capacity. extractHttpHeader at least doubles it when a header
		// outgrows it.
		this.headerBytes = new byte[8192];
		this.headerScanOffset = 0;
		// Small read chunk. Headers longer than this are gathered over several reads into
		// headerBytes.
		this.readBuffer = ByteBuffer.allocate(defaultBufferSize);

		// With lastActivityTime at 0, isExpired never removes a connection that has not yet been
		// run.
		this.lastActivityTime = 0;
		this.idle = true;

		this.counters = ConnectionCounter.getInstance();
		// Built over the same selector manager, so any re-registration requested during run
		// targets that manager.
		this.selectorContext = new DelayedSelectorRegistrator(this.selectorManager);

		this.sourceName = sourceName;
	}

	@Override
	public void run() {
		final String ident = "run";

		String socketType = "N/A";

		// Refreshing the timestamp first lets a concurrent isExpired see the connection as active
		// while this event is processed.
		updateLastActivity();

		// Must come before any setPending call below, which fetches the context back through
		// ConnectionStats.getContext().
		ConnectionStats.setContext(this.selectorContext);

		// If socket still open
		if (channelWrapper != null && channelWrapper.isOpen()) {
			try {
				// For a site-side handler the local port is taken from opposing's socket, so the
				// port recorded always comes from the browser side's socket.
				if (this instanceof SiteConnection) {
					socketType = "Site";

					ConnectionStats.setLocalPortFromSocket(opposing.channelWrapper.getSocket());
				} else {
					socketType = "Browser";

					ConnectionStats.setLocalPortFromSocket(channelWrapper.getSocket());
				}


				// Resolved only once, while it still holds the "-" placeholder. The browser side
				// uses its socket's peer address, and the site side copies the value from
				// opposing.
				if (this.clientAddress.equals("-")){
					if (!socketType.equals("Site")){
						this.clientAddress = channelWrapper.getSocket().getInetAddress().getHostAddress();
					}
					else {
						this.clientAddress = opposing.getClientAddress();
					}
				}

				ConnectionStats.setLoggingInfo(this.clientAddress);

				int channelOps = this.getChannelInterestOps();

				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(logSource, ident, connectionId + ":Starting (" + socketType +
							"), readyOps (" + readyOps + "), interestOps (" + interestOps + "), channelInterestOps (" + channelOps + ")");
				}

				// A local copy, so that replacing the ready value after a channel-level step does
				// not change the readyOps field.
				int readyOps = this.readyOps;

				int next = 0;

				// A non-zero channel interest means the wrapper has its own pending operation.
				// handleChannelInterest returns a non-zero value when it needs another selector
				// event, and 0 when the application step can continue.
				if (channelOps != 0){
					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, connectionId+":Handeling of channel op ("+channelOps+").");
					}

					next = this.getChannelWrapper().handleChannelInterest(readyOps);

					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, connectionId+":Handeled channel op ("+channelOps+"). Returned ("+next+").");
					}

					if (next == 0) {
						if (logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(logSource, ident, connectionId + ":Switching ready ops from(" +
									readyOps + ") to (" + this.getChannelWrapper().getReadTimeout() + ") to continue processing request.");
						}

						// Once the channel step is done, the value from getReadTimeout becomes the
						// application ready operation. For example, if it returns OP_WRITE (4),
						// the write branch below runs; if it returns 0, OP_READ is used.
						readyOps = this.getChannelWrapper().getReadTimeout();

						// Should never happen, but if we get a 0 readyOp
						if (readyOps == 0){
							if (logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(logSource, ident, connectionId+"Handled channel op, but have no app op!");
							}
							// Default to READ
							readyOps = SelectionKey.OP_READ;
						}

						// Clear timeout
						this.getChannelWrapper().setReadTimeout(0);

						// Set interest ops
						if (readyOps > 0) {
							if (logging.getInstance().pproxyReady()) {
								logging.getInstance().pproxy(logSource, ident, connectionId + "Switching interestOps from (" +
										interestOps + ") to (" + readyOps + ") before continuing.");
							}

							// Records the resumed operation as the current interest, so
							// isReadInterest and isWriteInterest agree with the branch about to
							// run.
							interestOps = readyOps;
						}
					}
				}

				// The wrapper still needs a selector event, so the connection is registered using
				// the wrapper's getReadTimeout value and no application handling happens on this
				// call.
				if (next != 0) {
					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, "Register for channel op ("+next+")");
					}

					// Reset interest, since we are registering
					interestOps = 0;

					ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), this.getChannelWrapper().getReadTimeout());

				}  else if (readyOps < 0) {
					// A negative ready value addresses the other side. For example, -4 makes
					// opposing run at once on this thread with interest and ready ops both set to
					// 4.
					int currentOp = Math.abs(readyOps);

					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, "Opposing is ready for ("+currentOp+")");
					}

					// Reset interest, since we are asking opposing to take action
					interestOps = 0;

					// Going through setInterestOps also refreshes opposing's activity time before
					// it runs.
					opposing.setInterestOps(currentOp);
					opposing.setReadyOps(currentOp);
					opposing.run();
				} else if ((readyOps & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT) {
					// The bits are tested in a fixed priority: connect, then write, then read. A
					// value with several bits set is handled by the first matching branch only,
					// except for the read-plus-write case below.
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, connectionId + ":<Connectable>");
					}

					// Reset interest, since we are processing connection
					interestOps = 0;

					// Finish connect
					handleConnect();
				} else if ((readyOps & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, connectionId + ":<Writable>");
					}

					// This side is writable but wants to read, so the write readiness belongs to
					// opposing's pending output. opposing is queued on the thread pool with
					// OP_WRITE while this thread deals with reading.
					if (this.isReadInterest()) {
						// Reset interest, since we are handling write
						interestOps = 0;

						if (logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(logSource, ident, connectionId + ":Socket is writeable, but I am interested in reading. Opposing must be waiting for write (" +opposing.isWriteInterest()+")");
						}

						opposing.setReadyOps(SelectionKey.OP_WRITE);
						proxyThreads.getInstance().threadPoolGet().getExecutor().execute(opposing);

						// For example, readyOps 5 (READ and WRITE) reads straight away. A
						// write-only event re-registers this side for OP_READ instead.
						if ((readyOps & SelectionKey.OP_READ) == SelectionKey.OP_READ){
							if (logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(logSource, ident, connectionId+":*********************** SECURE CONNECTION W/ 2 OPS READY!!!!!!");
							}

							// Read more
							handleRead();
						} else {
							ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_READ);
						}

					} else {
						// Reset interest, since we are handling write.
						interestOps = 0;

						// Write more
						opposing.handleWrite();
					}
				} else if ((readyOps & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
					// Read Only
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, connectionId + ":<Readable>");
					}

					// Reset interest, since we are handling read
					interestOps = 0;

					// Read more
					handleRead();
				} else {
					// Reached when readyOps is 0 or carries only bits other than 1, 4 and 8, for
					// example OP_ACCEPT (16). The connection is closed rather than re-registered.
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, connectionId + ":ERROR: SelectionKey has invalid ready state." +
								"(" + readyOps + "," + interestOps + "). R/W/C (1/4/8)");
					}
					logging.getInstance().caterror(logSource, ident, connectionId + ":ERROR: SelectionKey has invalid ready state." +
							"(" + readyOps + "," + interestOps + "). R/W/C (1/4/8)");

					// interestOps still holds its value from before this call, because no branch
					// above reset it.
					onClose(new InterestKeyCloseReason(interestOps, readyOps));
				}
			} catch (Throwable ex) {
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().perr(logSource, ident, "FATAL_ERROR:" + connectionId + ": While processing connection type(" + socketType + ").(" + ex.toString() + ")");
				}

				// Dump callstack
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().perrStackTrace(logSource, ident, ex);
				}

				// Extra error logging for uncaught exceptions is enabled only by this system
				// property, which defaults to false.
				if ( Boolean.valueOf(System.getProperty("wc.proxy.logging.caterror.uncaught.enable","false"))) {
					logging.getInstance().caterror(logSource, ident, connectionId + ":" + "FATAL_ERROR: Uncaught exception. " + ex);
					logging.getInstance().catStackTrace(logSource, ident, ex);
				}

				// Every Throwable from the dispatch ends here. The base onClose does nothing, so
				// what happens to the connection is up to the subclass.
				onClose(new ExceptionCloseReason(ex));
			}

			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, connectionId + ":Stopping (" + socketType + ")");
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void handleRead() throws Exception {
		// Reads until a complete header is parsed and passes it to handleNewHeader. A read of zero
		// bytes re-registers for OP_READ and returns, and a negative read closes the connection.
		// Once a header exists, later calls just forward data through handleWrite.
		final String ident = "handleRead:"+connectionId;

		// If a header
		if (currentMessage == null) {

			// handleInitialRead runs only when no partial header is buffered, so it is called once
			// per message rather than once per chunk.
			if (headerScanOffset == 0){
				handleInitialRead();
			}

			boolean headerFound = false;
			int next = 0;
			while (!headerFound) {
				// After too many consecutive empty reads, the code skips the read and acts as if
				// end of stream (-2) had been seen, which leads to the close below.
				if (readStalls > selectorManager.getMaxSimultaneousRegisters()){
					next = -2;
				} else {
					next = channelWrapper.read(readBuffer);
				}

				// If failure, remove
				if (next < 0) {
					// A negative count ends the connection with ClientCloseReason. Nothing already
					// gathered in headerBytes is processed.
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, "Read ("+next+"), need to close the socket channel.");
					}

					onClose(ClientCloseReason.INSTANCE);
					return;
				} else if (next == 0) {
					// Register for read
					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, "Read 0, register for OP_READ. Raw Bytes?"+channelWrapper.getLastRead());
					}

					ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_READ);

					// Stalls are counted only when the wrapper's own last read count was also 0.
					if (channelWrapper.getLastRead() == 0){
						readStalls++;
					}
					return;
				} else {
					// Any successful read clears the stall count, so the limit applies only to
					// consecutive empty reads.
					readStalls = 0;

					// Read from buffer
					readBuffer.flip();

					// Move bytes to header field if we haven't found where the header ends
					try {
						// Returns Y only when a full header found
						headerFound = extractHttpHeader();
					} catch (MalformedURLException ex) {
						// extractHttpHeader assigns currentMessage before it adds lines or calls
						// setSecure, so currentMessage is non-null when this exception arrives.
						// Recovery replaces the Host header with requestFilter's destination
						// hostname and retries setSecure.
						if (logging.getInstance().pproxyReady()){
							logging.getInstance().perr(logSource, ident, "ERROR: Unable to parse Java URL. "+ ex);
						}

						if (logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(logSource, ident, String.format("Attempting to recover hostname.  Previous(%s), New(%s)",
									currentMessage.getHeader("Host"), requestFilter.getDestinationHostname()));
						}

						currentMessage.setHeader("Host", requestFilter.getDestinationHostname());

						try {
							currentMessage.setSecure(channelWrapper instanceof SecureChannel);

							// The failing setSecure call came before extractHttpHeader's own
							// reset, so the offset has to be cleared here for the next message.
							headerScanOffset = 0;
							headerFound = true;
						} catch (MalformedURLException ex2) {
							if (logging.getInstance().pproxyReady()){
								logging.getInstance().perr(logSource, ident, "ERROR: Unable to parse Java URL. "+ ex2);
							}
							// If the second attempt also fails, the message is sent as it stands
							// and no header handling follows.
							sendHttpMessage(currentMessage);
							return;

						}
					}
				}

				// Ignore 100 continue
				if (headerFound && currentMessage instanceof HttpResponse2 && ((HttpResponse2)currentMessage).getStatusCode().equals("100")){

					// We need to read again since the first header was 100 continue
					currentMessage = null;
					// An interim 100 response is dropped and the loop reads again. Any bytes after
					// it stay at the front of readBuffer, because extractHttpHeader compacted them
					// there.
					headerFound = false;
				}
			}

			if (headerFound) {
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(logSource, ident, "Enough data to extract header. Handle new header.");
				}

				// after header read, handle as requested
				handleNewHeader();
			}

		} else {
			// Header already read, forward the remaining data
			handleWrite();
		}
	}

	/**
	 * Works in two phases. First, if the content handler reports the body complete and the message
	 * is sealed, the handler is dropped and the next chunk is requested, or a secure cycle is
	 * signalled as done. Then, with no handler left, opposing's pending work goes first; otherwise
	 * this side's pendingBuffer is flushed and handleFinish runs once it is fully written.
	 */
	public void handleWrite() throws Exception {
		final String ident = "handleWrite:"+connectionId;

		// transferBody returning true while currentMessage is sealed is what this code treats as
		// the body being finished.
		if (contentHandler != null && contentHandler.transferBody() && currentMessage.isSealed()){
			boolean isSecureReadWriteCycle = contentHandler instanceof SecureContentHandler;

			// This will be true if writting to our browser.  false if writting to site
			boolean isProxyToBrowser = this instanceof BrowserConnection;

			if (logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(logSource, ident, "DONE transferring body. Secure? "+isSecureReadWriteCycle +". Browser?"+isProxyToBrowser);
			}

			// Cleared before branching, so the second phase below sees contentHandler as null.
			contentHandler.reset();
			contentHandler = null;

			// A secure cycle ends by completing the completion future and returning, without
			// flushing pendingBuffer.
			if (isSecureReadWriteCycle){
				if (opposing.contentHandler != null){
					if (opposing.contentHandler.isCancelled()){
						if (logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(logSource, ident, String.format("Interrupted opposing content handler while running."));
						}
					} else {
						// opposing is registered with a negative OP_WRITE, the form that run
						// treats as an event meant for the other side. An empty buffer is then
						// written to opposing's channel.
						if (logging.getInstance().pproxyReady()){
							logging.getInstance().pproxy(logSource, ident, String.format("Interrupted opposing content handler, now trigger action with write."));
						}

						// Signal opposing, that data is available, but we don't have to read it
						opposing.selectorManager.register(opposing, opposing.channelWrapper.getChannel(), -SelectionKey.OP_WRITE);
						opposing.channelWrapper.write(ByteBuffer.allocate(0));
					}
				}

				// Notify waiters that the secure cycle is done
				if (logging.getInstance().pproxyReady()){
					logging.getInstance().pproxy(logSource, ident, String.format("Full-filling promise"));
				}

				// Whoever waits on completion is released here, so completion must not be null on
				// this path.
				completion.complete(null);

				return;
			}

			// Normal read/write cycle from site
			if (! hasPendingBuffer()){
				// With nothing pending, the next body chunk is requested. A site-side handler
				// whose opposing is still waiting for a connection stops here.
				readNext();

				if (!isProxyToBrowser && opposing.waitingForConnection){

					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, connectionId+":Server is wating for connection.");
					}

					return;
				}
			}
		}

		// Flow is same for site (after read to cache) and proxy (after read from cache)
		if (contentHandler == null){
			// If opposing has pending write operations or the opposing contentHandler is still active
			if (opposing.pendingBuffer != null || opposing.contentHandler != null){
				// opposing has a pending buffer or an active handler, so this side's pending bytes
				// are dropped and opposing continues its own write.
				pendingBuffer = null;

				opposing.handleWrite();

			} else  if (pendingBuffer != null){
				if (this.httpsRequestDone){
					if (logging.getInstance().pproxyReady()){
						logging.getInstance().pproxy(logSource, ident, connectionId+":HTTPS request finished.");
					}

					// The earlier write already consumed the request, so the buffer is dropped and
					// the exchange is finished without writing again.
					pendingBuffer = null;
					handleFinish();
				} else {

					// Reset buffer to beginning
					if (pendingBuffer.position() != 0) {
						// writeToChannel compacts a partly written buffer, leaving its position at
						// the count of unsent bytes; flipping makes those bytes readable again. A
						// buffer from ByteBuffer.wrap has position 0 and is left as is, since
						// flipping it would set its limit to 0.
						pendingBuffer.flip();
					}

					// A return of 0 means writeToChannel registered for OP_WRITE, and this method
					// runs again when the channel is writable. A positive return means the whole
					// buffer was sent.
					if (writeToChannel(pendingBuffer) > 0){
						// A channel interest that remains after the data was written defers
						// handleFinish until the wrapper's own write completes, and
						// httpsRequestDone marks that state.
						if ( channelWrapper.getChannelInterest() != 0){
							this.httpsRequestDone = true;

							ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_WRITE);
							if (logging.getInstance().pproxyReady()){
								logging.getInstance().pproxy(logSource, ident, connectionId+":HTTPS request consumed, but need to finish writing.");
							}

						} else {

							pendingBuffer = null;
							handleFinish();
						}
					}
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static int indexOfDelimiter(byte[] delim, byte[] array, int len, int offset) {
		// Scanning starts delim.length bytes before offset, so a delimiter split across the
		// previous chunk and the new one is still found. For example, with offset 100 and a 4-byte
		// delimiter, the scan starts at 96. The result is the start index of the first match that
		// begins below len, or -1.
		int idx = offset - delim.length;
		if (idx < 0) {
			idx = 0;
		}
		for (; idx < len; idx++) {
			if (array[idx] == delim[0]) {
				boolean match = true;
				for (int j = 1; j < delim.length; j++) {
					// If array index is beyond search limit or not the delimeter
					if (idx + j >= array.length || delim[j] != array[idx + j]){
						match = false;
						break;
					}
				}
				if (match){
					return idx;
				}
			}
		}
		return -1;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Try to get the header into an HttpRequest object
	public boolean extractHttpHeader() throws IOException {
		// Expects readBuffer to have just been flipped (position 0, limit equal to the bytes
		// read). It appends those bytes to headerBytes at headerScanOffset and looks for the
		// earliest delimiter. Without one, it advances the offset and returns false. With one, it
		// keeps any body bytes in readBuffer, builds currentMessage from the header lines and
		// returns true.
		final String ident = "extractHttpHeader:"+connectionId;

		// variables
		boolean isDone = false;

		// If we have data to process within buffer
		if (readBuffer.hasRemaining()) {
			// We may have fragments of header

			// get cumulative position
			int cumHeaderLen = readBuffer.limit() + headerScanOffset;

			// Growth example with a 1024-byte readBuffer: an offset of 8000 plus a limit of 1024
			// gives 9024, which exceeds 8192. The new size is max(8192 + 1024, 16384) = 16384.
			if (cumHeaderLen > headerBytes.length) {
				// Resize array when needed
				byte[] newHeaderBytes = new byte[Math.max(headerBytes.length + readBuffer.capacity(), 2 * headerBytes.length)];
				// Only the first headerScanOffset bytes hold data, so only those are copied into
				// the larger array.
				System.arraycopy(headerBytes, 0, newHeaderBytes, 0, headerScanOffset);
				headerBytes = newHeaderBytes;
			}

			// Append next array to headerBytes
			System.arraycopy(readBuffer.array(), 0, headerBytes, headerScanOffset, readBuffer.limit());

			// Find available delims
			HashMap<Integer, byte[]> headerDelimiterMap = new HashMap<Integer, byte[]>(headerDelimiters.size() * 2);

			// Find earliest delim
			int headerDelimiterIndex = Integer.MAX_VALUE;

			// Every delimiter is tried, and each search starts just before the new chunk. Earlier
			// chunks were already scanned without a match.
			for (byte[] delim : headerDelimiterBytes) {
				int next = indexOfDelimiter(delim, headerBytes, cumHeaderLen, headerScanOffset);

				// Save all valid
				if (next != -1) {
					headerDelimiterMap.put(next, delim);

					// Set headerDelimiterIndex
					headerDelimiterIndex = Math.min(headerDelimiterIndex, next);
				}
			}

			// If not found
			if (headerDelimiterIndex == Integer.MAX_VALUE) {
				// No terminator yet, so the whole chunk now lives in headerBytes and the next read
				// continues from cumHeaderLen.
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(logSource, ident, "<"+getConnectionId()+": Header not found in ("+readBuffer.limit()+"). Cummulative buffer size ("+cumHeaderLen+")");
				}

				// Note position
				headerScanOffset = cumHeaderLen;

				// Clear the buffer, since all of it has been copied earlier
				readBuffer.clear();
			} else {
				// Get the appropriate delim
				byte[] delim = headerDelimiterMap.get(headerDelimiterIndex);

				// Position to begin post data
				int postHeaderPosition = headerDelimiterIndex + delim.length;

				// This is the number of bytes in this chunk that belong to the header. For
				// example, with offset 50 and "\r\n\r\n" found at 60, postHeaderPosition is 64, so
				// the first 14 bytes of the chunk are header bytes.
				int remainingPostData = postHeaderPosition - headerScanOffset;

				// In that example, a limit of 30 leaves 16 body bytes. Setting position to 14 and
				// compacting moves them to the front with position 16; sendMessage later forwards
				// them because the position is non-zero.
				if (remainingPostData < readBuffer.limit()){
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, "<"+getConnectionId()+": Header (" + postHeaderPosition + ") found with delim (" + NtlmUtils.toHexString(delim) + "). Data remaining for POST (" + (readBuffer.limit() - remainingPostData) + ")");
					}

					readBuffer.position(remainingPostData);
					readBuffer.compact();
				} else {
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(logSource, ident, "<"+getConnectionId()+": Header (" + postHeaderPosition + ") found with delim (" + NtlmUtils.toHexString(delim) + "). No data left.");
					}

					// The header ended exactly at the end of the chunk, so nothing is carried over
					// and sendMessage finds position 0.
					readBuffer.clear();
				}

				// The subclass decides the message type. The header, including its delimiter, is
				// decoded as UTF-8 and split on LF; StringTokenizer yields no empty token between
				// consecutive LFs.
				currentMessage = createRequest();
				StringTokenizer tokenizer = new StringTokenizer(new String(headerBytes, 0, postHeaderPosition, "utf-8"), "\n");

				// Add lines to HttpRequest
				while (tokenizer.hasMoreElements()) {
					currentMessage.addLine(StringUtils.removeNewlines(tokenizer.nextToken()));
				}

				// The message is marked secure whenever this side's wrapper is a SecureChannel.
				currentMessage.setSecure(channelWrapper instanceof SecureChannel);
				// Resetting the offset makes the next message start at index 0 and makes
				// handleRead call handleInitialRead again.
				headerScanOffset = 0;

				// Done
				isDone = true;
			}
		}

		return isDone;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public int writeToChannel(ByteBuffer buffer) throws Exception {
		// Writes in a loop until the buffer is empty and returns the total written, clearing the
		// buffer. If the channel accepts nothing, it registers for OP_WRITE, compacts the unsent
		// bytes and returns 0. A negative count, or a buffer that is empty on entry, reaches the
		// final branch and throws IOException.
		final String ident = "writeToChannel";

		// Vars
		int writtenPrior = -1;
		int writtenLast = -1;
		int written = 0;
		// Captured only for the log lines. The result is counted separately in written.
		int writeAmount = buffer.remaining();

		// Main loop
		do {

			// The stall limit is checked before each attempt, so a connection that keeps getting
			// empty writes fails here rather than registering again.
			if (writeStalls > selectorManager.getMaxSimultaneousRegisters()) {
				throw new IOException("ERROR: too many sequential registers");
			}

			writtenLast = channelWrapper.write(buffer);

			// Written successfully
			if (writtenLast > 0) {
				// Marks that this side has produced output and clears the stall count.
				wroteData = true;
				writeStalls = 0;
				written += writtenLast;
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, ident, "<"+getConnectionId()+": WROTE: (" + writtenLast + "/" + written + "/" + writeAmount + ")>");

			} else if (writtenLast == 0 && buffer.hasRemaining()) {
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, ident, "<"+getConnectionId()+": WROTE: OP_WRITE (" + writtenLast + "/" + written + "/" + writeAmount + ")>" + ". Raw Bytes?" + channelWrapper.getLastWritten());

				// Re-registration replaces the write loop. The caller must treat 0 as "try again
				// later", not as an error.
				ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_WRITE);

				// As with reads, a stall counts only when the wrapper's own last write count was
				// also 0.
				if (channelWrapper.getLastWritten() == 0){
					writeStalls++;
				}
				// Moves the unsent bytes to the front and leaves position at their count, which
				// handleWrite relies on when it flips the buffer on the next pass.
				buffer.compact();

				// Returns 0 when registered for later write
				return 0;

				// Something has gone seriously wrong
			} else {
				// A zero-byte write with nothing remaining can only happen when the buffer was
				// empty on entry, because the loop condition stops once it is drained.
				if (logging.getInstance().pproxyReady()) logging.getInstance().perr(logSource, ident, "ERROR:  WROTE (" + writtenLast + "/" + written + "/" + writeAmount + ") bytes. Should be exception.");
				buffer.clear();
				throw new IOException("ERROR: Wrote (" + writtenLast + ") bytes. (" + written + "/" + writeAmount + ")");
			}
		} while (buffer.hasRemaining());

		// Clearing after a full write leaves the buffer empty and ready to be filled again.
		buffer.clear();

		// Returns how many bytes written
		return written;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// The callbacks
	@Override
	public void onClose(CloseReason closeReason) {
	}

	public void onStart() throws Exception {

	}

	// Release resources when no longer needed.
	public void reset(){
		// Restores a connection to its fresh state for the next exchange on the same channel.
		// opposing, channelWrapper, pendingBuffer, the stall counters, lastActivityTime and the
		// size of headerBytes are left unchanged.
		this.waitingForConnection = false;
		this.interestOps = 0;
		this.headerScanOffset = 0;
		this.readBuffer.clear();
		this.headerBuffer = new StringBuffer();
		this.readyOps = 0;
		if (this.contentHandler != null) {
			this.contentHandler.reset();
		}
		this.contentHandler = null;
		this.currentMessage = null;
		this.wroteData = false;
		this.finished = false;
		this.idle = true;
		this.httpsRequestDone = false;


		if (channelWrapper != null){
			// Counters live in the wrapper, which outlives each exchange, so they are cleared here
			// together with the connection state.
			channelWrapper.resetCounters();
		}
	}

	// Read the next message on this side's channel
	public void resumeReading() {
		// Only registers interest in OP_READ. The actual read happens in run when the selector
		// reports the channel readable.
		ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_READ);
	}

	// The connection to the site could not be made
	public void handleConnectFailure() throws Exception {
	}

	//-----------------------------------------------------------------------------------------------------------------
	public ProxyContentHandler createContentHandler(){
		// Requires currentMessage to be set. Chunked bodies get a ChunkedContentHandler. Multipart
		// bodies and all other bodies get a ContentLengthHandler, each using the shared
		// bufferSize.
		final String ident = "getContentHandler";

		ProxyContentHandler contentHandler = null;

		if (currentMessage.isChunked()) {
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, "TRANSFERING CHUNKED ENCODING");
			}

			contentHandler = new ChunkedContentHandler(bufferSize, currentMessage);
		} else if (currentMessage.isMultipart()) {
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, "TRANSFERING MULTIPART BODY");
			}
			contentHandler = new ContentLengthHandler(bufferSize, currentMessage);
		} else {
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, "TRANSFERING CONTENT_LENGTH");
			}
			contentHandler = new ContentLengthHandler(bufferSize, currentMessage);
		}

		// The handler is bound to both sides and to this connection's selector manager.
		contentHandler.init(this, opposing, selectorManager);

		return contentHandler;
	}

	public void sendMessage(HttpHeader message) throws Exception {
		// Uses the default of false, so the message is sent with no status-line change.
		sendMessage(message, false);
	}

	// read from opposing and send back to me
	public void sendMessage(HttpHeader message, boolean noContentLength) throws Exception
	{
		// If currentMessage has a body, a content handler must be in place before the reply is
		// queued. If it has none, the message is sealed so that handleWrite sees it as complete.
		final String ident = "sendMessage";

		// If we have an active message and it has a body.
		if (currentMessage != null){
			if (currentMessage.hasBody()) {
				// if no content handler was started earlier, begin handler from old request
				if (contentHandler == null) {
					// A handler is created only if none exists yet, so one started earlier for the
					// same message is reused.
					contentHandler = createContentHandler();

					// forward any data currently read into readBuffer
					if (readBuffer.position() != 0) {
						// A non-zero position means extractHttpHeader left body bytes after the
						// header in readBuffer, and they are handed to the handler rather than
						// lost.
						contentHandler.appendData(readBuffer);
					}
				}

				// This init runs on every call, including for a reused handler, and passes null
				// where createContentHandler passed opposing.
				contentHandler.init(this, null, selectorManager);
			} else {
				// no body: clear opposing pending buffer and seal the message
				opposing.pendingBuffer = null;
				// Any bytes opposing had queued are discarded, because a message without a body
				// has nothing to forward.
				currentMessage.seal();
			}
		}

		// Log
		if (logging.getInstance().pproxyReady()){
			logging.getInstance().pproxy(logSource, ident, "<FONT COLOR=\"black\">PROXY TO CLIENT:</FONT> (" + message.buildMessage() + ")");
		}

		// ByteBuffer.wrap leaves position at 0, so handleWrite writes these bytes without flipping
		// them.
		this.setPendingBuffer(ByteBuffer.wrap(message.toBytes()));

		if (noContentLength) {
			message.setFirstHeaderLine("HTTP/1.1 403 Forbidden");
		}

		// Execute the write
		this.handleWrite();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// The callbacks
	@Override
	public final void setInterestOps(int interestOps) {
		// Also refreshes the activity time, so a side woken by its opposing in run counts as
		// active for isExpired.
		this.interestOps = interestOps;
		updateLastActivity();
	}

	public final void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	@Override
	public final void setReadyOps(int readyOps) {
		this.readyOps = readyOps;
	}

	@Override
	public final int getReadyOps(){
		return readyOps;
	}

	@Override
	public void setChannelWrapper(ProxyChannelWrapper channelWrapper) {
		this.channelWrapper = channelWrapper;
	}

	public final void setConnectionId(long connectionId) {
		this.connectionId = connectionId;
	}

	public final void updateLastActivity() {
		lastActivityTime = System.currentTimeMillis();
	}

	public final void setOpposing(ProxyConnectionBase opposing) {
		this.opposing = opposing;
	}

	public final void setRequestFilter(ConnectionInfo requestFilter) {
		this.requestFilter = requestFilter;
	}

	public final void setContext(RequestTiming context) {
		this.context = context;
	}

	@Override
	public final void markWritten(){
		wroteData = true;
	}

	public final void markFinished(){
		finished = true;
	}

	public final static void setBufferSize(int _bufferSize) {
		bufferSize = _bufferSize;
	}

	public final static void setDefaultBufferSize(int defaultBufferSize) {
		ProxyConnectionBase.defaultBufferSize = defaultBufferSize;
	}

	public final String getClientAddress() { return clientAddress; }

	//-----------------------------------------------------------------------------------------------------------------
	//  Getters
	@Override
	public final ConnectionInfo getRequestFilter() {
		return requestFilter;
	}

	@Override
	public final RequestTiming getContext() {
		return context;
	}

	@Override
	public final ProxyChannelWrapper getChannelWrapper() {
		return channelWrapper;
	}

	@Override
	public final long getConnectionId() {
		return connectionId;
	}

	public final boolean isWriteInterest(){
		// Compares exactly with OP_WRITE, so a combined interest value is not treated as write
		// interest.
		return (interestOps == SelectionKey.OP_WRITE);
	}

	public final boolean isReadInterest(){
		return (interestOps == SelectionKey.OP_READ);
	}

	//NOTE: This is running from a different thread, there are potential lock or sync issues
	@Override
	public final boolean isExpired(long idleDelta) {
		// A connection with no recorded activity is kept, and one without a channel wrapper is
		// removed. One idle longer than idleDelta is removed unless opposing was active within
		// idleDelta. For example, with idleDelta 60000, this side idle for 90000 and opposing for
		// 10000, it is kept.
		final String ident = "isExpired";

		boolean expired = false;

		if (lastActivityTime <= 0) {
			if (logging.getInstance().pproxyReady()){
				logging.getInstance().pproxy(logSource, ident, "NOT YET USED:"+connectionId+":"+requestFilter.reservedText);
			}
		} else if (channelWrapper == null) {
			// The log line reads requestFilter only when logging is enabled, but the expiry result
			// does not depend on it.
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, "REMOVE:"+connectionId+":("+ElapsedFormatter.formatElapsed(lastActivityTime, System.currentTimeMillis())+"): SOCKET NULL!:"+requestFilter.reservedText);
			}

			expired = true;

		} else if((System.currentTimeMillis() - lastActivityTime) > idleDelta) {
			// Keep if the opposing connection is still active
			if ((opposing != null && opposing.lastActivityTime >0) && (System.currentTimeMillis() - opposing.lastActivityTime) <= idleDelta ){
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(logSource, ident, "KEEP:"+connectionId+":Eventhough expired ("+ElapsedFormatter.formatElapsed(lastActivityTime, System.currentTimeMillis())+"): "+channelWrapper.getChannel().toString()+":"+requestFilter.reservedText+", opposing("+((opposing != null ? (ElapsedFormatter.formatElapsed(opposing.lastActivityTime, System.currentTimeMillis())) : "null??"))+")");
				}
			}
			else {
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(logSource, ident, "REMOVE:"+connectionId+":("+ElapsedFormatter.formatElapsed(lastActivityTime, System.currentTimeMillis())+"): "+channelWrapper.getChannel().toString()+":"+requestFilter.reservedText);
				}

				// Only true moves the caller to remove the connection; the KEEP branches leave
				// expired false.
				expired = true;
			}
		} else {
			// Still running and is active
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(logSource, ident, "KEEP:"+connectionId+":("+ElapsedFormatter.formatElapsed(lastActivityTime, System.currentTimeMillis()) + "): " + channelWrapper.getChannel().toString() + ":"+requestFilter.reservedText);
			}
		}

		return expired;
	}

	@Override
	public final int getInterestOps() {
		return interestOps;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public String getLoggingName() {
		return sourceName;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public int getChannelInterestOps() {
		ProxyChannelWrapper channelWrapper = getChannelWrapper();

		// With no wrapper this returns 0, which makes run skip the channel-level step entirely.
		return channelWrapper != null ? channelWrapper.getChannelInterest() : 0;
	}
}
