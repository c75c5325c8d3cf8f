/*
 * Collects report links as groups of named pages, each page holding pairs of id and file name, and
 * renders them as a JSON array. Group names, page names and ids are all sorted and matched without
 * regard to case.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLinkCatalog {
    private static String reportLinksTag = "ReportLinks";
    /**
     * Group names that differ only in case map to one group, whose key keeps the spelling first
     * added, because add puts a group only when none is found.
     */
    private TreeMap<String, TreeMultimap<String, AbstractMap.SimpleEntry<String, String>>> groups = new TreeMap(new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            return first.compareToIgnoreCase(second);
        }
    });

    private TreeMultimap<String, AbstractMap.SimpleEntry<String, String>> createGroup() {
        return TreeMultimap.create(new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return first.compareToIgnoreCase(second);
            }
        }, new Comparator<AbstractMap.SimpleEntry<String, String>>() {
            // Entries of a page are ordered and de-duplicated by their id only
            @Override
            public int compare(AbstractMap.SimpleEntry<String, String> first, AbstractMap.SimpleEntry<String, String> second) {
                // Because the set treats equal ids as one element, adding the id a1 after A1 on
                // the same page keeps the first entry and drops the new file name.
                return first.getKey().compareToIgnoreCase(second.getKey());
            }
        });
    }

    public void add(String groupName, String pageName, String reportId, String filename) {
        TreeMultimap<String, AbstractMap.SimpleEntry<String, String>> group = this.groups.get(groupName);
        if (group == null) {
            group = createGroup();
            this.groups.put(groupName, group);
        }
        group.put(pageName, new AbstractMap.SimpleEntry<>(reportId, filename));
    }

    public JSONArray toJson() throws JSONException {
        JSONArray groupArray = new JSONArray();
        for (Map.Entry<String, TreeMultimap<String, AbstractMap.SimpleEntry<String, String>>> group : this.groups.entrySet()) {
            JSONObject groupJSON = new JSONObject();
            groupJSON.put("name", group.getKey());
            // Only a group whose name is empty gets display false.
            groupJSON.put("display", !group.getKey().isEmpty());
            JSONArray pageArray = new JSONArray();
            for (Map.Entry<String, Collection<AbstractMap.SimpleEntry<String, String>>> page : group.getValue().asMap().entrySet()) {
                JSONObject pageJSON = new JSONObject();
                pageJSON.put("name", page.getKey());
                JSONArray idArray = new JSONArray();
                for (Map.Entry<String, String> id : page.getValue()) {
                    JSONObject idJSON = new JSONObject();
                    idJSON.put("name", id.getKey());
                    idJSON.put("file", id.getValue());
                    idArray.put(idJSON);
                }
                pageJSON.put("ids", idArray);
                pageArray.put(pageJSON);
            }
            // Pages go under the key groups and their entries under ids, each entry as an object
            // with name and file.
            groupJSON.put("groups", pageArray);
            groupArray.put(groupJSON);
        }
        return groupArray;
    }
}
