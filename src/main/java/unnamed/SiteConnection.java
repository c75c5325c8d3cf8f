package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.Set;

import wc.utils.logging.logging;

public final class SiteConnection extends ProxyConnectionBase {
	private static final String proxyServerTag = "proxyServer";
	private HttpResponse2 siteResponse = null;

	public static final Set<String> modifiedUrls = new HashSet<String>();

	public SiteConnection(ConnectionManager cm, String tag) {
		super(cm, tag);
	}	

	@Override
	public ProxyConnectionBase createOpposingData() {
		final String methodName = "createOpposingData";
		//Should never get here
		if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Server should never create opposing!!!!!");
		return null;
	}

	@Override
	public void handleInitiateProxy() throws Exception {
		final String methodName = "handleInitiateProxy";
		//Should never get here
		if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Server should never initiate proxying!!!!!");
	}
	
	@Override
	public void markActivity() {
		timing.setLastActivity(System.currentTimeMillis());
	}

	@Override
	public void handleConnect() throws Exception {
		final String methodName = "handleConnect";
		try {
			// finishConnect returns false while a non-blocking connect is still pending, so
			// OP_CONNECT is registered again and this method returns until the selector fires
			// again.
			if (!channelWrapper.getChannel().finishConnect()) {
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + connectionLabel() + ": Still Connecting. Re-register OP_CONNECT>");
				ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), SelectionKey.OP_CONNECT);
				return;
			}

			timing.setConnectedAt(System.currentTimeMillis());

			if (proxyChannel.contentHandler != null)
				proxyChannel.contentHandler.process(proxyChannel, this, featureFlags);

			if (contentHandler != null) {
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + connectionLabel() + ": Connected. Handle Secure or FTP.>");

				contentHandler.process(this, proxyChannel, featureFlags);

				// With inspection enabled, the site side is read and the client side writes;
				// otherwise the client channel is read and this side writes.
				if (contentHandler instanceof SecureContentHandler) {
					if (ConnectionInfo.config.isInspectEnabled()) {
						featureFlags.register(this, channelWrapper.getChannel(), SelectionKey.OP_READ);
					} else {
						featureFlags.register(proxyChannel, proxyChannel.channelWrapper.getChannel(), SelectionKey.OP_READ);
					}
				}

				if (ConnectionInfo.config.isInspectEnabled()) {
					proxyChannel.startWriting();
				} else {
					startWriting();
				}
			} else if (!(channelWrapper instanceof SecureChannel)) { //The channel is connected. Handle write.
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + connectionLabel() + ": Connected. Handle Write.>");
				proxyChannel.startWriting();
			} else { //The channel is connected *securely*. Handle write.
				if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<" + connectionLabel() + ": Connected. Handle Secure Write.>");

				// A nonzero result leaves the secure setup unfinished, so the write is not started
				// and the channel is registered with -1 instead.
				int res = channelWrapper.modeFor(0);
				if (res == 0) {
					proxyChannel.startWriting();
				} else { //Can't start the write
					if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Secure communication not done(" + res + "). Registering opposing! (-1)");
					ConnectionStats.getContext().setPending(this, channelWrapper.getChannel(), -1);
				}
			}
		} catch (IOException e) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().perr(proxyServerTag, methodName, "ERROR: Could not connect to site.(" + e + ")");
			if (logging.getInstance().pproxyReady()) logging.getInstance().perrStackTrace(proxyServerTag, methodName, e);

			// A failed connect closes the client-side endpoint, not just this one.
			proxyChannel.closeOnError();
		}
	}

	@Override
	public HttpHeader createResponse() {
		// The same object is stored in info and read back through siteResponse in handleNewHeader.
		siteResponse = new HttpResponse2();
		info.setResponse(siteResponse);
		return siteResponse;
	}

	@Override
	public void handleWrite() throws Exception {
		proxyChannel.handleFinish();
	}

	@Override
	public void handleNewHeader() throws Exception {
		final String methodName = "handleNewHeader";

		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "SITE TO PROXY (" + message.buildMessage() + ")");

		// Captured before any rewrite below, so the content-type check sees the site's original
		// header.
		String contentType = siteResponse.getHeader("Content-Type");

		//For HTTP authentication responses
		if (siteResponse.getStatusCode().equals("401")) {
			message.removeHeader("Connection");
			message.removeHeader("Proxy-Connection");
			message.addHeader("Connection", "Proxy-Support", true);
			message.addHeader("Proxy-Support", "Session-Based-Authentication", true);
			message.addHeader("Proxy-Connection", "Keep-Alive", true);
		} else if (message.isKeepAlive() && !ServiceLocator.getAuditLog(info.getSession()).getPolicy().isEnabled())
			message.setProxyConnectionKeepAlive();
		else
			message.setProxyConnectionClose();

		
		// Via is read after appendVia, so the check below also sees the proxy's own entry.
		siteResponse.appendVia(siteResponse.getVersionNumber(), proxyVia());
		String via = siteResponse.getHeader("Via");

		if (message.hasBody() && !((RequestArgs)proxyChannel.message).isHeadRequest()) {
			if ("200".equals(siteResponse.getStatusCode()) && ((RequestArgs)proxyChannel.message).isTunnelRequest() && ConnectionInfo.config.isInspectEnabled()) {
				// The header is serialised into pendingBuffer before Content-Length is set to 0,
				// so the queued bytes keep the site's original length.
				message.seal();
				proxyChannel.pendingBuffer = ByteBuffer.wrap(message.toBytes());

				//This is the *raw* message
				message.setHeader("Content-Length", "0");
				message.setKeepAliveHeader();
				message.setProxyConnectionKeepAlive();
			} else {
				// Bytes already read past the header are still in inputBuffer; a nonzero position
				// means body data arrived with the header.
				contentHandler = createContentHandler();
				contentHandler.write(message.buildMessage().getBytes("utf-8"));

				if (inputBuffer.position() != 0)
					contentHandler.write(inputBuffer);
			}
		} else { // No message body. Leave everything header related.
			// This path serialises before zeroing Content-Length, so the header that is sent is
			// unchanged.
			message.seal();
			proxyChannel.pendingBuffer = ByteBuffer.wrap(message.toBytes());
			message.setHeader("Content-Length", "0");
		}
		
		//If the content is blocked, replace the message with a block page
		ConnectionInfo.ContentBlockResult origResult = info.checkContentType(proxyChannel.userContext.getUsername(), proxyChannel.userContext.getClientAddress(), contentType, via);
		if (featureFlags.isEnabled() && origResult.isBlockingContent()) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "USER (" + proxyChannel.userContext.getUsername() + ") BLOCKED from going to (" + info.getDestinationHostname() + ") by CONTENT-TYPE (" + contentType + ") or via (" + via + ").");
			ConnectionCounter.getInstance().recordConnection();

			// The site response is replaced. pendingBuffer is overwritten with the block page, and
			// any content handler is processed with no opposing side.
			message = BlockPageBuilder.buildBlockResponse(false, origResult.getContentType(), info.getCategoryIndex(), null, null, origResult.getBlockAction(), info.getSession());
			
			if(contentHandler != null) contentHandler.process(this, null, featureFlags);
			
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "<FONT COLOR=\"black\">PROXY TO BROWSER:</FONT> (" + message.buildMessage() + ")");

			//Send off the block message all by itself
			proxyChannel.pendingBuffer = ByteBuffer.wrap(message.toBytes());
			// This is set after serialising, so the queued bytes are those built by
			// buildBlockResponse.
			message.setFirstHeaderLine("HTTP/1.1 403 Forbidden");
		} else {
			ConnectionCounter.getInstance().incrementTotal();
			if(info.isCoachAction()) {
				// Coach actions are offset by 600000. For example, category 12 becomes "600012",
				// and otherwise "12".
				message.setCode("" + (600000 + info.getCategoryIndex()));
			} else {
				message.setCode("" + info.getCategoryIndex());
			}
			
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "PROXY TO BROWSER (" + message.buildMessage() + ")");
		}

		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Already connected. Go handle writing to the browser.");
		startWriting();
	}

	@Override
	public void handleFinish() throws Exception {
		final String methodName = "handleFinish";
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Finished writing last piece of information. Go read response.");
		if (message != null) {
			contentHandler = new ContentLengthHandler(connectionManager, message);
			contentHandler.process(this, proxyChannel, featureFlags);
		}

		// url stays null when the client side has no message, which skips the check below.
		String url = proxyChannel.message != null ? ((RequestArgs)proxyChannel.message).getFullUrl() : null;
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "URL being responded to is (" + (url != null ? url : "NULL") + ")");
		if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "Checking against (" + modifiedUrls.toString() + ")");
		// modifiedUrls is static and shared by every connection. A match replaces the response
		// with a bare 200 that closes the connection.
		if (url != null && modifiedUrls.contains(url)) {
			if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(proxyServerTag, methodName, "JP Modification, no header on response.");
			message = new HttpResponse2();
			message.setFirstHeaderLine("HTTP/1.1 200 OK");
			message.setConnectionClose();
			contentHandler = new ContentLengthHandler(connectionManager, message);
			contentHandler.process(this, proxyChannel, featureFlags);
		}

		finishResponse();
	}

	@Override
	public void sendHttpMessage(HttpHeader msg) throws Exception {
		proxyChannel.sendHttpMessage(msg);
	}

	@Override
	public void sendChannelListener(CloseReason listener) {
		proxyChannel.sendChannelListener(listener);
	}

	@Override
	public void sendWithListener(boolean force, CloseReason listener) {
		proxyChannel.sendWithListener(force, listener);
	}

	@Override
	public boolean hasPendingBuffer() {
		return proxyChannel.pendingBuffer != null;
	}

	@Override
	public void setPendingBuffer(ByteBuffer buffer) {
		proxyChannel.pendingBuffer = buffer;
	}
}
