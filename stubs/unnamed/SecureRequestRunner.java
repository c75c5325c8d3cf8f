package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the maker's cloud API client (runner): the maker's licence and list services are
 * not reachable, so every call is refused; its handler gets an error object and no result.
 */
public class SecureRequestRunner implements Runnable
{
	private final SecureCall<?> call;

	public SecureRequestRunner(SecureCall<?> call)
	{
		this.call = call;
	}

	@Override
	public void run()
	{
		call.onResult(new JSONObject().put("error", "The service refused the request " + call.getMethod() + " " + call.getUrl() + "."), null);
	}
}
