package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;

/**
 * This class houses the JsonRequestHandler and JsonMessage objects
 * that are used to transfer the GAI (groups and ids) tree.
 */
public class GaiTransfer
{
	/**
	 * One group from the incoming array, keyed by uid in groupsById. databaseId stays -1 until the
	 * import job returns an id for it.
	 */
	private static class GroupRecord
	{
		private String groupName;
		private long parentId;
		private long databaseId = -1;
		private String parentName;

		@Override
		public String toString()
		{
			return "GroupDataHolder{" + "groupName=" + groupName + ", databaseid=" + databaseId + ", parentName="
					+ parentName + ", parentId=" + parentId + '}';
		}

	}

	/**
	 * One user from the incoming array, keyed by name in usersByName.
	 */
	private static class UserRecord
	{
		private String name;
		private String fullName;
		private String email;
		private String filterUid;
		private String contentUid;
		
		// Parent group information.
		private String parentName;
		private long parentUid;

		private String passwordHash;
		private String passwordSalt;
	}
	
	/**
	 * Abstracts the process of transferring the GAI tree.
	 */
	public static class GaiTransferMessage extends JsonMessage
	{
		private static final String TYPE_CODE = "GAIT";
		
		private final DeviceAddress treeKey;
		
		public GaiTransferMessage(DeviceAddress treeKey)
		{
			this.treeKey = treeKey;
		}

		@Override
		public Message clone()
		{
			return new GaiTransferMessage(treeKey);
		}
		
		private JSONObject encodeEntry(GaiRecord record)
		{
			return new JSONObject(record.getFields());
		}

		@Override
		public JSONObject toJson()
		{
			try
			{
				final AccountService service = ServiceLocator.getAccountService(treeKey);
				
				final JSONObject combinedJsonObject = new JSONObject();
				final JSONArray users = new JSONArray();
				
				// Only users under the root are sent. Each entry carries its parent information,
				// which the handler uses to rebuild the group chain.
				for(GaiUser user : service.getDirectory().getMultipleLayerUsers(GroupTree.getRootUid()))
				{
					users.put(encodeEntry(user.toGaiPropertiesWithParent(treeKey)));
				}
				
				combinedJsonObject.put("gai", users);
				return combinedJsonObject;
			}
			catch(JSONException ex)
			{
			}
			
			return null;
		}

		@Override
		public String getType()
		{
			return TYPE_CODE;
		}

		@Override
		public String getDisplayName()
		{
			return "GAI TRANSFER";
		}
	}
	
	/**
	 * Handles GAI imports and imports them into the tree identified
	 * by the given key.
	 */
	public static class GaiTransferHandler extends JsonRequestHandler
	{
		private final static String HANDLER_NAME = "GAITransferHandler";
		
		private final DeviceAddress treeKey;
		/**
		 * These maps live as long as the handler and are cleared for each message. Records from the
		 * first attempt before a retry are kept and merged by key.
		 */
		private final Map<Long, GroupRecord> groupsById;
		private final Map<String, UserRecord> usersByName;
		
		public GaiTransferHandler(DeviceAddress treeKey)
		{
			this.treeKey = treeKey;
			this.groupsById = new HashMap<>();
			this.usersByName = new HashMap<>();
		}
		
		public Class<? extends Response2> getMessageClass()
		{
			return GaiTransferMessage.class;
		}

		private boolean hasRequiredFields(final JSONObject record)
		{
			// Entries missing any of these four keys are skipped without notice.
			return record.has("uid") && record.has("parentName")
					&& record.has("parentUid") && record.has("name");
		}

		// Flatten the gai array to a list of accounts
		private JSONObject importGai(JSONArray gai) throws JSONException
		{
			final JSONObject responseObj = new JSONObject();
			final AccountService service = ServiceLocator.getAccountService(treeKey);
			
			// Create an import job.
			final ImportJob importJob = new ImportJob(treeKey);
			importJob.setEnabled(false);
			
			// Place the groups and users into the appropriate hashmaps. 
			// Note - this assumes a small enough number of records in a transaction
			// to load them all into memory before processing them
			for (int i = 0; i < gai.length(); i++)
			{
				JSONObject record = gai.getJSONObject(i);
				if (hasRequiredFields(record) == false)
					continue;

				// optInt yields 0 for a uid that is not numeric, so such an entry is treated as a
				// user.
				final long uid = record.optInt("uid");
				// getInt throws if parentUid is not numeric. That aborts the whole import, which
				// handle() then catches.
				final int parentUid = record.getInt("parentUid");
				final String parentName = record.getString("parentName");
				final String nameName = record.getString("name");

				// No uid means a user. This is the flattening process.
				if (uid == 0)
				{
					final UserRecord userRecord;
					 
					// A repeated name overwrites every field of the earlier user entry.
					if (!usersByName.containsKey(nameName))
					{
						userRecord = new UserRecord();
						usersByName.put(nameName, userRecord);
					}
					else
					{
						userRecord = usersByName.get(nameName);
					}
					
					userRecord.name = nameName;
					userRecord.email = record.optString("emailAddress");
					userRecord.fullName = record.optString("fullname");
					userRecord.parentUid = parentUid;
					userRecord.parentName = parentName;
					userRecord.passwordHash = record.optString("webAccessPasswordHash");
					userRecord.passwordSalt = record.optString("webAccessPasswordSalt");
					userRecord.filterUid = record.optString("filterUid");
					userRecord.contentUid = record.optString("contentUid");
				}
				else
				{
					final GroupRecord groupRecord;
					// A repeated group uid keeps the last entry's name and parent.
					if (!groupsById.containsKey(uid))
					{
						groupRecord = new GroupRecord();
						groupsById.put(uid, groupRecord);
					}
					else
					{
						groupRecord = groupsById.get(uid);
					}

					groupRecord.groupName = nameName;
					groupRecord.parentId = parentUid;
					groupRecord.parentName = parentName;
				}
			}

			// Process each user.
			for (UserRecord user : usersByName.values())
			{
				final List<GroupRecord> parents = new ArrayList<>();
				GroupRecord parent = groupsById.get(user.parentUid);
				// Walks upward until the root name or a uid with no record. For example, user
				// parent 7, 7 under 3, and 3 under root give [7, 3].
				while (parent != null && !parent.groupName.equals(GroupTree.getEnterpriseName()))
				{
					parents.add(parent);
					parent = groupsById.get(parent.parentId);
				}
				
				// Reversed so that groups are created top-down, each under the id just returned
				// for its parent. For example, [7, 3] becomes [3, 7].
				Collections.reverse(parents);
				long parentUid = GroupTree.getRootUid();
				String parentName = GroupTree.getEnterpriseName();
				// Sync them.
				for (GroupRecord record : parents)
				{	
					// Create the group chain from the root down; once a group
					// id comes back as -1 the remaining groups are skipped.
					if (parentUid != -1)
					{
						parentUid = importJob.addGroup(record.groupName, parentUid, parentName);	
						record.databaseId = parentUid;
						parentName = record.groupName;									
					}
				}
				
				if(AppLogger.getInstance().isDebugEnabled())
				{
					AppLogger.getInstance().debug(HANDLER_NAME, "importGai", String.format("Adding %s, with parentage %s", user.name, parents));
				}
				
				// Add the user under the innermost group created above.
				importJob.addUser(user.name, user.fullName, parentUid, parentName,
						user.filterUid, user.email, user.contentUid, user.passwordHash, user.passwordSalt);
			}

			// Execute the import job and get the response.
			final GaiOperationResult response = service.newImportOperation(importJob).provide();
			
			// Apply the filter, content and password properties for each user.
			for (UserRecord user : usersByName.values())
			{
				final List aliases = new ArrayList<>();
				final List<String> usernames = new ArrayList<>();
				usernames.add(user.name);
				final Map<String, String> properties = new HashMap<>();
				properties.put("filterUid", user.filterUid);
				properties.put("contentUid", user.contentUid);
				properties.put("webAccessPasswordHash", user.passwordHash);
				properties.put("webAccessPasswordSalt", user.passwordSalt);
				service.newUpdateOperation(aliases, usernames, properties).provide();
			}
			
			responseObj.put("success", true);
			// The total counts every array entry, including groups and skipped ones. For example,
			// 2 groups and 3 users give "N of 5".
			if (response.countNonFatal() == 0)
			{
				responseObj.put("msg", "No changes detected");
			}
			else
			{
				responseObj.put("msg", 
						response.countNonFatal() + " of " + gai.length() +" users imported successfully");
			}

			return responseObj;
		}

		@Override
		public Response2 handle(JSONObject json) 
		{			
			JSONObject responseObj = new JSONObject();

			groupsById.clear();
			usersByName.clear();

			// Without "gai" the reply is an error and the tree is not reloaded.
			if (!json.has("gai"))
			{
				responseObj.put("error", "Invalid gai transfer message.");
			}
			else
			{
				try
				{
					try
					{
						responseObj = importGai(json.getJSONArray("gai"));
					}
					catch (Exception ex)
					{
						responseObj.put("warning", ex.getMessage());
						responseObj.put("warning_trace", 
								String.format("%s::processJsonData::%s", HANDLER_NAME, AppLogger.stackTraceOf(ex)));

						final AccountService service = ServiceLocator.getAccountService(treeKey);
						
						final GaiOperationResult result = service.newResetOperation().provide();
						
						responseObj.put("resetresult", result.toString());
						responseObj.put("resetdelete", result.getData("deleted").toString());
						
						JSONObject retry = importGai(json.getJSONArray("gai"));
						responseObj.put("success", retry.optBoolean("success"));
						responseObj.put("msg", retry.optString("msg"));
					}
				}
				catch (Exception ex)
				{
					responseObj.put("error", ex.getMessage());
					responseObj.put("error_trace", 
							String.format("%s::processJsonData::%s", HANDLER_NAME, AppLogger.stackTraceOf(ex)));
				}
				finally
				{
					// Reload it.
					final AccountService service = ServiceLocator.getAccountService(treeKey);
					service.refresh();
				}
			}
			
			return new JsonObjectMessage(responseObj);
		}	
	}

}
