/*
 * Handles the site-facing half of a proxied connection, paired with an opposing handler that holds
 * the browser-side request. handleConnect finishes the outbound connect and starts writing,
 * handleNewHeader rewrites the site's response header and decides keep-alive, content handling and
 * content-type blocking before writing toward the browser, and handleFinish prepares reading the
 * next response. Sending, closing and the pending buffer are all forwarded to the opposing
 * handler, so bytes for the browser are queued on its pendingBuffer. createRequest must run before
 * handleNewHeader, which reads siteResponse.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.Set;

import wc.utils.logging.logging;

public final class SiteConnection extends ProxyConnectionBase {
	private static final String proxyServerTag = "proxyServer";
	/**
	 * Created by createRequest and read by handleNewHeader for status code, Content-Type and Via;
	 * null until createRequest runs.
	 */
	private HttpResponse2 siteResponse = null;

	/**
	 * Matched against the opposing request's full URL in handleFinish; a match replaces the
	 * response header with a fresh 200 OK set to close. Shared by every instance.
	 */
	public static final Set<String> modifiedUrls = new HashSet<String>();

	public SiteConnection(ConnectionManager cm, String tag) {
		super(cm, tag);
	}	

	@Override
	public ProxyConnectionBase createServerHandler() {
		final String methodName = "createServerHandler";
		//Should never get here
		if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Server should never create opposing!!!!!");
		// Returning null means no opposing handler is created from this side; only the error is
		// logged.
		return null;
	}

	@Override
	public void handleInitiateProxy() throws Exception {
		final String methodName = "handleInitiateProxy";
		//Should never get here
		if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Server should never initiate proxying!!!!!");
	}
	
	@Override
	public void handleInitialRead() {
		// Only records when processing ended; no data is consumed here.
		context.setProcessEnd(System.currentTimeMillis());
	}

	@Override
	public void handleConnect() throws Exception {
		final String methodName = "handleConnect";
		try {
			// finishConnect returns false while a non-blocking connect is still in progress;
			// OP_CONNECT is then marked pending again and the method returns, leaving the rest for
			// a later call.
			if (!channelWrapper.getChannel().finishConnect()) {
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + getConnectionId() + ": Still Connecting. Re-register OP_CONNECT>");
				ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_CONNECT);
				return;
			}

			context.setConnectEnd(System.currentTimeMillis());

			// The opposing content handler is initialised first, with the roles swapped: opposing
			// as first argument, this as second.
			if (opposing.contentHandler != null)
				opposing.contentHandler.init(opposing, this, selectorManager);

			if (contentHandler != null) {
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + getConnectionId() + ": Connected. Handle Secure or FTP.>");

				contentHandler.init(this, opposing, selectorManager);

				// For a secure content handler, read interest goes to this site channel when
				// inspection is on and to the browser channel otherwise; the first write likewise
				// starts from the opposing side when inspecting and from this side otherwise.
				if (contentHandler instanceof SecureContentHandler) {
					if (ConnectionInfo.config.isInspectEnabled()) {
						selectorManager.register(this, channelWrapper.getChannel(), SelectionKey.OP_READ);
					} else {
						selectorManager.register(opposing, opposing.channelWrapper.getChannel(), SelectionKey.OP_READ);
					}
				}

				if (ConnectionInfo.config.isInspectEnabled()) {
					opposing.handleWrite();
				} else {
					handleWrite();
				}
			} else if (!(channelWrapper instanceof SecureChannel)) { //The channel is connected. Handle write.
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + getConnectionId() + ": Connected. Handle Write.>");
				opposing.handleWrite();
			} else { //The channel is connected *securely*. Handle write.
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + getConnectionId() + ": Connected. Handle Secure Write.>");

				// A result of 0 lets the browser side start writing; any other value leaves the
				// secure exchange unfinished, so the channel is marked pending with -1 instead of
				// an operation flag.
				int res = channelWrapper.handleChannelInterest(0);
				if (res == 0) {
					opposing.handleWrite();
				} else { //Can't start the write
					if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Secure communication not done(" + res + "). Registering opposing! (-1)");
					ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), -1);
				}
			}
		} catch (IOException e) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Could not connect to site.(" + e + ")");
			if (logging.getInstance().pproxyReady()) logging.getInstance().perrStackTrace(proxyServerTag, methodName, e);

			// An IOException while connecting is handed to the browser side as a connect failure
			// instead of being rethrown.
			opposing.handleConnectFailure();
		}
	}

	@Override
	public HttpHeader createRequest() {
		// The filter receives the same instance, so both see the same response headers.
		siteResponse = new HttpResponse2();
		requestFilter.setResponse(siteResponse);
		return siteResponse;
	}

	@Override
	public void readNext() throws Exception {
		// Reading the next response is driven by the browser side's finish handling.
		opposing.handleFinish();
	}

	@Override
	public void handleNewHeader() throws Exception {
		final String methodName = "handleNewHeader";

		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "SITE TO PROXY (" + currentMessage.buildMessage() + ")");

		// Read before any header rewrite, so the blocking check sees the site's original
		// Content-Type.
		String contentType = siteResponse.getHeader("Content-Type");

		//For HTTP authentication responses
		if (siteResponse.getStatusCode().equals("401")) {
			// A 401 gets its connection headers replaced: Proxy-Support is advertised and
			// Proxy-Connection forced to Keep-Alive, whatever the site sent.
			currentMessage.removeHeader("Connection");
			currentMessage.removeHeader("Proxy-Connection");
			currentMessage.addHeader("Connection", "Proxy-Support", true);
			currentMessage.addHeader("Proxy-Support", "Session-Based-Authentication", true);
			currentMessage.addHeader("Proxy-Connection", "Keep-Alive", true);
		} else if (currentMessage.isKeepAlive() && !ServiceLocator.getEventStream(requestFilter.getSession()).snapshot().isLimited())
			currentMessage.setProxyConnectionKeepAlive();
		else
			currentMessage.setProxyConnectionClose();

		
		// Via is appended first and then read back, so the blocking check receives the value with
		// this proxy's entry.
		siteResponse.appendVia(siteResponse.getVersionNumber(), getLoggingName());
		String via = siteResponse.getHeader("Via");

		// HEAD responses take the header-only path even when the message reports a body.
		if (currentMessage.hasBody() && !((RequestArgs)opposing.currentMessage).isHead()) {
			// A 200 answer to CONNECT with inspection on: the header bytes are sealed and queued
			// for the browser, then Content-Length 0 and keep-alive are set on the in-memory
			// message so no body is expected.
			if ("200".equals(siteResponse.getStatusCode()) && ((RequestArgs)opposing.currentMessage).isConnect() && ConnectionInfo.config.isInspectEnabled()) {
				currentMessage.seal();
				opposing.pendingBuffer = ByteBuffer.wrap(currentMessage.toBytes());

				//This is the *raw* message
				currentMessage.setHeader("Content-Length", "0");
				currentMessage.setKeepAliveHeader();
				currentMessage.setProxyConnectionKeepAlive();
			} else {
				// Otherwise a content handler gets the rebuilt header as UTF-8 bytes, then any
				// bytes already in readBuffer (position not 0), so body data read along with the
				// header is kept.
				contentHandler = createContentHandler();
				contentHandler.putData(currentMessage.buildMessage().getBytes("utf-8"));

				if (readBuffer.position() != 0)
					contentHandler.appendData(readBuffer);
			}
		} else { // No message body. Leave everything header related.
			// Without a body the sealed header is queued as is, and Content-Length 0 marks that
			// nothing follows.
			currentMessage.seal();
			opposing.pendingBuffer = ByteBuffer.wrap(currentMessage.toBytes());
			currentMessage.setHeader("Content-Length", "0");
		}
		
		//If the content is blocked, replace the message with a block page
		ConnectionInfo.ContentBlockResult origResult = requestFilter.checkContentTypeBlocked(opposing.authInfo.getUsername(), opposing.authInfo.getIpAddress(), contentType, via);
		// Blocking applies only when the manager has blocking enabled and the filter reports the
		// content as blocked.
		if (selectorManager.isBlockingEnabled() && origResult.isBlockingContent()) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "USER (" + opposing.authInfo.getUsername() + ") BLOCKED from going to (" + requestFilter.getDestinationHostname() + ") by CONTENT-TYPE (" + contentType + ") or via (" + via + ").");
			ConnectionCounter.getInstance().recordConnection();

			// The site response is replaced by a block response; an existing content handler is
			// re-initialised with no opposing handler, and the block bytes replace whatever was
			// queued for the browser.
			currentMessage = BlockResponses.buildBlockResponse(false, origResult.getContentType(), requestFilter.getCategoryIndex(), null, null, origResult.getBlockAction(), requestFilter.getSession());
			
			if(contentHandler != null) contentHandler.init(this, null, selectorManager);
			
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<FONT COLOR=\"black\">PROXY TO BROWSER:</FONT> (" + currentMessage.buildMessage() + ")");

			//Send off the block message all by itself
			opposing.pendingBuffer = ByteBuffer.wrap(currentMessage.toBytes());
			// Set after the bytes were queued, so this status line changes the in-memory message
			// only.
			currentMessage.setFirstHeaderLine("HTTP/1.1 403 Forbidden");
		} else {
			ConnectionCounter.getInstance().incrementTotal();
			if(requestFilter.isCoachAction()) {
				// Coach actions offset the category index by 600000, e.g. index 12 gives code
				// 600012; otherwise the code is 12 itself.
				currentMessage.setCode("" + (600000 + requestFilter.getCategoryIndex()));
			} else {
				currentMessage.setCode("" + requestFilter.getCategoryIndex());
			}
			
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "PROXY TO BROWSER (" + currentMessage.buildMessage() + ")");
		}

		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Already connected. Go handle writing to the browser.");
		// Both the blocked and the allowed paths end by writing toward the browser.
		handleWrite();
	}

	@Override
	public void handleFinish() throws Exception {
		final String methodName = "handleFinish";
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Finished writing last piece of information. Go read response.");
		if (currentMessage != null) {
			// Each finished exchange gets a fresh ContentLengthHandler over the current message
			// before reading resumes.
			contentHandler = new ContentLengthHandler(bufferSize, currentMessage);
			contentHandler.init(this, opposing, selectorManager);
		}

		String url = opposing.currentMessage != null ? ((RequestArgs)opposing.currentMessage).getFullUrl() : null;
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "URL being responded to is (" + (url != null ? url : "NULL") + ")");
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Checking against (" + modifiedUrls.toString() + ")");
		// A listed URL swaps in a bare 200 OK with Connection close and a new handler over it, so
		// the site's own header is not used.
		if (url != null && modifiedUrls.contains(url)) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "JP Modification, no header on response.");
			currentMessage = new HttpResponse2();
			currentMessage.setFirstHeaderLine("HTTP/1.1 200 OK");
			currentMessage.setConnectionClose();
			contentHandler = new ContentLengthHandler(bufferSize, currentMessage);
			contentHandler.init(this, opposing, selectorManager);
		}

		resumeReading();
	}

	@Override
	public void sendHttpMessage(HttpHeader msg) throws Exception {
		// Messages, close notices and closing are forwarded unchanged to the opposing handler.
		opposing.sendHttpMessage(msg);
	}

	@Override
	public void onClose(CloseReason listener) {
		opposing.onClose(listener);
	}

	@Override
	public void close(boolean force, CloseReason listener) {
		opposing.close(force, listener);
	}

	@Override
	public boolean hasPendingBuffer() {
		// The pending buffer checked and set here is the opposing handler's, the same one
		// handleNewHeader fills with header or block bytes.
		return opposing.pendingBuffer != null;
	}

	@Override
	public void setPendingBuffer(ByteBuffer buffer) {
		opposing.pendingBuffer = buffer;
	}
}
