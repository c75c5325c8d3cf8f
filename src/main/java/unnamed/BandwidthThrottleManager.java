package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import wc.proxy.throttle.ThrottlePolicyManager;
import wc.proxy.throttle.throttlePolicy;

/**
 * Policies are ordered by threshold in ascending order. The active policy is held by
 * ThrottlePolicyManager under this group's name, not in this class.
 */
public class BandwidthThrottleManager implements ThrottlePolicyRegistry {

	/**
	 * This class compares two throttle policies based on the threshold (values).
	 */
	private static class ThresholdComparator implements Comparator<throttlePolicy> {

		@Override
		public int compare(throttlePolicy o1, throttlePolicy o2) {
			// Threshold is the only key, so two policies with the same threshold count as the same
			// element of the set.
			return Integer.compare(o1.getThreshold(), o2.getThreshold());
		}

	}

	/**
	 * Component name of this class.
	 */
	private static final String NAME = "BandwidthThrottleComposite";
	
	/**
	 * Read-write lock; used to control access to the policies.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Contains unique policies, sorted by threshold in ascending order.
	 */
	private final Set<throttlePolicy> policies;

	/**
	 * Back-end store for the policies.
	 */
	private final ThrottlePolicyStore store;

	/**
	 * Stores the grouping strategy.
	 */
	private GroupingStrategy strategy;

	/**
	 * Unique group name of this bandwidth cap composite entity.
	 */
	private final String groupName;

	/**
	 * Creates the class instance with the given back-end store and group name.
	 *
	 * @param eventProcessor The {@link ThrottlePolicyStore} backing this instance.
	 */
	public BandwidthThrottleManager(ThrottlePolicyStore eventProcessor, String groupName) {
		store = eventProcessor;
		policies = new TreeSet<>(new ThresholdComparator());
		this.groupName = groupName;

		// Initialize strategy
		this.strategy = new CategoryThrottleGroup();
	}

	/**
	 * Method reloads all cached data from the storage engine.
	 */
	public void reload() {
		// Lock the policies lock and load all throttle policies in the store
		lock.writeLock().lock();
		try {
			policies.clear();
			// The cache is replaced as a whole under the write lock. The strategy is chosen after
			// the lock is released.
			policies.addAll(store.getPolicies());
		} finally {
			lock.writeLock().unlock();
		}

		// Determine the grouping strategy by its stored label
		strategy = chooseStrategy(store.getName());
	}

	/**
	 * Method interprets the label for a grouping strategy to instantiate and return
	 * the correct concrete strategy instance.
	 *
	 * @param name A {@link String} representing the label of the strategy
	 * to instantiate.
	 * @return An instance of the corresponding {@link GroupingStrategy} to
	 * create if available; otherwise, a {@link CategoryThrottleGroup} will
	 * be returned.
	 */
	private GroupingStrategy chooseStrategy(final String name) {
		// Only the label of GroupThrottleGroup, compared without case, selects it. Any other
		// label, including null, gives the default strategy.
		GroupingStrategy def = new GroupThrottleGroup();
		if (def.getLabel().equalsIgnoreCase(name))
			return def;
		return new CategoryThrottleGroup();
	}

	/**
	 * Obtain all policies.
	 */
	@Override
	public List<throttlePolicy> getPolicies() {
		List<throttlePolicy> policies = new ArrayList<>();
		lock.readLock().lock();
		try {
			policies.addAll(this.policies);
		} finally {
			lock.readLock().unlock();
		}
		return policies;
	}

	/**
	 * Fetch a particular policy by threshold (unique).
	 */
	@Override
	public throttlePolicy getPolicyById(Integer id) {
		lock.readLock().lock();
		try {
			for(throttlePolicy p : policies)
				if (p.getThreshold() == id)
					return p;
			return null;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Add a new policy.
	 */
	@Override
	public void addPolicy(throttlePolicy policy) {
		lock.writeLock().lock();
		try {
			// A policy whose threshold already exists is not added, but the set is still persisted
			// and the active policy is still reset.
			policies.add(policy);
			persistPolicies();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes a policy based on the threshold (unique); also reset the
	 * active throttle policy.
	 */
	@Override
	public void removePolicy(throttlePolicy policy) {
		lock.writeLock().lock();
		try {
			policies.remove(policy);
			persistPolicies();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Method persists all state to the storage engine.
	 */
	private void persistPolicies() {
		// Every change to the policies clears the group's active policy. Callers hold the write
		// lock.
		store.setPolicies(policies);

		// Reset when the policies change
		reset();
	}

	/**
	 * Sets the display label/text (persists to the back-end). The label is
	 * stored as the label of the chosen grouping strategy (@see GroupingStrategy)
	 */
	@Override
	public void setLabel(String label) {
		strategy = chooseStrategy(label);
		store.setName(strategy.getLabel());
	}

	/**
	 * Returns the display label to show in the UI (cached result).
	 */
	@Override
	public String getLabel() {
		return strategy.getLabel();
	}

	/**
	 * Method returns the active strategy instance.
	 */
	@Override
	public GroupingStrategy getThrottleState() {
		return strategy;
	}

	/**
	 * Sets the maximum bandwidth cap for the throttling policy.
	 */
	@Override
	public void setPolicyId(Integer id) {
		// The cap must be positive and at least every policy threshold. It must also be at least
		// each policy's total cap count divided by 1024, using integer division. Example: a cap
		// count of 5000 gives 4, so 4 is accepted and 3 is rejected.
		if (id <= 0) {
			throw new IllegalArgumentException("Max bandwidth cannot be " +
				"negative number (" + id + ")");
		}

		// Verify against threshold and policy caps
		for(throttlePolicy policy : getPolicies()) {
			if (policy.getThreshold() > id) {

				// First check against thresholds
				throw new IllegalArgumentException("{ \"threshold\" : " +
					policy.getThreshold() + " }");
			} else if ((policy.getTotalCapCount() / 1024) > id) {

				// Second check against policy caps
				int cap = policy.getTotalCapCount() / 1024;
				// The error messages are JSON objects naming the conflicting values.
				throw new IllegalArgumentException("{ \"cap\" : " + cap + ", " +
					"\"threshold\" : " + policy.getThreshold() + " }");
			}
		}

		// Success
		store.setPolicyId(id);
	}

	/**
	 * Returns the maximum bandwidth cap; 0 if unset or invalid.
	 */
	@Override
	public Integer getPolicyId() {
		return store.getPolicyId();
	}

	/**
	 * Method activates the given throttle policy if its threshold is higher
	 * than that of the active policy. If the policy is set to send
	 * notifications, an event is published.
	 */
	private void applyPolicy(throttlePolicy policy, double current) {
		// Compare by priority (i.e. threshold)
		throttlePolicy active = getActivePolicy();
		// Policies only escalate. A policy whose threshold is not above the active one's is
		// ignored until reset.
		if (active != null && active.getThreshold() >= policy.getThreshold())
			return;

		// Set active
		ThrottlePolicyManager.getInstance().addActivePolicy(groupName, policy);

		// Publish the notification event
		if (policy.isNotification()) {
			ServiceLocator.getAccessPolicy().queueReplyEmail(
				new ReplyEmailEvent(policy, current, groupName));
		}
	}

	/**
	 * Resets the active policy of this group.
	 */
	@Override
	public void reset() {
		ThrottlePolicyManager.getInstance().resetActivePolicy(groupName);
	}

	/**
	 * Method evaluates the given rate against all the policies configured into
	 * this collector and applies the enabled policy with the highest threshold
	 * that the rate reaches.
	 */
	@Override
	public void setRate(double rate) {
		throttlePolicy active = null;
		lock.readLock().lock();
		try {
			// Iteration is ascending, so the last enabled policy the rate reaches wins. Example:
			// thresholds 10, 50, 100 and rate 60 select 50.
			for(throttlePolicy cand : policies) {
				// Ensure the policy is enabled first
				if (!cand.isStatus()) continue;

				// Obtain the active policy
				if (rate >= cand.getThreshold())
					active = cand;
			}
		} finally {
			lock.readLock().unlock();
		}

		// Apply the active policy
		if (active != null) applyPolicy(active, rate);
	}

	@Override
	public throttlePolicy getActivePolicy() {
		return ThrottlePolicyManager.getInstance().getActivePolicy(groupName);
	}

	@Override
	public BandwidthThrottle2 createWindow(int uid, long time) {
		throttlePolicy policy = getActivePolicy();
		// Returns null when the group has no active policy.
		if (policy != null)
			return policy.getThrottleCap(strategy.groupKey(uid, time));
		return null;
	}

	/**
	 * Clears all policies and persists the empty set.
	 */
	@Override
	public void commit() {
		lock.writeLock().lock();
		try {
			policies.clear();
			persistPolicies();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the threshold of the first enabled policy above the active
	 * one; 0 if none.
	 */
	@Override
	public int getWindowCount() {
		// The active policy is read before the lock is taken.
		throttlePolicy active = getActivePolicy();
		lock.readLock().lock();
		try {
			// With ascending order, the first enabled threshold above the active one is the next
			// step up. Example: active 50 with 10, 50, 100, 200 enabled gives 100.
			for(throttlePolicy cand : policies) {
				if (!cand.isStatus()) continue;
				if (active != null && cand.getThreshold() <= active.getThreshold())
					continue;
				return cand.getThreshold();
			}
		} finally {
			lock.readLock().unlock();
		}
		return 0;
	}
}
