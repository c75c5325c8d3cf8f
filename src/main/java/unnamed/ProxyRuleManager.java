package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import wc.proxy.authentication.NegotiateSettings;

/**
 * Rules are kept in a TreeSet, so their order comes from ProxyRule's own ordering. The set is
 * loaded from the store on first use, and every change writes the whole set back while the write
 * lock is held.
 */
public class ProxyRuleManager implements ProxyTargetRegistry {

	// Private state
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final NegotiateConfigStore store;
	private final TreeSet<ProxyRule> rules = new TreeSet<ProxyRule>((a, b) -> {
		int c = a.compareTo(b);
		return c != 0 ? c : Integer.compare(a.getSlot(), b.getSlot());
	});
	private final NegotiateSettings negotiateSettings = new NegotiateSettings();

  // Status
	private volatile boolean loaded = false;
	/**
	 * One past the highest slot seen so far. Each new rule takes its slot from this value.
	 */
	private volatile int nextId = 0;

	/**
	 * Creates an instance with the specified back-end.
	 */
	public ProxyRuleManager(final NegotiateConfigStore store) {
		this.store = store;
	}

  /**
   * Helper method that copies the values from the updated to the
   * existing configuration instance.
   */
  private void copySettings(final NegotiateSettings update) {
    // Values are copied field by field into the instance this manager keeps, so any reference
    // handed out by getNegotiateSettings sees the update.
    negotiateSettings.setAccount(update.getAccount());
    negotiateSettings.setDomain(update.getDomain());
    negotiateSettings.setEnabled(update.isEnabled());
    negotiateSettings.setPassword(update.getPassword());
    negotiateSettings.setPort(update.getPort());
    negotiateSettings.setServer(update.getServer());
  }

	/**
	 * Lazy initializer to load initial state.
	 */
	private void load() {
		// The loaded flag is volatile and is tested outside the lock by callers. It is tested
		// again under the write lock, so concurrent first calls load only once.
		ReentrantReadWriteLock _lock = lock;
		_lock.writeLock().lock();
		try {
			if (!loaded) {
				rules.addAll(store.getProxyTargets());

        // Next id follows the highest loaded slot
				for(ProxyRule rule : rules) {
					// Example: loaded slots 0, 3 and 7 give nextId 8.
					if (rule.getSlot() >= nextId) {
						nextId = rule.getSlot() + 1;
					}
				}

        // Next we load the settings for the Negotiate rules
        copySettings(store.getNegotiateSettings());

        // Finished loading state
        loaded = true;
			}
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Retrieves all the targets.
	 *
	 * @return A list containing all the rules in the dataset.
	 */
	@Override
	public List<ProxyRule> getAllTargets() {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		List<ProxyRule> ret = new ArrayList<>();
		_lock.readLock().lock();
		try {
			ret.addAll(rules);
		} finally {
			_lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Adds a rule.
	 *
	 * @param rule A {@link ProxyRule} instance.
	 */
	@Override
	public void addTarget(final ProxyRule rule) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		_lock.writeLock().lock();
		try {
			// The new rule takes the next slot. Every non-default rule whose priority is at or
			// above the new one moves up by one to make room. Example: priorities 1, 2, 3 plus a
			// new rule at 2 become 1, 3, 4 and the new rule holds 2. DefaultIpSpec rules keep
			// their priority.
			rule.setSlot(nextId++);
			for(ProxyRule other : rules) {
				if (other.getProxy() instanceof DefaultIpSpec)
					continue;
				if (other.getPriority() >= rule.getPriority())
					other.setPriority(other.getPriority() + 1);
			}
			rules.add(rule);
			store.setProxyTargets(rules);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	@Override
	public void setPriorityMap(Map<Integer, Integer> priorities) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		_lock.writeLock().lock();
		try {
			// Priorities are changed on a copy, then the set is cleared and refilled, so the
			// TreeSet sorts by the new values.
			List<ProxyRule> copy = new ArrayList<>();
			copy.addAll(rules);
			for(ProxyRule rule : copy) {
				// Slots that are missing from the map keep their current priority.
				Integer priority = priorities.get(rule.getSlot());
				if (priority != null)
					rule.setPriority(priority);
			}
			rules.clear();
			rules.addAll(copy);
			store.setProxyTargets(rules);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Removes the given rule.
	 *
	 * @param rule A {@link ProxyRule} instance.
	 */
	@Override
	public void removeTarget(final ProxyRule rule) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		_lock.writeLock().lock();
		try {
			for(Iterator<ProxyRule> it = rules.iterator(); it.hasNext(); ) {
				ProxyRule other = it.next();
				// The match is by slot, not by equality. Rules ranked after the removed one drop
				// by one to close the gap. Example: removing priority 2 from 1, 2, 3 leaves 1, 2.
				if (other.getSlot() == rule.getSlot())
					it.remove();
				else if (other.getPriority() > rule.getPriority())
					other.setPriority(other.getPriority() - 1);
			}
			store.setProxyTargets(rules);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Updates the given rule.
	 *
	 * @param rule A {@link ProxyRule} instance.
	 */
	@Override
	public void updateTarget(final ProxyRule rule) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		_lock.writeLock().lock();
		try {
			for(Iterator<ProxyRule> it = rules.iterator(); it.hasNext(); ) {
				ProxyRule other = it.next();
				// Any rule with the same slot is replaced. If none exists, the rule is simply
				// added, and it gets no new slot and no priority shift.
				if (other.getSlot() == rule.getSlot())
					it.remove();
			}
			rules.add(rule);

			// Persist state
			store.setProxyTargets(rules);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the rule for which the given address is a member, searching
	 * the rule set in descending order.
	 *
	 * @param address An address, either IPv4 or IPv6.
	 * @return A {@link ProxyRule} object if one exists.
	 */
	@Override
	public ProxyRule getTargetByAddress(final InetAddress address) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;

		// Inspect all IpSpec objects and return first hit
		_lock.readLock().lock();
		try {
			// The search runs from the end of the set's order. The first rule that matches wins,
			// and null means no rule matched.
			for (ProxyRule rule : rules.descendingSet())
				if (rule.getProxy().matchesAddress(address))
					return rule;
		} finally {
			_lock.readLock().unlock();
		}

		// Not found
		return null;
	}

	/**
	 * Returns the rule with the given slot.
	 *
	 * @param target A slot value.
	 * @return A {@link ProxyRule} object if one exists.
	 */
	@Override
	public ProxyRule getTargetById(int target) {
		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;

		// Inspect all rules and return first hit
		_lock.readLock().lock();
		try {
			for (ProxyRule rule : rules)
				if (rule.getSlot() == target)
					return rule;
		} finally {
			_lock.readLock().unlock();
		}

		// Not found
		return null;
	}

	/**
	 * Retrieves all rules that match the given address.
	 *
	 * @param address The address to find.
	 * @param includeDefault Whether to include the default rule.
	 * @return A list of matching rules.
	 */
	@Override
	public List<ProxyRule> findTargetsByAddress(final InetAddress address,
		boolean includeDefault) {

		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		List<ProxyRule> ret = new ArrayList<>();

		// Inspect all IpSpec objects in the set.
		_lock.readLock().lock();
		try {
			for (ProxyRule cand : rules) {
				if (!includeDefault && cand.getProxy() instanceof DefaultIpSpec) {
					continue;
				}
				if (cand.getProxy().matchesAddress(address))
					ret.add(cand);
			}
		} finally {
			_lock.readLock().unlock();
		}

		// Return the result set
		return ret;
	}

	/**
	 * Retrieves all rules whose {@link IpSpec} matches the given range. If
	 * the target value (parameter) is not -1, the rule with that slot is
	 * excluded from the results.
	 *
	 * @param range An IP Range to find.
	 * @param includeDefault Whether to include the default rule.
	 * @param target A slot value to exclude, or -1.
	 * @return A list of matching rules.
	 */
	@Override
	public List<ProxyRule> searchTargets(IpSpec range, boolean includeDefault,
		int target) {

		if (!loaded)
			load();

		ReentrantReadWriteLock _lock = lock;
		List<ProxyRule> ret = new ArrayList<>();

		// Inspect all IpSpec objects in the set.
		_lock.readLock().lock();
		try {
			for (ProxyRule cand : rules) {
				// -1 means no slot is excluded.
				if (target != -1 && cand.getSlot() == target)
					continue;
				if (!includeDefault && cand.getProxy() instanceof DefaultIpSpec) {
					continue;
				}
				if (AbstractIpSpec.contains(cand.getProxy(), range))
					ret.add(cand);
			}
		} finally {
			_lock.readLock().unlock();
		}

		// Return the result set
		return ret;
	}

  /**
   * Returns an instance of {@link NegotiateSettings}.
   */
  @Override
  public NegotiateSettings getNegotiateSettings() {
    if (!loaded) load();
    // This returns the held instance itself, not a copy.
    return negotiateSettings;
  }

  /**
   * Sets the {@link NegotiateSettings} instance; persists immediately.
   */
  @Override
  public void setNegotiateSettings(final NegotiateSettings updated) {
    // The update is copied into the held instance before the store is written.
    copySettings(updated);
    ReentrantReadWriteLock _lock = lock;
    _lock.writeLock().lock();
    try {
      store.setNegotiateSettings(negotiateSettings);
    } finally {
      _lock.writeLock().unlock();
    }
  }

}
