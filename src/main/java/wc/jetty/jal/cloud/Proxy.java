/*
 * Provides proxy administration: connection limits kept in the proxy configuration, clearing of
 * the SSL context cache, statistics on thread pools, selectors, packet reading, syslog and log
 * files, and restarting of listener ports. Most methods branch on
 * cfsCfgMaster.productInfo.isCloud(). In cloud mode they handle each configured port or device
 * serial in turn; otherwise they handle only the standard port and DeviceAddress.fourSerial.
 * Replies are JSON strings with "success":true, while the limit setters throw
 * IllegalArgumentException on bad input.
 */
package wc.jetty.jal.cloud;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceAddress;
import unnamed.CfsData;
import unnamed.PacketMapCache;
import unnamed.ProxyLogHandler;
import unnamed.SelectorHandlerMapSerializer;
import unnamed.ServiceStatusEvent;
import unnamed.ServiceLocator;
import unnamed.SslContextFactory;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.utils.logging.logging;

public class Proxy extends AbstractCloudBase {

  private static final String CURRENT_CLASS_NAME = "Proxy";

  public Proxy(final String ident) {
    super(ident);
  }

  /**
   * The keep-alive limit must be non-negative and strictly below the connection limit. With the
   * defaults of 35000 and 55000, 54999 is accepted and 55000 is rejected. The value is stored as a
   * decimal string.
   */
  public static void setKeepAliveConnectionLimit(final int connectionLimit) {
    if (connectionLimit < 0) {
      throw new IllegalArgumentException("Invalid keep-alive connection limit "
              + connectionLimit);
    }
    if (connectionLimit >= 
            Proxy.getConnectionLimit()) {
      throw new IllegalArgumentException(String
              .format("Keep-Alive connection limit %d greater than connection limit %d",
                      connectionLimit,
                      Proxy.getConnectionLimit()));
    }

    proxyConfiguration
            .getInstance()
            .setParameter("keep_alive_connection_limit",
                    Integer.toString(connectionLimit));
  }

  public static void clearSslContextCache() {
    SslContextFactory
            .getInstance()
            .clear();
  }
  
  /**
   * The connection limit must be non-negative and strictly above the keep-alive limit, so with the
   * defaults 35000 is rejected and 35001 is accepted. Each setter checks the other's current
   * value, so raising both limits requires setting the connection limit first, and lowering both
   * requires setting the keep-alive limit first.
   */
  public static void setConnectionLimit(int connectionLimit) {
    if (connectionLimit < 0) {
      throw new IllegalArgumentException("Invalid connection limit "
              + connectionLimit);
    }
    if (connectionLimit <= 
            Proxy.getKeepAliveConnectionLimit()) {
      throw new IllegalArgumentException(String
              .format("Connection limit %d less than keep-alive limit %d",
                      connectionLimit,
                      Proxy.getKeepAliveConnectionLimit()));
    }

    proxyConfiguration
            .getInstance()
            .setParameter("connection_limit", Integer.toString(connectionLimit));
  }

  /**
   * Falls back to 35000 when the parameter is unset. A stored non-integer makes parseInt throw
   * NumberFormatException, and both setters would fail the same way because they call these
   * getters.
   */
  public static int getKeepAliveConnectionLimit() {
    return Integer.parseInt(proxyConfiguration
            .getInstance()
            .getParameter("keep_alive_connection_limit", "35000"));
  }

  public static int getConnectionLimit() {
    return Integer.parseInt(proxyConfiguration
            .getInstance()
            .getParameter("connection_limit", "55000"));
  }

  /**
   * Wraps the single thread-pool table in a "tables" array, the shape that getSelectorState places
   * under "global".
   */
  private JSONObject getGlobalProxyJSONTableData() {
    final JSONObject jsonObj = new JSONObject();

    final JSONArray tables = new JSONArray();
    tables.put(this.buildTheadPoolTable());

    jsonObj.put("tables", tables);

    return jsonObj;
  }

  /**
   * Each row is a [label, value] pair under the headers Field and State. Every value is read
   * separately from the live executor and tether statistics, so the rows are not one consistent
   * snapshot.
   */
  private JSONObject buildTheadPoolTable() {
    final JSONObject table = new JSONObject();
    table.put("label", "Thread Pool Usage");
    final JSONArray headersArray = new JSONArray();
    Arrays.asList("Field", "State").forEach((header) -> {
      headersArray.put(header);
    });
    table.put("headers", headersArray);

    final JSONArray data = new JSONArray();

    final JSONArray activeThreadsRow = new JSONArray();
    activeThreadsRow.put("Active Threads");
    activeThreadsRow.put(proxyThreads
            .getInstance()
            .threadPoolGet()
            .getExecutor()
            .getActiveCount());

    data.put(activeThreadsRow);

    final JSONArray largestPoolSizeRow = new JSONArray();
    largestPoolSizeRow.put("Highest Concurrent Threads");
    largestPoolSizeRow.put(proxyThreads
            .getInstance()
            .threadPoolGet()
            .getExecutor()
            .getLargestPoolSize());

    data.put(largestPoolSizeRow);

    final JSONArray poolSizeRow = new JSONArray();
    poolSizeRow.put("Pool Size");
    poolSizeRow.put(proxyThreads
            .getInstance()
            .threadPoolGet()
            .getExecutor()
            .getPoolSize());

    data.put(poolSizeRow);

    final JSONArray corePoolSizeRow = new JSONArray();
    corePoolSizeRow.put("Core Pool Size");
    corePoolSizeRow.put(proxyThreads
            .getInstance()
            .threadPoolGet()
            .getExecutor()
            .getCorePoolSize());

    data.put(corePoolSizeRow);

    final JSONArray maximumPoolSizeRow = new JSONArray();
    maximumPoolSizeRow.put("Maximum Pool Size");
    maximumPoolSizeRow.put(proxyThreads
            .getInstance()
            .threadPoolGet()
            .getExecutor()
            .getMaximumPoolSize());

    data.put(maximumPoolSizeRow);

    final JSONArray httpTetherActiveThreadsRow = new JSONArray();
    httpTetherActiveThreadsRow.put("HTTP Tether Active Threads");
    httpTetherActiveThreadsRow.put(ServiceLocator.getConnectionSettings(this.getIdent())
            .getTetherStats()
            .getHttpActiveThreads());

    data.put(httpTetherActiveThreadsRow);

    final JSONArray httpTetherQueueSizeRow = new JSONArray();
    httpTetherQueueSizeRow.put("HTTP Tether Queue");
    httpTetherQueueSizeRow.put(ServiceLocator.getConnectionSettings(this.getIdent())
            .getTetherStats()
            .getHttpQueueSize());

    data.put(httpTetherQueueSizeRow);

    final JSONArray httpsTetherActiveThreadsRow = new JSONArray();
    httpsTetherActiveThreadsRow.put("HTTPS Tether Active Threads");
    httpsTetherActiveThreadsRow.put(ServiceLocator.getConnectionSettings(this.getIdent())
            .getTetherStats()
            .getHttpsActiveThreads());

    data.put(httpsTetherActiveThreadsRow);

    final JSONArray httpsTetherQueueSizeRow = new JSONArray();
    httpsTetherQueueSizeRow.put("HTTPS Tether Queue");
    httpsTetherQueueSizeRow.put(ServiceLocator.getConnectionSettings(this.getIdent())
            .getTetherStats()
            .getHttpsQueueSize());

    data.put(httpsTetherQueueSizeRow);

    table.put("data", data);

    return table;
  }

  public String getSelectorState() throws JSONException {
    final JSONObject json = new JSONObject();

    final JSONArray selectors = new JSONArray();

    final SelectorHandlerMapSerializer serializer
            = new SelectorHandlerMapSerializer();

    // Waits on each state future in turn. A future that is interrupted or fails is printed to
    // standard output and left out, so the reply still reports success with fewer selectors.
    proxyThreads
            .getInstance()
            .getStateFutures()
            .forEach((task) -> {
              try {
                final JSONObject obj = serializer.serialize(task.get());
                selectors.put(obj);
              } catch (InterruptedException | ExecutionException ex) {
                ex.printStackTrace(System.out);
              }
            });

    final JSONArray global = new JSONArray();
    global.put(this.getGlobalProxyJSONTableData());

    json.put("global", global);
    json.put("selectors", selectors);

    json.put("success", true);

    return json.toString();
  }

  /**
   * Returns the packet cache's statistics string unchanged, without wrapping it in JSON.
   */
  public String getPacketReaderStats() {
    return PacketMapCache
            .getInstance()
            .getCacheStats();
  }

  /**
   * Closes and reopens each proxy listener with the RECOVERY event kind so that it reloads. In
   * cloud mode each configured port is cycled under the device address for its serial, negative
   * ports are skipped, and only ports that were cycled appear in "ports". Otherwise the single
   * standard port is cycled for DeviceAddress.fourSerial. Debug lines are written only while
   * pmedReady is true.
   */
  public String resetProxyPorts() throws IOException {
    final String CURRENT_METHOD_NAME = "resetProxyPorts";

    final JSONObject jsonObj = new JSONObject();
    final JSONArray ports = new JSONArray();

    if (cfsCfgMaster.productInfo.isCloud()) {
        final int[] proxyPorts = ServiceLocator.getDefaultAccess().getProxyPorts();
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(Proxy.CURRENT_CLASS_NAME,
                    CURRENT_METHOD_NAME,
                    "Number of cloud proxy ports to reset: " + proxyPorts.length);
        }

        for (final int port : proxyPorts) {
            if (port < 0) {
                continue; 
            }
            DeviceAddress account = DeviceAddress
                            .ofSerial(
                                    ServiceLocator
                                    .getDefaultAccess()
                                    .getSerialForPort(port)
                            );
            // cycle the port to force a reload!
            proxyThreads
                    .getInstance()
                    .removeProxyPort(
                    port,
                    ServiceStatusEvent.EventKind.RECOVERY
            );             
            proxyThreads
                    .getInstance()
                    .addProxyPort(
                            account, 
                            port,
                            ServiceLocator.getReporterOverride(),
                            ServiceStatusEvent.EventKind.RECOVERY
                    );
                       
            ports.put(port);

            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(Proxy.CURRENT_CLASS_NAME,
                        CURRENT_METHOD_NAME,
                        "Opened cloud proxy port " + port + " listener.");
            }
        }
    } else {
        // cycle the port to force a reload!
        proxyThreads
                .getInstance()
                .removeProxyPort(
                CfsData.cfsConfig.portGet(), 
                ServiceStatusEvent.EventKind.RECOVERY
        );

        proxyThreads
                .getInstance()
                .addProxyPort(
                        DeviceAddress.fourSerial,
                        CfsData.cfsConfig.portGet(),
                        ServiceLocator.getReporterOverride(),
                        ServiceStatusEvent.EventKind.RECOVERY
                );
        ports.put(CfsData.cfsConfig.portGet());
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(Proxy.CURRENT_CLASS_NAME,
                    CURRENT_METHOD_NAME,
                    "Opened standard proxy port"
                    + CfsData.cfsConfig.portGet()
                    + " listener.");
        }

    }

    jsonObj.put("ports", ports);
    jsonObj.put("success", true);

    return jsonObj.toString();
  }

  /**
   * Collects syslog notifier stats per serial. In cloud mode every serial appears; one without
   * stats still gets an object holding just its "key", because the fallback supplier yields "{}".
   * Outside cloud mode the single entry is added only when stats are present. Each stats string
   * must parse as a JSON object, or the JSONObject constructor throws JSONException.
   */
  public String getSyslogTransmissionStats() {
    final JSONObject jsonObj = new JSONObject();
    final JSONArray jsonArray = new JSONArray();

    if (cfsCfgMaster.productInfo.isCloud()) {
      ServiceLocator
              .getDefaultAccess()
              .getSerials()
              .stream()
              .forEach((key) -> {
                final JSONObject obj = new JSONObject(ServiceLocator.getMessageNotifier(DeviceAddress.ofSerial(key))
                        .getStats()
                        .orElse(() -> {
                          return "{}";
                        })
                        .get()
                );

                obj.put("key", key);
                jsonArray.put(obj);
              });
    } else {
      ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial)
              .getStats()
              .ifPresent((statsSupplier) -> {
                final JSONObject obj = new JSONObject(statsSupplier.get());
                obj.put("key", DeviceAddress.fourSerial.getSerialNumber());
                jsonArray.put(obj);
              });
    }

    jsonObj.put("stats", jsonArray);
    jsonObj.put("success", true);

    return jsonObj.toString();
  }

  /**
   * Looks up the java.util.logging logger named "wc.proxy" plus the serial, so an empty serial
   * reads the logger named "wc.proxy". Only ProxyLogHandler instances with a non-null current path
   * count, and only the last path element is returned, so "logs/p/proxy1.log" gives "proxy1.log".
   * When several handlers qualify, findAny may return any one of them.
   */
  private Optional<String> getCurrentProxyFilename(final String serial) {
      final Logger logger = Logger.getLogger("wc.proxy" + serial);
      if( null == logger || 0 == logger.getHandlers().length ) {
          return Optional.empty();
      }
      
      return Arrays.asList(logger.getHandlers())
              .stream()
              .filter((handler) -> {
                  return handler instanceof ProxyLogHandler;
              })
              .map((handler) -> {
                  return (ProxyLogHandler) handler;
              })
              .map((ProxyLogHandler handler) -> {
                  return handler.getCurrentPath();
              })
              .filter((final String path) -> {
                  return null != path;
              })
              .map((s) -> { 
                  return Paths.get(s); 
              })
              .map((p) -> { 
                  return p.getFileName(); 
              })
              .map((p) -> { 
                  return p.toString(); 
              })
              .findAny();
  }
  
  /**
   * Lists the current log file name for each serial in cloud mode, or for the standard device
   * otherwise, with "N/A" when no file is found. The non-cloud entry is keyed by fourSerial's
   * serial number, but its logger is looked up with an empty serial.
   */
  public String getCurrentProxyFile() {
    final JSONObject jsonObj = new JSONObject();
    final JSONArray jsonArray = new JSONArray();

    if (cfsCfgMaster.productInfo.isCloud()) {
        ServiceLocator
                .getDefaultAccess()
                .getSerials()
                .stream()
                .forEach((key) -> {
                    final JSONObject obj = new JSONObject();
                    obj.put("key", key);
                    obj.put("currentProxyFile", 
                            this.getCurrentProxyFilename(key)
                            .orElse("N/A"));
                    jsonArray.put(obj);
                  });
    } else {
      JSONObject obj = new JSONObject();
          obj.put("key", DeviceAddress.fourSerial.getSerialNumber());
        obj.put("currentProxyFile", this.getCurrentProxyFilename("")
                .orElse("N/A"));
      jsonArray.put(obj);
    }

    jsonObj.put("stats", jsonArray);
    jsonObj.put("success", true);
    return jsonObj.toString();
  }

 

}
