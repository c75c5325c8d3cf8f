package unnamed;

import java.util.Optional;

/**
 * Makes the query client a report reads the metric server through.
 */
public interface ReportStateSource {

	HttpQueryClient create(Optional<MetricServerConfiguration> metricServer);
}
