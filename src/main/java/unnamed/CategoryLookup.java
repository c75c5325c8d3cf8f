/*
 * Defines lookups that turn a category name, category index, URL or host-and-path pair into a
 * CategoryLookupResult, and a URL into a UrlLookupResult that adds application information. A
 * CategoryLookupResult wraps one CategoryData together with a classification and a mutable
 * selected flag. Its predicates and getters read straight through to that CategoryData, so a null
 * category makes them throw NullPointerException. UrlLookupResult is an immutable pair of a
 * category result and an AppSiteInfo.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import wc.reporter.configurables.classification;
import wc.utils.list.exp.AppSiteInfo;

public interface CategoryLookup {

    /**
     * StaticCategoriesSet matches the name against both the display name and the category name,
     * ignoring case, and returns null when nothing matches.
     */
    CategoryLookupResult findCategory(String name);

    /**
     * StaticCategoriesSet never returns null here: a null or unknown index gives its shared,
     * unselected unknown-category result.
     */
    CategoryLookupResult getCategory(Integer index);

    class CategoryLookupResult {
        /**
         * Category indexes selected for cloud services reports.
         */
        private static final Collection<Integer> categoryIndexes =
                new ArrayList<>(Arrays.asList(12, 74, 77, 81, 82, 83, 85, 90, 91, 92, 93));

        private CategoryData category;
        /**
         * Starts true, so a result counts as selected until setSelected(false) is called, as
         * StaticCategoriesSet.applySelections and disableCategory do.
         */
        private boolean selected = true;
        private classification classification;

        public CategoryLookupResult(CategoryData category, classification classification) {
            this.category = category;
            this.classification = classification;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public CategoryData getCategory() {
            return category;
        }

        /**
         * Each isCategoryN check compares the category uid with one fixed number, so exactly one
         * uid satisfies each check.
         */
        public final boolean isCategory49() {
            return 49 == category.getUid();
        }

        public final boolean isCategory3() {
            return 3 == category.getUid();
        }

        public final boolean isCategory57() {
            return 57 == category.getUid();
        }

        public final boolean isCategory58() {
            return 58 == category.getUid();
        }

        public final boolean isCategory8() {
            return 8 == category.getUid();
        }

        public final boolean isCategory71() {
            return 71 == category.getUid();
        }

        public final boolean isCategory0() {
            return 0 == category.getUid();
        }

        /**
         * Reads isVisit, a different flag from the one isFlagged reads, so the two are not
         * complements of each other.
         */
        public final boolean isUnflagged() {
            return !category.isVisit();
        }

        public final boolean isFlagged() {
            return category.isLegalLiability();
        }

        public final boolean isInCategoryIndexes() {
            // The int uid is boxed and compared with equals against the listed values; for example
            // uid 74 gives true and uid 49 gives false.
            return categoryIndexes.contains(category.getUid());
        }

        public final boolean isDisplayEvalUrls() {
            return category.isDisplayEvalUrls();
        }

        public final boolean isDisplayIdsInTable() {
            return category.isDisplayIdsInTable();
        }

        public final boolean isSelected() {
            return selected;
        }

        public final String getCategoryName() {
            return category.getName();
        }

        public final String getDisplayName() {
            return category.getReportName();
        }

        public final classification getClassification() {
            return classification;
        }

        public final int getCategoryIndex() {
            return category.getUid();
        }

        public final boolean isSpecial() {
            // Reads the isVisit field directly, while isUnflagged goes through the isVisit()
            // accessor and negates it.
            return category.isVisit;
        }

        public final String getLabel() {
            StringBuilder builder = new StringBuilder();
            // Produces the display name followed by the localized classification name in
            // parentheses, with no space between, for example "News(Neutral)"; a null
            // classification throws here.
            builder.append(getDisplayName()).append("(").append(classification.localizedNameGet()).append(")");
            return builder.toString();
        }

        @Override
        public String toString() {
            // Uses nameGet rather than the localized name that getLabel shows.
            return "CategoryLookupResult{" + "categoryIndex=" + category.getUid() + ", categoryName=" + category.getName() + ", selected=" + selected + ", classification=" + classification.nameGet() + '}';
        }
    }

    UrlLookupResult lookupUrl(String url);

    /**
     * StaticCategoriesSet passes these three arguments unchanged to SupplementalCategorizer and
     * maps the index it returns through getCategory.
     */
    CategoryLookupResult categorize(String host, String url, boolean logit);

    long getLastDate();

    /**
     * StaticCategoriesSet passes null for the application part when none is found for the URL.
     */
    class UrlLookupResult {
        private final CategoryLookupResult categoryResult;
        private final AppSiteInfo applicationResult;

        public UrlLookupResult(CategoryLookupResult categoryResult, AppSiteInfo applicationResult) {
            this.categoryResult = categoryResult;
            this.applicationResult = applicationResult;
        }

        public CategoryLookupResult getCategoryResult() {
            return categoryResult;
        }

        public AppSiteInfo getApplicationResult() {
            return applicationResult;
        }

        @Override
        public String toString() {
            return "UrlLookupResult{" + "categoryResult=" + categoryResult + ", applicationResult=" + applicationResult + '}';
        }

    }
}
