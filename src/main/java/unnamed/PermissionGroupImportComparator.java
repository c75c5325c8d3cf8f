package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import wc.utils.ad.adManager;
import wc.utils.logging.logging;

/**
 * Picks a user's permission group, first from the primary group and then from memberOf.
 */
public class PermissionGroupImportComparator implements AccountFilter
{
	private static final String LOG_SOURCE = "adImportComparatorPermissionGroup";
	private final String attributeName="department";
	private boolean useAllGroups=false;
	private List<String> groupList;
	private List<String> groupNames;
	private Map<String, String> canonicalGroupNames;
	private Map<String, String> sidToGroup;
	/**
	 * These are the groups that we are looking for
	 * when importing objects we want to map the specific 
	 * domain-group name space.
	 * @param groups
	 */
	public PermissionGroupImportComparator(List<String> groups, Map<String, String> sidMapping, Map<String, String> canonicalMapping)
	{
		String methodName = "adImportComparatorPermissionGroup";
		this.groupList = groups;
		Set<String> temp=new HashSet<>();
		for ( String s : groupList )
		{
			// Splits on a single backslash, so "CORP\Sales" puts both "CORP" and "Sales" into
			// groupNames.
			String[] pieces=s.split("\\\\");
			temp.addAll(Arrays.asList(pieces));
		}
		this.groupNames=new ArrayList<>(temp);
		this.useAllGroups=adManager.useAllGroups(this.groupNames);
		this.sidToGroup=sidMapping;
		this.canonicalGroupNames = canonicalMapping;

		if ( logging.getInstance().pminReady() )
		{
			StringBuilder sb = new StringBuilder();
			for ( String s : groups )
			{
				sb.append(s).append("\r\n");
			}
			logging.getInstance().pmin(LOG_SOURCE, "adImportComparatorPermissionGroup", "Use Groups: \r\n"+sb.toString());
		}
	}
	
	/**
	 * Find the selected permission group of the user, first by the
	 * primary group and then by membership, and add its parts as groups.
	 */
	@Override
	public final boolean accept(UserImportRecord userRecord, Map<String, List<String>> registry)
	{
		java.lang.String methodName = "check";
		List<String> values=null;
		boolean found=false;
		TreeSet<String> groups = new TreeSet<String>();
		String temp=null;
		String[] pieces=null;
		int count=0;
		values=registry.get("primaryGroupID");
		// Expects primaryGroupID in the record. Each id maps to a SID and then to a canonical
		// name. An id with no SID mapping is compared as it is.
		for ( String t : values )
		{
			temp=sidToGroup.get(t);
			if ( temp != null )
			{
				// A SID with no canonical name makes t null, and the value is skipped.
				t=this.canonicalGroupNames.get(temp);
			}
			if ( t == null )
			{
				continue;
			}
			if ( this.useAllGroups || this.groupList.contains(t) )
			{
				if ( logging.getInstance().pdebugReady() )
				{
					logging.getInstance().pdebug(LOG_SOURCE, methodName, "Added primary group ("+t+")");
				}
				groups.add(t);
				found=true;
			}
		}
		// memberOf is consulted only when no primary group matched.
		if ( !found )
		{
			values=registry.get("memberOf");
			for ( String t : values )
			{
				temp=sidToGroup.get(t);
				if ( !this.useAllGroups && !this.groupNames.contains(temp) )
				{
					//get next one if we are not checking for all groups or 
					//if we are not in the group list.
					if ( logging.getInstance().pdebugReady() )
					{
						logging.getInstance().pdebug(LOG_SOURCE, methodName, t+" not found in "+this.groupNames);
					}
					continue;
				}
				for ( String s : this.groupList )
				{
					//The first part of the or is for local groups.
					
					if ( s.equals(temp) || s.endsWith("\\"+temp) )
					{
						groups.add(s);
						break;
					}
				}
			}
		}
		
		//We are getting the top group so we can start creating it.
		if ( !groups.isEmpty() )
		{
			// TreeSet order, so with several matches the alphabetically first path wins.
			pieces=groups.first().split("\\\\");
			// Parts are added last to first: "CORP\Sales" adds "Sales", then "CORP".
			for ( count=(pieces.length-1); count >= 0; count-- )
			{
				userRecord.addGroup(pieces[count]);
				found=true;
			}
		}
		
		return(found);
	}
}
