/*
 * Collects entries and top domains in insertion order; the LinkedHashSet fields drop an item equal
 * to one already added, and Lombok @Data supplies their accessors.
 */
package wc.list.otherwise;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;

@Data
public class OtherwiseEntryData {
    private Set<OtherwiseEntry> otherwiseEntries = new LinkedHashSet<>();
    private Set<OtherwiseTopEntry> topDomains = new LinkedHashSet<>();


    public void addTopDomain(OtherwiseTopEntry topEntry) {
        topDomains.add(topEntry);
    }

    public void addOtherwiseEntry(OtherwiseEntry otherwiseEntry) {
        otherwiseEntries.add(otherwiseEntry);
    }
}
