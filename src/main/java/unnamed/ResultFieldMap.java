package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultFieldMap implements ResultConsumer
{
	private static final String LOG_SOURCE = "adResultFieldMap";
	private Map<String, Map<String, List<String>>> recordsByDn;

	public ResultFieldMap()
	{
		String methodName = LOG_SOURCE;
		recordsByDn=new HashMap<String, Map<String, List<String>>>();
	}
	
	/**
	 * Stores each record under its distinguished name; a later
	 * record with the same name replaces the earlier one.
	 */
	@Override
	public void accept(Map<String, List<String>> attributes)
	{
		String methodName = "add";
		
		// Every record must have modDistinguishedName. The map keeps the attributes object itself.
		recordsByDn.put(attributes.get("modDistinguishedName").get(0), attributes);
	}

	public final Map<String, Map<String, List<String>>> getRecords()
	{
		return this.recordsByDn;
	}
}
