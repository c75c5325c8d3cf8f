/*
 * Exposes the plugins of a PluginRegistry: their configurations, their combined categories, and
 * the native list plugin with its applications. If the registry has no plugins yet, loading is
 * deferred to a task on a shared daemon timer. That task checks every 100 ms until the registry
 * reports all plugins initialised and has at least one. Name and index lookups go to the list
 * interface singleton rather than to the loaded plugins.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;

public class NonCloudPluginsProvider implements PluginView {

    /**
     * One daemon thread is shared by every instance, so pending polls never keep the JVM alive.
     */
    private static final Timer timer = new Timer("Timer-NonCloudPluginsProvider", true);
    /**
     * Volatile because the timer thread replaces it while other threads read it.
     */
    private volatile Set<pluginCfgData> pluginConfigs = new HashSet<>();
    private volatile nativeListPluginV7 nativePlugin;
    
    public NonCloudPluginsProvider(final PluginRegistry registry) {
        if (registry.iteratePlugins().hasNext()) {
            loadPlugins(registry);
        } else {
            // poll until the registry has loaded its plugins
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (registry.allInitialized() && registry.iteratePlugins().hasNext()) {
                        loadPlugins(registry);
                        this.cancel();
                        // Cancelling stops this task; purge removes it from the shared timer's
                        // queue.
                        timer.purge();
                    }
                }
            }, 0, 100);
        }
    }

    /**
     * The full set is built in a local and published in one volatile write, so readers see either
     * the old set or the complete new one. nativePlugin is written during the loop and ends as the
     * last native list plugin the registry yields.
     */
    private final void loadPlugins(final PluginRegistry registry) {
        Set<pluginCfgData> loaded = new HashSet<>();
        for (Iterator<pluginCfgData> iterator = registry.iteratePlugins(); iterator.hasNext();) {
            pluginCfgData cfg = iterator.next();
            if (cfg.isNativeListPlugin()) {
                nativePlugin = (nativeListPluginV7) cfg.pluginGet();
            }
            loaded.add(cfg);
        }
        pluginConfigs = loaded;
    }

    @Override
    public Set<pluginCfgData> getPluginConfigs() {
        return pluginConfigs;
    }

    @Override
    public Set<CategoryData> getCategories() {
        Set<CategoryData> categories = new LinkedHashSet<>();        
        for (pluginCfgData plugin : pluginConfigs) {
            categories.addAll(plugin.pluginGet().getCategories());
        }
        return categories;
    }

    /**
     * Returns an unmodifiable copy of the native plugin's app sites, or an empty set if no native
     * plugin has been loaded.
     */
    @Override
    public Set<AppSiteInfo> getApplications() {
        return nativePlugin != null ? Set.copyOf(nativePlugin.getAppSites()) : new HashSet<>();
    }
    
    @Override
    public nativeListPluginV7 getNativePlugin() {
        return nativePlugin;
    }

    /**
     * Needs a loaded native plugin; before loading, nativePlugin is null and this throws
     * NullPointerException.
     */
    @Override
    public CategoryData getCategoryAt(int i) {
        return nativePlugin.getCategory(i);
    }

    @Override
    public AppSiteInfo getAppSiteAt(int i) {
        return nativePlugin.getAppSite(i);
    }

    @Override
    public int indexOfCategory(String categoryName) {
        return listhackInterface.getInstance().indexOfCategory(categoryName);
    }

    @Override
    public String getCategoryNameAt(int index) {
        return listhackInterface.getInstance().categoryNameAt(index);
    }

    @Override
    public String getAppSiteNameAt(int index) {
        return listhackInterface.getInstance().appSiteNameAt(index);
    }

    @Override
    public CategoryData findCategory(String selectedCategory) {
        for (CategoryData cat : listhackInterface.getInstance().getAllCategories()) {
            if (selectedCategory.equalsIgnoreCase(cat.getName()) || selectedCategory.equalsIgnoreCase(cat.getReportName())) {
                return cat;
            }
        }
        return null;
    }
    
}
