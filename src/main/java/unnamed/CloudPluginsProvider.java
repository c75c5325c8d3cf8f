/*
 * Serves category and app-site lookups for one device identity from a set of list plugin
 * configurations. loadPlugin must run first: it either builds its own native list plugin or picks
 * an uninitialized native one from the set, and stores it as the current plugin that the lookup
 * methods read through getNativePlugin. Initialization is lazy and retried: getNativePlugin and
 * getCategories re-run initializePlugin on any plugin whose initialized flag is still false, so a
 * failed load is attempted again on the next call. getCategories merges categories from every
 * configured plugin, while the uid and name lookups consult only the current plugin.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Aggregates the categories of all configured plugins.
 */
public class CloudPluginsProvider extends AbstractIdentityAdapter implements PluginView {

    private static final String TAG = "CloudPluginsProvider";

    /**
     * Every plugin configuration this provider knows; loadPlugin adds to it in single-plugin mode
     * and searches it otherwise.
     */
    private final Set<pluginCfgData> plugins = new HashSet<>();
    /**
     * Current plugin chosen by loadPlugin, null until then; volatile so the unsynchronized lookup
     * methods see the value written there.
     */
    private volatile pluginCfgData plugin;

    private boolean useSinglePlugin = false;

    public CloudPluginsProvider(DeviceAddress id, boolean useSinglePlugin) {
        super(id);
        this.useSinglePlugin = useSinglePlugin;
    }

     @Override
    public synchronized Set<pluginCfgData> getPluginConfigs() {
        // Returns the backing set itself, so callers that add to it change what getCategories and
        // loadPlugin see.
        return plugins;
    }

    @Override
    public nativeListPluginV7 getNativePlugin() {
        // Retried on each call until a load succeeds; after that the flag skips initialization.
        if (!plugin.initializedGet()) {
            initializePlugin(plugin);
        }
        // loadPlugin only stores a plugin built as nativeListPluginV7 or one whose
        // isNativeListPlugin is true.
        return (nativeListPluginV7)plugin.pluginGet();
    }

    @Override
    public String toString() {
        return "CloudPluginsProvider, ident = " + identityKey + ", plugins = " + plugins;
    };

    @Override
    public CategoryData getCategoryAt(int uid) {
        return getNativePlugin().getCategory(uid);
    }

    @Override
    public Set<AppSiteInfo> getApplications() {
        return Set.copyOf(getNativePlugin().getAppSites());
    }

    @Override
    public AppSiteInfo getAppSiteAt(int uid) {
        return getNativePlugin().getAppSite(uid);
    }

    @Override
    public CategoryData findCategory(String found) {
        // Case-insensitive linear search over the merged categories of all plugins, so it may
        // initialize plugins; returns the first match in getCategories order, or null.
        for (CategoryData category : getCategories()) {
            if (found.equalsIgnoreCase(category.getName())) {
                return category;
            }
        }
        return null;
    }

    @Override
    public Set<CategoryData> getCategories() {
        // LinkedHashSet keeps categories in the order plugins yield them and drops any equal to
        // one already added from another plugin.
        Set<CategoryData> ret = new LinkedHashSet<>();
        for (pluginCfgData plugin : plugins) {
            if (!plugin.initializedGet()) {
                initializePlugin(plugin);
            }
            ret.addAll(plugin.pluginGet().getCategories());
        }
        return ret;
    }

    @Override
    public int indexOfCategory(String category) {
        // A category that cannot be found yields 0 rather than an exception.
        CategoryData cat = getNativePlugin().getCategory(new ListUrl(category));

        if (null == cat) {
            return 0;
        }

        return (cat.getUid());
    }

    @Override
    public String getCategoryNameAt(int uid) {
        CategoryData cat = getNativePlugin().getCategory(uid);

        // An unknown uid yields the literal text ERROR instead of null, here and in
        // getAppSiteNameAt.
        if (null == cat) {
            return "ERROR";
        }

        return (cat.getReportName());
    }

    @Override
    public String getAppSiteNameAt(int uid) {
        AppSiteInfo appSite = getNativePlugin().getAppSite(uid);

        if (null == appSite) {
            return "ERROR";
        }

        return (appSite.getName());
    }

    public void loadPlugin(UrlCategoryStore store) {
        if (useSinglePlugin) {
            // Each call in single mode builds a fresh plugin and adds it to plugins, so repeated
            // calls accumulate configurations.
            plugin = createPlugin(store);
            plugins.add(plugin);
            initializePlugin(plugin);
        } else {
            // Takes the first matching plugin in HashSet iteration order, so among several
            // candidates which one wins is not fixed.
            for (pluginCfgData plugin : plugins) {
                if (!plugin.initializedGet() && plugin.isNativeListPlugin()) {
                    // Assigned before initializing so that, if the load fails, getNativePlugin
                    // still finds it and retries.
                    this.plugin = plugin;
                    initializePlugin(plugin);
                    return;
                }
            }

            throw new IllegalStateException("Unable to find native list plugin amongst current plugins: " + getPluginConfigs());
        }
    }

    /**
     * A plugin counts as initialized only when loadCategoryNames returned true. An exception
     * leaves it uninitialized, so a later getNativePlugin or getCategories call tries again.
     * Custom entries are reloaded only for native list plugins that loaded successfully.
     */
    private void initializePlugin(pluginCfgData plugin) {
        // Set only when an exception escapes the load, logging or custom-entry reload; a normal
        // false return is already stored by initializedSet.
        boolean failed = false;
        try {

            boolean success = plugin.pluginGet().loadCategoryNames();
            // The guard keeps the category count from being computed unless debug output is on.
            if( logging.getInstance().pdebugReady() ){
                logging.getInstance().pdebug(TAG, "initializeNativePlugin", "Number of Categories for " + identityKey + ": " + plugin.pluginGet().getCategories().size());
            }
            plugin.initializedSet(success);
            if (plugin.isNativeListPlugin() && plugin.initializedGet()) {
                ((nativeListPluginV7)plugin.pluginGet()).reloadCustomEntriesAndCategories(true);
            }
        } catch (Exception e) {
            failed = true;
            if( logging.getInstance().perrReady() ){
                logging.getInstance().perr(TAG, "initializeNativePlugin:"+identityKey.getSerialNumber()+":", "Unable to initialize plugin: "+plugin.pluginGet()+", Exception: "+e.getMessage());
                logging.getInstance().perrStackTrace(TAG,"initializeNativePlugin", e);
            }
        } finally {
            //it must be initialized or we will try again later
            if( failed ){
                plugin.initializedSet(false);
            }
        }

    }

    private pluginCfgData createPlugin(UrlCategoryStore urlCategoryStore) {
        // Builds the configuration for the bundled category list: a local file under the product
        // data path, the plugin class name, remote download locations and flags, all passed as
        // text except embeddedUrlCheckingSet. The plugin instance is bound to this provider's
        // identity and the given store.
        pluginCfgData plugin = new pluginCfgData();
        plugin.addListFileToClasspathSet("true");
        plugin.useOnlyPositiveSet("false");
        plugin.listFilenameSet(utilProductPaths.createPluginPath("data" + utilProductPaths.getFileSeparator() + "data.war"));
        plugin.pluginClassNameSet("wc.utils.list.nativeListPluginV7");
        plugin.pluginSet(new nativeListPluginV7(identityKey, urlCategoryStore));
        plugin.remoteUrlSet("https://downloads.vendor.example/release/catlist/v10/standard/catlist.war");
        plugin.remoteFtpSet("/release/catlist/v10/standard/");
        plugin.orderSet("0");
        plugin.disabledSet("false");
        plugin.useListCacheSet("false");
        plugin.embeddedUrlCheckingSet(true);
        plugin.asiaRemoteUrlSet("https://downloads.vendor.example/release/catlist/v10/asia/catlist.war");
        return plugin;
    }

   
}
