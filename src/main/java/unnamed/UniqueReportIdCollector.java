package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the report ids that stored results name, each once: a result's "reportid", else the
 * "reportid" of its values.
 */
public final class UniqueReportIdCollector implements ResultCollector<List<String>> {

	private final Set<String> reportIds = new LinkedHashSet<>();

	@Override
	public List<String> result() {
		return new ArrayList<>(reportIds);
	}

	@Override
	public void accept(JSONObject t) throws JSONException {
		if (t.has("reportid")) {
			reportIds.add(t.getString("reportid"));
		} else if (t.optJSONObject("values") != null && t.getJSONObject("values").has("reportid")) {
			reportIds.add(t.getJSONObject("values").getString("reportid"));
		}
	}
}
