/*
 * Turns web log records into MetricLogRecord objects and passes each to the event handler. Two
 * record types are handled with near-identical field mapping. A WebRecord also copies its extras,
 * doc id and device log type, and may get a session time from the packet aggregate lookup. A
 * FortigateWebRecord takes its byte count from its received bytes. Both shift the timestamp by a
 * fixed offset.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.function.Function;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.FortigateWebRecord;

/**
 * Converts {@link LogEntry} into {@link MetricLogRecord} and imports them into the metrics engine.
 */
public class WebRecordMetricImporter extends AbstractTypeRecordConsumer {

  private static final String consumerName = "WebRecordMetricImportConsumer";
  /**
   * Added to every record's timestamp; a negative value moves times earlier, so -3600000 moves
   * them back one hour.
   */
  private final long timeShiftMillis;
  private final EventHandler sink;
  /**
   * Empty until setAggregateLookup is given a non-null function, and passing null empties it
   * again.
   */
  private Optional<Function<WebRecord, WebPacketAggregator.WebPacketAggregate>> aggregateLookup;

  public WebRecordMetricImporter(EventHandler sink, long timeShiftMillis) {
    super(WebRecord.class, FortigateWebRecord.class);
    this.sink = sink;
    this.aggregateLookup = Optional.empty();
    this.timeShiftMillis = timeShiftMillis;
  }


  public void setAggregateLookup(final Function<WebRecord, WebPacketAggregator.WebPacketAggregate> aggregateLookup) {
    this.aggregateLookup = Optional.ofNullable(aggregateLookup);
  }

  @Override
  public void accept(LogEntry record) {
    if (record instanceof WebRecord) {
      WebRecord nxRecord = (WebRecord) record;

      MetricLogRecord sinkRecord = new MetricLogRecord();
      // Extras are copied first, so the "docid" and "devicelogtype" entries put next overwrite any
      // extras with the same names.
      sinkRecord.getExtras()
                .putAll(nxRecord.getExtras());
      sinkRecord.getExtras()
                .put("docid", nxRecord.getDocid());
      sinkRecord.getExtras()
                .put("devicelogtype", nxRecord.getDeviceLogType());
      sinkRecord.setDateTime(nxRecord.getDatetime().plus(this.timeShiftMillis, ChronoUnit.MILLIS));
      sinkRecord.setSource(nxRecord.getSource());
      sinkRecord.getInfo()
                .setIdentityKey(nxRecord.getConfigId());
      sinkRecord.getUserInfo()
                .setUsername(nxRecord.getUsername());
      sinkRecord.getUserInfo()
                .setIp(nxRecord.getIpAddress());
      sinkRecord.getRequest()
                .setMethod(nxRecord.getMethod());
      sinkRecord.getRequest()
                .setBytes(nxRecord.getBytes());
      sinkRecord.getRequest()
                .setUrl(nxRecord.getUrl());
      sinkRecord.getRequest()
                .setContentType(nxRecord.getContenttype());
      String referrer = nxRecord.getReferrer();
      sinkRecord.getRequest()
                .setReferer(referrer);

      // A null or empty referrer leaves the referrer domain unset. A parseable one gives the URL's
      // host part, and a malformed one gives "-".
      if (referrer != null && !referrer.isEmpty()) {
        try {
          URL referrerURL = new URL(referrer);
          sinkRecord.getRequest()
                    .setRefererDomain(referrerURL.getHost());
        } catch (MalformedURLException eatIt) {
          sinkRecord.getRequest()
                    .setRefererDomain("-");
        }
      }


      sinkRecord.getRequest()
                .setUseragent(nxRecord.getUseragent());
      sinkRecord.getRequest()
                .setResultCode(nxRecord.getResultcode());

      // Blocked is true only for a DENIED outcome; every other outcome counts as not blocked.
      sinkRecord.getMetrics()
                .setBlocked(nxRecord.getResult() == BaseToken.Outcome.DENIED);
      sinkRecord.getMetrics()
                .setCategory(nxRecord.getCategory());
      sinkRecord.getMetrics()
                .setAppSite(nxRecord.getApplication());

      // The lookup may consume its entry, as WebPacketAggregator.apply does, so each aggregate
      // feeds at most one record.
      aggregateLookup.ifPresent(lookup -> {
        WebPacketAggregator.WebPacketAggregate aggregate = lookup.apply(nxRecord);
        if (aggregate != null) {
          Duration duration = Duration.between(aggregate.getFirstPacketDate(), aggregate.getLastPacketDate());
          // toMinutes truncates, so 3m59s gives 3 and leaves the time unset, while 4m00s gives 4
          // and sets the time to 240 seconds.
          if (duration.toMinutes() > 3) {
            sinkRecord.getMetrics().setTime(new Long(duration.getSeconds()).intValue());
          }
        }
      });

      // With no sink the record is built and then dropped.
      if (sink != null) {
        sink.handle(sinkRecord);
      }
    }
    else if (record instanceof FortigateWebRecord) {
      // Unlike the WebRecord branch, this one copies no extras, doc id or device log type, and
      // does no aggregate lookup.
      FortigateWebRecord nxRecord = (FortigateWebRecord) record;

      MetricLogRecord sinkRecord = new MetricLogRecord();
      sinkRecord.setDateTime(nxRecord.getDatetime().plus(this.timeShiftMillis, ChronoUnit.MILLIS));
      sinkRecord.setSource(nxRecord.getSource());
      sinkRecord.getInfo()
                .setIdentityKey(nxRecord.getConfigId());
      sinkRecord.getUserInfo()
                .setUsername(nxRecord.getUsername());
      sinkRecord.getUserInfo()
                .setIp(nxRecord.getIpAddress());

      sinkRecord.getRequest()
                .setMethod(nxRecord.getMethod());
      // The received byte count stands for the request size here, converted to long.
      sinkRecord.getRequest()
                .setBytes(nxRecord.getRcvdbytes().longValue());
      sinkRecord.getRequest()
                .setUrl(nxRecord.getUrl());
      sinkRecord.getRequest()
                .setContentType(nxRecord.getContenttype());
      String referrer = nxRecord.getReferrer();
      sinkRecord.getRequest()
                .setReferer(referrer);

      if (referrer != null && !referrer.isEmpty()) {
        try {
          URL referrerURL = new URL(referrer);
          sinkRecord.getRequest()
                    .setRefererDomain(referrerURL.getHost());
        } catch (MalformedURLException eatIt) {
          sinkRecord.getRequest()
                    .setRefererDomain("-");
        }
      }

      sinkRecord.getRequest()
                .setUseragent(nxRecord.getUseragent());
      sinkRecord.getRequest()
                .setResultCode(nxRecord.getResultcode());

      sinkRecord.getMetrics()
                .setBlocked(nxRecord.getResult() == BaseToken.Outcome.DENIED);
      sinkRecord.getMetrics()
                .setCategory(nxRecord.getCategory());
      sinkRecord.getMetrics()
                .setAppSite(nxRecord.getApp());

      if (sink != null) {
        sink.handle(sinkRecord);
      }
    }
  }

}
