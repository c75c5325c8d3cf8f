/*
 * Builds one entry per header.bin line found in data/data.war, recording the line's folder as
 * listdate and a master flag. A line exactly nine characters long adds no entry; it switches later
 * lines to be checked at their first byte instead of the byte at offset 10.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wc.utils.utilProductPaths;

public class ListHeaderLoader implements EntryFeed {
    private List<ListEntry<?>> entries = new ArrayList<>();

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
        boolean index = false;
        final List<ListEntry<?>> loaded = new ArrayList<>();
        for (DataEntry tag : new WarHeaderIterable(Paths.get(
                baseDir,
                "data",
                "data.war"
        ))) {
            if (tag.getLine().length() == 9) {
                index = true;
                continue;
            }

            JSONObject json = new JSONObject();
            json.put("listdate", tag.getFolder());
            // master is true when the chosen byte is '|'. Until a nine-character line has
            // appeared, byte 10 is read, so a shorter line throws ArrayIndexOutOfBoundsException.
            json.put("master", tag.getLine().getBytes()[(index)?0:10] == '|');
            loaded.add(new JsonRecord(json));
        }

        // The whole list is replaced rather than filled, so a view taken earlier from getEntries
        // keeps showing the old entries.
        entries = loaded;
    }

    @Override
    public void close() {
        entries.clear();
    }
}
