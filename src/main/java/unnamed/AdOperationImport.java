/*
 * Turns directory search results into user import records: each result map passed to accept is
 * reduced to account, domain, full name and e-mail, handed to the AccountFilter chosen by
 * configureComparator to assign groups, optionally checked against the block policy set, and
 * passed to the ImportJob. configureComparator must run before the first accept, since it creates
 * the filter and stores the group mappings that policy resolution and describe read. One
 * UserImportRecord is cleared and refilled for every result, and importedCount counts only records
 * that reached the sink.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.logging.logging;

public class AdOperationImport implements ResultConsumer
{
	private static final String LOG_SOURCE = "adOperationImport";
	private final ImportJob sink;
	/**
	 * Set only by configureComparator; accept calls it without a null check.
	 */
	private AccountFilter comparator;
	public final UserImportRecord target;
	private String accountAttribute;
	private String domainAttribute;
	private String emailAttribute;
	private String fullnameAttribute;
	private boolean addToUngrouped;
	private int importedCount;
	public boolean resolvePolicyNames;
	private Map<String, String> groupIdMapping;
	private Map<String, String> subGroupMapping;
	private Set<String> blockedGroups;
	
	public AdOperationImport(ImportJob sink)
	{
		this.sink=sink;
		target = new UserImportRecord();
		this.accountAttribute=adManager.getInstance().accountGet();
		this.domainAttribute=adManager.getInstance().domainNameGet();
		this.emailAttribute=adManager.getInstance().emailGet();
		this.fullnameAttribute = adManager.getInstance().fullnameGet();
		this.addToUngrouped = false;
		this.resolvePolicyNames = false;
		this.importedCount = 0;
		this.groupIdMapping = null;
		this.subGroupMapping = null;
		// Block policy names are loaded once here and matched against each backslash-separated
		// part of a user's group path in accept.
		blockedGroups = PolicyManager.getInstance().getPoliciesSet("BLOCK");
	}
	
	public void configureComparator(adConfigurationData adConfig, Map<String, String> groupIdMapping, Map<String, String> subGroupMapping, Map<String, Map<String, String>> mappings)
	{
		String methodName = "importComparatorSet";
		
		// Lowercased so the grouping setting matches case-insensitively, e.g. "OU" selects the OU
		// comparator.
		String comparatorName = adConfig.groupingStringGet().toLowerCase();
		// Reset so getImportedCount reports only users imported since this configuration.
		importedCount = 0;
		addToUngrouped = adConfig.useUngroupedGet();
		resolvePolicyNames = adConfig.usePolicyNameResolutionGet();
		this.groupIdMapping = groupIdMapping;
		this.subGroupMapping = subGroupMapping;

		//Make sure we have a comparator to get this ball rolling.
		if ( comparatorName.equals("department") )
		{
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Department comparator ("+comparatorName+")");
			}
			this.comparator=new DepartmentImportComparator(adConfig.useGroupsGet());
		}
		else if ( comparatorName.equals("company") )
		{
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Company comparator ("+comparatorName+")");
			}
			this.comparator=new CompanyAccountFilter(adConfig.useGroupsGet());
		}
		else if ( comparatorName.equals("permission group") )
		{
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Permission Group comparator ("+comparatorName+")");
			}
			this.comparator= new PermissionGroupImportComparator(adConfig.useGroupsGet(), this.groupIdMapping, this.subGroupMapping);
		}
		else if ( comparatorName.equals("ou") )
		{
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "OU comparator ("+comparatorName+")");
			}
			this.comparator = new OuImportComparator(adConfig.useGroupsGet());
		}
		else if ( comparatorName.equals("fields") || comparatorName.equals("manager") )
		{
			final Predicate<String> groupFilter;
			final String gf = adConfig.subgroupFilterGet();
			// A non-empty subgroup filter passes a value that contains it case-insensitively, e.g.
			// filter "sales" passes "North Sales"; a null or empty filter passes every value.
			if(gf != null && !gf.isEmpty())
			{
				final String lowerCaseGF = gf.toLowerCase();
				groupFilter = g -> g.toLowerCase().contains(lowerCaseGF);
			}
			else
				groupFilter = g -> true;
			
			if ( logging.getInstance().pmedReady() )
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Fields comparator " + adConfig.useGroupsGet() + "with filter: " + gf);
			
			this.comparator = new FieldsImportComparator(adConfig.useGroupsGet(), mappings, groupFilter);
		}
		else
		{
			//Any other grouping puts every user into the ungrouped IDs.
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Ungrouped IDs comparator ("+comparatorName+")");
			}
			this.comparator = new UngroupedIdsImportComparator(adConfig.useGroupsGet());
		}

		if ( logging.getInstance().pmedReady() )
		{
			// describe reads both mapping sizes, so the mappings must be non-null whenever medium
			// logging is enabled.
			logging.getInstance().pmed(LOG_SOURCE, methodName, this.describe(adConfig.aliasGet()));
		}
	}
	
	@Override
	public void accept(Map<String, List<String>> registry)
	{
		String methodName = "add";
		// The same record is reused for each result, so groups and fields from the previous user
		// are dropped first.
		target.clear();
		String accountName = null;
		String domainName = null;
		String fullName = null;
		String email = null;
		if ( logging.getInstance().pmedReady() )
		{
			logging.getInstance().pmed(LOG_SOURCE, methodName, "Importing ("+registry.toString()+")");
		}
		
		List<String> accountNames = registry.get(accountAttribute);
		List<String> domainNames = registry.get(domainAttribute);
		List<String> fullnameArr = registry.get(fullnameAttribute);
		List<String> emails = registry.get(emailAttribute);
		List<String> gids = registry.get("memberOf");
		List<String> pids = registry.get("primaryGroupID");
		
		//Extract the data we want
		accountName = accountNames == null ? "" : accountNames.get(0);
		// Only the first value of each attribute is used; a missing attribute gives an empty
		// account or domain, full name "-" or null e-mail. The domain is uppercased and an escaped
		// comma is restored, so "Last\, First" becomes "Last, First".
		domainName = domainNames == null ? "" : domainNames.get(0).toUpperCase();
		fullName = fullnameArr == null ? "-" : fullnameArr.get(0).replace("\\,", ",");
		email = emails == null ? null : emails.get(0);
		
		// The registry's own memberOf list is created if absent and extended with the
		// primaryGroupID values, so the filter and policy resolution below see the primary group
		// among the memberships; the caller's map is changed.
		if(gids == null)
		{
			gids = new ArrayList<>();
			registry.put("memberOf", gids);
		}
		
		if(pids != null)
			gids.addAll(pids);
		
		// The filter's boolean result is ignored; selection is judged only by whether target ends
		// up with a parent.
		comparator.accept(target, registry);
		
		//If the user is not added, and we are using an ungrouped IDs collector,
		//we should add the user to the ungrouped IDs group.
		if ( target.getParent1() == null && addToUngrouped == true )
		{
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(LOG_SOURCE, methodName, "Unselected user("+accountName+") added to ungrouped IDs");
			}
			// With addToUngrouped set, this also catches users a filter rejected by clearing the
			// parent, such as those missing a required field.
			target.setParent1( GaiDirectory.getAdminName() );
		}
		
		if ( target.getParent1() != null )
		{
			if ( logging.getInstance().pminReady() )
			{
				logging.getInstance().pmin(LOG_SOURCE, methodName, "Account name("+accountName+"), domain("+domainName+"), fullname("+fullName+")");
			}
			String mName = accountName;
			if ( cfsCfgMaster.usesProxyAuth() )
				mName = domainName+"\\"+accountName ;
			
			target.setId(cfsCfgMaster.normalizeIdWithDefaults(mName));
			target.setFullname(fullName);
			target.setEmail(email);
			
			//if the override configuration block policy is not enabled in the
			//AD configuration, then this should never do anything.
			if ( resolvePolicyNames == true )
			{
				String temp = null;
				String[] parts = null;
				for(String group : gids)
				{
					// Each membership id is translated through groupIdMapping to a key and then
					// through subGroupMapping to a group path; an id with no entry in
					// groupIdMapping is used as the path itself, while a key missing from
					// subGroupMapping skips the membership.
					temp = groupIdMapping.get(group);
					if ( temp != null )
						group = subGroupMapping.get(temp);
				
					if ( group == null )
						continue;

					//Here we should check and see if the group they belong to is 
					//part of the a poicy ID set. if so, set the value here
					parts = group.split("\\\\");
					// Parts are checked from the deepest level up, so for path "Sales\East" with
					// both blocked, "East" is chosen; a later membership with a blocked part
					// overwrites an earlier choice.
					for ( int count=parts.length-1; count >= 0; count-- )
					{
						if ( this.blockedGroups.contains(parts[count]) )
						{
							target.setBlockPolicy(parts[count]);
							break;
						}
					}
				}
			}
			sink.importObject(target);
			++importedCount;
		}
	}
	
	public final String describe(String alias)
	{
		String methodName = "toString";
		StringBuilder buff = new StringBuilder();
		buff.append("Active Directory Operation (").append(alias).append(":\n");
		buff.append("--------------------------------------------------\n");
		buff.append("accountAttributeName (").append(accountAttribute).append(")\n");
		buff.append("domainAttributeName (").append(domainAttribute).append(")\n");
		buff.append("emailAttributeName (").append(emailAttribute).append(")\n");
		buff.append("fullnameAttributeName (").append(fullnameAttribute).append(")\n");
		buff.append("resolvePolicyNames (").append(resolvePolicyNames).append(")\n");
		buff.append("addToUngrouped (").append(addToUngrouped).append(")\n");
		// Throws if either mapping is still null, as it is before configureComparator sets them.
		buff.append("Group ID Mapping size (").append(groupIdMapping.size()).append("):\n");
		for(Map.Entry<String, String> entry : groupIdMapping.entrySet())
			buff.append("\t").append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
		buff.append("Sub Group Mapping size (").append(subGroupMapping.size()).append("):\n");
		for(Map.Entry<String, String> entry : subGroupMapping.entrySet())
			buff.append("\t").append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
		
		return(buff.toString());
	}
	
	public final int getImportedCount()
	{
		return importedCount;
	}
}
