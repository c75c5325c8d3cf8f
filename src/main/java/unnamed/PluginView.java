package unnamed;

import java.util.Set;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;

/**
 * Per-account selection of plugins. Category resolution and category listing in PluginRegistry
 * iterate getPluginConfigs from this view.
 */
public interface PluginView {
    public Set<pluginCfgData> getPluginConfigs() ;
    nativeListPluginV7 getNativePlugin();
    String getCategoryNameAt(int i);
    String getAppSiteNameAt(int i);
    int indexOfCategory(String name);
    Set<CategoryData> getCategories3();
    CategoryData getCategoryAt(int idx);
    public Set<AppSiteInfo> getAppSites2();
    public AppSiteInfo getAppSiteAt(int i);
    CategoryData findCategory(String name);
}
