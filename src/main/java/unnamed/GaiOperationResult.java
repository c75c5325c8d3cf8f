/*
 * Collects the outcome of an operation on users and groups: the entries it affected, the entries
 * that failed grouped by source serial, an optional error, and free-form data. Results from
 * several steps are combined with merge, and changeToFatalError moves an affected entry into the
 * failures. Success means no error and no failures, whatever the affected list holds.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import wc.utils.logging.logging;

public class GaiOperationResult {
	private static final String TAG = "GAIOperationResult";

	/**
	 * Keyed by source serial; each list keeps insertion order and duplicates.
	 */
	private Map<String, Collection<GaiUser>> failures = new HashMap<>();
	private Collection<GaiUser> affected = new ArrayList<>();
	public Map<String, Object> data = new HashMap<>();
	private Throwable error;

	public GaiOperationResult() {
	}

	public GaiOperationResult(Throwable error) {
		this();
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * For serials that are new here, the failure lists from other are copied, so later changes to
	 * this result do not reach other's lists. For serials already present, other's entries are
	 * appended. Data keys in other overwrite matching keys here.
	 */
	public void merge(GaiOperationResult other, boolean mergeAffected) {
		for (Map.Entry<String, Collection<GaiUser>> fail : other.failures.entrySet()) {
			Collection<GaiUser> failed = this.failures.get(fail.getKey());
			if (null == failed) {
				this.failures.put(fail.getKey(), new ArrayList<>(fail.getValue()));
			} else {
				failed.addAll(fail.getValue());
			}
		}
		if (mergeAffected) {
			this.affected.addAll(other.affected);
		}
		this.data.putAll(other.data);
	}

	public Collection<GaiUser> getAffected() {
		// Returns a snapshot, so later additions do not show through and callers cannot change the
		// list.
		return Collections.unmodifiableCollection(new ArrayList<>(affected));
	}

	public int getAffectedCount() {
		return affected.size();
	}

	/**
	 * Counts affected entries that are users, leaving groups out.
	 */
	public int countNonFatal() {
		int count = 0;
		for (GaiUser gai : affected) {
			if (!gai.isGroup()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Returns the live map, so changes made by the caller alter this result.
	 */
	public Map<String, Collection<GaiUser>> getFailures() {
		return failures;
	}

	/**
	 * Throws NoSuchElementException unless exactly one serial has failures.
	 */
	public String getSingleKey() {
		if (failures.size() != 1) {
			throw new NoSuchElementException();
		}
		return failures.keySet().iterator().next();
	}

	/**
	 * HashMap order is unspecified, so when several serials exist, which one comes back is
	 * arbitrary.
	 */
	public String getFirstKey() {
		if (failures.isEmpty()) {
			throw new NoSuchElementException();
		}
		return failures.keySet().iterator().next();
	}

	/**
	 * Matches a Long against uids and a String against names. Any other type, or no match, gives
	 * null.
	 */
	public String findKeyFor(Object uid) {
		for (Map.Entry<String, Collection<GaiUser>> fail : failures.entrySet()) {
			for (GaiUser g : fail.getValue()) {
				if (uid instanceof Long && ((Long) uid).longValue() == g.getUid()) {
					return fail.getKey();
				} else if (uid instanceof String && ((String)uid).equals(g.getName())) {
					return fail.getKey();
				}
			}
		}
		return null;
	}

	public GaiUser findUserByName(String name) {
		for (GaiUser gai : affected) {
			if (!gai.isGroup() && name.equals(gai.getName())) {
				return gai;
			}
		}
		return null;
	}

	public GaiUser findGroupByUid(long uid) {
		for (GaiUser gai : affected) {
			if (gai.isGroup() && uid == gai.getUid()) {
				return gai;
			}
		}
		return null;
	}

	public boolean isSuccess() {
		return null == error && failures.isEmpty();
	}

	public int getFailedCount() {
		int count = 0;
		for (Collection<GaiUser> failed : failures.values()) {
			count += failed.size();
		}
		return count;
	}

	public void addAffected(GaiUser gai) {
		affected.add(gai);
	}

	public void addAffectedRecord(GaiRecord gai) {
		affected.add(GaiUser.fromGaiProperties(gai));
	}

	public void addAllAffected(Collection<GaiUser> gai) {
		affected.addAll(gai);
	}

	public void addFailure(String sourceSerial, GaiRecord gai) {
		addFailure(sourceSerial, GaiUser.fromGaiProperties(gai));
	}

	public void addFailure(String sourceSerial, GaiUser gai) {
		Collection<GaiUser> failed = failures.get(sourceSerial);
		if (null == failed) {
			failed = new ArrayList<>();
			failed.add(gai);
			this.failures.put(sourceSerial, failed);
		} else {
			failed.add(gai);
		}
	}

	/**
	 * Unchecked cast: a wrong type surfaces as a ClassCastException where the caller assigns the
	 * result.
	 */
	public <T> T getData(String key) {
		return (T) data.get(key);
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public String toString() {
		return isSuccess() + ": " + getAffectedCount() + " affected, " + getFailedCount() + " failed.";
	}

	/**
	 * Removes every affected entry matching dbGai, groups by uid and users by name. Only if
	 * something was removed does it record dbGai as a failure under sourceSerial and log err;
	 * otherwise nothing changes.
	 */
	public void changeToFatalError(GaiUser dbGai, String sourceSerial, Throwable err) {
		boolean changed = false;
		Iterator<GaiUser> affects = affected.iterator();
		while (affects.hasNext()) {
			GaiUser affect = affects.next();
			if (dbGai.isGroup() && dbGai.getUid() == affect.getUid()) {
				affects.remove();
				changed = true;
			} else if (!dbGai.isGroup() && dbGai.getName().equals(affect.getName())) {
				affects.remove();
				changed = true;
			}
		}
		if (changed) {
			addFailure(sourceSerial, dbGai);
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, "changeToFatalError", err.getMessage());
				logging.getInstance().perrStackTrace(TAG, "changeToFatalError", err);
			}
		}
	}

	/**
	 * Equal when both sides have the same affected and failure counts and every entry here has an
	 * isSameAs partner in the other's matching list; the check runs in one direction only. A
	 * serial missing from other gives a null list, which fails sameAffected.
	 */
	public boolean matches(GaiOperationResult other) {
		if (this == other) {
			return true;
		}
		if (null == other) {
			return false;
		}
		if (this.affected.size() != other.affected.size()) {
			return false;
		}
		if (this.failures.size() != other.failures.size()) {
			return false;
		}
		if (!sameAffected(this.affected, other.affected)) {
			return false;
		}

		for (String serial : failures.keySet()) {
			if (!sameAffected(this.failures.get(serial), other.failures.get(serial))) {
				return false;
			}
		}

		return true;
	}

	private boolean sameAffected(Collection<GaiUser> myAffected, Collection<GaiUser> theirAffected) {
		if (myAffected == theirAffected) {
			return true;
		}
		if (null == myAffected || null == theirAffected) {
			return false;
		}
		for (GaiUser myGai : myAffected) {
			boolean foundSame = false;
			for (GaiUser theirGai : theirAffected) {
				if (myGai.isSameAs(theirGai)) {
					foundSame = true;
					break;
				}
			}
			if (!foundSame) {
				return false;
			}
		}
		return true;
	}
}
