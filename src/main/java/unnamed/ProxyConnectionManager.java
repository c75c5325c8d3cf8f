/*
 * Keeps a pool of idle keep-alive proxy connections, one per request, and closes any of them that
 * the far end closes or writes to while they sit unused. getConnection takes the stored endpoint
 * out of the pool and reuses it when it fits, or else opens a new non-blocking channel through
 * createConnection. storeConnection puts an endpoint back and queues its channel for the manager
 * thread. run() registers the queued channels with a selector, closes every channel that becomes
 * readable, then purges dead pool entries through cleanup. The map, the pending-channel set and
 * the selector keys are shared across threads and guarded by connectionLock; the thread must be
 * started first, since run() creates the selector and storeConnection refuses to store once the
 * thread has died.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;

public class ProxyConnectionManager extends Thread {
    private static final String COMPONENT_NAME = "proxyConnectionManager";

    /**
     * Idle endpoints keyed by the request that will ask for them again, so lookup depends on
     * ConnectionRequest's equals and hashCode; guarded by connectionLock.
     */
    private Map<ConnectionRequest, ProxyEndpoint> connections;
    /**
     * Channels stored since the last loop pass that still need registering with the selector;
     * run() empties it each pass, so it holds only pending work, not every pooled channel.
     */
    private Set<SocketChannel> registeredChannels;
    /**
     * Guards connections and registeredChannels; every holder releases it after a short critical
     * section, and no network connect is done while holding it.
     */
    private TrackingSemaphore connectionLock;
    /**
     * Created only inside run(), so it is null until the manager thread has started.
     */
    private Selector selector;
    /**
     * Scratch buffer used only by the manager thread to drain one read from an idle channel before
     * closing it; cleared after each use.
     */
    private ByteBuffer readBuffer;
    private String localHost;
    private int port;

    /**
     * Sets up the empty pool and the 1 KB read buffer, and registers the email event handler only
     * when product info is present and enabled.
     */
    public ProxyConnectionManager() {
        final String methodName = "proxyConnectionManager";

        this.connectionLock = new TrackingSemaphore();
        this.connections = new HashMap<ConnectionRequest, ProxyEndpoint>();
        this.registeredChannels = new HashSet<SocketChannel>();
        this.readBuffer = ByteBuffer.allocateDirect(1024);

        if (cfsCfgMaster.productInfo != null && cfsCfgMaster.productInfo.isEnabled()) {
            WCEventThread.getInstance().addProxyEventHandlerOnce(new EmailEventHandler());
        }

        // Loopback target used when cookie-domain requests are redirected to the proxy's own port.
        this.localHost = "127.0.0.1";
        this.port = CfsData.cfsConfig.getProxyPort();
    }

    /**
     * Returns a usable endpoint for the request: the pooled one if it is still connected, points
     * at the same host and port and forceNew is false, otherwise a freshly created one; may return
     * null when creation fails.
     */
    public ProxyEndpoint getConnection(ConnectionRequest request, String targetHost, int targetPort, boolean forceNew, BandwidthThrottle2 throttle) {
        final String methodName = "getConnection";

        // Serial number of the requesting session, passed on so the outbound bind address can be
        // looked up per device and stored on the new endpoint.
        final String serial = request.getRequestFilter().getSession().getSerialNumber();

        // Requests to the cookie domain on port 80/443 are sent to the local proxy port instead.
        if (targetHost.equalsIgnoreCase(CookieAuthenticator.getCookieDomain()) && (targetPort == 80 || targetPort == 443)) {
            targetHost = localHost;
            targetPort = this.port;
        }

        if (logging.getInstance().pproxyReady())
            logging.getInstance().pproxy(COMPONENT_NAME, methodName, "Requesting connection to (" + targetHost + ") on port (" + targetPort + ")");

        ProxyEndpoint connection;
        // Only the pool removal and key cancel run under the lock; the slower connect work in
        // createConnection happens after release.
        this.connectionLock.acquireUninterruptibly();

        // take any stored keep-alive connection for this request out of the manager
        connection = this.connections.remove(request);
        // Once taken out, the channel must leave both the pending set and the selector, or the
        // manager thread could later see it readable and close it while the caller is using it.
        if (connection != null) {
            try {
                registeredChannels.remove(connection.getChannel().getChannel());
                SelectionKey key = connection.getChannel().getChannel().keyFor(this.selector);
                if (key != null) {
                    key.cancel();
                    selector.wakeup();
                }
            } catch (Throwable t) {
                logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Unable to release connection properly (" + t.toString() + ")");
            }
        }
        // Exactly one release matches the acquire above, because the catch block does not rethrow.
        this.connectionLock.release();

        // determine what action to take
        if (connection == null) {
            connection = createConnection(request, targetHost, targetPort, throttle, serial);

        } else if (!forceNew && connection.getChannel().getChannel().isConnected() && connection.matchesEndpoint(targetHost, targetPort)) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().pproxy(COMPONENT_NAME, methodName, "RE-USE: Using keep alive connection to (" + connection.toString() + ")");
            // Reuse keeps the channel but applies the caller's throttle, since a pooled endpoint
            // still carries the cap from its previous request.
            connection.getChannel().setBandwidthCap(throttle);
        } else {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().pproxy(COMPONENT_NAME, methodName, "CANNOT RE-USE: Force New Connection/Is Connected/Connected to same location -> " + forceNew + "/" + connection.getChannel().getChannel().isConnected() + "/" + connection.matchesEndpoint(targetHost, targetPort));
            // A stale or mismatched pooled channel is closed before its replacement is opened. For
            // example, a pooled link to host A port 80 asked for host A port 443 fails
            // matchesEndpoint and is closed.
            closeChannel(connection.getChannel().getChannel());
            connection = createConnection(request, targetHost, targetPort, throttle, serial);
        }

        return connection;
    }

    /**
     * Queues a site event naming the address: the numeric IP, or "UNKNOWN" when the name did not
     * resolve and getAddress() is null, plus the host name as given.
     */
    private void queueAddressEvent(InetSocketAddress sockAddr) {
        InternalSiteEvent event = new InternalSiteEvent();
        if (null != sockAddr.getAddress()) {
            event.setContactEmail(sockAddr.getAddress().getHostAddress());
        } else {
            event.setContactEmail("UNKNOWN");
        }
        event.setLocation(sockAddr.getHostName());
        event.setHostname(ConnectionStats.getLoggingInfo());
        WCEventThread.getInstance().queueEvent(event);
    }

    /**
     * Resolves the target, opens a non-blocking channel, optionally binds it to a configured
     * outbound address and starts the connect. Returns null for an unresolved host or any thrown
     * error.
     */
    private ProxyEndpoint createConnection(ConnectionRequest request, String targetHost, int targetPort, BandwidthThrottle2 throttle, String serial) {
        final String methodName = "createConnection";
        ProxyEndpoint connection = null;
        SocketChannel sc = null;

        try {
            InetSocketAddress sockAddr;

            // The InetSocketAddress constructor does the name lookup, so the two timestamps
            // bracket the DNS time.
            request.getContext().setDnsStart(System.currentTimeMillis());

            sockAddr = new InetSocketAddress(targetHost, targetPort);

            request.getContext().setDnsEnd(System.currentTimeMillis());

            // An unresolved host yields no channel and a null result, with an event queued only
            // when product info is enabled.
            if (sockAddr.isUnresolved()) {
                if (cfsCfgMaster.productInfo != null && cfsCfgMaster.productInfo.isEnabled()) {
                    queueAddressEvent(sockAddr);
                }
            } else {
                // Resolved private-range addresses still connect, but an event is queued first
                // when product info is enabled.
                if (sockAddr.getAddress().isSiteLocalAddress()) {
                    if (cfsCfgMaster.productInfo != null && cfsCfgMaster.productInfo.isEnabled()) {
                        queueAddressEvent(sockAddr);
                    }
                }
                // Non-blocking mode makes connect() below return at once instead of waiting for
                // the handshake.
                sc = SocketChannel.open();
                sc.configureBlocking(false);
                String bindAddress = ServiceLocator.getDataValue(DeviceAddress.ofSerial(serial), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_OUTBOUND_PROXY_ADDRESS");
                String bindAddressIpQualifier = ServiceLocator.getDataValue(DeviceAddress.ofSerial(serial), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_OUTBOUND_PROXY_ADDRESS_IP_QUALIFIER");
                // Bind the outbound channel to the configured address when there is no qualifier
                // or the qualifier contains this client's value.
                boolean pl = null != bindAddress && (bindAddressIpQualifier == null || bindAddressIpQualifier.contains(request.getRequestFilter().getClientHost()));
                if (pl) {
                    try {
                        // Port 0 lets the OS pick the local port, and only the source IP is fixed.
                        // A BindException is logged and the connect goes on unbound; other bind
                        // errors fall to the outer catch.
                        sc.bind(new InetSocketAddress(bindAddress, 0));
                    } catch (BindException bex) {
                        if (DebugLogger.getInstance().debugReady())
                            DebugLogger.getInstance().debug(COMPONENT_NAME, methodName,
                                    String.format("ERROR: Could not bind to %s. %s", bindAddress, bex));
                    }
                }

                // True means the connect finished at once. False means it is still pending, and
                // the endpoint is returned in either case.
                if (sc.connect(sockAddr)) {
                    if (logging.getInstance().pproxyReady())
                        logging.getInstance().pproxy(COMPONENT_NAME, methodName, "NEW[CONNECTED]: (" + sockAddr.toString() + ")");
                } else {
                    if (logging.getInstance().pproxyReady())
                        logging.getInstance().pproxy(COMPONENT_NAME, methodName, "NEW[CONNECT-PENDING]: (" + sockAddr.toString() + ")");
                }

                connection = new ProxyEndpoint(sc, targetHost, targetPort, serial);
                connection.getChannel().setBandwidthCap(throttle);
            }
        } catch (Throwable t) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Establishing new connection to " + targetHost + ":" + targetPort + ". (" + t + ")");
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, t);
            // Any failure after open() closes the half-built channel. closeChannel accepts null
            // for the case where open() itself threw.
            connection = null;
            closeChannel(sc);
        }

        return connection;
    }

    /**
     * Closes the channel and logs its local and remote addresses. It ignores null and logs but
     * does not throw close errors, so callers can use it in cleanup paths.
     */
    public void closeChannel(SocketChannel channel) {
        final String methodName = "closeConnection";
        try {
            if (channel != null) {
                if (channel.socket() != null) {
                    if (logging.getInstance().pproxyReady())
                        logging.getInstance().pproxy(COMPONENT_NAME, methodName, "CLOSING: Connection to (" + channel.socket().getLocalSocketAddress() + "/" + channel.socket().getRemoteSocketAddress() + ")");
                }
                channel.close();
            }
        } catch (Throwable t) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: While closing socket:" + channel.toString() + ".(" + t + ")");
        }
    }

    /**
     * Removes the request's pooled endpoint, if any, and closes it. A request with nothing pooled
     * does nothing.
     */
    public void closeConnection(ConnectionRequest request) {
        final String methodName = "closeConnection";

        ProxyEndpoint connection;

        this.connectionLock.acquireUninterruptibly();
        connection = this.connections.remove(request);
        try {
            if (connection != null) {
                // Closing also drops the channel from the pending set and cancels its key, so the
                // manager thread never touches it again.
                closeChannel(connection.getChannel().getChannel());

                registeredChannels.remove(connection.getChannel().getChannel());
                SelectionKey key = connection.getChannel().getChannel().keyFor(this.selector);
                if (key != null) {
                    key.cancel();
                    this.selector.wakeup();
                }
            }
        } catch (Throwable t) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: While closing ID:" + request.getConnectionId() + ".(" + t + ")");
        }
        this.connectionLock.release();
    }

    /**
     * Returns an endpoint to the pool for later reuse by the same request. Null arguments or a
     * channel that is no longer connected are ignored silently and the channel is left as is.
     */
    public void storeConnection(ConnectionRequest request, ProxyEndpoint connection) {
        final String methodName = "storeConnection";

        if (request != null && connection != null && connection.getChannel().getChannel().isConnected()) {

            // A dead manager thread can no longer watch idle channels, so the connection is closed
            // instead of pooled.
            if (this.isAlive()) {
                this.connectionLock.acquireUninterruptibly();
                this.connections.put(request, connection);
                this.registeredChannels.add(connection.getChannel().getChannel());
                this.connectionLock.release();

                // Wakes the thread out of select() so that it registers the new channel on its
                // next pass. Registration is done by that thread itself, since register() can
                // block while a select is in progress.
                this.selector.wakeup();
            } else {
                logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Can't store connection. Thread is dead!");
                closeChannel(connection.getChannel().getChannel());
            }
        }
    }

    /**
     * Drops pool entries whose channel is disconnected or whose socket is closed, such as those
     * the manager thread closed. It does not close anything itself.
     */
    public void cleanup() {
        final String methodName = "cleanup";

        int numRemoved = 0;

        this.connectionLock.acquireUninterruptibly();

        try {
            Iterator<Map.Entry<ConnectionRequest, ProxyEndpoint>> i = connections.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<ConnectionRequest, ProxyEndpoint> entry = i.next();

                // Either flag marks the entry as unusable. Iterator.remove keeps the loop valid
                // while it edits the map.
                if (!entry.getValue().getChannel().getChannel().isConnected() ||
                        entry.getValue().getChannel().getSocket().isClosed()) {
                    i.remove();
                    numRemoved++;
                }
            }
        } catch (Throwable t) {
            logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Unable to clean up properly (" + t.toString() + ")");
        }

        this.connectionLock.release();

        if (logging.getInstance().pproxyReady())
            logging.getInstance().pproxy(COMPONENT_NAME, methodName, "Removed (" + numRemoved + ") deadbeat connections.");
    }

    /**
     * Builds a debug snapshot of pool size, pending count, selector key count and each entry,
     * taken under the lock so the counts agree with each other.
     */
    @Override
    public String toString() {
        final String methodName = "toString";

        StringBuffer buffer = new StringBuffer();

        buffer.append("\n-------------------------------------\n");

        // Each of the three listing sections has its own catch, so a failure in one still leaves
        // the others and the closing line in the output.
        this.connectionLock.acquireUninterruptibly();

        buffer.append("Number of Connections: ").append(connections.size()).append("\n");
        buffer.append("Number of Registers: ").append(registeredChannels.size()).append("\n");
        buffer.append("Number of Keys: ").append(selector.keys().size()).append("\n");

        try {
            for (ProxyEndpoint connection : connections.values()) {
                buffer.append(connection.toString());
            }
        } catch (Throwable t) {
            logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Unable to print properly (" + t.toString() + ")");
            buffer.append("\n........ERROR1 (").append(t.toString()).append("............\n");
        }

        try {
            for (SocketChannel socketChannel : registeredChannels) {
                buffer.append(socketChannel.toString()).append("\n");
            }
        } catch (Throwable t) {
            logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Unable to print properly (" + t.toString() + ")");
            buffer.append("\n........ERROR2 (").append(t.toString()).append("............\n");
        }

        try {
            for (SelectionKey key : selector.keys()) {
                SocketChannel socketChannel = ((SocketChannel) key.channel());
                buffer.append(key.isValid()).append("->").append(socketChannel.toString()).append("\n");
            }
        } catch (Throwable t) {
            logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Unable to print properly (" + t.toString() + ")");
            buffer.append("\n........ERROR3 (").append(t.toString()).append("............\n");
        }

        this.connectionLock.release();

        buffer.append("-------------------------------------\n");

        return buffer.toString();
    }

    /**
     * Manager loop: register pending channels, wait for readiness, close every ready channel, then
     * purge dead pool entries. Any thrown error ends the loop and the thread, and from then on
     * storeConnection closes connections instead of pooling them.
     */
    @Override
    public void run() {
        final String methodName = "run";

        String index;
        // token of the current thread name used as the new name's suffix
        index = StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2);

        //set Name for thread
        Thread.currentThread().setName(COMPONENT_NAME + "-" + index);

        try {
            Set<SelectionKey> selectedKeys;
            int numClosed;

            // The selector exists only from here on; storeConnection's wakeup assumes the thread
            // has reached this point.
            this.selector = Selector.open();

            if (logging.getInstance().pproxyReady())
                logging.getInstance().pproxy(COMPONENT_NAME, methodName, "Started Keep-Alive Connection Manager Thread...");

            for (; ; ) {

                this.connectionLock.acquireUninterruptibly();
                for (SocketChannel channel : registeredChannels) {
                    try {
                        // Only OP_READ is watched. For an idle keep-alive channel, readability
                        // means the server sent data or closed the link, so it can no longer be
                        // reused.
                        channel.register(this.selector, SelectionKey.OP_READ);
                    } catch (Throwable t) {
                        if (logging.getInstance().pproxyReady())
                            logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Unable to Register " + channel.toString() + ". (" + t + ")");
                        closeChannel(channel);
                    }
                }
                // Clearing while still holding the lock keeps a channel stored at this moment from
                // being lost between register and clear.
                registeredChannels.clear();
                this.connectionLock.release();

                // Blocks until a watched channel is readable or storeConnection or getConnection
                // calls wakeup(). A wakeup with no ready keys gives an empty set and just loops.
                selector.select();

                numClosed = 0;

                selectedKeys = selector.selectedKeys();

                for (SelectionKey key : selectedKeys) {
                    // Keys cancelled by getConnection or closeConnection can still show up here.
                    // They are skipped, and their channels are not closed, because those now
                    // belong to a caller.
                    if (!key.isValid()) {
                        if (logging.getInstance().pproxyReady())
                            logging.getInstance().pproxy(COMPONENT_NAME, methodName, "WARNING: Invalid key to (" + ((SocketChannel) key.channel()).socket().getRemoteSocketAddress().toString() + ")");
                        continue;
                    }

                    if (key.channel().isOpen()) {
                        try {
                            // One read drains up to 1024 bytes, or returns -1 at end of stream,
                            // just to log what woke the key; the channel is closed below either
                            // way.
                            int keysRead = ((SocketChannel) key.channel()).read(this.readBuffer);
                            if (logging.getInstance().pproxyReady())
                                logging.getInstance().pproxy(COMPONENT_NAME, methodName, "TIMED-OUT:" + keysRead + ": " + ((SocketChannel) key.channel()).socket().getRemoteSocketAddress().toString() + ". (" + key.toString() + ")");
                        } catch (IOException e) {
                            if (logging.getInstance().pproxyReady())
                                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Reading idle " + key.channel().toString() + ". (" + e + ")");
                        }
                        this.readBuffer.clear();
                    } else {
                        if (logging.getInstance().pproxyReady())
                            logging.getInstance().pproxy(COMPONENT_NAME, methodName, "TIMED-OUT[CLOSED]:" + key.channel().toString() + ". (" + key.toString() + ")");
                    }

                    // Every valid selected key ends with its channel closed, which also cancels
                    // the key. The pool entry stays until cleanup() sees the closed socket.
                    closeChannel((SocketChannel) key.channel());
                    numClosed++;
                }

                // Selected keys are not removed automatically; without this the same keys would be
                // processed again after the next select.
                selectedKeys.clear();

                if (logging.getInstance().pproxyReady())
                    logging.getInstance().pproxy(COMPONENT_NAME, methodName, "Number of timed out connections (" + numClosed + ")");

                // Runs on every pass, so entries closed above leave the map before the next wait.
                cleanup();
            }

        } catch (Throwable t) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Throwable -> " + t);
            if (logging.getInstance().pproxyReady())
                logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, t);
            logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Throwable -> " + t);
            logging.getInstance().catStackTrace(COMPONENT_NAME, methodName, t);

        }

        // Reached only after the loop exits through the catch, because the loop itself never ends
        // normally.
        logging.getInstance().caterror(COMPONENT_NAME, methodName, "ERROR: Major error occured causing Keep-Alive Connection Manager thread to die.");
    }

    /**
     * @return the port
     */
    public int getPort() {
        // Same configured proxy port that cookie-domain requests are redirected to in
        // getConnection.
        return port;
    }

}
