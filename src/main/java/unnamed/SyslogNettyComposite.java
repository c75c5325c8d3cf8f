/*
 * Runs Netty syslog listeners keyed by protocol and port, and reports their state as stats objects
 * and JSON. Each listener has its own broker queue, which feeds a dispatcher of consumers. open
 * starts a listener the first time a key is used: it registers the broker as a job, binds the
 * channels and waits for every bind, then attaches the consumer. Inbound TCP lines and UDP
 * datagrams become SyslogEvent objects that are enqueued on that listener's broker. accepts
 * detaches a consumer from every listener and stops any listener that has no consumers left; init
 * stops them all. startServer and stopServer each hold the shared lock for their whole run.
 */
package unnamed;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PortEvent.PortEventType;
import wc.utils.event.WCEventThread;

public class SyslogNettyComposite implements Forwarder {
    private static final String compositeName = "SyslogNettyComposite";

    /**
     * Holds the bind futures of one listener: one for TCP or for the single-thread UDP path, and
     * one per boss thread for epoll UDP.
     */
    private static class FutureList {
        private final List<ChannelFuture> futures = new ArrayList<>();

        public Collection<ChannelFuture> getFutures() {
            return Collections.unmodifiableCollection(futures);
        }

        /**
         * Counts the futures whose channel is still open; for example, 3 open sockets out of 4
         * binds gives "3 out of 4 alive".
         */
        public String aliveSummary() {
            List alive = futures.stream().
                    map(cf -> cf.channel().isOpen()).
                    filter(v -> v).
                    collect(Collectors.toList());
            return String.format("%d out of %d alive", alive.size(), futures.size());
        }

        /**
         * Returns the local address of any channel that has one, or "N/A" when no channel reports
         * a bound address.
         */
        public String localAddressDescription() {
            return futures.stream().
                    map(cf -> cf.channel().localAddress()).
                    filter(v -> null != v).
                    map(SocketAddress::toString).
                    findAny().orElse("N/A");
        }

        public void add(ChannelFuture cf) {
            futures.add(cf);
        }

        /**
         * Tries to close every channel even after an earlier close throws, collecting the
         * failures. Afterwards it throws a single IOException that carries the failure count and
         * uses the first failure as its cause.
         */
        public void closeAll() throws IOException {
            List errors = new ArrayList(futures.size());
            futures.forEach(
                    (f) -> {
                        try {
                            f.channel().close();
                        } catch (Throwable t) {
                            errors.add(t);
                        }
                    }
            );

            if (!errors.isEmpty()) {
                throw new IOException("ERROR: " + errors.size() + " exceptions while closing channel future.",
                        (Throwable) errors.get(0));
            }
        }
    }

    /**
     * Minimal syslog event. Its defaults are host "localhost", level 5, facility 5 and a date set
     * at construction time. The charset it reports is fixed at UTF-8.
     */
    private static class SyslogEvent implements SyslogServerEventIF {

        public SyslogEvent() {
        }

        /**
         * Strips only trailing CR and LF characters; null and empty input are stored unchanged.
         * For "abc\r\n" (length 5), len steps to 4 ('\n'), then 3 ('\r'), then 2 ('c') and stops,
         * so substring(0,3) gives "abc". An input of only newlines walks len down to -1 and gives
         * "".
         */
        public SyslogEvent(String msg) {
            if (null == msg || msg.isEmpty()) {
                message = msg;
            } else {
                int len = msg.length();
                do {
                    len = len - 1;
                } while (len >= 0 && (msg.charAt(len) == '\n' || msg.charAt(len) == '\r'));
                message = msg.substring(0, len + 1);
            }
        }

        /**
         * The raw bytes are the stripped message re-encoded as UTF-8, not the bytes that arrived
         * on the wire.
         */
        @Override
        public byte[] getRaw() {
            return message.getBytes(StandardCharsets.UTF_8);
        }

        private String message = "";
        private String host = "localhost";
        private int level = 5;
        private int facility = 5;
        private Date date = new Date(Instant.now().toEpochMilli());

        @Override
        public int getFacility() {
            return facility;
        }

        public void setFacility(int facility) {
            this.facility = facility;
        }

        @Override
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        @Override
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public void setHost(String host) {
            this.host = host;
        }

        /**
         * Fixed at true: both handlers set the host from the peer address through setHost rather
         * than parsing it from the message text.
         */
        @Override
        public boolean isHostStrippedFromMessage() {
            return true;
        }

        @Override
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String getCharSet() {
            return "UTF-8";
        }

        public void setCharSet(String charSet) {
        }
    }

    /**
     * Sharable lets Netty accept one instance in several pipelines; initChannel below still
     * creates a new handler for each connection.
     */
    @ChannelHandler.Sharable
    public class TcpSyslogHandler extends SimpleChannelInboundHandler<String> {

        private final SyslogMessageBroker sink;

        public TcpSyslogHandler(SyslogMessageBroker sink) {
            this.sink = sink;
        }

        /**
         * Each framed and decoded line becomes one event. The host is the toString form of the
         * remote socket address, which for an IP connection includes the peer's port as well as
         * its address.
         */
        @Override
        public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
            SyslogServerEventIF e = new SyslogEvent(msg);

            e.setHost(ctx.channel().remoteAddress().toString());
            sink.enqueue(e);

        }
    }

    public class UdpSyslogHandler extends SimpleChannelInboundHandler<DatagramPacket> {

        private final SyslogMessageBroker sink;

        public UdpSyslogHandler(SyslogMessageBroker sink) {
            this.sink = sink;
        }

        /**
         * One datagram becomes one event, decoded as UTF-8 with trailing newlines stripped. Unlike
         * the TCP handler, the host here is the sender's bare IP text without a port.
         */
        @Override
        public void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
            SyslogServerEventIF e = new SyslogEvent(packet.content().toString(CharsetUtil.UTF_8));
            e.setHost(packet.sender().getAddress().getHostAddress());
            sink.enqueue(e);
        }
    }

    /**
     * Bookkeeping for one running listener: its channels, consumer dispatcher, broker and the
     * event loop groups that must be shut down on stop. It also keeps the settings and start time
     * that are shown in stats and JSON.
     */
    private static class ServerEntry {

        private final FutureList composite;
        private final EventDispatcher handlers;
        private final SyslogMessageBroker sink;
        private final Collection<EventLoopGroup> groups;
        private final int port;
        private final boolean ssl;
        private final boolean compressed;
        private final LocalDateTime startTime;

        public ServerEntry(FutureList composite, int port, EventDispatcher handlers, SyslogMessageBroker sink, Collection<EventLoopGroup> groups, boolean ssl, boolean compressed, LocalDateTime startTime) {
            this.composite = composite;
            this.port = port;
            this.handlers = handlers;
            this.sink = sink;
            this.groups = groups;
            this.ssl = ssl;
            this.compressed = compressed;
            this.startTime = startTime;
        }
    }

    /**
     * Shared by startServer and stopServer, so that starting and stopping listeners never
     * interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Keys come from formatKey, which joins the protocol's string form and the port with a colon,
     * for example "TCP:514". resolveAddress expects this same form.
     */
    private final Map<String, ServerEntry> servers = new HashMap<>();

    private String formatKey(Protocol protocol, int port) {
        return String.format("%s:%s", protocol, port);
    }

    /**
     * Creates the dispatcher and broker, starts the job queue, builds the event loop groups, binds
     * the channels and then waits for every bind. If waiting throws, it undoes the registration,
     * closes the channels and shuts down the groups before throwing. On success it queues an
     * OPENED port event and returns the new entry.
     */
    private ServerEntry startServer(Protocol protocol, int port, final boolean ssl, final boolean compressed, PortEvent.PortEventType portEventType) throws IOException {
        final String methodName = "addServer";
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            final EventDispatcher dispatcher = new EventDispatcher();
            final SyslogMessageBroker queue = new SyslogMessageBroker(dispatcher);
            // The broker is registered with the job queue before any channel binds; the failure
            // path below removes it again.
            JobQueueManager.getInstance().getQueue().addJob(queue);

            JobQueueManager.getInstance().start();

            // The worker thread count comes from a system property and defaults to 16. parseInt
            // throws NumberFormatException if the value is not numeric.
            NioEventLoopGroup worker = new NioEventLoopGroup(
                    Integer.parseInt(System.getProperty("wc.syslog.netty.workergroup.threads", "16")),
                    new DefaultThreadFactory("worker-" + port));

            // Every group created below is added here, so the failure path and stopServer can shut
            // all of them down.
            final List<EventLoopGroup> childGroups = new ArrayList<>(2);
            childGroups.add(worker);
            FutureList cf = new FutureList();

            // maxSize caps both the TCP line frame length and the fixed UDP receive buffer; it
            // defaults to 8192 bytes.
            final int maxSize = Integer.parseInt(System.getProperty("wc.syslog.udp.packet.maxsize", "8192"));
            ErrorReporter.getInstance().report("syslog-daemon", ErrorReporter.LogLevel2.INFO, String.format("Setting max syslog message to %s", maxSize));

            switch (protocol) {
                case TCP:
                    NioEventLoopGroup boss = new NioEventLoopGroup(
                            Integer.parseInt(System.getProperty("wc.syslog.netty.bossgroup.threads", "4")),
                            new DefaultThreadFactory("accept-" + port));
                    childGroups.add(boss);

                    // The TCP branch fetches a certificate whether or not ssl is set; a null key
                    // aborts the start with an IOException.
                    InstanceCertificateHandler.CertificateChainKey key = ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getCertificateHandler().buildSyslogCertificate(port);

                    if (key == null) {
                        ErrorReporter.getInstance()
                                .report("syslog-daemon", ErrorReporter.LogLevel2.INFO, String.format("ERROR: Unable to generate certificate for local syslog port %d.", port));
                        throw new IOException(String.format("ERROR: Unable to generate certificate for local syslog port %d.", port));
                    }
                    ChannelFuture tcp = new ServerBootstrap()
                            .group(boss, worker)
                            .channel(NioServerSocketChannel.class)
                            .childHandler(
                                    new ChannelInitializer<SocketChannel>() {
                                        @Override
                                        public void initChannel(SocketChannel socketChannel) throws Exception {
                                            ChannelPipeline p = socketChannel.pipeline();
                                            // The gzip codec goes into the pipeline before
                                            // framing, so lines are split only after the stream
                                            // has been decompressed.
                                            if (compressed) {
                                                p.addLast("gzipdecoder", ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));
                                                p.addLast("gzipencoder", ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
                                            }
                                            // Splits on CRLF or LF. A frame longer than maxSize
                                            // bytes fails with TooLongFrameException instead of
                                            // reaching the handler.
                                            p.addLast("framer", new DelimiterBasedFrameDecoder(maxSize, Delimiters.lineDelimiter()));
                                            p.addLast("decoder", new StringDecoder());
                                            p.addLast("encoder", new StringDecoder());
                                            p.addLast("handler", new TcpSyslogHandler(queue));
                                            // addFirst puts TLS ahead of gzip and framing, so
                                            // incoming bytes are decrypted first; only TLS 1.2 is
                                            // enabled.
                                            if (ssl) {
                                                p.addFirst("ssl", SslContextBuilder.forServer(key.getPrivateKey(), key.getCertificates().toArray(new X509Certificate[0])).
                                                        protocols("TLSv1.2").build().newHandler(socketChannel.alloc()));
                                            }
                                        }

                                    }
                            )
                            .bind(port);
                    cf.add(tcp);
                    break;
                // Every protocol other than TCP takes this UDP branch.
                default:
                    //udp
                    try {
                        // Epoll is a native Linux transport. If creating the group or starting a
                        // bind throws here, the catch falls back to a single NIO datagram channel.
                        int bossThreads = Integer.parseInt(System.getProperty("wc.syslog.netty.bossgroup.threads", "4"));
                        EpollEventLoopGroup epoll = new EpollEventLoopGroup(
                                bossThreads,
                                new DefaultThreadFactory("accept-" + port));
                        childGroups.add(epoll);

                        final Bootstrap b = new Bootstrap()
                                .group(epoll)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .option(EpollChannelOption.SO_REUSEPORT, true)
                                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(maxSize))
                                .channel(EpollDatagramChannel.class)
                                .handler(new ChannelInitializer<EpollDatagramChannel>() {
                                    @Override
                                    public void initChannel(EpollDatagramChannel channel) throws Exception {
                                        channel.pipeline().addLast((ChannelHandler) new UdpSyslogHandler(queue));
                                    }
                                });

                        // One bind per boss thread; SO_REUSEPORT lets the sockets share the port
                        for (int i = 0; i < bossThreads; i++) {
                            ChannelFuture bindFuture = b.bind(port);
                            cf.add(bindFuture);
                        }
                    } catch (Throwable t) {
                        if (AppLogger.instance().isDebugEnabled()) {
                            AppLogger.instance().debug(compositeName, methodName, String.format("ERROR: While launching multi-threaded UDP engine. Switching to single thread. %s", t));
                        }
                        // The fallback runs on the worker group without SO_REUSEPORT, so a single
                        // socket reads the port.
                        ChannelFuture udp = new Bootstrap()
                                .group(worker)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(maxSize))
                                .channel(NioDatagramChannel.class)
                                .handler(
                                        new ChannelInitializer<NioDatagramChannel>() {
                                            @Override
                                            public void initChannel(NioDatagramChannel channel) throws Exception {
                                                channel.pipeline().addLast((ChannelHandler) new UdpSyslogHandler(queue));
                                            }
                                        }
                                )
                                .bind(port);
                        cf.add(udp);
                    }
                    break;
            }

            // Blocks until each bind future completes. If waiting throws, the catch removes the
            // broker job, finishes the dispatcher, closes the channels and shuts down the groups,
            // then rethrows the error wrapped in an IOException.
            try {
                for (ChannelFuture f : cf.getFutures()) {
                    f.await();
                }
            } catch (Throwable t) {
                JobQueueManager.getInstance().getQueue().removeJob(queue);
                dispatcher.onDone();
                try {
                    cf.closeAll();
                } catch (IOException ioe) {
                    // We are going to ignore ioe and throw the offending t exception instead
                    if (AppLogger.instance().isDebugEnabled()) {
                        AppLogger.instance().debug(compositeName, methodName, String.format("ERROR: While closing syslog port %s:%d due to sync exception %s. %s", protocol, port, t, ioe));
                    }
                }
                childGroups.forEach(elg -> elg.shutdownGracefully());
                throw new IOException("ERROR: Syncing server channel", t);
            }
            // The OPENED event is queued only after every wait has returned.
            WCEventThread.getInstance().queueEvent(new PortEvent(port, new Date(), PortEvent.PortState.OPENED, portEventType));
            return new ServerEntry(cf, port, dispatcher, queue, childGroups, ssl, compressed, LocalDateTime.now());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tears down in this order: close the channels, shut down the groups, remove the broker job,
     * finish the dispatcher, then queue a CLOSED event. A failure while closing channels is only
     * logged, so the remaining steps still run. Any other exception is turned into an ERROR port
     * event instead of being thrown.
     */
    private void stopServer(ServerEntry se, PortEvent.PortEventType portEventType) {
        String methodName = "removeServer";
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            final int port = se.port;
            try {
                se.composite.closeAll();
            } catch (IOException ioe) {
                if (AppLogger.instance().isDebugEnabled()) {
                    AppLogger.instance().debug(compositeName, methodName, String.format("ERROR: While closing syslog port %d. %s", port, ioe));
                }
            }
            se.groups.forEach(elg -> elg.shutdownGracefully());

            JobQueueManager.getInstance().getQueue().removeJob(se.sink);
            se.handlers.onDone();
            WCEventThread.getInstance().queueEvent(new PortEvent(port, new Date(), PortEvent.PortState.CLOSED, portEventType));
        } catch (Exception e) {
            PortEventType portEventTypeError = PortEventType.ERROR;
            // The error detail combines the current thread name, the listener's bound address, the
            // exception and its stack trace.
            portEventTypeError.withDetail(String.format("%s:ERROR: Unable to close syslog %s. %s.\n%s", Thread.currentThread().getName(), se.composite.localAddressDescription(), e, AppLogger.getStackTrace(e)));
            WCEventThread.getInstance().queueEvent(new PortEvent(se.port, new Date(), PortEvent.PortState.ERROR, portEventTypeError));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reuses a running listener with the same protocol and port, so ssl, compressed and
     * portEventType only take effect when the listener is first started. If startServer throws,
     * nothing is stored in the map and no handler is added.
     */
    @Override
    public void open(Protocol protocol, int port, final boolean ssl, final boolean compressed, SyslogEventConsumer handler, PortEventType portEventType) throws IOException {
        final String key = formatKey(protocol, port);
        ServerEntry entry = servers.get(key);

        if (null == entry) {
            entry = startServer(protocol, port, ssl, compressed, portEventType);
            servers.put(key, entry);
        }

        entry.handlers.addHandler(handler);
    }

    /**
     * Removes the consumer from every listener and returns true if it was attached to at least
     * one. Listeners left with no consumers are stopped, using the given port event type.
     */
    @Override
    public boolean accepts(final SyslogEventConsumer sessionHandler, PortEventType portEventType) throws IOException {
        AtomicBoolean ret = new AtomicBoolean(false);
        Set<String> pressed = new HashSet<>();
        servers.entrySet().stream().
                forEach(
                        e -> {
                            if (e.getValue().handlers.removeHandler(sessionHandler)) {
                                ret.set(true);
                                if (e.getValue().handlers.hasNoHandlers()) {
                                    pressed.add(e.getKey());
                                }
                            }
                        }
                );

        // Stopping runs after the first pass is complete, so entries are removed from servers only
        // once iteration over its entry set has finished.
        pressed.stream().forEach(
                s -> {
                    ServerEntry ss = servers.remove(s);
                    if (null != ss) {
                        stopServer(ss, portEventType);
                    }
                }
        );

        return ret.get();
    }

    /**
     * Stops every listener with the SERVICE_STOP event type, then empties the map.
     */
    @Override
    public void init() {
        servers.entrySet().stream().forEach(e -> stopServer(e.getValue(), PortEventType.SERVICE_STOP));
        servers.clear();
    }

    /**
     * Resets the broker stats of each listener, plus the stats of any
     * FilteringSyslogEventConsumer; other consumer types are skipped.
     */
    @Override
    public void resetStats() {
        servers.values().stream().
                forEach(e -> {
                    e.sink.getStats().reset();
                    e.handlers.getHandlers().stream().forEach(
                            h -> {
                                if (h instanceof FilteringSyslogEventConsumer) {
                                    ((FilteringSyslogEventConsumer) h).getStats().reset();
                                }
                            });
                });
    }

    /**
     * Returns one ServerGroup per listener, sorted by ascending port. A TCP and a UDP listener on
     * the same port tie, and their relative order then follows the map's iteration order.
     */
    @Override
    public Collection<ServerGroup> listRules() {
        return servers.values().stream().
                sorted((left, right) -> Integer.compare(left.port, right.port)).
                map(
                        l -> {
                            ServerGroup s = new ServerGroup();
                            s.setBroker(l.sink.getStats());
                            s.setHandlers(l.handlers.getHandlers().stream().
                                    filter(h -> h instanceof FilteringSyslogEventConsumer).
                                    map(h -> ((FilteringSyslogEventConsumer) h).getStats()).
                                    collect(Collectors.toList())
                            );
                            s.setServer(
                                    ServerGroup.ServerStat.builder().
                                            setStructuredData(false).
                                            setHost(l.composite.localAddressDescription()).
                                            setPort(l.port).
                                            setPortOpened(l.startTime).
                                            setSsl(l.ssl).
                                            setCompressed(l.compressed).
                                            setAliveStatus(l.composite.aliveSummary()).
                                            build()
                            );

                            return s;
                        }
                ).collect(Collectors.toList());
    }

    /**
     * Prints whole days, hours, minutes and seconds only when the seconds part is above 0, then
     * milliseconds, microseconds and nanoseconds from the nano part. For example, 90061 s plus
     * 1_002_003 ns gives "1d 1h 1m 1s 1ms 2mcs 3ns".
     */
    private static String formatDuration(Duration duration) {
        StringBuilder sb = new StringBuilder();
        long s = duration.getSeconds();
        if (s > 0) {
            long seconds = s % 60;
            long minutes = (s / 60) % 60;
            long hours = (s / 3600) % 24;
            long days = (s / 86400) % 24;
            sb.append(String.format("%dd %dh %dm %ds ", days, hours, minutes, seconds));
        }
        int nano = duration.getNano();
        long ns = nano % 1_000;
        int mcs = (nano / 1_000) % 1_000;
        int ms = (nano / 1_000_000) % 1_000;
        sb.append(String.format("%dms %dmcs %dns", ms, mcs, ns));
        return sb.toString();
    }

    /**
     * Scales by 1000 when si is true and by 1024 otherwise; values below the unit print as plain
     * bytes, for example "999 B". For 1_500_000 with si, log gives exp 2 and prefix 'M', so the
     * result is "1.5 MB". For 2048 in binary mode, exp is 1, giving "2.0 KiB".
     */
    private static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Builds a JSON object with a thread summary, broker stats, stats for each filtering consumer,
     * and the listener's configuration. Broker times use the pattern yyyy-MM-dd hh:mm:ss (a
     * 12-hour clock), while handler times use the ISO local date-time format.
     */
    private JSONObject describeServer(ServerEntry se) {
        JSONObject result = new JSONObject();
        JSONObject thread = new JSONObject();
        thread.put("name", se.composite.localAddressDescription());
        thread.put("isAlive", se.composite.aliveSummary());
        result.put("thread", thread);

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss");

        // QueueBroker
        JSONObject qbStat = new JSONObject();
        qbStat.put("queueLength", se.sink.getStats().getQueueLength());
        qbStat.put("bytesReceived", formatBytes(se.sink.getStats().getBytesReceived().get(), true));
        qbStat.put("eventsTriggered", se.sink.getStats().getEventsTriggered());
        qbStat.put("eventsPublished", se.sink.getStats().getEventsPublished());
        // A timestamp that is not after LocalDateTime.MIN is treated as never set and printed as
        // "N/A".
        if (se.sink.getStats().getLastEventTriggeredTime().isAfter(LocalDateTime.MIN)) {
            qbStat.put("lastEventTriggeredTime", se.sink.getStats().getLastEventTriggeredTime().format(dateTimeFormatter));
        } else {
            qbStat.put("lastEventTriggeredTime", "N/A");
        }
        if (se.sink.getStats().getLastResetTime().isAfter(LocalDateTime.MIN)) {
            qbStat.put("lastResetTime", se.sink.getStats().getLastResetTime().format(dateTimeFormatter));
        } else {
            qbStat.put("lastResetTime", "N/A");
        }
        qbStat.put("startingQueueSize", se.sink.getStats().getStartingQueueSize());
        qbStat.put("actualQueueSize", se.sink.getStats().getActualQueueSize());
        if (se.sink.getStats().getLastSignalStartTime().isAfter(LocalDateTime.MIN)) {
            qbStat.put("lastSignalStartTime", se.sink.getStats().getLastSignalStartTime().format(dateTimeFormatter));
        } else {
            qbStat.put("lastSignalStartTime", "N/A");
        }
        if (se.sink.getStats().getLastSignalStopTime().isAfter(LocalDateTime.MIN)) {
            qbStat.put("lastSignalStopTime", se.sink.getStats().getLastSignalStopTime().format(dateTimeFormatter));
        } else {
            qbStat.put("lastSignalStopTime", "N/A");
        }
        if (se.sink.getStats().getLastSignalDuration() != null) {
            qbStat.put("lastSignalDuration", formatDuration(se.sink.getStats().getLastSignalDuration()));
        } else {
            qbStat.put("lastSignalDuration", "N/A");
        }
        result.put("broker", qbStat);

        // Handlers
        JSONArray handlers = new JSONArray();
        se.handlers.getHandlers().stream().
                filter(h -> h instanceof FilteringSyslogEventConsumer).
                map(FilteringSyslogEventConsumer.class::cast).
                map(h -> {
                    FilteringSyslogEventConsumer.SessionStats fhStats = h.getStats();
                    JSONObject handlerStat = new JSONObject();
                    handlerStat.put("name", h.toString());
                    handlerStat.put("counter", fhStats.getReceivedCount());
                    handlerStat.put("filtered", fhStats.getFilteredCount());
                    handlerStat.put("logged", fhStats.getLoggedCount());

                    if (fhStats.getLastLoggedTime().isAfter(LocalDateTime.MIN)) {
                        handlerStat.put("lastLoggedTime", fhStats.getLastLoggedTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                    } else {
                        handlerStat.put("lastLoggedTime", "N/A");
                    }
                    if (fhStats.getLastResetTime().isAfter(LocalDateTime.MIN)) {
                        handlerStat.put("lastResetTime", fhStats.getLastResetTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                    } else {
                        handlerStat.put("lastResetTime", "N/A");
                    }
                    return handlerStat;
                }).
                forEachOrdered(h -> handlers.put(h));
        result.put("handlers", handlers);

        JSONObject config = new JSONObject();
        config.put("useStructuredData", false);
        config.put("host", se.composite.localAddressDescription());
        config.put("port", se.port);
        config.put("ssl", se.ssl);
        config.put("compressed", se.compressed);

        result.put("config", config);
        return result;
    }

    /**
     * Returns a JSON array with one object per listener, in map iteration order; unlike listRules,
     * the result is not sorted by port.
     */
    @Override
    public String describe() {
        JSONArray result = new JSONArray();

        servers.values().stream().map(this::describeServer).forEach(o -> result.put(o));
        return result.toString();
    }

    /**
     * The address must match a map key exactly, in formatKey form such as "UDP:514"; any other
     * string returns "{}".
     */
    @Override
    public String resolveAddress(String address) {
        if (servers.containsKey(address)) {
            return describeServer(servers.get(address)).toString();
        } else {
            return new JSONObject().toString();
        }
    }
}
