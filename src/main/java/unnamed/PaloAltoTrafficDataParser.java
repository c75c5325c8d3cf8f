/*
 * Turns syslog firewall traffic messages into Elasticsearch bulk-index entries and sends them in
 * batches. process picks out comma-separated messages that carry the traffic marker, maps fixed
 * field positions into a TrafficData, and passes it to the accumulator. When a user is set, the
 * group is looked up through the shared resolver. The accumulator formats each record as an action
 * line plus a document line, buffers them under a lock, and flushes to the sink when the buffer
 * grows past its limit or when a background timer finds no flush for over thirty minutes. reset
 * does a final flush and stops the timer.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;

public class PaloAltoTrafficDataParser extends FilteringSyslogEventConsumer {
private static final String PARSER_NAME = "PaloAltoTrafficDataParser";
/**
 * Character count that, once passed, makes append flush the buffer.
 */
private static final int DEFAULT_BUFFER_SIZE = 40_960;

private final TrafficDataBufferAccumulator accumulator;

private final class TrafficData {
  private String source;
  private String ip;
  private String user;
  private String group;
  private String application;
  private String action;
  private long totalBytes;
  private long sentBytes;
  private long receivedBytes;
  private ZonedDateTime dateTime;
  private String category;
  private String country;
  private String protocol;
  
  public String getSource() {
    return source;
  }
  
  public void setSource(final String source) {
    this.source = source;
  }
  
  public String getIp() {
    return ip;
  }
  
  public void setIp(final String ip) {
    this.ip = ip;
  }
  
  public String getUser() {
    return user;
  }
  
  public void setUser(final String user) {
    this.user = user;
    // The group is looked up again on every call, so the fallback call in process gets a group for
    // the IP-as-user value.
    this.group = PaloAltoTrafficDataParser.this.resolver.getUidPath(PaloAltoTrafficDataParser.this.resolver.getParentUidOfName(user));
  }
  
  public String getGroup() {
    return group;
  }
  
  public String getApplication() {
    return application;
  }
  
  public void setApplication(final String application) {
    this.application = application;
  }
  
  public String getAction() {
    return action;
  }
  
  public void setAction(final String action) {
    this.action = action;
  }
  
  public long getTotalBytes() {
    return totalBytes;
  }
  
  public void setTotalBytes(final long totalBytes) {
    this.totalBytes = totalBytes;
  }
  
  public long getSentBytes() {
    return sentBytes;
  }
  
  public void setSentBytes(final long sentBytes) {
    this.sentBytes = sentBytes;
  }
  
  public long getReceivedBytes() {
    return receivedBytes;
  }
  
  public void setReceivedBytes(final long receivedBytes) {
    this.receivedBytes = receivedBytes;
  }
  
  public ZonedDateTime getDateTime() {
    return dateTime;
  }
  
  public void setDateTime(final ZonedDateTime dateTime) {
    this.dateTime = dateTime;
  }
  
  public String getCategory() {
    return category;
  }
  
  public void setCategory(final String category) {
    this.category = category;
  }
  
  public String getCountry() {
    return country;
  }
  
  public void setCountry(final String country) {
    this.country = country;
  }
  
  public String getProtocol() {
    return protocol;
  }
  
  public void setProtocol(final String protocol) {
    this.protocol = protocol;
  }
  
  public JSONObject toJson() {
    final JSONObject record = new JSONObject();
    // dateTime must be set before toJson is called, otherwise format is called on null.
    record.put("datetime", this.dateTime.format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT));
    record.put("source", this.source);
    record.put("totalbytes", this.totalBytes);
    record.put("sentbytes", this.sentBytes);
    record.put("receivedbytes", this.receivedBytes);
    record.put("country", this.country);
    record.put("application", this.application);
    record.put("category", this.category);
    record.put("protocol", this.protocol);
    record.put("action", this.action);
    record.put("ip", this.ip);
    record.put("user", this.user);
    record.put("group", this.group);
    return record;
  }
  
  @Override
  public String toString() {
    return "TrafficData{" + "source=" + this.source + ", ip=" + this.ip + ", user=" + this.user + ", group=" + this.group + ", application=" + this.application + ", action=" + this.action
        + ", totalBytes=" + this.totalBytes + ", sentBytes=" + this.sentBytes + ", receivedBytes=" + this.receivedBytes + ", dateTime=" + this.dateTime + ", category=" + this.category + ", country="
        + this.country + ", protocol=" + this.protocol + '}';
  }
}

private final class BulkIndexFormatter implements Function<TrafficData,String> {
  private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(RolloverPeriod.Weekly.getFormat());
  private final String indexFormat = System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc", "wctraffic").replaceAll("[*]/", "-%s");
  
  @Override
  public String apply(final TrafficData trafficData) {
    final JSONObject index = new JSONObject();
    // The source fills the first placeholder and the weekly-formatted date the second; for source
    // "fw1" the index is "wctraffic-fw1-" followed by that week's date text.
    index.put("_index", String.format(this.indexFormat, trafficData.source, trafficData.dateTime.format(dateFormatter)));
    final JSONObject outerIndex = new JSONObject();
    outerIndex.put("index", index);
    final StringBuilder buffer = new StringBuilder();
    // Each entry is the bulk action line and then the document line, each ending in the platform
    // line separator; append then adds one more "\n".
    buffer.append(outerIndex).append(System.lineSeparator());
    buffer.append(trafficData.toJson().toString()).append(System.lineSeparator());
    return buffer.toString();
  }
  
}

private final class TrafficDataBufferAccumulator {
  private final int bufferLimit;
  private final StringBuilder buffer;
  private final AbstractProgressListener sink;
  private final AtomicLong recordCount = new AtomicLong(0L);
  private final BulkIndexFormatter formatter = new BulkIndexFormatter();
  private Instant lastFlushTime = Instant.now();
  private final Lock lock = new ReentrantLock();
  private final Timer flushTimer;
  private final Duration flushInterval = Duration.ofMinutes(30);
  
  public TrafficDataBufferAccumulator(final int bufferSize, final AbstractProgressListener action) {
    this.flushTimer = new Timer(true);
    this.bufferLimit = bufferSize;
    // The extra 2048 characters give room for the entry that pushes the buffer past the limit,
    // since the check comes after appending.
    this.buffer = new StringBuilder(bufferSize + 2048);
    this.sink = action;
    // The daemon timer first runs after thirty minutes and then every thirty minutes, but it
    // flushes only if the last flush is more than thirty minutes old. For example, after a size
    // flush at minute 10, the run at 30 skips and the run at 60 flushes.
    this.flushTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        final Lock l = TrafficDataBufferAccumulator.this.lock;
        l.lock();
        try {
          // abs() keeps the comparison positive if the clock moves back.
          if (Duration.between(TrafficDataBufferAccumulator.this.lastFlushTime, Instant.now()).abs().compareTo(TrafficDataBufferAccumulator.this.flushInterval) > 0) {
            TrafficDataBufferAccumulator.this.flush();
          }
        } finally {
          l.unlock();
        }
      }
    }, this.flushInterval.toMillis(), this.flushInterval.toMillis());
  }
  /**
   * The lock is reentrant, so the flush called inside append takes it again without blocking.
   */
  public void append(final TrafficData data) {
    final Lock l = this.lock;
    l.lock();
    try {
      this.buffer.append(this.formatter.apply(data)).append(NEWLINE);
      this.recordCount.incrementAndGet();
      if (this.buffer.length() > this.bufferLimit) {
        flush();
      }
    } finally {
      l.unlock();
    }
  }
  public void flush() {
    final Lock l = this.lock;
    l.lock();
    try {
      // The whole buffer is passed even when it is empty, for instance from the timer or from
      // close.
      this.sink.accept(this.buffer.toString());
    } finally {
      // The buffer is cleared and the flush time reset even if the sink throws; the exception
      // still propagates to the caller.
      this.buffer.delete(0, this.buffer.length());
      this.lastFlushTime = Instant.now();
      l.unlock();
    }
  }

  /**
   * The timer is cancelled before the final flush so no timer flush can run after close.
   */
  public void close() {
    this.flushTimer.cancel();
    flush();
    // The sink receives the number of records appended since the last close, and the counter then
    // starts again from zero.
    this.sink.setPercent(this.recordCount.get());
    this.recordCount.set(0L);
  }

  @Override
  public String toString() {
    return "TrafficDataBufferAccumulator{" + "bufferSize=" + this.bufferLimit + ", action=" + this.sink + '}';
  }
  private final String NEWLINE = "\n";
}

private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
private final GaiDirectInterfaceWrapper resolver;
private final String source;

public PaloAltoTrafficDataParser(final AccountService session, final String source) {
  this.resolver = new GaiDirectInterfaceWrapper(session);
  this.source = source;
  final AbstractProgressListener listener = new ElasticSearchBulkSink(System.getProperty("wc.reporter.metric.esserver.name", "127.0.0.1"), Integer.parseInt(System.getProperty("wc.reporter.metric.esserver.port", "9200")));
  this.accumulator = new TrafficDataBufferAccumulator(DEFAULT_BUFFER_SIZE, listener);
  if(AppLogger.getInstance().isDebugEnabled()) {
    AppLogger.getInstance().debug(PARSER_NAME, "constructor", String.format("For source %s, created new consumer: %s", source, this.accumulator));
  }
  withPattern(Optional.of(",TRAFFIC,"));
}

  @Override
  public void process(final SyslogServerEventIF sseif) {
    final String msg = sseif.getMessage();
    // Messages without the traffic marker are ignored even if the base filter let them through.
    if (!msg.contains(",TRAFFIC,")) {
      return;
    }
    try {
      // comma-separated traffic log fields, taken by position
      final String[] tokens = msg.split(",");
      // Field 42 is the highest one read. String.split drops trailing empty fields, so a message
      // whose last fields are blank can end up with 42 or fewer fields and be skipped.
      if (tokens.length > 42) {
        final TrafficData data = new TrafficData();
        data.setSource(this.source);
        data.setUser(cfsCfgMaster.normalizeIdWithDefaults(tokens[12]));
        // When the normalized user from field 12 is empty, the source IP in field 7 is used as the
        // user.
        if (data.getUser().isEmpty()) {
          data.setUser(tokens[7]);
        }
        data.setIp(tokens[7]);
        data.setApplication(tokens[14]);
        data.setProtocol(tokens[29]);
        data.setAction(tokens[30]);
        data.setTotalBytes(Long.parseLong(tokens[31]));
        data.setSentBytes(Long.parseLong(tokens[32]));
        data.setReceivedBytes(Long.parseLong(tokens[33]));
        // Field 35 is read as yyyy/MM/dd HH:mm:ss in the JVM's default time zone.
        data.setDateTime(LocalDateTime.parse(tokens[35], this.timestampFormatter).atZone(ZoneId.systemDefault()));
        data.setCategory(tokens[37]);
        data.setCountry(tokens[42]);
        this.accumulator.append(data);
      }
        
    } catch (final Throwable e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(PARSER_NAME, "addRecord", String.format("ERROR: While consuming msg %s. %s", msg, e));//$NON-NLS-1$
        AppLogger.getInstance().logException(PARSER_NAME, "addRecord", e);
      }
    }
  }

  @Override
  public void reset() {
    // The accumulator is final and is not rebuilt, so after reset its timer stays cancelled and
    // only size-triggered flushes happen.
    this.accumulator.close();
  }

@Override
public String toString() {
  return "PaloAltoTrafficDataParser{ source=" + source + "}";
}


}
