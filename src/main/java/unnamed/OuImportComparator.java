package unnamed;

import java.util.List;
import java.util.Map;

import wc.utils.ad.adManager;
import wc.utils.logging.logging;

/**
 * Groups a user by the OU components of modDistinguishedName. Without that attribute the record is
 * rejected.
 */
public class OuImportComparator implements AccountFilter
{
	private static final String LOG_SOURCE = "adImportComparatorOu";
	private final String attributeName="department";
	private boolean useAllGroups=false;
	private List<String> groups;
	/**
	 * These are the groups that we are looking for
	 * when importing objects we want to map the specific 
	 * domain-group name space.
	 * @param groups
	 */
	public OuImportComparator(List<String> groups)
	{
		this.groups = groups;
		this.useAllGroups=adManager.useAllGroups(this.groups);
	}
	
	/**
	 * Check and see if the ou is in the list and if so, add it 
	 * as a group, but we want to remove it from an ad group.
	 */
	@Override
	public final boolean accept(UserImportRecord userRecord, Map<String, List<String>> registry)
	{
		String methodName = "check";
		List<String> values=null;
		boolean found=false;
		
		values=registry.get("modDistinguishedName");
		if ( values != null )
		{
			String tStr=null;
			String[] pieces=null;
			String temp=null;
			int count=0;
			
			tStr=values.get(0);
			if ( tStr.endsWith("\"") && tStr.startsWith("\"") )
			{
				tStr=tStr.substring(1,tStr.length()-1);
			}
			
			// Escaped commas are dropped rather than split on, so "OU=Sales\, East" gives the
			// group "Sales East".
			tStr=tStr.replace("\\,", "");
			pieces=tStr.split(",");
			// OUs are added in the order they appear in the name.
			for (count=0; count < pieces.length; count++ )
			{
				temp=StringUtils.getTokenAt(pieces[count], "=", 1);
				if ( temp != null )
				{
					if ( temp.toLowerCase().equals("ou") )
					{
						temp=StringUtils.getTokenAt(pieces[count], "=", 2);
						if ( temp != null )
						{
							userRecord.addGroup(temp);
						}
					}
				}
			}
			
			//It should not be a member of multiple OUs, so this should only be 
			//set once anyway.
			if ( userRecord.getParent1() != null )
			{
				if ( !this.useAllGroups )
				{
					// The full path must be one of the configured groups unless all groups are in
					// use.
					if ( this.groups.contains(userRecord.toPath())==false )
					{
						if ( logging.getInstance().pmedReady() )
						{
							logging.getInstance().pmed(LOG_SOURCE, methodName, "Did not find "+"("+userRecord.toPath()+")");
						}
						// On a full-path miss the record is cut back, and its first parent alone
						// is then checked against the list.
						userRecord.clearParents();
						
						if ( this.groups.contains(userRecord.getParent1()) )
						{
							if ( logging.getInstance().pmedReady() )
							{
								logging.getInstance().pmed(LOG_SOURCE, methodName, "Found("+userRecord.getParent1()+"), cleared parents ("+userRecord.toString()+")");
							}
							found=true;
						}
						else
						{
							if ( logging.getInstance().pmedReady() )
							{
								logging.getInstance().pmed(LOG_SOURCE, methodName, "Did not find ("+userRecord.getParent1()+")");
							}
							userRecord.setParent1(null);
						}
					}
					else
					{
						found=true;
					}
				}
				else
				{
					found=true;
				}
			}
		}
		
		return(found);
	}
}
