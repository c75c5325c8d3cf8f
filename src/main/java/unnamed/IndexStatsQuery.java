package unnamed;

/**
 * Lists the indices of the metric server, one line per index without a header: health, status,
 * index, uuid, primaries, replicas, docs count, docs deleted, store size and primaries' store size (in bytes).
 */
public class IndexStatsQuery implements Query {
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public String getPath() {
		return "_cat/indices?bytes=b";
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
