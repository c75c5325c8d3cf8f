/*
 * Requests the next page of a scroll with a POST to _search/scroll. The body is built by
 * String.format over a class-path template, which is read again on every getBody call.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;

public class ScrollBatchQuery implements Query {

	private static final String LOG_NAME = "ScrollBatchQuery";
	private static final String TEMPLATE_PATH = "wc/reporter/metric/query/queries/scroll_batch.tjson";
	
	/**
	 * Stays "1m" unless setScrollWindow is called; PagedQueryClient always sets its own value.
	 */
	private String scrollWindow = "1m";
	private final String scrollId;
	
	public ScrollBatchQuery(String scrollId) {
		this.scrollId = scrollId;
	}
	
	public void setScrollWindow(String scrollWindow) {
		this.scrollWindow = scrollWindow;
	}
	
	private String loadTemplate() throws IOException {
		return Resources.toString(Resources.getResource(TEMPLATE_PATH), Charsets.UTF_8);
	}
	
	@Override
	public String getBody() throws QueryException {
		try {
			// The arguments fill the template's placeholders in order, the window first and the id
			// second. A missing resource makes getResource throw IllegalArgumentException, which
			// is not caught here.
			return String.format(loadTemplate(), scrollWindow, scrollId);
		} catch (IOException e) {
			throw new QueryException(String.format("Unable to load query template %s. %s", TEMPLATE_PATH, e), e);
		}
	}

	@Override
	public String getPath() {
		return "_search/scroll";
	}

	@Override
	public String getMethod() {
		return "POST";
	}

}
