/*
 * Resettable string set that can be bulk added, replaced, cleared, read, exported and rendered as
 * a JSON array.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public interface SetStore extends Resettable {

	JSONArray toJson() throws JSONException;

	boolean addAll(List<String> valueAsList);

    void setAll(Set<String> entries);

    void clear();

	Set<String> getAll();

	String export(Set<String> entries) throws SortedSetsException;
}
