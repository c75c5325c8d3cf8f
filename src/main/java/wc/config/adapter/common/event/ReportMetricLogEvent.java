package wc.config.adapter.common.event;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Object representation of the report event.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportMetricLogEvent extends MetricLogEvent {
    /**
     * Report details nested under the common event fields.
     */
    private ReportEvent report;
}
