/*
 * Bridges one browser connection to a server-side peer, a SiteConnection held in `opposing`,
 * inside a selector-driven proxy. The constructor builds the peer and hands it the same
 * ConnectionInfo filter and RequestTiming context, so both sides read and write one shared request
 * state. createRequest supplies the header object that handleNewHeader checks for proxy loops,
 * requests aimed at the proxy itself, authentication and block policy. handleInitiateProxy then
 * rewrites the request, opens or reuses the upstream endpoint and chooses tunnel, FTP or HTTP
 * handling. handleFinish logs the hit and either readies both sides for the next keep-alive
 * request, upgrading to TLS inspection or a websocket tunnel where needed, or closes both through
 * close.
 */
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

    /**
     * Source name passed to every log call and to the ProxyTetherRecord built in logHit, so all
     * entries from this class group together.
     */
    private static final String LOG_SOURCE = "proxyClient";

    /**
     * Replaced by createRequest for every new header and used without null checks by
     * handleNewHeader, handleInitiateProxy, handleFinish and the error pages, so createRequest
     * must run before any of them.
     */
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
    /**
     * When true, handleInitiateProxy appends the client host to X-Forwarded-For on every forwarded
     * request.
     */
    public static boolean addForwardedFor = false;
    /**
     * When false, handleNewHeader blocks any request whose WcData is present and enabled, and sets
     * reservedFlagAo so the following request is blocked too.
     */
    public static boolean allowDirectSecure = true;
    /**
     * When false, a CONNECT request that policy would not allow is let through with forced
     * inspection instead of being blocked; when true, such a CONNECT stays blocked unless the user
     * is temporary.
     */
    public static boolean allowUnknownPolicy = false;
    /**
     * These three settings are passed to every ProxyAuthenticationHandler that handleNewHeader
     * creates, so a change applies to the next unresolved request on every connection.
     */
    public static LoginNameCache policyManager = new LoginNameCache();
    public static LoginNameCache.CacheMode inspectionMode = LoginNameCache.CacheMode.ENABLED;
    public static wc.proxy.FilterLevel sensitivityLevel = wc.proxy.FilterLevel.Moderate;
    // </editor-fold>

    static {
        // Runs once when the class is initialised, so a single observer is registered for all
        // instances rather than one per connection.
        proxyConfiguration.getInstance().addObserver( new ProxyConfigurationObserver() );
    }

    /**
     * Order matters: the id is assigned before createServerHandler so the peer copies the same id.
     * The filter and timing context are created afterwards and then handed to the peer, so both
     * sides share one ConnectionInfo and one RequestTiming.
     */
    public BrowserConnection(DeviceAddress deviceAddress, final String tag, final ConnectionManager selector) {
        super(selector, tag);
        // Pre-increment, so the first connection gets id 1 and every later instance takes the next
        // value of the shared static counter.
        setConnectionId(++connectionCount);
        this.opposing = createServerHandler();
        this.requestFilter = new ConnectionInfo(deviceAddress);
        this.opposing.setRequestFilter(requestFilter);
        this.context = new RequestTiming();
        this.opposing.setContext(context);
    }

    /**
     * After the base class stores the channel, the filter records the client's address and the
     * local port the browser connected to. That port is later used as the proxy port in PAC
     * scripts and log records, and the client host is copied into the timing context.
     */
    @Override
    public void setChannelWrapper(ProxyChannelWrapper channel) {
        super.setChannelWrapper(channel);
        this.requestFilter.setClientAddress(channel.getSocket());
        this.requestFilter.setProxyPort(channel.getSocket().getLocalPort());
        this.context.setClientHost(this.requestFilter.getClientHost());
    }

    /**
     * Runs before a request is read. When the server side already speaks TLS but the browser side
     * is plain, the browser channel is wrapped in a server-mode SecureChannel whose certificate is
     * built from the server's, and the handshake is started. Any failure is logged, readStalls is
     * set to Integer.MAX_VALUE and the method returns without recording a start time.
     */
    @Override
    public void handleInitialRead() {
        final String methodTag = "handleInitialRead";

        // Secure the browser side when the server side is already secure
        if ((this.opposing.channelWrapper instanceof SecureChannel) && !(this.channelWrapper instanceof SecureChannel)) {

            try {
                // createSslServerChannel throws TunnelRequiredException when the server's
                // certificate is not X.509, which lands in the catch below like any other setup
                // failure.
                this.channelWrapper = createSslServerChannel(this.channelWrapper);

                // Passing 0 drives the handshake as far as it can go now; the returned interest
                // set is only logged here.
                int interests = this.channelWrapper.handleChannelInterest(0);

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, this.getClientAddress() + ":Initial handshake to browser returned (" + interests + ").");
                }
            } catch (NoSuchAlgorithmException | OperatorCreationException | IOException | CertificateException
                    | NoSuchProviderException | KeyStoreException | UnrecoverableKeyException | KeyManagementException
                    | TunnelRequiredException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, ex);
                }
                this.readStalls = Integer.MAX_VALUE;
                return;
            }
        }
        // Reached both when no TLS step was needed and when the browser channel was wrapped
        // successfully; the error path above returns first and leaves the start time unset.
        this.context.setStartTime(System.currentTimeMillis());
    }

    /**
     * Create a new SiteConnection instance to handle the supposed site.
     *
     * @return the server side connection
     */
    @Override
    public ProxyConnectionBase createServerHandler() {
        // The peer shares this connection's selector manager and logging name. setOpposing links
        // it back so each side can reach the other. The constructor attaches the filter and
        // context afterwards because they do not exist yet when this runs.
        ProxyConnectionBase connection = new SiteConnection(this.selectorManager, super.getLoggingName());
        connection.setClientAddress(this.getClientAddress());
        connection.setOpposing(this);
        connection.setConnectionId(this.getConnectionId());
        return connection;
    }

    /**
     * Browser connections are accepted, never opened by the proxy, so a connect event on this side
     * is only logged as an error and otherwise ignored.
     */
    @Override
    public void handleConnect() {
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().perr(LOG_SOURCE, "handleConnect", "ERROR: Connect should never be called for client connection. Do nothing.");
        }
    }

    @Override
    public HttpHeader createRequest() {
        // A fresh RequestArgs per request, registered with the filter so the filter's host, path
        // and policy checks see the same object the parser fills.
        this.request = new RequestArgs();
        this.requestFilter.setRequest(this.request);
        return this.request;
    }

    /**
     * Resumes reading on the server side so its response can arrive after the request has been
     * sent.
     */
    @Override
    public void readNext() throws Exception {
        // Open read on server in preparation for receiving a response
        this.opposing.resumeReading();
    }

    /**
     * Decision point for each parsed request. It runs in this order: timing and client address
     * refresh, the Via loop check, handling of requests addressed to the proxy itself,
     * authentication, then the policy decision. It ends either by sending a local response or by
     * calling handleInitiateProxy; every early return leaves the request unforwarded.
     */
    @Override
    public void handleNewHeader() throws Exception {
        final String methodTag = "handleNewRequest";

        this.context.setQueueTime(System.currentTimeMillis());

        // Refreshed for each request because one browser connection can carry many keep-alive
        // requests.
        this.requestFilter.setClientAddress(this.channelWrapper.getSocket());

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE,
                    "handleNewRequest",
                    this.channelWrapper.getChannel().toString()
                    + ":CLIENT TO PROXY ("
                    + this.request.buildMessage() + ")");
        }

        // Holds the request host for the reuse-test log in handleInitiateProxy; logHit later
        // overwrites it with the host followed by "*".
        this.requestFilter.reservedText = this.request.getHost();

        // authInfo is built once per browser connection and reused across keep-alive requests
        // until something resets it, such as a request to the cookie domain or a bypass or
        // temporary user in logHit.
        if (this.authInfo == null) {

            String xForwardedFor = this.request.getHeader("X-Forwarded-For");

            String clientHost = this.requestFilter.getClientHost();

            String hostName = (xForwardedFor != null && InetAddresses.isInetAddress(xForwardedFor.trim())
                    && ConnectionInfo.isProxyAddress(clientHost))
                    ? xForwardedFor.trim()
                    : clientHost;

            // The second argument is true when proxy authentication is not in use, and the third
            // when TLS is not on, both read from the current configuration when the first request
            // arrives.
            this.authInfo = new SessionData(hostName, !cfsCfgMaster.usesProxyAuth(), !cfsCfgMaster.isTlsOn());
        }

        // A Via header that already contains this proxy's logging name means the request has come
        // back through this proxy. It is answered with a 403 block page, with the username filling
        // the page's first slot, and is never forwarded.
        if ((this.request.getHeader("Via") != null) && (this.request.getHeader("Via").contains(super.getLoggingName()))) {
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

        // Requests aimed at the proxy's own address get one of three local answers: the PAC
        // script, a 200 for a "/connect" probe, or a 404 for anything else. None of them reach
        // authentication or policy.
        if (this.requestFilter.isDestinationProxy()) {
            // Serve the pac file to browsers that ask the proxy for it.
            if (this.requestFilter.isPacRequest()) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "USER (" + this.authInfo.getUsername() + ") IP (" + this.authInfo.getIpAddress() + ") requesting pac file on port (" + this.requestFilter.getProxyPort() + ")");
                }

                String pacString;

                try {
                    // The PAC file is looked up in the configuration store for this request's
                    // session; a DataRuntimeException falls through to the built-in script.
                    pacString = ServiceLocator.getProxyConfigStore(this.requestFilter.getSession()).getPacFile();
                } catch (DataRuntimeException ex) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().perr(LOG_SOURCE, "handleNewRequest",
                                "ERROR: Unable to get pac file for ident key: " + this.requestFilter.getSession() + ". " + ex);
                    }
                    // If we cannot open, then send default script.
                    pacString = "function FindProxyForURL( urlIGNORED, currentRequest ) {\n"
                            + "\treturn \"PROXY " + this.authInfo.getIpAddress() + ":" + this.requestFilter.getProxyPort() + "; DIRECT\";\n"
                            + "}\n";
                }

                // Local answers are stored as the opposing side's current message, the same slot
                // that holds a real server response, so handleFinish and logHit treat them as the
                // response.
                this.opposing.currentMessage = BlockResponses.buildPlainResponse("200 OK", pacString, null);
                this.opposing.currentMessage.setHeader("Content-Type", "application/javascript");
                this.context.setAuthTime(System.currentTimeMillis());
                this.sendMessage(this.opposing.currentMessage);

            } // Respond with an OK status for supposed "connect" requests that
            // are to test if the proxy is listening
            else if (this.request.getPath().equalsIgnoreCase("/connect")) {
                this.opposing.currentMessage = BlockResponses.buildPlainResponse("200 OK", null, "HTTP/1.0");
                this.context.setAuthTime(System.currentTimeMillis());
                this.sendMessage(this.opposing.currentMessage);

            } // Shouldn't get a http request for the proxy, if they try to access something else then just send back a 404 and log to pproxy since this
            // is a potential infinite loop
            else {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "USER (" + this.authInfo.getUsername() + ") IP (" + this.authInfo.getIpAddress() + ") TRYING TO INFINITE LOOP TO (" + this.requestFilter.getRequest().getPath() + "!");
                }

                this.opposing.currentMessage = BlockResponses.buildPlainResponse("404 Server Not Found",
                        "<HTML><BODY>Could not connect to server</BODY></HTML>",
                        null);
                this.context.setAuthTime(System.currentTimeMillis());
                this.sendMessage(this.opposing.currentMessage);
            }
        } else {

            // A request to the cookie authentication domain discards the current identity, so the
            // unresolved-identity step below runs again for this request.
            if (this.requestFilter.getDestinationHostname().equalsIgnoreCase(CookieAuthenticator.getCookieDomain())) {
                this.authInfo.reset();
            }

            if (!this.authInfo.isResolved()) {
                // A new handler is built for each request that still lacks a resolved identity,
                // using the static inspection mode, policy manager and sensitivity level.
                ProxyAuthenticationHandler authHandler = new ProxyAuthenticationHandler(inspectionMode, policyManager, sensitivityLevel, ServiceLocator.getBypassService());

                try {
                    authHandler.handleAuthentication(this.channelWrapper.getSocket().getInetAddress(), this.requestFilter.getSession(), this.authInfo, this.request);
                    // If the identity is still unresolved and the handler produced a response,
                    // such as a challenge, that response goes back with this proxy's Via and the
                    // request stops. An unresolved identity with no response falls through to the
                    // policy decision.
                    if (!this.authInfo.isResolved() && authHandler.getAuthResponse() != null) {
                        this.opposing.currentMessage = authHandler.getAuthResponse();
                        this.opposing.currentMessage.setVia(this.opposing.currentMessage.getVersionNumber(), this.getLoggingName());
                        this.context.setAuthTime(System.currentTimeMillis());
                        this.sendMessage(this.opposing.currentMessage);
                        return;
                    }
                } catch (AuthenticationException2 ex) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().perr(LOG_SOURCE, "handleNewRequest", "ERROR: Authentication exception! " + ex);
                    }
                    // onCacheException may still resolve the identity. Only when it does not is a
                    // block page sent, with the exception message filling the page's first slot.
                    authHandler.onCacheException(this.authInfo);
                    if (!this.authInfo.isResolved()) {
                        this.context.setAuthTime(System.currentTimeMillis());
                        this.sendBlockedPage(ex.getMessage());
                        return;
                    }
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, this.authInfo.toString());
                }
            }

            // Starts as ALLOW, so with blocking disabled and reservedFlagAo clear every request is
            // forwarded.
            BlockResponses.BlockResult decision = new BlockResponses.BlockResult(wc.utils.policy.PolicyAction.ALLOW, false);

            // reservedFlagAo blocks exactly one request and is then cleared. Trace: a denied
            // direct-secure request sets it at the line below and is blocked; the next request on
            // this connection finds it set, is blocked, and clears it.
            if (this.requestFilter.reservedFlagAo) {
                decision.setDecision(wc.utils.policy.PolicyAction.BLOCK);
                this.requestFilter.reservedFlagAo = false;

            } else if (this.selectorManager.isBlockingEnabled()) {
                // The filter returns the decision for this user and IP, using the destination and
                // category it has already worked out for the current request.
                decision = this.requestFilter.checkBlocked(this.authInfo.getUsername(), this.authInfo.getIpAddress());

                // Block direct secure access unless it is allowed
                if (!allowDirectSecure && request.getWcData() != null && request.getWcData().isEnabled()) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleNewHeader",
                                "Blocked direct secure access from client on (" + this.authInfo.getIpAddress() + ") with user(" + this.authInfo.getUsername() + ")");
                    }
                    this.requestFilter.reservedFlagAo = true;
                    decision.setDecision(wc.utils.policy.PolicyAction.BLOCK);
                }

                // Force inspection of CONNECT requests that would be blocked, or that come from a temporary user
                if ((!decision.getDecision().isAllowed() && !allowUnknownPolicy) || this.authInfo.isTmp()) {
                    if (this.request.isConnect()) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "checkInspectSSL",
                                    "Blocked secure request from (" + this.authInfo.getUsername() + ") to (" + this.request.getFullUrl() + ") force inspection on.");
                        }

                        this.requestFilter.setForceInspect(true);
                        decision.setDecision(wc.utils.policy.PolicyAction.ALLOW);
                    }

                }
            }

            // Allow coached requests the user has already been coached on
            if (decision.getDecision() == wc.utils.policy.PolicyAction.COACH && CoachManager.getInstance().isCoached(this.authInfo.getUsername(), this.requestFilter.getRequest().getRawUrl())) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleNewRequest",
                            "COACH: User (" + this.authInfo.getUsername() + ") being allowed to (" + this.requestFilter.getDestinationHostname() + ") because of coaching!");
                }
                decision.setDecision(wc.utils.policy.PolicyAction.ALLOW);
                this.requestFilter.setForceInspect(false);
            }

            // Requests that are not allowed get a block page
            if (!decision.getDecision().isAllowed()) {

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            "USER (" + this.authInfo.getUsername() + ") " + decision.getDecision().toString()
                            + "ed from going to (" + this.requestFilter.getDestinationHostname() + ") by CAT INDEX (" + this.requestFilter.getCategoryIndex() + ")");
                }

                // Only refused requests are counted here; allowed ones go to StatsCounter in the
                // branch below.
                ConnectionCounter.getInstance().recordConnection();

                // The browser's protocol is passed only when its message is keep-alive; otherwise
                // null goes in its place, as in the other error pages of this class.
                this.opposing.currentMessage = BlockResponses.buildBlockResponse(this.request.isConnect(), this.request.getPath(), this.requestFilter.getCategoryIndex(),
                        this.requestFilter.getBlockMessageArgs(this.authInfo.getUsername(), decision.getDecision(),
                                this.channelWrapper instanceof SecureChannel),
                        this.currentMessage.isKeepAlive() ? this.currentMessage.getProtocol() : null,
                        decision.getDecision(), this.requestFilter.getSession());

                this.context.setAuthTime(System.currentTimeMillis());
                this.sendMessage(this.opposing.currentMessage, true);

            } else {
                // Write out a log for proxy if request is allowed.
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            "USER (" + this.authInfo.getUsername()
                            + ") ALLOWED to (" + this.requestFilter.getDestinationHostname() + ") by CAT INDEX (" + this.requestFilter.getCategoryIndex() + ")");
                }

                // Count the header for the proxy load stats
                if ((null != this.currentMessage) && !this.requestFilter.isDestinationInterface() && StatsCounter.getInstance().isEnabled()) {
                    StatsCounter.getInstance().addToSum(1L);
                }

                this.context.setAuthTime(System.currentTimeMillis());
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
        // Turns both sides into a byte tunnel. Each side is marked connection-close and gets a
        // SecureContentHandler sized to bufferSize. Only the browser side's handler is initialised
        // here; callers must initialise the peer's handler afterwards, as handleInitiateProxy and
        // the websocket path in handleFinish do.
        final String methodTag = "createConnectionTunnel";

        this.request.setConnectionClose();
        this.contentHandler = new SecureContentHandler(this.bufferSize, this.currentMessage);
        this.contentHandler.init(this, this.opposing, this.selectorManager);
        this.opposing.currentMessage.setConnectionClose();
        this.opposing.contentHandler = new SecureContentHandler(this.bufferSize, this.opposing.currentMessage);
        final BrowserConnection self = this;

        // The close futures capture the close state of both channels.
        this.completion = new CompletableFuture<>();
        this.opposing.completion = new CompletableFuture<>();
        // When both channels are closed, finish the request.
        completion.thenCombine(this.opposing.completion, (clientResult, peerResult) -> {
            try {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                            String.format("Closing secured connection"));
                }
                self.handleFinish();
            } catch (Exception ex) {
                // If finishing fails, close the connection.
                onClose(new ExceptionCloseReason(ex));
            }
            return null;
        });
    }

    /**
     * Runs in three phases: shape the request for its kind (CONNECT, FTP or plain HTTP), get or
     * reuse an endpoint, then pick the server channel type and start the exchange. handleFinish
     * also calls it again to retry a request without inspection after TLS setup toward the browser
     * fails.
     */
    @Override
    public void handleInitiateProxy() throws Exception {
        final String methodTag = "handleInitiateProxy";

        // Remember whether the client asked for keep-alive
        boolean mayKeepAlive = this.request.isKeepAlive();

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "Raw request is keep-alive?" + mayKeepAlive);
        }

        this.request.removeNonreusableHeaders();

        // The shared proxyAuthHeader, when set, is added to every forwarded request regardless of
        // request type.
        if (ConnectionInfo.proxyAuthHeader != null) {
            this.request.addHeader("Proxy-Authorization", ConnectionInfo.proxyAuthHeader);
        }

        if (addForwardedFor) {
            // Put the client ip in X-Forwarded-For.
            this.request.appendHeader("X-Forwarded-For", this.requestFilter.getClientHost());
        }

        // For CONNECT a "200 Connection Established" reply is prepared. Without inspection the two
        // sides become a tunnel. With inspection, either the header line goes to an upstream proxy
        // that requires auth, or the reply is queued for the browser in pendingBuffer.
        if (this.request.isConnect()) {
            this.opposing.currentMessage = new HttpResponse2();
            this.opposing.currentMessage.setFirstHeaderLine("HTTP/1.1 200 Connection Established");
            this.opposing.currentMessage.appendVia(this.opposing.currentMessage.getVersionNumber(), this.getLoggingName());

            if (!this.requestFilter.checkInspectSsl(this.authInfo.getUsername(), this.request.getFullUrl())) {
                // Open up a tunnel between the browser and the server
                createConnectionTunnel();

                if (ConnectionInfo.config.isAuthEnabled()) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO UP-STREAM PROXY (" + this.request.buildMessage() + ")");
                    }

                    // With an upstream proxy the CONNECT header line is queued on the browser-side
                    // handler; otherwise the locally built 200 reply is queued on the server-side
                    // handler.
                    this.contentHandler.appendData(ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8")));
                } else {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO BROWSER (" + this.opposing.currentMessage.buildMessage() + ")");
                    }

                    this.opposing.contentHandler.appendData(ByteBuffer.wrap(this.opposing.currentMessage.buildMessage().getBytes("utf-8")));
                }
            } else if (ConnectionInfo.config.isAuthRequired()) {
                this.request.setProxyConnectionKeepAlive();
                // Send the proxy header line on to the server
                this.opposing.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
                // Cleared so no locally built reply is associated with the server side when the
                // header line goes upstream.
                this.opposing.currentMessage = null;
            } else {
                // Provide the header for the browser to establish the connection
                byte[] temp = this.opposing.currentMessage.toBytes();
                // Copies the reply bytes into a buffer of exactly their length; hasPendingBuffer
                // reports true from here on.
                this.pendingBuffer = ByteBuffer.allocate(temp.length);
                this.pendingBuffer.put(temp);
            }
        } else if (this.request.isFtp()) { // if connecting to ftp, handled by FtpProxyContentHandler

            // FTP requests are never keep-alive and the peer is reset. With an upstream proxy, a
            // "200 FTP Connection" reply is prepared and the proxy header line is queued to it.
            // Otherwise an FtpProxyContentHandler takes over the server side and fills the
            // response object it is given.
            this.request.setConnectionClose();
            this.opposing.reset();

            if (ConnectionInfo.config.isAuthEnabled()) {
                this.opposing.currentMessage = new HttpResponse2();
                this.opposing.currentMessage.setFirstHeaderLine("HTTP/1.1 200 FTP Connection");
                this.opposing.currentMessage.appendVia(this.opposing.currentMessage.getVersionNumber(), this.getLoggingName());
                this.opposing.currentMessage.setConnectionClose();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "PROXY TO UP-STREAM PROXY (" + this.request.getProxyHeaderLine() + ")");
                }
                this.opposing.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
            } else {
                FtpProxyContentHandler ftpHandler = new FtpProxyContentHandler(this.bufferSize, this.request);
                this.opposing.currentMessage = new HttpResponse2();
                ftpHandler.setClientResponse(this.opposing.currentMessage);

                this.opposing.contentHandler = ftpHandler;
            }

        } else { // if connecting to http

            // Toward an upstream proxy the proxy keep-alive form is always used; toward a site,
            // keep-alive or close follows what the client asked for, read before headers were
            // stripped.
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

            // Applied before the request is serialised below, so any rewrite is in the bytes that
            // are sent.
            requestFilter.enforceSafeSearch(this.request);

            // A request without a body is sealed and serialised whole into the peer's
            // pendingBuffer. A request with a body gets a content handler that is fed the header
            // bytes first, then any body bytes already read.
            if (!this.request.hasBody()) {
                this.request.seal();

                if (ConnectionInfo.config.isAuthEnabled()) {
                    this.opposing.pendingBuffer = ByteBuffer.wrap(this.request.getProxyHeaderLine().getBytes("utf-8"));
                } else {
                    this.opposing.pendingBuffer = ByteBuffer.wrap(this.request.toBytes());
                }
            } else {
                this.contentHandler = this.createContentHandler();
                if (ConnectionInfo.config.isAuthEnabled()) {
                    this.contentHandler.putData(this.request.getProxyHeaderLine().getBytes("utf-8"));
                } else {
                    this.contentHandler.putData(this.request.buildMessage().getBytes("utf-8"));
                }

                // If we have extra data that has already been handled, pass that over
                if (readBuffer.position() != 0) {
                    this.contentHandler.appendData(readBuffer);
                }
            }
        }

        // 1 while a new connection is used, 0 when the existing one is reused
        int connectionFlag = 1;

        // Check if a connection to the server has already been initiated
        if (this.endpoint != null) {

            // Test whether the previous connection is still usable
            int read = -1;
            try {
                read = opposing.channelWrapper.read(opposing.readBuffer);
            } catch (IOException e) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, e);
                }
            }

            if (read > 0) {
                opposing.readBuffer.flip();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "ERROR: Read (" + read + ") while testing if connection is alive. ("
                            + new String(opposing.readBuffer.array(), 0, opposing.readBuffer.limit()) + ")");
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleInitiateProxy", "ERROR: Connection from(" + this.authInfo.getIpAddress() + ") user(" + this.authInfo.getLoggerUsername() + ") to (" + this.endpoint.toString() + "), URL (" + this.requestFilter.reservedText + ")");
                }

                opposing.readBuffer.clear();
            }

            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Old connection (" + this.endpoint.toString() + ") has read (" + read + ")");
            }
            // Close the old connection and make a new one if there is a problem
            if (read != 0 || (!ConnectionInfo.config.isAuthEnabled() && !this.endpoint.matchesEndpoint(this.request.getHost(), this.request.getPort()))) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "closing previous keep-alive connection to ("
                            + this.endpoint.toString() + ") and opening a new one to("
                            + this.request.getHost() + ":" + this.request.getPort() + ")");
                }
                proxyThreads.getInstance().connectionManagerGet().closeChannel(this.opposing.channelWrapper.getChannel());
                this.opposing.channelWrapper = null;
                this.endpoint = null;
            }
        }

        // Open a connection to the requested site or proxy server if there is no existing connection
        if (this.endpoint == null) {
            this.context.setConnectStart(System.currentTimeMillis());
            if (ConnectionInfo.config.isAuthEnabled()) {
                this.endpoint
                        = proxyThreads.getInstance().connectionManagerGet().getConnection(
                                this,
                                ConnectionInfo.config.getProxyChain(),
                                ConnectionInfo.config.getProxyChainPort(),
                                this.request.isPost(),
                                this.requestFilter.getThrottle());
            } else {
                this.endpoint
                        = proxyThreads.getInstance().connectionManagerGet().getConnection(
                                this,
                                this.request.getHost(),
                                this.request.getPort(),
                                this.request.isPost(),
                                this.requestFilter.getThrottle());
            }
        } else {
            // A reused endpoint keeps its current server channel, which may already be secure;
            // only its bandwidth cap is updated to this request's throttle.
            connectionFlag = 0;

            // Set bandwidth for the connection
            this.endpoint.getChannel().setBandwidthCap(this.requestFilter.getThrottle());
        }

        if (this.endpoint != null) {
            // Use the channel of the new connection
            if (connectionFlag != 0) {
                // Check if we need to upgrade the type of channel

                // If doing inspection and we are not authenticating, try to make a secure connection
                if (this.requestFilter.isInspectSsl() && !ConnectionInfo.config.isAuthEnabled()
                        && (this.request.isConnect() || (this.channelWrapper instanceof SecureChannel))) {
                    this.opposing.channelWrapper = upgradeChannelWrapper(this.endpoint.getChannel());
                } else {
                    // If not inspecting will just use a plain connection
                    this.opposing.channelWrapper = this.endpoint.getChannel();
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
            if (this.opposing.channelWrapper.getChannel().isConnectionPending()) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Wait for  connection to ("
                            + this.request.getHost() + ") at port (" + this.request.getPort() + ") w/ OP_CONNECT.");
                }
                ConnectionStats.getContext().setPending(this.opposing, this.opposing.channelWrapper.getChannel(), SelectionKey.OP_CONNECT);
                this.waitingForConnection = true;
            } else {
                if (connectionFlag != 0) {
                    // The connect end time is recorded only for a connection opened by this call,
                    // not for a reused one.
                    this.context.setConnectEnd(System.currentTimeMillis());
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Connected to ("
                            + this.request.getHost() + ") at port (" + this.request.getPort() + ").");
                }
                if (this.opposing.contentHandler != null) {
                    // Each handler is initialised with its owner first and the other side second,
                    // so the server-side handler gets the two connections in reverse order.
                    this.opposing.contentHandler.init(this.opposing, this, this.selectorManager);
                }
                if (this.contentHandler != null) {
                    this.contentHandler.init(this, this.opposing, this.selectorManager);
                }

                // Set up for exchange of data
                if (this.request.isFtp()) {
                    if (ConnectionInfo.config.isAuthEnabled()) {
                        this.handleWrite();
                    } else {
                        this.opposing.resumeReading();
                    }
                } else {
                    // Plain HTTP from a plain browser writes the request at once. CONNECT or TLS
                    // traffic instead depends on inspection and upstream auth, in the three cases
                    // below.
                    if (!this.request.isConnect() && !(this.channelWrapper instanceof SecureChannel)) {
                        this.handleWrite();
                    } // If we are secured
                    else {
                        if (this.requestFilter.isInspectSsl() && !ConnectionInfo.config.isAuthEnabled()) {
                            // Check if the secure channel is done with its part of the handshaking
                            int interests = this.opposing.channelWrapper.handleChannelInterest(0);

                            // A non-zero interest set means the client-side TLS handshake is not
                            // finished, so the server side is registered with -1 through
                            // ConnectionStats and nothing is written yet.
                            if (interests != 0) {
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Secure communication not done("
                                            + interests + "). Registering opposing! (-1)");
                                }
                                ConnectionStats.getContext().setPending(this.opposing, this.opposing.channelWrapper.getChannel(), -1);
                            } else {
                                this.handleWrite();
                            }

                        } else if (ConnectionInfo.config.isAuthEnabled()) {
                            // Register read op on server
                            this.selectorManager.register(this.opposing, this.opposing.channelWrapper.getChannel(), SelectionKey.OP_READ);
                            this.handleWrite();
                        } else {
                            // Register read op on client
                            this.selectorManager.register(this, this.channelWrapper.getChannel(), SelectionKey.OP_READ);
                            // Tunnel without upstream auth: the browser is registered for reads
                            // and the server side writes, which sends the queued 200 reply.
                            this.opposing.handleWrite();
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

    /**
     * Builds the browser-facing TLS endpoint. The server's peer certificate, chain and protocol
     * name go to SslContextFactory together with the request host. The resulting engine runs in
     * server mode with every supported cipher suite enabled. A non-X.509 certificate raises
     * TunnelRequiredException.
     */
    private SecureChannel createSslServerChannel(ProxyChannelWrapper chan)
            throws NoSuchAlgorithmException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException,
            KeyStoreException, UnrecoverableKeyException, KeyManagementException, TunnelRequiredException {

        // Create the SSL engine toward the browser from the server's certificate.
        Certificate certificate = this.opposing.channelWrapper.getPeerCertificate();

        if (certificate instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate) certificate;
            SSLContext sslContext = SslContextFactory.getInstance().createSslContext(this.request.getHost(),
                    cert,
                    this.opposing.channelWrapper.getPeerCertificateChain(),
                    this.opposing.channelWrapper.getProtocolName());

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
        // Builds a client-mode TLS engine from a context made for the username and the raw domain
        // of the full URL. The request host is offered as the SNI name. If SNIHostName rejects the
        // host, the error is logged and the list stays empty, so no server name is sent.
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

        this.context.setHandshakeStart(System.currentTimeMillis());

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish",
                    "Finished writing last piece of information. Log and wrap up request.");
        }

        // Log the request
        this.logHit(this.request, (HttpResponse2) this.opposing.currentMessage);

        this.context.setCompleteTime(System.currentTimeMillis());
        // Recorded once per request, then reset so the next keep-alive request starts with empty
        // timings.
        ServiceLocator.getHealthDataEngine().record(this.context);
        this.context.reset();

        // If this is connect request or request has keep alive and response has keep alive, keep connection alive
        if (this.opposing.currentMessage.isKeepAlive()
                && (this.request.isConnect() || this.request.isKeepAlive())) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, "handleFinish",
                        "This request was keep-alive, so clear header info and register for new read."
                        + "(" + this.request.getMethod() + " " + this.request.getFullUrl() + "): " + this.channelWrapper);
            }

            // Close the server connection when the filter asks for it
            if (this.requestFilter.reservedFlagAk && !(this.requestFilter.isInspectSsl() && this.request.isConnect()
                    && ((HttpResponse2) this.opposing.currentMessage).getStatusCode().startsWith("2"))) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Closing site europa.eu");
                }
                this.requestFilter.reservedFlagAk = false;
                this.closeServer(true);
            }

            boolean registered = false;
            // After a successful inspected CONNECT with a plain server channel, the channel is
            // upgraded to client TLS and the handshake starts. The method returns either waiting
            // for the handshake (registered with -1) or reading from the browser.
            if (this.requestFilter.isInspectSsl() && this.request.isConnect() // If we want to inspect and the request was a connect request
                    && ((HttpResponse2) this.opposing.currentMessage).getStatusCode().startsWith("2")) { // and response was any 2xx (the connect was successful)
                if (!(this.opposing.channelWrapper instanceof SecureChannel)) {
                    this.reset();
                    this.opposing.reset();
                    this.opposing.channelWrapper = upgradeChannelWrapper(this.opposing.channelWrapper);
                    int interests = this.opposing.channelWrapper.handleChannelInterest(0);
                    if (interests != 0) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Secure communication not done("
                                    + interests + "). Registering opposing! (-1)");
                        }
                        ConnectionStats.getContext().setPending(this.opposing, this.opposing.channelWrapper.getChannel(), -1);
                        return;
                    } else {
                        this.resumeReading();
                        return;
                    }
                } else {
                    // The server side is already secure, so secure the browser side as well
                    SSLContext sslContext;

                    try {
                        Certificate certificate = this.opposing.channelWrapper.getPeerCertificate();

                        if (certificate instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) certificate;
                            sslContext = SslContextFactory.getInstance().createSslContext(this.request.getHost(),
                                    cert,
                                    this.opposing.channelWrapper.getPeerCertificateChain(),
                                    this.opposing.channelWrapper.getProtocolName());

                            final SSLEngine engine = sslContext.createSSLEngine();
                            engine.setUseClientMode(false);
                            engine.setEnabledCipherSuites(engine.getSupportedCipherSuites());
                            SecureChannel channel = new SecureChannel(this.channelWrapper, engine);
                            this.channelWrapper = channel;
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
                        this.opposing.reset();
                        this.requestFilter.setForceNoInspect(true);
                        this.handleInitiateProxy();
                        return; // handleInitiateProxy processes everything
                    }
                }
            } else if (this.opposing.channelWrapper instanceof SecureChannel) {
                int interests = this.opposing.channelWrapper.handleChannelInterest(0);

                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Cleaning Secure Connection To Server Returned: " + interests);
                }

                if (interests != 0) {
                    // Pause reading on both sides until the secure channel is ready
                    this.reset();
                    this.opposing.reset();

                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Secure handshaking not done("
                                + interests + "). Registering opposing! (-1)");
                    }
                    ConnectionStats.getContext().setPending(this.opposing, this.opposing.channelWrapper.getChannel(), -1);
                    return;
                }
            }

            // Upgrade the connection to a websocket connection after a regular connection
            if ("upgrade".equalsIgnoreCase(this.opposing.currentMessage.getHeader("Connection"))) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Upgrading connection to websocket!");
                }

                this.createConnectionTunnel();
                this.opposing.contentHandler.init(this.opposing, this, this.selectorManager);
                this.contentHandler.init(this, this.opposing, this.selectorManager);

                if (ConnectionInfo.config.isAuthEnabled()) {
                    // Register read op on server
                    this.selectorManager.register(this.opposing, this.opposing.channelWrapper.getChannel(), SelectionKey.OP_READ);
                    this.handleWrite();
                } else {
                    // Register read op on client
                    this.selectorManager.register(this, this.channelWrapper.getChannel(), SelectionKey.OP_READ);
                    this.opposing.handleWrite();
                }

                return;
            }

            // Both sides are cleared of this request's state before the next request is read.
            this.reset();
            this.opposing.reset();

            // Only set when the browser channel was just wrapped in TLS above. A handshake that is
            // not finished registers the browser for OP_READ and returns; an IOException closes
            // both sides with ClientCloseReason.
            if (registered) {
                // Start the handshake with the browser on its new secure channel
                try {
                    int interests = this.channelWrapper.handleChannelInterest(0);
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", this.getClientAddress() + ":Initial handshake to browser returned (" + interests + ").");
                    }

                    if (interests != 0) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(LOG_SOURCE, "handleFinish", "Register for channel op (" + interests + ")");
                        }
                        ConnectionStats.getContext().setPending(this, this.channelWrapper.getChannel(), SelectionKey.OP_READ);
                        return;
                    }
                } catch (IOException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(LOG_SOURCE, methodTag, ex);
                    }
                    this.onClose(ClientCloseReason.INSTANCE);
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
            this.onClose(ResponseCloseReason.INSTANCE);
        }
    }

    /**
     * Close both the client and the connected server.
     *
     * @param closeReason why the connection is closed
     */
    @Override
    public void onClose(CloseReason closeReason) {
        // Always closes both sides with reading disabled.
        close(true, closeReason);
    }

    /**
     * Close only the server connection.
     *
     * @param disableReading
     */
    public void closeServer(boolean disableReading) {

        // Leaves the browser connection open. The server side is removed from the selector, its
        // channel handed to the connection manager's closeChannel, and endpoint cleared, so the
        // next handleInitiateProxy opens a new connection.
        String methodTag = "handleCloseServer";

        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, methodTag, "Close server ONLY!");
        }

        // A null server channel is skipped, but endpoint is still cleared.
        if (null != this.opposing.channelWrapper) {
            // Disable selector interest sets so we don't get selected for writing or reading
            this.selectorManager.removeHandler(this.opposing, disableReading);

            proxyThreads.getInstance().connectionManagerGet().closeChannel(this.opposing.channelWrapper.getChannel());
            this.opposing.channelWrapper = null;
        }
        this.endpoint = null;
    }

    /**
     * Close both the client and the connected server
     */
    @Override
    public void close(boolean disableReading, CloseReason closeReason) {
        // Closes the server side first, then the browser side, then resets both. A close event is
        // published only if this call closed an open browser channel.
        final String methodTag = "handleClose";

        // Client is closing so close this server connection
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "Client is closing, so close server as well.");
        }

        // Close the server
        if (null != this.opposing.channelWrapper) {

            // Disable selector interest sets so we don't get selected for writing or reading
            this.selectorManager.removeHandler(this.opposing, disableReading);

            if (this.opposing.channelWrapper.isOpen()) {

                // A TLS server channel is closed directly, and an IOException from that close is
                // dropped; a plain channel goes to the connection manager instead.
                if (this.opposing.channelWrapper instanceof SecureChannel) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "CLOSING: Server Connection to ("
                                + this.opposing.channelWrapper.getChannel().socket().getLocalSocketAddress() + "/"
                                + this.opposing.channelWrapper.getChannel().socket().getRemoteSocketAddress() + ")");
                    }
                    try {
                        this.opposing.channelWrapper.close();
                    } catch (IOException ex) {
                        // ignored
                    } finally {
                        this.opposing.channelWrapper = null;
                    }
                } else {
                    // Return the server connection to the connection manager
                    proxyThreads.getInstance().connectionManagerGet().closeChannel(this.opposing.channelWrapper.getChannel());
                }
            }

            this.opposing.channelWrapper = null;
        }

        this.endpoint = null;

        // Starts true so that a missing browser channel publishes no close event.
        boolean alreadyClosed = true;

        try {
            if (null != this.channelWrapper) {
                // See if we should even log the close first
                alreadyClosed = !this.channelWrapper.isOpen();

                // If we aren't already closed, we are about to be so record the event
                if (!alreadyClosed) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_SOURCE, "handleClose", "CLOSING: Client Connection to ("
                                + this.channelWrapper.getChannel().socket().getLocalSocketAddress().toString() + "/"
                                + this.channelWrapper.getChannel().socket().getRemoteSocketAddress().toString() + ")");
                    }

                    // Disable selector interest sets so we don't get selected for writing or reading
                    this.selectorManager.removeHandler(this, disableReading);
                    this.channelWrapper.close();
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Record the close event only for a channel closed here
            if (!alreadyClosed) {
                // Published only when this call closed an open channel. A second close finds
                // channelWrapper null, keeps alreadyClosed true and publishes no second event.
                ServiceLocator.getEventStream(this.requestFilter.getSession()).subscribe(new ConnectionCloseEvent(
                        this.requestFilter.getSession(),
                        this.requestFilter.getClientPort(), this.requestFilter.getClientHost(),
                        closeReason));
            }

            // Runs even when closing the browser channel throws, so both sides always end cleared
            // and reset.
            this.channelWrapper = null;
            this.opposing.reset();
            this.reset();
        }
    }

    /**
     * Answers an unroutable request with a 400 page whose {0} slot holds the bad header's
     * describe() text. The code is 500000 plus the category index; for example, category 12 gives
     * "500012".
     */
    @Override
    public void sendHttpMessage(HttpHeader badRequest) throws Exception {
        Object[] args = new Object[]{
            badRequest.describe()
        };
        this.opposing.currentMessage = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 400 Bad Request",
                "<HTML><HEAD><TITLE>Example Proxy: Bad Request</TITLE></HEAD>"
                + "<BODY><H1>Bad Request</H1>"
                + "<BR>Error: Could not determine destination.<BR><PRE>{0}.</PRE></BODY></HTML>",
                args,
                this.currentMessage.isKeepAlive() ? this.currentMessage.getProtocol() : null);
        this.opposing.currentMessage.setCode("" + (500000 + this.requestFilter.getCategoryIndex()));
        this.sendMessage(this.opposing.currentMessage);
    }

    /**
     * Fills {0} with the given text (callers pass a username or an exception message), {1} with
     * the full URL and {2} with a fixed reason. The same 500000-plus-category code is set as in
     * the other error pages.
     */
    public void sendBlockedPage(String category) throws Exception {
        Object[] args = new Object[]{
            category,
            this.request.getFullUrl(),
            "HTTP 403 Forbidden"
        };
        this.opposing.currentMessage = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 403 Forbidden",
                "<HTML><HEAD><TITLE>Blocked Site</TITLE></HEAD>"
                + "<BODY>WebFilter denied <b>{0}</b> access to <b>{1}</b>.<br>Reason: <b>{2}</b> content.</BODY></HTML>",
                args,
                this.currentMessage.isKeepAlive() ? this.currentMessage.getProtocol() : null);
        this.opposing.currentMessage.setCode("" + (500000 + this.requestFilter.getCategoryIndex()));
        this.sendMessage(this.opposing.currentMessage);
    }

    /**
     * Sends a 404 naming the full URL. For CONNECT, both tunnel content handlers are reset and
     * dropped first, so the next exchange on this connection starts without them.
     */
    @Override
    public void handleConnectFailure() throws Exception {
        Object[] args = new Object[]{
            this.request.getFullUrl()
        };
        this.opposing.currentMessage = BlockResponses.buildFormattedResponse(
                "HTTP/1.0 404 Not Found",
                "<HTML><HEAD><TITLE>Example Proxy: Not Found</TITLE></HEAD>"
                + "<BODY><H1>Not Found</H1>"
                + "<BR>ERROR: Could not connect to {0}.</BODY></HTML>",
                args,
                this.currentMessage.isKeepAlive() ? this.currentMessage.getProtocol() : null);
        this.opposing.currentMessage.setCode("" + (500000 + this.requestFilter.getCategoryIndex()));

        if (this.request.isConnect()) {
            if (this.opposing.contentHandler != null) {
                this.opposing.contentHandler.reset();
            }
            if (this.contentHandler != null) {
                this.contentHandler.reset();
            }
            this.opposing.contentHandler = null;
            this.contentHandler = null;
        }

        this.sendMessage(this.opposing.currentMessage);
    }

    /**
     * Log the hit in the apache style
     */
    private void logHit(final RequestArgs pRequest, final HttpResponse2 pResponse) {
        final String methodTag = "logHit";

        // Requests answered by the proxy itself are only logged here, with no traffic record or
        // web log record.
        if (this.requestFilter.isDestinationProxy()) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_SOURCE, methodTag,
                        String.format("Direct proxy request: %s from %s", this.request.getRawUrl(), this.authInfo.getIpAddress()));
            }
            return;
        }

        String fullUrl = pRequest.getFullUrl();
        if ((this.channelWrapper instanceof SecureChannel) && fullUrl.startsWith("http:")) {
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
        this.requestFilter.reservedText = this.request.getHost() + "*";
        this.context.setUrl(fullUrl);
        this.context.setStatusCode(IntParser.parseIntOr(0, pResponse.getStatusCode()));
        this.context.setBytesSent(size);
        // The four values are bytes read and written on the browser channel, then on the server
        // channel, with 0 when the server channel is gone.
        StatsHolder stats = new StatsHolder();
        stats.setPrimaryValue(this.channelWrapper.totalRead);
        stats.setSecondaryValue(this.channelWrapper.totalWritten);
        stats.setTertiaryValue(this.opposing.channelWrapper != null ? this.opposing.channelWrapper.totalRead : 0L);
        stats.setQuaternaryValue(this.opposing.channelWrapper != null ? this.opposing.channelWrapper.totalWritten : 0L);

        // Traffic record for the session data
        ProxyTetherRecord traffic = new ProxyTetherRecord(LOG_SOURCE);
        String outboundIP = null, inboundIP = null;

        // Address lookups on a closed or missing channel are caught and logged, so the web log
        // record below is still written without that side's address.
        try {
            if (null != this.opposing.channelWrapper) {
                outboundIP = this.opposing.channelWrapper.getChannel().getLocalAddress().toString();
                traffic.setServerPort(this.opposing.channelWrapper.getChannel().socket().getPort())
                        .setProxyClientPort(this.opposing.channelWrapper.getChannel().socket().getLocalPort())
                        .setServerIp(this.opposing.channelWrapper.getChannel().socket().getInetAddress().getHostAddress())
                        .setProxyIp(this.opposing.channelWrapper.getChannel().socket().getLocalAddress().getHostAddress())
                        .setServerBytesWritten(this.opposing.channelWrapper.totalWritten)
                        .setServerBytesRead(this.opposing.channelWrapper.totalRead);
            }
        } catch (Throwable ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodTag, "Unable to get outbound ip. " + ex);
            }
        }

        // 407 responses, unresolved identities and temporary users are left out of the traffic
        // record, but they still get the web log record below.
        boolean ignoreLog = pResponse.getStatusCode().equals("407") || !this.authInfo.isResolved() || this.authInfo.isTmp();

        try {
            if (null != this.channelWrapper) {
                inboundIP = this.channelWrapper.getChannel().getRemoteAddress().toString();
                traffic.setClientPort(this.channelWrapper.getChannel().socket().getPort())
                        .setProxyPort(this.channelWrapper.getChannel().socket().getLocalPort())
                        .setClientIp(this.channelWrapper.getChannel().socket().getInetAddress().getHostAddress())
                        .setClientBytesRead(this.channelWrapper.totalRead)
                        .setClientBytesWritten(this.channelWrapper.totalWritten)
                        .setUserName(this.authInfo.getAuthenticationId())
                        .setDomainName(this.requestFilter.getDestinationHostname());
                if (!ignoreLog) {
                    ServiceLocator.getConnTetherManager().add(traffic);
                }

            }
        } catch (Throwable ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodTag, "Unable to get inbound ip. " + ex);
            }
        }

        WebLogRecord record = new WebLogRecord();
        // A clone is stored because authInfo may be reset at the end of this method for bypass and
        // temporary users.
        record.setAuthInfo(this.authInfo.clone());
        record.setAuthenticationId(this.authInfo.getAuthenticationId());
        record.setTimestamp(System.currentTimeMillis());
        record.setCategoryIndex(this.requestFilter.getCategoryIndex());
        record.setMethod(pRequest.getMethod());
        record.setProtocol(pRequest.getProtocol());
        record.setFullUrl(fullUrl);
        record.setBytes(size);
        record.setStatusCode(pResponse.getStatusCode());
        record.setContentType(pResponse.getHeader("Content-Type"));
        record.setResponseCode(pResponse.getCode());
        record.setDestinationInterface(this.requestFilter.isDestinationInterface());
        record.setUserAgent(pRequest.getHeader("User-Agent"));
        record.setReferer(pRequest.getHeader("Referer"));
        // The session address is used only in the cloud with a non-null session; otherwise
        // DeviceAddress.fourSerial is recorded.
        record.setDeviceAddress(null != this.requestFilter.getSession() && cfsCfgMaster.productInfo.isCloud()
                ? this.requestFilter.getSession()
                : DeviceAddress.fourSerial);
        record.setStats(stats);
        if (null != outboundIP) {
            record.setProxyIp(outboundIP);
        }
        if (null != inboundIP) {
            record.setClientIp(inboundIP);
        }
        record.setProxyPort(this.requestFilter.getProxyPort());
        record.setSessionAddress(this.requestFilter.getSession());
        ServiceLocator.getLogEntryListener(this.requestFilter.getSession()).add(record);
        // Write the hit to pproxy in the Apache style
        if (logging.getInstance().pproxyReady()) {

            // Fields follow the Apache-style order: client IP, user, quoted request line, status,
            // size, content type, response code, quoted user agent, then the authentication type.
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

        // Counts each status code for resolved users, except traffic to the destination interface,
        // while StatsCounter is enabled.
        if (this.authInfo.isResolved() && !this.requestFilter.isDestinationInterface() && StatsCounter.getInstance().isEnabled()) {
            StatsCounter.getInstance().incrementNamed(pResponse.getStatusCode());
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
        // In the cloud without a session it logs and stops. Otherwise it adds a user that is
        // neither known nor the proxy's own address, copying the ungrouped node's properties with
        // name set to the user, uid "0" and fullname "-".
        final String userId = this.authInfo.getUsername();
        if ((null == this.requestFilter.getSession()) && cfsCfgMaster.productInfo.isCloud()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "addToUngroupedIds", "ERROR: Unable to add id(" + userId + ") to Ungrouped Ids in cloud, null IdentityKey");
            }
            return;
        }
        final AccountService gaiService = ServiceLocator.getAccountService(this.requestFilter.getSession());
        final GaiDirectInterfaceWrapper gaiHierarchy = new GaiDirectInterfaceWrapper(gaiService);

        // Don't add the id if it exists, or is the proxy's own ip address.
        if (!gaiHierarchy.hasName(userId) && !ConnectionInfo.isProxyAddress(this.authInfo.getIpAddress())) {
            final GaiUser unnamedGroup = gaiHierarchy.getNodeByUid(GaiDirectInterfaceWrapper.getUngroupedUid());
            if (unnamedGroup != null) {
                GaiRecord gaiProperties = unnamedGroup.toGaiProperties();
                gaiProperties.putField("name", userId);

                gaiProperties.putField("uid", "0");
                gaiProperties.putField("fullname", "-");
                gaiService.newAddOperation(gaiProperties).provide();
            }

            // Off the cloud, with block protocols enabled and no job of JobDefaults.getGaiType()
            // already queued, a BlockProtocolJob is enqueued for the blockprotocols.cfg database
            // path.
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
        // Any non-null buffer counts as pending, even one with no bytes left.
        return (this.pendingBuffer != null);
    }

    @Override
    public void setPendingBuffer(ByteBuffer buffer) {
        this.pendingBuffer = buffer;
    }
}
