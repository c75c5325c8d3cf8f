/*
 * Builds category entries from every categories.csv found in data/data.war under a base directory,
 * one JSON record per comma-separated line. A line must have exactly nine fields: name, index,
 * classification, threshold and five boolean flags, and every record gets listtype 1. getEntries
 * returns a read-only view of the same list, so callers also see later loads and clears.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wc.utils.utilProductPaths;

/**
 * Reads the categories.csv files in data.war and keeps each valid record
 * as a list entry.
 *
 */
public class CategoryFileLoader implements EntrySource {
    /**
     * Every load appends here; close and reset empty it.
     */
    private final List<ListEntry<?>> categories = new ArrayList<>();

    public CategoryFileLoader() {
    }

    @Override
    public List<ListEntry<?>> getEntries() {
        return Collections.unmodifiableList(categories);
    }

    @Override
    public void reset() {
        // load only appends, so clearing first keeps a reload from duplicating entries.
        categories.clear();
        load(utilProductPaths.getPluginDirectory());
    }

    @Override
    public void load(String baseDir) {
        final WarCategoryIterable wfpExtract = new WarCategoryIterable(
                Paths.get(
                        baseDir,
                        "data",
                        "data.war"
                )
        );
        for (DataEntry tag : wfpExtract) {
            final String[] parts = tag.getLine().split(",");
            // split drops trailing empty strings, so a line that ends in empty fields counts fewer
            // than nine parts and is skipped.
            if (parts.length != 9) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("name", parts[0]);
            // A non-numeric index, classification or threshold throws NumberFormatException out of
            // load and ends the pass. Boolean.valueOf never throws; it gives false for anything
            // other than "true" in any letter case.
            json.put("catindex", Integer.parseInt(parts[1]));
            json.put("classification", Integer.parseInt(parts[2]));
            json.put("defaultthreshold", Integer.parseInt(parts[3]));
            json.put("defaultblocked", Boolean.valueOf(parts[4]));
            json.put("displayeval", Boolean.valueOf(parts[5]));
            json.put("legalliability",Boolean.valueOf(parts[6]));
            json.put("visit", Boolean.valueOf(parts[7]));
            json.put("auditable", Boolean.valueOf(parts[8]));
            json.put("listtype", 1);
            categories.add(new JsonRecord(json));
        }
    }

    @Override
    public void close() {
        categories.clear();
    }
}
