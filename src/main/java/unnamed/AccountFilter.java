package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Implementations may record matched groups on importData while deciding acceptance.
 */
public interface AccountFilter
{
	/**
	 * Validate whether account is valid according to filter rules
	 *
	 * @param importData - import record to populate
	 * @param attributes - active directory attributes associated with user
	 * @return true if the account passes the filter
	 */
	boolean accept(UserImportRecord importData, Map<String, List<String>> attributes);
}
