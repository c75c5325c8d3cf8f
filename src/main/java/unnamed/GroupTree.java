package unnamed;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import wc.utils.logging.logging;

public final class GroupTree {
	private static final String MODULE_NAME = "gaiTree";
	public static final String ROOT_GROUP = "root";
	public static final String ENTERPRISE_GROUP = "Enterprise";

	public static final String UNGROUPED_GROUP = "Ungrouped IDs";
	public static final String VIP_GROUP = "VIP";
	public static final String WILDCARD = "*";
	public static final Set<String> SYSTEM_NAMES = new HashSet<>();

	/**
	 * This map and the counter below are static, so every tree shares them, copies included. Each
	 * entry maps a merged-away group UID to the UID of the same-named sibling that absorbed it.
	 */
	public static final HashMap<Long, Long> uidRedirects = new HashMap<>();
	/**
	 * Starts at the highest fixed UID (ungrouped, 3), so nextUid hands out at least 4. addNode and
	 * reserveUid only ever raise it.
	 */
	private static final AtomicLong uidCounter = new AtomicLong(3);
	private static long rootUid = 1;
	private static String rootUidText = "1";
	private static String enterpriseName = ENTERPRISE_GROUP;
	private static long enterpriseUid = 2;
	private static String enterpriseUidText = "2";

	private static String ungroupedName = UNGROUPED_GROUP;
	private static long ungroupedUid = 3;
	private static String ungroupedUidText = "3";

	private static String vipName = VIP_GROUP;
	/**
	 * VIP shares the ungrouped UID, 3.
	 */
	private static long vipUid = ungroupedUid;

	static {
		// Nodes with these names, and the groups above them, stay active in clearTouched.
		SYSTEM_NAMES.add("bypassed");
		SYSTEM_NAMES.add("system");
		SYSTEM_NAMES.add("firewall");
		SYSTEM_NAMES.add("noclient");
		SYSTEM_NAMES.add("direct");
		SYSTEM_NAMES.add("aup_guest");
		SYSTEM_NAMES.add("*$");
	}

	public static final Set<String> INVALID_IDS;

	static {
		// addNode refuses these names.
		INVALID_IDS = new HashSet<>();
		INVALID_IDS.add("*");
		INVALID_IDS.add(" ");
	}

	/**
	 * Keys are Long group UIDs or String mapping names. A UID key holds a synchronized list:
	 * element 0 is the group's GaiUser, followed by Long child-group UIDs and String child-mapping
	 * names. reserveUid stores the String "FAKE" there instead. A name key holds the mapping's
	 * GaiUser itself.
	 */
	private final Map nodesByKey;
	private final List<GaiUser> nodes;
	private final List<GaiUser> wildcardNodes;
	private final GaiUser rootNode;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Default constructor, sets up a new GCD Tree using the globally defaulted root GaiUser element.
	 */
	public GroupTree() {
		// The root node is stored under key 0. Its list also collects the placeholder parents that
		// addNode creates.
		rootNode = new GaiUser(ROOT_GROUP, 0);
		nodes = new ArrayList<>();
		nodes.add(rootNode);
		nodesByKey = new HashMap<>();
		// Child lists are synchronized because addNode and removeNode change them outside the tree
		// lock.
		List list = Collections.synchronizedList(new ArrayList<>());
		
		list.add(rootNode);
		nodesByKey.put(new Long(0L), list);
		wildcardNodes = new ArrayList<>();

	}

	/**
	 * Construct a new GCD Tree with existing defined components, usually used for copying.
	 * 
	 * @param rootNode
	 *            The root of this tree.
	 * @param nodes
	 *            The list of all nodes in this tree.
	 * @param wildcardNodes
	 *            The list of all wildcard nodes in this tree.
	 * @param nodesByKey
	 *            The lookup table for this tree
	 */
	public GroupTree(GaiUser rootNode, List<GaiUser> nodes, List<GaiUser> wildcardNodes, Map nodesByKey) {
		this.rootNode = rootNode;
		this.nodes = nodes;
		// The given collections are used as they are, not copied.
		this.nodesByKey = nodesByKey;
		this.wildcardNodes = wildcardNodes;
	}

	/**
	 * clear all the active values.
	 */
	public void clearTouched() {
		final String methodName = "setTouchedFalse";
		// Collects the parents of system-name nodes under the read lock; they are walked after the
		// lock is released.
		Set set = new HashSet();
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			for (GaiUser gd : nodes) {
				if (gd != null && gd.getName() != null) {
					// The four fixed groups stay active. System-name nodes stay active, and their
					// ancestors are kept by the walk below. Every other node is marked inactive.
					if (gd.getName().equals(ROOT_GROUP) || gd.getName().equals(ENTERPRISE_GROUP)
							|| gd.getName().equals(UNGROUPED_GROUP) || gd.getName().equals(VIP_GROUP)) {
						gd.setActive(true);
					} else if (SYSTEM_NAMES.contains(gd.getName())) {
						gd.setActive(true);
						set.add(gd.getParentUid());
					} else {
						gd.setActive(false);
					}
				} else {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().pdebug(MODULE_NAME, methodName,
								"Encountered null while traversing the gaiTree");
					}
					logging.getInstance().eventError("SYSTEM", "GAI", "Encountered null while traversing the gaiTree");
				}
			}
		} finally {
			readLock.unlock();
		}
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Long entry = (Long) iterator.next();
			GaiUser gd = findNode(entry);
			long loc = -1;
			// Walks up from each recorded parent and activates every group until the Enterprise
			// group is reached. Enterprise itself is already active from the first pass.
			while (gd != null && !gd.getName().equals(ENTERPRISE_GROUP)) {
				gd.setActive(true);
				if (logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug(MODULE_NAME, methodName,
							"Keeping group (" + gd.getName() + ") -> (" + gd.getUid() + ")");
				}
				gd = findByUid(gd.getParentUid());
				if (gd == null) {
					break;
				}
				// Just to test that we aren't in an infinite loop.
				if (loc == gd.getUid()) {
					if (logging.getInstance().pdebugReady()) {
						logging.getInstance().pdebug(MODULE_NAME, methodName,
								"Undoing keep group (" + gd.getName() + ") -> (" + gd.getUid() + ")");
					}
					gd.setActive(false);
					break;
				}
				loc = gd.getUid();
			}
		}
		//No longer needed.
		uidRedirects.clear();
	}

	/**
	 * Find a user by name.
	 * 
	 * @param name
	 *            name of the user to find.
	 * @return The GaiUser with the name provided.
	 */
	public GaiUser findByName(final String name) {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			Iterator iterator = nodes.iterator();
			while (iterator.hasNext()) {
				GaiUser gd = (GaiUser) iterator.next();
				// Compares the argument with the email address of user nodes, ignoring case; group
				// nodes are skipped.
				if (!gd.isGroup() && gd.getEmailAddress().equalsIgnoreCase(name)) {
					return gd;
				}
			}
			return null;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Find a node in the table.
	 * 
	 * @param name
	 *            The name to lookup in the table, this is the key for a user.
	 * @return the GaiUser represented if it exists in the table.
	 */
	public GaiUser findNode(Object name) {
		GaiUser durgh = null;
		if (name instanceof Long) {
			// Long keys are masked to 16 bits before lookup; String keys are mapping names.
			name = adjustUid(((Long) name).longValue());
		}
		Lock readLock = lock.readLock();
		readLock.lock();
		Object temp;
		try {
			temp = nodesByKey.get(name);
		} finally {
			readLock.unlock();
		}

		if (temp != null) {
			if (temp instanceof List) {
				durgh = (GaiUser) ((List) temp).get(0);
			} else if (temp instanceof GaiUser) {
				durgh = (GaiUser) temp;
			}
		} else if (name instanceof String) {
			String matchString = (String) name;
			readLock = lock.readLock();
			readLock.lock();
			try {
				Iterator iterator = wildcardNodes.iterator();
				while (iterator.hasNext()) {
					GaiUser gd = (GaiUser) iterator.next();
					if (matchesWildcard(gd.getName(), matchString)) {
						return gd;
					}
				}
			} finally {
				readLock.unlock();
			}
		}

		return durgh;
	}

	/**
	 * Test a specified wildcard and user name for matching.
	 * 
	 * @param wild
	 *            The wildcard to use in matching.
	 * @param user
	 *            The user name to test for matching.
	 * @return true if the pattern matches the user.
	 */
	public boolean matchesWildcard(String wild, String user) {
		final String methodName = "checkWildcard";
		boolean result = false;
		if (wild != null && user != null) {

			GaiUser gd;
			Lock readLock = lock.readLock();
			readLock.lock();
			try {
				Object temp = nodesByKey.get(user);
				gd = temp instanceof GaiUser ? (GaiUser) temp : null;
			} finally {
				readLock.unlock();
			}
			// An exact mapping whose name equals the user wins over any pattern.
			if (gd != null && (user.equals(gd.getName()))) {
				// Do nothing, this is not a valid wild card.
			} else if (wild.startsWith(WILDCARD) && wild.endsWith(WILDCARD)) {
				if (user.indexOf(wild.substring(1, wild.length() - 1)) > -1) {
					result = true;
				}

			} else if (wild.endsWith(WILDCARD)) {
				if (user.startsWith(wild.substring(0, wild.length() - 1))) {
					result = true;
				}

			} else if (wild.startsWith(WILDCARD)) {
				if (user.endsWith(wild.substring(1, wild.length()))) {
					result = true;
				}
			}

		} else {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(MODULE_NAME, methodName,
						"ERROR: Invalid args wild(" + wild + "), user(" + user + ")");
			}
		}
		return result;
	}

	/**
	 * Perform appropriate UID adjustment of provided UID.
	 * 
	 * @param uid
	 *            The UID value to adjust.
	 * @return An adjusted UID, if necessary.
	 */
	private static long adjustUid(long uid) {
		// Keeps only the low 16 bits, so 65537 becomes 1 and -1 becomes 65535. Every UID lookup
		// goes through this mask.
		long adjusted = (uid << 48) >>> 48;

		if (uid != adjusted) {
			if (logging.getInstance().pdebugReady()) {
				logging.getInstance().pdebug(MODULE_NAME, "getAdjustedGroupUidValue",
						"UID (" + uid + ") adjusted to (" + adjusted + ")");
			}
		}

		return adjusted;
	}

	/**
	 * The mask is applied here and again in findNode; applying it twice gives the same value.
	 */
	public GaiUser findByUid(long groupUid) {
		return findNode(new Long(adjustUid(groupUid)));
	}

	public List getEntries(long groupUid) {
		Lock readLock = lock.readLock();
		readLock.lock();
		Object temp;
		try {
			temp = nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}
		// An absent UID or a name key gives null. A reserved "FAKE" placeholder gives a fresh
		// empty list that is not stored, so adding to it changes nothing in the table.
		return temp == null || temp instanceof GaiUser ? null : temp instanceof String ? new ArrayList() : (List) temp;
	}

	public void reserveUid(long uid) {
		if (uid > uidCounter.get())
			uidCounter.set(uid);
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			// With this placeholder, getEntries returns an empty list for the UID. addNode then
			// treats it as a missing parent or a new group.
			nodesByKey.put(new Long(uid), "FAKE");
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Add a node to the gids tree. Takes the name, UID, parent name, parent UID, file number and mapping of one
	 * GaiUser's parameters to another GaiUser.
	 * 
	 * @param groupName
	 *            Name of the table entry to add
	 * @param groupUid
	 *            UID of the entry to add
	 * @param parentName
	 *            Name of the parent to work against
	 * @param parentUid
	 *            Name of the parent by UID to work against
	 * @param fileNum
	 *            File number to list on
	 * @param lineNum
	 *            Line number to list on
	 * @param filterName
	 *            Name of filter for this movement.
	 * @param contentName
	 *            Name of filter for this movement.
	 * @param thresholdName
	 *            Name for threshold in this move.
	 * @return Failure for failed move.
	 **/
	public int addNode(String groupName, long groupUid, String parentName, long parentUid, int fileNum, int lineNum,
			String filterName, String contentName, String fullName, String thresholdName, String displayCategoryName,
			String idLimitName, String protocol, String email, String filePath, String passwordHash,
			String passwordSalt) {
		final String methodName = "add";
		GaiUser gd;
		List list;

		// The counter is raised before any check, so nextUid never hands out even a rejected UID.
		if (groupUid > uidCounter.get())
			uidCounter.set(groupUid);
		// Every rejection returns 1; success returns 0.
		if (groupUid < 0 || parentUid < 0)
			return 1;
		// The literal text "null" is rejected the same as a null name.
		if (groupName == null || groupName.equals("null")) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(MODULE_NAME, methodName,
						"Found a nasty, ID null. uid(" + groupUid + "), parent (" + parentName + "), parent uid ("
								+ parentUid + "), file(" + fileNum + "), line (" + lineNum + ")");
			}
			return 1;
		}
		// 'groupUid' represents the group's UID, which may be a user's name in the
		// case of a credential mapping.
		//
		if (INVALID_IDS.contains(groupName)) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(MODULE_NAME, methodName,
						"Found an invalid ID (" + groupName + "). uid(" + groupUid + "), parent (" + parentName
								+ "), parent uid (" + parentUid + "), file(" + fileNum + "), line (" + lineNum + ")");
			}
			return 1;
		} else if (groupUid == parentUid) {
			// All of the entries whose parent is a child of itself, fix by
			// moving to the enterprise group
			parentUid = this.getUidFromName(ENTERPRISE_GROUP);
			// getUidFromName gives -1 when no writable Enterprise node exists, and the parent then
			// falls back to UID 1.
			if (parentUid == -1) {
				parentUid = 1L;
			}
			parentName = ENTERPRISE_GROUP;
		}

		// UID 0 marks a credential mapping, which is keyed by name. Any other UID is a group keyed
		// by UID.
		if (groupUid == 0)
			gd = findNode(groupName);
		else
			gd = findNode(new Long(groupUid));

		if (gd != null) {
			// For a name with no exact entry, findNode can return a wildcard mapping. That is a
			// different entry, so a new exact mapping is made below.
			if (isWildcardNode(gd) && !groupName.equals(gd.getName())) {
				gd = null;
			} else if (gd.getParentUid() != parentUid) {
				// this GaiUser is about to get moved, remove the reference.
				list = getEntries(gd.getParentUid());
				// Before a move, the entry is taken off its old parent's list: mappings by name,
				// groups by UID.
				if (list != null)
					if (groupUid == 0) {
						list.remove(gd.getName());
					} else {
						list.remove(new Long(gd.getUid()));
					}
			}
		}

		// check whether the parent UID needs to redirect to a different group
		Long redirect = uidRedirects.get(parentUid);
		if (redirect != null) {
			parentUid = redirect.longValue();
		}

		// Parent does not exist make a temporary one.
		list = getEntries(parentUid);
		// A missing or placeholder parent is created read-only under the root. When the real group
		// arrives with that UID, the branch below reuses this node and makes it writable.
		if (list == null || list.size() == 0) {
			GaiUser newNode = new GaiUser(parentName, 0L);
			newNode.setUid(parentUid);
			newNode.setReadOnly(true);
			list = Collections.synchronizedList(new ArrayList());
			list.add(newNode);
			Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				nodesByKey.put(new Long(parentUid), list);
				nodes.add(newNode);
			} finally {
				writeLock.unlock();
			}
			(getEntries(rootNode.getUid())).add(new Long(parentUid));
		} else if (groupUid > 0) {
			// A group of the same name already under this parent keeps its UID and takes over the children of the
			// new UID, which is redirected to it.
			for (Object entry : list) {
				if (entry instanceof Long) {
					GaiUser sibling = findNode((Long) entry);
					if (sibling != null && groupName.equalsIgnoreCase(sibling.getName())) {
						gd = sibling;
						if (groupUid != sibling.getUid()) {
							List siblingList = getEntries(sibling.getUid());
							Lock writeLock = lock.writeLock();
							writeLock.lock();
							Object removed;
							try {
								// The new UID's own list is dropped and its children are
								// re-parented onto the sibling. Element 0, the GaiUser, is skipped
								// by the type check below. For example, if "Sales" 7 already sits
								// under 2, adding "sales" 12 under 2 moves 12's children to 7 and
								// records 12 -> 7.
								removed = nodesByKey.remove(Long.valueOf(groupUid));
								if (removed instanceof List) {
									nodes.remove(((List) removed).get(0));
								}
							} finally {
								writeLock.unlock();
							}
							(getEntries(rootNode.getUid())).remove(Long.valueOf(groupUid));
							if (removed != null && removed instanceof List) {
								for (Object child : (List) removed) {
									if (!(child instanceof String) && !(child instanceof Long)) {
										continue;
									}
									GaiUser childNode = findNode(child);
									childNode.setParentUid(sibling.getUid());
									if (child instanceof String) {
										siblingList.add(childNode.getName());
									} else {
										siblingList.add(Long.valueOf(childNode.getUid()));
									}
								}
							}
							// Later addNode calls that name this UID as parent are sent to the
							// kept sibling. This lasts until clearTouched empties the redirect
							// map.
							uidRedirects.put(groupUid, sibling.getUid());
							groupUid = sibling.getUid();
						}
						break;
					}
				}
			}
		}

		// This handles the part of the code that redoes the name for the entry
		//
		if (groupUid > 0) {
			// A listed UID already has a node, either a real group or a parent placeholder. That
			// node is updated in place, not replaced.
			List rList = getEntries(groupUid);
			// is this UID in the old table?
			if (rList != null && rList.size() != 0) {
				// if it exists use it.
				gd = (GaiUser) rList.get(0);
				gd.setName(groupName);
				gd.setUid(groupUid);
				gd.setReadOnly(false);

				// The UID leaves its previous parent's list before it is listed under the new one.
				// The contains() check keeps it from being listed twice.
				if (gd.getParentUid() > 0) {
					List prList = getEntries(gd.getParentUid());
					if (prList != null) {
						prList.remove(new Long(groupUid));
					}
				}
				gd.setParentUid(parentUid);
				if (!list.contains(new Long(groupUid)))
					list.add(new Long(groupUid));
				gd.setFileUid(fileNum);
				gd.setLine(lineNum);
				gd.setFilterUid(filterName);
				gd.setContentUid(contentName);
				gd.setThresholdUid(thresholdName);
				gd.setDisplayCategoriesUid(displayCategoryName);
				gd.setMaxIdsUid(idLimitName);
				gd.setProtocolUid(protocol);
				gd.setEmailAddress(email);
				gd.setSaveDirectory(filePath);
				gd.setActive(true);
			} else {
				if (gd == null) {
					gd = new GaiUser(groupName, 0L);
				}
				gd.setUid(groupUid);
				gd.setParentUid(parentUid);
				gd.setFileUid(fileNum);
				gd.setLine(lineNum);
				gd.setFilterUid(filterName);
				gd.setContentUid(contentName);
				gd.setThresholdUid(thresholdName);
				gd.setDisplayCategoriesUid(displayCategoryName);
				gd.setMaxIdsUid(idLimitName);
				gd.setProtocolUid(protocol);
				gd.setEmailAddress(email);
				gd.setSaveDirectory(filePath);
				gd.setPasswordHash(passwordHash);
				gd.setPasswordSalt(passwordSalt);
				gd.setActive(true);
				gd.setReadOnly(false);

				(getEntries(rootNode.getUid())).remove(new Long(groupUid));
				// The line above drops any root listing for this UID, so the group appears only
				// under its real parent.
				List newList = Collections.synchronizedList(new ArrayList());
				newList.add(gd);
				if (!list.contains(new Long(groupUid)))
					list.add(new Long(groupUid));
				Lock writeLock = lock.writeLock();
				writeLock.lock();
				try {
					nodesByKey.put(new Long(groupUid), newList);
					nodes.add(gd);
				} finally {
					writeLock.unlock();
				}
			}
		} else { // Else if the Group UID is 0, then treat as a Credential Mapping
			if (gd == null) { // fill in the GaiUser for a new C.M. entry
				gd = new GaiUser(groupName, 0L);
				gd.setUid(groupUid);
				gd.setParentUid(parentUid);
				gd.setFileUid(fileNum);
				gd.setLine(lineNum);
				gd.setFilterUid(filterName);
				gd.setContentUid(contentName);
				gd.setThresholdUid(thresholdName);
				gd.setDisplayCategoriesUid(displayCategoryName);
				gd.setMaxIdsUid(idLimitName);
				gd.setProtocolUid(protocol);
				gd.setEmailAddress(email);
				gd.setSaveDirectory(filePath);
				gd.setPasswordHash(passwordHash);
				gd.setPasswordSalt(passwordSalt);
				gd.setFullname(fullName);
				gd.setActive(true);
				gd.setReadOnly(false);
				//The wildcard nodes contain a reference to the same object in the nodesByKey map.
				final GaiUser newNode = gd;
				// Add the C.M. to the parent group list:
				list.add(groupName);

				Lock writeLock = lock.writeLock();
				writeLock.lock();
				try {
					// Mappings are stored directly as GaiUser under their name, not wrapped in a
					// list.
					nodesByKey.put(groupName, newNode);
					nodes.add(newNode);
					// Names containing '*' also go into wildcardNodes, so findNode can match them
					// against names that have no exact entry.
					if (groupName.contains("*")) {
						wildcardNodes.add(newNode);
					}
				} finally {
					writeLock.unlock();
				}
			} else { // c.m. already exists, so just redefine content of it:
				gd.setUid(groupUid);
				gd.setParentUid(parentUid);
				if (!list.contains(groupName))
					list.add(groupName);
				gd.setFileUid(fileNum);
				gd.setLine(lineNum);
				gd.setFilterUid(filterName);
				gd.setContentUid(contentName);
				gd.setThresholdUid(thresholdName);
				gd.setDisplayCategoriesUid(displayCategoryName);
				gd.setMaxIdsUid(idLimitName);
				gd.setProtocolUid(protocol);
				gd.setEmailAddress(email);
				gd.setSaveDirectory(filePath);
				gd.setFullname(fullName);
				gd.setPasswordHash(passwordHash);
				gd.setPasswordSalt(passwordSalt);
				gd.setActive(true);
				gd.setReadOnly(false);
			}
		}
		return 0;
	}

	/**
	 * Add an object to a list for a key.
	 * 
	 * @param key
	 *            The key in the table to find a list for.
	 * @param value
	 *            The object to add to the list found at the provided key.
	 */
	public void addToList(long key, Object value) {
		List list = getEntries(key);
		if (list != null) {
			list.add(value);
		}
	}

	/**
	 * find a GaiUser by name in the list of nodes.
	 * 
	 * @param name
	 *            String to match against nodes in the GCD
	 * @return Returns the Node with the matching name.
	 */
	public GaiUser findNodeByName(String name) {
		// Doing this atomically to make sure nothing gets added to the nodes while we're running.
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			// Exact, case-sensitive match on any node, read-only placeholders included.
			// getUidFromName skips those placeholders.
			return nodes.stream().filter(gaiData -> Objects.equal(gaiData.getName(), name)).findAny().orElse(null);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Remove a object from the tree by its name.
	 * 
	 * @param name
	 *            name of the tree object to remove.
	 * @return The GaiUser removed, null if the remove failed.
	 */
	public GaiUser removeByName(String name) {
		GaiUser gaiData = findNode(name);
		if (gaiData != null) {
			removeNode(gaiData);
		}
		return gaiData;

	}

	/**
	 * Remove a object from the tree by its UID.
	 * 
	 * @param uid
	 *            UID of the tree object to remove.
	 * @return The GaiUser removed, null if the remove failed.
	 */
	public GaiUser removeByUid(long uid) {
		GaiUser gaiData = findByUid(uid);
		if (gaiData != null) {
			removeNode(gaiData);
		}
		// The redirect for this UID is removed too, so a later parent naming it is not sent
		// elsewhere.
		uidRedirects.remove(uid);
		return gaiData;

	}

	/**
	 * Remove a GaiUser node from the Tree.
	 * 
	 * @param gsd
	 *            GaiUser to remove.
	 * @return The GaiUser removed, null if the remove failed.
	 */
	public GaiUser removeNode(GaiUser gsd) {
		final String methodName = "delete";
		List list;

		if (gsd != null) {
			list = (getEntries(gsd.getParentUid()));
			if (list != null) {
				// Groups are listed and keyed by UID, mappings by name.
				list.remove(gsd.isGroup() ? new Long(gsd.getUid()) : gsd.getName());
			}
			Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				nodesByKey.remove(gsd.isGroup() ? new Long(gsd.getUid()) : gsd.getName());
				nodes.remove(gsd);
				wildcardNodes.remove(gsd);
			} finally {
				writeLock.unlock();
			}

			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(MODULE_NAME, methodName, "Deleted -> (" + gsd + ")");
		} else {
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(MODULE_NAME, methodName, "WARNING: GSD Null, cannot remove.");
		}

		return gsd;
	}

	/**
	 * Generate a string representation of the tree.
	 */
	@Override
	public String toString() {
		ElapsedTimer et = new ElapsedTimer();
		StringBuffer me = new StringBuffer();

		me.append(renderTree((getEntries(0)), ""));
		me.append("Total Time -> (").append(et.describe()).append(")\n");

		return me.toString();
	}

	/**
	 * Method to produce a collective dump of the table. Produces a table representation of the table, not listing all of
	 * the data pointed to, just referencing it. (HashTables as keys for reference)
	 * 
	 */
	public String dumpTable() {
		Map.Entry rowEntry;
		StringBuffer buff = new StringBuffer();

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			Iterator it = nodesByKey.entrySet().iterator();
			while (it.hasNext()) {
				rowEntry = (Map.Entry) it.next();
				Object uid = rowEntry.getKey();
				List column;

				buff.append(uid);
				buff.append(" -> ");
				if (uid instanceof Long) {
					if (rowEntry.getValue() instanceof String) {
						buff.append(rowEntry.getValue());
					} else {
						column = (List) rowEntry.getValue();
						Iterator listItems = column.iterator();
						Object entry;
						while (listItems.hasNext()) {
							entry = listItems.next();
							buff.append(entry);
							if (listItems.hasNext()) {
								buff.append(", ");
							}
						}
					}

				} else if (uid instanceof String) {
					buff.append(rowEntry.getValue());
				}
				buff.append("\r\n");
			}
		} finally {
			readLock.unlock();
		}

		return buff.toString();
	}

	/**
	 * process a list with the GCD to determine the nodes, and their children.
	 * 
	 * @param list
	 * @param cur_sv
	 * @return Text entry out of the table.
	 */
	public String renderTree(List list, String cur_sv) {
		final String methodName = "generateTree";

		if (logging.getInstance().pmedReady())
			logging.getInstance().pmed(MODULE_NAME, methodName, "Start - " + list);

		if (list == null) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(MODULE_NAME, methodName, "This Tree is no longer viable");
			}
			return "";
		}

		StringBuffer me = new StringBuffer();

		Iterator iterator = list.iterator();

		while (iterator.hasNext()) {
			Object data = iterator.next();

			if (data instanceof Long) {
				// Entry 0 would recurse into the root's own list, so it is logged instead.
				if (((Long) data).longValue() != 0) {
					me.append(renderTree(getEntries(((Long) data).intValue()), cur_sv + "\t"));
				} else {
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(MODULE_NAME, methodName, "TREE is INVALID");
				}
			} else if (data instanceof String) {
				me.append(cur_sv + "\t");
				me.append(findNode(data));
				me.append("\n");
			} else if (data instanceof GaiUser) {
				// Element 0 of a list is the group's GaiUser. It prints the whole list on one
				// line.
				me.append(cur_sv).append(list).append("\n");
			}

		}
		return me.toString();
	}

	/**
	 * Tells whether a given GaiUser is a node in the wildcard nodes list.
	 * 
	 * @param gd
	 *            The GaiUser node to be located.
	 * @return True if the given GaiUser is located in the list of wildcard nodes.
	 */
	public boolean isWildcardNode(GaiUser gd) {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return wildcardNodes.contains(gd);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Iterate over the nodes
	 * 
	 * @return an iterator for the nodes in the group tree.
	 */
	public Iterator iterateNodes() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			// The snapshot is taken under the read lock, so callers can iterate it while nodes are
			// added or removed.
			List copy = new ArrayList(nodes.size());
			copy.addAll(nodes);
			return copy.iterator();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Find the UID of the node with the given name, ignoring read-only nodes.
	 * 
	 * @param name
	 * @return The UID from the node with this name if it can be found.
	 */
	public long getUidFromName(String name) {
		final String methodName = "getUidFromName";
		long result = -1;
		if (name == null)
			return result;
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			result = nodes.stream().filter(gaiData -> !gaiData.isReadOnly())
					.filter(gaiData -> Objects.equal(gaiData.getName(), name)).map(GaiUser::getUid).findFirst()
					.orElse(-1L);
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Retrieve all of the users located under a specified parent group, whether direct descendants or not, sorted by
	 * full name. If there are no entries a zero-length list is returned.
	 * 
	 * @param parentUid
	 *            The UID of the group for which to list users
	 * @return List of users (as GaiUser objects) located in the specified parent group
	 */
	public ArrayList<GaiUser> getMultipleLayerUsers(long parentUid) {
		final String me = "getMultipleLayerUsers";
		ArrayList usersList = new ArrayList();

		Lock readLock = lock.readLock();
		readLock.lock();
		List rawList;
		try {
			rawList = (List) nodesByKey.get(new Long(adjustUid(parentUid)));
		} finally {
			readLock.unlock();
		}
		// The recursion relies on the group lists forming no cycle. addNode re-parents a group
		// that names itself as its parent.
		if (rawList != null) {
			Iterator li = rawList.iterator();

			Object entry;
			while (li.hasNext()) {
				entry = li.next();
				if (entry instanceof Long) {
					// Recurse through all layers of the tree:
					usersList.addAll(getMultipleLayerUsers(((Long) entry).longValue()));
				} else if (entry instanceof String) {
					GaiUser gd = findNode(entry);
					if (gd != null) {
						usersList.add(gd);
					}
				}
			}
		}

		// Sort the users by full name:
		Collections.sort(usersList, GaiUserComparator.fullnameComparator());

		return usersList;
	}

	/**
	 * Retrieve all of the groups located under a specified parent group, whether direct descendants or not, sorted by
	 * name. If there are no entries a zero-length list is returned.
	 * 
	 * @param groupUid
	 *            UID of the parent group for which to list groups
	 * @return List of subgroups (as GaiUser objects) located in the specified parent group
	 */
	public List<GaiUser> getMultipleLayerGroups(long groupUid) {
		final String me = "getMultipleLayerGroups";
		List list = new ArrayList();
		GaiUser gd;
		List rawList;

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			rawList = (List) nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}

		if (rawList != null) {
			Iterator li = rawList.iterator();

			Object entry;
			while (li.hasNext()) {
				entry = li.next();
				if (entry instanceof Long) {
					gd = findNode(entry);
					if (gd != null) {
						list.add(gd);
						// Recurse through all layers of the tree:
						list.addAll(getMultipleLayerGroups(((Long) (entry)).longValue()));
					}
				}
			}
		}

		// Sort the subgroups by their names:
		Collections.sort(list, GaiUserComparator.caseInsensitiveComparator());

		return list;
	}

	/**
	 * Retrieve all groups and users located under a specified parent group, whether direct descendants or not, sorted by
	 * name. If there are no entries a zero-length list is returned.
	 * 
	 * @param groupUid
	 *            The UID value of the parent group
	 * @return List of all subgroups and users (as GaiUser objects) located in the specified parent group
	 */
	public ArrayList<GaiUser> getMultipleLayerGroupsAndUsers(long groupUid) {
		final String me = "getMultipleLayerGroupsAndUsers";
		ArrayList groupsAndUsers = new ArrayList();
		List rawList;

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			rawList = (List) nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}
		if (rawList != null) {
			Iterator li = rawList.iterator();

			Object entry;
			while (li.hasNext()) {
				entry = li.next();
				if (entry instanceof Long) {
					// Add the group:
					groupsAndUsers.add(findNode(entry));
					// Recurse on all layers below the group:
					groupsAndUsers.addAll(getMultipleLayerGroupsAndUsers(((Long) entry).longValue()));
				} else if (entry instanceof String) {
					// Add the user:
					groupsAndUsers.add(findNode(entry));
				}
			}
		}

		groupsAndUsers.removeAll(Collections.singleton(null));
		// Sort all the group(s) (and user(s)) by their names:
		Collections.sort(groupsAndUsers, GaiUserComparator.caseInsensitiveComparator());

		return groupsAndUsers;
	}

	/**
	 * Retrieve all of the users located under a specified parent group, sorted by full name. If there are no entries, a
	 * zero-length list is returned.
	 * 
	 * @param groupUid
	 *            The UID value of the parent group
	 * @return List of user (as GaiUser objects) in the specified parent group
	 */
	public ArrayList<GaiUser> getSingleLayerUsers(long groupUid) {
		final String me = "getSingleLayerUsers";
		Object entry;
		ArrayList rawList = new ArrayList();
		Object temp;

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			temp = nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}

		if (temp != null && temp instanceof List) {
			List groupList = (List) temp;
			for (int i = 0; i < groupList.size(); i++) {
				entry = groupList.get(i);
				if (entry instanceof String) {
					GaiUser gd = findNode(entry);
					if (gd != null) {
						rawList.add(gd);
					}
				}
			}
		}

		// Sort the users by full name:
		Collections.sort(rawList, GaiUserComparator.fullnameComparator());

		return rawList;
	}

	/**
	 * Retrieve all of the groups located under a specified parent group, sorted by their names. If there are no entries
	 * a zero-length list is returned.
	 * 
	 * @param groupUid
	 *            The UID value of the parent group
	 * @return List of group(s) (as GaiUser objects) located in the specified parent group
	 */
	public ArrayList<GaiUser> getSingleLayerGroups(long groupUid) {
		final String me = "getSingleLayerGroups";
		Object temp;

		Object entry;

		List groupList;
		ArrayList rawList = new ArrayList();

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			temp = nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}
		if (temp != null && temp instanceof List) {
			groupList = (List) temp;

			if (groupList != null) {
				Iterator li = groupList.iterator();

				while (li.hasNext()) {
					entry = li.next();

					if (entry instanceof Long) {
						GaiUser gd = findNode(entry);
						// Avoid adding a null entry to the list:
						if (gd != null) {
							rawList.add(gd);
						}
					}
				}
			}
		}

		// Sort the subgroups by their names:
		Collections.sort(rawList, GaiUserComparator.caseInsensitiveComparator());

		return rawList;
	}

	/**
	 * Retrieve all of the groups and users located under a specified group, sorted by group/user name.
	 * 
	 * @param groupUid
	 *            The UID of the group
	 * @return A list of GaiUser objects
	 */
	public ArrayList<GaiUser> getSingleLayerGroupsAndUsers(long groupUid) {
		final String me = "getSingleLayerGroupsAndUsers";
		List rawList;
		Object entry;

		ArrayList list = new ArrayList();

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			rawList = (List) nodesByKey.get(new Long(adjustUid(groupUid)));
		} finally {
			readLock.unlock();
		}
		if (rawList != null) {
			Iterator li = rawList.iterator();

			while (li.hasNext()) {
				entry = li.next();
				if (entry instanceof Long || entry instanceof String) {
					GaiUser gd = findNode(entry);
					// Avoid adding a null entry to the list:
					if (gd != null) {
						list.add(gd);
					}
				}
			}
		}

		// Sort the subgroups by their names:
		Collections.sort(list, GaiUserComparator.caseInsensitiveComparator());

		return list;

	} // End of getSingleLayerGroupsAndUsers method.

	/**
	 * Get the number of users located in a group, including its subgroups.
	 * 
	 * @param groupUid
	 *            UID of the group to count.
	 * @return the total count of children for the UID provided.
	 */
	public int getUserCount(long groupUid) {
		final String me = "getUserCount";
		List list;
		int result = 0;
		Iterator li;

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			list = ((List) nodesByKey.get(new Long(adjustUid(groupUid))));
		} finally {
			readLock.unlock();
		}
		if (list != null) {
			li = list.iterator();

			while (li.hasNext()) {
				Object entry = li.next();

				// Groups are not counted themselves. Only String (mapping) entries add one, at any
				// depth.
				if (entry instanceof Long) {
					result += getUserCount(((Long) entry).longValue());
				} else if (entry instanceof String) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * find a match for the GSD passed in
	 * 
	 * @param gsd
	 *            GaiUser to match against.
	 * @param rootUid
	 *            UID of the root table element to start searching from.
	 */
	public boolean matchMapping(GaiUser gsd, long rootUid) {
		final String me = "matchMapping";

		boolean result = false;
		ArrayList list = new ArrayList();
		list.add(new Long(rootUid));

		// Breadth-first search from rootUid; the search ends once a match is found.
		while (list.size() > 0 && !result) {
			Object entry = list.remove(0);
			// Nodes are compared by identity, so a copy of a node from another tree never matches.
			result |= (gsd == findNode(entry));
			if (entry instanceof Long) {
				long groupUid = ((Long) entry).longValue();
				List child = getSingleLayerUsers(groupUid);
				Iterator cli = child.iterator();

				while (cli.hasNext()) {
					GaiUser gi = (GaiUser) cli.next();
					result |= (gsd == gi);
				}
				child = getSingleLayerGroups(groupUid);
				cli = child.iterator();

				while (cli.hasNext()) {
					GaiUser gi = (GaiUser) cli.next();
					list.add(new Long(gi.getUid()));
				}
			}
		}
		return result;
	}

	public void debuggingTree() {
		final String me = "debuggingTree";
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			Iterator gi = nodes.iterator();
			while (gi.hasNext()) {
				GaiUser gd = (GaiUser) gi.next();
				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(MODULE_NAME, me, "LISTING: " + gd.toString());
			}

			gi = wildcardNodes.iterator();
			while (gi.hasNext()) {
				GaiUser gd = (GaiUser) gi.next();
				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(MODULE_NAME, me, "WILD: " + gd.toString());
			}
		} finally {
			readLock.unlock();
		}
	}

	public List<GaiUser> getNodes() {
		// This is the live list, not a snapshot, and the tree lock does not cover a caller's
		// iteration. iterateNodes gives a snapshot.
		return nodes;
	}

	public GroupTree copy() {
		List copyNodes = new ArrayList();
		List copyWildcardNodes = new ArrayList();
		Map copyNodesByKey = new HashMap();
		Map<GaiUser, GaiUser> copies = new IdentityHashMap<>();

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			for (GaiUser gd : nodes) {
				copyNodes.add(copyOf(gd, copies));
			}
			for (GaiUser gd : wildcardNodes) {
				copyWildcardNodes.add(copyOf(gd, copies));
			}

			Iterator it = this.nodesByKey.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof List) {
					List temp = (List) value;
					List copyTemp = new ArrayList();
					for (Object tempObject : temp) {
						if (tempObject instanceof GaiUser) {
							copyTemp.add(copyOf((GaiUser) tempObject, copies));
						} else if (tempObject instanceof Long) {
							copyTemp.add(new Long(((Long) tempObject).longValue()));
						} else if (tempObject instanceof String) {
							copyTemp.add(new String((String) tempObject));
						}
					}
					value = copyTemp;
				} else if (value instanceof GaiUser) {
					value = copyOf((GaiUser) value, copies);
				}
				// Keys other than String and Long are not carried into the copy.
				if (key instanceof String || key instanceof Long) {
					copyNodesByKey.put(key, value);
				}
			}
		} finally {
			readLock.unlock();
		}
		// The copy gets its own lock, but uidRedirects and the UID counter stay shared because
		// they are static.
		return new GroupTree(copyOf(rootNode, copies), copyNodes, copyWildcardNodes, copyNodesByKey);
	}

	private static GaiUser copyOf(GaiUser gd, Map<GaiUser, GaiUser> copies) {
		GaiUser result = copies.get(gd);
		if (result == null) {
			result = gd.copy();
			copies.put(gd, result);
		}
		return result;
	}

	/**
	 * Returns the root uid, the uid number is hard coded as 1
	 */
	public static long getRootUid() {
		return rootUid;
	}

	public static String getRootUidText() {
		return rootUidText;
	}

	public static String getEnterpriseName() {
		return enterpriseName;
	}

	public static long getEnterpriseUid() {
		return enterpriseUid;
	}

	public static String getEnterpriseUidText() {
		return enterpriseUidText;
	}

	public static String getUngroupedName() {
		return ungroupedName;
	}

	public static long getUngroupedUid() {
		return ungroupedUid;
	}

	public static String getUngroupedUidText() {
		return ungroupedUidText;
	}

	public static String getVipName() {
		return vipName;
	}

	public static long getVipUid() {
		return vipUid;
	}

	/**
	 * The fields that put an entry under the given group: its uid and name as parent.
	 */
	public Map<String, String> getMoveDestination(long groupUid) {
		Map<String, String> fields = new HashMap<>();
		GaiUser group = findByUid(groupUid);
		if (group != null) {
			fields.put("parentUid", String.valueOf(group.getUid()));
			fields.put("parentName", group.getName());
		}
		return fields;
	}

	public long nextUid() {
		long result = uidCounter.incrementAndGet();
		// Skips UIDs that already hold a group.
		while (findByUid(result) != null) {
			result++;
			// UIDs are limited to 16 bits.
			if (result >= 65536) {
				return -1;
			}
		}
		// Reserving the result raises the counter, so the next call starts past it.
		reserveUid(result);
		return result;
	}
}
