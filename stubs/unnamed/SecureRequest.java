package unnamed;

/**
 * Stand-in for the maker's cloud API client (request side): the HTTP methods of a secure call.
 * The maker's services are not reachable from this build.
 */
public final class SecureRequest
{
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	private SecureRequest()
	{
	}
}
