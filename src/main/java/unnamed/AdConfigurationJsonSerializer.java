/*
 * Converts directory connection settings between adConfigurationData and a flat JSONObject.
 * fromJson sets only the keys that are present, so absent keys keep the new object's own values.
 * toJson always writes every field, the group list and a mappedadfield string. The timestamped
 * variants ignore the timestamp and delegate.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.ad.GroupMappingConfig;
import wc.utils.ad.adConfigurationData;

public class AdConfigurationJsonSerializer implements JsonSerializer2<adConfigurationData>
{
	@Override
	public adConfigurationData fromJson(JSONObject serializedData) throws JSONException
	{
		// A value that cannot be read as the needed type makes its getter throw JSONException.
		adConfigurationData result = new adConfigurationData();

		if(serializedData.has("servername")) {
			result.serverNameSet(serializedData.getString("servername"));
		}

		if(serializedData.has("port")) {
			result.portSet(serializedData.getInt("port"));
		}

		if(serializedData.has("authenticationmethod")) {
			result.authenticationMethodSet(serializedData.getString("authenticationmethod"));
		}

		if(serializedData.has("alias")) {
			result.aliasSet(serializedData.getString("alias"));
		}

		if(serializedData.has("login")) {
			result.loginSet(serializedData.getString("login"));
		}

		if(serializedData.has("password")) {
			result.passwordSet(serializedData.getString("password"));
		}

		if(serializedData.has("namingcontext")) {
			result.namingContextSet(serializedData.getString("namingcontext"));
		}

		if(serializedData.has("subgroupfilter")) {
			result.subgroupFilterSet(serializedData.getString("subgroupfilter"));
		}

		if(serializedData.has("grouping")) {
			result.groupingSet(serializedData.getInt("grouping"));

			// Only grouping 6 clears the group list. Any other value leaves whatever the new
			// object's list holds, and the saved groups are appended after it.
			if(result.groupingGet() == 6) {
				result.useGroupsClear();
				result.useGroupsAdd("manager");
			}

		}

		if(serializedData.has("useungrouped")) {
			result.useUngroupedSet(serializedData.getBoolean("useungrouped"));
		}

		if(serializedData.has("usepolicynameresolution")) {
			result.usePolicyNameResolutionSet(serializedData.getBoolean("usepolicynameresolution"));
		}

		if(serializedData.has("usepagedresults")) {
			result.usePagedResultsSet(serializedData.getBoolean("usepagedresults"));
		}

		if(serializedData.has("secureconnection")) {
			result.secureConnectionSet(serializedData.getBoolean("secureconnection"));
		}

		// Groups are appended, so with grouping 6 they follow the "manager" entry added above, and a
		// saved "manager" entry is not added again.
		if(serializedData.has("usegroups")) {
			// Also checks has("grouping"), so a 6 that the object held without the key being read
			// does not cause a saved "manager" to be skipped. For example, grouping 6 with
			// usegroups ["manager","sales"] yields ["manager","sales"], not
			// ["manager","manager","sales"].
			final boolean managerAdded = serializedData.has("grouping") && result.groupingGet() == 6;
			final JSONArray groups = serializedData.getJSONArray("usegroups");
			for(int i=0;i<groups.length();i++) {
				final String group = groups.getString(i);
				if(managerAdded && "manager".equals(group)) {
					continue;
				}
				result.useGroupsAdd(group);
			}
		}

		if(serializedData.has("createlogons")) {
			result.createLogonsSet(serializedData.getBoolean("createlogons"));
		}

		// The empty default makes an absent key and an empty string alike: neither one creates a
		// group mapping.
		final String mappedAdSetting = serializedData.optString("mappedadfield", "");
		if(!mappedAdSetting.isEmpty()) {
			// The mapping always targets the "manager" field keyed by distinguishedName; only its
			// value field comes from the JSON.
			final GroupMappingConfig mapping = new GroupMappingConfig();
			mapping.fieldNameSet("manager");
			mapping.keyFieldSet("distinguishedName");
			mapping.valueFieldSet(serializedData.getString("mappedadfield"));
			result.groupMappingSet(mapping);
		}

		return result;
	}

	@Override
	public JSONObject toJson(adConfigurationData adConfigData) throws JSONException {

		// org.json drops a key whose put value is null, so a null string setting is left out of
		// the output rather than written as null.
		final JSONObject adConfigJSON = new JSONObject();
		adConfigJSON.put("servername", adConfigData.serverNameGet());
		adConfigJSON.put("port", adConfigData.portGet());
		adConfigJSON.put("authenticationmethod", adConfigData.authenticationMethodGet());
		adConfigJSON.put("alias", adConfigData.aliasGet());
		adConfigJSON.put("login", adConfigData.loginGet());
		adConfigJSON.put("password", adConfigData.passwordGet());
		adConfigJSON.put("namingcontext", adConfigData.namingContextGet());
		adConfigJSON.put("subgroupfilter", adConfigData.subgroupFilterGet());
		adConfigJSON.put("grouping", adConfigData.groupingGet());
		adConfigJSON.put("useungrouped", adConfigData.useUngroupedGet());
		adConfigJSON.put("usepolicynameresolution", adConfigData.usePolicyNameResolutionGet());
		adConfigJSON.put("usepagedresults", adConfigData.usePagedResultsGet());
		adConfigJSON.put("secureconnection", adConfigData.secureConnectionGet());
		
		final JSONArray ougroupsJSON = new JSONArray();
		for (String ouGroup : adConfigData.useGroupsGet()) {
			ougroupsJSON.put(ouGroup);
		}
		adConfigJSON.put("usegroups", ougroupsJSON);
		
		// Takes the value field of one group mapping, if there is any; with several mappings,
		// findAny does not fix which one. The empty-string fallback keeps the key present, and
		// fromJson reads it back as no mapping.
		adConfigData.getGroupMapping().stream().map(mapping -> mapping.getValueField()).findAny().ifPresent(valueField -> adConfigJSON.put("mappedadfield", valueField));
		if(!adConfigJSON.has("mappedadfield")) {
			adConfigJSON.put("mappedadfield", "");
		}

		adConfigJSON.put("createlogons", adConfigData.createLogonsGet());

		return adConfigJSON;
	}

	/**
	 * The timestamp is not used, so both timestamped methods give the same result as their plain
	 * forms.
	 */
	@Override
	public adConfigurationData fromJsonAt(JSONObject json, long timestamp) throws JSONException
	{
		return fromJson(json);
	}

	@Override
	public JSONObject toJsonAt(adConfigurationData input, long timestamp) throws JSONException
	{
		return toJson(input);
	}

}
