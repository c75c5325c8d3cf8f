/*
 * Groups a user by a fixed list of attribute fields: the first value of each field, optionally
 * renamed through that field's mapping, is added as a group in field order. A user lacking any
 * field is rejected, as is one whose mapped values all fail the value filter; rejection clears the
 * record's parents so the caller sees no parent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import wc.utils.ad.adManager;
import wc.utils.logging.logging;

public class FieldsImportComparator implements AccountFilter
{
	private static final String LOG_SOURCE = "adImportComparatorFields";
	private final List<String> fieldNames;
	private final Map<String, Map<String, String>> fieldMappings;
	private final Predicate<String> valueFilter;
	
	public FieldsImportComparator(List<String> fieldNames, Map<String, Map<String, String>> fieldMappings, Predicate<String> valueFilter)
	{
		this.fieldNames = new ArrayList<>(fieldNames);
		Collections.reverse(this.fieldNames);
		Collections.reverse(this.fieldNames);
		this.fieldMappings = fieldMappings;
		this.valueFilter = valueFilter;
	}
	
	@Override
	public final boolean accept(UserImportRecord userRecord, Map<String, List<String>> registry)
	{
		final Map<String, String> emptyMap = new HashMap<>(1);
		boolean filterPassed = false;
		for (String fieldName: fieldNames)
		{
			// Falls back to the lowercase field name when the exact spelling is absent.
			List<String> values = registry.get(fieldName);
			if(values == null)
				values = registry.get(fieldName.toLowerCase());
			
			if (values != null && !values.isEmpty())
			{
				// Unmapped values keep their raw text, e.g. with mapping {"10"->"Sales"} the value
				// "10" becomes "Sales" and "20" stays "20".
				String name = fieldMappings.getOrDefault(fieldName, emptyMap).getOrDefault(values.get(0), values.get(0));
				// One passing value is enough for the whole record.
				if(valueFilter.test(name))
					filterPassed = true;
				
				userRecord.addGroup(name);
			}
			else
			{
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(LOG_SOURCE, "check", "WARNING: " + registry.get(adManager.getInstance().accountGet()) + " does not contain field (" + fieldName + "). " + registry.keySet());

				//if any of the users don't contain all of the desired fields
				//   they should be not included in the import
				userRecord.clearParents();
				userRecord.setParent1(null);
				return false;
			}
		}
		
		if(!filterPassed)
		{
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(LOG_SOURCE, "check", "WARNING: " + registry.get(adManager.getInstance().accountGet()) + " with groups (" + userRecord.toPath() + ") does not match filter. ");

			userRecord.clearParents();
			userRecord.setParent1(null);
			return false;
		}
		
		return true;
	}
}
