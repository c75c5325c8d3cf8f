package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Facade to wrap all functionality needed to add, remove, ans updated groups and items.
 *
 */
public class CrudFacade {
	
	public static final String LOG_SOURCE = "gaiCrudFacade";

	/**
	 * Class to give a callback to calling functions with the status of the given task.
	 */
	static public class OperationProgress {
		public int percent;
		public String message;
		
		public int getPercent() { return percent; } ;
		public String getMessage() { return message; } ;
	}
	
	/**
	 * Deletes groups together with all their descendants, then ids. Missing nodes are only logged;
	 * protected ones are returned as failures.
	 */
	public static GaiOperationResult deleteGroupsAndIds(GroupTree cache, Collection<Long> groupUids, Collection<String> itemNames, OperationProgress progress) {		
		String op = "delete";
		GaiOperationResult result = new GaiOperationResult();
		ArrayList<GaiUser> affectedNodes = new ArrayList<GaiUser>();

		int offset = 0;
		// When both collections are empty neither loop runs, so the division by total is never
		// reached.
		int total = groupUids.size() + itemNames.size();
		GaiUser deleteNode;
		
		progress.message = "Deleting " + groupUids.size() + " groups and " + itemNames.size() + " ids.";
		
		// Delete groups
		for( Long uid : groupUids ) {
			deleteNode = cache.findByUid(uid);
			if( deleteNode == null) {				
				progress.message = "WARNING: Could not find group with uid(" + uid + ") to delete.";
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, progress.message);
				}
			}
			else {
				// Root, enterprise and ungrouped are never deleted. They are recorded as gai_021
				// failures and skipped.
				String verifyResult = checkProtectedUid(deleteNode.toFullGaiProperties());
				if (null != verifyResult) {
					result.addFailure(verifyResult, deleteNode);
					continue;
				}
				
				// Descendants are listed before the group is removed, so the list reflects the
				// tree as it stood beforehand. Each of them is then removed as well.
				List<GaiUser> deleteChildren = cache.getMultipleLayerGroupsAndUsers(uid);
				deleteNode = cache.removeNode(deleteNode);
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, "OK: Deleted group(" + deleteNode.getName() + ") with uid(" + deleteNode.getUid() + ") match to(" + uid + ").");
				}
				affectedNodes.add(deleteNode);

				// Remove the group's descendants as well
				Iterator<GaiUser> childrenIt = deleteChildren.iterator();
				GaiUser child;
				while( childrenIt.hasNext() ) {
					child = childrenIt.next();
					child = cache.removeNode(child);
					// Only the nodes that removeNode returns are logged and reported as affected.
					if( child != null ) {
						if ( logging.getInstance().pmedReady() ) {
							logging.getInstance().pmed(LOG_SOURCE, op, "Removed (" + child.getName() + ") as child of (" + deleteNode.getName() + ")");
						}
						affectedNodes.add(child);
					}
				}
			}
			// Progress covers 0 to 90 across both loops. offset is post-incremented, so with 4
			// items the values are 0, 22, 45 and 67, before the 91 and 100 at the end.
			progress.percent=(offset++ * 90) / total;
		}
		
		// Delete ids
		for( String name : itemNames ) {
			deleteNode = cache.findNode(name);
			if( deleteNode == null ) {				
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, "WARNING: Could not find id (" + name + ") to delete.");
				}
			}
			else {
				String verifyResult = checkProtectedUid(deleteNode.toFullGaiProperties());
				if (null != verifyResult) {
					result.addFailure(verifyResult, deleteNode);
					continue;
				}
				
				deleteNode = cache.removeByName(name);
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, "OK: Deleted id(" + deleteNode.getName() + ") match to(" + name + ").");
				}
				affectedNodes.add(deleteNode);
			}
			progress.percent=(offset++ * 90) / total;
		}
		progress.percent = 91;	
		
		progress.message = "OK: Finished deleting groups and ids.";
		progress.percent = 100;
		result.addAllAffected(affectedNodes);
		
		return result;
	}

	/**
	 * Move a user or group from its current location to a new parent group.
	 *
	 * @param cache the cached set of groups.
	 * @param node the user or group to be moved.
	 * @param children the children of the group being moved.  This will be null if the node is a user.
	 * @param parent The new parent for the node being moved.
	 * @return The service instace of the moved node.  Otherwise null if the operation failed.
	 */
	private static GaiUser moveGroup(GroupTree cache, GaiUser node, List<GaiUser> children, GaiUser parent) {
		String op = "move";
		
		// Move node to new parent
		GaiUser movedNode = null;
		GaiRecord newProperties = node.toFullGaiProperties();
		newProperties.putField("parentName", parent.getName());
		newProperties.putField("parentUid", "" + parent.getUid());
		// A return of 0 from addToTree means success. Any other value leaves movedNode null and is
		// only logged.
		if( GaiStore.addToTree(cache, newProperties) == 0) {
			// A positive uid marks a group. Ids are looked up by name instead.
			if (node.getUid() > 0) {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(LOG_SOURCE, op, "OK: Moved group(" + node.getName() + ") with uid(" + node.getUid() + ") to(" + parent.getName() + ") with uid(" + parent.getUid() + ").");
				}
				
				if (null != children) {
					for (GaiUser child : children) {
						if (child.isGroup()) {
							// Children are re-attached to the moved group, groups by uid and ids
							// by name.
							cache.addToList(node.getUid(), child.getUid());
						} else {
							cache.addToList(node.getUid(), child.getName());
						}
					}
				}
				// If the add succeeded but the group cannot be found by uid, this throws instead
				// of returning null.
				movedNode = cache.findByUid(node.getUid());
				if (null == movedNode) {
					String message = "Unable to move " + node.getName() + " with uid " + node.getUid() + " to " + parent.getName();
					message += ", perhaps tried to move a group into a new parent that already has a group with the same name?";
					
					throw new IllegalStateException(message);
				}
				// The database id is carried over from the node as it was before the move.
				movedNode.setDatabaseId(node.getDatabaseId());
			}
			else {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(LOG_SOURCE, op, "OK: Moved id(" + node.getName() + ") to(" + parent.getName() + ") with uid(" + parent.getUid() + ").");
				}
				movedNode = cache.findNode(node.getName());;
				if (null == movedNode) {
					String message = "Unable to move " + node.getName() + " with uid " + node.getUid() + " to " + parent.getName();
					message += ", perhaps tried to move a group into a new parent that already has a group with the same name?";
					
					throw new IllegalStateException(message);
				}
				movedNode.setDatabaseId(node.getDatabaseId());
			}
		}
		else {
			if (node.getUid() > 0) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(LOG_SOURCE, op, "ERROR: Moving group(" + node.getName() + ") with uid(" + node.getUid() + ") to(" + parent.getName() + ") with uid(" + parent.getUid() + ").");
				}
			}
			else {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(LOG_SOURCE, op,"ERROR: Moving user (" + node.getName() + ") to(" + parent.getName() + ") with uid(" + parent.getUid() + ").");
				}
			}
		}

		return movedNode;
	}

	/**
	 * Move the specified groups and names to a new parent group.
	 *
	 * @param cache the cached set of groups.
	 * @param groupUids the uids of the groups to be moved.
	 * @param nodeNames the names of the ids to be moved.
	 * @param newParent The new parent for the nodes being moved.
	 * @param progress Provides callback functionality to show status of the work being done.
	 * @return The result holding the nodes that were affected by this operation and any failures.
	 */
	public static GaiOperationResult moveItems(GroupTree cache, Collection<Long> groupUids, Collection<String> nodeNames, GaiUser newParent, OperationProgress progress) {
		String op = "runOperation";
		GaiOperationResult result = new GaiOperationResult();
		ArrayList<GaiUser> affectedNodes = new ArrayList<GaiUser>();

		int offset = 0;
		int total = groupUids.size() + nodeNames.size();
		GaiUser node;
		GaiUser movedNode;

		// Check for invalid destination.
		if( newParent == null) {
			progress.message = "ERROR: Invalid group selected to move items to";
			progress.percent = 100;
			result.addAllAffected(affectedNodes);
			return result;
		}
		
		// Move groups
		for( Long uid : groupUids ) {
			node = cache.findByUid(uid);
			if( node == null) {
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, "WARNING: Could not find group (" + uid + ") to move.");
				}
			}
			else {
				GaiRecord nodeProps = node.toFullGaiProperties();
				nodeProps.putField("parentName", newParent.getName());
				nodeProps.putField("parentUid", String.valueOf(newParent.getUid()));

				// The group is verified with its future parent fields before anything is removed
				// from the cache. A failure leaves it where it was.
				String verifyResult = verifyGaiData(cache, nodeProps);
				if (null != verifyResult) {
					result.addFailure(verifyResult, node);
					continue;
				}

				// Direct children are read before the group's leaf is removed, so that moveGroup
				// can re-attach them under the moved group.
				List<GaiUser> moveChildren = cache.getSingleLayerGroupsAndUsers(uid);

				// Remove leaf in parent so list is correct
				cache.removeByUid(uid);
				movedNode = moveGroup(cache, node, moveChildren, newParent);
				if (null != movedNode) {
					affectedNodes.add(movedNode);
				} else {
					result.addFailure("gai_000", node);
					GaiUser oldParent = cache.findByUid(node.getParentUid());
					if (null != oldParent) {
						moveGroup(cache, node, moveChildren, oldParent);
					}
				}

			}
			progress.percent=(offset++ * 90) / total;
		}
		
		// Move ids
		Iterator<String> namesIt = nodeNames.iterator();
		while( namesIt.hasNext() ) {
			String name = namesIt.next();
			node = cache.findNode(name);
			if( node == null) {
				if ( logging.getInstance().pminReady() ) {
					logging.getInstance().pmin(LOG_SOURCE, op, "WARNING: Could not find id (" + name + ") to move.");
				}
			}
			else {
				// Only copy those settings inherited by users.
				HashMap<String,String> sourceFields = node.toFullGaiProperties().getFields();
				
				// Identity and per-id fields are stripped from the destination's fields, so only
				// settings an id can inherit are compared and copied.
				HashMap<String,String> newParentFields = newParent.toFullGaiProperties().getFields();
				newParentFields.remove("name");
				newParentFields.remove("fullname");
				newParentFields.remove("uid");
				newParentFields.remove("parentName");
				newParentFields.remove("parentUid");
				newParentFields.remove("fileUid");
				newParentFields.remove("line");
				newParentFields.remove("emailAddress");

				GaiUser oldParent = cache.findByUid(node.getParentUid());
				HashMap<String,String> oldParentFields;
				if (null != oldParent) {
					oldParentFields = oldParent.toFullGaiProperties().getFields();
				} else {
					oldParentFields = new HashMap<>();
				}
				HashMap<String,String> updatedFields = new HashMap<>();
				
				for( Map.Entry<String,String> entrySet : newParentFields.entrySet() ) {
					String fieldName = entrySet.getKey();
					String fieldValueNew;
					String fieldValueSource;
					// The save directory and max ids uid always come from the destination group,
					// whatever the id or its old parent holds.
					if( fieldName.equalsIgnoreCase("savedirectory") ) {
						updatedFields.put(fieldName, entrySet.getValue());
					} else if( fieldName.equalsIgnoreCase("maxIdsUid") ) {
						updatedFields.put( fieldName, entrySet.getValue() );
					} else {					
						if( !oldParentFields.containsKey(fieldName) ) {
							// Old parent group does not have the field so take it from the destination
							updatedFields.put( fieldName, entrySet.getValue() );
						}
						else {
							fieldValueNew = entrySet.getValue();
							fieldValueSource = sourceFields.get(fieldName);
							// Id still has the old parent's value, so switch it to the destination's value
							if( fieldValueSource.equals( oldParentFields.get(fieldName) ) ) {								
								updatedFields.put( fieldName, fieldValueNew );
							}
						}
					}
				}
				// The inherited values are written onto a copy of the id before verification, so
				// verification checks the id as it will look under the new parent.
				GaiUser updatedNode = node.copy();
				applyFieldUpdates(updatedNode, updatedFields);
				GaiRecord updatedProps = updatedNode.toFullGaiProperties();
				updatedProps.putField("parentName", newParent.getName());
				updatedProps.putField("parentUid", String.valueOf(newParent.getUid()));
				
				String verifyResult = verifyGaiData(cache, updatedProps);
				if (null != verifyResult) {
					result.addFailure(verifyResult, node);
					continue;
				}

				// Remove leaf in parent so list is correct
				node = cache.removeByName(name);
				GaiRecord originalProps = node.toFullGaiProperties();
				applyFieldUpdates(node, updatedFields);
				movedNode = moveGroup(cache, node, null, newParent);
				if (null != movedNode) {
					affectedNodes.add(movedNode);
				} else {
					result.addFailure("gai_000", node);
					GaiStore.addToTreeWithDatabaseId(cache, originalProps);
				}
			}
			progress.percent=(offset++ * 90) / total;
		}
		progress.percent = 91;
		
		progress.percent = 100;
		result.addAllAffected(affectedNodes);

		return result;
	}

	/**
	 * Remove the fields that are not passed on to children from a record's fields. The uid fields
	 * of filters, content, thresholds, display categories and protocols stay only when they are being updated.
	 *
	 * @param recordToClean the record of the group being updated.
	 * @param updateFields the fields being updated.
	 */
	private static Map<String, String> removeImmutableFields(GaiRecord recordToClean, Map<String, String> updateFields) {
		// The returned map is the record's own field map, edited in place. With updateFields
		// holding only filterUid, it keeps filterUid but drops contentUid, thresholdUid,
		// displayCategoriesUid and protocolUid.
		HashMap<String,String> fields = recordToClean.getFields();
		
		fields.remove("name");
		fields.remove("fullname");
		fields.remove("uid");
		fields.remove("parentName");
		fields.remove("parentUid");
		fields.remove("fileUid");
		fields.remove("line");
		fields.remove("emailAddress");

		fields.remove("saveDirectory");

		fields.remove("maxIdsUid");

		fields.remove("databaseId");

		if (!updateFields.containsKey("filterUid")) {
			fields.remove("filterUid");
		}
		if (!updateFields.containsKey("contentUid")) {
			fields.remove("contentUid");
		}
		if (!updateFields.containsKey("thresholdUid")) {
			fields.remove("thresholdUid");
		}
		if (!updateFields.containsKey("displayCategoriesUid")) {
			fields.remove("displayCategoriesUid");
		}
		if (!updateFields.containsKey("protocolUid")) {
			fields.remove("protocolUid");
		}

		
		return fields;
	}
	
	/**
	 * Field names match case-insensitively. Unknown names are logged and skipped. Returns true
	 * only if at least one recognised field was applied. parentUid goes through Long.valueOf,
	 * which throws NumberFormatException on a non-numeric value.
	 */
	private static boolean applyFieldUpdates(GaiUser node, Map<String,String> fields) {
		String op = "update";
		boolean updated = false;
		
		for( Map.Entry<String,String> entrySet : fields.entrySet() ) {
			String fieldName = entrySet.getKey();
			
			if( fieldName.equalsIgnoreCase("name") ) {				
				node.setName(entrySet.getValue());
				updated = true;
			}
			else if( fieldName.equalsIgnoreCase("fullname") ) {				
				node.setFullname(entrySet.getValue());
				updated = true;
			}
			else if( fieldName.equalsIgnoreCase("parentUid") ) {				
				node.setParentUid(Long.valueOf(entrySet.getValue()));
				updated = true;
			} else if( fieldName.equalsIgnoreCase("emailAddress") ) {				
				node.setEmailAddress(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("saveDirectory") ) {
				node.setSaveDirectory(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("filterUid") ) {
				node.setFilterUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("contentUid") ) {
				node.setContentUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("thresholdUid") ) {
				node.setThresholdUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("displayCategoriesUid") ) {
				node.setDisplayCategoriesUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("maxIdsUid") ) {
				node.setMaxIdsUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("protocolUid") ) {
				node.setProtocolUid(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("webAccessPasswordHash") ) {
				node.setPasswordHash(entrySet.getValue());
				updated = true;
			} else if( fieldName.equalsIgnoreCase("webAccessPasswordSalt") ) {
				node.setPasswordSalt(entrySet.getValue());
				updated = true;
			} else {
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perr(LOG_SOURCE, op, "ERROR: Invalid field (" + fieldName + ") with value (" + entrySet.getValue() + ")");
				}
			}
		}
		
		return updated;
	}

	/**
	 * This function updates all the fields on the child of a group being updated with the updates from the group itself.
	 *
	 * @param cache the cache of all the gai information.
	 * @param parent the group being updated.
	 * @param oldFields the previous fields from the group being updated. Used to find the child fields that still
	 *                  hold the group's previous value.
	 * @param fields the updated fields to update the group being updated with.
	 * @return The list of all the children of the group that were updated.
	 */
	private static Collection<GaiUser> updateChildren(GroupTree cache, GaiUser parent, Map<String,String> oldFields, Map<String,String> fields) {
		String op = "updateChildren";
		ArrayList<GaiUser> updatedChildren = new ArrayList<GaiUser>();
		
		// Remove field values that should not be updated on children
		HashMap<String,String> childFields = new HashMap<>(fields);
		childFields.remove("emailAddress");
		childFields.remove("filterUid");
		childFields.remove("contentUid");
		childFields.remove("thresholdUid");
		childFields.remove("displayCategoriesUid");
		childFields.remove("protocolUid");
		// Children keep their own names. A rename reaches them only as parentName, below.
		childFields.remove("name");
		// Children follow a renamed parent
		if( fields.containsKey("name") ) {
			childFields.put("parentName", fields.get("name"));
		}
		
		if ( logging.getInstance().pminReady() ) {
			logging.getInstance().pmin(LOG_SOURCE, op, "FORCED CHILDREN FIELDS (" + childFields.toString() + ")");
		}
		if ( logging.getInstance().pminReady() ) {
			logging.getInstance().pmin(LOG_SOURCE, op, "NON-UNIQUE CHILDREN FIELDS (" + oldFields.toString() + ")");
		}
		
		// Only the group's direct users are updated here. Subgroups and their members are not
		// visited.
		Collection<GaiUser> children = cache.getSingleLayerUsers(parent.getUid());
		Iterator<GaiUser> childIt = children.iterator();
		GaiUser child;
		HashMap<String,String> updateChildFields;
		while( childIt.hasNext() ) {
			child = childIt.next();

			updateChildFields = new HashMap<>(fields.size());
			// Add to the fields that of which the values need to be overwritten for the child
			if( childFields.size() > 0 ) {
				updateChildFields.putAll(childFields);
			}
			// Only override the fields whose child value matches the group's previous value, so that values
			// set specifically on a child are kept.
			if( oldFields.size() > 0 ) {
				GaiRecord oldProperties = child.toFullGaiProperties();
				String fieldValue;
				for( Map.Entry<String,String> entrySet : oldFields.entrySet() ) {
					fieldValue = oldProperties.getField(entrySet.getKey() );
					if( fieldValue != null ) {
						
						// Child field already has this field so check if its value is the same as the old group
						if( entrySet.getValue().equals(fieldValue) ) {
							if ( logging.getInstance().pmedReady() ) {
								logging.getInstance().pmed(LOG_SOURCE, op, "ID (" + child.getName() + ") has matching previous (" + entrySet.getKey() + ") policy of (" + entrySet.getValue() + ") and needs to be switched to (" + fields.get(entrySet.getKey()) + ").");
							}
							// A field is overridden only when the child's value equals the group's
							// previous value, and it takes the new value from fields. A child with
							// no such field or a different value keeps its own.
							updateChildFields.put( entrySet.getKey(), fields.get(entrySet.getKey()) );
						}
					}
				}
			}
			
			if( updateChildFields.size() > 0 ) {				
				if( applyFieldUpdates(child, updateChildFields) ) {
					if ( logging.getInstance().pmedReady() ) {
						logging.getInstance().pmed(LOG_SOURCE, op, "Updated (" + child.getName() + ") child with  (" + updateChildFields.toString() + ").");
					}
					updatedChildren.add(child);
				}
			}
		}
		
		return updatedChildren;
	}

	/**
	 * Adds a new record under the group named by its parentUid field. An unparsable or unknown
	 * parentUid fails with gai_000.
	 */
	public static GaiOperationResult addItem(GroupTree cache, GaiRecord user, OperationProgress progress) {
		GaiOperationResult result = new GaiOperationResult();
		GaiUser parentGroup = cache.findByUid(ConfigParser.parseLongOrDefault(-1L, user.getField("parentUid")));
		if (null == parentGroup) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_SOURCE, "add", String.format("ERROR: Could not find parent group %s for %s.", user.getField("parentUid"), user));
			}
			result.addFailure("gai_000", GaiUser.fromGaiProperties(user));
			return result;
		}

		// inherit unique settings from the parent.
		GaiRecord parentProperties = parentGroup.toFullGaiProperties();
		parentProperties.getFields().remove("fullname");
		parentProperties.getFields().remove("uid");
		parentProperties.getFields().remove("parentName");
		parentProperties.getFields().remove("parentUid");
		parentProperties.getFields().remove("fileUid");
		parentProperties.getFields().remove("line");
		parentProperties.getFields().remove("emailAddress");

		// Parent values fill only the fields the new record lacks, so values given explicitly win.
		for (Map.Entry<String, String> parentField : parentProperties.getFields().entrySet()) {
			if (!user.hasField(parentField.getKey())) {
				user.putField(parentField.getKey(), parentField.getValue());
			}
		}

		String verifyResult = verifyGaiData(cache, user);
		if (null != verifyResult) {
			progress.message = "Error";
			progress.percent = 100;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_SOURCE, "add", String.format("ERROR: Verification failed(%s) during crud add %s.", verifyResult, user));
			}
			result.addFailure(verifyResult, GaiUser.fromGaiProperties(user));
			return result;
		}
		progress.percent = 10;
		// A return of 0 from addToTreeWithDatabaseId means success.
		boolean addResult = (0 == GaiStore.addToTreeWithDatabaseId(cache, user));
		if (logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(LOG_SOURCE, "add", String.format("gaiStatics add with Database ID returned %s for %s", Boolean.valueOf(addResult), user));
		}

		if (!addResult) {
			result.addFailure("gai_000", GaiUser.fromGaiProperties(user));
		} else {
			result.addAffected(GaiUser.fromGaiProperties(user));
		}

		return result;
	}
	
	/**
	 * Updates the values of all the items and groups given with the values provided.  For groups this also updates their
	 * children.
	 *
	 * @param cache the cache of all the gai information.
	 * @param groupUids the uids of the groups to update.
	 * @param userNames the names of the ids to update.
	 * @param updateValues the field values to apply.
	 * @param progress
	 */
	public static GaiOperationResult updateItems(GroupTree cache, Collection<Long> groupUids, Collection<String> userNames, Map<String,String> updateValues, OperationProgress progress) {
		String op = "update";
		GaiOperationResult result = new GaiOperationResult();

		GaiUser user;
		ArrayList<GaiUser> modifiedUsers = new ArrayList<>();

		// Must have something to modify
		if (updateValues.isEmpty()) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(LOG_SOURCE, op, "WARNING: Nothing to modify.");
			}

			// An empty result is returned and progress is left untouched.
			return result;
		}
		
		int offset = 0;
		int total = groupUids.size() + userNames.size();

		for (Long uid : groupUids) {
			user = cache.findByUid(uid);
			if (user == null) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(LOG_SOURCE, op, "ERROR: Could not locate group (" + uid + ") to update.");
				}
			}
			else {
				// The update is tried and verified on a copy first, so a group that fails
				// verification is left unchanged in the cache.
				GaiUser updatedUser = user.copy();
				// oldFields is read from the copy before applyFieldUpdates runs on it, so it holds
				// the group's values from before this update. updateChildren uses them to find the
				// children still carrying those values.
				Map<String,String> oldFields = removeImmutableFields(updatedUser.toFullGaiProperties(), updateValues);
				// applyFieldUpdates returns false when no key in updateValues is a recognised
				// field, and that is reported as gai_000.
				if( !applyFieldUpdates(updatedUser, updateValues) ) {
					// No field was changed
					result.addFailure("gai_000", user);
					continue;
				}
				String verifyResult = verifyGaiData(cache, updatedUser.toFullGaiProperties());
				if (null != verifyResult) {
					result.addFailure(verifyResult, user);
					continue;
				}

				// The update reaches the cached group only after verification succeeds, and its
				// children are updated after that.
				applyFieldUpdates(user, updateValues);
				modifiedUsers.add(user);

				modifiedUsers.addAll(updateChildren(cache, user, oldFields, updateValues));
			}
		}

		for (String userName : userNames) {
			user = cache.findNode(userName);
			if (user == null) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(LOG_SOURCE, op, "ERROR: Could not locate id (" + userName + ") to update.");
				}
			}
			else {
				GaiUser updatedUser = user.copy();
				if( !applyFieldUpdates(updatedUser, updateValues) ) {
					result.addFailure("gai_000", user);
					continue;
				}
				String verifyResult = verifyGaiData(cache, updatedUser.toFullGaiProperties());
				if (null != verifyResult) {
					result.addFailure(verifyResult, user);
					continue;
				}

				// An id is taken out of the cache and re-added with its updated fields rather than
				// edited in place. Either step failing is reported as gai_000.
				GaiRecord originalProperties = user.toFullGaiProperties();
				GaiUser updatedId = cache.removeByName(userName);
				if (null == updatedId || !applyFieldUpdates(updatedId, updateValues) ) {
					result.addFailure("gai_000", updatedId);
					continue;
				}
				if (GaiStore.addToTreeWithDatabaseId(cache, updatedId.toFullGaiProperties()) != 0) {
					GaiStore.addToTreeWithDatabaseId(cache, originalProperties);
					result.addFailure("gai_000", updatedId);
					continue;
				}

				modifiedUsers.add(updatedId);
			}
			progress.percent = (offset++ * 90) / total;
		}
		progress.percent = 100;
		result.addAllAffected(modifiedUsers);
		return result;
	}

	/**
	 * Names must be non-blank, at most 128 characters long and accepted by IdEntryValidator.
	 * Otherwise the result is gai_001, gai_020 or gai_023 respectively.
	 */
	private static String validateName(GaiRecord user) {
		String name = user.getField("name");

		if (null == name || "".equals(name.trim())) {
			return "gai_001";
		}
		if (name.length() > 128) {
			return "gai_020";
		}
		ValidationResult nameValidationResult = new IdEntryValidator().validate(new String[]{name});
		if (!nameValidationResult.isValid()) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_SOURCE, "runOperation", "Unable to add: " + nameValidationResult.getErrorMessage());
			}
			return "gai_023";
		}

		return null;
	}

	/**
	 * The root, enterprise and ungrouped uids are matched as text against the record's uid field.
	 * Any match gives gai_021.
	 */
	private static String checkProtectedUid(GaiRecord user) {
		if (GroupTree.getRootUidText().equals(user.getField("uid"))) {
			return "gai_021";
		}
		if (GroupTree.getEnterpriseUidText().equals(user.getField("uid"))) {
			return "gai_021";
		}
		if (GroupTree.getUngroupedUidText().equals(user.getField("uid"))) {
			return "gai_021";
		}

		return null;
	}

	/**
	 * The checks run in a fixed order and the code of the first failing one is returned. Null
	 * means the record passed. Checks guarded by hasUid apply only to records with a uid.
	 */
	public static String verifyGaiData(GroupTree cache, GaiRecord user) {
		String verifyResult;

		verifyResult = validateName(user);
		if (null != verifyResult) {
			return verifyResult;
		}

		String parentUid = user.getField("parentUid");
		long uid = ConfigParser.parseLongOrDefault(-1L, user.getField("uid"));
		if (user.hasUid() && GroupTree.getEnterpriseUidText().equals(parentUid)) {
			return "gai_007";
		}
		if (user.hasUid() && GroupTree.getUngroupedUidText().equals(parentUid)) {
			return "gai_003";
		}
		// Records with a uid above the VIP uid may not take the enterprise, ungrouped or VIP name,
		// compared case-insensitively.
		if (user.hasUid() && uid > GroupTree.getVipUid()) {
			String name = user.getField("name");
			if (GroupTree.getEnterpriseName().equalsIgnoreCase(name)) {
				return "gai_005";
			} else if (GroupTree.getUngroupedName().equalsIgnoreCase(name)) {
				return "gai_005";
			} else if (GroupTree.getVipName().equalsIgnoreCase(name)) {
				return "gai_005";
			}
		}

		// parentUid must be numeric here, because Long.valueOf throws NumberFormatException on it,
		// unlike the defaulted parse of uid above.
		GaiUser parentGroup = cache.findByUid(Long.valueOf(user.getField("parentUid")));
		if (null == parentGroup) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_SOURCE, "verifyGaiDataOnModification", String.format("ERROR: Could not find parent group %d for %s.", Long.valueOf(user.getField("parentUid")), user));
			}
			return "gai_000";
		}

		/* Prevent groups whose name matches their parent's name */
		if (user.hasUid() && parentGroup.getName().equalsIgnoreCase(user.getField("name"))) {
			return "gai_022";
		}

		/* Make sure we do not have a name conflict with this node's sibling groups. */
		List<GaiUser> siblings = cache.getSingleLayerGroups(Long.valueOf(user.getField("parentUid")));
		for (GaiUser sibling : siblings) {
			// A sibling whose uid equals this record's uid is skipped, so a group does not clash
			// with itself. A record without a parsable uid uses -1. Names compare
			// case-insensitively, so an id may not share a name with a group beside it either.
			if (uid != sibling.getUid() && sibling.isGroup() && sibling.getName().equalsIgnoreCase(user.getField("name"))) {
				return "gai_006";
			}
		}

		return null;
	}
}
