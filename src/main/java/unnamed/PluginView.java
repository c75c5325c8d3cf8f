/*
 * Declares the per-address view of plugin configuration that PluginRegistry gets from
 * ServiceLocator to resolve and list categories. Implementations supply lookups of categories and
 * app sites by index or name, plus the native list plugin. Each default method only forwards to
 * one of these abstract lookups, so an implementation defines just the abstract methods.
 */
package unnamed;

import java.util.Set;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;

public interface PluginView {
    /**
     * resolveCategoryForUrl and getCategoriesIn iterate this set; the first skips entries that are
     * not initialized.
     */
    public Set<pluginCfgData> getPluginConfigs() ;
    nativeListPluginV7 getNativePlugin();
    String getCategoryNameAt(int i);
    String getAppSiteNameAt(int i);
    int indexOfCategory(String name);
    Set<CategoryData> getCategories();
    CategoryData getCategoryAt(int idx);
    public Set<AppSiteInfo> getApplications();
    public AppSiteInfo getAppSiteAt(int i);
    CategoryData findCategory(String name);

    // The callers name the same lookups in other forms.
    default String getCategoryName(int i) { return getCategoryNameAt(i); }
    default CategoryData getCategory(int idx) { return getCategoryAt(idx); }
    default CategoryData get(int idx) { return getCategoryAt(idx); }
    default CategoryData getCategoryByName(String name) { return findCategory(name); }
    default AppSiteInfo getApplication(int i) { return getAppSiteAt(i); }

    // The native list plugin matches, reloads and reports the list status.
    default nativeListPluginV7 getPlugin() { return getNativePlugin(); }
    /**
     * Each alias here just calls getNativePlugin.
     */
    default nativeListPluginV7 getList() { return getNativePlugin(); }
    default nativeListPluginV7 getMatcher() { return getNativePlugin(); }
    default nativeListPluginV7 getPolicyMatcher() { return getNativePlugin(); }
    default nativeListPluginV7 getPolicy() { return getNativePlugin(); }
    default nativeListPluginV7 getPolicyReloader() { return getNativePlugin(); }
    default nativeListPluginV7 getPolicyEngine() { return getNativePlugin(); }
    default nativeListPluginV7 getCategoryManager() { return getNativePlugin(); }
    default nativeListPluginV7 getEngine() { return getNativePlugin(); }
    default nativeListPluginV7 getConfig() { return getNativePlugin(); }
}
