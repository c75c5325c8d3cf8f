/*
 * Reads every tagged line of data/data.war under a base directory as a JSON array and appends each
 * object in it as a list entry, exposed read-only through getEntries. reset loads again from the
 * plugin directory without clearing first, so entries from an earlier load stay beside the new
 * ones; only close empties the list.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import wc.utils.utilProductPaths;

/**
 * Reads JSON arrays of list entries from the data.war file.
 *
 */
public class JsonListLoader implements EntryStream {
    private final List<ListEntry<?>> entries = new ArrayList<>();

    public JsonListLoader() {
    }

    @Override
    public List<ListEntry<?>> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    @Override
    public void reset() {
        load(utilProductPaths.getPluginDirectory());
    }

    @Override
    public void load(String baseDir) {
        for (DataEntry tag : new TagFileIterable(Paths.get(
                baseDir,
                "data",
                "data.war"
        ))) {
            // A line that is not a JSON array makes the org.json constructor throw JSONException,
            // which ends the load with the earlier rows kept.
            final JSONArray entryRow = new JSONArray(tag.getLine());
            for (int i = 0; i < entryRow.length(); i++) {
                entries.add(new JsonRecord(entryRow.getJSONObject(i)));
            }
        }
    }

    @Override
    public void close() {
        entries.clear();
    }
}
