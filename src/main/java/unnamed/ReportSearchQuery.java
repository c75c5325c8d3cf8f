/*
 * A search query whose method, path template and body template all come from a ReportQueryConfig.
 * The path starts as "_search" and changes only when resolvePath renders the config's path.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.Map;

import wc.reporter.reports.components.ReportQueryConfig;

public class ReportSearchQuery extends AbstractSearchQuery {

	private final ReportQueryConfig config;
	private String path;
	public ReportSearchQuery(ReportQueryConfig config, ZonedDateTime startTime, ZonedDateTime endTime) {
		super(startTime, endTime);
		this.config = config;
		this.path = super.getPath();
	}

	public void resolvePath(Map<String, String> params) { 
		// Until this is called, getPath returns "_search" whatever the config's path template
		// says.
		path = QueryTemplates.render(config.pathGet(), params);
	};
	
	@Override
	public String getMethod() {
		return config.methodGet();
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public String getQueryTemplate() throws QueryException {
		return config.queryGet();
	}

}
