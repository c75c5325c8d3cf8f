package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serialize an incoming log record as per the needs for the JSON Lines codec on a LogStash input.
 */
public class LogStashTcpJsonSerializer extends LogRecordJsonSerializer {

    private static final String LOG_TAG2 = "MetricLogRecordLogStashTcpJsonSerializer";

    private final String indexPattern =
            System.getProperty( "wc.reporter.metric.index", "wc-%s*/").replaceAll( "\\*", "").replaceAll( "/", "");

    @Override
    public String apply( final MetricLogRecord logRecord ) {
        // Builds on the parent's JSON and adds the target index name under "fields".
        final JSONObject baseObject = new JSONObject( super.apply( logRecord ) );

        final JSONArray jsonArray = new JSONArray();
        final JSONObject object = new JSONObject();
        object.put( "index_name", String.format( indexPattern, logRecord.getInfo().getIdentityKey() ) );
        jsonArray.put( object );
        baseObject.put( "fields", object );

        return baseObject.toString();
    }

}
