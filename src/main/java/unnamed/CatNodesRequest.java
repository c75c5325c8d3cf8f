package unnamed;

/**
 * Lists the metric server's nodes as JSON: id, name, ip and version of each.
 */
public class CatNodesRequest implements RestRequest {
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public String getPath() {
		return "_cat/nodes?format=json&full_id=true&h=id,name,ip,version";
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
