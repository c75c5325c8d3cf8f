/*
 * Sends the local user and group directory to a peer and imports it there.
 * GaiStructTransferRequest serializes the root's direct groups and users with their parent
 * details, plus the import options and the sender's own results. GaiStructTransferHandler checks
 * those results, rebuilds each user's group path from the flat entries, queues groups and users in
 * an ImportJob and runs it, then always refreshes accounts and queues a groups-and-ids sync. After
 * that it records the access time and may queue an email notice or message about the outcome.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.ad.adManager;

public class GaiStructTransfer {

	private static class ImportedUser {
		private String name;
		private String fullName;
		private String emailAddress;
		private long parentUid;
		private String parentName;
	}

	private static class ImportedGroup {
		private String name;
		private long parentUid;
		private long uid = -1L;
		private String parentName;
	}

	public static class GaiStructTransferRequest extends JsonMessages.JsonMessage {
		private static final String TYPE_NAME = "GAIST";

		private final DeviceAddress context;
		/**
		 * Sent unchanged under localresults; the handler reads error, fails and successes from it.
		 */
		private JSONObject localResults;

		public GaiStructTransferRequest(DeviceAddress deviceId, JSONObject clientResults) {
			context = deviceId;
			localResults = clientResults;
		}

		@Override
		public Message clone() {
			return new GaiStructTransferRequest(context, localResults);
		}

		private JSONObject toJson(GaiRecord gai) {
			return new JSONObject(gai.getFields());
		}

		@Override
		public JSONObject toJson() {
			try{
				AccountService gs = ServiceLocator.getAccountService(context);
				JSONObject krb = new JSONObject();
				JSONArray gai = new JSONArray();

				// Only one level below the root is read; each entry carries its parent through
				// toGaiPropertiesWithParent.
				for (GaiUser child : gs.getDirectory().getSingleLayerGroupsAndUsers(GaiDirectInterfaceWrapper.getRootUid())){
					gai.put(toJson(child.toGaiPropertiesWithParent(context)));
				}

				krb.put("gai", gai);
				krb.put("onlynew", adManager.getInstance().onlyAddNewGet());
				krb.put("emailnotification", adManager.getInstance().emailConfirmationGet());

				krb.put("localresults", localResults);

				return krb;

			} catch (JSONException ex){
				// On a JSONException the message body is null rather than partial.
				return null;
			}
		}

		@Override
		public String getName() {
			return TYPE_NAME;
		}

		@Override
		public String getDescription() {
			return "GAI STRUCT TRANSFER";
		}
	}

	public static class GaiStructTransferHandler extends JsonMessages.JsonRequestHandler {
		private static final String HANDLER_NAME = "GAIStructTransferHandler";

		private final DeviceAddress context;
		/**
		 * Both maps are cleared at the start of every importStruct, so entries never carry over
		 * between requests.
		 */
		private final Map<Long, ImportedGroup> groupsByUid = new HashMap<>();
		private final Map<String, ImportedUser> usersByName = new HashMap<>();

		public GaiStructTransferHandler(DeviceAddress deviceId) {
			context = deviceId;
		}

		@Override
		public Class<? extends Response2> getMessageClass() {
			return GaiStructTransferRequest.class;
		}

		private boolean hasRequiredFields(JSONObject jsonGai) {
			return jsonGai.has("uid") && jsonGai.has("parentUid") && jsonGai.has("name");
		}

		/**
		 * Works in two passes. First the flat entries are merged into users keyed by name and
		 * groups keyed by uid, with a later entry overwriting the fields of an earlier one that
		 * has the same key. Then each user's parent chain is built and queued. Returns success
		 * with a count of the non-group entries the import affected.
		 */
		private JSONObject importStruct(JSONArray gais, boolean onlyNew) throws JSONException {
			JSONObject response = new JSONObject();
			AccountService gs = ServiceLocator.getAccountService(context);
			groupsByUid.clear();
			usersByName.clear();

			ImportJob imports = new ImportJob(context);
			imports.setEnabled(onlyNew);

			for (int i = 0; i < gais.length(); ++i) {
				JSONObject jsonGai = gais.getJSONObject(i);
				if (!hasRequiredFields(jsonGai)) {
					continue;
				}
				// uid 0 marks a user and any other value is a group uid. Entries lacking uid,
				// parentUid or name were skipped above, but parentName is read with getString, so
				// an entry without it throws a JSONException up to handle.
				long uid = jsonGai.optInt("uid");
				int parentUid = jsonGai.getInt("parentUid");
				String parentName = jsonGai.getString("parentName");
				String name = jsonGai.getString("name");

				if (uid == 0) {
					// User
					ImportedUser user;
					if (!usersByName.containsKey(name)) {
						user = new ImportedUser();
						usersByName.put(name, user);
					} else {
						user = usersByName.get(name);
					}
					user.name = name;
					user.emailAddress = jsonGai.optString("emailAddress");
					user.fullName = jsonGai.optString("fullname");
					user.parentUid = parentUid;
					user.parentName = parentName;
				} else {
					ImportedGroup group;
					if (!groupsByUid.containsKey(uid)) {
						group = new ImportedGroup();
						groupsByUid.put(uid, group);
					} else {
						group = groupsByUid.get(uid);
					}
					group.name = name;
					group.parentUid = parentUid;
					group.parentName = parentName;
				}
			}

			// Build the group path below the root for each user and queue the imports.
			for (ImportedUser user : usersByName.values()) {
				ImportedGroup group = groupsByUid.get(user.parentUid);

				List<ImportedGroup> parentGroups = new ArrayList<>();
				// Climbs from the user's parent until it reaches the root name or an unknown uid,
				// then reverses the list; e.g. a user in C, under B, under A, under root yields A,
				// B, C.
				while (group != null && !group.name.equals(GaiDirectInterfaceWrapper.getRootName())) {
					parentGroups.add(group);
					group = groupsByUid.get(group.parentUid);
				}
				Collections.reverse(parentGroups);

				long nameUid = GaiDirectInterfaceWrapper.getRootUid();
				String nameParentName = GaiDirectInterfaceWrapper.getRootName();
				for (ImportedGroup currentGroup : parentGroups) {
					// Each group is created under the uid returned for the previous one. Once
					// addGroup returns -1, the deeper groups are skipped and the user is queued
					// with -1 as its parent uid and the failed group's name.
					if (nameUid != -1L) {
						nameUid = imports.addGroup(currentGroup.name, nameUid, nameParentName);
						nameParentName = currentGroup.name;
					}
				}
				imports.addDirectoryAgentUser(user.name, user.fullName, nameUid, nameParentName,
						null, user.emailAddress, null, null, null);
			}

			GaiOperationResult doImport = gs.newImportOperation(imports).provide();

			response.put("success", true);
			if (doImport.countNonFatal() == 0) {
				response.put("msg", "No changes detected");
			} else {
				// The total counts every entry received, groups included; e.g. 3 users and 2
				// groups, with all users added, gives 3 of 5.
				response.put("msg", doImport.countNonFatal() + " of " + gais.length() + " users imported successfully");
			}

			return response;
		}

		@Override
		public Response2 handle(JSONObject request) {
			JSONObject response = new JSONObject();
			final StringBuilder successes = new StringBuilder();

			try {
				if (request.has("localresults")) {

					JSONObject localResults = request.getJSONObject("localresults");
					if (localResults.has("error")) {
						response.put("error", localResults.getString("error"));

					} else if (localResults.has("fails")) {
						JSONArray fails = localResults.getJSONArray("fails");
						if (fails.length() > 0) {
							StringBuilder failText = new StringBuilder();
							failText.append("The following active directory server(s) failed to import any groups or IDs:");

							failText.append("\n\n");

							for (int i = 0; i < fails.length(); ++i) {
								failText.append(fails.getString(i)).append("\n");
							}
							response.put("error", failText.toString());
						}
					}
					if (localResults.has("successes")) {
						try {
							JSONArray success = localResults.getJSONArray("successes");
							if (success.length() > 0) {
								for (int i = 0; i < success.length(); ++i) {
									successes.append(success.getString(i));

									if (i + 1 < success.length()) {
										successes.append(", ");
									}
								}
							}
						} catch (JSONException e) {
							successes.append("Unable to list successful configs");
						}
					} else {
						successes.append("Unable to list successful configs");
					}
				}

				if (!response.has("error")) {
					if (request.has("gai") && request.has("onlynew")) {
						JSONArray jsonGais = request.getJSONArray("gai");
						boolean enableAll = request.getBoolean("onlynew");

						// Replaces the whole response, so nothing set earlier survives a
						// successful import.
						response = importStruct(jsonGais, enableAll);

					} else {
						response.put("error", "Invalid gai struct transfer message.");
					}
				}
			} catch (Exception ex) {
				try {
					response.put("error", ex.getMessage());
					response.put("error_trace", String.format(HANDLER_NAME + "::processJsonData::%s", AppLogger.getStackTrace(ex)));
				} catch (JSONException e) {
				}
			} finally {
				ServiceLocator.getAccountService(context).refresh();
				ServiceLocator.queueMessage(new SyncFlags.GroupsAndIdsSyncMessage(context.getSerialNumber()));
			}

			// 0 sends nothing. Any other value queues a notice on error, and only 2 also queues
			// the success list.
			int emailNotificationType = request.optInt("emailnotification", 0);
			ServiceLocator.getDefaultAccess().setLastAccess(System.currentTimeMillis(), context.getSerialNumber());

			if (response.has("error")) {
				try {
					if (emailNotificationType != 0 && !ServiceLocator.getAccessPolicy().queueAccountNotice(context, response.getString("error"))) {
						if (AppLogger.getInstance().isErrorEnabled()) {
							AppLogger.getInstance().warn(HANDLER_NAME, "processJsonData", "Unable to queue import fail for Serial: " + context.getSerialNumber());
						}
					}
				} catch (JSONException e) {
				}

			} else if (emailNotificationType == 2) {
				if (!ServiceLocator.getAccessPolicy().queueAccountMessage(context, successes.toString())) {
					if (AppLogger.getInstance().isErrorEnabled()) {
						AppLogger.getInstance().warn(HANDLER_NAME, "processJsonData", "Unable to queue import success for Serial: " + context.getSerialNumber());
					}
				}
			}

			return new JsonMessages.JsonObjectMessage(response);
		}
	}
}
