/*
 * Implements PluginContract with no categorization: lifecycle and update calls succeed without
 * doing anything, lookups return a new default CategoryData, collection queries return new empty
 * lists, counts are zero and every status check reports a healthy, up-to-date list. No field holds
 * state, so calls are independent of each other and of their order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Plugin used when no list is selected
public class NoListPlugin implements PluginContract {
    private static final String PLUGIN_LOG_NAME = "NoListPlugin";
    public static final String NO_LIST_LABEL = "No List";

    @Override
    public boolean startup(String pluginPath, boolean fatal) {
        // Ignores the path and the fatal flag and reports success, as there is nothing to load.
        return true;
    }

    @Override
    public boolean shutdown() {
        return true;
    }

    @Override
    public boolean reload() {
        return true;
    }

    @Override
    public boolean update(String key, String value) {
        return true;
    }

    @Override
    public String getPluginName() {
        return NO_LIST_LABEL;
    }

    @Override
    public String getPluginDescription() {
        return "No categorization provided";
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public String getPluginVendor() {
        return "Example Software";
    }

    @Override
    public CategoryData getCategory(ListUrl input) {
        // Every URL maps to a newly created default CategoryData, so no state is shared between
        // calls.
        return new CategoryData();
    }

    @Override
    public Collection<CategoryData> getCategories() {
        // A fresh empty list on each call, so a change one caller makes is not seen by another.
        return new ArrayList<>();
    }

    @Override
    public List<String> getSupplementalUrlsForCategory(CategoryData category) {
        return new ArrayList<>();
    }

    /**
     * Removing and adding supplemental URLs do nothing, so getSupplementalUrlsForCategory stays
     * empty whatever is added.
     */
    @Override
    public void removeAllSupplementalUrlsForCategory(CategoryData wccategory) {
    }

    @Override
    public void addSupplementalUrl(CategoryData wccategory, String Url, boolean dnr) {
    }

    @Override
    public ArrayList<String> getTestUrls() {
        return new ArrayList<>();
    }

    @Override
    public long getLastDate() {
        // Reports the current time, so together with listAgeGet returning 0 the list always
        // appears current.
        return System.currentTimeMillis();
    }

    @Override
    public int listStatusGet() {
        return 0;
    }

    @Override
    public String listStatusMessageGet() {
        return "Ok";
    }

    @Override
    public Integer convertStandardToPlusPositiveIndex(int index) {
        // Returns the index unchanged, for example 12 gives 12.
        return index;
    }

    @Override
    public int listAgeGet() {
        return 0;
    }

    @Override
    public boolean loadCategoryNames() {
        return true;
    }

    @Override
    public void loadProperties() {
    }

    @Override
    public boolean isAnyUrls(CategoryData category) {
        // No URLs are held, matching numberOfUrlsGet returning 0.
        return false;
    }

    @Override
    public long numberOfUrlsGet(CategoryData category) {
        return 0;
    }

    @Override
    public boolean getProtocols(String first, String second) {
        // Returns true whatever the two arguments are.
        return true;
    }

    @Override
    public boolean isAsia() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isWarning() {
        return false;
    }

    @Override
    public boolean isOk() {
        return true;
    }

    @Override
    public boolean isErrorNotFound(int errorCode) {
        // All three error-code checks return false for every code, consistent with isOk returning
        // true.
        return false;
    }

    @Override
    public boolean isErrorNotInitialized(int errorCode) {
        return false;
    }

    @Override
    public boolean isErrorAge(int errorCode) {
        return false;
    }
}
