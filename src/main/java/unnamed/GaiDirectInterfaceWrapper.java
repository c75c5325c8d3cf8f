package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.common.html.HtmlEscapers;

import wc.browser.accounts.browserAllowedGaiData;
import wc.utils.gai.gaiFieldData;
import wc.utils.logging.logging;

/**
 * Wraps the directory returned by the provider and adds name and uid lookups, path building, HTML
 * tree and listbox rendering, and request-scope checks. Every method asks the provider for the
 * directory again, so a provider that replaces its directory is seen on the next call.
 */
public class GaiDirectInterfaceWrapper {

    private static final String LOG_NAME = "gaiDirectInterfaceWrapper";

    public static final String NONE_NAME = "None";

    /**
     * Fixed uids: 1 is the root, 2 is Ungrouped and 3 is VIP. A stored parent uid of 0 means "no
     * parent", and getParentUid turns it into -1.
     */
    private static final long ROOT_UID = 1;
    /**
     * The text forms are built once, so callers can compare against "1", "2" and "3" directly.
     */
    private static final String ROOT_UID_TEXT = "" + ROOT_UID;
    private static final String ROOT_NAME = "Enterprise";
    private static final long UNGROUPED_UID = 2;
    private static final String UNGROUPED_UID_TEXT = "" + UNGROUPED_UID;
    private static final String UNGROUPED_NAME = "Ungrouped IDs";
    private static final long VIP_UID = 3;
    private static final String VIP_UID_TEXT = "" + VIP_UID;
    private static final String VIP_NAME = "VIP";

    /**
     * An interface to a class that can provide the gai data.
     */
    public interface GaiDataProvider {
        GroupTree getDirectory();
    }

    /**
     * Set only in the constructor and never null-checked, so with a null provider every method
     * that uses it throws NullPointerException.
     */
    private GaiDataProvider fDataProvider;

    private static final String DISPLAY_SEPARATOR = " - ";
    /**
     * Used by getUidPath and getLastSegment. Changing it changes the strings that
     * findChildUidByName compares against.
     */
    private static final String UID_SEPARATOR = "^";

    /**
     * Create the wrapper around the given provider.
     *
     * @param dataProvider A provider of gai data (uid, name, ...).
     */
    public GaiDirectInterfaceWrapper(GaiDataProvider dataProvider) {
        fDataProvider = dataProvider;
    }

    /**
     * A utility method to search for a node matching the given name by first looking in the name to type
     * correlation structure and then scanning the complete list of nodes.
     *
     * @param nodeName The name to be found.
     * @return The node with the requested name, and null if none found.
     */
    private GaiUser findByName(String nodeName) {
        // Any exception ends the search and returns null instead of propagating. An example is a
        // node with a null name met during the scan.
        try {
            GaiUser node;
            node = fDataProvider.getDirectory().findNode(nodeName);

            if (node != null) {
                return node;
            } else {
                // The fallback scan compares names case-sensitively and returns the first match in
                // iteration order. A non-GaiUser element throws ClassCastException, which the
                // catch below turns into null.
                for (Iterator i = fDataProvider.getDirectory().iterateNodes(); i.hasNext(); ) {
                    node = (GaiUser) i.next();
                    if (node.getName().equals(nodeName)) {
                        return node;
                    }
                }
            }
        } catch (Exception e) {
            if (logging.getInstance().pdebugReady())
                logging.getInstance().pdebug(LOG_NAME, "getContentUidFromName", "Exception getting content uid: " + e.getMessage());
        }
        return null;
    }

    /**
     * Retrieve the contentUid for the given name.
     *
     * @param nodeName The name to be found.
     * @return String representation of the contentUid assigned to the requested name.
     */
    public String getContentUid(String nodeName) {
        // "Default" is returned only when no node is found. A found node's contentUid is returned
        // as is, even if it is null.
        String retValue = "Default";

        GaiUser node = findByName(nodeName);
        if (node != null) {
            retValue = node.getContentUid();
        }

        return retValue;
    }

    /**
     * Retrieve the filterUid for the given name.
     *
     * @param nodeName The name to be found.
     * @return String representation of the filterUid assigned to the requested name.
     */
    public String getFilterUid(String nodeName) {
        // "Default" is returned only when no node is found. A found node's filterUid is returned
        // as is, even if it is null.
        String retValue = "Default";

        GaiUser node = findByName(nodeName);
        if (node != null) {
            retValue = node.getFilterUid();
        }

        return retValue;
    }

    /**
     * @return The next uid of the directory.
     */
    public synchronized long nextUid() {
        // Returns the directory's next uid, not a count of nodes. The lock is on this wrapper, so
        // it orders only calls made through this instance.
        return fDataProvider.getDirectory().nextUid();
    }

    /**
     * Get the user count for the specified node.
     *
     * @param nodeUid The uid of the node.
     * @return The user count reported by the directory.
     */
    public int getUserCount(long nodeUid) {
        // The uid is passed straight to the directory without an existence check.
        return fDataProvider.getDirectory().getUserCount(nodeUid);
    }

    /**
     * Return the name of the gai node whose uid is given as text, using the Ungrouped uid if the text is not a uid.
     *
     * @param uidText The uid text of the node.
     * @return The name of the found gai node, or "None" if not found.
     */
    public String getNameByUidText(String uidText) {
        // Text that is not a uid falls back to uid 2. For example, "abc" yields the name of the
        // Ungrouped node.
        return getNameByUid(ConfigParser.parseLong(UNGROUPED_UID, uidText));
    }

    /**
     * Retrieve the name of the gai node for the given uid.
     *
     * @param nodeUid The uid of the requested gai node.
     * @return The name of the gai node with the uid, or "None" if not found.
     */
    public String getNameByUid(long nodeUid) {
        // "None" is the public marker for "not found", so callers can compare against NONE_NAME.
        String retValue = GaiDirectInterfaceWrapper.NONE_NAME;

        GaiUser node = fDataProvider.getDirectory().findByUid(nodeUid);
        if (node != null) {
            retValue = node.getName();
        }

        return retValue;
    }

    /** Return the display form of the given name from its node, or the name itself if no node is found. */
    public String resolveName(String name) {
        String retName;
        GaiUser node;

        // This is a single directory lookup without the scan that findByName falls back to. A name
        // that only the scan would find is returned unchanged.
        if ((node = findNode(name)) != null) {
            retName = node.toDisplayString(name);
        } else {
            retName = name;
        }

        return retName;
    }

    /** Extract the last segment of the given name. The segments are separated by "^" so we will find the
     * position of the last "^" and return everything after that location. */
    public static final String getLastSegment(String name) {
        int                     pos;

        // The name is returned unchanged when it has no "^" or ends with one. For example, "A^B^C"
        // gives "C" and "A^B^" stays "A^B^". A null name throws NullPointerException.
        if (    ((pos = name.lastIndexOf(UID_SEPARATOR)) != -1) &&
                ((pos + UID_SEPARATOR.length()) < name.length()) ) {
            return name.substring(pos + UID_SEPARATOR.length());
        } else {
            return name;
        }
    }

    /**
     * Stream to collect a set of uids from the groups below the known root and
     * keep them if their uid paths match the given name.  If not found,
     * Optional.empty is returned.
     *
     * @param name The name to be found.
     * @return Optional of the String representation of the name uid, or Optional.empty if 
     * not found.
     */
    public Optional<String> findChildUidByName(final String name) {
        // Checks every group below the root, at any depth, against its uid path, ignoring case.
        // The path leaves out the root name, for example "Sales^East". When several groups match,
        // findAny may return any of them.
        return fDataProvider.getDirectory().getMultipleLayerGroups(getRootUid()).stream()
                     .filter(child -> name.equalsIgnoreCase(getUidPath(child.getUid())))
                     .map(child -> Long.toString(child.getUid()))
                     .findAny();
    }

    /**
     * Given a valid uid return the "path" for that user as a string.  The path contains the parent names
     * below the root, followed by the node's own name, separated by " - ".
     *
     * @param uid The uid for which a path is required.
     * @return path for the node identified by the uid.
     */
    public String getDisplayPath(Long uid) {
        return buildPath(uid, DISPLAY_SEPARATOR);
    }

    /**
     * Given a valid uid return the "unique path" for that user as a string.  The path contains the parent names
     * below the root, followed by the node's own name, separated by "^".
     *
     * @param uid The uid for which a unique path is required.
     * @return path for the node identified by the uid.
     */
    public String getUidPath(Long uid) {
        return buildPath(uid, UID_SEPARATOR);
    }

    /**
     * Walks up from the parent until it reaches -1 or the root, then reverses. For uid 10 "East"
     * under 5 "Sales" under root 1, this gives "Sales - East" or "Sales^East". A node directly
     * under the root gives only its own name, and an unknown uid gives "None". The walk ends only
     * if every parent chain reaches uid 1 or a node without a parent.
     */
    private String buildPath(Long uid, String pathSep) {
        String methodName = "getPathFromUid";

        StringBuilder path = new StringBuilder();
        List<String>   ancestors = new ArrayList<>();
        long rootUid = getRootUid();       // Save a lookup.

        long parentUid = getParentUid(uid);
        while ( (parentUid != -1) && (parentUid != rootUid) ) {
            ancestors.add(getNameByUid(parentUid));
            parentUid = getParentUid(parentUid);
        }

        // Names were collected child first, so reversing them makes the path read from just below
        // the root downwards.
        Collections.reverse(ancestors);
        for (String groupName: ancestors) {
            path.append(groupName).append(pathSep);
        }
        path.append(getNameByUid(uid));
        return path.toString();
    }

    /**
     * Build the HTML text block for a layered files treeNode.
     *
     * @param bFull True if the permissions should be ignored (full user view).
     * @param gaiAD The permissions for this user.
     * @param id The id from which we are building.
     * @param indent A string that should prepend all new lines.
     * @return The HTML text block.
     */
    public String buildTreeText(boolean bFull, browserAllowedGaiData gaiAD, long id, String indent) {
        // When bFull is true, gaiAD is never consulted and may be null. A group that is not
        // allowed loses its own line and its users. Its subgroups are still visited at the same
        // indent, so allowed descendants take its place in the tree.
        StringBuffer sb = new StringBuffer();
        boolean doAdd;  // True if permissions allow this group.

        doAdd = (bFull || gaiAD.isGroupAllowed(id));

        // Display this group's name and user count.
        if ( doAdd ) {
            sb.append(indent);
            sb.append("+ <B>");
            sb.append(escapeHtml(getNameByUid(id)));
            sb.append(" (");
            sb.append(getUserCount(id));
            sb.append(")</B>\n");
        }

        // Get the field data object.
        String defaultFullName;
        // Looked up again at every level of the recursion. A user whose fullname equals this
        // default is shown by name only.
        gaiFieldData gaiFD = GaiFields.getInstance().getFieldData("fullname");
        if (gaiFD == null) {
            // Without "fullname" field data, the literal "Default" acts as the placeholder
            // fullname.
            defaultFullName = "Default";
        } else {
            defaultFullName = gaiFD.fieldDefaultGet();
        }

        // Iterate over the users of this group and add them.
        for (GaiUser curUser: fDataProvider.getDirectory().getSingleLayerUsers(id))
        {
            if (doAdd) {
                sb.append(indent);
                sb.append("\t- ");

                // Display this members name.
                if ((curUser.getFullname() == null) || (curUser.getFullname().equals(defaultFullName))) {
                    // If there is no other fullname then just display the name.
                    sb.append(escapeHtml(curUser.getName()));
                } else {
                    // If there is a fullname then display both the fullname and the (user) name.
                    sb.append(escapeHtml(curUser.getFullname()));
                    sb.append(" (");
                    sb.append(escapeHtml(curUser.getName()));
                    sb.append(")");
                }

                sb.append("\n");
            }
        }

        // Iterate over the groups of this group and add them.
        for (GaiUser curGroup: fDataProvider.getDirectory().getSingleLayerGroups(id))
        {
            // If the member is a group then add its text block too.
            if (curGroup.isGroup()) {
                // The indent grows by one tab only below a group that was displayed.
                String newIndent = indent;
                if (doAdd) {
                    newIndent += "\t";
                }
                sb.append(buildTreeText(bFull, gaiAD, curGroup.getUid(), newIndent));
            }
        }

        return sb.toString();
    }

    /**
     *
     * @param uid   The uid of the group.
     * @return  A collection of the groups below the given group.
     */
    public Collection<GaiUser> getAllSubgroups(Long uid) {
        // Returns the groups at every depth below uid, not users.
        return fDataProvider.getDirectory().getMultipleLayerGroups(uid);
    }

    /**
     *
     * @param uid   The uid of the group.
     * @return  A collection of groups within the given group.
     */
    public Collection<GaiUser> getSubgroups(Long uid) {
        return fDataProvider.getDirectory().getSingleLayerGroups(uid);
    }

    /**
     *
     * @param uid   The uid of the group.
     * @return  A collection of users within the given group.
     */
    public Collection<GaiUser> getUsers(Long uid) {
        return fDataProvider.getDirectory().getSingleLayerUsers(uid);
    }

    /**
     * Get the uid for the given name.
     *
     * @param uidName The name to be looked up.
     * @return The uid assigned to the name.
     */
    public long getUidByName(String uidName) {
        return fDataProvider.getDirectory().getUidFromName(uidName);
    }

    /**
     * Generate a dropdown listbox of groups in a group tree. This is a recursive method.
     *
     * @param bFull True if the permissions should be ignored (full user view).
     * @param gaiAD The permissions assigned to the browser user.
     * @param groupUid The gai group node to be listed.
     * @param indent The indent (in html) that should prepend the groups name.
     * @param bSkipVip True if the Group "VIP" should not be displayed.
     * @return A map of the group nodes to their indents.
     */
    public Map<GaiUser, String> buildGroupListbox(boolean bFull, browserAllowedGaiData gaiAD, long groupUid, String indent, boolean bSkipVip) {
        // When bFull is true, gaiAD may be null. The LinkedHashMap keeps insertion order: each
        // group comes before its subgroups. A group that is disallowed, skipped as VIP or not
        // found is left out, but its subgroups are still listed at the same indent. Only the VIP
        // node itself is skipped, not its subgroups.
        String methodName = "getGroupListbox";

        Map<GaiUser, String> map = new LinkedHashMap<>();
        boolean doAdd = false;   // True if this group is an allowed group.

        // Make sure that permissions allow this operation.
        if (bFull || gaiAD.isGroupAllowed(groupUid)) {
            // Should we display the VIP group?
            if (bSkipVip && (groupUid == VIP_UID)) {
if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(LOG_NAME, methodName,
"Skip the VIP Group...");
            } else {
                GaiUser node = fDataProvider.getDirectory().findByUid(groupUid);
                if (node != null) {
                    doAdd = true;
                    map.put(node, indent);
                }
            }
        }
        // Get the list of child groups.
        ArrayList<GaiUser> groups = fDataProvider.getDirectory().getSingleLayerGroups(groupUid);
        // Sorting before recursing makes the map's order follow this comparator at every level.
        Collections.sort(groups, GaiUserComparator.caseInsensitiveComparator());
        for (GaiUser curGroup: groups) {
            if (doAdd)
                map.putAll(buildGroupListbox(bFull, gaiAD, curGroup.getUid(), indent + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", bSkipVip));
            else
                map.putAll(buildGroupListbox(bFull, gaiAD, curGroup.getUid(), indent, bSkipVip));
        }

        return map;
    }

    /**
     * Return the GaiNode object of the specified node name.
     *
     * @param nodeName The gai node name to be found.
     * @return The node object or null if not found.
     */
    public GaiUser findNode(String nodeName)
    {
        return fDataProvider.getDirectory().findNode(nodeName);
    }

    /**
     * Retrieve the gai node of the specified uid.
     *
     * @param uid The uid of the requested gai node.
     * @return The node object with the uid, or null if not found.
     */
    public GaiUser getNodeByUid(long uid) {
        return fDataProvider.getDirectory().findByUid(uid);
    }

    /**
     * Find a group node based on a parent uid.
     *
     * @param name The name of the group to be found.
     * @param uid  The uid of the containing node.
     * @return The requested gai node, or null if not found.
     */
    public GaiUser findGroupByNameInUid(String name, long uid) {
        // The Enterprise, Ungrouped and VIP names are matched ignoring case and resolved by their
        // fixed uids, whatever uid was passed in. Any other name is matched case-sensitively among
        // the direct subgroups of uid only, and the first match wins.
        String methodName = "findGroupByNameInUid";
        GaiUser retNode = null;

        // Is this the Root?
        if (name.equalsIgnoreCase(GroupTree.getEnterpriseName())) {
            retNode = getNodeByUid(getRootUid());
        } else if (name.equalsIgnoreCase(GroupTree.getUngroupedName())) {
            // Is this the Ungrouped List?
            retNode = getNodeByUid(getUngroupedUid());
        } else if (name.equalsIgnoreCase(GroupTree.getVipName())) {
            // Is this VIP ?
            retNode = getNodeByUid(GroupTree.getVipUid());
        } else {
            for (GaiUser curGroup: fDataProvider.getDirectory().getSingleLayerGroups(uid)) {
                if (curGroup.getName().equals(name)) {
                    retNode = curGroup;
                    break;
                }
            }
        }

        return retNode;
    }

    /** Find the parent uid of the given name. If the name is not found
     * or the name's parent uid is 0 then return the Ungrouped uid.
     *
     * @param name  The name whose parent uid is desired.
     * @return  The parent uid for the named node. */
    public long getParentUidOfName(String name) {
        // An unknown name, or a parent of 0, falls back to the uid the directory holds for the
        // name "Ungrouped IDs", not to the constant 2. This method never returns 0 or -1 from a
        // found node.
        String methodName = "getParentUidFromName";
        long parentUid;

        GaiUser node = fDataProvider.getDirectory().findNode(name);

        // Get the uid of the specified node.
        if ( node != null ) {
            parentUid = node.getParentUid();
            if (parentUid == 0) {
                parentUid = getUidByName(GaiDirectInterfaceWrapper.UNGROUPED_NAME);
            }
        } else {
            parentUid = getUidByName(GaiDirectInterfaceWrapper.UNGROUPED_NAME);
        }

        return parentUid;
    }

    /** Find the parent of the specified uid.
     *
     * @param uid   The uid of the gai node whose parent uid is desired.
     * @return  The parent uid for the uid, or -1 if there is none. */
    public long getParentUid(long uid) {
        String methodName = "getParentUidFromName";
        // -1 stands both for an unknown uid and for a node whose stored parent is 0.
        long   parentUid = -1;

        // Get the node for the specified uid.
        GaiUser node = getNodeByUid(uid);

        // Get the uid of the parent of the node.
        if ( node != null ) {
            parentUid = node.getParentUid();
            if (parentUid == 0) {
                parentUid = -1;
            }
        }

        return parentUid;
    }
    /** Find the parent of the node whose uid is given as text. This
     * returns -1 if the node was not found or does not have a parent.
     *
     * @param name  The uid text of the gai node whose parent uid is desired.
     * @return  The parent uid for the node. */
    public long getParentUidByName(String name) {
        String methodName = "getParentUidFromName";
        long   parentUid = -1;

        // Get the node for the specified uid.
        GaiUser node = getNodeByUid(ConfigParser.parseLong(-1L, name));

        // Get the uid of the parent of the node.
        if ( node != null ) {
            parentUid = node.getParentUid();
            if (parentUid == 0) {
                parentUid = -1;
            }
        }

        return parentUid;
    }

    /**
     * Get the uids of all of the ancestor groups for the uid.  The first uid is the parent, the last
     * is the root.
     *
     * @param uid the uid of a group that may or may not be in the directory or a member of the root group.
     * @return the List of ancestors.
     */
    public List<Long> getAncestorUids(final long uid) {
        // The root uid is always appended last, even when the walk stopped at -1 or uid is
        // unknown. For 10 under 5 under 1 this gives [5, 1], and an unknown uid gives [1].
        final List<Long> ancestors = new ArrayList<Long>();
        final long rootUid = getRootUid();

        long curUid = getParentUid(uid);
        while ( (curUid != -1) && (curUid != rootUid) ) {
            ancestors.add(curUid);
            curUid = getParentUid(curUid);
        }
        ancestors.add(rootUid);

        return ancestors;
    }

    /**
     * Get the uids of all of the ancestor groups for the group name.  The first uid is the parent, the last
     * is the root.
     *
     * @param name the name of a group that may or may not be in the directory or a member of the root group.
     * @return the List of ancestors.
     */
    public List<Long> getAncestorUidsByName(final String name) {
        final List<Long> ancestors = new ArrayList<Long>();
        final long rootUid = getRootUid();

        // Unlike getAncestorUids, an unknown name starts from the Ungrouped uid, so the list holds
        // more than the root whenever Ungrouped sits below the root.
        long curUid = getParentUidOfName(name);
        while ( (curUid != -1) && (curUid != rootUid) ) {
            ancestors.add(curUid);
            curUid = getParentUid(curUid);
        }
        ancestors.add(rootUid);

        return ancestors;
    }

    /**
     * Get the names of all of the ancestor groups for the group name starting with the root name.
     * The first name is the root name, the last is the direct parent.
     *
     * @param name the name of a group that is in the directory.
     * @return the List of ancestor names.
     */
    public List<String> getAncestorNames(final String name) {
        // The constant "Enterprise" is appended and the list reversed, so it ends up first. For
        // "East" under "Sales" under the root, this gives ["Enterprise", "Sales"].
        final List<String> ancestors = new ArrayList<String>();
        final long rootUid = getRootUid();

        long curUid = getParentUidOfName(name);
        while ( (curUid != -1) && (curUid != rootUid) ) {
            ancestors.add(getNameByUid(curUid));
            curUid = getParentUid(curUid);
        }
        ancestors.add(getRootName());
        Collections.reverse(ancestors);

        return ancestors;
    }

    /**
     * @return The root's uid, to be used as a terminal condition in determining group membership.
     */
    public static long getRootUid() {
        return ROOT_UID;
    }

    /**
     * @return The root's uid (as a string) value.
     */
    public static String getRootUidText() {
        return ROOT_UID_TEXT;
    }

    /**
     * @return The root's name.
     */
    public static String getRootName() {
        return ROOT_NAME;
    }

    /**
     * @return The ungrouped's uid.
     */
    public static long getUngroupedUid() {
        return UNGROUPED_UID;
    }

    /**
     * @return The ungrouped's uid (as a string) value.
     */
    public static String getUngroupedUidText() {
        return UNGROUPED_UID_TEXT;
    }

    /**
     * @return The ungrouped's name.
     */
    public static String getUngroupedName() {
        return UNGROUPED_NAME;
    }

    /**
     * @return The vip's uid.
     */
    public static long getVipUid() {
        return VIP_UID;
    }

    /**
     * @return The vip's uid (as a string) value.
     */
    public static String getVipUidText() {
        return VIP_UID_TEXT;
    }

    /**
     * @return The vip's name.
     */
    public static String getVipName() {
        return VIP_NAME;
    }

    /**
     * @param name A name to be checked for wildcard content.
     * @return true if the name is a wildcard.
     */
    public static boolean isWildcard(String name) {
        // Only a leading or trailing "*" counts. "*ab", "ab*" and "*" are true, "a*b" is false,
        // and null throws NullPointerException.
        return ( name.startsWith("*") || name.endsWith("*") );
    }

    /**
     * Test each of the source list of names to see if the destination name corresponds to any of them.
     *
     * @param dstName the name to test against the source list
     * @param srcList  NameList containing names in the directory
     * @return The list of matching items in the source list. A zero length list is returned if no items match.
     */
    public ArrayList<String> filterMatchingNames(String dstName, Collection<String> srcList) {
        // Create an empty list to add to if we find matches.
        ArrayList<String> returnList = new ArrayList<String>();
        // Examine each source list item:
        for (String listItem : srcList) {
            // dstName goes in as the first argument of matchesWildcard. The order of srcList is
            // kept, and duplicate entries that match are all returned.
            if (isMemberOf(dstName, listItem)) {
                returnList.add(listItem);
            }
        }
        return returnList;
    }

    /**
     * Finds all the users below the given node.
     *
     * @param uid The node to get
     * @return the users below the node
     */
    public ArrayList<GaiUser> getChildrenList(long uid) {
        return fDataProvider.getDirectory().getMultipleLayerUsers(uid);
    }

    /**
     * General test to determine if a name corresponds to a specific target.
     *
     * @param name   The name to test
     * @param target The candidate to match against name
     * @return true if the name corresponds to that in target.
     */
    public boolean isMemberOf(String name, String target) {
        return fDataProvider.getDirectory().matchesWildcard(name, target);
    }

    /**
     * @param uid The uid of the gai node.
     * @return True if the uid is a known gai node.
     */
    public boolean hasUid(long uid) {
        return (getNodeByUid(uid) != null);
    }

    /**
     * @param name    The name to be found.
     * @param groupId The uid of the containing node.
     * @return True if there is a gai group of the given name (ignoring case) in the specified group.
     */
    public boolean containsNameInGroup(String name, String groupId) {
        boolean retValue = false;
        // Non-numeric text throws NumberFormatException here, with no fallback uid. Only direct
        // subgroups are compared, with both sides lowercased.
        Long targetUid = Long.parseLong(groupId);

        for (GaiUser curGroup: fDataProvider.getDirectory().getSingleLayerGroups(targetUid)) {
            retValue = (retValue || (curGroup.getName().toLowerCase().equals(name.toLowerCase())));
        }

        return retValue;
    }

    /**
     * @param name The name of the requested gai node.
     * @return True if the name is a gai node.
     */
    public boolean hasName(String name) {
        return (findNode(name) != null);
    }

    /**
     * Search the group tree for users with name or fullname starting with the given string.
     *
     * @param bFull True if all users should be searched (full user view).
     * @param gaiAD The permissions assigned to the browser user.
     * @param prefix The prefix to be matched.
     * @return List of users that match.
     */
    public List<GaiUser> findUsersByName(boolean bFull, browserAllowedGaiData gaiAD, String prefix) {
        String methodName = "findUsersViaTree";
        ArrayList<GaiUser> foundUsers = new ArrayList<>();
        // The search always starts at the root, so permissions are checked group by group from the
        // top.
        collectMatchingUsers(foundUsers, bFull, gaiAD, getRootUid(), prefix);
        return foundUsers;
    }

    /**
     *
     * @param uid - the parent group uid.
     * @param childUid - the potential child group uid.
     * @return  true if the parent group contains the child group.
     */
    public boolean hasChild(long uid, long childUid) {
        // Searches every depth below uid, not only direct subgroups.
        for (GaiUser curGroup: fDataProvider.getDirectory().getMultipleLayerGroups(uid)) {
            if (curGroup.getUid() == childUid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if a specific named item is in the requested loading scope.
     *
     * @param item  The name of the object whose loading status is to be checked.
     * @param group The name of the parent of the object whose loading status is to be checked.
     * @param type The uid text that is requested when requestedName is the user type.
     * @param requestedName The user type, or the requested name.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(String item, String group, String type, String requestedName) {
        return isUserRequested(item, group, type, requestedName, false);
    }

    /**
     * Determine if a specific named item is in the requested loading scope.
     *
     * @param item  The name of the object whose loading status is to be checked.
     * @param group The name of the parent of the object whose loading status is to be checked.
     * @param type The uid text that is requested when requestedName is the user type.
     * @param requestedName The user type, or the requested name.
     * @param includeVip Overrides the exclusion of VIP users.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(String item, String group, String type, String requestedName,
                                   boolean includeVip) {
        String methodName = "isUserRequested1";

        List<String> requestedUids = new ArrayList<String>();
        List<String> requestedNames = new ArrayList<String>();
        // type is used as a uid text only when requestedName equals the user type. Otherwise type
        // is ignored and requestedName is treated as a name.
        if (requestedName.equals(ObjectType.getUserType())) {
            requestedUids.add(type);
        } else {
            requestedNames.add(requestedName);
        }

        return isUserRequested(item, group, requestedUids, requestedNames, includeVip);
    }

    /**
     * Determine if a specific named item is in the requested loading scope.
     *
     * @param userName  The name of the object whose loading status is to be checked.
     * @param groupName The name of the parent of the object whose loading status is to be checked.
     * @param requestedUid The requested uids as text.
     * @param requestedName The requested names or wildcards.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(String userName, String groupName, List<String> requestedUid,
                                   List<String> requestedName) {
        return isUserRequested(userName, groupName, requestedUid, requestedName, false);
    }

    /**
     * Determine if a specific named item is in the requested loading scope. Requested uid texts that cannot
     * be parsed are ignored.
     *
     * @param userName  The name of the object whose loading status is to be checked.
     * @param groupName The name of the parent of the object whose loading status is to be checked.
     * @param requestedUid The requested uids as text.
     * @param requestedName The requested names or wildcards.
     * @param includeVip Overrides the exclusion of VIP users.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(String userName, String groupName, List<String> requestedUid,
                                   List<String> requestedName, boolean includeVip) {
        List<Long> uids = new ArrayList<Long>();
        for (String uid: requestedUid) {
            // Any value of -1 is dropped, whether it came from the fallback or from parsed text.
            long value = ConfigParser.parseLong(-1L, uid);
            if (value != -1) {
                uids.add(value);
            }
        }

        return isUserRequested(uids, requestedName, userName, groupName, includeVip);
    }
    /**
     * Determine if a specific named item is in the requested loading scope.
     *
     * @param requestedUid The requested uids.
     * @param requestedName The requested names or wildcards.
     * @param item  The name of the object whose loading status is to be checked.
     * @param group The name of the parent of the object whose loading status is to be checked.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(Collection<Long> requestedUid, Collection<String> requestedName,
                                   String item, String group) {
        return isUserRequested(requestedUid, requestedName, item, group, false);
    }

    /**
     * Determine if a specific named item is in the requested loading scope.  It is requested if the root
     * is requested, if the item or its group is requested by name, if the parent group of the item or of
     * its group is requested or lies below a requested group, or if a requested wildcard matches the item
     * or its group.
     *
     * @param requestedUid The requested uids.
     * @param requestedName The requested names or wildcards.
     * @param item  The name of the object whose loading status is to be checked.
     * @param group The name of the parent of the object whose loading status is to be checked.
     * @param includeVip Overrides the exclusion of VIP users.
     * @return true if the named item is in the requested list by name, uid, or wildcard.
     */
    public boolean isUserRequested(Collection<Long> requestedUid, Collection<String> requestedName,
                                   String item, String group, boolean includeVip) {

        String methodName = "isUserRequested2";

        // An unknown item counts as Ungrouped (uid 2). An unknown group gives -1, which turns off
        // every group-based check below. The item's parent uid is used as stored, so 0 is not
        // mapped to -1 here.
        GaiUser userNode = fDataProvider.getDirectory().findNode(item);
        GaiUser groupNode = fDataProvider.getDirectory().findNode(group);
        long userGroup = ( (userNode != null) ? userNode.getParentUid() : getUngroupedUid() );
        long parentGroup = ( (groupNode != null) ? groupNode.getParentUid() : -1 );

        // If they don't want the VIPs and this is from the VIP group then don't load.
        if (!includeVip &&
                ( userGroup == GaiDirectInterfaceWrapper.getVipUid()) ) {
            // The VIP exclusion is checked first, so it wins even over a request for the root.
            return false;
        }

        // If this data is requested directly at the root level then we can load it.
        if (requestedUid.contains(getRootUid())) {
            return true;
        }

        // The item or its group is requested by name.
        if (requestedName.contains(item) || (group != null && requestedName.contains(group))) {
            return true;
        }
        // The parent group of the item or of its group is requested by uid.
        if (requestedUid.contains(userGroup) || (parentGroup >= 0 && requestedUid.contains(parentGroup))) {
            return true;
        }
        // The parent group lies below a requested group.
        for (Long requestedUID : requestedUid) {
            if (hasChild(requestedUID, userGroup))
                return true;
            if (parentGroup >= 0 && hasChild(requestedUID, parentGroup))
                return true;
        }
        // A requested wildcard matches the item or its group.
        for (String wildcard : requestedName) {
            // Only names that start or end with "*" are tried as wildcards, and the wildcard is
            // passed as the first argument.
            if (GaiDirectInterfaceWrapper.isWildcard(wildcard)) {
                if (fDataProvider.getDirectory().matchesWildcard(wildcard, item) ||
                        (group != null && fDataProvider.getDirectory().matchesWildcard(wildcard, group))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String escapeHtml(String text) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(text));
    }

    private void collectMatchingUsers(List<GaiUser> gaiUserList, boolean bFull, browserAllowedGaiData gaiAD, long uid, String prefix) {
        // When bFull is true, gaiAD may be null. Users of a group that is not allowed are skipped,
        // but its subgroups are still searched. A null prefix throws NullPointerException.
        boolean doAdd = (bFull || gaiAD.isGroupAllowed(uid));
        String prefLowercase = prefix.toLowerCase();    // For searching....

        if (doAdd) {
            // Iterate over the members of this group and add them to our return list if it matches our prefix..
            for (GaiUser curUser: fDataProvider.getDirectory().getSingleLayerUsers(uid)) {
                // Matches on a case-insensitive prefix of the name or the fullname. A user
                // matching both is added only once.
                if (((null != curUser.getName()) && curUser.getName().toLowerCase().startsWith(prefLowercase)) ||
                        ((null != curUser.getFullname()) && curUser.getFullname().toLowerCase().startsWith(prefLowercase))) {
                    // Add this user to our return list.
                    gaiUserList.add(curUser);
                }
            }
        }

        // Iterate over the groups of this group and search them.
        for (GaiUser curGroup: fDataProvider.getDirectory().getSingleLayerGroups(uid))
        {
            // Get all of this group's members...
            if (curGroup.isGroup())
                collectMatchingUsers(gaiUserList, bFull, gaiAD, curGroup.getUid(), prefLowercase);
        }
    }
}
