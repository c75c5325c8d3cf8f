/*
 * Maps a NamedValueList to and from JSON. The name goes to "name", owner to "iphostname", comment
 * to "id", enabled to "deletable" and visible to "editable", and the values go to the "serials"
 * array. toJson writes every key, while fromJson sets only the keys that are present.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerGroupConverter implements JsonSerializer2<NamedValueList>
{
	@Override
	public NamedValueList fromJson(JSONObject json) throws JSONException 
	{
		NamedValueList retr = new NamedValueList();
		
		// A missing key leaves the new list's constructor default, so an empty object yields a
		// list with only those defaults.
		if (json.has("name")) 
		{
			retr.setName(json.getString("name"));
		}
		
		if (json.has("iphostname")) 
		{
			retr.setOwner(json.getString("iphostname"));
		}
		
		if (json.has("id")) 
		{
			retr.setComment(json.getString("id"));
		}
		
		if (json.has("deletable")) 
		{
			retr.setEnabled(json.getBoolean("deletable"));
		}
		
		if (json.has("editable")) 
		{
			retr.setVisible(json.getBoolean("editable"));
		}
		
		if (json.has("serials")) 
		{
			JSONArray serials = json.getJSONArray("serials");
			for (int i=0; i<serials.length(); i++) 
			{
				retr.addValue(serials.getString(i));
			}
		}

		return retr;
	}

	@Override
	public JSONObject toJson(NamedValueList object) throws JSONException 
	{
		JSONObject retr = new JSONObject();
		
		retr.put("name", object.getName());
		retr.put("iphostname", object.getOwner());
		retr.put("id", object.getComment());
		retr.put("deletable", object.isEnabled());
		retr.put("editable", object.isVisible());
		JSONArray serials = new JSONArray();
		
		for (String value : object.getValues()) 
		{
			serials.put(value);
		}
		
		retr.put("serials", serials);
		
		return retr;
	}
	
	/**
	 * The date is ignored, and the result is the same as fromJson.
	 */
	@Override
	public NamedValueList fromJsonAt(JSONObject json, long date) throws JSONException 
	{
		return fromJson(json);
	}

	@Override
	public JSONObject toJsonAt(NamedValueList object, long date) throws JSONException 
	{
		return toJson(object);
	}
}
