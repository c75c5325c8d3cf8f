package unnamed;

import java.util.Optional;

/**
 * Runs requests on the metric server given by its configuration and reports failures as
 * EsException.
 */
public class EsClient extends HttpQueryClient {
	public EsClient(Optional<MetricServerConfiguration> metricServer) {
		super(metricServer);
	}

	@Override
	public String execute(RestRequest query) throws EsException {
		try {
			return super.execute(query);
		} catch (EsException e) {
			throw e;
		} catch (QueryException e) {
			throw new EsException(e.getMessage(), e.getCause());
		}
	}
}
