/*
 * Collects the union of attribute names seen across all accepted results, kept sorted and unique
 * by a TreeSet; getKeys exposes the live set, getKeyList a sorted copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ResultFieldListing implements ResultConsumer
{
	private static final String LOG_SOURCE = "adResultFieldListing";
	private String label;
	private Set<String> keys;

	public ResultFieldListing()
	{
		this.keys = new TreeSet<>();
	}
	
	@Override
	public void accept(Map<String, List<String>> registry)
	{
		keys.addAll(registry.keySet());
	}

	public final ArrayList<String> getKeyList()
	{
		return new ArrayList<>(keys);
	}

	public final Set<String> getKeys()
	{
		return keys;
	}
}
