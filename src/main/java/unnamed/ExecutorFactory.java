/*
 * Supplies a query executor for an optional server configuration; PagedQueryClient asks for a new
 * one for each request it sends.
 */
package unnamed;

import java.util.Optional;

public interface ExecutorFactory {
	public QueryExecutor createExecutor(Optional<MetricServerConfiguration> server);
}
