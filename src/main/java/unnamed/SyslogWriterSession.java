/*
 * Sends formatted web log records to a syslog server over a Netty TCP channel, optionally with
 * gzip and TLS, and passes each record to an optional listener session. One daemon Timer drives
 * connecting: the constructor schedules the first attempt, failed attempts reschedule with a
 * growing delay up to a limit, and addRecord closes a dead or failing channel and schedules a new
 * attempt. TransmitStats counts each record by the connection state it met and is cleared at each
 * local midnight. onDone stops the timer, closes channel and event loop, then ends the listener.
 */
package unnamed;

import wc.utils.logging.logging;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.json.JSONObject;

public class SyslogWriterSession implements WebLogSession {
  private final static String sessionName = "WebLogSyslogWritingSession";
  public enum ConnectionState {NOT_CONNECTED, CONNECTED, CONNECT_PENDING, CONNECT_FAILED,
                               WRITE_FAILED, CHANNEL_NOT_ACTIVE};
  private final int sslBufferSize;
  private final ClfLogFormatter formatter;
  private EventLoopGroup workerGroup;
  /**
   * Counts writes since the last flush; set back to 0 when it reaches sslBufferSize.
   */
  private final AtomicInteger writeCount;
  private Optional<WebLogSession> listener;
  /**
   * Written by the connect listener on Netty's event loop thread and read by addRecord callers,
   * hence volatile.
   */
  volatile Channel channel;
  volatile ConnectionState state;
  /**
   * Default 20; once connectAttempts reaches it after a failure, no further attempt is scheduled.
   */
  final int maxConnectAttempts = Integer.parseInt(System.getProperty("wc.syslog.tcp.connect.max.attempts", "20"));
  /**
   * Builds a fresh TimerTask for each schedule, since java.util.Timer rejects a task that was
   * already scheduled.
   */
  final Supplier<TimerTask> reconnectTaskFactory;
  final Timer connectTimer = new Timer("Timer-SyslogClientConnect", true);
  final AtomicInteger connectAttempts = new AtomicInteger(0);

  public static final class TransmitStats implements MessageNotifier.MessageSupplier {
    /**
     * Filled with a zero counter for every ConnectionState in the constructor, so incrementBucket
     * always finds its key.
     */
    private final Map<ConnectionState, AtomicLong> buckets = new HashMap<>();

    public TransmitStats() {
      Arrays.asList(ConnectionState.values()).stream().forEach(state -> buckets.put(state, new AtomicLong(0)));
    }

    public Map<ConnectionState, AtomicLong> getBuckets() {
      return buckets;
    }

    private void incrementBucket(ConnectionState state) {
      buckets.get(state).incrementAndGet();
    }

    private void reset() {
      buckets.values().stream().forEach(bucket -> bucket.set(0));
    }

    @Override
    public String get() {
      return new JSONObject(buckets).toString();
    }

    @Override
    public String toString() {
      return "SyslogClientTransmitStats{" + "buckets=" + buckets + '}';
    }
  }

  private final TransmitStats stats = new TransmitStats();

  public SyslogWriterSession(final String host, final int port, final boolean useGzip, final boolean useSsl) {
    // Default 1000: the channel is flushed once per 1000 writes.
    sslBufferSize = Integer.parseInt(System.getProperty("wc.syslog.tcp.ssl.buffer.size", "1000"));
    writeCount = new AtomicInteger(0);
    listener = Optional.empty();
    state = ConnectionState.NOT_CONNECTED;
    formatter = new ClfLogFormatter(false) ;
    workerGroup = new NioEventLoopGroup();

    Bootstrap bootstrap = new Bootstrap();
    bootstrap.group(workerGroup).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_KEEPALIVE, true).handler(new ChannelInitializer<SocketChannel>() {
      @Override
      public void initChannel(final SocketChannel channel) throws Exception {
        final ChannelPipeline pipeline = channel.pipeline();
        // Inbound bytes are gunzipped before string decoding and outbound strings gzipped after
        // encoding, because Netty runs inbound handlers head to tail and outbound handlers tail to
        // head.
        if (useGzip) {
          pipeline.addLast("gzipdecoder", ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));
          pipeline.addLast("gzipencoder", ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
        }
        pipeline.addLast("decoder", new StringDecoder());
        pipeline.addLast("encoder", new StringEncoder());
        if (logging.getInstance().pdebugReady()) {
          pipeline.addLast("handler", new LoggingHandler(LogLevel.INFO));
        }

        // addFirst puts TLS at the head, so it wraps the already compressed bytes even though it
        // is added last.
        if (useSsl) {
          pipeline.addFirst("ssl", SslContextBuilder.forClient().protocols("TLSv1.2")
              .trustManager(CertificateAuthority.getInstance().getCertificateAuthorityCertificate()).build()
              .newHandler(channel.alloc(), host, port));
        }
      }
    });

    final InetSocketAddress address = new InetSocketAddress(host, port);
    reconnectTaskFactory = () -> new TimerTask() {
      @Override
      public void run() {
        try {
          if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "timerTask", String.format("Starting syslog client session to %s on port %d attempt #: %d", host, port, connectAttempts.get()));
          // Marked pending before connecting; the listener below replaces it with CONNECTED or
          // CONNECT_FAILED.
          state = ConnectionState.CONNECT_PENDING;
          bootstrap.connect(address).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
              if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "timerTask", String.format("Syslog Client Connection Succeeded to %s", future.channel().remoteAddress()));
              state = ConnectionState.CONNECTED;
              channel = future.channel();
              // A success clears the count, so later failures start again from a 30-second delay.
              connectAttempts.set(0);
            } else {
              int attempts = connectAttempts.incrementAndGet();
              if (future.isCancelled()) {
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "timerTask", String.format("Cancelled connection to %s on port %d", host, port));
                // A cancelled attempt is counted but schedules no retry.
                state = ConnectionState.CONNECT_FAILED;
              } else if (future.cause() != null) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(SyslogWriterSession.sessionName, "timerTask", String.format("ERROR: Unable to connect to %s on %d due to %s", host, port, future.cause()));
                ErrorReporter.getInstance().report("SyslogClient", ErrorReporter.LogLevel2.INFO, String.format("ERROR: Unable to connect to %s on %d for the %d time due to %s", host, port, attempts, future.cause()));
                state = ConnectionState.CONNECT_FAILED;
                // Delay is 30 s times the attempt number: 30 s after the first failure, 60 s after
                // the second; with the default limit of 20 the last retry follows the 19th
                // failure, after 570 s.
                if (connectAttempts.get() < maxConnectAttempts) {
                  // we try to reconnect ever more infrequently
                  connectTimer.schedule(reconnectTaskFactory.get(), (30 * 1000)*attempts);
                } else {
                  ErrorReporter.getInstance().report("SyslogClient", ErrorReporter.LogLevel2.INFO, String.format("ERROR: Too many failed attempts (%d) to connect to %s on %d. Will not try again.", attempts, host, port));
                }
              }

            }
          });
        } catch (final Exception e) {
          // A failure to start the attempt itself is only logged; no retry is scheduled.
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(SyslogWriterSession.sessionName, "constructor", String.format("ERROR: Unable to start syslog client session to %s on port %d", host, port));
          }
        }
      }
    };

    if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "constructor", String.format("Syslog Client Connection supplier Succeeded to %s", address));
    // start the initial connection
    scheduleConnect(0);
    // Next local midnight; the stats reset then repeats every 24 hours.
    Date firstDayMidNight = Date.from(ZonedDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).plusDays(1).toInstant());
    connectTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        ErrorReporter.getInstance().report("SyslogClient", ErrorReporter.LogLevel2.INFO, String.format("Resetting stats from previous day: %s", stats));
        stats.reset();
      }
    }, firstDayMidNight, Duration.ofDays(1).toMillis());
  }


  private void scheduleConnect(int delay) {
    if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "timerTask", String.format("Trying to connect in %d seconds", delay/1000));
    // Every call in this class passes 0, so the attempt starts at once on the timer thread.
    connectTimer.schedule(reconnectTaskFactory.get(), delay * 30000);
  }

  private Optional<ChannelFuture> closeChannel() {
    if (channel != null) {
      // The field is cleared before closing so addRecord, which checks channel != null, stops
      // writing to it.
      state = ConnectionState.NOT_CONNECTED;
      Channel openChannel = channel;
      channel = null;
      if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "closeChannel", String.format("Syslog Client Connection closing connection %s.", openChannel));
      // Pushes writes still queued since the last counted flush before the close.
      openChannel.flush();
      return Optional.of(openChannel.close());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public void onDone() {
    // Cancelled first so no further scheduled connect or daily reset runs during shutdown.
    connectTimer.cancel();
    // Waits for the close to finish before shutting down the event loop that performs it.
    closeChannel().ifPresent(ChannelFuture::syncUninterruptibly);
    if (workerGroup != null) {
      workerGroup.shutdownGracefully().syncUninterruptibly();
    }
    // reset data
    stats.reset();
    listener.ifPresent(WebLogSession::onDone);
  }

  public void setListener(final WebLogSession listener) {
    this.listener = Optional.ofNullable(listener);
  }

  @Override
  public void addRecord(final WebLogRecord record) {
    // The listener gets every record, whether or not the channel is connected.
    listener.ifPresent(webLogSession -> webLogSession.addRecord(record));
    if (state == ConnectionState.CONNECTED && channel != null) {
      if (!channel.isActive()) {
        if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "addRecord", String.format("WARNING: Channel %s is no longer active. Reset.", channel));
        // reset channel
        closeChannel();
        // try to reconnect
        scheduleConnect(0);
        // The record that found the channel inactive is counted as CHANNEL_NOT_ACTIVE and not
        // sent.
        stats.incrementBucket(ConnectionState.CHANNEL_NOT_ACTIVE);
        return;
      }

      // write only queues the message; nothing leaves until a flush.
      final ChannelFuture future = channel.write(formatter.format(record.getLogRecord()));
      // Example: with sslBufferSize 1000, records 1 to 999 are only queued and the 1000th triggers
      // the flush and resets the counter.
      if (writeCount.incrementAndGet() == sslBufferSize) {
        writeCount.set(0);
        channel.flush();

        // only if WE flush can we detect errors
        future.awaitUninterruptibly();
        // Only the future of this last write is checked; on failure the record is counted as
        // WRITE_FAILED instead of under its state.
        if (future.cause() != null) {
          stats.incrementBucket(ConnectionState.WRITE_FAILED);

          if (logging.getInstance().perrReady()) logging.getInstance().perr(SyslogWriterSession.sessionName, "addRecord", String.format("ERROR: Unable to write message due to %s", future.cause()));
          closeChannel();
          scheduleConnect(0);
          return;
        } else {
          if (logging.getInstance().pminReady()) logging.getInstance().pmin(SyslogWriterSession.sessionName, "addRecord", String.format("OK: flushed channel. Done: %s. Success: %s", future.isDone(), future.isSuccess()));
        }
      }
    }
    // Counts the record under the state it met, such as NOT_CONNECTED or CONNECT_PENDING while no
    // connection exists.
    stats.incrementBucket(state);
  }

  public TransmitStats getStats() {
    return stats;
  }
}
