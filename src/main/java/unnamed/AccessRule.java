/*
 * Declares a rule with four abstract checks, isEnabled, isAllowed, matches and getLimit. Each
 * default method forwards to one of them without changing anything, so an implementation only has
 * to supply those four.
 */
package unnamed;

import java.util.Date;
import java.util.Set;

public interface AccessRule {
	boolean isEnabled();

	boolean isAllowed(int ruleId);

	boolean matches(Set<String> source, Set<String> proto, Date day, String dst);

	int getLimit();

	// The callers name the licence checks in other forms.
	default boolean isValid() { return isEnabled(); }

	default boolean isOverLimit(int userCount) { return isAllowed(userCount); }

	/**
	 * Arguments are passed in position order, so monitored becomes source, excluded becomes proto,
	 * lastNotice becomes day and productTitle becomes dst.
	 */
	default boolean notifyLimit(Set<String> monitored, Set<String> excluded, Date lastNotice, String productTitle) { return matches(monitored, excluded, lastNotice, productTitle); }

	default int getLicensedUsers() { return getLimit(); }

	default int getCount() { return getLimit(); }
}
