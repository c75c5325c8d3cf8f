/*
 * Places every user under the group named by GaiDirectory.getAdminName(), read once at
 * construction; the groups list passed in is not used, and accept always reports a match.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public class UngroupedIdsImportComparator implements AccountFilter
{
	private static final String LOG_SOURCE = "adImportComparatorUngroupedIds";
	private String ungroupedId;
	public UngroupedIdsImportComparator(List<String> groups)
	{
		String methodName = "adImportComparatorUngroupedIds";
		this.ungroupedId=GaiDirectory.getAdminName();
	}
	
	/**
	 * Every user is placed under the ungrouped IDs group.
	 */
	@Override
	public final boolean accept(UserImportRecord userRecord, Map<String, List<String>> registry)
	{
		String methodName = "check";
		userRecord.setParent1(this.ungroupedId);
		return(true);
	}
}
