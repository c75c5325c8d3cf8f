package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataDisplayCategories;
import wc.utils.policy.policyDataMaxIds;
import wc.utils.policy.policyDataSSL;
import wc.utils.utilProductPaths;

/**
 * Collects and maintains policyData objects.
 *
 */
public class PolicyManager extends XmlObjectReader
{
	private static final String LOG_SOURCE = "policyManager";

	/**
	 * Declared before INSTANCE so the static initializer sets the path before the constructor
	 * passes it to super; moving INSTANCE above this line would hand super a null path.
	 */
	private static String policiesPath = utilProductPaths.createDbPath("policies.xml");
	
	public static final int LIMIT_VALUE = 55;
	public static final String MAX_IDS_TYPE = "MAX_IDS";
	public static final String DISPLAY_CATEGORIES_TYPE = "DISPLAY_CATEGORIES";	
	public static final String BLOCK_TYPE = "BLOCK";
	public static final String BLOCK_CONTENT_TYPE = "BLOCK_CONTENT";
	public static final String BLOCK_PROTOCOL_TYPE = "BLOCK_PROTOCOL";
	public static final String SSL_TYPE = "SSL";	
	
	private boolean applianceMode = false;
	private boolean cyblockFamily = false;
	
	private volatile HashMap<String, ConcurrentHashMap<String, policyData>> policiesByType;
	
	/** static singleton instance */
	private static final PolicyManager INSTANCE = new PolicyManager();

	/** PolicyManager manages policies.*/
	private PolicyManager()
	{
		super( policiesPath );
		applianceMode = false;
		cyblockFamily = false;
		initPolicyMaps();
	}
	
	public void resetToDefaults() {
		resetPolicies(false);
	}
	
	public void resetToDefaultsIfIdle() {
		resetPolicies(true);
	}

	private void initPolicyMaps() {
		policiesByType = new HashMap<String, ConcurrentHashMap<String, policyData>>();
		policiesByType.put(MAX_IDS_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType.put(DISPLAY_CATEGORIES_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType.put(BLOCK_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType.put(BLOCK_CONTENT_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType.put(BLOCK_PROTOCOL_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType.put(SSL_TYPE, new ConcurrentHashMap<String, policyData>());
	}
	
	/* 
	 * When onlyIfIdle is set to true, the reset policies are not saved to disk
	 * while a JobDefaults job is enqueued.
	 */
	private synchronized void resetPolicies(boolean onlyIfIdle) {
		String methodName = "reset";
		// Replaces the whole map instead of clearing it, so readers holding the old map keep a
		// complete set. The six types must match initPolicyMaps, since any other type string is
		// rejected as unsupported.
		HashMap<String, ConcurrentHashMap<String, policyData>> newPolicies = new HashMap<String, ConcurrentHashMap<String, policyData>>();
		newPolicies.put(MAX_IDS_TYPE, new ConcurrentHashMap<String, policyData>());
		newPolicies.put(DISPLAY_CATEGORIES_TYPE, new ConcurrentHashMap<String, policyData>());
		newPolicies.put(BLOCK_TYPE, new ConcurrentHashMap<String, policyData>());
		newPolicies.put(BLOCK_CONTENT_TYPE, new ConcurrentHashMap<String, policyData>());
		newPolicies.put(BLOCK_PROTOCOL_TYPE, new ConcurrentHashMap<String, policyData>());
		newPolicies.put(SSL_TYPE, new ConcurrentHashMap<String, policyData>());
		policiesByType = newPolicies;
		
		// Presets are created before parsing. onObjectComplete stores each policy under its
		// lowercased uid, so a stored policy with a preset name replaces the preset.
		getStartupPolicy("Default", MAX_IDS_TYPE);		
		getStartupPolicy("Default", DISPLAY_CATEGORIES_TYPE);
		// Both flags start false and are only ever set to true. A reset before setApplianceMode or
		// setCyblockFamily creates only the MAX_IDS and DISPLAY_CATEGORIES presets.
		if (applianceMode) {
			getStartupPolicy("Default", BLOCK_PROTOCOL_TYPE);
			getStartupPolicy("Allow All", BLOCK_PROTOCOL_TYPE);
			getStartupPolicy("Block All", BLOCK_PROTOCOL_TYPE);
			// by default anonymous user gets Allow All policy
			String pUid = "Allow All";
			String pTypeUid = BLOCK_PROTOCOL_TYPE;
			String groupUid = "3";
			List list = new ArrayList();
			String uid = "";
			// Must follow the "Allow All" preset, because addGroupToPolicy looks the policy up and
			// does nothing when it is missing. The empty list removes no users, and the empty
			// curUid skips the second policy.
			addGroupToPolicy(pTypeUid, pUid, groupUid, list, uid);
		}
		if ( cyblockFamily ) {
			getStartupPolicy("Default", BLOCK_TYPE);
			getStartupPolicy("Allow All", BLOCK_TYPE);
			getStartupPolicy("Block All", BLOCK_TYPE);
			getStartupPolicy("Block Legal Liability", BLOCK_TYPE);
			getStartupPolicy("Block Except During Lunch (12-1)", BLOCK_TYPE);
			getStartupPolicy("Default", BLOCK_CONTENT_TYPE);
			getStartupPolicy("Allow All", BLOCK_CONTENT_TYPE);
			getStartupPolicy("Block All", BLOCK_CONTENT_TYPE);
			
			// by default anonymous user gets Allow All policy
			String pUid = "Allow All";
			String pTypeUid = BLOCK_TYPE;
			String groupUid = "3";
			List list = new ArrayList();
			String uid = "";
			addGroupToPolicy(pTypeUid, pUid, groupUid, list, uid);
			// The same empty list and uid are reused for the content type, so nothing besides the
			// group changes there.
			addGroupToPolicy(BLOCK_CONTENT_TYPE, pUid, groupUid, list, uid);
				
			// ssl policies added
			getStartupPolicy("Default", SSL_TYPE);
		}
		
		// On failure the file is backed up and reported, and the saved-timeframe and native-reload
		// steps are skipped. The save below still runs, writing whatever is in memory.
		if ( super.parseData() == false ) 
		{
			super.backupOriginal();
			cfsCfgMaster.reportError("The product is unable to read the current "+'"'+"policies.xml"+'"'+" file. This file controls user policies related to reporting and/or filtering. Please call Examplesoft technical support for assistance, at (555)010-0100.");
		}
		else
		{			
			TimeframeFilterManager.getInstance().saveDefinitions();

			reloadNativePolicies();
		}
		// Saves unless onlyIfIdle is true and a JobDefaults job is queued. With onlyIfIdle false,
		// it always saves.
		if (onlyIfIdle == false || (onlyIfIdle && jobQueue.getInstance().isJobEnqueued(JobDefaults.getListType()) == false)) {
			saveToDisk();  // save current memory data to disk
		}
	}

	public synchronized boolean reloadNativePolicies()
	{
		// Without the native list plugin there is nothing to reload, and the method reports
		// success.
		if ( listhackInterface.getInstance().getStandardListData().isNativeListPlugin() == false )
		{
			return true;
		}
		// Assumes the native plugin is a nativeListPluginV7; any other class makes this cast
		// throw.
		nativeListPluginV7 nativePlugin = (nativeListPluginV7) listhackInterface.getInstance().getStandardListData().pluginGet();
		return nativePlugin.reloadPolicyEntries();
	}

	/** Gets a singleton instance. This should always be used to access PolicyManager. */
	public static PolicyManager getInstance()
	{
		return INSTANCE;
	}
	
	/** Check if this is a policyData object and store it by its type.
	 * 
	 * @param obj
	 */
	@Override
	public void onObjectComplete(Object obj)
	{
		String methodName = "foundObject";
		if(obj instanceof policyData)
		{
			policyData newPolicy = (policyData) obj;
			ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(newPolicy.typeUidGet());
			if (policyMap != null) {
				// Keys are lowercased uids, so "Default" and "default" are the same policy and the
				// later one wins.
				policyMap.put(newPolicy.uidGet().toLowerCase(), newPolicy);
			} else {
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+newPolicy.typeUidGet()+")");
				}
			}
		}
	}
	
	/**
	 * Returns the requested policy, or null if it does not exist.
	 * 
	 * @param type policy type of requested policy
	 * @param uid  unique policy identifier
	 * 
	 */
	public policyData getPolicy(String type, String uid)
	{
		return getPolicyOrDefault(type, uid,false);
	}	
	
	/**
	 * @param type
	 * @param uid
	 * @param useDefaultIfUnlisted
	 */
	public policyData getPolicyOrDefault(String type, String uid, boolean useDefaultIfUnlisted)
	{
		String methodName = "getPolicy";
		
		policyData rPolicy = null;
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		// A null uid takes the else branch and is logged as an unsupported type even when the type
		// is valid.
		if (policyMap != null && uid != null) {
			rPolicy = policyMap.get(uid.toLowerCase());
			if(rPolicy == null) {
				// "create new policy" is compared case-insensitively and is looked up without
				// being logged.
				if (!uid.toLowerCase().equals("create new policy")) {
					if ( logging.getInstance().perrReady() ) {
						logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unlisted policy requested ("+uid+") for type("+type+")");
					}
				}
				if (useDefaultIfUnlisted) {
					// The fallback is the "default" key; it still returns null when no Default
					// policy exists for the type.
					rPolicy = policyMap.get("Default".toLowerCase());
				}
			}
		}
		else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+")");
			}
		}
		return rPolicy;
	}	
	
	/**
	 * @param type
	 * @param instanceId
	 */
	public policyData getPolicyByInstanceId(String type, int instanceId)
	{
		policyData rPolicy = null;
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			// Map iteration order is unspecified, so when two policies share an instance id,
			// either may be returned.
			Iterator<policyData> iter = policyMap.values().iterator();
			while(iter.hasNext()) {
				policyData policy = iter.next();
				if (policy.instanceIdGet() == instanceId) {
					rPolicy = policy;
					break;
				}
			}
		}
		return rPolicy;
	}	
	
	/** Returns the named policy for the selected type, creating it with preset values if it does not exist. 
	 * 
	 * @param uid policy name
	 * @param type policy type
	 */	
	public policyData getStartupPolicy(String uid, String type)
	{
		String methodName = "getStartupPolicy";
		policyData rPolicy = null;
		
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			// Lookup is case-insensitive, but the preset choice below compares uid
			// case-sensitively. "allow all" is created with constructor values only and keeps that
			// spelling as its uid.
			rPolicy = policyMap.get(uid.toLowerCase());
			if (rPolicy == null)
			{
				if ( logging.getInstance().pdebugReady() ) {
					logging.getInstance().pdebug(LOG_SOURCE, methodName, "WARNING: No "+'"'+uid+'"'+" exists for "+'"'+type+'"'+" so lets create the startup policy");
				}		
				if (type.equals(MAX_IDS_TYPE)) {
					rPolicy = new policyDataMaxIds();		
				} 
				else if (type.equals(DISPLAY_CATEGORIES_TYPE)) {
					rPolicy = new policyDataDisplayCategories();
				}
				else if (type.equals(BLOCK_TYPE)) {
					rPolicy = new policyDataBlock();		
				}
				else if (type.equals(BLOCK_CONTENT_TYPE)) {
					rPolicy = new policyDataBlockContent();		
				}
				else if (type.equals(BLOCK_PROTOCOL_TYPE)) {
					rPolicy = new policyDataBlockProtocol();		
				}
				else if (type.equals(SSL_TYPE)) {
					rPolicy = new policyDataSSL();		
				}				
				
				if(uid.equals("Default"))
				{
					// If uid matches none of the preset names, the policy keeps its constructor
					// values.
					rPolicy.setDefaultValues();
				}
				else if(uid.equals("Allow All"))
				{
					rPolicy.setAllowAllValues();
				}
				else if(uid.equals("Block All"))
				{
					rPolicy.setBlockAllValues();
				}
				else if(uid.equals("Block Legal Liability"))
				{
					rPolicy.setBlockLegalLiabilityValues();
				}				
				else if(uid.equals("Block Except During Lunch (12-1)"))
				{
					rPolicy.setBlockExceptLunchValues();
				}
				
				// The uid is set after the preset setters, so a setter cannot overwrite the
				// requested name.
				rPolicy.uidSet(uid); 
				
				policyMap.put(rPolicy.uidGet().toLowerCase(), rPolicy);
			}
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+")");
			}
		}
		
		return rPolicy;		
	}
	
	public void addPolicy(String type, policyData newPolicy)
	{
		String methodName = "addPolicy";
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			// Silently replaces any existing policy whose uid differs only in case.
			policyMap.put(newPolicy.uidGet().toLowerCase(), newPolicy);
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+"). Cannot add (" + newPolicy.uidGet()+ ")");
			}
			}
	}
	
	/**
	 * Remove a policy by it's uid value.
	 * @param type
	 * @param uid
	 */
	public void removePolicy(String type, String uid) {
		
		String methodName = "removePolicy";
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			// Removing an absent uid does nothing; a null uid throws.
			policyMap.remove(uid.toLowerCase());
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+"). Cannot remove (" + uid + ")");
			}
			}
	}

	public int getPolicyCount(String type) {
		String methodName = "getPolicyCount";
		int count = 0;
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap == null) {
			count = 0;
		} else {
			count = policyMap.size();			
		}
		return count;
	}
	
	public Map<String, String> getSortedPolicyNames(String type) {

		String methodName = "getSortedPolicyNames";
		// The TreeMap orders names by case-sensitive String order, so uppercase names sort before
		// lowercase.
		Map<String, String> tm = new TreeMap<String, String>();
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			Iterator<policyData> iter = policyMap.values().iterator();
			while(iter.hasNext()) {
				policyData ipolicy = iter.next();
				tm.put(ipolicy.uidGet(), ipolicy.uidGet());
			}
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+")");
			}
		}
		return tm;
	}
	
	public Iterator<policyData> getPolicies(String type) {
		String methodName = "getPolicies";
		// A sorted snapshot that relies on policyData's natural ordering. Policies that compare
		// equal collapse into one entry, and callers may change policies while iterating without
		// touching the map.
		TreeSet<policyData> tSet = new TreeSet<policyData>();
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			tSet.addAll(policyMap.values());
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+")");
			}
		}
		
		return tSet.iterator();
	}
	
	/**
	 * Fetch policy names and return them as a Set
	 * @param type
	 */
	public Set<String> getPoliciesSet(String type) {
		
		String methodName = "getPoliciesSet";
		Set<String> set = new HashSet<String>();
		ConcurrentHashMap<String, policyData> policyMap = policiesByType.get(type);
		if (policyMap != null) {
			Iterator<policyData> iter = policyMap.values().iterator();
			while (iter.hasNext()) {
				policyData pd = iter.next();
				set.add(pd.uidGet());
			}		
		} else {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: Unsupported policy type ("+type+")");
			}
		}
		return set;
	}


	/**
	 * Remove these group IDs from all policies of the given type.
	 * 
	 * @param type policy type
	 * @param groupIds  group IDs to remove
	 */
	public void removeGroupFromPolicies(String type, java.util.HashSet<Long> groupIds) {
		String methodName = "removeGroupFromPolicies";
		if (groupIds != null) {
			Iterator<Long> iter = groupIds.iterator();
			while(iter.hasNext())
			{
				Long virtualId = iter.next();;
				// A fresh snapshot is built for every group id; with g ids and p policies, that is
				// g sorted copies of p entries.
				Iterator<policyData> policies = getPolicies(type);
				while(policies.hasNext()) {
					policyData p = policies.next();
					p.groupRemove(virtualId);
				}
			}
		}
	}
	
	/** Remove these users from the list of users in all policies of the given type.
	 * 
	 * @param type policy type
	 * @param users  users to remove
	 */
	public void removeUsersFromPolicies(String type, java.util.AbstractSet<String> users) {
		String methodName = "removeUsersFromPolicies";
		if (users != null) {
			Iterator<String> userIter = users.iterator();
			while(userIter.hasNext())
			{
				String userId = userIter.next();
				Iterator<policyData> policies = getPolicies(type);
				while(policies.hasNext()) {
					policyData p = policies.next();
					p.userRemove(userId);
				}
			}	
		}
	}
	
	public void removeUsersFromPolicy(String type, String policyName, java.util.AbstractSet<String> users) {
		String methodName = "removeUsersFromPolicy";
		// Runs before the null checks; a null policyName makes getPolicy log an error and return
		// null, so nothing is removed.
		policyData policy = getPolicy(type, policyName);
		if (users != null && policyName != null && policy != null) {
			Iterator<String> userIter = users.iterator();
			while(userIter.hasNext())
			{
				String userId = userIter.next();
				policy.userRemove(userId);
			}
		}
	}
		
	
	/** Remove these groups from all policies of the given type.
	 * 
	 * @param type policy type
	 * @param groupIds  group IDs to remove
	 */
	public void removeGroupFromPolicies(String type, List<Long> groupIds) {
		String methodName = "removeGroupFromPolicies";
		if (groupIds != null) {
			Iterator<Long> iter = groupIds.iterator();
			while(iter.hasNext())
			{
				Long virtualId = iter.next();;
				Iterator<policyData> policies = getPolicies(type);
				while(policies.hasNext()) {
					policyData p = policies.next();
					p.groupRemove(virtualId);
				}
			}
		}
	}

	/** Remove these users from all policies of the given type.
	 * 
	 * @param type policy type
	 * @param users  users to remove 
	 */
	public void removeUsersFromPolicies(String type, List<String> users){
		String methodName = "removeUsersFromPolicies";
		if (users != null) {
			Iterator<String> userIter = users.iterator();
			while(userIter.hasNext())
			{
				String userId = userIter.next();
				Iterator<policyData> policies = getPolicies(type);
				while(policies.hasNext()) {
					policyData p = policies.next();
					p.userRemove(userId);
				}
			}	
		}
	}
	
	/** Remove these users from the named policy.
	 * 
	 * @param type policy type
	 * @param policyName current policy name
	 * @param users  users to remove 
	 */
	public void removeUsersFromPolicy(String type, String policyName, List<String> users) {
		String methodName = "removeUsersFromPolicy";
		policyData policy = getPolicy(type, policyName);
		if (users != null && policyName != null && policy != null) {
			Iterator<String> userIter = users.iterator();
			while(userIter.hasNext())
			{
				String userId = userIter.next();
				policy.userRemove(userId);
			}
		}
	}
	
	/** Return true if this group is found in another policy than this policy.
	 * 
	 * @param type policy type
	 * @param pUid current policy uid
	 * @param gUid  group ID to check  
	 */
	public boolean isGroupInOtherPolicy(String type, String pUid, Long gUid) {
		String methodName = "isGroupInOtherPolicy";
		boolean result = false;
		Iterator<policyData> iter = getPolicies(type);
		// Stops at the first hit. pUid is compared case-sensitively even though map lookups ignore
		// case.
		while (iter.hasNext() && !result) {
			policyData pd = iter.next();
			if (pd.groupsGet().contains(gUid)) {
				if (!pd.uidGet().equals(pUid)) {
					// group is found in within other policy
					result = true;
				}
			}
		}
		return result;
	}

	/** Assigns the group to the policy and removes it from the other policies of the type.
	 * @param type policy type
	 * @param pUid policy uid
	 * @param group the group to add
	 * @param users  list of users to remove from the policy and the current policy
	 * @param curUid uid of current policy
	 */
	public void addGroupToPolicy(String type, String pUid, String group, List users, String curUid) {
		String methodName = "addGroupToPolicy";
		policyData policy = getPolicy(type, pUid);
		if (policy != null) {
			List userList = users;
			HashSet<Long> groups = new HashSet<Long>();
			// An unparseable group becomes -1 here, yet groupAdd below receives the original
			// string.
			Long gUid = new Long(ConfigParser.parseLongOrDefault(-1L, group));
			groups.add(gUid);
			// remove this group from other policies
			removeGroupFromPolicies(type, groups);
			// assign a group illustrated by gUid to policy by adding it to current policy's list.
			policy.groupAdd(group);
			// find users in the working policy and remove them from working policy if they are in the user list.
			Iterator<String> iter = policy.usersGet().iterator();
			// A user listed in both the policy and the users list is removed, so group membership
			// takes over from the explicit user entry.
			while (iter.hasNext()) {
				String user = iter.next();
				if (userList.contains(user)) {
					iter.remove();
				}
			}
			// An empty curUid skips this step; a null curUid throws.
			if (!curUid.equals("")) {
				// find policy illustrated by curUid and remove users from users list if they are in the user list
				policyData curPolicy = getPolicy(type, curUid);
				if (curPolicy != null) {
					iter = curPolicy.usersGet().iterator();
					while (iter.hasNext()) {
						String user = iter.next();
						if (userList.contains(user)) {
							iter.remove();
						}
					}
				}
			}
		}
	}

	/** Assigns the user to the policy unless the user's group is already in it.
	 * @param type policy type
	 * @param pUid policy uid
	 * @param user the user to add
	 * @param group the group of the user
	 */
	public void addUserToPolicy(String type, String pUid, String user, String group) {
		String methodName = "addUserToPolicy";
		policyData policy = getPolicy(type, pUid);
		// Computed before the policy check; an unparseable group gives -1, which matches a group
		// only if -1 is stored.
		Long groupid = new Long(ConfigParser.parseLongOrDefault(-1L, group));
		if (policy != null) {	
			HashSet<String> userSet = new HashSet<String>();
			userSet.add(user);
			// The user is removed from every policy of the type, including the target. A user
			// whose group is already in the target therefore ends up in no policy's user list.
			removeUsersFromPolicies(type, userSet);
			// check if the user is in one of the group
			boolean found = false;
			Iterator iter = policy.groupsGet().iterator();
			// Ends early at the first matching group.
			while (iter.hasNext() && !found) {
				Long gu = (Long) iter.next();
				if (groupid.equals(gu)) {
					found = true;
				}
			}
			if (!found) {
				policy.userAdd(user);
			}
		}
	}
	
	/** Return true if this user is found in other policy than this policy.
	 * @param type policy type
	 * @param pUid current policy uid
	 * @param user the user to check
	 */
	public boolean isUserInOtherPolicy(String type, String pUid, String user) {
		String methodName = "isUserInOtherPolicy";
		boolean result = false;
		Iterator<policyData> iter = getPolicies(type);
		while (iter.hasNext() && !result) {
			policyData pd = iter.next();
			if (pd.usersGet().contains(user)) {
				if (!pd.uidGet().equals(pUid)) {
					// user is found in within other policy
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("policyManager[");
		sb.append("appliance = ").append(applianceMode).append(", ");
		sb.append("cyblockFamily = ").append(cyblockFamily).append(", ");
		sb.append("MAX_IDS = ").append(policiesByType.get(MAX_IDS_TYPE).size()).append(", ");
		sb.append("DISPLAY_CATEGORIES = ").append(policiesByType.get(DISPLAY_CATEGORIES_TYPE).size()).append(", ");
		sb.append("BLOCK = ").append(policiesByType.get(BLOCK_TYPE).size()).append(", ");
		sb.append("BLOCK_CONTENT = ").append(policiesByType.get(BLOCK_CONTENT_TYPE).size()).append(", ");
		sb.append("BLOCK_PROTOCOL = ").append(policiesByType.get(BLOCK_PROTOCOL_TYPE).size()).append(", ");
		sb.append("]");
		return sb.toString();
	}
	
	/** Serializes this object to an xml string. */
	public String toXml()
	{
		String methodName = "toXml";
		StringBuffer returnValue = new StringBuffer();

		returnValue.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TOP>\n");

		Iterator<ConcurrentHashMap<String, policyData>> typedIter = this.policiesByType.values().iterator();
		while(typedIter.hasNext()) {
			Iterator<policyData> iter = typedIter.next().values().iterator();
			while(iter.hasNext()) {
				policyData policy = iter.next();
				returnValue.append(policy.toXml());
			}
		}
		returnValue.append("</TOP>\n");
		return returnValue.toString();
	}
	
	/** Serializes this object settings to a file on disk. */
	public synchronized void saveToDisk()
	{
		String methodName = "toDisk";
		// Until the list is loaded, in-memory changes are logged and not written; a later save is
		// needed to persist them.
		if ( listhackInterface.getInstance().isListLoaded() == false )
		{
			loggingEvent.listError( "Could not write policies.xml, because list is not loaded yet." );
			return;
		}
		// The stored policies are read back only after the list is loaded (LoadUrlListJob): a save
		// before that reads them in first, so that it does not write them away.
		isParsed();
		XmlFileWriter fileWriter = new XmlFileWriter();
		fileWriter.write(LocaleUtil.getUtf8Name(),policiesPath, this.toXml(), true);
	}
	
	public void setApplianceMode() {
		applianceMode = true;
	}
	
	public void setCyblockFamily() {
		cyblockFamily = true;
	}
	
	public String getPoliciesFile() {
		return policiesPath;
	}
	
}
