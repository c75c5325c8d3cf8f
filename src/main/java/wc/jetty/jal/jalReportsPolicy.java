package wc.jetty.jal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import unnamed.SettingsRequest;
import unnamed.GaiUpdateOperation;
import unnamed.GaiStore;
import unnamed.GaiDirectory;
import unnamed.BlockProtocolsJob;
import unnamed.CategoryData;
import unnamed.PolicyManager;
import unnamed.TextUtil;
import unnamed.ElapsedTimer;
import unnamed.ColorPalette;
import unnamed.HtmlReportUtil;
import unnamed.DeviceAddress;

import wc.browser.accounts.browserAllowedGaiData;
import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.GroupsAndIds;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataDisplayCategories;
import wc.utils.policy.policyDataMaxIds;
import wc.utils.utilProperties;

/**
 * Builds the HTML policy reports and applies changes to the MAX_IDS and DISPLAY_CATEGORIES
 * policies. Every change is saved to disk, queued as a job and, when secondaries exist, pushed to
 * them.
 */
public class jalReportsPolicy
{
	static private final String CURRENT_CLASS_NAME = "jalReportsPolicy";


	private final browserAllowedGaiData allowedGaiData;
	private final String sessionUsername;


//============================================================
//= Construction
//============================================================
	/**
	 * @param in_allowedGaiData serialized device address used to look up the
	 *		groups and ids to which this client has rights
	 * @param in_isSessionUser the user for which the session is set up
	 */
	public
	jalReportsPolicy(String in_allowedGaiData, String in_isSessionUser)
	{
		this.sessionUsername = in_isSessionUser;
		// The result may be null; getGroupsAndIDs passes that null test to getPolicyTree as a
		// separate argument.
		this.allowedGaiData = GroupsAndIds.allowGaiDataGet(in_isSessionUser,
			DeviceAddress.ofSerial(in_allowedGaiData));
	}


	/**
	 * Creates an HTML document containing category names and their
	 * classifications.
	 *
	 * @return the document containing the category report
	*/
	public String
	getCategoryClassifications()
	{
		Vector<String> categories = new Vector<String>();
		Vector<String> classifications = new Vector<String>();

		// Copy the categories out so that we sort them properly
		Set<CategoryData> set = listhackInterface.getInstance().getCategories();
		// TreeSet orders by CategoryData's natural ordering, and entries that compare equal
		// collapse into one row.
		Set<CategoryData> sortedSet = new TreeSet<CategoryData>();
		sortedSet.addAll(set);

		// pull out the names
		for (CategoryData category : sortedSet)
		{
			// Only categories for which isAuditable is true appear in the report.
			if (!category.isAuditable())
				continue;

			// categories and classifications stay parallel: element i of one belongs to element i
			// of the other.
			categories.addElement(category.getName());
			classifications.addElement(ColorPalette.getName(category.getClassification()));
		}

		// build the table and create the page around it
		return HtmlReportUtil.createHtmlDocument(false,
			cfsCfgMaster.productInfo.getProductName(),
			cfsCfgMaster.productInfo.getProductVersion(),
			" - Policy Report",
			HtmlReportUtil.buildCategoryClassificationTable("", "rbPolicyCatClass",
				HtmlReportUtil.info, "Category Classifications",
				utilProperties.getPropValue("propsGlobalStrings", "global.categoryName", "ERROR"),
				utilProperties.getPropValue("propsGlobalStrings", "global.categoryClassification", "ERROR"),
				categories, classifications, "")).toString();
	}

	/**
	 * Creates an HTML document containing the group/ID tree of the session
	 * user together with some notes on how to read it.
	 *
	 * @return the document containing the groups and IDs report
	*/
	public String
	getGroupsAndIDs()
	{
		final String methodName = "getGroupsAndIDs";
		final String liStart =
			"<LI CLASS=liid><B>&#183;</B> ";

		// Timer to check the how long it takes to build report.
		ElapsedTimer timer = new ElapsedTimer();

		StringBuffer gai = new StringBuffer();
		gai.append("<PRE><FONT class=DataLabel>");

		// localTimer covers only the tree build, while timer covers the whole method.
		ElapsedTimer localTimer = new ElapsedTimer();

		// The tree is rooted at the uid of the "Enterprise" group.
		gai.append(GaiDirectory.getPolicyTree(
			this.allowedGaiData == null, this.allowedGaiData,
			GaiDirectory.getUidFromGroupName("Enterprise"),
			""));

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "SJN::" + GaiStore.getInstance().getTree().toString());

		// Timer and memory stats go into an HTML comment; dropping the last
		// six digits of each byte count gives an approximate MB value.
		gai.append("<!--\n")
			.append("Timer => <B>")
			.append(localTimer.describe())
			.append("</B>\n")
		   	.append("-+-[ Memory Stats ]---\n")
		   	.append(" |-- Max:   (<B>"
					+ Runtime.getRuntime().maxMemory())
							.delete(gai.length() - 6, gai.length())
							.append(" MB</B>)")
			.append(" |-- Total: (<B>"
					+ Runtime.getRuntime().totalMemory())
							.delete(gai.length() - 6, gai.length())
							.append(" MB</B>)")
			.append(" |-- Free:  (<B>"
					+ Runtime.getRuntime().freeMemory())
							.delete(gai.length() - 6, gai.length())
							.append(" MB</B>)")
			.append(" |-- Used:  (<B>"
						+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))
							.delete(gai.length() - 6, gai.length())
							.append(" MB</B>)")
			.append("-->\n");

		// The comment block goes inside the PRE/FONT wrapper, so it must be appended before these
		// closing tags.
		gai.append("</FONT></PRE>")
			.append("<BR>\n")
			.append("<B>Notes:</B>")
			.append("\n")
			.append("<UL>")
			.append("\n")
			.append(liStart)
			.append("Groups are <B>bolded</B> and IDs are not.")
			.append("\n")
			.append(liStart)
			.append("The number of IDs within a group is denoted by parentheses.")
			.append("\n")
			.append(liStart)
			.append("If an ID has a full name, its login name is shown in parentheses.")
			.append("\n")
			.append("</UL>")
			.append("\n");

		//The timer check for report build.
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName,
				"time to create groups and ids policy report("
				+ timer.describe() + ")");

		return HtmlReportUtil.createHtmlDocument(
			false,
			cfsCfgMaster.productInfo.getProductName(),
			cfsCfgMaster.productInfo.getProductVersion(),
			" - Policy Report",
			HtmlReportUtil.buildGroupsAndIdsTable(
				"",
				"rbPolicyGai",
				HtmlReportUtil.info,
				"Groups and IDs for \"" + this.sessionUsername + "\"",
				gai,
				"")).toString();
	}

	/**
	 * Creates an HTML document containing the IDs associated with each policy,
	 * for each policy type.
	 *
	 * @param in_policyType the type of policy whose data is being generated
	*/
	public String
	getPolicy(String in_policyType)
	{
		final String methodName = "getPolicy";
		StringBuffer gai = new StringBuffer();

		// A null type yields a document with an empty body.
		if (in_policyType != null)
		{
			// Types are looked up in upper case, so "max_ids" and "MAX_IDS" find the same
			// policies.
			int policyCount = PolicyManager.getInstance().getPolicyCount(
					in_policyType.toUpperCase());

			// A count of one is taken to be the Default policy alone, so only the short notice is
			// shown.
			if (policyCount > 1)
			{
				// display a note about IDs that are left on the default policy
				StringBuffer msg = new StringBuffer("All users and groups are "
					+ "initially assigned to the \"Default\" policy. "
					+ "Those users and groups will not be displayed here. "
					+ "This report displays users and groups assigned to customer-related "
					+ "policies and policies other than \"Default\".");

				gai.append(HtmlReportUtil.buildGroupsAndIdsTable(
						"",
						"rbPolicyGai",
						HtmlReportUtil.info,
						"Default Policy",
						msg,
						""));

				for (Iterator j = PolicyManager.getInstance().getPolicies(
					in_policyType.toUpperCase()); j.hasNext();)
				{
					policyData policy = (policyData) j.next();

					// Skip the default policy.
					policyData startupPolicy =
						PolicyManager.getInstance().getStartupPolicy(
							"Default", policy.typeUidGet());

					// This is an identity comparison, so only the very instance returned as the
					// startup policy is skipped.
					if (policy == startupPolicy)
						continue;

					gai.append(policy.toHtml(true, this.allowedGaiData));
				}

			}
			else
			{
				gai.append(HtmlReportUtil.buildGroupsAndIdsTable(
						"",
						"rbPolicyGai",
						HtmlReportUtil.info,
						"Default Policy",
						new StringBuffer("All users are currently using the default policy."),
						""));
			}
		}

		return HtmlReportUtil.createHtmlDocument(
			false,
			cfsCfgMaster.productInfo.getProductName(),
			cfsCfgMaster.productInfo.getProductVersion(),
			" - Policy Report",
			gai.toString()).toString();
	}


	public final int
	getMaximumIDs(String in_policyUid)
	{
		policyDataMaxIds policy = (policyDataMaxIds)
			PolicyManager.getInstance().getPolicy("MAX_IDS",
				in_policyUid);

		return policy.getMaximumIds();
	}


	/**
	 * Returns the uids in the order the manager's iterator yields them.
	 */
	public final ArrayList<String>
	getPolicies(String in_policyType)
	{
		Iterator iterator =
			PolicyManager.getInstance().getPolicies(in_policyType);
		ArrayList<String> ids = new ArrayList<String>();
		while(iterator.hasNext())
			ids.add(((policyData)iterator.next()).uidGet());

		return ids;
	}

	public final void
	deletePolicy(
		String in_policyType,
		String in_policyUid)
	{
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "deletePolicy",
				"Deleting policy type(" + in_policyType + "),uid(" + in_policyUid + ")");

		policyData currPolicy =
			PolicyManager.getInstance().getPolicy(in_policyType, in_policyUid);
		policyData defaultPolicy =
			PolicyManager.getInstance().getStartupPolicy(
				"Default", in_policyType);

		// If either policy is missing, the error is logged and nothing is changed, saved or
		// queued.
		if (currPolicy == null || defaultPolicy == null)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, "deletePolicy",
					"ERROR:unable to find policy type(" + in_policyType +
					"),uid(" + in_policyUid + ")");

			return;
		}

		// The deleted policy's members are merged into Default before it is removed, so no group
		// or ID is left without a policy.
		defaultPolicy.groupsGet().addAll(currPolicy.groupsGet());
		defaultPolicy.usersGet().addAll(currPolicy.usersGet());

		// Drop the IDs whose parent group is already in the default policy
		HashSet defaultPolicyGroups = defaultPolicy.groupsGet();
		// Iterator.remove is used because removing through the set while looping would throw
		// ConcurrentModificationException. Group uids are stored as Long, hence the boxing in the
		// lookup.
		for (Iterator j = defaultPolicy.usersGet().iterator();
			j.hasNext();)
		{
			long parentUid = GaiDirectory.getParentUidOrDefault((String) j.next());
			if (defaultPolicyGroups.contains(new Long(parentUid)))
				j.remove();
		}

		// Remove the policy, save, queue a job moving its members to the
		// default policy, and distribute policies to secondaries
		PolicyManager.getInstance().removePolicy(in_policyType, in_policyUid);
		PolicyManager.getInstance().saveToDisk();

		GaiUpdateOperation gaiData = new GaiUpdateOperation();
		// Only these two types set a field on the update. Any other type still queues a job, but
		// the job sets no field.
		if (in_policyType.equals("MAX_IDS"))
			gaiData.setField("maxIdsUid", "Default");
		else if (in_policyType.equals("DISPLAY_CATEGORIES"))
			gaiData.setField("displayCategoriesUid", "Default");
		// currPolicy has already been removed from the manager, but it still holds the member sets
		// read here.
		gaiData.getGroups().addAll(currPolicy.groupsGet());
		gaiData.getIds().addAll(currPolicy.usersGet());

		BlockProtocolsJob bpJob = new BlockProtocolsJob(gaiData);
		bpJob.setDescription("Deleting "+in_policyType.toLowerCase()+" policy");
		jobQueue.getInstance().enqueue(bpJob, true);

		// Secondaries receive the policies only after they are saved, so they get the updated set.
		if (array.getInstance().hasSecondaries())
			new SettingsRequest().transferPolicies(
				array.getInstance().arraysCommGet());
	}

	public final void
	setDisplayCategoriesPolicy(HashMap<String, String> in_names)
	{
		final String methodName = "setDisplayCategoriesPolicy";

		String groupList = in_names.get("gaiGroupList");
		String gaiTypeUid = in_names.get("policy");
		String selPolicyName = in_names.get("selected_policy");
		String ids = in_names.get("gaiIDList");

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "setDisplayCategoriesPolicy",
						   "Adding/Modifying Display Categories policy");
		policyDataDisplayCategories policy = new policyDataDisplayCategories();

		// When no name is sent, the new policy keeps the uid that policyDataDisplayCategories is
		// created with.
		if (selPolicyName != null)
		{
			// remove any invalid HTML characters
			selPolicyName = TextUtil.removeInvalidHtmlChars(selPolicyName);

			// A name of exactly 55 characters is kept as is, while a longer one is cut to 54. For
			// example, a 60-character name becomes 54 characters.
			final int MAX_LEN = 55;
			if (selPolicyName.length() > MAX_LEN)
				selPolicyName = selPolicyName.substring(0, MAX_LEN - 1);
			policy.uidSet(selPolicyName);
		}

		/* Turn off the display bit of every category whose checkbox value is "off".*/
		Set<CategoryData> catData = listhackInterface.getInstance().getCategories();

		for (CategoryData c : catData)
		{
			int index = listhackInterface.getInstance().getCategoryIndex(c);

			//For example: If the category with index 17 has a display value of "off" we should get the categoryIndex17 = "off"
			String categoryIndex = "categoryIndex" + index;

			// equalsIgnoreCase(null) is false, so a category with no matching key stays displayed.
			if ("off".equalsIgnoreCase(in_names.get(categoryIndex)))
			{
				policy.setCategoryDisplayOff(index);
			}
		}


		// This holds the old policy's members: Long group uids and String user IDs. Whatever is
		// still here after the new members are removed goes back to Default.
		ArrayList currentUsers = new ArrayList();

		policyData p = PolicyManager.getInstance().getPolicy(
				"DISPLAY_CATEGORIES", gaiTypeUid);

		if (p != null)
		{
			for (Iterator k = p.groupsGet().iterator(); k.hasNext();)
				currentUsers.add(k.next());

			for (Iterator l = p.usersGet().iterator(); l.hasNext();)
				currentUsers.add(l.next());
		}

		HashSet groups = policy.groupsGet();
		GaiUpdateOperation gaiData = new GaiUpdateOperation();
		gaiData.setField("displayCategoriesUid", policy.uidGet());


		// An empty list means no groups. Tokens must be plain decimal numbers with no spaces. A
		// token that fails to parse throws before anything is queued or saved.
		if (!groupList.isEmpty())
		{
			String[] groupIds = groupList.split(",");

			for( String s : groupIds )
			{
				long longval = Long.parseLong(s);
				groups.add(longval);
				/**
				* For every ID that is a member of the group this being assigned remove
				* it from the previous owner list since it will belong to this new group
				*/
				for (String user : GaiDirectory.getUsersFromUid(longval))
					currentUsers.remove(user);

				/**
				* Remove the group from the previous owner list since it will belong
				* to this new group
				*/
				currentUsers.remove(new Long(longval));
				gaiData.addGroup(longval);
			}
		}

		// The pipe is escaped because split takes a regular expression. Empty tokens, as in
		// "a||b", are skipped below.
		String[] idTokens = ids.split("\\|");

		for (String id : idTokens)
		{
			if (id != null && !id.equals(""))
			{
				id = id.trim();
				// The ID is removed from currentUsers in its normalized form, so it matches only
				// entries stored in that same form.
				id = cfsCfgMaster.normalizeIdWithDefaults(id);
				/**
				* Remove the ID from the previous owner list since it will belong
				* to this new group
				*/
				currentUsers.remove(id);
				gaiData.addId(id);
				policy.usersGet().add(id);
			}
		}

		// Queue a job that applies the policy to the selected groups and IDs
		BlockProtocolsJob bpJob = new BlockProtocolsJob(gaiData);
		bpJob.setDescription("Modifying Display Categories policy");
		// The job is queued before the policy manager is updated below.
		jobQueue.getInstance().enqueue(bpJob, true);

		/**
 		* If anything is left in the user's list then they should
 		* be moved back to the Default policy
 		*/
		if (currentUsers.size() > 0)
		{
			/**
 			* Set display categories to default for the old ids and
 			* update the default policy.
 			*/
			GaiUpdateOperation updgaiData = new GaiUpdateOperation();
			updgaiData.setField( "displayCategoriesUid",
						"Default");
			for (Iterator iter = currentUsers.iterator(); iter.hasNext();)
			{
				Object current = iter.next();

				// Long entries are groups and String entries are user IDs, matching what was
				// copied from the old policy.
				if (current instanceof Long)
				{
					Long group = (Long) current;
					updgaiData.addGroup(group);
					PolicyManager.getInstance().addGroupToPolicy(
							"DISPLAY_CATEGORIES",
							"Default", group.toString(),
							GaiDirectory.getUsersFromUid(group.longValue()), "");
				}
				else if (current instanceof String)
				{
					updgaiData.addId((String) current);
					PolicyManager.getInstance().addUserToPolicy(
							"DISPLAY_CATEGORIES",
							"Default", (String) current,
							"" + GaiDirectory.getParentUidOrDefault((String) current));
				}
			}
			BlockProtocolsJob updbpJob = new BlockProtocolsJob(updgaiData);
			updbpJob.setDescription("Resetting old Groups and Ids to default.");
			jobQueue.getInstance().enqueue(updbpJob, true);
		}

		/** Remove the existing policy and add the new one.
		*/
		PolicyManager.getInstance().removePolicy(
				"DISPLAY_CATEGORIES", gaiTypeUid);
		PolicyManager.getInstance().removeGroupFromPolicies(
				"DISPLAY_CATEGORIES", policy.groupsGet());
		PolicyManager.getInstance().removeUsersFromPolicies(
				"DISPLAY_CATEGORIES", policy.usersGet());
		PolicyManager.getInstance().addPolicy(
				"DISPLAY_CATEGORIES", policy);
		PolicyManager.getInstance().saveToDisk();

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "setDisplayCategoriesPolicy",
				"OK: Success");

		if (array.getInstance().hasSecondaries())
			new SettingsRequest().transferPolicies(
				array.getInstance().arraysCommGet());
	}

	public final void
	setMaximumIdsPolicy(HashMap<String, String> in_names)
	{
		final String methodName = "setMaximumIdsPolicy";

		String groupList = in_names.get("gaiGroupList");
		String gaiTypeUid = in_names.get("policy");
		String selPolicyName = in_names.get("selected_policy");
		String maxIds = in_names.get("max_ids");

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "setMaximumIdsPolicy",
						   "Adding/Modifying Max_Ids policy");
		policyDataMaxIds policy = new policyDataMaxIds();

		// remove any invalid HTML characters
		selPolicyName = TextUtil.removeInvalidHtmlChars(selPolicyName);

		final int MAX_LEN = 55;
		if (selPolicyName.length() > MAX_LEN)
			selPolicyName = selPolicyName.substring(0, MAX_LEN - 1);
		policy.uidSet(selPolicyName);

		// Unlike the display categories policy, this one tracks groups only. User IDs are neither
		// carried over nor reset.
		ArrayList currentUsers = new ArrayList();

		policyData p = PolicyManager.getInstance().getPolicy(
			"MAX_IDS", gaiTypeUid);
		if (p != null)
		{
			for (Iterator k = p.groupsGet().iterator(); k.hasNext();)
				currentUsers.add(k.next());
		}

		HashSet groups = policy.groupsGet();

		GaiUpdateOperation gaiData = new GaiUpdateOperation();
		gaiData.setField( "maxIdsUid", policy.uidGet());


		if (!groupList.isEmpty())
		{
			String[] ids = groupList.split(",");

			for( String s : ids )
			{
				long longval = Long.parseLong(s);

				groups.add(longval);

				/* Remove the group from the previous owner list since it will belong
				   to this new policy */
				currentUsers.remove(new Long(longval));

				gaiData.addGroup(longval);
			}
		}

		// Set the maximum IDs in the policy
		policy.setMaximumIds(maxIds);

		// Queue a job that applies the policy to the selected groups
		BlockProtocolsJob bpJob = new BlockProtocolsJob(gaiData);
		bpJob.setDescription("Modifying Maximum IDs policies");
		jobQueue.getInstance().enqueue(bpJob, true);

		/**
 		* If anything is left in the user's list then they should be moved back to the Default policy
 		*/
		if (currentUsers.size() > 0)
		{
			/**
 			* Set maximum ids to default for the old ids and
 			* update the default policy.
 			*/
			GaiUpdateOperation updgaiData = new GaiUpdateOperation();
			updgaiData.setField( "maxIdsUid",
					"Default");
			for (Iterator iter = currentUsers.iterator(); iter.hasNext();)
			{
				// The cast holds because only group uids were put into currentUsers.
				Long group = (Long) iter.next();
				updgaiData.addGroup(group);
				PolicyManager.getInstance().addGroupToPolicy(
					"MAX_IDS", "Default",
					group.toString(), GaiDirectory.getUsersFromUid(group.longValue()), "");
			}
			BlockProtocolsJob updbpJob = new BlockProtocolsJob(updgaiData);
			updbpJob.setDescription("Resetting old Groups and Ids to default.");
			jobQueue.getInstance().enqueue(updbpJob, true);
		}

		/** Remove the existing policy and add the new one.
		*/
		PolicyManager.getInstance().removePolicy("MAX_IDS",
				gaiTypeUid);
		// The new groups are taken out of the other MAX_IDS policies before the new policy is
		// added.
		PolicyManager.getInstance().removeGroupFromPolicies(
				"MAX_IDS", policy.groupsGet());
		PolicyManager.getInstance().addPolicy("MAX_IDS", policy);
		PolicyManager.getInstance().saveToDisk();

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME,
				"setMaximumIdsPolicy", "OK: Success");

		if (array.getInstance().hasSecondaries())
			new SettingsRequest().transferPolicies(
				array.getInstance().arraysCommGet());
	}


	/**
	 * Builds the on/off display state of every category for the given
	 * display categories policy.
	 *
	 * @param in_UsernameSelected the uid of the display categories policy
	 * @return a map from "categoryIndexN" to "on" or "off"
	*/
	public final HashMap<String, String>
	getDisplayCategories(String in_UsernameSelected)
	{
		HashMap<String, String> displayCategories = new HashMap<String, String>();
		policyDataDisplayCategories displayPolicy =
			(policyDataDisplayCategories) PolicyManager.getInstance().getPolicy(
					"DISPLAY_CATEGORIES",
					in_UsernameSelected);

		//Retrieving binary to show the correct value of categories in the JSP
		Set<CategoryData> catData = listhackInterface.getInstance().getCategories();
		for (CategoryData c : catData)
		{
			//get the category index of the current category.
			int index = listhackInterface.getInstance().getCategoryIndex(c);
			// With no policy for the uid, every category reports "on". The keys match those read
			// by setDisplayCategoriesPolicy.
			if (displayPolicy!=null&&(!displayPolicy.isCategoryDisplayOn(index)))
				displayCategories.put("categoryIndex" + index, "off");
			else
				displayCategories.put("categoryIndex" + index, "on");
		}

		return displayCategories;
	}

}
