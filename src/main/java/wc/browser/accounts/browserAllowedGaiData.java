/*
 * Keeps the set of group uids an account may act on and answers the GroupFilter membership check.
 * String uids are converted to Long on the way in, null inputs are ignored, and the set drops
 * duplicates. groupsGet and groupUidsGet return fresh copies, while iterator walks the live set.
 */
package wc.browser.accounts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.GroupFilter;
import unnamed.IntParser;

/**
 * Use to store, retrieve, and check if a particular GAI is allowed to be modified
 */
public final  class browserAllowedGaiData implements GroupFilter {

    private static final String CURRENT_CLASS_NAME = "browserAllowedGaiData";

    /**
     * Contains the uids of all groups allowed to be modified.
     */
    private Set<Long>              allowedGroups;


    /**
     * Default Constuctor
     *
     */
    public  browserAllowedGaiData () {

        allowedGroups     = new HashSet<>  ();

    }


    public void addGroup (final String group) {

        final String CURRENT_METHOD_NAME = "addGroup";

        if (group != null) {
            // The text goes through IntParser.parseLong with -1L as its first argument, and the
            // boxed result is stored.
            allowedGroups.add(new Long(IntParser.parseLong(-1L, group)));
        }

    }    // ***** end of addGroup *****

    public void addGroup (final Long group) {

        if (group != null) {
            allowedGroups.add(group);
        }

    }    // ***** end of addGroup *****

    public void groupAdd (final String group) {

        addGroup (group);

    }    // ***** end of groupAdd *****

    public boolean isEmpty () {

        return allowedGroups.isEmpty();

    }    // ***** end of isEmpty  *****


    public void reset () {

        allowedGroups.clear();

    }    // ***** end of reset *****

    /**
     * addGroup never stores null, so a null argument always yields false.
     */
    @Override
    public boolean isGroupAllowed(final Long group) {
        return allowedGroups.contains(group);

    }    // ***** end of isGroupAllowed *****


    public Iterator<Long> iterator() {

        return allowedGroups.iterator();

    }    // ***** end of iterator *****

    /**
     * Returns whichever uid the HashSet iterator yields first, which follows hashing rather than
     * insertion order. Returns 1L when the set is empty.
     */
    public long getRandomGroup() {
        return allowedGroups.isEmpty() ? 1L : allowedGroups.iterator().next();

    }    // ***** end of getRandomGroup *****

    @Override
    public String toString () {

        StringBuilder buffer = new StringBuilder();

        buffer.append(" Allowed Groups:");
        buffer.append(allowedGroups.toString());

        return buffer.toString();

    }    // ***** end of toString *****

    /**
     * Writes a class element whose attribute name is the given name, followed by one add line per
     * uid. Example: name "allowedGai" with uids 5 and 7 yields the class line, then two add lines
     * in set order, then the closing tag.
     */
    public String toXml (String name) {

        @SuppressWarnings("unused")
        final String CURRENT_METHOD_NAME = "toXml";

        StringBuffer buffer = new StringBuffer ();

        buffer.append("\t\t<class ").append(name).append("=\"").append(this.getClass().getName()).append("\">\n");

        for (Iterator i = allowedGroups.iterator(); i.hasNext(); ) {
            buffer.append("\t\t\t<add group=\"").append( ((Long)i.next()).toString() ).append("\" />\n");
        }

        buffer.append("\t\t</class>\n");

        return buffer.toString();

    }    // ***** end of toXml *****

    public final HashSet<String> groupsGet() {

        HashSet<String> returnedVal = new HashSet<>();
        for(Long group: allowedGroups) {
            returnedVal.add(group.toString());
        }
        return returnedVal;
    }    // ***** end of groupsGet *****

    /**
     * A new set is built on each call, so callers may change it without touching the allowed
     * groups.
     */
    public final Set<Long> groupUidsGet() {

        Set<Long> returnedVal = new HashSet<>();
        returnedVal.addAll(allowedGroups);
        return returnedVal;
    }    // ***** end of groupUidsGet *****

}    // ***** end of class browserAllowedGaiData *****
