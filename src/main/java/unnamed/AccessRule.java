package unnamed;

import java.util.Date;
import java.util.Set;

public interface AccessRule {
	/**
	 * The limit is read on its own through getLimit.
	 */
	boolean isEnabled();

	boolean isAllowed(int ruleId);

	boolean matches(Set<String> source, Set<String> proto, Date day, String dst);

	int getLimit();
}
