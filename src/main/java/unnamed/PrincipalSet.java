/*
 * Describes a set of group ids and user names with membership lookups through a provider. Group
 * ids can be handled as longs or as decimal strings, and implementations layer on one another by
 * wrapping another set.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PrincipalSet {

    public void addGroupIds(Collection<Long> addIds);

    public void addUsers(Collection<String> addUsers);

    public void clear();

    public Set<Long> getGroupIds();

    public List<String> getGroupIdStrings();

    public List<String> getUsers();

    public void addGroupId(long groupId);

    public void addGroupIdString(String groupId);

    public void removeGroupId(long groupId);

    public void removeGroupIdString(String groupId);

    /**
     * The group name may be null or empty; the basic set requires a provider before this is
     * called.
     */
    public boolean isMember(String user, String groupName);

    public void addUser(String userName);

    public void removeUser(String userName);

    public void setUsers(Collection<String> users);

    public void setGroupIds(Collection<Long> groupIds);

    public void setGroupIdStrings(Collection<String> groupIds);

    public void setProvider(GaiDirectInterfaceWrapper provider);

    public void addAll(PrincipalSet other);

    public boolean hasProvider();
}
