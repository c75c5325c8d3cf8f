package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import wc.utils.list.exp.AppSiteInfo;

/**
 * Contract every list plugin implements. The registry drives startup, reload, shutdown, status
 * checks and lookups through it.
 */
public interface PluginContract {
    // constant for status level
    public static final int STATUS_OK = 0;
    /**
     * Ordering matters: ok 0, warning 1, errors from 1001. PluginRegistry.getMaxListStatus relies
     * on this to pick the worst state. Error codes are chained from ERROR_BASE, so inserting one
     * shifts every later value.
     */
    public static final int STATUS_WARNING = 1;

    /**
     * Base number used for error status of plugin
     */
    public static final int ERROR_BASE = 1000;

    /**
     * error == 1001
     * list not found
     */
    public static final int ERROR_NOT_FOUND = ERROR_BASE+1;

    /**
     * error == 1002
     * list not initialized
     */
    public static final int ERROR_NOT_INITIALIZED = ERROR_NOT_FOUND+1;

    /**
     * error == 1003
     * date/age error condition
     */
    public static final int ERROR_AGE = ERROR_NOT_INITIALIZED+1;

    /**
     * error == 1004
     * any other error
     */
    public static final int ERROR_OTHER = ERROR_AGE+1;

    /**
     * The result becomes the plugin's initialized flag, and uninitialized plugins are skipped
     * during url lookup.
     */
    boolean startup(String mainFile, boolean useOnlyPositive);

    boolean shutdown();

    /**
     * reloads the main filter
     */
    boolean reload();

    /**
     * PluginRegistry.updatePlugin passes the caller's value first and the list filename second.
     */
    boolean update(String filename, String cfgData);

    String getPluginName();

    String getPluginDescription();

    String getPluginVersion();

    String getPluginVendor();

    /**
     * gets the category information associated with the provided
     * url object
     *
     * @param url
     */
    CategoryData getCategory(ListUrl url);

    public default LookupResult lookupUrl(String url) {
        // The default gives a result with both fields null.
        return new LookupResult(null, null);
    }

    Collection<CategoryData> getCategories();

    /**
     * The default is an immutable empty set; adding to it throws UnsupportedOperationException.
     */
    public default Collection<AppSiteInfo> getAppSites() { return Collections.EMPTY_SET; }

    List<String> getSupplementalUrlsForCategory(CategoryData category);

    void removeAllSupplementalUrlsForCategory(CategoryData category);

    /**
     *
     * @param category
     * @param url
     * @param append true to append to existing list, false to replace
     */
    void addSupplementalUrl(CategoryData category, String url, boolean append);

    ArrayList<String> getTestUrls();

    long getLastDate();
    
    /**
     * PluginRegistry.getMaxListStatus treats negative values as 0.
     */
    int listStatusGet();

    /**
     * Gets the status message string associated with the resource list
     */
    String listStatusMessageGet();
    
    Integer convertStandardToPlusPositiveIndex(int standardIndex);

    int listAgeGet();

    boolean loadCategoryNames();

    /**
     * The default reports success without loading anything.
     */
    public default boolean loadApplications() { return true; }

    /**
     * Loads the properties associated with a resource list
     */
    void loadProperties();

    boolean isAnyUrls(CategoryData category);

    /**
     * returns the number of urls in the given category
     */
    long numberOfUrlsGet(CategoryData category);

    boolean getProtocols(String filename, String protocols);

    /**
     * @return true if the list filter is asian, otherwise false
     */
    boolean isAsia();

    boolean isError();

    /**
     * Indicates if the plugin in warning status at this moment
     */
    boolean isWarning();

    /**
     * Indicates it the plugin is ok to use at the moment
     */
    boolean isOk();

    /**
     * detects if the error condition is one indicating not found
     * @param listStatusNumber
     * @return true if list not found
     */
    boolean isErrorNotFound(int listStatusNumber);

    /**
     * detects if the error condition is one indicating not initialized
     * @param listStatusNumber
     * @return true if list not initialized
     */
    boolean isErrorNotInitialized(int listStatusNumber);

    /**
     * detects if list is in error state due to age
     * @param listStatusNumber
     * @return true if in error state due to age issue, otherwise false
     */
    boolean isErrorAge(int listStatusNumber);

    /**
     * Immutable pair. Either field may be null, as the default lookupUrl shows.
     */
    public static final class LookupResult {
        private final CategoryData category;
        private final AppSiteInfo appSite;
        public LookupResult(CategoryData category, AppSiteInfo appSite){
            this.category = category;
            this.appSite = appSite;
        }
        public CategoryData getCategory() {
            return this.category;
        }
        public AppSiteInfo getAppSite() {
            return this.appSite;
        }
        @Override
        public String toString() {
            return "UrlLookupResult{" +
                "categoryData=" + category +
                ", appsiteData=" + appSite + '}';
        }
    }
}
