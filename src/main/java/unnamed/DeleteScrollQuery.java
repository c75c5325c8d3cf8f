/*
 * Builds a DELETE request to _search/scroll. Its body is a classpath template with the scroll id
 * supplied at construction substituted into the template's format placeholder.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;

public class DeleteScrollQuery implements Query {

	private static final String queryName = "DeleteScrollQuery";
	private static final String templatePath = "wc/reporter/metric/query/queries/scroll_delete.tjson";

	private final String scrollId;

	public DeleteScrollQuery(final String scrollId) { this.scrollId = scrollId; }

	private String loadTemplate() throws IOException {
		return Resources.toString(Resources.getResource(templatePath), Charsets.UTF_8);
	}


	@Override
	public String getBody() throws EsException
	{
		try
		{
			// The id is inserted exactly as given, with no JSON escaping, and the template is
			// loaded fresh on every call.
			return String.format(loadTemplate(), scrollId);
		}
		catch (IOException e)
		{
			throw new EsException(String.format("Unable to load query template %s. %s", templatePath, e), e);
		}
	}

	@Override
	public String getPath()
	{
		return "_search/scroll";
	}

	@Override
	public String getMethod()
	{
		return "DELETE";
	}
}
