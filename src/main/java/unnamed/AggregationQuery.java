package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;

/**
 * A search whose body is an aggregation template from the class path, filled with the field,
 * subfield, interval and format set here and the clauses of AbstractSearchQuery.
 */
public class AggregationQuery extends AbstractSearchQuery {
	private final String templatePath;

	public AggregationQuery(String templatePath, ZonedDateTime start, ZonedDateTime end) {
		super(start, end);
		this.templatePath = templatePath;
		// as in DashboardQuery: the subfield size is the sample size until setSubfieldSize
		params.put("subfieldsize", Integer.toString(sampleSize));
	}

	public void setField(String field) {
		params.put("field", field);
	}

	public void setSubfield(String subfield) {
		params.put("subfield", subfield);
	}

	public void setSubfieldSize(int size) {
		params.put("subfieldsize", Integer.toString(size));
	}

	public void setInterval(String interval) {
		params.put("interval", interval);
	}

	public void setFormat(String format) {
		params.put("format", format);
	}

	public String readTemplate(String path) throws IOException {
		return readResource(path);
	}

	public String getTemplate() throws QueryException {
		try {
			return readTemplate(templatePath);
		} catch (IOException | IllegalArgumentException e) {
			throw new QueryException(String.format("Unable to load query template %s. %s", templatePath, e), e);
		}
	}

	@Override
	public String getQueryTemplate() throws QueryException {
		return getTemplate();
	}
}
