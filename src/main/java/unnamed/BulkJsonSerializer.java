/*
 * Turns one record into two newline-terminated lines for a bulk index request. The first is an
 * action line, {"index":{"_index":...,"_id":...}}, naming the index chosen by indexNamer and the
 * record's docid extra. The second is the superclass's JSON for the record.
 */
package unnamed;

import java.util.function.Function;

import org.json.JSONObject;

public class BulkJsonSerializer extends LogRecordJsonSerializer {
	private static final String LOG_NAME = "MetricLogRecordBulkJsonSerializer";
	
	private final Function<MetricLogRecord, String> indexNamer;
	
	
	public BulkJsonSerializer(Function<MetricLogRecord, String> indexNamer) {
		super();
		this.indexNamer = indexNamer;
	}



	@Override
	public String apply(MetricLogRecord metric) {
		var index = new JSONObject();
		index.put("_index",indexNamer.apply(metric));
		// org.json drops a key put with a null value, so a record with no docid gets an action
		// line without _id.
		index.put("_id", metric.getExtras().get("docid")); 
		
		var action = new JSONObject();
		action.put("index", index);
		
		var stringBuilder = new StringBuilder();
		stringBuilder.append(action).append(System.lineSeparator());
		stringBuilder.append(super.apply(metric)).append(System.lineSeparator());
		
		return stringBuilder.toString();
	}

}
