/*
 * Specializes DashboardQuery for one field over a start/end time window. getTemplate reads the
 * grouping-options traffic template and wraps read failures in EsException.
 */
package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;

public class DistinctValuesQuery extends DashboardQuery
{
	private static final String queryName = "DistinctValuesQuery";
	private static final String templatePath = "wc/reporter/metric/query/queries/grouping_options_traffic.tjson";

	public DistinctValuesQuery(final String field,
							   final ZonedDateTime startTime,
							   final ZonedDateTime endTime) {
		super(templatePath, startTime, endTime);
		// The field is set only after the superclass constructor has run, so that constructor
		// cannot see it.
		setField(field);
	}

	@Override
	public String getTemplate() throws EsException
	{
		try
		{
			return readTemplate(templatePath);
		}
		catch (IOException e)
		{
			throw new EsException(String.format("Unable to load query template %s. %s", templatePath, e), e);
		}
	}
}
