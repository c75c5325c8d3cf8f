package wc.utils.list;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.CategoryData;
import unnamed.DeviceAddress;
import unnamed.ExtendedInterface;
import unnamed.PluginRegistry;
import unnamed.StringUtils;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.logging.logging;

/**
 * The list as the rest of the product sees it: starts, reloads and updates the list plugins of the
 * plugin registry, reports their state, resolves categories of urls, and keeps the custom
 * categories, whose files (one a category, "KEYWORD=value" lines) it writes into the custom
 * category plugin's folder.
 */
public final class listhackInterface {
	private static final String CURRENT_CLASS_NAME = "listhackInterface";
	/** Category 3 of the list holds banners and ads. */
	private static final int BANNER_AD_CATEGORY = 3;

	private static final listhackInterface INSTANCE = new listhackInterface();

	private volatile boolean busy = false;

	private listhackInterface() {
	}

	public static listhackInterface getInstance() {
		return INSTANCE;
	}

	private static PluginRegistry registry() {
		return PluginRegistry.getInstance();
	}

	// ---- start, reload and update ----

	/**
	 * Reads plugins.xml, starts every plugin and loads the category names.
	 */
	public boolean startup() {
		busy = true;
		try {
			registry().loadPlugins();
			boolean started = registry().startupAll();
			registry().loadAllCategoryNames();
			return started;
		} finally {
			busy = false;
		}
	}

	public boolean shutdown() {
		return registry().shutdownAll();
	}

	/**
	 * Writes the plugins' settings to plugins.xml, stops the plugins and starts them again from it.
	 */
	public boolean reloadPlugins() {
		writeConfig();
		shutdown();
		return startup();
	}

	/**
	 * Reloads the lists of the running plugins.
	 */
	public boolean reloadList() {
		busy = true;
		try {
			registry().reloadAll();
			registry().loadAllCategoryNames();
			return isLoadOk();
		} finally {
			busy = false;
		}
	}

	/**
	 * Reloads the category names after categories changed.
	 */
	public void refresh() {
		registry().loadAllCategoryNames();
	}

	/**
	 * Merges a downloaded list file into the list of the named plugin.
	 */
	public boolean updateListWar(String pluginName, String filename) {
		busy = true;
		try {
			return registry().updatePlugin(pluginName, filename);
		} finally {
			busy = false;
		}
	}

	/** The date of the loaded standard list (the time of its file), 0 when none is loaded. */
	public long getImportContext() {
		pluginCfgData list = getStandardListData();
		return list == null ? 0L : new File(list.listFilenameGet()).lastModified();
	}

	/** Queues a download of the lists; false when the job could not be queued. */
	public boolean downloadList() {
		return wc.utils.jobqueue.jobQueue.getInstance().enqueue(new wc.cf.server.jobQueueDataList(), true) >= 0;
	}

	public void writeConfig() {
		registry().writePluginsXml();
	}

	/**
	 * Writes the protocol definitions of the standard list to the given file.
	 */
	public boolean saveProtocolDefinitions(String destination) {
		pluginCfgData list = getStandardListData();
		return list != null && ExtendedInterface.getInstance().exportProtocols(list.listFilenameGet(), destination);
	}

	// ---- state ----

	/** The list is loaded: every plugin started. */
	public boolean isListLoaded() {
		return registry().allInitialized();
	}

	/** Every plugin is fine. */
	public boolean isListOk() {
		return registry().allPluginsOk();
	}

	/** The plugins run, some with a warning. */
	public boolean hasListWarning() {
		return registry().hasPluginWarning() && !registry().hasPluginError();
	}

	public boolean isLoadOk() {
		return registry().allInitialized() && !registry().hasPluginError();
	}

	public boolean isBusy() {
		return busy;
	}

	public String getLoadErrors() {
		return registry().getLastErrorMessage();
	}

	@Override
	public String toString() {
		return CURRENT_CLASS_NAME + ": " + registry();
	}

	// ---- plugins ----

	/**
	 * The standard (native) list plugin, else the first plugin; null without plugins.
	 */
	public pluginCfgData getStandardListData() {
		pluginCfgData first = null;
		for (Iterator<pluginCfgData> i = registry().iteratePlugins(); i.hasNext();) {
			pluginCfgData pcd = i.next();
			if (pcd.isNativeListPlugin()) {
				return pcd;
			}
			if (first == null) {
				first = pcd;
			}
		}
		return first;
	}

	public pluginCfgData getPluginCfg() {
		return getStandardListData();
	}

	public pluginCfgData pluginCfgGet() {
		return getStandardListData();
	}

	public pluginCfgData pluginCfgDataGet() {
		return getStandardListData();
	}

	public pluginCfgData getListConfig() {
		return getStandardListData();
	}

	public pluginCfgData pluginLoaderGet() {
		return getStandardListData();
	}

	public pluginCfgData getListPlugin() {
		return getStandardListData();
	}

	public String listNameGet() {
		pluginCfgData list = getStandardListData();
		return list == null ? "" : list.pluginGet().getPluginName();
	}

	/**
	 * The standard list plugin when it is the native one: its custom categories are those of the
	 * custom url entries (cloud.ListModifications), which it filters with.
	 */
	private nativeListPluginV7 nativePlugin() {
		pluginCfgData list = getStandardListData();
		return list != null && list.isNativeListPlugin() ? (nativeListPluginV7) list.pluginGet() : null;
	}

	private customCategoryPlugin customPlugin() {
		for (Iterator<pluginCfgData> i = registry().iteratePlugins(); i.hasNext();) {
			pluginCfgData pcd = i.next();
			if (pcd.pluginGet() instanceof customCategoryPlugin) {
				return (customCategoryPlugin) pcd.pluginGet();
			}
		}
		return null;
	}

	// ---- categories ----

	public Set<CategoryData> categoriesGet() {
		return registry().getCategories();
	}

	public Set<CategoryData> getCategories() {
		return categoriesGet();
	}

	public Set<CategoryData> getCategoryList() {
		return categoriesGet();
	}

	public Set<CategoryData> getAllCategories() {
		return categoriesGet();
	}

	private CategoryData category(int uid) {
		for (CategoryData cd : categoriesGet()) {
			if (cd.getUid() == uid) {
				return cd;
			}
		}
		return null;
	}

	public int getCategoryId(CategoryData category) {
		return category.getUid();
	}

	public int getCategoryNumber(CategoryData category) {
		return category.getUid();
	}

	public int getCategoryIndex(CategoryData category) {
		return category.getUid();
	}

	/**
	 * @return the classification of the category, -1 for an unknown category
	 */
	public int getClassificationIndex(int uid) {
		CategoryData cd = category(uid);
		return cd == null ? -1 : cd.getClassification();
	}

	public int categoryClassificationGet(int uid) {
		return getClassificationIndex(uid);
	}

	public int classificationGet(int uid) {
		return getClassificationIndex(uid);
	}

	/**
	 * @return the index of the category of this name (as shown or in reports), -1 if none
	 */
	public int indexOfCategory(String name) {
		for (CategoryData cd : categoriesGet()) {
			if (name != null && (name.equals(cd.getName()) || name.equals(cd.getReportName()))) {
				return cd.getUid();
			}
		}
		return -1;
	}

	public String categoryNameGet(int uid) {
		CategoryData cd = category(uid);
		return cd == null ? "" : cd.getName();
	}

	public String categoryNameAt(int uid) {
		return categoryNameGet(uid);
	}

	public String categoryDescriptionGet(int uid) {
		CategoryData cd = category(uid);
		return cd == null ? "" : cd.getDescription();
	}

	public String appSiteNameAt(int index) {
		pluginCfgData list = getStandardListData();
		if (list != null && list.pluginGet() instanceof nativeListPluginV7) {
			AppSiteInfo app = ((nativeListPluginV7) list.pluginGet()).getAppSite(index);
			if (app != null) {
				return app.getName();
			}
		}
		return "";
	}

	public CategoryData categoryForUrl(String url) {
		return registry().getCategoryForUrl(url);
	}

	/**
	 * @return the index of the url's category for the account, -1 when none is found
	 */
	public int getCategoryUid(String url, DeviceAddress account) {
		CategoryData cd = registry().resolveCategoryForUrl(url, account);
		return cd == null ? -1 : cd.getUid();
	}

	/**
	 * The key that urls of one site share: the raw domain name.
	 */
	public String toLookupKey(String domain) {
		return StringUtils.getRawDomainName(domain);
	}

	/**
	 * @return the name of the category of the url, "" when none is found
	 */
	public String lookupCategory(String url) {
		CategoryData cd = categoryForUrl(url);
		return cd == null ? "" : cd.getName();
	}

	public boolean isStandardCategory(int uid) {
		CategoryData cd = category(uid);
		return cd != null && !cd.isCustom();
	}

	public boolean isBannerAdCategory(int uid) {
		return uid == BANNER_AD_CATEGORY;
	}

	public Collection<String> urlsGet(int uid) {
		CategoryData cd = category(uid);
		return cd == null ? new ArrayList<String>() : registry().getSupplementalUrls(cd);
	}

	// ---- custom categories ----

	public int customCategoryCountGet() {
		int count = 0;
		for (CategoryData cd : categoriesGet()) {
			if (cd.isCustom()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds a custom category: to the native list's custom url entries, else in memory to the custom
	 * category plugin; categoriesSave writes it and loads it into the list.
	 *
	 * @return its index, -1 without either plugin
	 */
	public int customCategoryAdd(String name) {
		nativeListPluginV7 list = nativePlugin();
		if (list != null) {
			return list.addNewCategory(name);
		}
		customCategoryPlugin plugin = customPlugin();
		return plugin == null ? -1 : plugin.addNewCategory(name).getUid();
	}

	public void categoryRename(int uid, String name) {
		CategoryData cd = category(uid);
		nativeListPluginV7 list = nativePlugin();
		if (cd != null && cd.isCustom() && list != null) {
			list.renameCategory(uid, name);
		} else if (cd != null) {
			cd.setName(name);
			cd.setReportName(name);
		}
	}

	/**
	 * Removes the custom category: from the native list's custom url entries, else with its file.
	 */
	public boolean categoryDelete(int uid) {
		CategoryData custom = category(uid);
		nativeListPluginV7 list = nativePlugin();
		if (custom != null && custom.isCustom() && list != null) {
			return list.removeCategory(uid);
		}
		customCategoryPlugin plugin = customPlugin();
		CategoryData cd = plugin == null ? null : plugin.getCategoriesMap().get(uid);
		return cd != null && plugin.removeCategory(uid, categoryFile(plugin, cd).getPath());
	}

	/**
	 * Writes the file of a custom category: its index, name, visit flag, classification and urls.
	 * The native list's custom url entries are written at each change: they are loaded into the
	 * list again.
	 */
	public boolean categorySave(int uid) {
		final String methodName = "categorySave";
		nativeListPluginV7 list = nativePlugin();
		if (list != null) {
			return list.reloadCustomEntriesAndCategories();
		}
		customCategoryPlugin plugin = customPlugin();
		CategoryData cd = plugin == null ? null : plugin.getCategoriesMap().get(uid);
		if (cd == null) {
			return false;
		}
		File file = categoryFile(plugin, cd);
		file.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
			pw.println("INDEX=" + cd.getUid());
			pw.println("NAME=" + cd.getName());
			pw.println("VISIT=" + (cd.isVisit() ? "yes" : "no"));
			pw.println("CLASSIFICATION=" + cd.getClassification());
			for (String url : plugin.getSupplementalUrlsForCategory(cd)) {
				pw.println(urlRule(url));
			}
			return true;
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to write custom category (" + file + "). " + e);
			}
			return false;
		}
	}

	/**
	 * Writes every custom category.
	 */
	public boolean categoriesSave() {
		nativeListPluginV7 list = nativePlugin();
		if (list != null) {
			return list.reloadCustomEntriesAndCategories();
		}
		customCategoryPlugin plugin = customPlugin();
		boolean saved = plugin != null;
		if (plugin != null) {
			List<Integer> uids = new ArrayList<Integer>(plugin.getCategoriesMap().keySet());
			for (Integer uid : uids) {
				saved &= categorySave(uid);
			}
		}
		return saved;
	}

	private static File categoryFile(customCategoryPlugin plugin, CategoryData cd) {
		return new File(plugin.listDirectoryGet(), cd.getShortName());
	}

	/**
	 * A stored url "host/path", with "*" as wildcard, as the domain and url rule lines the plugin
	 * reads.
	 */
	private static String urlRule(String url) {
		int slash = url.indexOf('/');
		String host = slash < 0 ? url : url.substring(0, slash);
		String path = slash < 0 ? "" : url.substring(slash + 1);
		StringBuilder sb = new StringBuilder();
		sb.append(wildcardKeyword("DOMAIN", host)).append('=').append(host.replace("*", ""));
		if (!path.isEmpty() && !path.equals("*")) {
			sb.append(System.lineSeparator()).append(wildcardKeyword("URL", path)).append('=').append(path.replace("*", ""));
		}
		return sb.toString();
	}

	private static String wildcardKeyword(String kind, String pattern) {
		boolean starts = pattern.startsWith("*");
		boolean ends = pattern.endsWith("*") && pattern.length() > 1;
		if (starts && ends) {
			return kind + ".CONTAINS";
		} else if (starts) {
			return kind + ".ENDSWITH";
		} else if (ends) {
			return kind + ".STARTSWITH";
		}
		return kind + ".FULL";
	}
}
