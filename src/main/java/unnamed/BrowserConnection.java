package unnamed;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.operator.OperatorCreationException;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;
import wc.utils.utilProductPaths;

/**
 * This class bridges the proxy, which represents the user's browser, to the
 * server, represented by an instance of SiteConnection.
 */
final public class BrowserConnection extends ProxyConnectionBase {

    private static final String LOG_SOURCE = "proxyClient";

    private RequestArgs request = null;
    /**
     * This is used to keep track of how many connections we have made. This is
     * an ever increasing number
     */
    private static long connectionCount = 0;

    // <editor-fold defaultstate="collapsed" desc="Global Policy Settings">
    public static boolean debugMode = false;
    public static boolean keepAliveEnabled = true;
    public static boolean blockNextRequest = true;
    public static boolean addForwardedFor = false;
    public static boolean allowDirectSecure = true;
    public static boolean allowUnknownPolicy = false;
    public static LoginNameCache policyManager = new LoginNameCache();
    public static LoginNameCache.CacheMode inspectionMode = LoginNameCache.CacheMode.ENABLED;
    public static wc.proxy.FilterLevel sensitivityLevel = wc.proxy.FilterLevel.Moderate;
    // </editor-fold>

    static {
        proxyConfiguration.getInstance().addObserver( new ProxyConfigurationObserver() );
    }

    public BrowserConnection(DeviceAddress deviceAddress, final String tag, final ConnectionManager selector) {
        super(selector, tag);
        setConnectionId(++connectionCount);
        this.peer = createServerHandler();
        this.filter = new ConnectionInfo(deviceAddress);
        this.peer.setFilter(filter);
        this.timing = new RequestTiming();
        this.peer.setTiming(timing);
    }

    @Override
    public void setChannel(ProxyChannelWrapper channel) {
        super.setChannel(channel);
        this.filter.setClientAddress(channel.getSocket());
        this.filter.setProxyPort(channel.getSocket().getLocalPort());
        this.timing.setClientHost(this.filter.getClientHost());
    }

    @Override
    public void handleInitialRead() {
        final String methodTag = "handleInitialRead";

        // Secure the browser side when the server side is already secure
        if ((this.peer.channel instanceof SecureChannel) && !(this.channel instanceof SecureChannel)) {

            try {
                this.channel = createSslServerChannel(this.channel);

                int interests = this.channel.modeFor(0);

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, this.getLoggingInfo() + ":Initial handshake to browser returned (" + interests + ").");
                }
            } catch (NoSuchAlgorithmException | OperatorCreationException | IOException | CertificateException
                    | NoSuchProviderException | KeyStoreException | UnrecoverableKeyException | KeyManagementException
                    | TunnelRequiredException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, ex);
                }
                this.closeState = Integer.MAX_VALUE;
                return;
            }
        }
        this.timing.setStartTime(System.currentTimeMillis());
    }

    /**
     * Create a new SiteConnection instance to handle the supposed site.
     *
     * @return the server side connection
     */
    @Override
    public ProxyConnectionBase createServerHandler() {
        ProxyConnectionBase connection = new SiteConnection(this.selector, super.getConnectionTag());
        connection.setLoggingInfo(this.getLoggingInfo());
        connection.setPeer(this);
        connection.setFlags(this.getConnectionFlags());
        return connection;
    }

    @Override
    public void handleConnect() {
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().perr(LOG_SOURCE, "handleConnect", "ERROR: Connect should never be called for client connection. Do nothing.");
        }
    }

    @Override
    public HttpHeader createRequest() {
        this.request = new RequestArgs();
        this.filter.setRequest(this.request);
        return this.request;
    }

    @Override
    public void readNext() throws Exception {
        // Open read on server in preparation for receiving a response
        this.peer.resumeReading();
    }

    @Override
    public void handleNewRequest() throws Exception {
        final String methodTag = "handleNewRequest";

        this.timing.setQueueTime(System.currentTimeMillis());

        this.filter.setClientAddress(this.channel.getSocket());

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE,
                    "handleNewRequest",
                    this.channel.getChannel().toString()
                    + ":CLIENT TO PROXY ("
                    + this.request.buildMessage() + ")");
        }

        this.filter.reservedText = this.request.getHost();

        if (this.authInfo == null) {

            String xForwardedFor = this.request.getHeader("X-Forwarded-For");

            String clientHost = this.filter.getClientHost();

            String hostName = (xForwardedFor != null && InetAddresses.isInetAddress(xForwardedFor.trim())
                    && ConnectionInfo.isProxyAddress(clientHost))
                    ? xForwardedFor.trim()
                    : clientHost;

            this.authInfo = new SessionData(hostName, !cfsCfgMaster.usesProxyAuth(), !cfsCfgMaster.isTlsOn());
        }

        if ((this.request.getHeader("Via") != null) && (this.request.getHeader("Via").contains(super.getConnectionTag()))) {
            this.sendBlockedPage(authInfo.getUsername());
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag, String.format(
                        "ERROR: Infinite proxy loop detected.  Current request contains UUID in the Via header. Responding with a 403.  Username(%s) IPAddress(%s)",
                        this.authInfo.getUsername(), this.authInfo.getIpAddress()));
            }
            loggingEvent.system(String.format(
                    "ERROR: Infinite proxy loop detected.  Current request contains UUID in the Via header. Responding with a 403.  Username(%s) IPAddress(%s)",
                    this.authInfo.getUsername(), this.authInfo.getIpAddress()));
            return;
        }

        if (this.filter.isDestinationProxy()) {
            // Serve the pac file to browsers that ask the proxy for it.
            if (this.filter.isPacRequest()) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "USER (" + this.authInfo.getUsername() + ") IP (" + this.authInfo.getIpAddress() + ") requesting pac file on port (" + this.filter.getProxyPort() + ")");
                }

                String pacString;

                try {
                    pacString = ServiceLocator.getReports(this.filter.getSession()).getProxyPath();
                } catch (DataRuntimeException ex) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().perr(LOG_SOURCE, "handleNewRequest",
                                "ERROR: Unable to get pac file for ident key: " + this.filter.getSession() + ". " + ex);
                    }
                    // If we cannot open, then send default script.
                    pacString = "function FindProxyForURL( urlIGNORED, currentRequest ) {\n"
                            + "\treturn \"PROXY " + this.authInfo.getIpAddress() + ":" + this.filter.getProxyPort() + "; DIRECT\";\n"
                            + "}\n";
                }

                this.peer.response = BlockResponses.buildPlainResponse("200 OK", pacString, null);
                this.peer.response.setHeader("Content-Type", "application/javascript");
                this.timing.setAuthTime(System.currentTimeMillis());
                this.sendResponse(this.peer.response);

            } // Respond with an OK status for supposed "connect" requests that
            // are to test if the proxy is listening
            else if (this.request.getPath().equalsIgnoreCase("/connect")) {
                this.peer.response = BlockResponses.buildPlainResponse("200 OK", null, "HTTP/1.0");
                this.timing.setAuthTime(System.currentTimeMillis());
                this.sendResponse(this.peer.response);

            } // Shouldn't get a http request for the proxy, if they try to access something else then just send back a 404 and log to pproxy since this
            // is a potential infinite loop
            else {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "USER (" + this.authInfo.getUsername() + ") IP (" + this.authInfo.getIpAddress() + ") TRYING TO INFINITE LOOP TO (" + this.filter.getRequest().getPath() + "!");
                }

                this.peer.response = BlockResponses.buildPlainResponse("404 Server Not Found",
                        "<HTML><BODY>Could not connect to server</BODY></HTML>",
                        null);
                this.timing.setAuthTime(System.currentTimeMillis());
                this.sendResponse(this.peer.response);
            }
        } else {

            if (this.filter.getDestinationHostname().equalsIgnoreCase(CookieAuthenticator.getCookieDomain())) {
                this.authInfo.reset();
            }

            if (!this.authInfo.isResolved()) {
                ProxyAuthenticationHandler authHandler = new ProxyAuthenticationHandler(inspectionMode, policyManager, sensitivityLevel, ServiceLocator.getAuthStore());

                try {
                    authHandler.handleAuthentication(this.channel.getSocket().getInetAddress(), this.filter.getSession(), this.authInfo, this.request);
                    if (!this.authInfo.isResolved() && authHandler.getAuthResponse() != null) {
                        this.peer.response = authHandler.getAuthResponse();
                        this.peer.response.setVia(this.peer.response.getVersionNumber(), this.getConnectionTag());
                        this.timing.setAuthTime(System.currentTimeMillis());
                        this.sendResponse(this.peer.response);
                        return;
                    }
                } catch (AuthenticationException2 ex) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().perr(LOG_SOURCE, "handleNewRequest", "ERROR: Authentication exception! " + ex);
                    }
                    authHandler.onCacheException(this.authInfo);
                    if (!this.authInfo.isResolved()) {
                        this.timing.setAuthTime(System.currentTimeMillis());
                        this.sendBlockedPage(ex.getMessage());
                        return;
                    }
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, this.authInfo.toString());
                }
            }

            BlockResponses.BlockResult decision = new BlockResponses.BlockResult(wc.utils.policy.PolicyAction.ALLOW, false);

            if (this.filter.reservedFlagAo) {
                decision.setDecision(wc.utils.policy.PolicyAction.BLOCK);
                this.filter.reservedFlagAo = false;

            } else if (this.selector.isRunning()) {
                decision = this.filter.checkBlocked(this.authInfo.getUsername(), this.authInfo.getIpAddress());

                // Block direct secure access unless it is allowed
                if (!allowDirectSecure && request.getWcData() != null && request.getWcData().isDirect()) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleNewHeader",
                                "Blocked direct secure access from client on (" + this.authInfo.getIpAddress() + ") with user(" + this.authInfo.getUsername() + ")");
                    }
                    this.filter.reservedFlagAo = true;
                    decision.setDecision(wc.utils.policy.PolicyAction.BLOCK);
                }

                // Force inspection of CONNECT requests that would be blocked, or that come from a temporary user
                if ((!decision.getDecision().isAllowed() && !allowUnknownPolicy) || this.authInfo.isTmp()) {
                    if (this.request.isConnect()) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "checkInspectSSL",
                                    "Blocked secure request from (" + this.authInfo.getUsername() + ") to (" + this.request.getFullUrl() + ") force inspection on.");
                        }

                        this.filter.setForceInspect(true);
                        decision.setDecision(wc.utils.policy.PolicyAction.ALLOW);
                    }

                }
            }

            // Allow coached requests the user has already been coached on
            if (decision.getDecision() == wc.utils.policy.PolicyAction.COACH && CoachManager.getInstance().isCoached(this.authInfo.getUsername(), this.filter.getRequest().getRawUrl())) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "COACH: User (" + this.authInfo.getUsername() + ") being allowed to (" + this.filter.getDestinationHostname() + ") because of coaching!");
                }
                decision.setDecision(wc.utils.policy.PolicyAction.ALLOW);
                this.filter.setForceInspect(false);
            }

            // Requests that are not allowed get a block page
            if (!decision.getDecision().isAllowed()) {

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            "USER (" + this.authInfo.getUsername() + ") " + decision.getDecision().toString()
                            + "ed from going to (" + this.filter.getDestinationHostname() + ") by CAT INDEX (" + this.filter.getCategoryIndex() + ")");
                }

                ProxyStatistics.getInstance().recordConnection();

                this.peer.response = BlockResponses.buildBlockResponse(this.request.isConnect(), this.request.getPath(), this.filter.getCategoryIndex(),
                        this.filter.getBlockMessageArgs(this.authInfo.getUsername(), decision.getDecision(),
                                this.channel instanceof SecureChannel),
                        this.response.isKeepAlive() ? this.response.getProtocol() : null,
                        decision.getDecision(), this.filter.getSession());

                this.timing.setAuthTime(System.currentTimeMillis());
                this.sendResponseAndClose(this.peer.response, true);

            } else {
                // Write out a log for proxy if request is allowed.
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            "USER (" + this.authInfo.getUsername()
                            + ") ALLOWED to (" + this.filter.getDestinationHostname() + ") by CAT INDEX (" + this.filter.getCategoryIndex() + ")");
                }

                // Increment ad clicks count
                if ((null != this.response) && !this.filter.isDestinationInterface() && adTracker.isEnabled()) {
                    adTracker.increment(1L);
                }

                this.timing.setAuthTime(System.currentTimeMillis());
                this.handleInitiateProxy();
            }

        }
    }

    /**
     * Create the tunnel between the browser and the server.
     *
     * @throws UnsupportedEncodingException
     */
    private void createConnectionTunnel() throws UnsupportedEncodingException {
        final String methodTag = "createConnectionTunnel";

        this.request.setConnectionClose();
        this.handler = new SecureHandler(this.handlerContext, this.response);
        this.handler.setSockets(this, this.peer, this.selector);
        this.peer.response.setConnectionClose();
        this.peer.handler = new SecureHandler(this.handlerContext, this.peer.response);
        final BrowserConnection self = this;

        // The close futures capture the close state of both channels.
        this.closeFuture = new CompletableFuture<>();
        this.peer.closeFuture = new CompletableFuture<>();
        // When both channels are closed, finish the request.
        closeFuture.thenCombine(this.peer.closeFuture, (clientResult, peerResult) -> {
            try {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            String.format("Closing secured connection"));
                }
                self.handleFinish();
            } catch (Exception ex) {
                // If finishing fails, close the connection.
                handleCloseClient(new ExceptionCloseReason(ex));
            }
            return null;
        });
    }

    @Override
    public void handleInitiateProxy() throws Exception {
        final String methodTag = "handleInitiateProxy";

        // Remember whether the client asked for keep-alive
        boolean mayKeepAlive = this.request.isKeepAlive();

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "Raw request is keep-alive?" + mayKeepAlive);
        }

        this.request.removeNonreusableHeaders();

        if (ConnectionInfo.proxyAuthHeader != null) {
            this.request.addHeader("Proxy-Authorization", ConnectionInfo.proxyAuthHeader);
        }

        if (addForwardedFor) {
            // Put the client ip in X-Forwarded-For.
            this.request.appendHeader("X-Forwarded-For", this.filter.getClientHost());
        }

        if (this.request.isConnect()) {
            this.peer.response = new HttpResponse2();
            this.peer.response.setFirstHeaderLine("HTTP/1.1 200 Connection Established");
            this.peer.response.appendVia(this.peer.response.getVersionNumber(), this.getConnectionTag());

            if (!this.filter.checkInspectSsl(this.authInfo.getUsername(), this.request.getFullUrl())) {
                // Open up a tunnel between the browser and the server
                createConnectionTunnel();

                if (ConnectionInfo.config.isAuthEnabled()) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO UP-STREAM PROXY (" + this.request.buildMessage() + ")");
                    }

                    this.handler.appendData(ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8")));
                } else {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO BROWSER (" + this.peer.response.buildMessage() + ")");
                    }

                    this.peer.handler.appendData(ByteBuffer.wrap(this.peer.response.buildMessage().getBytes("utf-8")));
                }
            } else if (ConnectionInfo.config.isAuthRequired()) {
                this.request.setProxyConnectionKeepAlive();
                // Send the proxy header line on to the server
                this.peer.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
                this.peer.response = null;
            } else {
                // Provide the header for the browser to establish the connection
                byte[] temp = this.peer.response.toBytes();
                this.pendingBuffer = ByteBuffer.allocate(temp.length);
                this.pendingBuffer.put(temp);
            }
        } else if (this.request.isFtp()) { // if connecting to ftp, handled by FtpProxyContentHandler

            this.request.setConnectionClose();
            this.peer.switchToFtp();

            if (ConnectionInfo.config.isAuthEnabled()) {
                this.peer.response = new HttpResponse2();
                this.peer.response.setFirstHeaderLine("HTTP/1.1 200 FTP Connection");
                this.peer.response.appendVia(this.peer.response.getVersionNumber(), this.getConnectionTag());
                this.peer.response.setConnectionClose();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO UP-STREAM PROXY (" + this.request.getProxyHeaderLine() + ")");
                }
                this.peer.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
            } else {
                FtpProxyContentHandler ftpHandler = new FtpProxyContentHandler(this.handlerContext, this.request);
                this.peer.response = new HttpResponse2();
                ftpHandler.setClientResponse(this.peer.response);

                this.peer.handler = ftpHandler;
            }

        } else { // if connecting to http

            if (ConnectionInfo.config.isAuthEnabled()) {
                this.request.setProxyConnectionKeepAlive();
            } else {

                if (mayKeepAlive) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy",
                                "Request is keep-alive, set connection keep-alive! (" + this.request.getProxyRequestLine() + ")");
                    }
                    this.request.setKeepAliveHeader();
                } else {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy",
                                "Request is not keep-alive, set connection close! (" + this.request.getProxyRequestLine() + ")");
                    }
                    this.request.setConnectionClose();
                }
            }

            filter.enforceSafeSearch(this.request);

            if (!this.request.hasBody()) {
                this.request.seal();

                if (ConnectionInfo.config.isAuthEnabled()) {
                    this.peer.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
                } else {
                    this.peer.pendingBuffer = ByteBuffer.wrap(this.request.toBytes());
                }
            } else {
                this.handler = this.createClientHandler();
                if (ConnectionInfo.config.isAuthEnabled()) {
                    this.handler.appendBytes(this.request.getProxyHeaderLine().getBytes("utf-8"));
                } else {
                    this.handler.appendBytes(this.request.buildMessage().getBytes("utf-8"));
                }

                // If we have extra data that has already been handled, pass that over
                if (leftoverBuffer.position() != 0) {
                    this.handler.appendData(leftoverBuffer);
                }
            }
        }

        // 1 while a new connection is used, 0 when the existing one is reused
        int connectionFlag = 1;

        // Check if a connection to the server has already been initiated
        if (this.connectionRequest != null) {

            // Test whether the previous connection is still usable
            int read = -1;
            try {
                read = peer.channel.read(peer.leftoverBuffer);
            } catch (IOException e) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, e);
                }
            }

            if (read > 0) {
                peer.leftoverBuffer.flip();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "ERROR: Read (" + read + ") while testing if connection is alive. ("
                            + new String(peer.leftoverBuffer.array(), 0, peer.leftoverBuffer.limit()) + ")");
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "ERROR: Connection from(" + this.authInfo.getIpAddress() + ") user(" + this.authInfo.getLoggerUsername() + ") to (" + this.connectionRequest.toString() + "), URL (" + this.filter.reservedText + ")");
                }

                peer.leftoverBuffer.clear();
            }

            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Old connection (" + this.connectionRequest.toString() + ") has read (" + read + ")");
            }
            // Close the old connection and make a new one if there is a problem
            if (read != 0 || (!ConnectionInfo.config.isAuthEnabled() && !this.connectionRequest.matches(this.request.getHost(), this.request.getPort()))) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "closing previous keep-alive connection to ("
                            + this.connectionRequest.toString() + ") and opening a new one to("
                            + this.request.getHost() + ":" + this.request.getPort() + ")");
                }
                proxyThreads.getInstance().connectionManagerGet().getConnections(this.peer.channel.getChannel());
                this.peer.channel = null;
                this.connectionRequest = null;
            }
        }

        // Open a connection to the requested site or proxy server if there is no existing connection
        if (this.connectionRequest == null) {
            this.timing.setConnectStart(System.currentTimeMillis());
            if (ConnectionInfo.config.isAuthEnabled()) {
                this.connectionRequest
                        = proxyThreads.getInstance().connectionManagerGet().openConnection(
                                this,
                                ConnectionInfo.config.getProxyChain(),
                                ConnectionInfo.config.getProxyChainPort(),
                                this.request.isPost(),
                                this.filter.getThrottle());
            } else {
                this.connectionRequest
                        = proxyThreads.getInstance().connectionManagerGet().openConnection(
                                this,
                                this.request.getHost(),
                                this.request.getPort(),
                                this.request.isPost(),
                                this.filter.getThrottle());
            }
        } else {
            connectionFlag = 0;

            // Set bandwidth for the connection
            this.connectionRequest.getChannel().setBandwidthCap(this.filter.getThrottle());
        }

        if (this.connectionRequest != null) {
            // Use the channel of the new connection
            if (connectionFlag != 0) {
                // Check if we need to upgrade the type of channel

                // If doing inspection and we are not authenticating, try to make a secure connection
                if (this.filter.isInspectSsl() && !ConnectionInfo.config.isAuthEnabled()
                        && (this.request.isConnect() || (this.channel instanceof SecureChannel))) {
                    this.peer.channel = upgradeChannelWrapper(this.connectionRequest.getChannel());
                } else {
                    // If not inspecting will just use a plain connection
                    this.peer.channel = this.connectionRequest.getChannel();
                }

            }

            if (logging.getInstance().pproxyReady()) {
                if (ConnectionInfo.config.isAuthEnabled()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "PROXY TO UP-STREAM PROXY (" + this.request.getProxyHeaderLine() + ")");
                } else {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "PROXY TO SITE (" + this.request.buildMessage() + ")");
                }
            }

            // Wait for connection if pending
            if (this.peer.channel.getChannel().isConnectionPending()) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Wait for  connection to ("
                            + this.request.getHost() + ") at port (" + this.request.getPort() + ") w/ OP_CONNECT.");
                }
                ConnectionStats.getContext().setPending(this.peer, this.peer.channel.getChannel(), SelectionKey.OP_CONNECT);
                this.connectPending = true;
            } else {
                if (connectionFlag != 0) {
                    this.timing.setConnectEnd(System.currentTimeMillis());
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Connected to ("
                            + this.request.getHost() + ") at port (" + this.request.getPort() + ").");
                }
                if (this.peer.handler != null) {
                    this.peer.handler.setSockets(this.peer, this, this.selector);
                }
                if (this.handler != null) {
                    this.handler.setSockets(this, this.peer, this.selector);
                }

                // Set up for exchange of data
                if (this.request.isFtp()) {
                    if (ConnectionInfo.config.isAuthEnabled()) {
                        this.startForwarding();
                    } else {
                        this.peer.resumeReading();
                    }
                } else {
                    if (!this.request.isConnect() && !(this.channel instanceof SecureChannel)) {
                        this.startForwarding();
                    } // If we are secured
                    else {
                        if (this.filter.isInspectSsl() && !ConnectionInfo.config.isAuthEnabled()) {
                            // Check if the secure channel is done with its part of the handshaking
                            int interests = this.peer.channel.modeFor(0);

                            if (interests != 0) {
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Secure communication not done("
                                            + interests + "). Registering opposing! (-1)");
                                }
                                ConnectionStats.getContext().setPending(this.peer, this.peer.channel.getChannel(), -1);
                            } else {
                                this.startForwarding();
                            }

                        } else if (ConnectionInfo.config.isAuthEnabled()) {
                            // Register read op on server
                            this.selector.register(this.peer, this.peer.channel.getChannel(), SelectionKey.OP_READ);
                            this.startForwarding();
                        } else {
                            // Register read op on client
                            this.selector.register(this, this.channel.getChannel(), SelectionKey.OP_READ);
                            this.peer.startForwarding();
                        }
                    }
                }
            }
        } else {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag, "ERROR: Could not connect to site.");
            }
            this.handleConnectFailure();
        }
    }

    private SecureChannel createSslServerChannel(ProxyChannelWrapper chan)
            throws NoSuchAlgorithmException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException,
            KeyStoreException, UnrecoverableKeyException, KeyManagementException, TunnelRequiredException {

        // Create the SSL engine toward the browser from the server's certificate.
        Certificate certificate = this.peer.channel.getPeerCertificate();

        if (certificate instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate) certificate;
            SSLContext sslContext = SslContextFactory.getInstance().createSslContext(this.request.getHost(),
                    cert,
                    this.peer.channel.getPeerCertificateChain(),
                    this.peer.channel.getProtocolName());

            final SSLEngine engine = sslContext.createSSLEngine();
            engine.setUseClientMode(false);
            engine.setEnabledCipherSuites(engine.getSupportedCipherSuites());
            return new SecureChannel(chan, engine);
        }
        throw new TunnelRequiredException("Peer Certificate was not an X509Certificate, requesting to tunnel this connection.");
    }

    /**
     * Upgrade a normal channel connection to a secure channel connection.
     *
     * @param chan <code>ProxyChannelWrapper</code> the channel we should
     * upgrade
     * @return the secure channel
     * @throws Exception
     */
    private SecureChannel upgradeChannelWrapper(ProxyChannelWrapper chan) throws Exception {
        final String methodTag = "upgradeChannelWrapper";

        // Create the SSL handler
        final SSLEngine sslEngine = SslContextFactory.getInstance()
                .createSslContext(
                        this.authInfo.getUsername(),
                        StringUtils.getRawDomainName(this.request.getFullUrl())
                )
                .createSSLEngine();
        sslEngine.setUseClientMode(true);
        SSLParameters _sslParameters = sslEngine.getSSLParameters();

        final List<SNIServerName> sniNames = new ArrayList<>(1);

        try {
            sniNames.add(new SNIHostName(this.request.getHost()));
        } catch (IllegalArgumentException e) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodTag, "ERROR: Could not set ssl inspection server name to " + this.request.getHost() + ". " + e);
            }
        }

        _sslParameters.setServerNames(sniNames);
        sslEngine.setSSLParameters(_sslParameters);
        return new SecureChannel(chan, sslEngine);
    }

    @Override
    public void handleFinish() throws Exception {
        final String methodTag = "handleFinish";

        this.timing.setHandshakeStart(System.currentTimeMillis());

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish",
                    "Finished writing last piece of information. Log and wrap up request.");
        }

        // Log the request
        this.logHit(this.request, (HttpResponse2) this.peer.response);

        this.timing.setCompleteTime(System.currentTimeMillis());
        ServiceLocator.getDefaultSettings().record(this.timing);
        this.timing.reset();

        // If this is connect request or request has keep alive and response has keep alive, keep connection alive
        if (this.peer.response.isKeepAlive()
                && (this.request.isConnect() || this.request.isKeepAlive())) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, "handleFinish",
                        "This request was keep-alive, so clear header info and register for new read."
                        + "(" + this.request.getMethod() + " " + this.request.getFullUrl() + "): " + this.channel);
            }

            // Close the server connection when the filter asks for it
            if (this.filter.reservedFlagAk) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Closing site europa.eu");
                }
                this.filter.reservedFlagAk = false;
                this.closeServer(true);
            }

            boolean registered = false;
            if (this.filter.isInspectSsl() && this.request.isConnect() // If we want to inspect and the request was a connect request
                    && ((HttpResponse2) this.peer.response).getStatusCode().startsWith("2")) { // and response was any 2xx (the connect was successful)
                if (!(this.peer.channel instanceof SecureChannel)) {
                    this.pauseReading();
                    this.peer.pauseReading();
                    this.peer.channel = upgradeChannelWrapper(this.peer.channel);
                    int interests = this.peer.channel.modeFor(0);
                    if (interests != 0) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Secure communication not done("
                                    + interests + "). Registering opposing! (-1)");
                        }
                        ConnectionStats.getContext().setPending(this.peer, this.peer.channel.getChannel(), -1);
                        return;
                    } else {
                        this.resumeReading();
                        return;
                    }
                } else {
                    // The server side is already secure, so secure the browser side as well
                    SSLContext sslContext;

                    try {
                        Certificate certificate = this.peer.channel.getPeerCertificate();

                        if (certificate instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) certificate;
                            sslContext = SslContextFactory.getInstance().createSslContext(this.request.getHost(),
                                    cert,
                                    this.peer.channel.getPeerCertificateChain(),
                                    this.peer.channel.getProtocolName());

                            final SSLEngine engine = sslContext.createSSLEngine();
                            engine.setUseClientMode(false);
                            engine.setEnabledCipherSuites(engine.getSupportedCipherSuites());
                            SecureChannel channel = new SecureChannel(this.channel, engine);
                            this.channel = channel;
                            registered = true;
                        } else {
                            throw new TunnelRequiredException("Peer Certificate was not an X509Certificate, requesting to tunnel this connection.");
                        }
                    } catch (NoSuchAlgorithmException | OperatorCreationException | IOException | CertificateException | NoSuchProviderException |
                            KeyStoreException | UnrecoverableKeyException | KeyManagementException | TunnelRequiredException ex) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, ex);
                        }

                        // Close the server and retry the request without inspection.
                        this.closeServer(true);
                        this.peer.pauseReading();
                        this.filter.setForceNoInspect(true);
                        this.handleInitiateProxy();
                        return; // handleInitiateProxy processes everything
                    }
                }
            } else if (this.peer.channel instanceof SecureChannel) {
                int interests = this.peer.channel.modeFor(0);

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Cleaning Secure Connection To Server Returned: " + interests);
                }

                if (interests != 0) {
                    // Pause reading on both sides until the secure channel is ready
                    this.pauseReading();
                    this.peer.pauseReading();

                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Secure handshaking not done("
                                + interests + "). Registering opposing! (-1)");
                    }
                    ConnectionStats.getContext().setPending(this.peer, this.peer.channel.getChannel(), -1);
                    return;
                }
            }

            // Upgrade the connection to a websocket connection after a regular connection
            if ("upgrade".equalsIgnoreCase(this.peer.response.getHeader("Connection"))) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Upgrading connection to websocket!");
                }

                this.createConnectionTunnel();
                this.peer.handler.setSockets(this.peer, this, this.selector);
                this.handler.setSockets(this, this.peer, this.selector);

                if (ConnectionInfo.config.isAuthEnabled()) {
                    // Register read op on server
                    this.selector.register(this.peer, this.peer.channel.getChannel(), SelectionKey.OP_READ);
                    this.startForwarding();
                } else {
                    // Register read op on client
                    this.selector.register(this, this.channel.getChannel(), SelectionKey.OP_READ);
                    this.peer.startForwarding();
                }

                return;
            }

            this.pauseReading();
            this.peer.pauseReading();

            if (registered) {
                // Start the handshake with the browser on its new secure channel
                try {
                    int interests = this.channel.modeFor(0);
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", this.getLoggingInfo() + ":Initial handshake to browser returned (" + interests + ").");
                    }

                    if (interests != 0) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Register for channel op (" + interests + ")");
                        }
                        ConnectionStats.getContext().setPending(this, this.channel.getChannel(), SelectionKey.OP_READ);
                        return;
                    }
                } catch (IOException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, ex);
                    }
                    this.handleCloseClient(ClientCloseReason.INSTANCE);
                    return;
                }
            }

            // Open read on client for next request
            this.resumeReading();
        } else {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "This request was not keep-alive, so close socket channel."
                        + "(" + this.request.getMethod() + " " + this.request.getFullUrl() + ")");
            }
            this.handleCloseClient(ResponseCloseReason.INSTANCE);
        }
    }

    /**
     * Close both the client and the connected server.
     *
     * @param closeReason why the connection is closed
     */
    @Override
    public void handleCloseClient(CloseReason closeReason) {
        handleClose(true, closeReason);
    }

    /**
     * Close only the server connection.
     *
     * @param disableReading
     */
    public void closeServer(boolean disableReading) {

        String methodTag = "handleCloseServer";

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Close server ONLY!");
        }

        if (null != this.peer.channel) {
            // Disable selector interest sets so we don't get selected for writing or reading
            this.selector.setInterestEnabled(this.peer, disableReading);

            proxyThreads.getInstance().connectionManagerGet().getConnections(this.peer.channel.getChannel());
            this.peer.channel = null;
        }
        this.connectionRequest = null;
    }

    /**
     * Close both the client and the connected server
     */
    @Override
    public void handleClose(boolean disableReading, CloseReason closeReason) {
        final String methodTag = "handleClose";

        // Client is closing so close this server connection
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "Client is closing, so close server as well.");
        }

        // Close the server
        if (null != this.peer.channel) {

            // Disable selector interest sets so we don't get selected for writing or reading
            this.selector.setInterestEnabled(this.peer, disableReading);

            if (this.peer.channel.isOpen()) {

                if (this.peer.channel instanceof SecureChannel) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "CLOSING: Server Connection to ("
                                + this.peer.channel.getChannel().socket().getLocalSocketAddress() + "/"
                                + this.peer.channel.getChannel().socket().getRemoteSocketAddress() + ")");
                    }
                    try {
                        this.peer.channel.close();
                    } catch (IOException ex) {
                        // ignored
                    } finally {
                        this.peer.channel = null;
                    }
                } else {
                    // Return the server connection to the connection manager
                    proxyThreads.getInstance().connectionManagerGet().getConnections(this.peer.channel.getChannel());
                }
            }

            this.peer.channel = null;
        }

        this.connectionRequest = null;

        boolean alreadyClosed = true;

        try {
            if (null != this.channel) {
                // See if we should even log the close first
                alreadyClosed = !this.channel.isOpen();

                // If we aren't already closed, we are about to be so record the event
                if (!alreadyClosed) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "CLOSING: Client Connection to ("
                                + this.channel.getChannel().socket().getLocalSocketAddress().toString() + "/"
                                + this.channel.getChannel().socket().getRemoteSocketAddress().toString() + ")");
                    }

                    // Disable selector interest sets so we don't get selected for writing or reading
                    this.selector.setInterestEnabled(this, disableReading);
                    this.channel.close();
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Record the close event only for a channel closed here
            if (!alreadyClosed) {
                ServiceLocator.getAuditLog(this.filter.getSession()).add(new ConnectionCloseEvent(
                        this.filter.getSession(),
                        this.filter.getClientPort(), this.filter.getClientHost(),
                        closeReason));
            }

            this.channel = null;
            this.peer.pauseReading();
            this.pauseReading();
        }
    }

    @Override
    public void sendBadRequest(HttpHeader badRequest) throws Exception {
        Object[] args = new Object[]{
            badRequest.describe()
        };
        this.peer.response = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 400 Bad Request",
                "<HTML><HEAD><TITLE>Example Proxy: Bad Request</TITLE></HEAD>"
                + "<BODY><H1>Bad Request</H1>"
                + "<BR>Error: Could not determine destination.<BR><PRE>{0}.</PRE></BODY></HTML>",
                args,
                this.response.isKeepAlive() ? this.response.getProtocol() : null);
        this.peer.response.setCode("" + (500000 + this.filter.getCategoryIndex()));
        this.sendResponse(this.peer.response);
    }

    public void sendBlockedPage(String category) throws Exception {
        Object[] args = new Object[]{
            category,
            this.request.getFullUrl(),
            "HTTP 403 Forbidden"
        };
        this.peer.response = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 403 Forbidden",
                "<HTML><HEAD><TITLE>Blocked Site</TITLE></HEAD>"
                + "<BODY>WebFilter denied <b>{0}</b> access to <b>{1}</b>.<br>Reason: <b>{2}</b> content.</BODY></HTML>",
                args,
                this.response.isKeepAlive() ? this.response.getProtocol() : null);
        this.peer.response.setCode("" + (500000 + this.filter.getCategoryIndex()));
        this.sendResponse(this.peer.response);
    }

    @Override
    public void handleConnectFailure() throws Exception {
        Object[] args = new Object[]{
            this.request.getFullUrl()
        };
        this.peer.response = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 404 Not Found",
                "<HTML><HEAD><TITLE>Example Proxy: Not Found</TITLE></HEAD>"
                + "<BODY><H1>Not Found</H1>"
                + "<BR>ERROR: Could not connect to {0}.</BODY></HTML>",
                args,
                this.response.isKeepAlive() ? this.response.getProtocol() : null);
        this.peer.response.setCode("" + (500000 + this.filter.getCategoryIndex()));

        if (this.request.isConnect()) {
            if (this.peer.handler != null) {
                this.peer.handler.close();
            }
            if (this.handler != null) {
                this.handler.close();
            }
            this.peer.handler = null;
            this.handler = null;
        }

        this.sendResponse(this.peer.response);
    }

    /**
     * Log the hit in the apache style
     */
    private void logHit(final RequestArgs pRequest, final HttpResponse2 pResponse) {
        final String methodTag = "logHit";

        if (this.filter.isDestinationProxy()) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                        String.format("Direct proxy request: %s from %s", this.request.getRawUrl(), this.authInfo.getIpAddress()));
            }
            return;
        }

        String fullUrl = pRequest.getFullUrl();
        if ((this.channel instanceof SecureChannel) && fullUrl.startsWith("http:")) {
            fullUrl = "https" + fullUrl.substring(4);
        }

        // Content-Length is not required
        long size = IntParser.parseLongOr(0L, pResponse.getHeader("Content-Length"));
        String reqLength = pRequest.getHeader("Content-Length");
        if (reqLength != null) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Request has POST content: " + reqLength);
            }
            size += IntParser.parseLongOr(0L, reqLength);
        }

        // Log to RequestTiming
        this.filter.reservedText = this.request.getHost() + "*";
        this.timing.setUrl(fullUrl);
        this.timing.setStatusCode(IntParser.parseIntOr(0, pResponse.getStatusCode()));
        this.timing.setBytesSent(size);
        StatsHolder stats = new StatsHolder();
        stats.setPrimaryValue(this.channel.totalRead);
        stats.setSecondaryValue(this.channel.totalWritten);
        stats.setTertiaryValue(this.peer.channel != null ? this.peer.channel.totalRead : 0L);
        stats.setQuaternaryValue(this.peer.channel != null ? this.peer.channel.totalWritten : 0L);

        // Traffic record for the session data
        TrafficRecord traffic = new TrafficRecord(LOG_SOURCE);
        String outboundIP = null, inboundIP = null;

        try {
            if (null != this.peer.channel) {
                outboundIP = this.peer.channel.getChannel().getLocalAddress().toString();
                traffic.setServerPort(this.peer.channel.getChannel().socket().getPort())
                        .setProxyClientPort(this.peer.channel.getChannel().socket().getLocalPort())
                        .setServerIp(this.peer.channel.getChannel().socket().getInetAddress().getHostAddress())
                        .setProxyIp(this.peer.channel.getChannel().socket().getLocalAddress().getHostAddress())
                        .setServerBytesWritten(this.peer.channel.totalWritten)
                        .setServerBytesRead(this.peer.channel.totalRead);
            }
        } catch (Throwable ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodTag, "Unable to get outbound ip. " + ex);
            }
        }

        boolean ignoreLog = pResponse.getStatusCode().equals("407") || !this.authInfo.isResolved() || this.authInfo.isTmp();

        try {
            if (null != this.channel) {
                inboundIP = this.channel.getChannel().getRemoteAddress().toString();
                traffic.setClientPort(this.channel.getChannel().socket().getPort())
                        .setProxyPort(this.channel.getChannel().socket().getLocalPort())
                        .setClientIp(this.channel.getChannel().socket().getInetAddress().getHostAddress())
                        .setClientBytesRead(this.channel.totalRead)
                        .setClientBytesWritten(this.channel.totalWritten)
                        .setUserName(this.authInfo.getAuthenticationId())
                        .setDomainName(this.filter.getDestinationHostname());
                if (!ignoreLog) {
                    ServiceLocator.getSharedSessions().add(traffic);
                }

            }
        } catch (Throwable ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodTag, "Unable to get inbound ip. " + ex);
            }
        }

        WebLogRecord record = new WebLogRecord();
        record.setAuthInfo(this.authInfo.clone());
        record.setAuthenticationId(this.authInfo.getAuthenticationId());
        record.setTimestamp(System.currentTimeMillis());
        record.setCategoryIndex(this.filter.getCategoryIndex());
        record.setMethod(pRequest.getMethod());
        record.setProtocol(pRequest.getProtocol());
        record.setFullUrl(fullUrl);
        record.setBytes(size);
        record.setStatusCode(pResponse.getStatusCode());
        record.setContentType(pResponse.getHeader("Content-Type"));
        record.setResponseCode(pResponse.getCode());
        record.setDestinationInterface(this.filter.isDestinationInterface());
        record.setUserAgent(pRequest.getHeader("User-Agent"));
        record.setReferer(pRequest.getHeader("Referer"));
        record.setDeviceAddress(null != this.filter.getSession() && cfsCfgMaster.productInfo.isCloud()
                ? this.filter.getSession()
                : DeviceAddress.fourSerial);
        record.setStats(stats);
        if (null != outboundIP) {
            record.setProxyIp(outboundIP);
        }
        if (null != inboundIP) {
            record.setClientIp(inboundIP);
        }
        record.setProxyPort(this.filter.getProxyPort());
        record.setSessionAddress(this.filter.getSession());
        ServiceLocator.getNotifications(this.filter.getSession()).add(record);
        // Write the hit to pproxy in the Apache style
        if (logging.getInstance().pproxyReady()) {

            StringBuilder builder = new StringBuilder();
            builder.append(this.authInfo.getIpAddress())
                    .append(" ").append(this.authInfo.getLoggerUsername()).append(" ")
                    .append("\"").append(pRequest.getMethod()).append(" ").append(fullUrl)
                    .append(" ").append(pRequest.getProtocol()).append("\"").append(" ")
                    .append(pResponse.getStatusCode()).append(" ").append(size).append(" ")
                    .append(pResponse.getHeader("Content-Type")).append(" ")
                    .append(pResponse.getCode()).append(" ")
                    .append("\"").append(pRequest.getHeader("User-Agent")).append("\"")
                    .append(" ").append(this.authInfo.getAuthenticationType().name());

            logging.getInstance().pproxy(LOG_SOURCE, methodTag, builder.toString());
        }

        if (this.authInfo.isResolved() && !this.filter.isDestinationInterface() && adTracker.isEnabled()) {
            adTracker.recordStatus(pResponse.getStatusCode());
        }

        // Reset bypass or temporary authentication info for reuse
        if (this.authInfo.isBypass() || this.authInfo.isTmp()) {
            this.authInfo.reset();
        }
    }

    /**
     * Check to see if the user id is in the list of grouped ids. If not add
     * them into the unnamed group.
     */
    private void addToUngroupedIds() {
        final String userId = this.authInfo.getUsername();
        if ((null == this.filter.getSession()) && cfsCfgMaster.productInfo.isCloud()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "addToUngroupedIds", "ERROR: Unable to add id(" + userId + ") to Ungrouped Ids in cloud, null IdentityKey");
            }
            return;
        }
        final AccountService gaiService = ServiceLocator.getCertificates(this.filter.getSession());
        final GaiDirectInterfaceWrapper gaiHierarchy = new GaiDirectInterfaceWrapper(gaiService);

        // Don't add the id if it exists, or is the proxy's own ip address.
        if (!gaiHierarchy.hasName(userId) && !ConnectionInfo.isProxyAddress(this.authInfo.getIpAddress())) {
            final GaiUser unnamedGroup = gaiHierarchy.getNodeByUid(GaiDirectInterfaceWrapper.getUngroupedUid());
            if (unnamedGroup != null) {
                GaiRecord gaiProperties = unnamedGroup.toGaiProperties();
                gaiProperties.putField("name", userId);

                gaiProperties.putField("uid", "0");
                gaiProperties.putField("fullname", "-");
                gaiService.openSession(gaiProperties).commit();
            }

            if (cfsCfgMaster.productInfo.isBlockProtocolsEnabled() && !cfsCfgMaster.productInfo.isCloud()
                    && !jobQueue.getInstance().isJobEnqueued(JobDefaults.getGaiType())) {
                // Reconfigure block protocols to have new user defaulted in correct state
                BlockProtocolJob blockProtoJob = new BlockProtocolJob(JobDefaults.getSystemType(), utilProductPaths.createDbPath("blockprotocols.cfg"));
                jobQueue.getInstance().enqueue(blockProtoJob, true);
            }

        }
    }

    @Override
    public boolean hasPendingBuffer() {
        return (this.pendingBuffer != null);
    }

    @Override
    public void setPendingBuffer(ByteBuffer buffer) {
        this.pendingBuffer = buffer;
    }
}
