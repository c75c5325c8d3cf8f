package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wc.browser.accounts.browserAllowedGaiData;
import wc.utils.gai.gaiFieldData;
import wc.utils.logging.logging;

/**
 * Provides static access to the users and groups of the GaiStore.
 */
public final class GaiDirectory {
	
	private static final String LOG_SOURCE = "gaiDirectInterface";
	
	public static int groupFlag;
	
	/** No Group Text */
	public static String noneLabel = "None";
	
	//////////////////////////////
	// Site Specific Parameters //
	//////////////////////////////
	
	/* Listed below are fields to keep track of the name and uid of the 
	 * various required groups necessary to organize users within the system.  
	 * The uids are updated from the store by resetDynamicData.
	 */
	private static long   enterpriseUid     = 1;
	private static String enterpriseUidText = "1";
	private static String enterpriseName    = "Enterprise";
	
	// the default group that will be used for users without a parent
	private static long   ungroupedUid     = 2;
	private static String ungroupedUidText = "2";
	
	// output "friendly" name for the groups and users to be presented to the users
	private static String ungroupedName    = "Ungrouped IDs";
	
	// used to define the vip group used by the system
	private static long   vipUid           = 3;
	private static String vipUidText       = "3";
	private static String vipName          = "VIP";

	/**
	 * Reset dynamic data as the store has updated.
	 */
	static public void resetDynamicData() {
	    final String methodName = "resetDynamicData";
      
        // Populate the default group information
        enterpriseName = "Enterprise";
        // The names are reset before the lookups, so the uids always come from the fixed names.
        // Each uid text is rebuilt from its uid to keep each pair consistent, e.g. 7 becomes "7".
        // This must run after the store's tree is loaded.
        enterpriseUid = GaiStore.getInstance().getTree().getUidFromName(enterpriseName);
        enterpriseUidText = "" + enterpriseUid;
      
        ungroupedName = "Ungrouped IDs";
        ungroupedUid = GaiStore.getInstance().getTree().getUidFromName(ungroupedName);
        ungroupedUidText = "" + ungroupedUid;
	        
        vipName = "VIP";
        vipUid = GaiStore.getInstance().getTree().getUidFromName(vipName);
        vipUidText = "" + vipUid;
	}
	
	/**
	 * Get the user description for the user name.
	 * @param username user name
	 * @return full name of the user, or "-" if not found
	 */
	static public String getUserDescription(String username) {
		GaiUser user;
		
		user = GaiStore.getInstance().getTree().findNode(username);
		if(user != null) {
			return(user.getFullname());
		} else {
			// "-" marks an unknown user, unlike the null returned by findUserByName.
			return("-");
		}		
	}
	
	/**
	 * Get the filter uid for the given name.
	 * @param username user name
	 * @return filter uid of the user
	 */
	static public String getFilterUidFromName(String username) {
		final String methodName = "getFilterUidFromName";

		// This is a linear scan over every node, and the first node whose name matches exactly
		// wins. "Default" is returned when no node matches.
		String filterUid = "Default";
		
		// cycle through the group collection
		Iterator iterator = GaiStore.getInstance().getTree().iterateNodes();
		
		GaiUser user = null;
		while(iterator.hasNext()) {
			 user = (GaiUser)iterator.next();
			
			if(user.getName().equals(username)) {
				filterUid = user.getFilterUid();
				break;
			}
		}
		return(filterUid);
	}
	
	/**
	 * Get the protocol uid for the given user.
	 * @param userName user name
	 * @return protocol uid of the user
	 */
	static public String getProtocolUidFromName(String userName) {
		final String methodName = "getProtocolUidFromName";
		String protocol = "Default";

		GaiUser user = GaiStore.getInstance().getTree().findNode(userName);
		if(user != null) {
			return(user.getProtocolUid());
		}
		
        return(protocol);
	}
	
	/**
	 * Get the content uid for the given name.
	 * @param username user name
	 * @return content uid of the user
	 */
	static public String getContentUidFromName(String username) {
		final String methodName = "getContentUidFromName";

		String contentUid = "Default";
		
		// cycle through the group collection
		Iterator iterator = GaiStore.getInstance().getTree().iterateNodes();
				
		GaiUser user = null;
		while(iterator.hasNext()) {
			user = (GaiUser)iterator.next();
			
			if(user.getName().equals(username)) {
				contentUid = user.getContentUid();
				break;
			}
		}
		return(contentUid);
	}
	
	/**
	 * Get the name for the given uid text and default parent.
	 * @param username uid text
	 * @return the name stored for the object
	 */
	static public String getNameForUidName(String username) {
	    return getNameFromUid(ConfigParser.parseUid(GaiDirectory.getDefaultParentUid(), username));
	}
	
	/**
	 * Get the name for the given uid.
	 * @param uid uid of the object
	 * @return the name stored for the object
	 */
	static public String getNameFromUid(long uid) {
		final String methodName = "getNameFromUid";
		
		String name = noneLabel;
		GaiUser user = GaiStore.getInstance().getTree().findByUid(uid);
		if (user != null) {
			name = user.getName();
		}
        return(name);
	}

	/**
	 * Get the parent uid for the given uid.
	 * @param uid uid of the object
	 * @return the parent uid stored for the object.
	 * Default return = -1
	 */
	static public long getParentUidFromUid(long uid) {
		final String methodName = "getParentUidFromName";
		
		// A parent uid of 0 means the node has no parent. It is mapped to -1 so the path loops
		// below need to stop on -1 only. An unknown uid also gives -1.
		long duid = -1;
		long parentUid;
		GaiUser user = GaiStore.getInstance().getTree().findByUid(uid);
		if(user != null) {
			parentUid = user.getParentUid();
			if(parentUid == 0) {
				duid = -1;
			} else {
				duid = parentUid;
			}
        }
        return(duid);
	}

	/**
	 * Get the parent uid for the given uid text.
	 * @param username uid text
	 * @return the parent uid stored for the object
	 * Default return = -1
	 */
	static public long getParentUidFromName(String username) {
		final String methodName = "getParentUidFromName";
		
		long duid = -1;
		long uid;
		GaiUser user = GaiStore.getInstance().getTree().findByUid(ConfigParser.parseUid(-1, username));
		if(user != null) {
			uid = user.getParentUid();
			if(uid == 0) {
				duid = -1;
			} else {
				duid = uid;
			}
        }
        return(duid);
	}
	
	/**
	 * Get the parent uid for the given name.
	 * @param username userName
	 * @return the parent uid stored for the object;
	 * the uid of the ungrouped group if there is none
	 */
	static public long getParentUidOrDefault(String username) {
		final String methodName = "getParentUidFromName";
		
		long duid = -1;
		long uid;
		GaiUser user = GaiStore.getInstance().getTree().findNode(username);
		if(user != null) {
			// get the uid
			uid = user.getParentUid();
			
			// if not found
			if(uid == 0) {
				// Both an unknown user and a user without a parent fall back to the group named
				// "Ungrouped IDs". Its uid is looked up in the tree on every call rather than
				// taken from ungroupedUid.
				duid = getUidFromGroupName("Ungrouped IDs");
			} else {
				duid = uid;
			}
		} else {
			duid = getUidFromGroupName("Ungrouped IDs");
		}
        return(duid);
	}
	
	/**
	 * Get the parent name for the given name.
	 * @param name username
	 * @return the parent name stored for the object.
	 */
	static public String getParentNameFromName(String name) {
		final String methodName = "getParentNameFromName";
		
        String duid = "";
        GaiUser user = GaiStore.getInstance().getTree().findNode(name);
		if(user != null) {
			//get the uid
			duid = getNameFromUid(user.getParentUid());
		} else {
			// default to this if not found
			duid = "Ungrouped IDs";
		}
        return(duid);
	}
	
	/**
	 * Get the uid for this GroupName.
	 * Convenience function around GaiStore.tree.getUidFromName
	 * 
	 * @param groupName
	 * @return uid of the group
	 */
	static public long getUidFromGroupName(String groupName) {
	    return GaiStore.getInstance().getTree().getUidFromName(groupName);
	}
	
	/**
	 * Get the display name for the given name.
	 * @param name username
	 * @return the display name of the object.
	 */
	static public String getDisplayName(String name) {
		final String methodName = "getDisplayName";
		
		String displayName ;
		GaiUser user = GaiStore.getInstance().getTree().findNode(name);
		if(user != null) {
			displayName = user.toDisplayString(name);
		} else {
			displayName = name;
		}
        return(displayName);
	}
		
	/**
	 * Get all the groups and user of the given group.
	 * @param uid uid of the group
	 * @return ArrayList of the groups and users
	 */
	static public ArrayList getChildUids(long uid) {
		return GaiStore.getInstance().getTree().getMultipleLayerGroupsAndUsers(uid);
	}
	
	/**
	 * Get all the subgroups, on all layers, of a specific group.
	 * 
	 * @param puid  the uid for the parent group
	 * @return the subgroups of the group
	 */
	static public List<GaiUser> getMembersFromUid(long puid) {
		return GaiStore.getInstance().getTree().getMultipleLayerGroups(puid);
	}

	/**
	 * Find the # of users underneath the Uid
	 * @param puid parent group
	 * @return the number of users in uid
	 */
	static public int getUserCountFromUid(long puid) {
		return(GaiStore.getInstance().getTree().getUserCount(puid));
	}
	
	/**
	 * Get the policy tree from a given Uid.
	 * @param showAll show all groups
	 * @param allowedData the groups that are allowed
	 * @param uid uid of the group
	 * @param indent indent for the lines of this group
	 * @return the groups underneath the Uid.
	 */
	static public String getPolicyTree(boolean showAll, browserAllowedGaiData allowedData,
				long uid, String indent) {
		final String methodName = "getPolicyTree";
		
		StringBuffer displayArray = new StringBuffer();
		
		boolean processChildren = false;
		// A group that is not allowed hides its own line and its users. It is still recursed into,
		// so allowed groups deeper down still appear. The indent grows only for levels that were
		// printed.
		if (showAll || allowedData.isGroupAllowed(Long.valueOf(uid))) {
			processChildren = true;
		}

		if (processChildren) {
		    displayArray.append(indent);
		    displayArray.append("+ <B>");
		    displayArray.append(getNameFromUid(uid));
	        displayArray.append(" (");
	        displayArray.append(getUserCountFromUid(uid));
	        displayArray.append(")</B>\n");			
		}
		
		gaiFieldData fieldData;
		fieldData = GaiFields.getInstance().getFieldData("fullname");
		// Users whose full name equals the registry default for "fullname" are listed by name
		// only. The literal "Default" is compared when that field is not registered.
		String defaultFullname = "Default";
		if(fieldData != null) {
			defaultFullname = fieldData.fieldDefaultGet();
		}
		
		// get the users underneath the Uid.
		List<GaiUser> users = GaiStore.getInstance().getTree().getSingleLayerUsers(uid);
		for (GaiUser usr: users) {
			if (processChildren) {
			    displayArray.append(indent);
  				displayArray.append("\t- ");
				if (usr.getFullname() != null && !usr.getFullname().equals(defaultFullname)) {
	                displayArray.append(usr.getFullname());
	                displayArray.append(" (");
	                displayArray.append(usr.getName());
					displayArray.append(")");
				} else {
	                displayArray.append(usr.getName());
				}
			    displayArray.append("\n");
            }
		}
		
		// get the groups under the Uid.
		List<GaiUser> subUsr = GaiStore.getInstance().getTree().getSingleLayerGroups(uid);
		for (GaiUser sUser : subUsr) {
			if (sUser.isGroup()) {
				displayArray.append(getPolicyTree(showAll, allowedData, sUser.getUid(), 
								indent + ((processChildren) ? "\t" : "")));
			}
		}
		return(displayArray.toString());
	}
	
	/**
	 * Get the detailed policy tree from a given Uid.
	 * Items in the tree that do not match the mapping of the root group
	 * will appear in red.
	 * @param showAll show all groups
	 * @param allowedData the groups that are allowed
	 * @param uid uid of parent group
	 * @param indent indent for the lines of this group
	 * @return the groups underneath the Uid.
	 */
	static public String getDetailedPolicyTree(boolean showAll, browserAllowedGaiData allowedData,
	                long uid, String indent) {
		final String methodName = "getDetailedPolicyTree";
		
		StringBuffer displayArray = new StringBuffer();
		
		boolean processChildren = false;
		if (showAll || allowedData.isGroupAllowed(Long.valueOf(uid))) {
			processChildren = true;
		}

		// Determine (by leveraging the store) whether the group matches the
		// mapping of the root group.
		GaiUser group = getUserByUid(uid);
		boolean matches = GaiStore.getInstance().getTree().matchMapping(group, getRootGroupUid());
       
		if (processChildren) {
            displayArray.append(indent);
            displayArray.append("+ <B>");
            if (matches) {
                displayArray.append(group.toString());
            } else {
                displayArray.append("<font color=\"red\">");
                displayArray.append(group.toString());
                displayArray.append("</font>");
            }
            displayArray.append(" (");
            displayArray.append(getUserCountFromUid(uid));
            displayArray.append(")</B>\n");			
		}
		
		// get the users underneath the Uid.
		List<GaiUser> users = GaiStore.getInstance().getTree().getSingleLayerUsers(uid);
		for (GaiUser usr: users) {
			if (processChildren) {
			    displayArray.append(indent);
  				displayArray.append("\t- ");
  				matches = GaiStore.getInstance().getTree().matchMapping(usr, getRootGroupUid());
  		        if (matches) {
  	               displayArray.append(usr.toString());
  	            } else {
  	                displayArray.append("<font color=\"red\">");
  	                displayArray.append(usr.toString());
  	                displayArray.append("</font>");
  	            }
	            displayArray.append("\n");
            }
		}
		
		// get the groups under the Uid.
		List<GaiUser> subUsr = GaiStore.getInstance().getTree().getSingleLayerGroups(uid);
		for (GaiUser sUser : subUsr) {
			if (sUser.isGroup()) {
	            displayArray.append(getDetailedPolicyTree(showAll, allowedData, sUser.getUid(), 
								indent + ((processChildren) ? "\t" : "")));
			}
		}
		return(displayArray.toString());
	}
	

    /**
	 * Get a list of all the users whose name or full name starts with the
	 * given name.
	 * 
	 * @param showAll show all groups.
	 * @param allowedData the groups that are allowed.
	 * @param aute true if only users matching the root mapping are wanted
	 * @param name name string for pattern matching.
	 * @return the matching users
	 */
	static public List<GaiUser> findUsersViaListing(boolean showAll, browserAllowedGaiData allowedData,
	                boolean aute, String name) {
		final String methodName = "findUsersViaListing";
		
		List <GaiUser> namesArray = new ArrayList<GaiUser>();
		
		List<GaiUser> complete = GaiStore.getInstance().getTree().getNodes();
		// Only nodes with uid 0 are considered. Access is checked against the direct parent group
		// only, not the groups above it. Unlike findUsersViaTree, the prefix match here is case
		// sensitive.
		for (GaiUser user : complete) {
            // The group must be allowed for both the name and the full name match.
            if (user.getUid() == 0 &&
                    (showAll || allowedData.isGroupAllowed(user.getParentUid())) &&
    		        (user.getName().startsWith(name) ||
    		        user.getFullname().startsWith(name))) {
                                
                if (aute) {
                    if (GaiStore.getInstance().getTree().matchMapping(user, getRootGroupUid())) {
                        namesArray.add(user);
                    }
                } else {
                   namesArray.add(user);
                }    
		    }
		}
		
		return(namesArray);
	}
	
	/**
	 * Get a list of all the users in the tree whose name or full name starts
	 * with the given name, ignoring case.
	 * 
	 * @param showAll show all groups.
	 * @param allowedData the groups that are allowed.
	 * @param name name string for pattern matching.
	 * @return the matching users
	 */
	static public List<GaiUser> findUsersViaTree(boolean showAll, 
	                browserAllowedGaiData allowedData, String name) {
		final String methodName = "findUsersViaTree";
		
		ArrayList <GaiUser> namesArray = new ArrayList<GaiUser>();
		
		collectUsersViaTree(namesArray, showAll, allowedData, getRootGroupUid(), name);
		
		return(namesArray);
	}
	
	/**
	 * Collect all the users under a group whose name or full name starts
	 * with the given name, ignoring case.
	 * 
	 * @param namesArray list to add the matching users to.
	 * @param showAll show all groups.
	 * @param allowedData the groups that are allowed.
	 * @param groupUid group to get users.
	 * @param name name string for pattern matching.
	 */
	static private void collectUsersViaTree(List <GaiUser> namesArray, 
	                boolean showAll, browserAllowedGaiData allowedData,
	                long groupUid, String name) {
		final String methodName = "findUsersViaTree";
		
		boolean processChildren = false;
		if (showAll || allowedData.isGroupAllowed(Long.valueOf(groupUid))) {
			processChildren = true;
		}
       
        // The prefix is lowercased once here. The recursive calls pass it on already lowered, and
        // lowering again does not change it.
        name = name.toLowerCase();
        
		if (processChildren) {
			List<GaiUser> userList = GaiStore.getInstance().getTree().getSingleLayerUsers(groupUid);   
			for (GaiUser user : userList) {
			     if (user.getName().toLowerCase().startsWith(name) ||  
			          user.getFullname().toLowerCase().startsWith(name)) {
    		        namesArray.add(user);
    		     }
			}
		}
		
		// Subgroups are visited even when this group is not allowed, so an allowed group under a
		// hidden one is still searched.
		List<GaiUser> groupList = GaiStore.getInstance().getTree().getSingleLayerGroups(groupUid);
		for (GaiUser group : groupList) {
		    if (group.isGroup()) {
		        collectUsersViaTree(namesArray, showAll, allowedData, group.getUid(), name);
		    }
		}
	}


	/**
	 * Find a user from text of the form "name (other name)".  The part before
	 * the parenthesis is tried first, then the part inside it.
	 *
	 * @param selectedUserName the text to look up
	 * @return the user, or null if not found
	 */
	static public GaiUser findUserFromAjaxData(String selectedUserName) {
		final String methodName = "findUserFromAjaxData";
        GaiUser selectedUser = null;

        // For "x (y)", "x" is tried first and "y" only if "x" is not found. Without a closing ")",
        // only the part before "(" is tried.
        if (selectedUserName.indexOf("(") > -1) {   
            int begin = selectedUserName.indexOf("(");
            int end = selectedUserName.indexOf(")", begin);
            
            selectedUser = findUserByName(selectedUserName.substring(0, begin).trim());
            if (selectedUser == null && end > -1) {
                String username = selectedUserName.substring(begin + 1, end).trim();
                selectedUser = findUserByName(username);
            } 
        } else {
            selectedUserName = selectedUserName.trim();
            selectedUser = findUserByName(selectedUserName);
        }

        return(selectedUser);
	}
	
    /**
	 * This will create the listbox of the groups for the group select.
	 * Skips the VIP group if aute is set.
	 * @param showAll show all groups
	 * @param allowedData the groups that are allowed
	 * @param uid  the uid for the parent group
	 * @param prefix prefix for left side indent of group text.
	 * @param aute true to skip the VIP group
	 *	@return map of each group to the prefix of its label.
	 */
	 
	static public Map<GaiUser, String> getGroupListbox(boolean showAll, 
	                browserAllowedGaiData allowedData, long uid,
			        String prefix, boolean aute) {
		final String methodName = "getGroupListbox";

		Map<GaiUser, String> labelsMap = new LinkedHashMap<GaiUser, String>();
		boolean isGroupAllowed = false;
		// first add the root group
		if (showAll || allowedData.isGroupAllowed(uid)) {
			// Only the VIP group's own entry is skipped. Its subgroups are still visited below.
			if(aute == true && uid == vipUid) {
				if (logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug(LOG_SOURCE, methodName, "Skip the VIP Group...");
				}
			} else {
				GaiUser group = GaiStore.getInstance().getTree().findByUid(uid);
				
				if (group != null) {
					// put in all groups
					isGroupAllowed = true;
					labelsMap.put(group, prefix);
				}
			}
		}
		
		// get and sort list of subgroups
		ArrayList<GaiUser> subGroups = GaiStore.getInstance().getTree().getSingleLayerGroups(uid);
		
		// Sorting case-insensitively fixes the listbox order. Because the map is a LinkedHashMap,
		// each group comes before its subgroups.
		Collections.sort(subGroups, GaiUserComparator.caseInsensitiveComparator());
		
		// cycle through all the subgroups and get the groups of them
		for(GaiUser sGroup: subGroups) {
			// Subgroups of a group that was not added keep the caller's prefix, so their indent
			// does not grow under a missing parent.
			if (isGroupAllowed) {
				labelsMap.putAll(getGroupListbox(showAll, allowedData, sGroup.getUid(), 
								prefix + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", aute));
			} else {
				// If this group was not added, go with the pre-provided prefix.
				labelsMap.putAll(getGroupListbox(showAll, allowedData, sGroup.getUid(),
				                prefix, aute));
			}
		}
		
		return(labelsMap);
	}

	/** 
	 * Gets the names of the users that are directly defined under the Group.
	 * @param uid parent group
	 * @return list of user names.
	 */
	static public ArrayList<String> getUsersFromUid(long uid) {
		final String methodName = "getUsersFromUid";
		ArrayList<String> usr = new ArrayList<String>();

		List<GaiUser> users = GaiStore.getInstance().getTree().getSingleLayerUsers(uid);

		for (GaiUser us: users) {
			usr.add(us.getName());
		}
		
		return(usr);
	}
	
	/** 
	 * Find a direct subgroup of a group by its name.
	 * @param groupName name of the target group
	 * @param puid parent group
	 * @return the group, or null if not found.
	 */
	static public GaiUser findGroupByNameInUid(String groupName, long puid) {
		final String methodName = "findGroupByNameInUid";
		GaiUser foundGroup = null;

		List<GaiUser> groups = GaiStore.getInstance().getTree().getSingleLayerGroups(puid);
		for (Iterator<GaiUser> iGroup = groups.iterator() ; iGroup.hasNext(); ) {
			GaiUser group = iGroup.next();
			if(group.getName().equals(groupName)) {
				foundGroup = group;
				break;
			}
		}	
		
		return(foundGroup);
	}

	/** 
	 * Does the puid have the groupName as an internal group.
	 * 
	 * @param groupName name of the target group
	 * @param puid parent group's uid
	 * @return boolean true if group in group.
	 */
	static public boolean isGroupnameInGroupUid(String groupName, long puid) {
		final String methodName = "isGroupnameInGroupUid";
		boolean nameInGroup = false;
		
		List<GaiUser> groups = GaiStore.getInstance().getTree().getSingleLayerGroups(puid);
		// The loop stops at the first direct subgroup whose name matches exactly.
		for (Iterator<GaiUser> iGroup = groups.iterator() ; iGroup.hasNext() && !nameInGroup;) {
			GaiUser group = iGroup.next();
	
			nameInGroup = group.getName().equals(groupName);
		}
		return(nameInGroup);
	}
	
	/** 
	 * Get the uid of the group.
	 * If not found, this will return the default parent uid.
	 * 
	 * @param groupName name of the target group
	 * @param puid parent group's uid
	 * @return uid of group found in puid, or the default parent uid.
	 */
	static public long getUidFromName(String groupName, long puid) {
		final String methodName = "getUidFromName";
		// When no match is found the default parent uid is returned, so a caller cannot tell "not
		// found" apart from a real match with that uid.
		long uid = getDefaultParentUid();
		boolean done = false;
		
		List<GaiUser> groups = GaiStore.getInstance().getTree().getSingleLayerGroups(puid);
		for (Iterator<GaiUser> iGroup = groups.iterator() ; iGroup.hasNext() && !done;) {
			GaiUser group = iGroup.next();
			if (group.getName().equals(groupName)) {
				// Found
				uid = group.getUid();
				done = true;
			}
		}
		return(uid);
	}
	
	/**
	 * @return group uid of the root of the uid tree
	 */
	static public long getRootGroupUid() {
		return(GroupTree.getRootUid());
	}

	/**
	 * @return group name of the root of the uid tree
	 */
	static public String getRootGroupName() {
		return(GroupTree.getRootUidText());
	}
	
	/**
	 * @return pretty label for output of the root group of the uid tree.
	 */
	static public String getRootGroupLabel() {
		return(GroupTree.getEnterpriseName());
	}

	/**
	 * @return group uid of the default parent
	 */
	static public long getDefaultParentUid() {
		return(GroupTree.getEnterpriseUid());
	}

	/**
	 * @return group name of the default parent
	 */
	static public String getDefaultParentName() {
		return(GroupTree.getEnterpriseUidText());
	}

	/**
	 * @return name of the administrative group.
	 */
	static public String getAdminName() {
		return(GroupTree.getUngroupedName());
	}
	
	/**
	 * @return group uid of the vip group.
	 */
	static public long getVipUid() {
		return(vipUid);
	}

	/**
	 * @return group name of the vip group.
	 */
	static public String getVipName() {
		return(vipUidText);
	}

	/**
	 * Human readable name of the vip group.
	 * @return group name of the vip group.
	 */
	static public String getVipLabel() {
		return(GroupTree.getVipName());
	}
	
	/**
	 * @param userName - name of the usr
	 * @return true if user with name userName exists in directory
	 */
	static public  boolean hasUserNamed(String userName) {
		GaiUser user = GaiStore.getInstance().getTree().findNode(userName);
		
		return (user != null);
	}

	/**
	 * @param uid - uid to check
	 * @return true if an entry with this uid exists in directory
	 */
	static public  boolean hasGroupUid(long uid) {
		return GaiStore.getInstance().getTree().findByUid(uid) != null;
	}
	
	/**
	 * @param userName user id string
	 * @return the user, or null if not found.
	 */
	static public GaiUser findUserByName(String userName) {
        return GaiStore.getInstance().getTree().findNode(userName);
	}

	/**
	 * Find if a direct subgroup of a group has the given name, ignoring case.
	 *
	 * @param userName name to look for
	 * @param puid uid text of the parent group
	 * @return true if a subgroup has the name
	 */
	static public boolean hasGroupNameIgnoreCase(String userName, String puid) {
		boolean userFound = false;
		// Long.parseLong throws NumberFormatException when puid is not a decimal number.
		Long uid = Long.parseLong(puid); 
		
		List<GaiUser> groups = GaiStore.getInstance().getTree().getSingleLayerGroups(uid);
		for (GaiUser user: groups) {
			// The loop does not stop early, but once a match is found the result stays true.
			userFound = userFound || user.getName().toLowerCase().equals(userName.toLowerCase());
		}
		return (userFound);
	}

	/**
	 * Find the user or group with the given uid.
	 *
	 * @param uid uid of the user or group
	 * @return the user or group, or null if not found.
	 */
	static public GaiUser getUserByUid(long uid) {
		return GaiStore.getInstance().getTree().findByUid(uid);
	}
	
	/**
	 * This method checks to see if a group is a subgroup, on any layer,
	 * of another group.
	 *
	 * @param parentUid uid of the parent group
	 * @param childUid uid of the group to look for
	 * @return true if the group is found
	 */
	static public boolean isSubGroupInGroup(long parentUid, long childUid) {
		final String methodName = "isSubGroupInGroup";

		boolean nameFound = false;

		List<GaiUser> users = GaiStore.getInstance().getTree().getMultipleLayerGroups(parentUid);
		for (Iterator<GaiUser> iUser = users.iterator();
			 iUser.hasNext() && !nameFound;) {
			GaiUser user = iUser.next();
			// The search stops at the first group whose uid equals childUid.
			nameFound = user.getUid() == childUid;
		}

		return (nameFound);
	}

	/**
	 * Is the user requested (wasUserRequested equivalent).
	 *
	 * @param userName the user in question.
	 * @param parentName branch granted when direction is the default account.
	 * @param direction the default account, or a user name or wildcard.
	 * @return true if the user is requested
	 */
	static public boolean isUserRequested1(String userName, String parentName,
	                String direction) {
	    return isUserRequested1(userName, parentName, direction, false);
	}
	
	/**
	 * Is the user requested (wasUserRequested equivalent).
	 *
	 * @param userName the user in question.
	 * @param parentName branch granted when direction is the default account.
	 * @param direction the default account, or a user name or wildcard.
	 * @param forceAdd true to allow VIP users.
	 * @return true if the user is requested
	 */
	static public boolean isUserRequested1(String userName, String parentName,
	                String direction, boolean forceAdd) {
		final String methodName = "isUserRequested1";

		ArrayList<String> cRequested = new ArrayList<String>();
		ArrayList<String> dgRequested = new ArrayList<String>();

		// Note that the code below does not distinguish between group and user
		// wildcards.		
		if(direction.equals(ObjectType.getUserType())) {
			cRequested.add(parentName);
		} else {
			dgRequested.add(direction);
		}

		return (isUserRequested2(userName, cRequested, dgRequested, forceAdd));
	}	

	/**
	 * Is the user requested (wasUserRequested equivalent).
	 *
	 * @param userName the user in question.
	 * @param cRequested list of branches granted, list of uid strings.
	 * @param dgRequested list of user names or wildcards granted.
	 * @return true if the user is requested
	 */
	static public boolean isUserRequested2(String userName, List<String> cRequested,
	                List<String> dgRequested) {
	    return isUserRequested2(userName, cRequested, dgRequested, false);
	}
	
	/**
	 * Is the user requested (wasUserRequested equivalent).
	 *
	 * @param uRequested the user in question.
	 * @param cRequested list of branches granted, list of uid strings.
	 * @param dgRequested list of user names or wildcards granted.
	 * @param forceAdd true to allow VIP users.
	 * @return true if the user is requested
	 */
	static public boolean isUserRequested2(String uRequested, List<String> cRequested,
	                List<String> dgRequested, boolean forceAdd) {
		final String methodName = "isUserRequested2";
		boolean userRequested = false;
		
		long pGroupUid; 
		boolean done = false;
		
		// A user that is not in the tree is treated as belonging to the default parent group.
		GaiUser user = GaiStore.getInstance().getTree().findNode(uRequested);
		if (user != null) {
			pGroupUid = user.getParentUid();
		} else {
			pGroupUid = getDefaultParentUid();
		}
			
        // Do not add VIPs unless allowed by the invoking method.
        if (!forceAdd && pGroupUid == getVipUid()) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(LOG_SOURCE, methodName,
                    "VIP User, DO NOT ADD(" + uRequested + "), listed as (" + user.getName() + ")");
            }
			done = true;
			userRequested = false;
        } else if(cRequested.contains(getRootGroupName())) {
            // The root group grants everything.
			userRequested = true;
			done = true;
		} else if (dgRequested.contains(uRequested)) {
			userRequested = true;
			done = true;
		} else if (cRequested.contains("" + pGroupUid)) {
		    // The parent group of the user is granted directly.
			userRequested = true;
			done = true;
		} else {
			// Check whether the parent group lies under a granted group, then
			// whether a granted wildcard matches the user.
			Iterator<String> cIter = cRequested.iterator();
			while (cIter.hasNext() && !done) {
				if (isSubGroupInGroup(ConfigParser.parseUid(-1, cIter.next()), pGroupUid)) {
					userRequested = true;
					done = true;
					break;
				}
			}
			cIter = dgRequested.iterator();
			while (cIter.hasNext() && !done) {
			    String check = cIter.next();
			    // Only entries that start or end with "*" are tried as wildcards. Exact names were
			    // already checked above.
			    if (isWildcardName(check) && GaiStore.getInstance().getTree().matchesWildcard(check, uRequested)) {
				    userRequested = true;
		            done = true;
                }
			}
		}
	
		return(userRequested);
	}

    /**
     * Gets the path from the root to the given uid.
     * @param startUid uid to start at
     * @return iterator over the root name and the uids down to startUid
     */
    static public Iterator<String> getPathIteratorFromUid(long startUid) {
        final String methodName = "getPathIteratorFromUid";
        
        List<String> path = new ArrayList<String>();
        path.add("" + startUid);
        long end = getRootGroupUid();
        String endName = getRootGroupName();
        
		// This assumes that our structure is a true hierarchical tree.
        // Start at the end, come back up.
        if (startUid != end) {
		    long nextUid = getParentUidFromUid(startUid);
		
		    // Check if this is part of the base level group.
		    while(nextUid != -1 && nextUid != end) { 
		        path.add("" + nextUid);
		        nextUid = getParentUidFromUid(nextUid);
		    }
		    
		    // Add the root.
            path.add(endName);
        }
		Collections.reverse(path);
		
        return path.iterator();
    }
    
	/**
	 * Gets the path from the root to the given name.
	 * @param name worker name
	 * @return iterator over the root name, the group uids and the name
	 */
	static public Iterator<String> getPathIteratorFromName(String name) {
		final String methodName = "getPathIteratorFromName";
		List <String> path = new ArrayList<String>();
		path.add("" + name);
        
		// Start at the end, invert the order into the base.
		long end = getRootGroupUid();
		String endName = getRootGroupName();
        
		// An unknown name starts from the "Ungrouped IDs" group, as described for
		// getParentUidOrDefault.
		long nextUid = getParentUidOrDefault(name);
		
		// Check if this is part of the base level group.
		while(nextUid != -1 && nextUid != end) { 
		    path.add("" + nextUid);
		    
	        nextUid = getParentUidFromUid(nextUid);
		}
		path.add(endName);
        Collections.reverse(path);
        
        return path.iterator();
	}
	

	/**
	 * Gets the full path with ^ between each group.
	 * @param offset worker uid
	 * @return String the full path
	 */
	static public String getPathFromUid(Long offset) {
	    return getPathFromUid(offset, "^");
	}
	
	/**
	 * Convert a worker uid text to its directory path.
	 * 
	 * @param name The uid text of the worker.
	 * @return The path, with " - " as separators.
	 */
	static public String getPathForName(String name) {
	    return getDashedPathFromUid(Long.valueOf(ConfigParser.parseUid(0, name)));

	}
	
	/**
	 * Gets the full path with " - " between each group.
	 * @param offset worker uid
	 * @return String the full path
	 */
	static public String getDashedPathFromUid(Long offset) {
	    return getPathFromUid(offset, " - ");
	    
	}
	
	/**
	 * Gets the full path with the separator between each group.
	 * @param offset worker uid
	 * @param sep separator
	 * @return String the full path
	 */
	static public String getPathFromUid(Long offset, String sep) {
		final String methodName = "getPathFromUid";
        
		StringBuffer path = new StringBuffer();
		List<String> backPath = new ArrayList<String>();
		
		// Start at the end, invert the order into the base.
		long end = getRootGroupUid();

		// Get the name.
		long nextUid = getParentUidFromUid(offset.longValue());
		// Check if this is part of the base level group.
		while(nextUid != -1 && nextUid != end) { 
			backPath.add(getNameFromUid(nextUid));
			nextUid = getParentUidFromUid(nextUid);
		}
		
		Collections.reverse(backPath);
		
		for (String add : backPath) {
		    path.append(add).append(sep);
		}
		
		// Add in the actual user name.
		path.append(getNameFromUid(offset.longValue()));
		
		return (path.toString());
	}

	/**
	 * Gets the names of the groups from the root down to the worker.
	 * @param name of the worker
	 * @return List of names leading to the worker
	 */
	static public List<String> getPathListFromName(String name) {
		List <String> path = new ArrayList<String>();

		// Start at the end, invert the order into the base.
		long end = getRootGroupUid();
		
		long nextUid = getParentUidOrDefault(name);
		
		// Check if this is part of the base level group.
		while(nextUid != -1 && nextUid != end) { 
			path.add(getNameFromUid(nextUid));
			nextUid = getParentUidFromUid(nextUid);
		}
		// The root appears as its label, not its uid text. The reverse then puts the label first.
		path.add(getRootGroupLabel()); 
		Collections.reverse(path);
		
		return path;
	}
	
	/** 
	 * What kind of wildcard specification is in? 
	 * 
	 * @param name String giving the name to test.
	 * 
	 * @return true if it is a wildcard.
	 */
	static public boolean isWildcardName(String name) {
		// "*" alone counts as a wildcard. "a*b" does not, because "*" is only recognised at either
		// end.
		return (name.startsWith("*") || name.endsWith("*"));	
	}

	/**
	 * Find if the wildcard matches the user name.
	 *
	 * @param theSearch wildcard
	 * @param uid user name
	 * @return true if it matches
	 */
	static public boolean matchesWildcardUser(String theSearch, String uid) {
		return GaiStore.getInstance().getTree().matchesWildcard(theSearch, uid);
	}
	
	/**
	 * Find the user names that the wildcard matches.
	 *
	 * @param theSearch wildcard
	 * @param usernameStrs user names to check
	 * @return the matching user names
	 */
	static public ArrayList<String> matchWildcardUsers(String theSearch, Iterator usernameStrs) {
		final String methodName = "matchWildcardUsers";
		ArrayList<String> matches = new ArrayList<String>();
		
		while(usernameStrs.hasNext()) {
			String username = (String) usernameStrs.next();
			if (GaiStore.getInstance().getTree().matchesWildcard(theSearch, username)) {
				matches.add(username);
			}
		}
		
		return (matches);
	}
	
    /**
     * Gets the users, on all layers, under the given group.
     */
    static public ArrayList<GaiUser> getDirectUsers(long rootUid) {
        return GaiStore.getInstance().getTree().getMultipleLayerUsers(rootUid);
    }

    
    /**
     * Utility method to generate a text string that contains all users in
     * this store, one line each: name, full name, e-mail address and the
     * groups up to the enterprise group.
     * 
     * @param separator separator between the values of a line
     * @return the lines
     */
    static public String exportUserLines(char separator) {

        StringBuilder builder = new StringBuilder(4096);
        
        List<GaiUser> roots = getDirectUsers(getRootGroupUid());
        for (GaiUser user : roots) {
            StringBuilder line = new StringBuilder(256);
            
            line.append(user.getName()).append(separator);
            line.append(user.getFullname()).append(separator);
            line.append(user.getEmailAddress());
            
            List<String> path = getPathListFromName(user.getName());
            // The path is reversed to run from the worker's group upward, and it stops before the
            // first step equal to enterpriseName, ignoring case. For example, [Enterprise, B, A]
            // becomes the columns "A" then "B".
            Collections.reverse(path);
            Iterator<String> pitr = path.iterator();
            while (pitr.hasNext()) {
                String step = pitr.next();
                if (step.equalsIgnoreCase(enterpriseName)) {
                    break;
                }
                line.append(separator).append(step);
            }
            
            builder.append(line).append("\n");
            
        }
        return builder.toString();
    }
    
    /**
     * Get the open uid of the store.
     * @return open uid of the store
     */
    static public synchronized long getSnapshotVersion() {
        // Synchronized on the class, so it never runs at the same time as another static
        // synchronized method of this class.
        return GaiStore.getInstance().getOpenUid();
    }

}
