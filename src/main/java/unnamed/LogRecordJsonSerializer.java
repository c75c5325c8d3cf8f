/*
 * Turns one metric log record into a compact JSON object string. It holds a timestamp, the
 * bandwidth counters, user, request and metric fields, proxy details, and finally any extra
 * key-value pairs the record carries. The TCP serializer subclass parses this string and adds to
 * it.
 */
package unnamed;

import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Convert a log message to JSON.
 */
public class LogRecordJsonSerializer implements Function<MetricLogRecord, String> {

    private static final String LOG_TAG = "MetricLogRecordJsonSerializer";
    /**
     * Timestamp format used for the datetime field
     */
    public static final DateTimeFormatter ISO_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );

    @Override
    public String apply( final MetricLogRecord logRecord ) {
        // With org.json, putting a null value removes the key, so null record fields are left out
        // of the output instead of being written as null.
        final JSONObject object = new JSONObject();
        // The record's date-time is formatted at millisecond precision; the trailing Z is literal
        // text from the pattern.
        object.put( "datetime", logRecord.getDateTime().format( ISO_TIMESTAMP_FORMAT ) );

        // source is optional, and the key is left out when the record has none.
        logRecord.getSource().ifPresent( value -> object.put( "source", value ) );

        // Byte counters from the bandwidth part of the record: client and server, in each
        // direction.
        object.put( "clientin", logRecord.getBandwidth().getClientBytesIn() );
        object.put( "clientout", logRecord.getBandwidth().getClientBytesOut() );
        object.put( "serverin", logRecord.getBandwidth().getServerBytesIn() );
        object.put( "serverout", logRecord.getBandwidth().getServerBytesOut() );
        object.put( "ip", logRecord.getUserInfo().getIp() );

        // Outbound and inbound addresses are written only when they are non-null and non-empty.
        if( null != logRecord.getBandwidth().getOutboundIp() &&
                !logRecord.getBandwidth().getOutboundIp().isEmpty() ) {
            object.put( "outboundip", logRecord.getBandwidth().getOutboundIp() );
        }

        if( null != logRecord.getBandwidth().getInboundIp() &&
                !logRecord.getBandwidth().getInboundIp().isEmpty() ) {
            object.put( "inboundip", logRecord.getBandwidth().getInboundIp() );
        }

        object.put( "user", logRecord.getUserInfo().getUsername() );
        object.put( "group", logRecord.getUserInfo().getGroupname() );
        object.put( "authtype", logRecord.getUserInfo().getAuthentication() );
        object.put( "url", logRecord.getRequest().getUrl() );
        object.put( "domain", logRecord.getRequest().getDomain() );
        object.put( "bytes", logRecord.getRequest().getBytes() );
        object.put( "contenttype", logRecord.getRequest().getContentType() );
        object.put( "referer", logRecord.getRequest().getReferer() );
        object.put( "refererdomain", logRecord.getRequest().getRefererDomain() );
        object.put( "resultcode", logRecord.getRequest().getResultCode() );
        object.put( "useragent", logRecord.getRequest().getUseragent() );
        // visit and blocked are boolean flags; timeonline holds the metrics' time value as it is.
        object.put( "visit", logRecord.getMetrics().isVisit() );
        object.put( "category", logRecord.getMetrics().getCategory() );
        object.put( "appsite", logRecord.getMetrics().getAppSite() );
        object.put( "supplementalcategory", logRecord.getMetrics().getSupplementalCategory() );
        object.put( "classification", logRecord.getMetrics().getClassification() );
        object.put( "timeonline", logRecord.getMetrics().getTime() );
        object.put( "blocked", logRecord.getMetrics().isBlocked() );
        object.put( "network", logRecord.getMetrics().getNetwork() );
        object.put( "searchterms", logRecord.getMetrics().getSearchTerms() );
        object.put( "proxyport", logRecord.getInfo().getProxyPort() );
        // The identity key is also what the TCP subclass uses to build its index name.
        object.put( "identity", logRecord.getInfo().getIdentityKey() );

        // Extras are added last, so an extra whose key matches a standard field such as "user"
        // replaces that field's value.
        logRecord.getExtras().entrySet().stream().forEach( entry -> object.put( entry.getKey(), entry.getValue() ) );

        // toString without an indent gives a single line.
        return object.toString();
    }

}
