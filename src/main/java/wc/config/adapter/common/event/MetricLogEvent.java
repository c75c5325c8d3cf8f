/*
 * Lombok generates accessors, equals, hashCode and toString; instances are what the archiver
 * serializes to JSON and indexes.
 */
package wc.config.adapter.common.event;

import java.time.ZonedDateTime;

import lombok.Data;

/**
 * Object representation of the event.
 */
@Data
public class MetricLogEvent {
    private String key;
    private ZonedDateTime timestamp;
    private String type;
    private String subtype;
    private String srcip;
    private String logon;
    private String data;
    /**
     * Becomes the index document id when the event is stored.
     */
    private String id;
}
