/*
 * Collects general and per-field errors and serializes them into one JSON response string. build
 * reads both lists and emits an "errors" array, a "fielderrors" array, or, when both lists are
 * empty, only "success":"1".
 */
package wc.jetty.jal.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalResponseBuilder
{
	/**
	 * One entry of the "errors" array; the no-argument constructor starts with an empty id and
	 * code.
	 */
	private class ErrorContainer
	{
		private String id;
		private String code;
		
		public ErrorContainer(String id, String code)
		{
			this.id = id;
			this.code = code;
		}
		
		public ErrorContainer()
		{
			this("", "");
		}
		
		public String idGet() { return this.id; }
		public String codeGet() { return this.code; }
		public void idSet(String id) { this.id = id; }
		public void codeSet(String code) { this.code = code; }
	}
	
	/**
	 * One entry of the "fielderrors" array; build writes its name under the "code" key.
	 */
	private class FieldErrorContainer
	{
		private String name;
		private String id;
		
		public FieldErrorContainer(String name, String id)
		{
			this.name = name;
			this.id = id;
		}
		
		public FieldErrorContainer()
		{
			this("", "");
		}
		
		public String nameGet() { return this.name; }
		public String idGet() { return this.id; }
		public void nameSet(String name) { this.name = name; }
		public void idSet(String id) { this.id = id; }
	}
	
	private List<ErrorContainer> errors = new ArrayList<ErrorContainer>();
	private List<FieldErrorContainer> fieldErrors = new ArrayList<FieldErrorContainer>();
	
	public String build()
	{
		JSONArray array;
		JSONObject obj;
		// Stays true only if both lists are empty: no entries yields {"success":"1"}, while one
		// general error yields {"errors":[{"id":..,"code":..}]} with no success key.
		boolean noErrors = true;
		
		// JSONObject.put declares the checked JSONException; the catch below keeps it from
		// escaping as a checked exception, so build declares none.
		try
		{
			JSONObject jalResponse = new JSONObject();
			
			if (this.errors.size() > 0)
			{
				noErrors = false;
				array = new JSONArray();
				for (ErrorContainer error : this.errors)
				{
					obj = new JSONObject();
					obj.put("id", error.idGet());
					obj.put("code", error.codeGet());
					array.put(obj);
				}
				jalResponse.put("errors", array);
			}
			
			if (this.fieldErrors.size() > 0)
			{
				noErrors = false;
				array = new JSONArray();
				for (FieldErrorContainer fielderror : this.fieldErrors)
				{
					obj = new JSONObject();
					obj.put("id", fielderror.idGet());
					obj.put("code", fielderror.nameGet());
					array.put(obj);
				}
				jalResponse.put("fielderrors", array);
			}
			
			if (noErrors)
				jalResponse.put("success", "1");
			
			return jalResponse.toString();
		} catch (JSONException ex) {
			RuntimeException e = new RuntimeException(ex);
			e.initCause(ex);
			throw e;
		}
	}
}
