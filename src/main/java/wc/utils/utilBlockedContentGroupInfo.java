/*
 * Describes a blocked-content group: a property keyword, an optional override name, a category
 * index and a sorted set of content strings. nameGet works out the display name on first use and
 * caches it. It takes the override when that is non-empty, or else looks the keyword up in the
 * "webServerBrowserScreens" properties. compareTo orders groups by that name. toString, toXml and
 * getContentListForCheckbox each walk the content set in its sorted order.
 */
package wc.utils;

import java.util.Iterator;
import java.util.TreeSet;

import unnamed.IntParser;

public final class utilBlockedContentGroupInfo
        implements java.lang.Comparable {

    private static final String CURRENT_CLASS_NAME = "utilBlockedContentGroupInfo";
    private String propKeyword;
    private String overrideName;
    private int catIndex;
    /**
     * A raw TreeSet using natural ordering. contentAdd only inserts Strings, so entries sort
     * lexically, and getContentListForCheckbox relies on that when it casts each one to String.
     */
    private TreeSet content = new TreeSet();

    // Computed values
    private String name;

    public String nameGet() {
        String CURRENT_METHOD_NAME = "nameGet";
        // Once name is set it is returned as is, so calling propKeywordSet or overrideNameSet
        // afterwards does not change the name.
        if (name == null) {
            // An empty override counts the same as null and falls through to the properties
            // lookup.
            if ((overrideName == null) || (overrideName.length() == 0)) {
                utilProperties prop
                        = new utilProperties("webServerBrowserScreens");
                // The second argument is "ERROR:" plus the keyword. For a keyword abc that value
                // is "ERROR:abc", and whatever getString returns is cached like any other name.
                name = prop.getString(propKeyword, "ERROR:" + propKeyword);
                // The properties object is closed right after the single lookup and is not kept.
                prop.close();
            } else {
                name = overrideName;
            }
        }
        return name;
    }

    /**
     * A group counts as default exactly when it holds no content entries.
     */
    public boolean isDefault() {
        return content.isEmpty();
    }

    public String toString() {
        String CURRENT_METHOD_NAME = "toString";
        StringBuffer result = new StringBuffer();
        result.append(
                "\n--------------------------------------------------------------------\n");
        result.append("propKeyword=\"").append(propKeyword).append("\"\n");
        result.append("overrideName=\"").append(overrideName).append("\"\n");
        result.append("catIndex=\"").append(catIndex).append("\"\n");
        for (Iterator iter = content.iterator(); iter.hasNext();) {
            result.append("content=\"").append(iter.next()).append("\"\n");
        }

        result.append(
                "--------------------------------------------------------------------");
        return result.toString();
    }

    /**
     * Writes one line per field plus one add line per content entry, in sorted order. Values are
     * inserted without escaping, and a null field prints as the text null.
     */
    public String toXml() {
        String CURRENT_METHOD_NAME = "toXml";
        StringBuffer result = new StringBuffer();

        result.append("\t<new class=\"").append(this.getClass().getName())
                .append("\">\n");
        result.append("\t\t<set propKeyword=\"").append(propKeyword)
                .append("\" />\n");
        result.append("\t\t<set overrideName=\"").append(overrideName)
                .append("\" />\n");
        result.append("\t\t<set catIndex=\"").append(catIndex).append("\" />\n");
        for (Iterator iter = content.iterator(); iter.hasNext();) {
            result.append("\t\t<add content=\"").append(iter.next())
                    .append("\" />\n");
        }
        result.append("\t</new>");

        return result.toString();
    }

    public String getContentListForCheckbox() {
        String CURRENT_METHOD_NAME = "getContentListForCheckbox";
        StringBuffer result = new StringBuffer();

        for (Iterator iter = content.iterator(); iter.hasNext();) {
            String next = (String) iter.next();
            result.append(next);
            if (result.charAt(result.length() - 1) == '/') {
                result.append("*");
            }
            result.append(",");
        }

        // Remove final comma.
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        // With no content the loop adds nothing, and the result is the empty string.
        return result.toString();
    }

    /*
     * Implement java.lang.Comparable interface
     */

    public int compareTo(Object other) {
        String CURRENT_METHOD_NAME = "compareTo";

        // Anything that is not a group, null included, fails instanceof and gets -1, so this group
        // sorts before it. Comparing two groups calls nameGet on both, which may look up
        // properties and cache their names.
        int result = -1;
        if (other instanceof utilBlockedContentGroupInfo) {
            utilBlockedContentGroupInfo otherInfo
                    = (utilBlockedContentGroupInfo) other;
            result = nameGet().compareTo(otherInfo.nameGet());
        }
        return result;
    }

    public String propKeywordGet() {
        return propKeyword;
    }

    public void propKeywordSet(String newvalue) {
        propKeyword = newvalue;
    }

    public String overrideNameGet() {
        return overrideName;
    }

    public void overrideNameSet(String newvalue) {
        overrideName = newvalue;
    }

    public int catIndexGet() {
        return catIndex;
    }

    public void catIndexSet(String newvalue) {
        // The value arrives as text and is converted by IntParser.parseInt, while catIndexGet
        // returns the stored int.
        catIndex = IntParser.parseInt(900, newvalue);
    }

    /**
     * Iterates the live set in sorted order, so calling remove on this iterator takes the entry
     * out of this group.
     */
    public Iterator contentIteratorGet() {
        return content.iterator();
    }

    /**
     * Adds a value to the content set.
     *
     * @param newvalue The value to be added to the content set
     */
    public void contentAdd(String newvalue) {
        content.add(newvalue);
    }

}
