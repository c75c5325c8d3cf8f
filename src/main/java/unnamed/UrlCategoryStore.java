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

}
