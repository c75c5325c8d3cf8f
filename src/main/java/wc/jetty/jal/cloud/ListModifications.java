/*
 * Handles the cloud-side list and category operations for one device, identified by the serial
 * passed to the constructor and read back through getIdent(). The work covers editing custom URL
 * categories and applications, reading categories, applications and content groups, showing how a
 * URL is matched, switching the list version and controlling third-party category sync. Every
 * public method returns a JSON string that carries either "success" or "error". Writes go through
 * the URL category store from ServiceLocator, then reloadPlugins refreshes the list plugin's
 * custom entries, then syncArrayAndHybrid pushes the change out. Reads go through the plugin view,
 * so they only see changes after a reload.
 */
package wc.jetty.jal.cloud;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CategoryCommands;
import unnamed.CategoryData;
import unnamed.ClassificationNames;
import unnamed.ServiceLocator;
import unnamed.CustomUrlCleanupJob;
import unnamed.DataRuntimeException;
import unnamed.DebugLogger;
import unnamed.DeviceAddress;
import unnamed.DistinctMetricValuesGetter;
import unnamed.IntParser;
import unnamed.MetricCategorySyncTimerTask;
import unnamed.PluginRegistry;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.configurables.classificationManager;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.MatchInfo;
import wc.utils.list.exp.listNativeInterface;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.utilBlockedContentGroupInfo;

public class ListModifications extends AbstractCloudBase {

	/**
	 * Tag passed to the logging calls in this class to name the source of each message.
	 */
	private static final String CURRENT_CLASS_NAME = "ListModifications";

	/**
	 * The index where custom categories begin.
	 */
	public static final int CUSTOM_CATEGORY_START_INDEX = 1000;

	/**
	 * The index where custom applications begin.
	 */
	public static final int CUSTOM_APPLICATION_START_INDEX = 100000;


	/**
	 * The serial goes to the base class, which builds the device identity that getIdent() returns
	 * to every method here.
	 */
	public ListModifications(String serial) {
		super(serial);
	}

	/**
	 * Notifies the array to sync any configuration changes.
	 */
	private void syncArrayAndHybrid() {
		// Resets the array, hybrid and cloud roles to Optional.empty() on the pairing service and
		// only then calls notifyConfigured, so the notification follows all three resets.
		ServiceLocator.getPairingService(getIdent()).setArrayRole(Optional.empty());
		ServiceLocator.getPairingService(getIdent()).setHybridRole(Optional.empty());
		ServiceLocator.getPairingService(getIdent()).setCloudRole(Optional.empty());
		ServiceLocator.notifyConfigured(getIdent());

		// Categories are pushed to secondary arrays only when this array has any; without
		// secondaries only the pairing step above runs.
		if (array.getInstance().hasSecondaries())
			new CategoryCommands().updateCategories(array.getInstance().arraysCommGet());
	}

	/**
	 * Deletes the given category index from the host policy Note: This function
	 * also handles removing all associated custom urls.
	 *
	 * @param index category index
	 * @return a json string with key(s) <tt>success</tt> and / or 'errors'
	 * @throws JSONException if an error occurs creating the json object
	 */
	public String deleteCategory(int index) throws JSONException {
		// The "error" key takes priority: "success" is added only when no error was recorded. If
		// removeCategory throws, success stays false, so the else branch below replaces the
		// detailed exception text with the generic message, because put overwrites the key.
		JSONObject response = new JSONObject();
		boolean success = false;
		try {
			success = ServiceLocator.getUrlCategoryStore(getIdent()).removeCategory(index);
			// Runs only when removeCategory returned without throwing, including when it returned
			// false.
			syncArrayAndHybrid();
		} catch (DataRuntimeException ex) {
			response.put("error", "Unable to remove category " + index + ", exception: " + ex.getMessage());
		}
		if (success) {
			// The plugin is reloaded only after a removal succeeds, so a failed removal leaves the
			// loaded custom entries as they were.
			if (!reloadPlugins()) {
				response.put("error", "Unable to reload plugins.");
			}
		} else {
			response.put("error", "Unable to remove category " + index);
		}

		if (!response.has("error")) {
			response.put("success", true);
		}
		return response.toString();
	}

	/**
	 * Saves a collection of urls for a category.
	 *
	 * <p>
	 * The <b>valid</b> keys for the input data are:
	 * <li><b>category</b></li>
	 * <li><b>categoryname</b></li>
	 * <li><b>urls</b></li>
	 *
	 * <p>
	 * If <b>category</b> equals "new", then a new category will be added using
	 * the specified categoryname, otherwise the category is assumed to exist
	 * already.
	 *
	 * @param json input data
	 * @return a json string with key(s) <tt>success</tt> and/or <tt>error</tt>;
	 * @throws JSONException if an error occurs creating or parsing the json objects
	 */
	public String saveCategoryUrls(String json) throws JSONException {
		JSONObject response = new JSONObject();
		// getJSONArray throws JSONException when "urls" is missing; that exception leaves the
		// method instead of becoming an error response. The "category" value must be a JSON
		// string, either "new" or an index written as text.
		JSONObject requestData = new JSONObject(json);
		JSONArray urls = requestData.getJSONArray("urls");

		String category = (String) requestData.get("category");
		String categoryName = Configs.cleanseInputParameter((String) requestData.get("categoryname"));
		boolean newCategory = "new".equals(category);
		int index = -1;
		try {
			// Names are checked for duplicates only when creating a category; renaming an existing
			// category skips this check.
			if (newCategory && null != ServiceLocator.getPluginView(getIdent()).getCategoryByName(categoryName)) {
				response.put("error", "Category " + categoryName + " already exists");
			} else {
				if (newCategory) {
					try {
						// The first add is tried as is. On DataRuntimeException, custom categories
						// are initialized to start at CUSTOM_CATEGORY_START_INDEX and the add is
						// retried once; a second failure reaches the outer catch.
						index = ServiceLocator.getUrlCategoryStore(getIdent()).addCategory(categoryName);
					} catch (DataRuntimeException ex1) {
						// there are no custom categories, initialize and try again

						ServiceLocator.getUrlCategoryStore(getIdent()).initCustomCategories(ListModifications.CUSTOM_CATEGORY_START_INDEX);
						index = ServiceLocator.getUrlCategoryStore(getIdent()).addCategory(categoryName);
					}

				} else {

					// Text that is not a number gives -1, which leads to "Invalid category". Only
					// custom indexes are renamed: "1003" takes the new name, while "6" keeps its
					// name but still gets its URL set written below.
					index = IntParser.parseOrDefault(-1, category);
					if (index >= ListModifications.CUSTOM_CATEGORY_START_INDEX) {
						ServiceLocator.getUrlCategoryStore(getIdent()).renameCategory(index, categoryName);
					}
				}

				// let's add!
				if (-1 != index) {
					// A set collapses repeated URLs from the request, so ["a.com","a.com"] is
					// stored as one entry, and the whole set is passed in a single call.
					Set<String> urlSet = new HashSet<String>(urls.length());
					for (int i = 0; i < urls.length(); i++) {
						urlSet.add(urls.getString(i));
					}
					ServiceLocator.getUrlCategoryStore(getIdent()).setCategoryUrls(index, urlSet);
					if (!reloadPlugins()) {
						response.put("error", "Unable to reload plugins.");
					}
				} else {
					response.put("error", "Invalid category: " + categoryName);
				}

				// Runs on both branches above, including when the index was invalid.
				syncArrayAndHybrid();
			}

		} catch (DataRuntimeException ex) {
			response.put("error", "Unexpected error: " + ex);
		}

		if (!response.has("error")) {
			response.put("success", true);
			// The response embeds the category's stored state, read back through getCategoryUrls
			// and parsed into an object, so the caller sees what the store holds after the save.
			response.put("response", new JSONObject(getCategoryUrls(index)));
		}

		return response.toString();
	}

	/**
	 * Returns an object representing all of the urls for the specified category.
	 * <p>
	 * The structure of the response from this function looks like this;
	 * <pre>
	 * {
	 *	"type": "standard",
	 *	"id": 6,
	 *	"editable": false,
	 *	"deletable": false,
	 *	"urls": [
	 *		"4chan.org",
	 *		"10upgroupstream.com"
	 *	]
	 * }
	 * </pre>
	 *
	 * @see #getApplicationUrls(int)
	 * @param index category index
	 * @return a JSON object with the structure described above
	 * @throws JSONException if an error occurs creating the JSON data
	 */
	public final String getCategoryUrls(int index) throws JSONException {
		JSONObject response = new JSONObject();

		// URLs are fetched before the category is checked. A missing category still returns only
		// the error, with no "success" key.
		Collection<String> urls = ServiceLocator.getUrlCategoryStore(getIdent()).getCategoryUrls(index);
		CategoryData category = ServiceLocator.getPluginView(getIdent()).getCategory(index);
		if (category == null) {
			response.put("error", "Unable to find category with index: " + index);
		} else {
			response.put("id", category.getUid());
			// Deletable, editable and type all follow isCustom, so built-in categories are always
			// reported as read-only "standard".
			response.put("deletable", category.isCustom());
			response.put("editable", category.isCustom());
			response.put("type", category.isCustom() ? "custom" : "standard");
			JSONArray array = new JSONArray();
			for (String url : urls) {
				array.put(url);
			}
			response.put("urls", array);
		}

		if (!response.has("error")) {
			response.put("success", true);
		}
		return response.toString();
	}

	/**
	 * Enqueues a job to cleanup custom list URL entries.
	 *
	 * @see CustomUrlCleanupJob
	 * @return a JSON string with the keys <tt>succes</tt> and <tt>enqueue</tt>
	 */
	public final String cleanupCustomUrlEntries() {
		// The count returned by enqueue is reported under "enqueue"; the job runs later on the job
		// queue, not during this call.
		int enqueued = jobQueue.getInstance().enqueue(new CustomUrlCleanupJob(getIdent()), true);
		JSONObject output = new JSONObject();
		output.put("succes", true);
		output.put("enqueue", enqueued);
		return output.toString();
	}

	/**
	 * Returns an object representing all of the information about the specified category.
	 * The structure of the response from this function looks like this;
	 * <pre>
	 * {
	 * 	"info": {
	 * 		"name": "Alcohol",
	 * 		"description": "Sites that facilitate the selling, buying or consumption of alcoholic beverages. This category does not include cooking recipes, as well as the entertainment content arated more appropriately in the \"Entertainment\" category.",
	 * 		"custom": true,
	 * 		"index": 1034
	 * 	},
	 * 	"success": true
	 * }
	 * </pre>
	 *
	 * @param index category index
	 * @return a JSON object with the structure described above
	 */
	public final String getCategoryData(int index) {
		JSONObject response = new JSONObject();
		// An unknown index returns at once with only "error" and no "success" key.
		CategoryData category = ServiceLocator.getPluginView(getIdent()).getCategory(index);
		if (category == null) {
			response.put("error", "Invalid category index " + index);
			return response.toString();
		}


		JSONObject info = new JSONObject();
		info.put("custom", category.isCustom());
		info.put("index", category.getUid());
		info.put("name", category.getReportName());
		// Besides the fields in the example above, info also carries the classification value.
		info.put("classification", category.getClassification());
		info.put("description", category.getDescription());
		response.put("info", info);
		response.put("success", true);
		return response.toString();
	}

	/**
	 * Returns all categories
	 *
	 * @param includeSuppressed to include suppressed categories. Otherwise, the
	 * category must be auditable.
	 * @return a json object with key(s) of <tt>categories</tt> or <tt>error</tt>
	 */
	public final String getCategories(boolean includeSuppressed) {
		// Uses the block policy named "Default" to fill in each category's "blocked" flag.
		return getCategories(includeSuppressed, "Default");
	}

	/**
	 * Returns categories for the given view name
	 *
	 * @param includeSuppressed to include suppressed categories. Otherwise, the
	 * category must be auditable.
	 * @param viewName the name of the view to use
	 * @return a json object with key(s) of <tt>categories</tt> or <tt>error</tt>
	 */
	public final String getCategories(boolean includeSuppressed, String viewName) {
		JSONObject outer = new JSONObject();
		JSONArray categories = new JSONArray();
		// Sorts by getName ignoring case, while the output shows getReportName. The TreeSet treats
		// names that match ignoring case as the same element, so only the first such category
		// added is kept.
		Comparator<CategoryData> sortCats = new Comparator<CategoryData>() {
			@Override
			public int compare(CategoryData cat1, CategoryData cat2) {
				return cat1.getName().compareToIgnoreCase(cat2.getName());
			}
		};

		Set<CategoryData> cats = ServiceLocator.getPluginView(getIdent()).getCategories();
		Set<CategoryData> sortedCats = new TreeSet<CategoryData>(sortCats);
		sortedCats.addAll(cats);

		// Looks up the named block policy among the "BLOCK" policy blocks. When no policy has that
		// name this is null, and every category is reported as "blocked" "0".
		policyDataBlock viewPolicy = ServiceLocator.getPolicyBlocks(getIdent(), "BLOCK").getByName(viewName);

		try {
			for (CategoryData cat : sortedCats) {
				// Unless suppressed categories are requested, only auditable categories are
				// listed.
				if (includeSuppressed || cat.isAuditable()) {
					JSONObject object = new JSONObject();
					int uid = cat.getUid();

					object.put("custom", cat.isCustom());
					object.put("index", uid);
					object.put("name", cat.getReportName());
					object.put("classification", cat.getClassification());

					if (viewPolicy != null && viewPolicy.getCategoryBlockedInfo(uid) != null) {
						// The blocked flag is the string "1" or "0", not a boolean; it is "1" when
						// the policy has block info for the category's uid.
						object.put("blocked", "1");
					} else {
						object.put("blocked", "0");
					}
					object.put("description", cat.getDescription());
					categories.put(object);
				}
			}

			outer.put("categories", categories);
		} catch (JSONException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, "getCategories", "ERROR:" + e);
			}
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getCategories", e);
			}
		}
		return outer.toString();
	}

	/**
	 * Follows the same steps as deleteCategory for an application number: remove, sync, reload
	 * only on success, and report "success" only when no error was set. If the store throws, the
	 * generic message replaces the exception text.
	 */
	public String deleteApplication(int appNumber) throws JSONException {
		JSONObject output = new JSONObject();
		boolean success = false;
		try {
			success = ServiceLocator.getUrlCategoryStore(getIdent()).deleteApplication(appNumber);
			syncArrayAndHybrid();
		} catch (DataRuntimeException ex) {
			output.put("error", "Unable to remove application " + appNumber + ", exception: " + ex.getMessage());
		}
		if (success) {
			if (!reloadPlugins()) {
				output.put("error", "Unable to reload plugins.");
			}
		} else {
			output.put("error", "Unable to remove application " + appNumber);
		}

		if (!output.has("error")) {
			output.put("success", true);
		}
		return output.toString();
	}

	/**
	 * Expects "urls" as an array, "application" as "new" or an id in text, "category" as an int
	 * and "applicationname"; getString and getInt throw JSONException when a key is missing.
	 */
	public String saveApplicationUrls(String json) throws JSONException {
		JSONObject response = new JSONObject();
		JSONObject requestData = new JSONObject(json);

		JSONArray arUrl = requestData.getJSONArray("urls");

		String strApp = requestData.getString("application");

		int category = requestData.getInt("category");
		String strAppName = Configs.cleanseInputParameter(requestData.getString("applicationname"));

		boolean newApp = "new".equals(strApp);
		int appId = -1;
		try {
			// The duplicate check compares the new name, ignoring case, against every application
			// in the plugin view.
			if (newApp && ServiceLocator.getPluginView(getIdent()).getApplications().stream().anyMatch(a -> a.getName().equalsIgnoreCase(strAppName))) {
				response.put("error", "Application " + strAppName + " already exists");
			} else {
				if (newApp) {
					try {
						// If adding fails, custom applications are initialized to start at
						// CUSTOM_APPLICATION_START_INDEX and the add is retried once; a second
						// failure reaches the outer catch.
						appId = ServiceLocator.getUrlCategoryStore(getIdent()).addApplication(strAppName, category);
					} catch (DataRuntimeException ex1) {
						// there are no custom apps, initialize and try again
						ServiceLocator.getUrlCategoryStore(getIdent()).initCustomApplications(ListModifications.CUSTOM_APPLICATION_START_INDEX);
						appId = ServiceLocator.getUrlCategoryStore(getIdent()).addApplication(strAppName, category);
					}
				} else {
					// Name and category are updated only for ids of 100000 and above; a lower id
					// keeps its metadata, but its URL set is still written below.
					appId = IntParser.parseOrDefault(-1, strApp);
					if (appId >= 100000) {
						ServiceLocator.getUrlCategoryStore(getIdent()).setApplication(appId, strAppName, category);
					}
				}
				// let's add!
				if (-1 != appId) {
					Set<String> urlSet = new HashSet<String>(arUrl.length());
					for (int i = 0; i < arUrl.length(); i++) {
						urlSet.add(arUrl.getString(i));
					}
					ServiceLocator.getUrlCategoryStore(getIdent()).setApplicationUrls(appId, urlSet);
					if (!reloadPlugins()) {
						response.put("error", "Unable to reload plugins.");
					}
				} else {
					response.put("error", "Invalid application " + strAppName);
				}
				// Runs whether or not the application id was valid.
				syncArrayAndHybrid();
			}
		} catch (DataRuntimeException ex) {
			response.put("error", "Unexpected error: " + ex);
		}
		if (!response.has("error")) {
			response.put("success", true);
			// Embeds the stored application state read back after the save, in the same way as
			// saveCategoryUrls.
			response.put("response", new JSONObject(getApplicationUrls(appId)));
		}
		return response.toString();
	}

	public final String getApplicationData(int appId) {
		JSONObject output = new JSONObject();
		// A missing application returns only "error"; otherwise the result has its custom flag, id
		// and name.
		AppSiteInfo app = ServiceLocator.getPluginView(getIdent()).getApplication(appId);
		if (app == null) {
			output.put("error", "Invalid application index " + appId);
			return output.toString();
		}

		JSONObject info = new JSONObject();
		info.put("custom", app.isCustom());
		info.put("index", app.getId());
		info.put("name", app.getName());
		output.put("info", info);
		output.put("success", true);
		return output.toString();
	}

	public final String getApplications() {
		JSONObject response = new JSONObject();
		Set<AppSiteInfo> apps = ServiceLocator.getPluginView(getIdent()).getApplications();
		JSONArray array = new JSONArray();
		// Applications are sorted by name ignoring case. Unlike getCategories, sorting a stream
		// drops nothing, so names differing only in case all appear; forEachOrdered keeps the
		// sorted order in the array.
		apps.stream().sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName())).map(app -> {
			JSONObject breakdownObject = new JSONObject();
			breakdownObject.put("custom", app.isCustom());
			breakdownObject.put("index", app.getId());
			breakdownObject.put("name", app.getName());
			return breakdownObject;
		}).forEachOrdered(array::put);

		response.put("apps", array);
		response.put("success", true);
		return response.toString();
	}

	public final String getApplicationUrls(int applicationId) throws JSONException {
		JSONObject response = new JSONObject();

		// Like getCategoryUrls, but it also reports the application's category index.
		Collection<String> urls = ServiceLocator.getUrlCategoryStore(getIdent()).getApplicationUrls(applicationId);
		AppSiteInfo app = ServiceLocator.getPluginView(getIdent()).getApplication(applicationId);
		if (app == null) {
			response.put("error", "Unable to find application with index: " + applicationId);
		} else {
			response.put("id", app.getId());
			response.put("category", app.getCategoryIndex());
			response.put("deletable", app.isCustom());
			response.put("editable", app.isCustom());
			response.put("type", app.isCustom() ? "custom" : "standard");
			JSONArray array = new JSONArray();
			urls.forEach(url -> array.put(url));
			response.put("urls", array);
		}

		if (!response.has("error")) {
			response.put("success", true);
		}
		return response.toString();
	}

	public String getPredefinedContentTypes() {
		JSONObject outer = new JSONObject();
		JSONArray contentTypes = new JSONArray();
		try {

			// Each content group from the content XML reader becomes an object with its category
			// index as "key", its name as "label" and its checkbox content list as "content".
			Iterator<utilBlockedContentGroupInfo> contentGroupIt = cfsCfgMaster.contentXmlReader.getContentGroups();
			while (contentGroupIt.hasNext()) {
				utilBlockedContentGroupInfo ci = contentGroupIt.next();
				JSONObject contentGroupObject = new JSONObject();

				contentGroupObject.put("key", ci.catIndexGet());
				contentGroupObject.put("label", ci.nameGet());
				contentGroupObject.put("content", ci.getContentListForCheckbox());
				contentTypes.put(contentGroupObject);
			}

			outer.put("contentgroups", contentTypes);
		} catch (JSONException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, "getCategories", "ERROR:" + e);
			}
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getCategories", e);
			}
		}
		return outer.toString();
	}

	/**
	 * Input looks like {"classes":[{"i":12,"c":2}]}, where "i" is a category index and "c" is the
	 * new classification. Unknown indexes and unchanged values are skipped. A JSON error partway
	 * through returns the fixed error string, and changes already made stay applied.
	 */
	public String setCategoryClassifications(String json) {
		final String signature = "setCategoryClassifications:" + getIdent().getSerialNumber() + ":";
		try {
			JSONObject response = new JSONObject();
			JSONObject inputObj = new JSONObject(json);
			if (!inputObj.has("classes")) {
				response.put("error", "No classes keyword for classification data.");
				return response.toString();
			}

			JSONArray classes = inputObj.getJSONArray("classes");
			nativeListPluginV7 plugin = ServiceLocator.getPluginView(getIdent()).getPlugin();
			for (int i = 0; i < classes.length(); i++) {
				JSONObject currentObj = classes.getJSONObject(i);

				CategoryData category = plugin.getCategory(currentObj.getInt("i"));
				if (category != null) {
					int classification = currentObj.getInt("c");
					if (classification != category.getClassification()) {
						if (logging.getInstance().pminReady()) {
							logging.getInstance().pmin(CURRENT_CLASS_NAME, signature, String.format("Changing classification %s of %s with object id %d to %s", ClassificationNames.nameOf(category.getClassification()), category.getName(), category.identityHash(), ClassificationNames.nameOf(classification)));
						}
						// The new classification is set in the plugin first. The category is then
						// renamed to its current, unchanged name, and finally the local
						// CategoryData is updated.
						plugin.setCategoryClassification(category.getUid(), classification);

						plugin.renameCategory(category.getUid(), category.getName());
						category.setClassification(classification);
					}
				}
			}
			// After the loop the default policy is cleared and the plugins are reloaded, but the
			// reload result is ignored. Categories are pushed to secondaries, but, unlike the edit
			// methods, the pairing roles are not reset.
			classificationManager.getInstance().clearDefaultPolicy();
			reloadPlugins();
			if (array.getInstance().hasSecondaries()) {
				new CategoryCommands().updateCategories(array.getInstance().arraysCommGet());
			}
			response.put("success", true);
			return response.toString();
		} catch (org.json.JSONException ex) {
			return "{ \"error\" : \"Bad JSON data\" }";
		}
	}

	public String checkUrl(String json) {
		final String signature = "checkUrl";
		String strReturn = null;
		try {
			JSONObject inputObj = new JSONObject(json);
			final String lowcaseUrl;
			if (!inputObj.has("url")) {
				strReturn = "{ \"error\" : \"No URL to check\" }";
			} else {
				// The URL is lowercased once; that lowercased value is used for matching, for the
				// block check and in the response.
				lowcaseUrl = inputObj.getString("url").toLowerCase();

				// An optional "sn" key checks the URL against another device's plugin and policy
				// instead of this one.
				DeviceAddress ident = inputObj.has("sn") ? DeviceAddress.ofSerial(inputObj.getString("sn")) : getIdent();

				JSONObject response = new JSONObject();

				nativeListPluginV7 plugin = ServiceLocator.getPluginView(ident).getPlugin();

				if (null != plugin) {
					MatchInfo[] matches = plugin.getMatchInfo(lowcaseUrl);
					policyDataBlock viewPolicy = ServiceLocator.getPolicyBlocks(ident, "BLOCK").getByName("Default");
					JSONArray matchesArray = new JSONArray();
					if (matches != null && matches.length > 0) {
						// add matches in ranking order
						TreeMap<Integer, MatchInfo> matchMap = new TreeMap<Integer, MatchInfo>(Collections.reverseOrder());
						for (int i = 0; i < matches.length; i++) {
							if (matches[i].listTypeGet() != 4) {
								matchMap.put(matches[i].rankGet(), matches[i]);
							}
						}

						for (final MatchInfo match : matchMap.values()) {
							JSONObject matchData = match.toJSON();
							int categoryIndex = match.categoryIndexGet();
							if (null != viewPolicy) {
								// The Default block policy's result for this category and URL is
								// stored in text form.
								matchData.put("blockorallow", viewPolicy.isCategoryBlocked(categoryIndex, lowcaseUrl).toString());
							}
							CategoryData category = plugin.getCategory(categoryIndex);
							// An unknown category still produces an entry, but with an error text
							// and none of the fields below.
							if (category == null) {
								matchData.put("category", "ERROR: Category index " + categoryIndex + " not found!");
								matchesArray.put(matchData);
								continue;
							}
							matchData.put("category", category.getName());
							matchData.put("objectid", category.identityHash());
							// Category 0 is reported only if nothing has been added before it,
							// which is possible only when it has the highest kept rank or every
							// higher match was skipped. Its description is cut to the first
							// sentence: "Foo. Bar." becomes "Foo.".
							if (match.categoryIndexGet() == 0) {
								// check if there are other matches
								if (matchesArray.length() > 0) { // ignore 0 now
									// and continue
									continue;
								}
								String description = category.getDescription();
								final int firstSentence = description.indexOf(".");
								if (-1 != firstSentence) {
									matchData.put("description", description.substring(0, firstSentence + 1));
								} else {
									matchData.put("description", description);
								}
							} else if (categoryIndex < CUSTOM_CATEGORY_START_INDEX) {
								matchData.put("description", category.getDescription());
							} else {
								matchData.put("description", "User-created category");
							}

							// application information
							if (match.tagIndexGet() > 0) {
								AppSiteInfo app = plugin.getAppSite(match.tagIndexGet());
								if (app != null) {
									matchData.put("app", getAppSiteName(app));
								}
							}

							matchData.put("classification", ClassificationNames.nameOf(category.getClassification()));
							matchData.put("method", listNativeInterface.getListName(match.listTypeGet()));
							matchesArray.put(matchData);
						}
						matchMap.clear();
					}

					// append default match if there are no matches
					if (matchesArray.length() == 0) {
						JSONObject matchData = new JSONObject();
						int categoryIndex = 0;
						if (null != viewPolicy) {
							matchData.put("blockorallow", viewPolicy.isCategoryBlocked(categoryIndex, lowcaseUrl).toString());
						}
						CategoryData category = plugin.getCategory(categoryIndex);
						if (category == null) {
							matchData.put("category", "ERROR: Category index " + categoryIndex + " not found!");
						} else {
							matchData.put("category", category.getName());
							matchData.put("description", category.getDescription());
							matchData.put("classification", ClassificationNames.nameOf(category.getClassification()));
							matchData.put("method", listNativeInterface.getListName(1));
						}
						matchesArray.put(matchData);
					}

					response.put("url", lowcaseUrl);
					response.put("matches", matchesArray);
					// "success" here is the string "1", not a boolean as in the other methods.
					response.put("success", "1");
					strReturn = response.toString();
				} else {
					strReturn = "{ \"error\" : \"Unable to load native v7 list plugin\" }";
				}
			}
		} catch (Exception ex) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, signature, "ERROR:Check URL-Submit.");
			}
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, signature, ex);
			}
			if (ex.getCause() != null) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, signature, ex.getCause());
				}
			}
			strReturn = "{ \"error\" : \"" + ex + "\" }";
		}
		return strReturn;
	}

	/**
	 * Walks up the parent chain and puts each ancestor in front: "Chat" with parent "Messenger"
	 * and grandparent "Social" gives "Social - Messenger - Chat". A null app gives null.
	 */
	private String getAppSiteName(AppSiteInfo app) {
		if (null != app) {
			String name = app.getName();
			Optional<AppSiteInfo> parent = app.getParent();
			while (parent.isPresent()) {
				name = parent.get().getName() + " - " + name;
				parent = parent.get().getParent();
			}

			return name;
		}

		return null;
	}

	/**
	 * Reloads the list plugin *and* its custom categories/urls.
	 *
	 * @return <tt>true</tt> if the reload succeeded
	 */
	private boolean reloadPlugins() {
		// Callers treat false as an error in their responses; setCategoryClassifications ignores
		// the result.
		return ServiceLocator.getPluginView(getIdent()).getPlugin().reloadCustomEntriesAndCategories();
	}

	/**
	 * Returns the status of the plugin.
	 *
	 * @return <tt>true</tt> if the list has been loaded
	 *
	 */
	public boolean isListLoaded() {
		return ServiceLocator.getPluginView(getIdent()).getPlugin().isOk();
	}

	public String conversionReportAvailable() {
		JSONObject response = new JSONObject();
		// A missing or empty setting gives reportavailable false with an empty array. Otherwise
		// the stored text is parsed as a JSON array, and text that is not an array throws
		// JSONException out of the method.
		String policyData = ServiceLocator.getCustomerSettings(getIdent()).getValue("KVCONVERSION_REPORT");
		if (policyData == null || policyData.isEmpty()) {
			response.put("reportavailable", false);
			response.put("policydata", new JSONArray());
		} else {
			response.put("reportavailable", true);
			response.put("policydata", new JSONArray(policyData));
		}

		response.put("success", true);
		return response.toString();
	}

	/**
	 * returns the configured list version or <tt>-1</tt> if the list cfg block
	 * does not exist.
	 *
	 * @return the configured list version or <tt>-1</tt>
	 */
	public int getListVersion() {
		int itemp = -1;
		// Gives -1 when no list config block exists.
		final pluginCfgData cfg = listhackInterface.getInstance().getListConfig();
		if (null != cfg) {
			itemp = cfg.getListVersion();
		}
		return itemp;
	}

	/**
	 * Tries to configure the given list version.
	 *
	 * @param version the list version to configure (9 or 10)
	 * @return a json string with key(s) <tt>success</tt> or <tt>error</tt>
	 */
	public String setListVersion(String version) {
		final String signature = "setListVersion";
		JSONObject output = new JSONObject();
		int listVersion = 0;
		try {
			// Only "9" and "10" are accepted. Any other number, or text that is not a number,
			// returns an error before anything is changed.
			listVersion = Integer.parseInt(version);
		} catch (NumberFormatException ex) {
			output.put("error", "Version Not-a-Number");
			return output.toString();
		}

		if (listVersion != 9 && listVersion != 10) {
			output.put("error", "Not a valid list version: " + listVersion);
			return output.toString();
		}

		final pluginCfgData plugListener = listhackInterface.getInstance().getListConfig();
		if (null == plugListener) {
			output.put("error", "List not configured. Try Repair list.");
			return output.toString();
		}

		final int currentListVer = plugListener.getListVersion();
		// Asking for the version already set returns success without touching the URLs, the
		// plugins or the repair file.
		if (currentListVer == listVersion) {
			// nothing to do
			output.put("success", true);
			return output.toString();
		}

		// update urls (HTTP and FTP)
		String prefix = "/v%d/";
		// Replaces every "/v<current>/" segment with the new version in both remote URLs, so
		// ".../v9/list" becomes ".../v10/list". A URL without that segment stays the same.
		String urlUpdated = plugListener.remoteUrlGet().replace(String.format(prefix, currentListVer), String.format(prefix, listVersion));
		String ftpUpdated = plugListener.remoteFtpGet().replace(String.format(prefix, currentListVer), String.format(prefix, listVersion));
		if (DebugLogger.getInstance().debugReady()) {
			DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, signature, "Changing HTTP: " + urlUpdated);
			DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, signature, "Changing FTP: " + ftpUpdated);
		}
		plugListener.remoteUrlSet(urlUpdated);
		plugListener.remoteFtpSet(ftpUpdated);

		// The plugins are cleared, the repair file is created and the same config is registered
		// again, in that order. Since createNewFile only creates a missing file, an existing file
		// is left as is; an IOException is only logged and success is still returned.
		PluginRegistry.getInstance().clearPlugins();

		try {
			// create the repair file to force a list update
			new File(nativeListPluginV7.REPAIR_FILE).createNewFile();
		} catch (IOException ex) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, signature, "Exception switching list versions: " + ex.getMessage());
			}
		}
		PluginRegistry.getInstance().registerPlugin(plugListener);
		output.put("success", true);
		return output.toString();
	}

	public String getThirdPartyConfiguration() {
		JSONObject output = new JSONObject();
		// Reports false when the customer setting has never been stored.
		output.put("thirdparty_category_sync", ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_THIRDPARTY_CATEGORY_SYNC_ENABLED", false));
		output.put("success", true);
		return output.toString();
	}

	public String setThirdPartyConfiguration(boolean thirdpartyCategorySync) {
		JSONObject output = new JSONObject();
		// The flag is saved first. Turning sync on schedules a new sync timer task, and turning it
		// off unregisters the task by its fixed name.
		ServiceLocator.setDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_THIRDPARTY_CATEGORY_SYNC_ENABLED", thirdpartyCategorySync);
		output.put("success", true);
		if (thirdpartyCategorySync) {
			ServiceLocator.getSchedulingTimer().schedule(new MetricCategorySyncTimerTask(getIdent()));
		} else {
			ServiceLocator.getSchedulingTimer().unregister("Metric Category Sync Timer Task");
		}

		return output.toString();
	}

	public String syncThirdPartyCategories() {
		final JSONObject returnValue = new JSONObject();
		// The listener callbacks write straight into returnValue. An error sets "error" and
		// "trace", and a completed count sets "success" and the number added.
		MetricCategorySyncTimerTask task = new MetricCategorySyncTimerTask(getIdent(), new MetricCategorySyncTimerTask.StatusListener() {
			@Override
			public void setError(String message, String userMessage) {
				returnValue.put("error", message);
				returnValue.put("trace", userMessage);
			}

			@Override
			public void setNumberOfEntries(int i) {
				returnValue.put("success", true);
				returnValue.put("numberofcategoriesadded", i);
			}
		});
		// The task runs on this thread, so returnValue is filled in before it is returned. If
		// neither callback is called, the result is "{}".
		task.doTask();
		return returnValue.toString();
	}

	public static Collection<DistinctMetricValuesGetter.DistinctValue> getDistinctCategories(DeviceAddress deviceAddress) throws Exception {
		// The look-back period is the customer's REPORTING_LOW_LIMIT, default 3 and capped at 12:
		// a setting of 18 gives 12 months.
		int months = Math.min(12, ServiceLocator.getDataIntOr(deviceAddress, ServiceLocator.DataScope.CUSTOMER_DATA, "REPORTING_LOW_LIMIT", 3));
		ZonedDateTime startDate = ZonedDateTime.now(ServiceLocator.getZoneSettings(deviceAddress).getZoneId()).minusMonths(months);
		// Uses an empty serial when the address equals DeviceAddress.fourSerial; otherwise it uses
		// the device's own serial.
		String deviceSerial = deviceAddress.equals(DeviceAddress.fourSerial) ? "" : deviceAddress.getSerialNumber();
		DistinctMetricValuesGetter getter = new DistinctMetricValuesGetter(deviceSerial, "category");
		// Asks for up to 10000 distinct category values, with top entries left out, over the range
		// from months ago to one month past now in the device's time zone.
		Collection<DistinctMetricValuesGetter.DistinctValue> distinctCategories = getter.withSize(10000).withDateRange(startDate, ZonedDateTime.now(ServiceLocator.getZoneSettings(deviceAddress).getZoneId()).plusMonths(1l)).withIncludeTop(false).call();
		return distinctCategories;
	}
}
