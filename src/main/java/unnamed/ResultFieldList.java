/*
 * Gathers every value of one named attribute across all accepted results, in arrival order with
 * duplicates kept; getDistinctValues returns them deduplicated and sorted in natural string order.
 * Results lacking the attribute add nothing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ResultFieldList implements ResultConsumer
{
	private static final String LOG_SOURCE = "adResultFieldList";
	private String resultFieldName;
	private List<String> values;

	public ResultFieldList(String resultFieldName)
	{
		this.resultFieldName = resultFieldName;
		this.values = new ArrayList<>();
	}
	
	@Override
	public void accept(Map<String, List<String>> registry)
	{
		List<String> values = registry.get(resultFieldName);
		if(values != null)
			this.values.addAll(values);
	}

	public final List<String> getValues()
	{
		return(this.values);
	}

	public final List<String> getDistinctValues()
	{
		TreeSet<String> temp=new TreeSet<>(values);
		return(new ArrayList<>(temp));
	}
}
