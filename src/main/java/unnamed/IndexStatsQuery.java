package unnamed;

/**
 * Lists the indices of the metric server, one line per index without a header: health, status,
 * index, uuid, primaries, replicas, docs count, docs deleted, store size, primaries' store size.
 */
public class IndexStatsQuery implements Query {
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public String getPath() {
		return "_cat/indices";
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
