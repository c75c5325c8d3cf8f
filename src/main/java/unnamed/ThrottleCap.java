/*
 * Pairs a BandwidthThrottle2, built from the limit and the initial cap, with a set of Long values.
 * appliesTo and getDomains read that set, and removeExempt removes from it. getUid returns the
 * constructor's first argument, while getLimit asks the throttle.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ThrottleCap {
	private static final String TAG = "throttleCap";
	private final int limit;
	private final HashSet<Long> exempt = new HashSet<Long>();
	private BandwidthThrottle2 cap;

	public ThrottleCap(int newLimit, int initialCap, Collection<Long> newExempt) throws IllegalArgumentException {
		this.limit = newLimit;
		// A negative initial cap is rejected before the throttle is built; a null collection for
		// newExempt makes addAll throw.
		if(initialCap < 0) {
			throw new IllegalArgumentException("ERROR: Unable to create throttle cap of ("+initialCap+").");
		}
		this.cap = new BandwidthThrottle2(limit, initialCap, -1);
		this.exempt.addAll(newExempt);
	}
	
	public int getUid() {
		return this.limit;
	}
	
	public int getLimit() {
		return cap.getLimit();
	}
	
	public boolean appliesTo(Long value) {
		// True only when the value is in the set; null is accepted, since a HashSet can hold it.
		return this.exempt.contains(value);
	}
	
	public BandwidthThrottle2 getThrottle() {
		return this.cap;
	}
	
	@Override
	public String toString() {
		return "Cap Limit: "+this.getLimit()+", for "+this.exempt.toString();
	}

	public Collection<Long> getDomains() {
		// Returns a copy, so changes made by the caller do not reach the stored set.
		Set<Long> exemptValues = new HashSet<Long>(exempt.size());
		exemptValues.addAll(exempt);
		return exemptValues;
	}
	
	public void removeExempt(Long value) {
		this.exempt.remove(value);
	}
}
