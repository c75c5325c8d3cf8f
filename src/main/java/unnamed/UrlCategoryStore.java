/*
 * Contract for custom URL categories and applications. It covers creating and removing them,
 * managing their URL lists, reading names, classifications and visit flags with fallbacks, and
 * writing categories, applications or all data to a Writer.
 */
package unnamed;

import java.io.Writer;
import java.util.Collection;
import java.util.Set;

import wc.utils.list.UrlCustomizationManager;

/**
 * Categories are handled by int id. addCategory adds a category by name and returns its id.
 */
public interface UrlCategoryStore {
	/**
	 * Builds a policy from a URL set and returns an int id; deletePolicy also takes an int id.
	 */
	int createPolicy(Set<String> urls);

	void deletePolicy(int id);

	/**
	 * Adds one URL tied to both a category id and an application id.
	 */
	void addCategoryUrl(int category, String url, int application);

	/**
	 * setCategoryUrls and setApplicationUrls replace a category's or an application's whole URL
	 * set, while addEntries and addCategoryUrl add to it.
	 */
	void addEntries(int category, Collection<String> urls);

	void removeEntries(int category);

	void setCategoryUrls(int category, Collection<String> urls);

	int addCategory(String name);

	/**
	 * Takes an index as well as a name and, like addCategory, returns an int.
	 */
	int addCategoryAt(int index, String name);

	/**
	 * Both init methods take a start index, one for custom categories and one for custom
	 * applications.
	 */
	void initCustomCategories(int startIndex);

	/**
	 * The remove, rename, set and delete methods report their outcome as a boolean.
	 */
	boolean removeCategory(int categoryId);

	boolean renameCategory(int categoryId, String name);

	boolean setCategoryClassification(int categoryId, int classification);

	int getCategoryUrlCount(int categoryId);

	Collection<String> getCategoryUrls(int categoryId);

	Collection<UrlCustomizationManager.CategoryInfo> getCategoryInfos();

	int addApplication(String name, int category);

	void initCustomApplications(int startIndex);

	boolean setApplication(int applicationId, String name, int category);

	boolean deleteApplication(int applicationId);

	Collection<String> getApplicationUrls(int applicationId);

	Collection<UrlCustomizationManager.ApplicationInfo> getApplications();

	void setApplicationUrls(int applicationId, Collection<String> urls);

	Collection<UrlCustomizationManager.CategoryData> getCategoryEntries();

	/**
	 * These getters take a fallback value as an argument; isCategoryVisit takes it first, before
	 * the id.
	 */
	String getCategoryName(int categoryId, String defaultName);

	int getCategoryClassification(int categoryId, int defaultClassification);

	boolean isCategoryVisit(boolean defaultVisit, int categoryId);

	/**
	 * Each write method sends output to the given Writer and returns a boolean.
	 */
	boolean writeTo(Writer osw);

	boolean writeCategories(Writer osw);

	boolean writeApplications(Writer osw);

	boolean writeData(Writer fileWriter);

	void clearAll();

	/**
	 * Redeclaring toString adds no requirement, because every class already inherits it from
	 * Object.
	 */
	@Override
	String toString();

}
