/*
 * Describes a DELETE request that carries no body and adds no path segment of its own.
 */
package unnamed;

public class DeleteLogConfigQuery implements Query
{
	private static final String queryName = "DeleteLogConfigQuery";

	@Override
	public String getBody() throws EsException
	{
		return "";
	}

	@Override
	public String getPath()
	{
		return "";
	}

	@Override
	public String getMethod()
	{
		return "DELETE";
	}
}
