/*
 * Runs syslog listeners keyed by "protocol:port", each made of a syslog4j server on its own
 * thread, an EventDispatcher of consumers and a SyslogMessageBroker job on the shared job queue.
 * open creates a listener the first time a key is seen and then adds the consumer to it. accepts
 * removes a consumer everywhere and closes any listener left with no consumers, and init closes
 * them all. openPort and closePort run under one reentrant lock. The server thread's
 * uncaught-exception handler can also remove and close its own entry. listRules, describe and
 * resolveAddress report broker, consumer and server state as ServerGroup objects or JSON.
 */
package unnamed;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import wc.utils.event.WCEventThread;

public class SyslogDaemon implements Forwarder
{
  /**
   * Holds every piece of one listener so closePort can tear them down together and the status
   * methods can read thread, broker and config.
   */
  private static class ServerEntry
  {
    private final SyslogServerIF server;
    private final EventDispatcher handlers;
    private final SyslogMessageBroker broker;
    private final Thread thread;

    public ServerEntry(final SyslogServerIF server, final EventDispatcher handlers, final SyslogMessageBroker broker,
        final Thread thread)
    {
      this.server = server;
      this.handlers = handlers;
      this.broker = broker;
      this.thread = thread;
    }
  }

  private final ReentrantLock lock = new ReentrantLock();

  /**
   * Keys come from formatKey, so port 514 maps to the protocol's toString followed by ":514"; the
   * same key names the syslog4j instance.
   */
  private final Map<String, ServerEntry> handlers = new HashMap<>();

  /**
   * Set in openPort each time the 200 ms failure wait ends without an error, and reported by
   * listRules as the portOpened time for every server.
   */
  private LocalDateTime lastFailure = null;

  private String formatKey(final Protocol protocol, final int port)
  {
    return String.format("%s:%s", protocol, port);
  }

  /**
   * Builds the config, wires dispatcher to broker to server, starts the server thread and waits
   * briefly for an early crash; any protocol other than TCP takes the UDP branch, and both bind
   * all interfaces.
   */
  private ServerEntry openPort(final Protocol protocol, final int port, final PortEvent.PortEventType portEventType)
      throws IOException
  {
    this.lock.lock();
    try
    {
      SyslogServerConfigIF serverConfig;
      switch (protocol)
      {
      case TCP:
        serverConfig = new TCPNetSyslogServerConfig("0.0.0.0", port);
        break;
      default:
        // The size comes from a system property defaulting to "4096"; an empty value keeps the
        // library default, and a non-numeric value makes parseInt throw NumberFormatException out
        // of openPort.
        final String maxMessageSize = System.getProperty("wc.syslog.udp.maxsize", "4096");
        serverConfig = new UDPNetSyslogServerConfig("0.0.0.0", port);
        if (!maxMessageSize.isEmpty())
        {
          final UDPNetSyslogServerConfig cfg = (UDPNetSyslogServerConfig) serverConfig;
          cfg.setMaxMessageSize(Integer.parseInt(maxMessageSize));
          AuditLog.getInstance().log("syslog-daemon", AuditLog.LogLevel2.INFO,
              String.format("Setting max UDP syslog message to %s", maxMessageSize));
        }
        break;
      }
      final String key = this.formatKey(protocol, port);
      final EventDispatcher sysLogEventHandler = new EventDispatcher();
      // The broker wraps the dispatcher and is registered as a job and the manager started before
      // the server exists, so messages forwarded by LoggerForwardingSyslogMessageHandler have a
      // running consumer.
      final SyslogMessageBroker brokerEventHandler = new SyslogMessageBroker(sysLogEventHandler);
      JobQueueManager.getInstance().getQueue().addJob(brokerEventHandler);
      JobQueueManager.getInstance().start();
      serverConfig.addEventHandler(new LoggerForwardingSyslogMessageHandler(brokerEventHandler));
      final SyslogServerIF server = SyslogServer.createInstance(key, serverConfig);
      final Thread t = new Thread(server);
      t.setName("SyslogServerThread-" + key + "-" + t.getId());
      server.setThread(t);
      final CompletableFuture<Throwable> asyncException = new CompletableFuture<>();
      // Runs on the failing server thread: completing the future lets a still-waiting openPort
      // throw, and the entry is removed and closed. During the initial wait the entry is not yet
      // in the map, so remove returns null and only destroyInstance runs.
      t.setUncaughtExceptionHandler((thread, e) ->
      {
        asyncException.complete(e);
        final var pet = PortEvent.PortEventType.ERROR;
        pet.withDetail(String.format("%s:ERROR: Uncaught exception in syslog thread. %s.\n%s", thread.getName(), e,
            AppLogger.getStackTrace(e)));
        final ServerEntry entry = this.handlers.remove(key);
        if (entry != null)
        {
          this.closePort(entry, pet);
        }
        SyslogServer.destroyInstance(key);
      });
      t.start();
      // The OPENED event is queued before the failure wait, so a port that fails within 200 ms
      // still reports OPENED first.
      WCEventThread.getInstance()
          .queueEvent(new PortEvent(port, new Date(), PortEvent.PortState.OPENED, portEventType));
      try
      {
        // A failure reported by the server thread within the wait means the port could not be opened
        final Throwable ar = asyncException.get(200, TimeUnit.MILLISECONDS);
        // Because this throws, no ServerEntry is returned and open never stores the key; the
        // finally block still releases the lock.
        throw new IOException("Failed to open port " + protocol + ":" + port, ar);
      }
      catch (final TimeoutException | InterruptedException | ExecutionException e)
      {
        this.lastFailure = LocalDateTime.now();
      }
      return new ServerEntry(server, sysLogEventHandler, brokerEventHandler, t);
    }
    finally
    {
      this.lock.unlock();
    }
  }

  /**
   * Reads the port before shutdown, then stops the server, removes the broker job, signals the
   * dispatcher and destroys the instance before queueing CLOSED. Any exception becomes an ERROR
   * port event instead and is not rethrown.
   */
  private void closePort(final ServerEntry serverEntry, final PortEvent.PortEventType portEventType)
  {
    this.lock.lock();
    try
    {
      final int port = serverEntry.server.getConfig().getPort();
      serverEntry.server.shutdown();
      JobQueueManager.getInstance().getQueue().removeJob(serverEntry.broker);
      serverEntry.handlers.onDone();
      SyslogServer.destroyInstance(serverEntry.server);
      WCEventThread.getInstance()
          .queueEvent(new PortEvent(port, new Date(), PortEvent.PortState.CLOSED, portEventType));
    }
    catch (final Exception e)
    {
      final var pet = PortEvent.PortEventType.ERROR;
      pet.withDetail(String.format("%s:ERROR: Unable to close syslog %s. %s.\n%s", Thread.currentThread().getName(),
          serverEntry.server.getProtocol(), e, AppLogger.getStackTrace(e)));
      WCEventThread.getInstance().queueEvent(
          new PortEvent(serverEntry.server.getConfig().getPort(), new Date(),
              PortEvent.PortState.ERROR, pet));
    }
    finally
    {
      this.lock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void open(final Protocol protocol, final int port, final boolean ssl, final boolean compressed,
      final SyslogEventConsumer handler, final PortEvent.PortEventType portEventType) throws IOException
  {
    // An existing listener for the same protocol and port is reused; if openPort throws, nothing
    // is stored and the consumer is not added.
    final String key = this.formatKey(protocol, port);
    ServerEntry entry = this.handlers.get(key);
    if (entry == null)
    {
      entry = this.openPort(protocol, port, portEventType);
      this.handlers.put(key, entry);
    }
    entry.handlers.addHandler(handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean accepts(final SyslogEventConsumer handler, final PortEvent.PortEventType portEventType) throws IOException
  {
    // A consumer is removed from every listener holding it; emptied listeners are only collected
    // here and closed in a second pass, so the map is not changed while its entries are being
    // iterated. Returns true if any listener held the consumer.
    final AtomicBoolean accepted = new AtomicBoolean(false);
    final Set<String> keys = new HashSet<>();
    this.handlers.entrySet().stream()
        .forEach(
            e ->
            {
              if (e.getValue().handlers.removeHandler(handler))
              {
                accepted.set(true);
                if (e.getValue().handlers.hasNoHandlers())
                {
                  keys.add(e.getKey());
                }
              }
            });
    keys.stream().forEach(k ->
    {
      final ServerEntry entry = this.handlers.remove(k);
      if (entry != null)
      {
        this.closePort(entry, portEventType);
      }
    });
    return accepted.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init()
  {
    // Closes every listener with SERVICE_STOP and destroys its instance by key as well, then
    // empties the map so later open calls start fresh.
    this.handlers.entrySet().stream().forEach(e ->
    {
      this.closePort(e.getValue(), PortEvent.PortEventType.SERVICE_STOP);
      SyslogServer.destroyInstance(e.getKey());
    });
    this.handlers.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetStats()
  {
    // Resets the broker statistics and those of each FilteringSyslogEventConsumer; other consumer
    // types have no statistics here.
    this.handlers.values().stream().forEach(v ->
    {
      v.broker.getStats().reset();
      v.handlers.getHandlers().stream().forEach(h ->
      {
        if (h instanceof FilteringSyslogEventConsumer)
        {
          ((FilteringSyslogEventConsumer) h).getStats().reset();
        }
      });
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<ServerGroup> listRules()
  {
    // One status per server, by ascending port. Only FilteringSyslogEventConsumer instances contribute
    // handler statistics.
    return this.handlers.values().stream()
        .sorted((i, j) -> Integer.compare(i.server.getConfig().getPort(), j.server.getConfig().getPort()))
        .map(
            e ->
            {
              final ServerGroup stat = new ServerGroup();
              stat.setBroker(e.broker.getStats());
              stat.setHandlers(e.handlers.getHandlers().stream().filter(h -> h instanceof FilteringSyslogEventConsumer)
                  .map(h -> (FilteringSyslogEventConsumer) h)
                  .map(FilteringSyslogEventConsumer::getStats)
                  .collect(Collectors.toList()));
              // portOpened is the daemon-wide lastFailure, the same for every server, and ssl and
              // compressed are always reported false.
              stat.setServer(ServerGroup.ServerStat.builder()
                  .setStructuredData(e.server.getConfig().isUseStructuredData())
                  .setHost(e.server.getConfig().getHost())
                  .setPort(e.server.getConfig().getPort())
                  .setPortOpened(this.lastFailure)
                  .setSsl(false)
                  .setCompressed(false)
                  .setAliveStatus(String.format("%s(%s)", e.thread.getName(), e.thread.isAlive()))
                  .build()
              );
              return stat;
            })
        .collect(Collectors.toList());
  }

  /**
   * Splits whole seconds into days, hours, minutes and seconds, then the nanosecond part into ms,
   * mcs and ns; 90061.5 s gives "1d 1h 1m 1s 500ms 0mcs 0ns", and under one second only the
   * sub-second part appears.
   */
  private static String formatDuration(Duration duration)
  {
    final var sb = new StringBuilder();
    final long s = duration.getSeconds();
    if (s > 0)
    {
      final long seconds = s % 60;
      final long minutes = s / 60 % 60;
      final long hours = s / (60 * 60) % 24;
      final long days = s / (24 * 60 * 60);
      sb.append(String.format("%dd %dh %dm %ds ", days, hours, minutes, seconds));
    }
    final int n = duration.getNano();
    final long mx_ns = n % 1000;
    final int mcs = n / 1000 % 1000;
    final int ms = n / 1000000 % 1000;
    sb.append(String.format("%dms %dmcs %dns", ms, mcs, mx_ns));
    return sb.toString();
  }

  /**
   * Picks the largest unit not above the value by logarithm; 1536 gives "1.5 kB" with SI units and
   * "1.5 KiB" with binary ones, and anything below one unit, including negatives, is printed as
   * plain bytes.
   */
  private static String formatBytes(long bytes, boolean si)
  {
    final int unit = si ? 1000 : 1024;
    if (bytes < unit)
    {
      return bytes + " B";
    }
    final var exp = (int) (Math.log(bytes) / Math.log(unit));
    final var prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
  }

  /**
   * Broker timestamps equal to LocalDateTime.MIN count as never set and become "N/A"; set ones use
   * the yyyy-MM-dd hh:mm:ss pattern, where hh is the 12-hour clock, while consumer timestamps use
   * ISO format.
   */
  private JSONObject statusToJson(final ServerEntry entry)
  {
    final var ret = new JSONObject();
    final var jThread = new JSONObject();
    jThread.put("name", entry.thread.getName());
    jThread.put("isAlive", entry.thread.isAlive());
    ret.put("thread", jThread);
    final var dtfTo = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss");
    final var jBroker = new JSONObject();
    jBroker.put("queueLength", entry.broker.getStats().getQueueLength());
    // Bytes received are always shown in SI units.
    jBroker.put("bytesReceived", formatBytes(entry.broker.getStats().getBytesReceived().get(), true));
    jBroker.put("eventsTriggered", entry.broker.getStats().getEventsTriggered());
    jBroker.put("eventsPublished", entry.broker.getStats().getEventsPublished());
    if (entry.broker.getStats().getLastEventTriggeredTime().isAfter(LocalDateTime.MIN))
    {
      jBroker.put("lastEventTriggeredTime", entry.broker.getStats().getLastEventTriggeredTime().format(dtfTo));
    }
    else
    {
      jBroker.put("lastEventTriggeredTime", "N/A");
    }
    if (entry.broker.getStats().getLastResetTime().isAfter(LocalDateTime.MIN))
    {
      jBroker.put("lastResetTime", entry.broker.getStats().getLastResetTime().format(dtfTo));
    }
    else
    {
      jBroker.put("lastResetTime", "N/A");
    }
    jBroker.put("startingQueueSize", entry.broker.getStats().getStartingQueueSize());
    jBroker.put("actualQueueSize", entry.broker.getStats().getActualQueueSize());
    if (entry.broker.getStats().getLastSignalStartTime().isAfter(LocalDateTime.MIN))
    {
      jBroker.put("lastSignalStartTime", entry.broker.getStats().getLastSignalStartTime().format(dtfTo));
    }
    else
    {
      jBroker.put("lastSignalStartTime", "N/A");
    }
    if (entry.broker.getStats().getLastSignalStopTime().isAfter(LocalDateTime.MIN))
    {
      jBroker.put("lastSignalStopTime", entry.broker.getStats().getLastSignalStopTime().format(dtfTo));
    }
    else
    {
      jBroker.put("lastSignalStopTime", "N/A");
    }
    if (entry.broker.getStats().getLastSignalDuration() != null)
    {
      jBroker.put("lastSignalDuration", SyslogDaemon.formatDuration(entry.broker.getStats().getLastSignalDuration()));
    }
    else
    {
      jBroker.put("lastSignalDuration", "N/A");
    }
    ret.put("broker", jBroker);
    final var jHandlers = new JSONArray();
    // Only FilteringSyslogEventConsumer instances appear, named by their toString.
    entry.handlers.getHandlers().stream()
        .filter(h -> h instanceof FilteringSyslogEventConsumer)
        .map(h -> (FilteringSyslogEventConsumer) h)
        .map(h ->
        {
          final var stats = h.getStats();
          final var jHandler = new JSONObject();
          jHandler.put("name", h.toString());
          jHandler.put("counter", stats.getReceivedCount());
          jHandler.put("filtered", stats.getFilteredCount());
          jHandler.put("logged", stats.getLoggedCount());
          if (stats.getLastLoggedTime().isAfter(LocalDateTime.MIN))
          {
            jHandler.put("lastLoggedTime", stats.getLastLoggedTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
          }
          else
          {
            jHandler.put("lastLoggedTime", "N/A");
          }
          if (stats.getLastResetTime().isAfter(LocalDateTime.MIN))
          {
            jHandler.put("lastResetTime", stats.getLastResetTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
          }
          else
          {
            jHandler.put("lastResetTime", "N/A");
          }
          return jHandler;
        })
        .forEachOrdered(jHandler -> jHandlers.put(jHandler));
    ret.put("handlers", jHandlers);
    final var jConfig = new JSONObject();
    jConfig.put("useStructuredData", entry.server.getConfig().isUseStructuredData());
    jConfig.put("host", entry.server.getConfig().getHost());
    jConfig.put("port", entry.server.getConfig().getPort());
    ret.put("config", jConfig);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String describe()
  {
    // One JSON status per listener in the map's iteration order, not sorted by port as listRules
    // is.
    final var ret = new JSONArray();
    this.handlers.values().stream()
        .map(this::statusToJson)
        .forEach(jStatus -> ret.put(jStatus));
    return ret.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String resolveAddress(final String key)
  {
    // The key must be in formatKey form; an unknown key yields an empty JSON object, "{}".
    if (this.handlers.containsKey(key))
    {
      return this.statusToJson(this.handlers.get(key)).toString();
    }
    return new JSONObject().toString();
  }
}
