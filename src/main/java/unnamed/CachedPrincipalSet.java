/*
 * Wraps another principal set and remembers each isMember answer in a Guava loading cache. A query
 * without a group is cached under the user name alone; a query with a group is cached under the
 * group name, a separator and the user name, and the loader splits that key apart again before
 * asking the wrapped set. Every method that changes the groups, users or provider passes the
 * change on first and then drops cached answers, so the next query asks again. Reads pass straight
 * through.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Guava cache serves to cache group requests for a set
 *
 */
public class CachedPrincipalSet implements PrincipalSet {

    /**
     * The wrapped set; it does all storage and the actual membership checks.
     */
    private PrincipalSet delegate;

    /**
     * Maps a bare user name or a composed group-and-user key to the last membership answer.
     */
    private LoadingCache<String, Boolean> cache;

    public CachedPrincipalSet(PrincipalSet delegate) {
        this.delegate = delegate;

        CacheLoader<String, Boolean> cacheLoader = new CacheLoader<String, Boolean>() {
            @Override
            public Boolean load(String user) {
                Boolean result;

                // Only composed keys contain the separator; token 2 goes in as the user and token
                // 1 as the group name.
                if (user.contains(StringUtils.startOfText)) {
                    result = CachedPrincipalSet.this.delegate.isMember(
                            StringUtils.getTokenAt(user, StringUtils.startOfText, 2),
                            StringUtils.getTokenAt(user, StringUtils.startOfText, 1)
                    );
                } else {
                    // Without a group the question is passed on with a null group name.
                    result = CachedPrincipalSet.this.delegate.isMember(user, null);
                }

                return result;
            }
        };

        //cache currently has no max size or time based clearing
        cache = CacheBuilder.newBuilder().build(cacheLoader);
    }

    @Override
    public void addGroupIds(Collection<Long> groupIds) {
        delegate.addGroupIds(groupIds);
        // Any new group can change the answer for every user, so all entries are dropped.
        cache.invalidateAll();
    }

    @Override
    public void addUsers(Collection<String> users) {
        delegate.addUsers(users);
        cache.invalidateAll(users);
    }

    @Override
    public void clear() {
        delegate.clear();
        cache.invalidateAll();
    }

    @Override
    public Set<Long> getGroupIds() {
        return delegate.getGroupIds();
    }

    @Override
    public List<String> getGroupIdStrings() {
        return delegate.getGroupIdStrings();
    }

    @Override
    public List<String> getUsers() {
        return delegate.getUsers();
    }

    @Override
    public void addGroupId(long groupId) {
        delegate.addGroupId(groupId);
        cache.invalidateAll();
    }

    @Override
    public void addGroupIdString(String groupId) {
        delegate.addGroupIdString(groupId);
        cache.invalidateAll();
    }

    @Override
    public void removeGroupId(long groupId) {
        delegate.removeGroupId(groupId);
        cache.invalidateAll();
    }

    @Override
    public void removeGroupIdString(String groupId) {
        delegate.removeGroupIdString(groupId);
        cache.invalidateAll();
    }

    @Override
    public boolean isMember(String user, String groupName) {
        boolean result;

        if (groupName == null || groupName.isEmpty()) {
            // An empty group name is treated like none, so both share the entry keyed by the bare
            // user name.
            result = cache.getUnchecked(user);
        } else {
            //user argument is a composition of group/user to look up
            String userArgument = groupName + StringUtils.startOfText + user;
            // With group "admins", the key is "admins", then the separator, then the user name;
            // the loader undoes this join on a miss.
            result = cache.getUnchecked(userArgument);
        }

        return result;
    }

    @Override
    public void addUser(String userName) {
        delegate.addUser(userName);
        cache.invalidate(userName);
    }

    @Override
    public void removeUser(String userName) {
        delegate.removeUser(userName);
        cache.invalidateAll();
    }

    @Override
    public void setUsers(Collection<String> users) {
        delegate.setUsers(users);
        cache.invalidateAll();
    }

    @Override
    public void setGroupIds(Collection<Long> groupIds) {
        delegate.setGroupIds(groupIds);
        cache.invalidateAll();
    }

    @Override
    public void setProvider(GaiDirectInterfaceWrapper provider) {
        delegate.setProvider(provider);
        // A new provider can answer differently for every key, so the whole cache is cleared.
        cache.invalidateAll();
    }

    @Override
    public void addAll(PrincipalSet addSet) {
        delegate.addAll(addSet);
        cache.invalidateAll();
    }

    @Override
    public boolean hasProvider() {
        return delegate.hasProvider();
    }

    @Override
    public void setGroupIdStrings(Collection<String> groupIds) {
        delegate.setGroupIdStrings(groupIds);
        cache.invalidateAll();
    }

}
