/*
 * Serializes access to another PrincipalSet by running each forwarded call while holding one
 * ReentrantLock, so calls made through this wrapper from different threads run one at a time. The
 * wrapper keeps no state but the delegate and the lock. Each interface method passes its arguments
 * on unchanged and returns the delegate's result. The lock covers only the delegate call itself;
 * any collection a getter returns is used by the caller after the lock is released.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe wrapper around a {@link PrincipalSet}.
 * Every call except {@link #hasProvider()} is made while holding a lock.
 */
public class SynchronizedGaiCache implements PrincipalSet {

  /**
   * Holds all the data; calls made on this object directly, not through the wrapper, take no lock.
   */
  private PrincipalSet delegate;

  /**
   * Reentrant, so a thread already holding it can take it again. For example, addAll(this) makes
   * the delegate read this wrapper's getters under the same lock without deadlocking.
   */
  private ReentrantLock lock = new ReentrantLock();


  public SynchronizedGaiCache(PrincipalSet delegate) {
    this.delegate = delegate;
  }


  @Override
  public void addGroupIds(Collection<Long> groupIds) {
    // The lock is taken before try so that finally unlocks only a lock actually held. It is
    // released even when the delegate throws.
    lock.lock();
    try {
      delegate.addGroupIds(groupIds);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void addUsers(Collection<String> other) {
    lock.lock();
    try {
      delegate.addUsers(other);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void addAll(PrincipalSet other) {
    lock.lock();
    try {
      delegate.addAll(other);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void clear() {
    lock.lock();
    try {
      delegate.clear();

    } finally {
      lock.unlock();
    }
  }


  @Override
  public Set<Long> getGroupIds() {
    lock.lock();
    try {
      // The return value is computed before finally runs, so the delegate is read while the lock
      // is still held.
      return delegate.getGroupIds();

    } finally {
      lock.unlock();
    }
  }


  @Override
  public List<String> getGroupIdStrings() {
    lock.lock();
    try {
      return delegate.getGroupIdStrings();

    } finally {
      lock.unlock();
    }
  }


  @Override
  public List<String> getUsers() {
    lock.lock();
    try {
      return delegate.getUsers();

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void addGroupId(long groupId) {
    lock.lock();
    try {
      delegate.addGroupId(groupId);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void addGroupIdString(String groupIdString) {
    lock.lock();
    try {
      delegate.addGroupIdString(groupIdString);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void removeGroupId(long groupId) {
    lock.lock();
    try {
      delegate.removeGroupId(groupId);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void removeGroupIdString(String groupIdString) {
    lock.lock();
    try {
      delegate.removeGroupIdString(groupIdString);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public boolean hasProvider() {
    // Reads the delegate without the lock, so it can run at the same time as setProvider.
    return delegate.hasProvider();
  }


  @Override
  public boolean isMember(String user, String groupIdString) {
    lock.lock();
    try {
      return delegate.isMember(user, groupIdString);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void addUser(String accountName) {
    lock.lock();
    try {
      delegate.addUser(accountName);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void removeUser(String accountName) {
    lock.lock();
    try {
      delegate.removeUser(accountName);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setUsers(Collection<String> userIds) {
    lock.lock();
    try {
      delegate.setUsers(userIds);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setGroupIds(Collection<Long> groupIds) {
    lock.lock();
    try {
      delegate.setGroupIds(groupIds);

    } finally {
      lock.unlock();
    }
  }


  /**
   * Swapping the provider under the lock keeps it from changing during a locked isMember call.
   */
  @Override
  public void setProvider(GaiDirectInterfaceWrapper provider) {
    lock.lock();
    try {
      delegate.setProvider(provider);

    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setGroupIdStrings(Collection<String> groupIdStrings) {
    lock.lock();
    try {
      delegate.setGroupIdStrings(groupIdStrings);

    } finally {
      lock.unlock();
    }
  }
}
