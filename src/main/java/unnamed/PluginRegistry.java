package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * The highest abstraction of lists/filters. its key function is to
 * resolve url to category.
 */
public class PluginRegistry {

    private static final String LOG_SOURCE = "listInterface";

    /**
     * Created eagerly when the class loads. The constructor is private, so this is the only
     * instance.
     */
    private static PluginRegistry INSTANCE = new PluginRegistry();

    public static final int ORDER_6 = 6;
    public static final int ORDER_7 = 7;
    public static final int ORDER_8 = 8;
    public static final int ORDER_9 = 9;
    public static final int ORDER_10 = 10;

    private Set<pluginCfgData> plugins = null;

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    private PluginRegistry() {
        plugins = new TreeSet<pluginCfgData>();
    }

    /**
     * Loads the plugin configuration from plugins.xml.
     */
    public void loadPlugins() {
        String methodName = "init";

        // create a new complete set of plugins
        plugins = new TreeSet<pluginCfgData>();

        try {

            // with the core component disabled only the default plugin is used
            if (cfsCfgMaster.productInfo.isCoreDisabled()) {
                plugins.add(cfsCfgMaster.productInfo.defaultPluginGet());
                // Returning here also skips the embedded URL checking block after the try.
                return;
            }

            boolean customCategoryEnabled = false;
            if (new File(utilProductPaths.createPluginPath("plugins.xml")).exists()) {
                // read plugins.xml, map to collection of pluginCfgData
                PluginConfigReader reader = new PluginConfigReader(
                        utilProductPaths.createPluginPath("plugins.xml"));
                reader.parseData();
                plugins.addAll(reader.getPlugins());

                String old = null;

                // check for v5 list, if present delete it
                for (pluginCfgData pluginCfg : plugins) {
                    // Only the first v5 entry in set order is handled, because the loop stops
                    // there.
                    if (pluginCfg.pluginClassNameGet().equals("wc.utils.list.standardListPlugin")) {
                        loggingEvent.system("found old v5 list. remove it in favor of new v6 list.");
                        // The list file goes first. The entry itself is removed after the loop.
                        new File(pluginCfg.listFilenameGet()).delete();
                        old = pluginCfg.pluginGet().getPluginName();
                        break;
                    }

                    if (pluginCfg.pluginClassNameGet().equals("wc.utils.list.customCategoryPlugin")) {
                        customCategoryEnabled = true;
                    }
                }

                // Removal waits until the loop ends, because removing from a TreeSet inside its
                // for-each would throw ConcurrentModificationException. removePlugin also rewrites
                // plugins.xml.
                if (old != null) {
                    removePlugin(old);
                }

                // If plugins.xml is empty, or its only entry was the v5 list, the default plugin
                // is used. registerPlugin then writes that plugin back to the file.
                if (plugins.isEmpty()) {
                    registerPlugin(cfsCfgMaster.productInfo.defaultPluginGet());
                }
            } else {
                // With no plugins.xml the default plugin is registered, and registerPlugin creates
                // the file by writing it out.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodName,
                            "ERROR: Plugin XML file (" +
                            utilProductPaths.createPluginPath("plugins.xml") +
                            ") is MISSING!");
                }

                // file is missing so use the default plugin
                registerPlugin(cfsCfgMaster.productInfo.defaultPluginGet());
            }
        } catch (Exception e) {
            // Any failure while reading or registering is logged and swallowed. plugins keeps
            // whatever was added before the exception, possibly nothing.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName,
                        "ERROR: Exception (" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOG_SOURCE, methodName, e);
            }
        }

        // load EmbeddedUrlChecking from plugins.xml
        pluginCfgData pcd = getPlugin("Standard Wavecrest URL List");
        // Runs even after a caught exception. The cast relies on isNativeListPlugin meaning the
        // plugin is a nativeListPluginV7; otherwise it throws ClassCastException.
        if (pcd != null && pcd.isNativeListPlugin()) {
            nativeListPluginV7 standardListPlugin = (nativeListPluginV7) pcd.pluginGet();
            standardListPlugin.setEmbeddedUrlChecking(pcd.embeddedUrlCheckingGet());
        }
    }

    /**
     * starts up all plugins,
     * sets individual initialized flag in pcd
     *
     * @return true if all plugins initialized
     */
    public boolean startupAll() {

        // An empty set returns false. Otherwise the result is true only if every plugin started.
        boolean allInitialized = false;

        Iterator<pluginCfgData> iter = plugins.iterator();
        if (iter.hasNext()) {
            allInitialized = true;
        }
        while (iter.hasNext()) {
            pluginCfgData pcd = iter.next();
            // &= does not short-circuit, so every plugin is started even after an earlier one
            // fails.
            boolean initialized = pcd.pluginGet().startup(
                    pcd.listFilenameGet(),
                    pcd.useOnlyPositiveGet());
            pcd.initializedSet(initialized);
            // Embedded URL checking is applied again after startup, and only to plugins that came
            // up.
            if (pcd.initializedGet() && pcd.pluginGet() instanceof nativeListPluginV7) {
                nativeListPluginV7 standardListPlugin = (nativeListPluginV7) pcd.pluginGet();
                standardListPlugin.setEmbeddedUrlChecking(pcd.embeddedUrlCheckingGet());
            }
            allInitialized &= pcd.initializedGet();
        }

        return allInitialized;
    }

    /**
     * attempt to reload plugins
     *
     */
    public boolean reloadAll() {
        String methodName = "refresh";
        boolean allReloaded = true;

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(LOG_SOURCE, methodName, "BEGIN...");
        }

        for (pluginCfgData pcd : plugins) {

            // Native list plugins reload in place. Embedded URL checking is reapplied whatever the
            // reload result.
            if (pcd.isNativeListPlugin()) {
                boolean initialized = pcd.pluginGet().reload();
                pcd.initializedSet(initialized);
                nativeListPluginV7 standardListPlugin = (nativeListPluginV7) pcd.pluginGet();
                standardListPlugin.setEmbeddedUrlChecking(pcd.embeddedUrlCheckingGet());
            } else {
                // other plugins are reloaded by shutdown and startup
                pcd.pluginGet().shutdown();
                // The shutdown result is not checked; startup runs regardless.
                boolean initialized = pcd.pluginGet().startup(
                        pcd.listFilenameGet(),
                        pcd.useOnlyPositiveGet());
                pcd.initializedSet(initialized);
                allReloaded &= pcd.initializedGet();
            }

        }

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(LOG_SOURCE, methodName, "END.");
        }

        return allReloaded;
    }

    /**
     * Asks the plugin with the given name to update itself using the
     * plugin's list filename.
     *
     * @param pluginName key to search on
     * @param value value passed to the plugin's update
     * @return true if plugin was updated, false if not
     */
    public boolean updatePlugin(String pluginName, String value) {
        String methodName = "update";
        boolean updated = false;
        // need to find reference to plugin by name,
        // then call its update
        for (pluginCfgData pcd : plugins) {
            // Only the first plugin with this name is updated, and an unknown name returns false.
            // The arguments go as the caller's value first, then the list filename.
            if (pcd.pluginGet().getPluginName().equals(pluginName)) {
                updated = pcd.pluginGet().update(value, pcd.listFilenameGet());
                break;
            }
        }

        return updated;
    }

    /**
     * Loads category names and applications of all plugins
     */
    public void loadAllCategoryNames() {
        String methodName = "loadCategoryNames";

        // forEachOrdered keeps set order. For each plugin, category names load before
        // applications, and both return values are dropped.
        plugins.stream()
                .map(d -> d.pluginGet())
                .forEachOrdered(p -> {
                    p.loadCategoryNames();
                    p.loadApplications();
                });
    }

    /**
     * Calls shutdown on each plugin
     *
     * @return true if all plugins shut down
     */
    public boolean shutdownAll() {
        String methodName = "shutdown";
        // Starts true, so an empty set reports success. &= keeps shutting down the rest after a
        // failure.
        boolean allShutdown = true;

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(LOG_SOURCE, methodName, "BEGIN...");
        }

        for (pluginCfgData pcd : plugins) {
            allShutdown &= pcd.pluginGet().shutdown();
        }

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(LOG_SOURCE, methodName, "END.");
        }

        return allShutdown;
    }

    /**
     * Returns plugin by name
     *
     * @param pluginName key to search with
     * @return pcd if found, otherwise null
     */
    public pluginCfgData getPlugin(String pluginName) {
        String methodName = "getPlugin";
        pluginCfgData pcd = null;

        // The first name match in set order wins; null means no match.
        for (pluginCfgData temp : plugins) {
            if (temp.pluginGet().getPluginName().equals(pluginName)) {
                pcd = temp;
                break;
            }
        }

        return pcd;
    }

    /**
     * gets an unmodifiable Iterator for plugins
     *
     * @return plugins iterator
     */
    public Iterator<pluginCfgData> iteratePlugins() {
        String methodName = "getPlugin";
        // A read-only view of the current set, not a copy. remove() throws
        // UnsupportedOperationException, and registering or removing plugins while iterating can
        // throw ConcurrentModificationException.
        Set<pluginCfgData> unmodifiablePlugins = Collections.unmodifiableSet(plugins);
        return unmodifiablePlugins.iterator();
    }

    /**
     * Retrieve category for a url
     *
     * Matcher plugins report matches and the best match wins; other plugins
     * are only asked while no match has been reported.
     *
     * @param url String to search with
     * @return category found, or null
     */
    public CategoryData getCategoryForUrl(String url) {
        return this.resolveCategoryForUrl(url, DeviceAddress.getNullAddress());
    }

    /**
     * Resolves against the plugins of the given account's view, not this registry's own set.
     */
    public CategoryData resolveCategoryForUrl(String url, DeviceAddress address) {
        PluginView view = ServiceLocator.getPluginView(address);
        CategoryData category = null;
        Object nlp = null;
        // Parsed once and shared by every plugin consulted.
        ListUrl parsedUrl = new ListUrl(url);
        java.util.ArrayList<CategoryMatch> results = new java.util.ArrayList<>(2);
        for (final pluginCfgData pcd : view.getPluginConfigs()) {
            // Plugins that failed startup or reload are skipped, not consulted.
            if (false == pcd.initializedGet()) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(LOG_SOURCE, "getCategory", "pcd not initialized");
                }
                continue;
            }
            // Every initialized matcher is asked. A plain plugin is only asked until the first
            // matcher has reported, and each one asked overwrites category, including with null.
            if (pcd.pluginGet() instanceof CategoryMatcher) {
                results.add(((CategoryMatcher) pcd.pluginGet()).getCategoryDataMatch(parsedUrl));
            } else if (results.isEmpty()){
                category = pcd.pluginGet().getCategory(parsedUrl);
            }
        }

        CategoryMatch best = null;
        for (CategoryMatch l : results) {
            // Highest compareTo wins. On a tie the earlier result stays, because the test is
            // strictly greater.
            if (null == best || l.compareTo(best)  > 0) {
                best = l;
            }
        }

        // Any matcher result takes precedence over the category from plain plugins.
        return null == best ? category : best.getCategory();
    }

    /**
     * returns a list of all categories
     *
     * @return categories
     */
    public Set<CategoryData> getCategories() {
        return this.getCategoriesIn(DeviceAddress.getNullAddress());
    }

    public Set<CategoryData> getCategoriesIn(DeviceAddress account) {
        String methodName = "getCategories";

        PluginView view = ServiceLocator.getPluginView(account);
        // use set to ensure no duplicates are added
        Set<CategoryData> categories = new LinkedHashSet<>();
        for (pluginCfgData pcd : view.getPluginConfigs()) {
            categories.addAll(pcd.pluginGet().getCategories());
        }

        return categories;
    }

    /**
     * Retrieves the name of the plugin that holds the category
     * @param category category to search with
     * @return plugin name, or "NONE"
     */
    public String getPluginNameForCategory(CategoryData category) {
        String pluginName = "NONE";
        // The first plugin in set order that lists the category wins.
        for (pluginCfgData pcd : plugins) {
            Collection<CategoryData> categories = pcd.pluginGet().getCategories();
            if (categories.contains(category)) {
                pluginName = pcd.pluginGet().getPluginName();
                break;
            }
        }

        return pluginName;
    }

    /**
     * Retrieve list of test urls contained in plugins
     *
     * @return list of urls for testing
     */
    public ArrayList<String> getTestUrls() {
        ArrayList<String> result = new ArrayList<String>();

        // Duplicate urls across plugins are kept.
        for (pluginCfgData pcd : plugins) {
            result.addAll(pcd.pluginGet().getTestUrls());
        }

        return result;
    }

    /**
     * returns supplemental urls given category
     *
     * @param category to search with
     * @return ArrayList of urls
     */
    public List<String> getSupplementalUrls(CategoryData category) {
        ArrayList<String> result = new ArrayList<String>();

        // Only the first plugin owning the category is asked. If no plugin owns it, the list comes
        // back empty.
        for (pluginCfgData pcd : plugins) {
            if (pcd.pluginGet().getCategories().contains(category)) {
                result.addAll(pcd.pluginGet().getSupplementalUrlsForCategory(
                        category));
                break;
            }
        }

        return result;
    }

    /**
     * adds supplemental urls to collection of urls
     *
     * @param category
     * @param url
     */
    public void addSupplementalUrl(CategoryData category, String url) {
        // add to the first plugin we find that supports the provided category
        for (pluginCfgData pcd : plugins) {
            if (pcd.pluginGet().getCategories().contains(category)) {
                // Passed with append false. If no plugin owns the category, the url is dropped
                // without a log entry.
                pcd.pluginGet().addSupplementalUrl(category, url, false);
                break;
            }
        }
    }

    public void removeSupplementalUrls(CategoryData category) {
        for (pluginCfgData pcd : plugins) {
            // Clears only in the first owning plugin. Later plugins listing the same category keep
            // their urls.
            if (pcd.pluginGet().getCategories().contains(category)) {
                pcd.pluginGet().removeAllSupplementalUrlsForCategory(category);
                break;
            }
        }
    }

    /**
     * If any plugins encounter an error, or are not initialized, then this method
     * returns true.
     *
     * @return true if any plugins are in an error state
     */
    public boolean hasPluginError() {
        boolean hasError = false;

        for (pluginCfgData pcd : plugins) {
            // Stops at the first uninitialized or failing plugin, so only that one is logged.
            if (!pcd.initializedGet() || pcd.pluginGet().isError()) {
                hasError = true;
                if (!pcd.initializedGet()) {
                    if (AppLogger.getInstance().logReady()) {
                        AppLogger.getInstance().log(LOG_SOURCE, "isError", pcd.pluginClassNameGet()
                                + " is not initialized");
                    }
                } else if (pcd.pluginGet().isError()) {
                    if (AppLogger.getInstance().logReady()) {
                        AppLogger.getInstance().log(LOG_SOURCE, "isError", pcd.pluginClassNameGet()
                                + " is in an error state");
                    }
                }
                break;
            }
        }

        return hasError;
    }

    /**
     * checks the status of the plugins
     *
     * @return false if any plugin is not initialized or in warning status, otherwise true
     */
    public boolean hasPluginWarning() {
        // True means every plugin is initialized and none reports a warning. An empty set gives
        // true.
        boolean result = true;

        for (pluginCfgData pcd : plugins) {
            if (!pcd.initializedGet() || pcd.pluginGet().isWarning()) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * @return true if all initialized and ok, otherwise false
     */
    public boolean allPluginsOk() {
        // An empty set gives true.
        boolean result = true;

        for (pluginCfgData pcd : plugins) {
            if (!pcd.initializedGet() || !(pcd.pluginGet().isOk())) {
                result = false;
                break;
            }
        }

        return result;
    }

    public boolean hasErrorNotInitialized() {
        boolean result = false;

        for (pluginCfgData pcd : plugins) {
            // Each plugin interprets its own status code through its isError* methods.
            if (pcd.pluginGet().isError() && pcd.pluginGet().isErrorNotInitialized(pcd.pluginGet().listStatusGet())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public String getLastErrorMessage() {
        String statusMessage = null;

        for (pluginCfgData pcd : plugins) {
            // Only a native list plugin can supply the message. Null when none qualifies.
            if (pcd.pluginGet().isError() && pcd.pluginGet().isErrorNotInitialized(pcd.pluginGet().listStatusGet())
                    && pcd.pluginGet() instanceof nativeListPluginV7) {
                statusMessage = ((nativeListPluginV7) pcd.pluginGet()).lastErrorMessageGet();
                break;
            }
        }

        return statusMessage;
    }

    public boolean hasErrorNotFound() {
        boolean result = false;

        for (pluginCfgData pcd : plugins) {
            if (pcd.pluginGet().isError() && pcd.pluginGet().isErrorNotFound(pcd.pluginGet().listStatusGet())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean hasErrorAge() {
        boolean result = false;

        for (pluginCfgData pcd : plugins) {
            if (pcd.pluginGet().isError() && pcd.pluginGet().isErrorAge(pcd.pluginGet().listStatusGet())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * checks for all initialized
     *
     * @return true if all are initialized, otherwise false
     */
    public boolean allInitialized() {
        boolean allInitialized = true;

        for (pluginCfgData pcd : plugins) {
            // No short-circuit, and an empty set gives true.
            allInitialized &= pcd.initializedGet();
        }

        return allInitialized;
    }

    public int getMaxListStatus() {
        int ret = 0;
        int temp = 0;
        for (pluginCfgData pcd : plugins) {
            // Negative statuses count as 0, and an empty set gives 0. Example: statuses -1, 1 and
            // 1003 give 1003, so any error code outranks a warning.
            temp = Math.max(0, pcd.pluginGet().listStatusGet());
            if (temp > ret) {
                ret = temp;
            }
        }
        return ret;
    }

    /**
     * Generates readiness message
     */
    public String getReadinessMessage() {
        StringBuffer result = new StringBuffer();

        if (allPluginsOk()) {
            result.append("Category Resolution is ready");
        } else {
            ArrayList<String> errors = new ArrayList<String>();
            // loop through and get status messages of plugins not ok
            for (pluginCfgData pcd : plugins) {
                // Only plugins with isOk false contribute. allPluginsOk also fails on
                // uninitialized plugins, so an uninitialized plugin that reports isOk true can
                // leave the message empty.
                if (!pcd.pluginGet().isOk()) {
                    errors.add(pcd.pluginGet().listStatusMessageGet());
                }
            }

            int i = 0;
            // "; " goes between messages only, e.g. "a; b" for two.
            for (String error : errors) {
                result.append(error);
                i++;
                if (i < errors.size()) {
                    result.append("; ");
                }
            }
        }

        return result.toString();
    }

    /**
     * Writes plugins.xml out to the plugin path
     */
    public void writePluginsXml() {
        String methodName = "writePluginsXml";

        try {
            File pluginFile = new File(utilProductPaths
                    .createPluginPath("plugins.xml"));
            // Overwrites plugins.xml from the in-memory set, in set order. Only opening the file
            // can throw IOException here; PrintWriter records later write failures for checkError
            // instead of throwing.
            FileOutputStream stream = new FileOutputStream(pluginFile);
            PrintWriter writer = new PrintWriter(stream, true);

            // The root element wraps each plugin's own toXml output.
            writer.println("<top>");

            for (pluginCfgData pcd : plugins) {
                writer.print(pcd.toXml());
            }

            writer.println("</top>");
            writer.close();
        } catch (IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName,
                        "Unable to Write plugins.xml");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOG_SOURCE, methodName, e);
            }
        }
    }

    /**
     * registers a plugin with the service
     *
     * @param plugin
     */
    public void registerPlugin(pluginCfgData plugin) {
        String methodName = "registerPlugin";

        boolean exists = false;
        // A plugin whose orderGet matches a registered one is refused and only logged. Nothing is
        // added or written.
        for (pluginCfgData temp : plugins) {
            if (temp.orderGet() == plugin.orderGet()) {
                exists = true;
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodName, "Cannot Register a plugin with order the same as already registered plugin ("
                            + plugin.orderGet() + ")");
                }
                break;
            }
        }

        if (!exists) {
            // Each successful registration rewrites plugins.xml.
            plugins.add(plugin);
            writePluginsXml();
        }
    }

    /**
     * removes a plugin from the service
     *
     * @param pluginName key to search with
     */
    public void removePlugin(String pluginName) {
        String methodName = "removePlugin";

        // Found by name. The plugin leaves the set but is not shut down here.
        pluginCfgData pcd = getPlugin(pluginName);
        if (pcd != null) {
            plugins.remove(pcd);
            writePluginsXml();
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName,
                        "Unable to remove plugin (" + pluginName+ "), it does not exist.");
            }
        }
    }

    public void clearPlugins() {
        // Empties the set only. Plugins are not shut down and plugins.xml is not rewritten.
        plugins.clear();
    }

    /**
     * disables a plugin
     *
     * @param pluginName key to search with
     */
    public void disablePlugin(String pluginName) {
        String methodName = "disablePlugin";

        pluginCfgData pcd = getPlugin(pluginName);
        // A disabled plugin stays in the set, and the loops in this class do not skip disabled
        // entries.
        if (pcd != null && !pcd.disabledGet()) {
            // we must shutdown the plugin
            if ( pcd.pluginGet() != null ) {
                // Shutdown happens before the flag is set and saved.
                pcd.pluginGet().shutdown();
            }
            pcd.disabledSet(true);
            writePluginsXml();
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName,
                    "Unable to disable plugin (" + pluginName +
                    "), it does not exist, or was already disabled.");
            }
        }
    }

    /**
     * enables a plugin
     *
     * @param pluginName to search with
     */
    public void enablePlugin(String pluginName) {
        String methodName = "enablePlugin";
        
        pluginCfgData pcd = getPlugin(pluginName);
        // Only clears the flag and saves; the plugin is not started here.
        if (pcd != null && pcd.disabledGet()) {
            pcd.disabledSet(false);
            writePluginsXml();
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName,
                    "Unable to enable plugin (" + pluginName +
                        "), it does not exist, or was already enabled.");
            }
        }
    }

    /**
     *
     * @param cd to search with
     * @return return any urls for provided category, false otherwise
     */
    public boolean hasUrlsForCategory(CategoryData cd) {
        boolean hasUrls = false;

        for (pluginCfgData pcd : plugins) {
            // The first owning plugin answers. If no plugin owns the category, the result is
            // false.
            if (pcd.pluginGet().getCategories().contains(cd)) {
                hasUrls = pcd.pluginGet().isAnyUrls(cd);
                break;
            }
        }

        return hasUrls;
    }

    /**
     * returns the number of urls in the provided category
     *
     * @param cd to search with
     * @return number of urls in provided category
     */
    public long getUrlCountForCategory(CategoryData cd) {
        long number = 0;

        for (pluginCfgData pcd : plugins) {
            if (pcd.pluginGet().getCategories().contains(cd)) {
                // If no plugin owns the category, the count stays 0.
                number = pcd.pluginGet().numberOfUrlsGet(cd);
                break;
            }
        }

        return number;
    }

    /**
     * passes the provided protocols to every plugin
     *
     * @param protocols to search with
     * @return always false
     */
    public boolean checkProtocols(String protocols) {
        boolean protocolFound = false;

        for (pluginCfgData pcd : plugins) {
            // Every plugin is called and its boolean result is dropped.
            pcd.pluginGet()
                    .getProtocols(pcd.listFilenameGet(), protocols);
        }
        return protocolFound;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        if (plugins != null && !plugins.isEmpty()) {
            // Indices count from 0 in set order.
            int i = 0;
            for (pluginCfgData pcd : plugins) {
                result.append("Plugin (").append(i).append("):\n")
                        .append(pcd.toString()).append('\n');
                i++;
            }
        } else {
            result.append("ERROR: No plugins configured");
        }

        return result.toString();
    }

    public StringBuffer getProfile() {
        StringBuffer result = new StringBuffer();

        result.append("list plugins(").append(plugins.size()).append(")")
                .append('\n');
        if (plugins != null && !plugins.isEmpty()) {
            for (pluginCfgData pcd : plugins) {
                result.append(pcd.toProfiler());
            }
        } else {
            result.append("ERROR: No plugins configured");
        }

        return result;
    }
}
