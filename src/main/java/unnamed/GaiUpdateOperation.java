package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Applies the fields collected with setField to every group in groups (by uid) and every id in ids
 * (by name). Group changes are passed on to the group's children, and changed files are recorded.
 */
public class GaiUpdateOperation extends MasterOperation {
    private static final String OPERATION_NAME = "gaiOperationUpdate";

    private Map<String, String> fields;

    public GaiUpdateOperation() {
        this.fields = new HashMap<String, String>();
    }

    public void setField(String key, String value) {
        final String label = "deleteUser";
        
        // Null keys, null values and empty keys are ignored; setting the same key again replaces
        // its value.
        if ((key != null) && (value != null) && !key.isEmpty()) {
            this.fields.put(key, value);
            
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, label,
                                           ("Added field(" + key + ") with value (" + value + ")"));
            }
        }
    }

    // Update the children of the group w/ the new changes
    // If the user/group has a matching setting to that of THIS group,
    // then apply the new group setting to the child
    public void updateChildren(GaiUser group, HashMap<String,String> nonUniqueFields) {
        final String label = "updateChildren";

        //Build the list of forced fields that just override the children
        HashMap<String,String> forcedChildrenFields = new HashMap<String,String>(this.fields);
        //Never apply the email address to the children
        forcedChildrenFields.remove("emailAddress");
        //Policy fields are only passed on where the child matched the old value
        forcedChildrenFields.remove("filterUid");
        forcedChildrenFields.remove("contentUid");
        forcedChildrenFields.remove("thresholdUid");
        forcedChildrenFields.remove("displayCategoriesUid");
        forcedChildrenFields.remove("protocolUid");
        forcedChildrenFields.remove("name");

        if (this.fields.containsKey("name")) {
            forcedChildrenFields.put("parentName", this.fields.get("name"));
        }

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(OPERATION_NAME, label,
                                       ("FORCED CHILDREN FIELDS (" + forcedChildrenFields.toString() + ")"));
        }
        
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(OPERATION_NAME, label,
                                       "NON-UNIQUE CHILDREN FIELDS (" + nonUniqueFields.toString() + ")");
        }

        GaiUser child = null;
        List<GaiUser> children = GaiStore.getInstance().getTree().getSingleLayerGroupsAndUsers(group.getUid());
        for (java.util.Iterator iter = children.iterator(); iter.hasNext();) {
          child=(GaiUser)iter.next();

            HashMap<String,String> fields = new HashMap<String,String>(this.fields.size());
            if (forcedChildrenFields.size() > 0) {
                fields.putAll(forcedChildrenFields);
            }

            // Apply the non-unique fields where the child matched the old value
            if (nonUniqueFields.size() > 0) {
                //Loop through the fields to see if there is any change to any of them
                GaiRecord pastRecord = child.toFullGaiProperties();

                String value = null;
                for (Map.Entry<String,String> field : nonUniqueFields.entrySet()) {
                    // A child without the field is left unchanged for it.
                    value = pastRecord.getField(field.getKey());
                    if (value == null) {
                        //It looks like the user does not have that field, so it can't have equaled the default value
                        continue;
                    } else if (value.equals(field.getValue())) {
                        //It looks like the user has that field set to be the same as "field.getValue()" (which should be the original group setting),
                        //so we will also set it to be the new "group"'s setting
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(OPERATION_NAME, label,
                                                       ("ID (" + child.getName() + ") has matching previous (" +
                                                        field.getKey() + ") policy of (" + field.getValue() + ") and needs to be switched to (" +
                                                        this.fields.get(field.getKey()) + ")."));
                        }
                        
                        fields.put(field.getKey(), this.fields.get(field.getKey()));
                    }
                }
            }

            // applyFields is skipped when nothing applies, and the file is marked only when
            // applyFields reports a change.
            if ((fields.size() > 0) && applyFields(child, fields)) {
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(OPERATION_NAME, label,
                                               ("Updated (" + child.getName() + ") child with  (" + fields.toString() + ")."));
                }
                
                addAffectedFile(child.getFileUid());
            }
        }
    }

    @Override
    public boolean run() {
        return applyUpdate(true);
    }

    /**
     * With flush false the changed files are only recorded, not written, so a caller can batch
     * several updates.
     */
    public boolean applyUpdate(boolean flush) {
        final String label = "runOperation";
        
        boolean result = true;

        // An empty edit changes nothing, returns true and still sets progress to 100.
        if (this.fields.isEmpty()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, label,
                                           "WARNING: Nothing to modify.");
            }
        } else {
            int total = this.groups.size() + this.ids.size();
            int current = 0;
            
            GaiUser group = null;
            for (Long gid : this.groups) {
                //Try to locate the user/group in the tree to get it
                group = GaiStore.getInstance().getTree().findByUid(gid);
                
                if (group == null) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(OPERATION_NAME, label,
                                                   "ERROR: Could not locate group (" + gid.longValue() + ") to update.");
                    }//No else necessary
                } else {
                    group.toFullGaiProperties();
                    //Keep only the policy fields that may be passed on to the children
                    HashMap<String,String> nonUniqueFields = group.toFullGaiProperties().getFields();
                    nonUniqueFields.remove("name");
                    nonUniqueFields.remove("fullname");
                    nonUniqueFields.remove("uid");
                    nonUniqueFields.remove("parentName");
                    nonUniqueFields.remove("parentUid");
                    nonUniqueFields.remove("fileUid");
                    nonUniqueFields.remove("line");
                    nonUniqueFields.remove("emailAddress");
                    nonUniqueFields.remove("saveDirectory");
                    // maxIdsUid is never matched against the old value; it reaches children as a
                    // forced field instead.
                    nonUniqueFields.remove("maxIdsUid");

                    // Policy fields that are not part of this edit are not passed on.
                    if (!this.fields.containsKey("filterUid")) {
                        nonUniqueFields.remove("filterUid");
                    }
                    if (!this.fields.containsKey("contentUid")) {
                        nonUniqueFields.remove("contentUid");
                    }
                    if (!this.fields.containsKey("thresholdUid")) {
                        nonUniqueFields.remove("thresholdUid");
                    }
                    if (!this.fields.containsKey("displayCategoriesUid")) {
                        nonUniqueFields.remove("displayCategoriesUid");
                    }
                    if (!this.fields.containsKey("protocolUid")) {
                        nonUniqueFields.remove("protocolUid");
                    }

                    //Apply the changes to the group
                    if (applyFields(group, this.fields)) {
                        addAffectedFile(group.getFileUid());
                    }

                    //Now loop through all the children, update them, and add them
                    updateChildren(group, nonUniqueFields);
                    
                    GaiUser child = null;
                    // A rename also rewrites parentName on the group's child groups.
                    if (this.fields.containsKey("name")) {
                        //Apply the new parent name to the child groups of the modified group
                        HashMap<String,String> newParentName = new HashMap<String,String>(1);
                        newParentName.put("parentName", this.fields.get("name"));
                        List<GaiUser> children = GaiStore.getInstance().getTree().getSingleLayerGroups(group.getUid());
                        for (java.util.Iterator iter = children.iterator(); iter.hasNext();) {
                          child=(GaiUser)iter.next();
                          applyFields(child, newParentName);
                        }
                    }//No else necessary, since no name (no parent) was part of the edit
                }

                // Post-increment, so the first item reports 0; with total 4, progress runs 0, 22,
                // 45, 67, then 91 below. The division only runs inside the loops, so total is
                // never 0 here.
                this.progress = (current++ * 90)/total;
            }

            GaiUser user = null;
            for (String name : this.ids) {
                //Try to locate the user/group in the tree to get it
                user = GaiStore.getInstance().getTree().findNode(name);
                if (user == null) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(OPERATION_NAME, label,
                                                   ("ERROR: Could not locate id (" + name + ") to update."));
                    }//No else necessary
                } else {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(OPERATION_NAME, label,
                              "Updating id(" + name + ")");
                    }
                    
                    //Apply the changes to the user
                    if (applyFields(user, this.fields)) {
                        //Store the updated record
                        GaiStore.getInstance().addStatic(user.toFullGaiProperties());
                        addAffectedFile(user.getFileUid());
                    }
                }

                this.progress = (current++ * 90)/total;
            }

            //Set the progress to indicate we are in the middle of writing everything out
            this.progress = 91;

            if (flush) {
                // When flushed, the result is that of flushAffectedFiles; otherwise it stays true.
                result = flushAffectedFiles();
            }
        }
        
        this.progress = 100;
        
        return result;
    }
}
