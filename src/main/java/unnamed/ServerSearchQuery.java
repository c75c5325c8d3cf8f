package unnamed;

/**
 * A search request given whole: its method, its path and its JSON body, as the console's ad-hoc
 * reporting sends them on.
 */
public class ServerSearchQuery implements Query {

	private final String method;
	private final String path;
	private final String body;

	public ServerSearchQuery(String method, String path, String body) {
		this.method = method;
		this.path = path;
		this.body = body;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getMethod() {
		return method;
	}
}
