package unnamed;

import java.util.List;
import java.util.Map;

import wc.utils.ad.adManager;

/**
 * Accepts users whose "company" attribute names an imported group, or any company when all groups
 * are imported.
 */
public class CompanyAccountFilter implements AccountFilter
{
	private static final String COMPARATOR_NAME = "adImportComparatorCompany";

	private final String attributeKey = "company";
	private boolean useAllGroups = false;
	private List<String> groupIds ;

	public CompanyAccountFilter(List<String> groupIds)
	{
		final String methodName = "adImportComparatorCompany";
		this.groupIds = groupIds;
		// Decided once here; later changes to the list affect contains() but not this flag.
		useAllGroups = adManager.useAllGroups(this.groupIds);
	}

	@Override
	public final boolean accept(UserImportRecord importData, Map<String, List<String>> attributes)
	{
		final String methodName = "check";
		boolean isGood = false;
		List<String> companies = attributes.get(attributeKey);
		// A user without a company attribute is rejected.
		if (companies != null) {
			for (String c : companies) {
				// add in which ever group matches
				// this covers the case where the user belongs to more than one group that is being imported
				if (useAllGroups || groupIds.contains(c)) {
					importData.addGroup(c);
					isGood = true;
				}
			}
		}
		return isGood;
	}
}
