package unnamed;

import java.util.Optional;

/**
 * Makes the query client a report reads the metric server through.
 */
public interface ReportStateSource extends ExecutorFactory {

	HttpQueryClient create(Optional<MetricServerConfiguration> metricServer);

	@Override
	default QueryExecutor createExecutor(Optional<MetricServerConfiguration> server) {
		return create(server);
	}
}
