package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A static class used to format a list of terms to their sets and array
 */
public class TermConflictFormatter {
	
	/**
	 * Makes all terms lower case and filters duplicate terms
	 * 
	 * @param terms the terms to normalize
	 * @return a new set of lower case terms
	 */
	public static Set<String> normalize(Set<String> terms) {
		// toLowerCase() uses the default locale. A null term throws NullPointerException.
		HashSet<String> normalized = new HashSet<String>();

		for (String term : terms) {
			normalized.add(term.toLowerCase());
		}

		return normalized;
	}

	/**
	 * Formats a list of term sets to nested JSONArrays
	 * 
	 * @param sets a list of term sets
	 * @return a JSONArray of arrays
	 * @throws JSONException
	 */
	public static JSONArray toJsonArrays(List<? extends Set<String>> sets) throws JSONException {
		JSONArray json = new JSONArray();

		// Outer order follows the list. Term order inside each array follows set iteration.
		for (Set<String> set : sets) {
			JSONArray array = new JSONArray();

			for (String term : set)
				array.put(term);

			json.put(array);
		}

		return json;
	}

	/**
	 * Formats a set to JSONArray
	 * 
	 * @param terms a set of terms
	 * @return a JSONArray
	 */
	public static JSONArray toJsonArray(Set<String> terms) {
		JSONArray json = new JSONArray();

		for (String term : terms) {
			json.put(term);
		}

		return json;
	}
}
