/*
 * Builds a fixed in-memory set of CategoryLookupResult objects from a PluginView's categories at
 * construction and serves every CategoryLookup query from it. The constructor creates the
 * unknown-category fallback, then fills the index map and the displayed, 3 and 58 shortcuts, then
 * maps the native plugin's app sites by id, which lookupUrl later uses to resolve applications.
 * Index lookups never return null: a null or missing index yields the one shared, unselected
 * unknown result. applySelections and disableCategory change the selected flag on the shared
 * result objects, so every holder of a result, including callers of getCategories, sees the new
 * state.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.internalCategoryData;
import wc.utils.list.nativeListPluginV7;
import wc.utils.logging.logging;

public class StaticCategoriesSet implements CategoryLookup {
    private static final String LOG_NAME = "StaticCategoriesSet";

    private final PluginView categorySource;
    private final nativeListPluginV7 listPlugin;
    /**
     * Keyed by category uid; a later category with the same uid replaces the earlier one during
     * buildCategories.
     */
    private Map<Integer, CategoryLookupResult> categoriesByIndex = new HashMap<>();
    private final Map<Integer, AppSiteInfo> appSitesById;
    /**
     * The last built category whose isDisplayed is true; lookupUrl uses its index whenever the
     * plugin returns no category.
     */
    private CategoryLookupResult defaultCategory;
    /**
     * This and categoryFiftyEight are set only for categories that are not displayed, because
     * buildCategories checks isDisplayed first; a displayed uid 3 is taken as the default instead.
     */
    private CategoryLookupResult categoryThree;
    private CategoryLookupResult categoryFiftyEight;
    private CategoryLookupResult unknownCategory;

    private final ClassificationConfiguration classifier;
    /**
     * Maximum display-name length over all built categories, 0 when there are none.
     */
    private int longestNameLength = 0;

    /**
     * -1 means no policy filter; see matchesPolicy.
     */
    private int policyIndex = -1;

    public StaticCategoriesSet(PluginView categorySource, ClassificationConfiguration classifier) {
        this.categorySource = categorySource;
        this.classifier = classifier;
        // Built from an empty internalCategoryData with the classifier's index-0 classification
        // and then marked unselected; getCategory returns this same instance for every miss.
        unknownCategory = new CategoryLookupResult(new internalCategoryData(), this.classifier.getSet().getByIndex(0));
        unknownCategory.setSelected(false);
        listPlugin = categorySource.getNativePlugin();
        buildCategories();
        // Collectors.toMap throws IllegalStateException if two app sites share an id, which aborts
        // construction.
        appSitesById = categorySource.getNativePlugin().getAppSites()
                .stream()
                .collect(Collectors.toMap(AppSiteInfo::getId, i -> i));
    }

    public void setPolicyIndex(int index) {
        this.policyIndex = index;
    }

    public boolean matchesPolicy(String listUrl) {
        // With the default -1 every URL matches without consulting the plugin; any other value is
        // passed to the native plugin's isPolicyMatch.
        return policyIndex == -1 ? true : listPlugin.isPolicyMatch(listUrl, policyIndex);
    }

    /**
     * Set the category selected/not selected states based on the specified
     * report type and optionally a set of selected category names.
     *
     * @param selectedCategoryNames stored category names -- may be null
     * @param reportType            ReportType enum
     */
    public void applySelections(Collection<String> selectedCategoryNames, ReportType reportType) {
        // Every branch below assigns the flag, so each call replaces all earlier selections and
        // disableCategory results.
        for (CategoryLookupResult category : categoriesByIndex.values()) {
            if (selectedCategoryNames == null || selectedCategoryNames.isEmpty()) {
                if (reportType == ReportType.ACCEPTABLE) {
                    // Selects exactly the categories whose classification index equals
                    // ClassificationIndex.ACCEPTABLE; the NEUTRAL and UNACCEPTABLE branches do the
                    // same for their own index.
                    category.setSelected(category.getClassification().classificationIndexGet() == ClassificationIndex.ACCEPTABLE);
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Acceptable Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.CUSTOM) {
                    category.setSelected(category.getCategory().isCustom());
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Custom Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.LEGAL || reportType == ReportType.LEGAL_DETAIL) {
                    category.setSelected(category.getCategory().isLegalLiability);
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Legal Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.CLOUD_SERVICES_SUMMARY || reportType == ReportType.CLOUD_SERVICES_DETAIL) {
                    // Uses the fixed cloud-services index list, so for example uid 74 is selected
                    // and uid 49 is not.
                    category.setSelected(category.isInCategoryIndexes());
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Cloud Service Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.NEUTRAL) {
                    category.setSelected(category.getClassification().classificationIndexGet() == ClassificationIndex.NEUTRAL);
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Neutral Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.TOP_NONCAT_SITES) {
                    // Selects only uids 0 and 8.
                    category.setSelected(category.isCategory0() || category.isCategory8());
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Non-Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    }
                } else if (reportType == ReportType.UNACCEPTABLE) {
                    category.setSelected(category.getClassification().classificationIndexGet() == ClassificationIndex.UNACCEPTABLE);
                    if (logging.getInstance().pminReady() && category.isSelected()) {
                        System.out.println(category.getCategoryName() + ": " + category.getClassification().localizedNameGet() + ": SELECTED");
                        logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "Unacceptable Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                    } else {
                        System.out.println(category.getCategoryName() + ": " + category.getClassification().localizedNameGet() + ":: NOT SELECTED");
                    }
                } else {
                    // Any other report type, including null, selects every category.
                    category.setSelected(true);
                }
            } else {
                // If we've been given a list of category names, use them.

                category.setSelected(false);

                // Names are compared ignoring case with the category name only, not the display
                // name that findCategory also accepts; for example "NEWS" selects a category named
                // "News".
                for (String selectedCategoryName : selectedCategoryNames) {
                    if (selectedCategoryName.equalsIgnoreCase(category.getCategoryName())) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(LOG_NAME, "selectedCategoriesSet", "User Category Selection: " + category.getCategoryName() + ". (" + category.getCategoryIndex() + ")");
                        }
                        category.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Disable the specified category.
     *
     * @param index index of the category to disable
     */
    public void disableCategory(int index) {
        // An unknown index resolves to the shared unknown result, which is already unselected, so
        // disabling it changes nothing visible.
        CategoryLookupResult cat = getCategory(index);
        if (cat != null) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_NAME, "disabledCategoriesAdd", "Disabled Category: " + cat.getCategoryName() + ". (" + cat.getCategoryIndex() + ")");
            }
            cat.setSelected(false);
        }
    }

    /**
     * Populate the categoriesByIndex Map from the underlying category provider.
     */
    private void buildCategories() {
        // Filled in a local map and assigned to the field once complete.
        Map<Integer, CategoryLookupResult> tempCategoriesByIndex = new HashMap<>();
        for (CategoryData c : categorySource.getCategories()) {
            CategoryLookupResult cat = new CategoryLookupResult(c, classifier.getClassificationOrDefault(c.getClassification()));
            tempCategoriesByIndex.put(c.getUid(), cat);
            // The else-if order means one category sets at most one of the three shortcuts, and
            // when several categories qualify for a shortcut the last one iterated wins.
            if (c.isDisplayed()) {
                defaultCategory = cat;
            } else if (cat.isCategory3()) {
                categoryThree = cat;
            } else if (cat.isCategory58()) {
                categoryFiftyEight = cat;
            }
            longestNameLength = Math.max(longestNameLength, cat.getDisplayName().length());
        }
        categoriesByIndex.clear();
        categoriesByIndex = tempCategoriesByIndex;
    }

    /**
     * Lookup a site's category and application based on a URL.
     *
     * @return UrlLookupResult referencing the category and application information
     */
    @Override
    public UrlLookupResult lookupUrl(String url) {
        PluginContract.LookupResult result = categorySource.getNativePlugin().lookupUrl(url);

        CategoryData categoryInfo = result.getCategory();
        // Falls back to the default category's index when the plugin gives no category; the
        // application is the instance built at construction for that id, or null when the plugin
        // reports none or the id was not among the app sites.
        return new UrlLookupResult(getCategory(categoryInfo != null ? categoryInfo.getUid() : defaultCategory.getCategoryIndex()),
                result.getAppSite() != null ? appSitesById.get(result.getAppSite().getId()) : null);
    }

    /**
     * Lookup a category by either its name or its display name.
     *
     * @param name category name or display name to find
     * @return CategoryData referencing the category information or null
     */
    @Override
    public CategoryLookupResult findCategory(String name) {
        // Null or empty names return null at once; otherwise the first match in HashMap iteration
        // order is returned, so with two categories sharing a name either may come back.
        if (name != null && !name.isEmpty()) {
            for (CategoryLookupResult category : categoriesByIndex.values()) {
                if (category.getDisplayName().equalsIgnoreCase(name) || category.getCategoryName().equalsIgnoreCase(name)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Lookup a category based on its ID.
     *
     * @param categoryIndex ID to find
     * @return CategoryData referencing the category information
     */
    @Override
    public CategoryLookupResult getCategory(Integer categoryIndex) {
        if (categoryIndex != null) {
            CategoryLookupResult category = categoriesByIndex.get(categoryIndex);
            if (category != null) {
                return category;
            }
        }
        return this.unknownCategory;
    }

    @Override
    public CategoryLookupResult categorize(String pathWithoutHost, String port, boolean resolveCategory) {
        Integer wcCategoryIndexFromDynamicContent = SupplementalCategorizer.getInstance()
                .categorize(pathWithoutHost, port, resolveCategory);
        // SupplementalCategorizer tries the patterns on the second argument first, then the suffix
        // of the first argument before any '?'; a null result maps to the unknown category through
        // getCategory.
        return getCategory(wcCategoryIndexFromDynamicContent);
    }

    @Override
    public long getLastDate() {
        long value = categorySource.getNativePlugin().getLastDate();
        // The date is formatted only when pmin logging is ready; the raw value is returned either
        // way.
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_NAME, "getBornOnDate", "Born On Date(" + DateUtil.format(DateUtil.toDate(value)) + ")");
        }
        return value;
    }

    public CategoryLookupResult getDefaultCategory() {
        return defaultCategory;
    }

    public CategoryLookupResult getCategoryThree() {
        return categoryThree;
    }

    public CategoryLookupResult getCategoryFiftyEight() {
        return categoryFiftyEight;
    }

    public Collection<CategoryLookupResult> getCategories() {
        // Returns the map's live values view, not a copy, so selection changes made later show
        // through.
        return categoriesByIndex.values();
    }

    public ClassificationConfiguration getClassifier() {
        return classifier;
    }


    public final int getLongestNameLength() {
        return longestNameLength;
    }
}
