package unnamed;

import java.util.List;
import java.util.Map;

import wc.utils.ad.adManager;

/**
 * Groups a user by the department attribute. Without that attribute the record is rejected.
 */
public class DepartmentImportComparator implements AccountFilter
{
	private static final String LOG_SOURCE = "adImportComparatorDepartment";
	private final String attributeName="department";
	private boolean useAllGroups=false;
	private List<String> groups;
	/**
	 * These are the groups that we are looking for
	 * when importing objects we want to map the specific 
	 * domain-group name space.
	 * @param groups
	 */
	public DepartmentImportComparator(List<String> groups)
	{
		String methodName = "adImportComparatorDepartment";
		this.groups = groups;
		this.useAllGroups=adManager.useAllGroups(this.groups);
	}
	
	/**
	 * Confirm that a user is in a group and add 
	 * the group to the abstract Group Entry 
	 */
	@Override
	public final boolean accept(UserImportRecord userRecord, Map<String, List<String>> registry)
	{
		String methodName = "check";
		List<String> values=null;
		boolean found=false;
		
		values=registry.get(attributeName);
		if ( values != null )
		{
			// Every matching department value is added, so a user with several departments gets
			// several groups.
			for ( String s : values )
			{
				if ( this.useAllGroups == false )
				{
					//this is the group that we are specifically getting
					if ( this.groups.contains(s) == false )
					{
						continue;
					}
				}
				userRecord.addGroup(s);
				found=true;
			}
		}
		return(found);
	}
}
