/*
 * Rebuilds web sessions from firewall connection records. accept keeps only records that touch a
 * watched port and turns server-to-client records around so the client is always the source. It
 * then adds each record to an aggregate cached under "clientIp:clientPort". apply lets a web
 * record look up and remove the aggregate for its own ip and client port, so each cached aggregate
 * is returned at most once. Entries not touched for two minutes drop out of the cache.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Data;

import wc.reporter.parsers.records.firewall.ConnectionRecord;

/**
 * Aggregates connection records to rebuild web sessions based on the ip:port combination
 */
public class WebPacketAggregator extends AbstractRecordConsumer implements RemovalListener<String, WebPacketAggregator.WebPacketAggregate>,
                                                                           Function<WebRecord, WebPacketAggregator.WebPacketAggregate> {


  /**
   * Keyed by the client side's "ip:port"; each entry expires two minutes after its last access.
   */
  private final Cache<String, WebPacketAggregate> cache;

  @Data
  public static class WebPacketAggregate {
    private int numberOfPackets;
    private ZonedDateTime firstPacketDate;
    private ZonedDateTime lastPacketDate;
    private String sourceIp;
    private String destinationIp;

    private int sourcePort;
    private int destinationPort;
    private long bytesSent;
    private long bytesReceived;

    @Override
    public String toString() {
      return "WebPacketAggregateConsumer.WebPacketAggregate(numberOfPackets=" + numberOfPackets + ", firstPacketDate=" + firstPacketDate
             + ", lastPacketDate=" + lastPacketDate + ", sourceIp=" + sourceIp + ", destinationIp=" + destinationIp + ", sourcePort=" + sourcePort
             + ", destinationPort=" + destinationPort + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived + ")";
    }
  }

  private final Set<Integer> watchedPorts = new HashSet<>();

  /**
   * A record passes if either its destination port or its source port is watched.
   */
  private final java.util.function.Predicate<ConnectionRecord> isWatchedPort = record -> (watchedPorts.contains(record.getDstPort()) || watchedPorts.contains(record.getSrcPort()));

  public WebPacketAggregator() {
    super(ConnectionRecord.class);
    // Default web ports; watchPort adds more.
    this.watchedPorts.add(80);
    this.watchedPorts.add(443);
    this.watchedPorts.add(8080);
    cache = CacheBuilder.newBuilder()
                        .initialCapacity(10000)
                        .expireAfterAccess(2, TimeUnit.MINUTES)
                        .build();
  }

  public void watchPort(int port) {
    this.watchedPorts.add(port);
  }

  @Override
  public void close() {
    // Drops every cached aggregate, so apply returns null for any record after close.
    cache.invalidateAll();
    cache.cleanUp();
  }

  @Override
  public void onRemoval(final RemovalNotification<String, WebPacketAggregate> removalNotification) {

  }

  private void updateAggregate(WebPacketAggregate aggregate, ConnectionRecord record) {
    // For the first packet lastPacketDate is still unset, so the gap is measured from
    // firstPacketDate, which is set when the aggregate is created.
    ZonedDateTime currentDate = aggregate.lastPacketDate != null ? aggregate.lastPacketDate : aggregate.firstPacketDate;

    // Example: a last packet at 10:00:00 and a new one at 10:02:01 are 121 seconds apart. The
    // count therefore restarts at 0 and the first date moves to the new packet before that packet
    // is counted.
    if (Duration.between(currentDate, record.getDatetime())
                .getSeconds() > 120) { //more than 120 seconds since the last packet starts a new session
      aggregate.numberOfPackets = 0;
      aggregate.firstPacketDate = record.getDatetime();
    }

    aggregate.numberOfPackets++;
    aggregate.bytesReceived += record.getReceivedBytes();
    aggregate.bytesSent += record.getSentBytes();
    aggregate.lastPacketDate = record.getDatetime();
  }

  /**
   * A record whose source port is watched, with no received bytes but some sent bytes, is read as
   * server-to-client traffic. Its sent bytes become received bytes, and source and destination
   * address and port are swapped. So A:443 → B:51000 with 1500 sent becomes B:51000 → A:443 with
   * 1500 received.
   */
  private void normalizeDirection(ConnectionRecord record) {
    if (watchedPorts.contains(record.getSrcPort()) && record.getReceivedBytes() == 0 && record.getSentBytes() > 0) {
      record.setReceivedBytes(record.getSentBytes());
      record.setSentBytes(0);

      String currentDst = record.getDestinationIpAddress();
      int currentSrc = record.getDstPort();
      record.setDestinationIpAddress(record.getIpAddress());
      record.setDstPort(record.getSrcPort());
      record.setIpAddress(currentDst);
      record.setSrcPort(currentSrc);
    }
  }

  @Override
  public WebPacketAggregate apply(WebRecord record) {
    // The key matches accept's "ip:srcPort" key once normalizeDirection has put the client on the
    // source side.
    String cacheKey = record.getIpAddress() + ":" + record.getClientPort();
    WebPacketAggregate aggregate = cache.getIfPresent(cacheKey);
    if (aggregate != null) {
      // Removing the entry means a second web record with the same ip and port gets null.
      cache.invalidate(cacheKey);
    }

    return aggregate;
  }

  @Override
  public void accept(LogEntry parsedRecord) {
    // The consumer is registered for ConnectionRecord, so the cast assumes only those arrive here.
    ConnectionRecord packet = (ConnectionRecord) parsedRecord;
    if (isWatchedPort.test(packet)) {
      // normalizeDirection changes the record itself, so anything else holding this record sees
      // the swapped fields.
      normalizeDirection(packet);
      String cacheKey = packet.getIpAddress() + ":" + packet.getSrcPort();
      WebPacketAggregate aggregate = cache.getIfPresent(cacheKey);
      // A new aggregate starts with zero counters, and updateAggregate then counts this first
      // packet.
      if (null == aggregate) {
        aggregate = new WebPacketAggregate();
        aggregate.destinationIp = packet.getDestinationIpAddress();
        aggregate.destinationPort = packet.getDstPort();
        aggregate.sourceIp = packet.getIpAddress();
        aggregate.sourcePort = packet.getSrcPort();
        aggregate.firstPacketDate = packet.getDatetime();
        cache.put(cacheKey, aggregate);
      }

      updateAggregate(aggregate, packet);
    }
  }
}
