/*
 * Uploads per-node usage statistics once a day. The constructor fixes the run hour, picking a
 * random one when the given hour is out of range. The default account can be replaced with
 * setAccount. Each run checks a system-property switch, resolves a metric server configuration and
 * lists the nodes through a NodeClient. For each node it builds a JSON record with disk space,
 * configured source types, an active id count and a month of growth figures, and submits it
 * wrapped in an UploadRecord. A failed lookup for an optional field leaves that field out, while
 * failures of the configuration or client lookups are logged and end the run.
 */
package unnamed;

import com.wc.reporter.metric.client.NodeClient;
import com.wc.reporter.metric.client.models.DailyCumulativeNodesData;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.elasticsearch.ElasticsearchException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class MetricUsageUploadTimerTask extends TimerTask2 {

  private static final String TAG = "MetricUsageUploadTask";
  public static final String TITLE = "Metric Usage Upload Task";
  
  private final int hour;
  /**
   * This field is not final, so setAccount can switch it. It chooses the metric server suffix in
   * multi-tenant mode and the data scope for the active id count.
   */
  private DeviceAddress account;

  public MetricUsageUploadTimerTask(final int atHour) {
    final Random rand = new Random(System.currentTimeMillis());

    // The random hour is seeded from the clock and drawn before the range check, so an invalid
    // atHour such as 24 yields a random hour from 0 to 23.
    int uploadStatsHour = rand.nextInt(24);
    if ((atHour >= 0) && (atHour <= 23)) {
      uploadStatsHour = atHour;
    }

    hour = uploadStatsHour;

    if (AppLogger.getInstance().isInfoReady()) {
      AppLogger.getInstance().info(TAG, "constructor",
          String.format("Running metric usage statistics upload at: %d", atHour));
    }
    
    account = DeviceAddress.fourSerial;
  }

  public void setAccount(final DeviceAddress account) {
    this.account = account;
  }

  @Override
  public String getName() {
    return TITLE;
  }

  @Override
  public Date getFirstDate() {
    return nextOccurrenceAtHour(hour);
  }

  @Override
  public long getRepeatDelay() {
    // One day is 86,400 seconds, returned as 86,400,000 milliseconds.
    return Duration.ofDays(1).getSeconds() * 1000;
  }

  /**
   * Wraps one node's JSON record so the upload queue sends it under the type "metric_usage".
   */
  public static class UploadRecord extends UploadEvents.Event {

    private final JSONObject json;

    public UploadRecord(final JSONObject json) {
      this.json = json;
    }

    public JSONObject getJson() {
      return json;
    }

    public String getType() {
      return "metric_usage";
    }
  }

  /**
   * Get node statistics for daily growth and current usage.
   */
  @Override
  public void doTask() {
    final String methodName = "doTask";
    
    final String enabled = System.getProperty("wc.stats.upload.enabled", "true");
    // Any value other than "true" in any case disables the upload, because Boolean.parseBoolean
    // returns false for it. The default is "true".
    if (!Boolean.parseBoolean(enabled)) {
      ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.WARNING,
          String.format("Stats tracking disabled!"));
      return;
    }

    try {
      // Single-tenant setups use an empty suffix, so the server lookup does not include an account
      // serial.
      final String suffix = cfsCfgMaster.settings.isMultiTenant() ?
          account.getSerialNumber() : "";
      final Optional<MetricServerConfiguration> server =
          ServiceLocator.createMetricReporter(suffix);
      
      if (!server.isPresent()) {
        if (AppLogger.getInstance().isErrorReady()) {
          AppLogger.getInstance().error(TAG, methodName, String.format("No metric server configuration to check node usage"));
        }
        return;
      }
      
      // The source-type list is built once per run and shared by every node record. For example,
      // types "b" and "a" become "a,b".
      final StringBuilder sourceTypes = new StringBuilder();
      cfsCfgMaster.xmgr.getXmlLogfiles()
          .stream()
          .map(xmlLogfiles::typeOfProxyGet)
          .sorted()
          .forEachOrdered(type -> {
            sourceTypes.append(sourceTypes.length() > 0 ? "," : "");
            sourceTypes.append(type);
          });

      // The client is closed by try-with-resources. The catch of Throwable below also covers
      // building the client and listing nodes, so those failures are logged here and do not reach
      // the outer handler.
      try (NodeClient nodeClient = 
          com.wc.reporter.metric.client.NodeClient.newBuilder()
            .addMasterMetric(server.get().getServer(), server.get().getPort(), "http")
            .setTimeout(600000)
          .build()) {
      
        nodeClient.listNodes()
            .stream()
            .forEach(node -> {
              final JSONObject json = new JSONObject();
              // Each record gets a fresh random id, so every node in every run has its own id.
              json.put("id", UUID.randomUUID().toString());
              json.put("serial", CfsData.cfsConfig.serialNumberGet());
              json.put("datetime", ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));
              json.put("node_host", node.getId());
              json.put("disk_space_remaining", node.getTotal().getAvailableBytes());
              json.put("source_types", sourceTypes.toString());

              try {
                // If this lookup fails, the field is left out and the record is still uploaded.
                json.put("total_active_ids", countActiveIds(account));
              } catch (Exception ex) {
                if (AppLogger.getInstance().isErrorReady()) {
                  AppLogger.getInstance().error(TAG, methodName, String.format("ERROR: Unable to look up active id count. %s", ex));
                }
              }

              try {
                /* Look up the average daily growth and peak growth */
                final DailyCumulativeNodesData data = nodeClient.getDailyCummulativeNodesStats(
                    ".wc_metricnodeusage",
                        LocalDateTime.now().minusMonths(1), LocalDateTime.now(), node.getId());
    
                // Growth fields are added only when data exists and its average is a number, so a
                // node with no history yields a record without them.
                if (data != null && !Double.valueOf(data.getAverageDailyGrowth()).isNaN()) {
                  json.put("daily_growth_avg", data.getAverageDailyGrowth());
                  json.put("peak_growth",  data.getPeakDailyGrowth().getValue());
                }
              } catch (ElasticsearchException | IOException ex) {
                if (AppLogger.getInstance().isErrorReady()) {
                  AppLogger.getInstance().error(TAG, methodName, String.format("ERROR: While looking up cummulative node (%s) disk usage. %s", node.getHost(), ex));
                }
              } 
              
              // The record is submitted whether or not the optional lookups succeeded.
              UploadService.getInstance().getQueue().submit(new UploadRecord(json), new UploadEvents.Listener());
            });
      } catch (Throwable err) {
        if (AppLogger.getInstance().isErrorReady()) {
          AppLogger.getInstance().error(TAG, methodName, String.format("ERROR: While looking up node disk usage. %s", err));
        }
      }
    } catch (Exception err) {
      if (AppLogger.getInstance().isErrorReady()) {
        AppLogger.getInstance().error(TAG, methodName, String.format("ERROR: Unable to upload metric usage statistics. %s", err));
        AppLogger.getInstance().exception(TAG, methodName, err.getCause() != null ? err.getCause() : err);
      }
    }
  }
  
  /**
   * Counts the distinct user.keyword values over the last month, measured in the account's time
   * zone, leaving out values that end in "#" or "$". The fourSerial account uses an empty suffix
   * and other accounts use their serial. For values "alice", "host1$" and "svc#" the count is 1.
   */
  private static long countActiveIds(final DeviceAddress account) throws Exception {
    final ZonedDateTime aMonth = ZonedDateTime.now(ServiceLocator.getZoneSettings(account).getZoneId()).minusMonths(1);
    final String suffix = 
        account.equals(DeviceAddress.fourSerial) ? "" : account.getSerialNumber();

    final DistinctMetricValuesGetter dmvg = new DistinctMetricValuesGetter(suffix, "user.keyword")
        .withSize(100000)
        .withDateRange(aMonth, ZonedDateTime.now(ServiceLocator.getZoneSettings(account).getZoneId()));
    
    final Collection<DistinctMetricValuesGetter.DistinctValue> users = dmvg.call();
    return users.stream(). 
        filter(metricValue -> !metricValue.value().endsWith("#")).
        filter(metricValue -> !metricValue.value().endsWith("$")).count();
  }
}
