package unnamed;

/**
 * Deletes one index of the metric server.
 */
public class DeleteIndexQuery implements Query {
	private final String index;

	public DeleteIndexQuery(String index) {
		this.index = index;
	}

	@Override
	public String getBody() {
		return "";
	}

	@Override
	public String getPath() {
		return index;
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
