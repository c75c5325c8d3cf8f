package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the maker's cloud API client: one call to its services (method, path, body) and
 * the handler of its result. Calls are run by {@link SecureRequestRunner}.
 */
public abstract class SecureCall<T>
{
	private final Class<T> resultType;

	protected SecureCall(Class<T> resultType)
	{
		this.resultType = resultType;
	}

	public Class<T> getResultType()
	{
		return resultType;
	}

	public abstract SecureRequest.HttpMethod getMethod();

	public abstract String getBody();

	public abstract String getUrl();

	/** Receives the error object of a refused call (key "error"), or the result. */
	public abstract void onResult(JSONObject errors, T result);
}
