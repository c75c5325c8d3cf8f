/*
 * Callback receiving each search result as attribute names mapped to value lists.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface ResultConsumer
{
	void accept(Map<String, List<String>> attributes);
}
