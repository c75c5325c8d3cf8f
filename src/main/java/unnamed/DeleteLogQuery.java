/*
 * Builds a delete-by-query request sent as POST to _delete_by_query. Each constructor renders its
 * JSON filter once: a term query for one value, or a terms query for a collection of values.
 * getBody later loads the classpath template and substitutes that JSON into the template's format
 * placeholder.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteLogQuery implements Query
{
	private static final String queryName = "DeleteLogQuery";
	private static final String templatePath = "wc/reporter/metric/query/queries/logdelete.tjson";

	private final String renderedQuery;

	public DeleteLogQuery(final String field,
						  final String value) {
		// For field "user" and value "bob", the stored text is {"term":{"user":"bob"}}.
		this.renderedQuery = buildTermQuery(field, value).toString();
	}

	public DeleteLogQuery(final String field,
						  final Collection<String> values) {
		this.renderedQuery = buildTermsQuery(field, values).toString();
	}

	private String loadTemplate() throws IOException {
		return Resources.toString(Resources.getResource(templatePath), Charsets.UTF_8);
	}
	private JSONObject buildTermsQuery(final String field,
									   final Collection<String> values) {
		final JSONObject query = new JSONObject();
		final JSONObject terms = new JSONObject();
		final JSONArray array = new JSONArray();

		// Values keep the collection's iteration order, and an empty collection yields an empty
		// array.
		values.forEach(array::put);

		terms.put(field, array);
		query.put("terms", terms);
		return query;
	}

	private JSONObject buildTermQuery(final String field,
									  final String value) {
		final JSONObject query = new JSONObject();
		final JSONObject term = new JSONObject();

		term.put(field, value);

		query.put("term", term);
		return query;
	}

	@Override
	public String getBody() throws EsException
	{
		try
		{
			// The template is read again on every call. Its %s receives the JSON, and any other
			// percent sign in the template is also treated by String.format as a format specifier.
			return String.format(loadTemplate(), renderedQuery);
		}
		catch (IOException e)
		{
			throw new EsException(String.format("Unable to load query template %s. %s", templatePath, e), e);
		}
	}

	@Override
	public String getPath()
	{
		return "_delete_by_query";
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}
}
