package unnamed;

/**
 * The storage statistics of each node of the metric server.
 */
public class NodesStatsRequest implements RestRequest {
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public String getPath() {
		return "_nodes/stats/fs";
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
