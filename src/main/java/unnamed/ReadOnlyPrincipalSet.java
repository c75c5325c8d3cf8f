/*
 * Wraps another principal set so that reads, membership queries and provider changes go through
 * while every change to groups or users throws UnsupportedOperationException. The wrapped set can
 * still be changed by anyone holding it directly, and such changes show through this wrapper.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This implementation immutabilizes an instance to prevent accidental modification
 *
 */
public class ReadOnlyPrincipalSet implements PrincipalSet {

    private PrincipalSet delegate;

    public ReadOnlyPrincipalSet(PrincipalSet delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addGroupIds(Collection<Long> groupIds) {
        throw new UnsupportedOperationException("Cannot add groups to this set");
    }

    @Override
    public void addUsers(Collection<String> users) {
        throw new UnsupportedOperationException("Cannot add users to this set");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot clear groups and ids on this set");
    }

    @Override
    public Set<Long> getGroupIds() {
        // Returns whatever the wrapped set returns; from a basic set that is already a read-only
        // view.
        return delegate.getGroupIds();
    }

    @Override
    public List<String> getGroupIdStrings() {
        return delegate.getGroupIdStrings();
    }

    @Override
    public List<String> getUsers() {
        // From a basic set this is a fresh list, so changing it does not affect the set.
        return delegate.getUsers();
    }

    @Override
    public void addGroupId(long groupId) {
        throw new UnsupportedOperationException("Cannot add a group to this set");
    }

    @Override
    public void addGroupIdString(String groupId) {
        throw new UnsupportedOperationException("Cannot add a group to this set");
    }

    @Override
    public void removeGroupId(long groupId) {
        throw new UnsupportedOperationException("Cannot remove a group from this set");
    }

    @Override
    public void removeGroupIdString(String groupId) {
        throw new UnsupportedOperationException("Cannot remove a group from this set");
    }

    @Override
    public boolean isMember(String user, String groupName) {
        // Membership lookups are allowed, and a cached delegate still fills its cache through
        // here.
        return delegate.isMember(user, groupName);
    }

    @Override
    public void addUser(String user) {
        throw new UnsupportedOperationException("Cannot add a user to this set");
    }

    @Override
    public void removeUser(String user) {
        throw new UnsupportedOperationException("Cannot remove a user from this set");
    }

    @Override
    public void setUsers(Collection<String> users) {
        throw new UnsupportedOperationException("Cannot set users for this set");
    }

    @Override
    public void setGroupIds(Collection<Long> groupIDs) {
        throw new UnsupportedOperationException("Cannot set groups for this set");
    }

    @Override
    public void setProvider(GaiDirectInterfaceWrapper provider) {
        // The provider can still be replaced through this wrapper; a cached delegate then clears
        // its answers.
        delegate.setProvider(provider);
    }

    @Override
    public void addAll(PrincipalSet addSet) {
        throw new UnsupportedOperationException("Cannot include another set in this set");
    }

    @Override
    public boolean hasProvider() {
        return delegate.hasProvider();
    }

    @Override
    public void setGroupIdStrings(Collection<String> groupIds) {
        throw new UnsupportedOperationException("Cannot set groups for this set");
    }
}
