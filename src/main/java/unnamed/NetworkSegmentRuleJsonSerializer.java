/*
 * Converts NetworkSegment rules to and from JSON with the keys label, ruleid, rank and ipspec. The
 * ipspec is read through a shared IpSpecSerializer but written through the policy's own toJson.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSegmentRuleJsonSerializer implements JsonSerializer2<NetworkSegment> {

	private static final String SERIALIZATION_TYPE = "NetworkSegmentRuleSerialization";
	private final IpSpecSerializer ipSpecSerializer;
	
	public NetworkSegmentRuleJsonSerializer()
	{
		// Fetched once from ServiceLocator at construction, so the locator must be ready before
		// this serializer is built.
		ipSpecSerializer = ServiceLocator.getInstance().getIpSpecSerializer();
	}
	
	@Override
	public NetworkSegment fromJson(JSONObject jsonObject) throws JSONException
	{
		// The label is trimmed and ruleid defaults to -1 when absent; label, rank and ipspec are
		// required and throw JSONException when missing.
		return new NetworkSegment(jsonObject.getString("label").trim(),
									jsonObject.optInt("ruleid",-1),
									jsonObject.getInt("rank"),
									ipSpecSerializer.fromJson(jsonObject.getJSONObject("ipspec")));
	}

	@Override
	public JSONObject toJson(NetworkSegment input) throws JSONException
	{
		final JSONObject result = new JSONObject();
		result.put("ipspec",input.getPolicy().toJson());
		result.put("label", input.getLabel());
		result.put("ruleid", input.getId());
		result.put("rank", input.getNetwork());
		return result;
	}

	@Override
	public NetworkSegment fromJsonAt(JSONObject json, long timestamp) throws JSONException
	{
		return fromJson(json);
	}

	@Override
	public JSONObject toJsonAt(NetworkSegment input, long timestamp) throws JSONException
	{
		return toJson(input);
	}

}
