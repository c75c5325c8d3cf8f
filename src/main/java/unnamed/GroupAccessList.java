package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wc.utils.logging.logging;

/**
 * Decides whether a group id may be used: either every group is allowed, or the id was added to
 * its set. Ids arrive as Long values or as decimal strings. The set only grows until clearGroups
 * empties it, and callers read it through an iterator or a read-only view.
 */
public class GroupAccessList implements GroupFilter {

    private final HashSet<Long> groupIds = new HashSet<>();
    /**
     * Both ids default to -1; isGroupAllowed does not read them.
     */
    private int loginId=-1;
    private int loginMetaDataId=-1;
    private boolean allGroupsAllowed=false;

    public GroupAccessList() {
    }
    
    public void setAllGroupsAllowed(boolean allGroupsAllowed) {
        this.allGroupsAllowed = allGroupsAllowed;
    }
    
    public boolean isAllGroupsAllowed() {
        return allGroupsAllowed;
    }
    
    public void addGroupId(Long groupId) {
        groupIds.add(groupId);
    }
    
    /**
     * A string that Long.parseLong rejects, such as "12a", adds nothing; the exception is only
     * logged, and only when the error log is ready.
     */
    public void addGroup(String groupIdStr) {
        try {
            long groupId = Long.parseLong(groupIdStr);
            addGroupId(groupId);
            
        } catch (NumberFormatException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace("CustomerLoginsData", "addGroup", ex);
            }
        }
    }
    
    @Override
    public boolean isGroupAllowed(Long groupId) {
        // The all-groups flag wins over the set, so clearing the set changes nothing while the
        // flag is true.
        if (allGroupsAllowed || groupIds.contains(groupId)) {
            return true;
        }
        
        return false;
    }
    
    public Iterator<Long> groupIterator() {
        // Removing through this iterator changes the set itself, unlike the view from getGroupIds.
        return groupIds.iterator();
    }
    
    public Set<Long> getGroupIds() {
        return Collections.unmodifiableSet(groupIds);
    }
    
    public int getLoginId() {
        return loginId;
    }

    public void setLoginId(int loginId) {
        this.loginId = loginId;
    }

    public int getLoginMetaDataId() {
        return loginMetaDataId;
    }

    public void setLoginMetaDataId(int loginMetaDataId) {
        this.loginMetaDataId = loginMetaDataId;
    }    

    public void clearGroups() {
        groupIds.clear();
    }
    
}
