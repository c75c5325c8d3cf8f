package unnamed;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The groups of blocked search terms of a customer: a search is blocked when its terms hold every
 * term of one group.
 */
public interface SafeSearchTermStore {

    /**
     * @return true when the search terms are blocked
     */
    boolean addAll(List<String> terms);

    /**
     * Removes the group of these terms.
     */
    void setAll(Set<String> terms);

    /**
     * Adds a group of terms.
     *
     * @return the terms added
     */
    String export(Set<String> terms);

    JSONArray toJson() throws JSONException;

    void clear();

    void clearGroups();

    /**
     * @return each group as its terms joined by spaces
     */
    Set<String> getAll();
}
