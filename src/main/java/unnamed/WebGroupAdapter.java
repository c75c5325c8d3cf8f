/*
 * Maps a set-store interface onto the BlockedSearchTermsManager singleton. Each change through
 * setAll, export or clear is followed by saveToDisk, and reads come from the manager's term sets.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class WebGroupAdapter implements SetStore {

    @Override
    public boolean addAll(List<String> regex) {
        // Only asks the manager whether the list is blocked and returns that answer; nothing is
        // added.
        return BlockedSearchTermsManager.getInstance().isBlocked(regex);
    }

    @Override
    public void setAll(Set<String> terms) {
        BlockedSearchTermsManager.getInstance().removeBlockedTerms(terms);
        BlockedSearchTermsManager.getInstance().saveToDisk();
    }

    @Override
    public String export(Set<String> terms) {
        // Adds the terms, persists them, and returns the error text the manager produced while
        // adding.
        String errors = BlockedSearchTermsManager.getInstance().addBlockedTerms(terms);
        BlockedSearchTermsManager.getInstance().saveToDisk();

        return errors;
    }

    @Override
    public JSONArray toJson() throws JSONException {
        return BlockedSearchTermsManager.getInstance().toJson();
    }

    @Override
    public void clear() {
        BlockedSearchTermsManager.getInstance().clear();
        BlockedSearchTermsManager.getInstance().saveToDisk();
    }

    @Override
    public void reset() {

    }

    @Override
    public Set<String> getAll() {
        Set<String> groups = new HashSet<>();
        // Each term set becomes one string joined by single spaces in iteration order; for
        // example, the terms free then games give "free games". Sets that join to the same text
        // collapse into one entry.
        BlockedSearchTermsManager.getInstance().getTermSets().forEach((terms) -> {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = terms.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(" ");
                }
            }
            groups.add(sb.toString());
        });
        return groups;
    }
}
