/*
 * Converts MetricLogRecord to and from a flat JSON object whose keys name the record's bandwidth,
 * user, request, metrics and info fields. The timestamp is stored as local date-time text plus a
 * zone id, and reading joins the two back together. Most other keys are optional on read: numbers
 * and flags default to zero or false and strings to an empty string, with classification, network
 * and searchterms as the exceptions. The timestamped variants ignore the timestamp and delegate.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes MetricLogRecord
 */
public class RecordJsonConverter implements JsonSerializer2<MetricLogRecord>
{
	@Override
	public MetricLogRecord fromJson(JSONObject jsonObject) throws JSONException
	{
		MetricLogRecord result = new MetricLogRecord();
		// datetime and zoneid are required, and a missing key throws JSONException. An unknown
		// zone id makes ZoneId.of throw. For a local time that the zone skips or repeats, atZone
		// decides the result: a skipped time is moved later, and a repeated one takes the earlier
		// offset.
		result.setDateTime(LocalDateTime.parse(jsonObject.getString("datetime"), LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT).atZone(ZoneId.of(jsonObject.getString("zoneid"))));
		// For an absent key, optString without a default gives an empty string. toJson writes
		// source only when the record has one.
		result.setSource(jsonObject.optString("source"));

		result.getBandwidth().setClientBytesIn(jsonObject.optLong("clientin", 0));
		result.getBandwidth().setClientBytesOut(jsonObject.optLong("clientout", 0));
		result.getBandwidth().setServerBytesIn(jsonObject.optLong("serverin", 0));
		result.getBandwidth().setServerBytesOut(jsonObject.optLong("serverout", 0));
		result.getUserInfo().setIp(jsonObject.optString("ip"));

		// The two IPs are set only when their keys exist, which matches toJson writing them only
		// when they are non-null and non-empty.
		if(jsonObject.has("outboundip")) {
			result.getBandwidth().setOutboundIp(jsonObject.getString("outboundip"));
		}

		if(jsonObject.has("inboundip")) {
			result.getBandwidth().setInboundIp(jsonObject.getString("inboundip"));
		}

		result.getUserInfo().setUsername(jsonObject.optString("user"));
		result.getUserInfo().setGroupname(jsonObject.optString("group"));
		result.getUserInfo().setAuthentication(jsonObject.optString("authtype"));
		result.getRequest().setUrl(jsonObject.optString("url"));
		result.getRequest().setDomain(jsonObject.optString("domain"));
		result.getRequest().setBytes(jsonObject.optLong("bytes", 0));
		result.getRequest().setContentType(jsonObject.optString("contenttype"));
		result.getRequest().setReferer(jsonObject.optString("referer"));
		result.getRequest().setRefererDomain(jsonObject.optString("refererdomain"));
		result.getRequest().setResultCode(jsonObject.optString("resultcode"));
		result.getRequest().setUseragent(jsonObject.optString("useragent"));
		result.getRequest().setInterfaceUrl(jsonObject.optBoolean("interfacehit", false));
		result.getMetrics().setVisit(jsonObject.optBoolean("visit", false));
		result.getMetrics().setCategory(jsonObject.optString("category"));
		result.getMetrics().setAppSite(jsonObject.optString("appsite"));
		result.getMetrics().setSupplementalCategory(jsonObject.optString("supplementalcategory"));
		// An absent classification reads as "None", while absent network and searchterms stay null
		// rather than empty.
		result.getMetrics().setClassification(jsonObject.optString("classification","None"));
		result.getMetrics().setBlocked(jsonObject.optBoolean("blocked", false));
		result.getMetrics().setBlockedContent(jsonObject.optBoolean("blockedcontent", false));
		// timeonline carries the metrics time as an int, and proxyport the info proxy port; both
		// default to 0.
		result.getMetrics().setTime(jsonObject.optInt("timeonline", 0));
		result.getMetrics().setNetwork(jsonObject.optString("network", null));
		result.getMetrics().setSearchTerms(jsonObject.optString("searchterms", null));
		result.getInfo().setProxyPort(jsonObject.optInt("proxyport", 0));
		result.getInfo().setIdentityKey(jsonObject.optString("identity"));

		return result;

	}

	@Override
	public JSONObject toJson(MetricLogRecord transactionData) throws JSONException
	{
		JSONObject result = new JSONObject();
		// Formatted with the same formatter that fromJson parses with, and written next to the
		// zone's id.
		result.put("datetime", transactionData.getDateTime().format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT));
		result.put("zoneid", transactionData.getDateTime().getZone().getId());
		transactionData.getSource().ifPresent(src -> result.put("source", src));
		result.put("clientin", transactionData.getBandwidth().getClientBytesIn());
		result.put("clientout", transactionData.getBandwidth().getClientBytesOut());
		result.put("serverin", transactionData.getBandwidth().getServerBytesIn());
		result.put("serverout", transactionData.getBandwidth().getServerBytesOut());
		result.put("ip", transactionData.getUserInfo().getIp());

		if(null != transactionData.getBandwidth().getOutboundIp() && !transactionData.getBandwidth().getOutboundIp().isEmpty()) {
			result.put("outboundip", transactionData.getBandwidth().getOutboundIp());
		}

		if(null != transactionData.getBandwidth().getInboundIp() && !transactionData.getBandwidth().getInboundIp().isEmpty()) {
			result.put("inboundip", transactionData.getBandwidth().getInboundIp());
		}

		// org.json drops a key whose put value is null, so a null string field is left out here.
		// It then reads back as an empty string, or as null for network and searchterms.
		result.put("user", transactionData.getUserInfo().getUsername());
		result.put("group", transactionData.getUserInfo().getGroupname());
		result.put("authtype", transactionData.getUserInfo().getAuthentication());
		result.put("url", transactionData.getRequest().getUrl());
		result.put("domain", transactionData.getRequest().getDomain());
		result.put("bytes", transactionData.getRequest().getBytes());
		result.put("contenttype", transactionData.getRequest().getContentType());
		result.put("referer", transactionData.getRequest().getReferer());
		result.put("refererdomain", transactionData.getRequest().getRefererDomain());
		result.put("resultcode", transactionData.getRequest().getResultCode());
		result.put("useragent", transactionData.getRequest().getUseragent());
		result.put("interfacehit", transactionData.getRequest().isInterfaceUrl());
		result.put("visit", transactionData.getMetrics().isVisit());
		result.put("category", transactionData.getMetrics().getCategory());
		result.put("appsite", transactionData.getMetrics().getAppSite());
		result.put("network", transactionData.getMetrics().getNetwork());
		result.put("searchterms", transactionData.getMetrics().getSearchTerms());
		result.put("supplementalcategory", transactionData.getMetrics().getSupplementalCategory());
		result.put("classification", transactionData.getMetrics().getClassification());
		result.put("timeonline", transactionData.getMetrics().getTime());
		result.put("blocked", transactionData.getMetrics().isBlocked());
		result.put("blockedcontent", transactionData.getMetrics().isBlockedContent());
		result.put("proxyport", transactionData.getInfo().getProxyPort());
		result.put("identity", transactionData.getInfo().getIdentityKey());

		return result;
	}

	/**
	 * The timestamp is not used, so both timestamped methods give the same result as their plain
	 * forms.
	 */
	@Override
	public MetricLogRecord fromJsonAt(JSONObject json, long timestamp) throws JSONException
	{
		return fromJson(json);
	}

	@Override
	public JSONObject toJsonAt(MetricLogRecord input, long timestamp) throws JSONException
	{
		return toJson(input);
	}
}
