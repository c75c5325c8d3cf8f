/*
 * Gathers the uuid of each record whose reportid is among the ids given at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportIdUuidCollector implements ResultCollector<List <String>> {

    private final List<String> uuids = new ArrayList<>();
	private final List<String> reportIds = new ArrayList<>();
	
	public ReportIdUuidCollector(Collection<String> reportIds){
		// The ids are copied, so later changes to the passed collection have no effect.
		this.reportIds.addAll(reportIds);
	}
    @Override
    public List<String> result() {
        return uuids;
    }

    @Override
    public void accept(JSONObject t) throws JSONException {
		if(t.has("reportid") && reportIds.contains(t.getString("reportid"))){
			// A matching record without a uuid makes getString throw JSONException, which
			// foldQuery treats as a skipped record.
			uuids.add(t.getString("uuid"));
		}
    }
    
}
