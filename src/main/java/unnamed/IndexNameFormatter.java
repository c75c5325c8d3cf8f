/*
 * Builds an index name for each metric record from a system-property template, the record's
 * identity key and its date-time formatted with the rollover period's pattern.
 */
package unnamed;

import java.time.format.DateTimeFormatter;
import java.util.function.Function;

public class IndexNameFormatter implements Function<MetricLogRecord, String> {
    private final DateTimeFormatter formatter;
    private final String indexName;

    public IndexNameFormatter(RolloverPeriod period) {
        this.formatter = DateTimeFormatter.ofPattern(period.getFormat());
        this.indexName = buildIndexName();
    }

    private String buildIndexName() {
        return System.getProperty("wc.reporter.metric.index", "wc-%s*/")
                .replaceAll("\\*", "")
                .replaceAll("/", "") + "-%s";
    }

    @Override
    public String apply(MetricLogRecord e) {
        return String.format(indexName,
                e.getInfo().getIdentityKey(),
                e.getDateTime().format(formatter));
    }
}
