package unnamed;

import java.io.Writer;
import java.util.Collection;
import java.util.Set;

import wc.utils.list.UrlCustomizationManager;

/**
 * Categories are handled by int id. findCategoryId maps a string to that id.
 */
public interface UrlCategoryStore {
	int countMatching(Set<String> sessionDns);

	void removeCategory(int category);

	void insertUrl(int category, String url, int index2);

	/**
	 * replaceUrls and setUrls replace a category's whole URL set, while addUrls and insertUrl add
	 * to it.
	 */
	void replaceUrls(int category, Collection<String> categoryData);

	void deleteCategory(int category);

	void addUrls(int category, Collection<String> urlsToAdd);

	int findCategoryId(String categoryId);

	int findUrlIndex(int category, String urlPlusTagPlusTagValue);

	void touchCategory(int categoryId);

	boolean isEnabled(int categoryId);

	boolean containsUrl(int categoryId, String url);

	boolean sameCategory(int categoryFilter, int categoryFilter2);

	int countUrls(int categoryId);

	Collection<String> getUrls(int categoryId);

	Collection<UrlCustomizationManager.CategoryInfo> getCategoryInfos();

	int lookupCode(String categoryUuid, int initialCapacity);

	void disableCategory(int categoryId);

	boolean matchesUrl(int categoryId, String urlKey, int expectedDlp);

	boolean hasUrls(int categoryId);

	Collection<String> getTags(int categoryId);

	Collection<UrlCustomizationManager.ApplicationInfo> getApplications();

	void setUrls(int categoryId, Collection<String> outPaths);

	Collection<UrlCustomizationManager.CategoryData> getCategoryData();

	String describe(int categoryId, String fieldname);

	int compareIds(int categoryId, int categoryId1);

	boolean matchesFlag(boolean urlEntryMatches, int categoryRetrieved);

	/**
	 * Each writer reports success as a boolean instead of throwing.
	 */
	boolean writeTo(Writer osw);

	boolean writeCategories(Writer osw);

	boolean writeApplications(Writer osw);

	boolean writeData(Writer fileWriter);

	void flush();

	/**
	 * Declaring toString here forces nothing, since Object already provides it.
	 */
	@Override
	String toString();

	// The callers name the custom category and application edits as the list manager does.
	default int addCategory(String name) { return findCategoryId(name); }
	default void addCategoryAt(int index, String name) { findUrlIndex(index, name); }
	default boolean renameCategory(int id, String name) { return containsUrl(id, name); }
	default void initCustomCategories(int startIndex) { touchCategory(startIndex); }
	default void initCustomApplications(int startIndex) { disableCategory(startIndex); }
	default void addCategoryUrl(int id, String url, int values) { insertUrl(id, url, values); }
	default Collection<String> getCategoryUrls(int id) { return getUrls(id); }
	default Collection<String> getEntries(int id) { return getUrls(id); }
	default void setCategoryUrls(int id, Collection<String> urls) { addUrls(id, urls); }
	default void addEntries(int id, Collection<String> urls) { replaceUrls(id, urls); }
	default void removeEntries(int id) { deleteCategory(id); }
	default Collection<UrlCustomizationManager.CategoryData> getCategoryEntries() { return getCategoryData(); }
	default int addApplication(String name, int category) { return lookupCode(name, category); }
	default boolean setApplication(int id, String name, int category) { return matchesUrl(id, name, category); }
	default boolean updateApplication(int id, String name, int category) { return matchesUrl(id, name, category); }
	default boolean deleteApplication(int id) { return hasUrls(id); }
	default Collection<String> getApplicationUrls(int id) { return getTags(id); }
	default void setApplicationUrls(int id, Collection<String> urls) { setUrls(id, urls); }
	default void clearAll() { flush(); }
	default void clearCategories() { flush(); }
	// a temporary list of categories for one report, mapped by the policy engine until deleted
	default int createPolicy(Set<String> categories) { return countMatching(categories); }
	default void deletePolicy(int id) { removeCategory(id); }

}
