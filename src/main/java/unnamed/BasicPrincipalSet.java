/*
 * Holds a set of numeric group ids and a sorted set of user names, and answers membership
 * questions by handing both sets to a provider. Group ids may be given as numbers or as decimal
 * strings; null or empty strings are ignored. Reads return either a read-only view of the ids or
 * fresh lists. Equality compares both sets as sets, and the hash folds in the users in sorted
 * order, so two equal sets get the same hash. The provider is optional until isMember is called.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lowest level implementation of the interface
 *
 */
public class BasicPrincipalSet implements PrincipalSet {

    /**
     * The group id set's hash is folded in first, then each user, each step being 23 * hash + that
     * hash. With no users and the single group id 5, the result is 23 * 7 + 5 = 166.
     */
    @Override
    public int hashCode() {
        int hash = 7;

        hash = 23 * hash + groupIds.hashCode();

        for (String user : users) {
            hash = 23 * hash + java.util.Objects.hashCode(user);
        }

        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // Only another BasicPrincipalSet can be equal; a wrapper around an equal set does not
        // match because the classes differ.
        if (other == null) {
            return false;
        }

        if (getClass() != other.getClass()) {
            return false;
        }

        BasicPrincipalSet otherSet = (BasicPrincipalSet) other;

        // Containment is checked both ways, so duplicates or order never matter, only the members.
        if (!this.groupIds.containsAll(otherSet.groupIds) || !otherSet.groupIds
                .containsAll(this.groupIds)) {
            return false;
        }

        if (!this.users.containsAll(otherSet.users) || !otherSet.users.containsAll(this.users)) {
            return false;
        }

        return true;
    }

    /**
     * Hash based, so the order of getGroupIds and getGroupIdStrings is not defined.
     */
    private Set<Long> groupIds = new HashSet<>();
    /**
     * Kept sorted, which gives getUsers and hashCode a stable order; as a TreeSet it rejects null
     * names.
     */
    private Set<String> users = new TreeSet<>();

    /**
     * Stays null until setProvider is called; isMember refuses to run without it.
     */
    private GaiDirectInterfaceWrapper provider = null;

    @Override
    public void setProvider(GaiDirectInterfaceWrapper provider) {
        this.provider = provider;
    }

    @Override
    public void addAll(PrincipalSet addSet) {
        addGroupIds(addSet.getGroupIds());
        addUsers(addSet.getUsers());
    }

    @Override
    public boolean hasProvider() {
        return provider != null;
    }

    @Override
    public void addGroupId(long groupId) {
        groupIds.add(groupId);
    }

    @Override
    public void addGroupIdString(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }

        // A string that is not a decimal long, such as "12a", throws NumberFormatException and
        // leaves the set unchanged.
        long groupIdNumber = Long.valueOf(groupId);

        addGroupId(groupIdNumber);
    }

    @Override
    public void addUser(String userName) {
        users.add(userName);
    }

    @Override
    public void removeGroupId(long groupId) {
        groupIds.remove(groupId);
    }

    @Override
    public void removeGroupIdString(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }

        long groupIdNumber = Long.valueOf(groupId);

        removeGroupId(groupIdNumber);
    }

    @Override
    public void removeUser(String userName) {
        users.remove(userName);
    }

    @Override
    public void clear() {
        groupIds.clear();
        users.clear();
    }

    @Override
    public Set<Long> getGroupIds() {
        // A live view: later changes to this set show through it, but callers cannot change the
        // set with it.
        return Collections.unmodifiableSet(groupIds);
    }

    @Override
    public List<String> getGroupIdStrings() {
        List<String> result = new ArrayList<>();

        // Each id is written in plain decimal, so 42L becomes "42".
        for (long groupId : groupIds) {
            result.add(String.valueOf(groupId));
        }

        return result;
    }

    @Override
    public List<String> getUsers() {
        List<String> result = new ArrayList<>();

        //provides a snapshot list of users involved
        for (String user : users) {
            result.add(user);
        }

        return result;
    }

    @Override
    public void addGroupIds(Collection<Long> addIds) {
        groupIds.addAll(addIds);
    }

    @Override
    public void addUsers(Collection<String> addUsers) {
        users.addAll(addUsers);
    }

    @Override
    public boolean isMember(String user, String groupName) {

        // Fails fast instead of reporting a false non-member when no provider was set.
        if (provider == null) {
            throw new IllegalArgumentException(
                    "GAI Provider has not been set, unable to identify structure");
        }

        // A null user is never a member and is not passed on; the whole id and user sets go to the
        // provider with each query.
        return (user != null) && provider.isUserRequested(groupIds, users, user, groupName);
    }

    @Override
    public void setUsers(Collection<String> users) {
        this.users.clear();
        this.users.addAll(users);
    }

    @Override
    public void setGroupIds(Collection<Long> groupIds) {
        this.groupIds.clear();
        this.groupIds.addAll(groupIds);
    }

    @Override
    public void setGroupIdStrings(Collection<String> groupIds) {
        this.groupIds.clear();
        for (String id : groupIds) {
            // Null and empty entries are skipped, as in addGroupIdString, while any other
            // non-numeric entry throws after the old ids were already cleared.
            if (id == null || id.isEmpty()) {
                continue;
            }

            this.groupIds.add(Long.valueOf(id));
        }
    }

}
