package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import wc.utils.logging.logging;

/**
 * Stages one import run: groups and users to create, users to move, entities touched, and emails
 * to set on groups. Existing users found on import have their full name, filter and email set
 * directly on the looked-up GaiUser.
 */
public class ImportJob
{

// CONSTANTS
	private static final String PROFILING_NAME = "gaiImportIntermediateData";

// MEMBERS
	private DeviceAddress context;

	private GaiDirectInterfaceWrapper.GaiDataProvider directoryConnection;

	private GaiDirectInterfaceWrapper directoryLookup;

	/**
	 * Sorted so that moves come out by ascending target group uid.
	 */
	private Map<Long, List<GaiRecord>> groupsToMove;

	/**
	 * Insertion ordered. An outer group is staged under its parent before any inner group is
	 * staged under it, so a parent's create entry comes before the entries of its children.
	 */
	private Map<Long, List<GaiRecord>> groupsToImport;

	private Set<GaiUser> touchedEntities;

	/**
	 * clearJob does not empty this set, so the duplicate check and getImportedCount span clears.
	 */
	private Set<String> importedUserNames;

	/**
	 * Key is "<parentUid>^<name>", for example "12^Sales". The same name under two parents gets
	 * two uids. clearJob keeps these, so a group resolved earlier is not staged again.
	 */
	private Map<String, Long> groupUidByKey;

	private Map<Long, String> emailByUid;

	/**
	 * When true, only ids unknown to the directory or sitting in the ungrouped group are imported.
	 */
	private boolean enabled;

// METHODS
	/**
	 * Constructor.
	 *
	 * Allow import to be stored for later access to import the data to users/groups.
	 *
	 * @param context for directory lookups.
	 */
	public ImportJob(DeviceAddress context)
	{
		this.groupsToImport = new LinkedHashMap<Long, List<GaiRecord>>();
		this.groupsToMove = new TreeMap<Long, List<GaiRecord>>();  // need to be sorted.
		this.touchedEntities = new HashSet<GaiUser>();
		this.groupUidByKey = new HashMap<String, Long>();
		this.importedUserNames = new HashSet<String>();
		this.emailByUid = new HashMap<Long, String>();
		this.enabled = true;

		this.context = DeviceAddress.getNullAddress();

		this.context = context;

		// One connection and one lookup serve every directory query of this job.
		this.directoryConnection = ServiceLocator.getAccountService(this.context);
		this.directoryLookup = new GaiDirectInterfaceWrapper(this.directoryConnection);
	}

	/**
	 * Same content as profile(), minus the file list, returned as text instead of logged.
	 */
	@Override
	public String toString()
	{
		StringBuilder info = new StringBuilder(256);

		info.append("----------------------- IMPORT JOB ---------------------------\n");

		info.append("Creating (" + this.groupsToImport.size() + ") groups and ids.\n");
		Iterator iterator = this.groupsToImport.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry entry = (Entry) iterator.next();
			info.append("In group uid (" + ((Long) entry.getKey()).longValue() + ") creating (" + ((List<GaiRecord>) entry.getValue()).size() + " items:\n");
			for (GaiRecord record : ((List<GaiRecord>) entry.getValue()))
			{
				info.append("\t" + record.getField("name") + " - " + record.getField("uid")).append("\n");
			}
		}

		info.append("Move (" + this.groupsToMove.size() + ") groups and ids.\n");
		iterator = this.groupsToMove.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry entry = (Entry) iterator.next();
			info.append("To group uid (" + ((Long) entry.getKey()).longValue() + ") moving (" + ((List<GaiRecord>) entry.getValue()).size() + " items:\n");
			for (GaiRecord record : ((List<GaiRecord>) entry.getValue()))
			{
				info.append("\t" + record.getField("name") + " - " + record.getField("uid") + "\n");
			}
		}

		info.append("Touching (" + this.touchedEntities.size() + ") groups and ids.\n");
		for (GaiUser touched : this.touchedEntities)
		{
			info.append("\t" + touched.getName() + " - " + touched.getUid()).append("\n");
		}

		info.append("Setting email to  (" + this.emailByUid.size() + ") groups.\n");
		for (Map.Entry<Long, String> entry : this.emailByUid.entrySet())
		{
			info.append("\t" + entry.getKey() + " - " + entry.getValue()).append("\n");
		}

		info.append("--------------------------------------------------------------\n");

		return info.toString();
	}

	/**
	 * Write out what we have to profile.
	 *
	 */
	public void profile()
	{
		String methodName = "toProfiling";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "----------------------- IMPORT JOB ---------------------------");

		// Also, the file list.
		GaiFileSource.getInstance().printProfiling();

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "Creating (" + this.groupsToImport.size() + ") groups and ids.");

		Iterator iterator = this.groupsToImport.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry entry = (Entry) iterator.next();

			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(PROFILING_NAME, methodName, "In group uid (" + ((Long) entry.getKey()).longValue() + ") creating (" + ((List<GaiRecord>) entry.getValue()).size() + " items:");

			for (GaiRecord record : ((List<GaiRecord>) entry.getValue()))
			{
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(PROFILING_NAME, methodName, "\t" + record.getField("name") + " - " + record.getField("uid"));
			}
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "Move (" + this.groupsToMove.size() + ") groups and ids.");
		iterator = this.groupsToMove.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry entry = (Entry) iterator.next();

			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(PROFILING_NAME, methodName, "To group uid (" + ((Long) entry.getKey()).longValue() + ") moving (" + ((List<GaiRecord>) entry.getValue()).size() + " items:");

			for (GaiRecord record : ((List<GaiRecord>) entry.getValue()))
			{
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(PROFILING_NAME, methodName, "\t" + record.getField("name") + " - " + record.getField("uid"));
			}
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "Touching (" + this.touchedEntities.size() + ") groups and ids.");

		for (GaiUser touched : this.touchedEntities)
		{
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(PROFILING_NAME, methodName, "\t" + touched.getName() + " - " + touched.getUid());
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "Setting email to  (" + this.emailByUid.size() + ") groups.");

		for (Map.Entry<Long, String> entry : this.emailByUid.entrySet())
		{
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(PROFILING_NAME, methodName, "\t" + entry.getKey() + " - " + entry.getValue());
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(PROFILING_NAME, methodName, "--------------------------------------------------------------");
	}

	/**
	 * Import an object into a list of objects for this job.
	 *
	 * The parent groups are created from the outermost to the innermost,
	 * and the user is added to the innermost group. A user can only be
	 * imported once.
	 *
	 * @param entity to import.
	 * @return a true if added or skipped, false on error.
	 */
	public boolean importObject(UserImportRecord entity)
	{
		String methodName = "importObject";

		boolean okFlag = true;

		if (entity.getId() != null)
		{
			// Skip entities that are not ours to import.
			if (this.enabled && !isImportable(entity.getId()))
			{
				return true;
			}

			// Runs after the importable check, so a skipped id is never reported as a duplicate.
			if (isUserImported(entity.getId()))
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: User (" + entity.getId() + ") is already set to be imported, disregard entry");

				return false;
			}

			// Create specific groups and add user to lower group. Range is 1 to 10.
			long parentUid = this.directoryLookup.getRootUid();
			String parentName = this.directoryLookup.getRootName();

			// Once a level returns -1, every later level is skipped and the record ends in the
			// error branch below.
			if (parentUid != -1 && entity.getParent10() != null)
			{
				parentUid = addGroup(entity.getParent10(), parentUid, parentName);
				parentName = entity.getParent10();
			}

			if (parentUid != -1 && entity.getParent9() != null)
			{
				parentUid = addGroup(entity.getParent9(), parentUid, parentName);
				parentName = entity.getParent9();
			}

			if (parentUid != -1 && entity.getParent8() != null)
			{
				parentUid = addGroup(entity.getParent8(), parentUid, parentName);
				parentName = entity.getParent8();
			}

			if (parentUid != -1 && entity.getParent7() != null)
			{
				parentUid = addGroup(entity.getParent7(), parentUid, parentName);
				parentName = entity.getParent7();
			}

			if (parentUid != -1 && entity.getParent6() != null)
			{
				parentUid = addGroup(entity.getParent6(), parentUid, parentName);
				parentName = entity.getParent6();
			}

			if (parentUid != -1 && entity.getParent5() != null)
			{
				parentUid = addGroup(entity.getParent5(), parentUid, parentName);
				parentName = entity.getParent5();
			}

			if (parentUid != -1 && entity.getParent4() != null)
			{
				parentUid = addGroup(entity.getParent4(), parentUid, parentName);
				parentName = entity.getParent4();
			}

			if (parentUid != -1 && entity.getParent3() != null)
			{
				parentUid = addGroup(entity.getParent3(), parentUid, parentName);
				parentName = entity.getParent3();
			}

			if (parentUid != -1 && entity.getParent2() != null)
			{
				parentUid = addGroup(entity.getParent2(), parentUid, parentName);
				parentName = entity.getParent2();
			}

			// parent1 is required. Without it the record fails even when outer levels are set.
			if (parentUid != -1 && entity.getParent1() != null)
			{
				long newUid = addGroup(entity.getParent1(), parentUid, parentName);

				// Checked separately so the user is only added under a group that has a real uid.
				if (newUid != -1)
				{
					parentUid = newUid;
					parentName = entity.getParent1();

					// The three nulls mean keywords and the web password hash and salt are not set
					// from this record.
					addUser(
							entity.getId(),
							entity.getFullname(),
							parentUid, parentName,
							entity.getBlockPolicy(),
							entity.getEmail(),
							null,
							null,
							null);
				}
				else
				{
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: Could not add required parent (" + entity.getParent1() + ") for user (" + entity.getId() + "). Big parent(" + parentName + ")");

					okFlag = false;
				}
			}
			else
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: Importing (" + entity.toString() + "). parent UID(" + parentUid + "), parent NAME (" + parentName + ").");

				okFlag = false;
			}
		}

		return okFlag;
	}

	/**
	 * Import an email object into this job.
	 *
	 * The parent groups are created as needed and the email is set on the
	 * innermost group.
	 *
	 * @param entity to import.
	 * @return a true if added, false if not.
	 */
	public boolean importEmailObject(UserImportRecord entity)
	{
		String methodName = "importEmailObject";

		boolean okFlag = true;

		// A null email fails the record before any group is resolved or staged.
		if (entity.getEmail() != null)
		{
			// Create specific groups and add the email to lower group. Range is 1 to 10.
			long parentUid = this.directoryLookup.getRootUid();
			String parentName = this.directoryLookup.getRootName();

			if (parentUid != -1 && entity.getParent10() != null)
			{
				parentUid = addGroup(entity.getParent10(), parentUid, parentName);
				parentName = entity.getParent10();
			}

			if (parentUid != -1 && entity.getParent9() != null)
			{
				parentUid = addGroup(entity.getParent9(), parentUid, parentName);
				parentName = entity.getParent9();
			}

			if (parentUid != -1 && entity.getParent8() != null)
			{
				parentUid = addGroup(entity.getParent8(), parentUid, parentName);
				parentName = entity.getParent8();
			}

			if (parentUid != -1 && entity.getParent7() != null)
			{
				parentUid = addGroup(entity.getParent7(), parentUid, parentName);
				parentName = entity.getParent7();
			}

			if (parentUid != -1 && entity.getParent6() != null)
			{
				parentUid = addGroup(entity.getParent6(), parentUid, parentName);
				parentName = entity.getParent6();
			}

			if (parentUid != -1 && entity.getParent5() != null)
			{
				parentUid = addGroup(entity.getParent5(), parentUid, parentName);
				parentName = entity.getParent5();
			}

			if (parentUid != -1 && entity.getParent4() != null)
			{
				parentUid = addGroup(entity.getParent4(), parentUid, parentName);
				parentName = entity.getParent4();
			}

			if (parentUid != -1 && entity.getParent3() != null)
			{
				parentUid = addGroup(entity.getParent3(), parentUid, parentName);
				parentName = entity.getParent3();
			}

			if (parentUid != -1 && entity.getParent2() != null)
			{
				parentUid = addGroup(entity.getParent2(), parentUid, parentName);
				parentName = entity.getParent2();
			}

			if (parentUid != -1 && entity.getParent1() != null)
			{
				long newUid = addGroup(entity.getParent1(), parentUid, parentName);

				if (newUid != -1)
				{
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(PROFILING_NAME, methodName, "OK: Added email record (" + entity.toString() + ")");

					// A later record for the same group replaces the earlier email.
					this.emailByUid.put(newUid, entity.getEmail());
				}
				else
				{
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: Could not add email (" + entity.toString() + ") with email(" + entity.getEmail() + ") to parent (" + parentName + ").");

					okFlag = false;
				}
			}
			else
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: Importing (" + entity.toString() + "). parent UID(" + parentUid + "), parent NAME (" + parentName + ").");

				okFlag = false;
			}
		}
		else
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: Importing (" + entity.toString() + "). Email is null.");

			okFlag = false;
		}

		return okFlag;
	}

	/**
	 * Add a group and see that there is a known folder for it.
	 *
	 * We return the uid of the group already known to this job, of the
	 * group already in the directory, or a newly assigned uid.
	 *
	 * @param name of the group, null will cause FAILURE.
	 * @param parentUid of the group.
	 * @param parentName of the group.
	 * @return a Uid of the group we created or we had, -1 on failure.
	 */
	public long addGroup(String name, long parentUid, String parentName)
	{
		String methodName = "addGroup";

		long newUid = -1;

		if (name != null)
		{
			// Below is how we only add groups ONCE.
			long existUid = this.findGroupUid(name, parentUid);
			if (existUid != -1)
			{
				newUid = existUid;
			}
			else
			{
				GaiUser groupEntity = this.directoryLookup.findGroupByNameInUid(name, parentUid);
				if (groupEntity != null)
				{
					newUid = groupEntity.getUid();

					if (logging.getInstance().pminReady())
						logging.getInstance().pmin(PROFILING_NAME, methodName, "Group (" + name + ") with parent (" + parentUid + ") already exists with uid(" + newUid + ").");

					// Track we touched (i.e. had need of) this.
					this.trackTouched(groupEntity);

					// Must match the key format used by findGroupUid, or the group would be looked
					// up and staged again.
					String searchKey = "" + parentUid + '^' + name;
					this.groupUidByKey.put(searchKey, newUid);
				}
				else
				{
					// A return of -1 from this call is treated as the groups limit being reached.
					newUid = GaiDirectory.getSnapshotVersion();

					if (logging.getInstance().pminReady())
						logging.getInstance().pmin(PROFILING_NAME, methodName, "For group (" + name + ") assign uid of ( " + newUid + ")");

					if (newUid != -1)
					{
						String searchKey = "" + parentUid + '^' + name;
						this.groupUidByKey.put(searchKey, newUid);

						GaiRecord fields = new GaiRecord();
						fields.putField("uid", "" + newUid);
						fields.putField("name", name);
						fields.putField("parentName", parentName);
						fields.putField("parentUid", "" + parentUid);
						// The group record carries its assigned uid, so records staged under this
						// group's uid refer to it.
						fields.putField("line", "-1");

						addToImportGroup(parentUid, fields);
					}
					else
					{
						if (logging.getInstance().perrReady())
							logging.getInstance().perr(PROFILING_NAME, methodName, "WARNING: Groups limit reached (" + name + "), add to parent (" + parentUid + ")");
					}
				}
			}
		}
		else
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(PROFILING_NAME, methodName, "WARNING: Group name is null, disregard entry.");
		}

		return newUid;
	}

	/**
	 * Add a user to the group, if it is ours to import and not imported yet.
	 *
	 * @param name of the USER.
	 * @param fullname of the USER, null is OK.
	 * @param group uid of the group we are to belong to.
	 * @param groupName of the group we are to belong to.
	 * @param policyName filter uid for the user, null is OK.
	 * @param emailAddress of the user, null is OK.
	 * @param keywords content uid for the user, null is OK.
	 * @param passwordHash for the user using web authentication, null is OK.
	 * @param passwordSalt for the user using web authentication, null is OK.
	 */
	public void addDirectoryAgentUser(String name, String fullname, long group, String groupName, String policyName, String emailAddress, String keywords, String passwordHash, String passwordSalt)
	{
		String methodName = "addDirectoryAgentUser";

		// Same checks as importObject, but a skipped or duplicate name just returns without a
		// result.
		if (this.enabled && !isImportable(name))
		{
			return;
		}

		if (isUserImported(name))
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(PROFILING_NAME, methodName, "ERROR: User (" + name + ") is already set to be imported, disregard entry");

			return;
		}

		addUser(name, fullname, group, groupName, policyName, emailAddress, keywords, passwordHash, passwordSalt);
	}

	/**
	 * Add a user import to this job.
	 *
	 * A new user is added to the creates of its parent. A known user is
	 * updated and either moved to the parent or marked as touched.
	 *
	 * @param name of the USER.
	 * @param fullname of the USER, null is OK.
	 * @param parentUid of the group we are to belong to.
	 * @param parentName of the group we are to belong to.
	 * @param filterUid of the content filter for the group/user, null is OK.
	 * @param addr email address of the user, null is OK.
	 * @param contentUid of the content filter for the group/user, null is OK.
	 * @param passwordHash for the user using web authentication, null is OK.
	 * @param passwordSalt for the user using web authentication, null is OK.
	 */
	public void addUser(String name, String fullname, long parentUid, String parentName, String filterUid, String addr, String contentUid, String passwordHash, String passwordSalt)
	{
		String methodName = "addUser";

		// A missing full name is stored as "-".
		if (fullname == null)
		{
			fullname = "-";
		}

		// WARNING: This could be EXPENSIVE (for importing existing users) ...
		GaiUser userEntity = null;

		// Staging depends on whether the name already exists in the directory: missing names are
		// created, known ones are updated.
		userEntity = this.directoryLookup.findNode(name);
		if (userEntity == null)   // Not there, add...
		{
			GaiRecord fields = new GaiRecord();

			// New user records carry uid "0". New groups carry the uid they were assigned.
			fields.putField("uid", "0");
			fields.putField("name", name);
			fields.putField("parentName", parentName);
			fields.putField("parentUid", "" + parentUid);
			fields.putField("fullname", fullname);

			if (addr != null)
			{
				fields.putField("emailAddress", addr);
			}

			if (filterUid != null)
			{
				fields.putField("filterUid", filterUid);
			}

			if (contentUid != null)
			{
				fields.putField("contentUid", contentUid);
			}

			if (passwordHash != null)
			{
				fields.putField("webAccessPasswordHash", passwordHash);
			}

			if (passwordSalt != null)
			{
				fields.putField("webAccessPasswordSalt", passwordSalt);
			}

			fields.putField("line", "-1");

			addToImportGroup(parentUid, fields);
		}
		else   // There, we are modifying
		{
			// fullname is never null here, because a null was replaced with "-" above.
			if (!fullname.equals(userEntity.getFullname()))
			{
				userEntity.setFullname(fullname);
			}

			if (filterUid != null)
			{
				userEntity.setFilterUid(filterUid);

				// Uses the user's current parent, since any move below is only staged and not yet
				// applied.
				PolicyManager.getInstance().addUserToPolicy("BLOCK", userEntity.getFilterUid(), userEntity.getName(), "" + userEntity.getParentUid());
			}

			if (addr != null)
			{
				userEntity.setEmailAddress(addr);
			}

			// If the parent changed, move the user unless it is in the VIP group.
			if (userEntity.getParentUid() != parentUid)
			{
				// Members of the VIP group are never moved, only marked touched.
				if (userEntity.getParentUid() != this.directoryLookup.getVipUid())
				{
					// Now add to move structure.
					addToMoveGroup(parentUid, userEntity.toFullGaiProperties());
				}
				else
				{
					// Track we touched (i.e. had need of) this.
					this.trackTouched(userEntity);
				}
			}
			else
			{
				// Track we touched (i.e. had need of) this.
				this.trackTouched(userEntity);
			}
		}

		// Track we have added this user, so duplicates are rejected.
		this.importedUserNames.add(name);
	}

	/**
	 * Find a group uid from the groups we have already uid'd.
	 *
	 * The key is the parent uid and the group name joined by "^".
	 *
	 * @param name of what we are searching for.
	 * @param currentParent is the group uid of the parent.
	 * @return a uid if found, -1 if not found.
	 */
	public long findGroupUid(String name, long currentParent)
	{
		String methodName = "findData";

		long uid = -1;

		String searchKey = "" + currentParent + '^' + name;
		Long foundUid = this.groupUidByKey.get(searchKey);
		uid = (foundUid == null) ? -1 : foundUid.longValue();

		return uid;
	}

	/**
	 * Does the name we provide have an import user object to process in this job?
	 *
	 * @param user to check for in the import list.
	 * @return true if we are to import this, false if not.
	 */
	public boolean isUserImported(String user)
	{
		return this.importedUserNames.contains(user);
	}

	/**
	 * Check if an entity belongs to us to import, else disregard
	 *
	 * @param id to check for import or move.
	 * @return true if unknown or ungrouped, false if not.
	 */
	private boolean isImportable(String id)
	{
		// Note: WARNING: This is as EXPENSIVE as a directory lookup.
		GaiUser entity = this.directoryLookup.findNode(id);
		// Unknown ids and ids in the ungrouped group are importable. An id anywhere else is left
		// alone.
		if (entity == null)
		{
			return true;
		}
		else if (entity.getParentUid() == this.directoryLookup.getUngroupedUid())
		{
			return true;
		}

		return false;
	}

	/**
	 * Add a record to the import stage.
	 *
	 * @param parentUid of the creates.
	 * @param fields to add.
	 */
	private void addToImportGroup(Long parentUid, GaiRecord fields)
	{
		List<GaiRecord> group = null;

		// Get our create job for the folder.
		group = this.groupsToImport.get(parentUid);
		if (group == null)
		{
			group = new ArrayList<GaiRecord>();
			this.groupsToImport.put(parentUid, group);
		}

		group.add(fields);
	}

	/**
	 * Add a record to the move stage.
	 *
	 * @param parentUid of the moves.
	 * @param fields to add.
	 */
	private void addToMoveGroup(Long parentUid, GaiRecord fields)
	{
		List<GaiRecord> group = null;

		// Get our move job for the folder.
		group = this.groupsToMove.get(parentUid);
		if (group == null)
		{
			group = new ArrayList<GaiRecord>();
			this.groupsToMove.put(parentUid, group);
		}

		group.add(fields);
	}

	/**
	 * Add an entity in the touched table.
	 *
	 * @param entity what we have touched.
	 */
	private void trackTouched(GaiUser entity)
	{
		this.touchedEntities.add(entity);
	}

	/**
	 * Clear the creates, moves, touched entities and emails of the import job.
	 */
	public final void clearJob()
	{
		this.groupsToImport.clear();
		this.touchedEntities.clear();
		this.groupsToMove.clear();
		this.emailByUid.clear();
	}

	/**
	 * Get our process we make from the data we have imported. This is the creates.
	 *
	 * @return the map of creators by parent uid.
	 */
	public final Map<Long, List<GaiRecord>> getImportGroups()
	{
		// The live map is returned, so changes made by the caller alter this job.
		return this.groupsToImport;
	}

	/**
	 * Get our process we make from the data we have imported. This is the moves.
	 *
	 * @return the map of movers by parent uid.
	 */
	public final Map<Long, List<GaiRecord>> getMoveGroups()
	{
		return this.groupsToMove;
	}

	/**
	 * Get our touched list of what is reported.
	 *
	 * @return the set of touched entities.
	 */
	public final Set<GaiUser> getTouched()
	{
		return this.touchedEntities;
	}

	/**
	 * Get the emails to set, by group uid.
	 *
	 * @return the map of emails by group uid.
	 */
	public final Map<Long, String> getEmailByUid()
	{
		return this.emailByUid;
	}

	/**
	 * Get the number of users to import in this job.
	 *
	 * @return a count of users to import.
	 */
	public final int getImportedCount()
	{
		// Counts names since construction, including existing users that were updated. clearJob
		// does not reset it.
		return this.importedUserNames.size();
	}

	/**
	 * Set whether users are checked before they are imported.
	 *
	 * @param state is true to only import users that are unknown or ungrouped.
	 */
	public final void setEnabled(boolean state)
	{
		// With false, every id goes straight to the duplicate check.
		this.enabled = state;
	}

	/**
	 * Does this have checks to import by, otherwise all is allowed.
	 *
	 * @return [true] as yes, [false] if all-is-allowed.
	 */
	public final boolean isEnabled()
	{
		return this.enabled;
	}
}
