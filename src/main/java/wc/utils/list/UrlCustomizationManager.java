package wc.utils.list;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.ClassificationIndexes;
import unnamed.CustomUrlParser;
import unnamed.FileHelper;
import unnamed.IntParser;
import unnamed.StringUtils;
import unnamed.TrackingSemaphore;
import unnamed.UrlValidator;
import unnamed.ValidationResult;
import unnamed.XmlSerializer;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * This class manages the url customization file.
 * The file contains entries that describe the custom lists of categories and applications, as well as their URL lists.
 * The class is made up of the different elements that make up these entries and methods to add, remove, modify them and save them to file.
 */
public class UrlCustomizationManager {

	private final String filePath;
	private final HashMap<Integer,ApplicationInfo> applicationEntries = new HashMap<Integer,ApplicationInfo>();
	private final HashMap<Integer,CategoryInfo> categoryEntries = new HashMap<Integer,CategoryInfo>();
	/**
	 * URL entries grouped by category index; key -1 holds the uncategorized entries. The key, not
	 * an entry's own catIndex, decides where an entry is saved. CategoryData has no equals or
	 * hashCode, so these sets compare by identity and the same URL text added twice is kept twice.
	 */
	private final HashMap<Integer,HashSet<CategoryData>> categoryMappingEntries = new HashMap<Integer,HashSet<CategoryData>>();
	/**
	 * Mutating methods use the no-argument acquire; reads and file writes use acquire(1).
	 * saveToDisk acquires the lock itself, so callers invoke it only after releasing.
	 */
	private final TrackingSemaphore lock = new TrackingSemaphore(10);
	private static String logTag = "UrlCustomizationManager";
	private static String categoriesFileName = "categories.bin";
	private static String customCategoriesFileName = "custom_categories.csv";

	private FilenameFilter filenameFilter;

	/**
	 * Construct a UrlCustomizationManager using a filepath.
	 * @param filePath Path to load
	 */
	public UrlCustomizationManager(String filePath) {
		this.filePath = filePath;
		// Only files whose names end in ".cfg", compared case-sensitively, are read.
		this.filenameFilter = (File dir, String name) -> name.endsWith(".cfg");
	}

	/**
	 * Load entries from the file path
	 * @return True if successfully loaded; false if not.
	 */
	public final boolean load() {
		String METHOD_NAME="loadCustomEntries";
		File file = new File(filePath);
		// With no customization file yet, the defaults directory is read before the custom one. A
		// custom file with the same INDEX then replaces both the category and its URL set. The
		// result is written out so the next load reads the file instead.
		if(file.exists() == false) {
			loadCategoriesFromDirectory(utilProductPaths.getCategoriesDirectory());
			loadCategoriesFromDirectory(utilProductPaths.getCustomCategoriesDirectory());
			saveToDisk();
			return true;
		}
		CustomUrlParser parser;
		parser = new CustomUrlParser(filePath);
		// The file is parsed before the maps are cleared, so a parse failure returns false and
		// leaves the current entries in place.
		if(parser.parse() == false) {
			if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, METHOD_NAME, "ERROR: Unable to parse throttle policies xml file (" + filePath + ").");
			}
			return false;
		}
		if(logging.getInstance().pminReady()) {
			logging.getInstance().pmin(logTag, METHOD_NAME, "OK: Parsed custom url entries xml file (" + filePath + ").");
		}

		lock.acquireUninterruptibly();
		applicationEntries.clear();
		categoryEntries.clear();
		categoryMappingEntries.clear();

		Iterator<Object> it = parser.getEntries().iterator();
		while(it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof CategoryInfo)
			{
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(logTag, "loadDefinitions", "Adding categoryInfo (" + obj + ")");
				}
				CategoryInfo groupEntry = (CategoryInfo)obj;
				if (groupEntry.name != null)
				{
					// Categories and applications with a null name are skipped, and a later entry
					// with the same index replaces an earlier one.
					categoryEntries.put(groupEntry.catIndex, groupEntry);
				}
			}
			else if (obj instanceof ApplicationInfo)
			{
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(logTag, "loadDefinitions", "Adding applicationInfo (" + obj + ")");
				}
				ApplicationInfo appEntry = (ApplicationInfo)obj;
				if (appEntry.name != null)
				{
					applicationEntries.put(appEntry.appIndex, appEntry);
				}
			}
			else if (obj instanceof CategoryData)
			{
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(logTag, "loadDefinitions", "Adding category url entry (" + obj + ")");
				}
				CategoryData urlData = (CategoryData)obj;
				// Loaded URL entries are grouped by their own catIndex; -1 collects the
				// uncategorized ones.
				HashSet<CategoryData> selectedUrls = categoryMappingEntries.get(urlData.catIndex);
				if (selectedUrls == null)
				{
					selectedUrls = new HashSet<CategoryData>();
					categoryMappingEntries.put(urlData.catIndex, selectedUrls);
				}
				selectedUrls.add(urlData);
			}
			else
			{
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag, METHOD_NAME, "WARNING: Found incorrect object class(" + obj.getClass().getName() + ")");
				}
			}
		}
		lock.release();
		return true;
	}

	/**
	 * Get a collection of the loaded applications.
	 * @return The application collection
	 */
	public Collection<ApplicationInfo> getApplications() {
		// This is a live view of the map's values, not a copy, and it is returned without taking
		// the lock.
		return applicationEntries.values();
	}

	/**
	 * Get a collection of the loaded categories.
	 * @return The category collection
	 */
	public Collection<CategoryInfo> getCategories() {
		return categoryEntries.values();
	}

	/**
	 * Get a collection of the loaded category url entries.
	 * @return The category url entries
	 */
	public Collection<CategoryData> getCategoryEntries() {
		Collection<CategoryData> data = new HashSet<CategoryData>();
		for (Entry<Integer, HashSet<CategoryData>> entry : categoryMappingEntries.entrySet()) {
			for (CategoryData categoryData : entry.getValue()) {
				// Each entry's catIndex is overwritten with the key of the set holding it, so
				// uncategorized entries report -1.
				categoryData.catIndex = entry.getKey();
				data.add(categoryData);
			}
		}
		return data;
	}
	
	private void loadCategoriesFromDirectory(String directoryPath) {
		File directory = new File(directoryPath);
		if (directory.exists() == false) return;
		
		for (File file : directory.listFiles(filenameFilter)) {
			parseCategoriesFile(file);
		}
	}
	
	/**
	 * Reads one KEY=VALUE category file. Lines starting with "#" or "/", blank lines and lines
	 * missing either token are skipped. Returns the number of URL entries stored, 0 if the file
	 * has no usable INDEX, or -1 on a read error.
	 */
	private int parseCategoriesFile(File file) {
		int numEntries = 0;
		String METHOD_NAME = "parseCategoriesFile";
		BufferedReader reader = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fileInputStream));
			
			int catIndex = -1;
			ArrayList<CategoryData> urls = new ArrayList<CategoryData>();
			String line;
			CategoryInfo categoryInfo = new CategoryInfo();
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.startsWith("/") || line.equals("")) continue;				

				String key=StringUtils.getTokenAt(line, "=", 1);
				String str_value = StringUtils.getTokenAt(line, "=", 2);
				
				if(key==null || str_value == null) continue;
				
				str_value = str_value.trim();	
				
				if (key.equals("INDEX")) {
					// A missing or non-numeric INDEX leaves -1, which makes the whole file ignored
					// below.
					catIndex = IntParser.parseIntOrDefault(-1, str_value);
					categoryInfo.catIndex = catIndex;
				}
				else if (key.equals("CLASSIFICATION")) {
					categoryInfo.classification = IntParser.parseIntOrDefault(-1, str_value);
				}
				else if (key.equals("NAME")) {
					categoryInfo.name = str_value;
				}
				else if (key.equals("VISIT")) {
					// Only "yes", in any case, turns visit on, and any other value turns it off;
					// without a VISIT line it stays on.
					categoryInfo.visit = str_value.equalsIgnoreCase("yes");
				}
				else if (key.equals("DOMAIN.FULL")) {
					CategoryData categoryData = new CategoryData();
					categoryData.domain = str_value;
					categoryData.path = "";
					urls.add(categoryData);
				}
				else if (key.equals("DOMAIN.STARTSWITH")) {
					CategoryData categoryData = new CategoryData();
					// Example: "example" and "example." both become "example.*".
					categoryData.domain = str_value + (str_value.endsWith(".") ? "" : ".") + "*";
					categoryData.path = "";
					urls.add(categoryData);
				}
				else if (key.equals("DOMAIN.ENDSWITH")) {
					CategoryData categoryData = new CategoryData();
					// Example: "example.com" and ".example.com" both become "*.example.com".
					categoryData.domain = "*" + (str_value.startsWith(".") ? "" : ".") + str_value;
					categoryData.path = "";
					urls.add(categoryData);
				}
				else if (key.equals("DOMAIN.CONTAINS")) {
					CategoryData categoryData = new CategoryData();
					// Example: "ads" becomes "*.ads.*".
					categoryData.domain = "*" + (str_value.startsWith(".") ? "" : ".") + str_value + (str_value.endsWith(".") ? "" : ".") + "*";
					categoryData.path = "";
					urls.add(categoryData);
				}
				else if (key.equals("URL.STARTSWITH")) {
					CategoryData previousUrl = urls.get(urls.size() - 1);
					String domain = previousUrl.domain;
					if (domain != null) {
						CategoryData categoryData = new CategoryData();
						categoryData.domain = domain;
						categoryData.path = (domain.endsWith("/") ? "" : "/") + str_value + (str_value.endsWith("/") ? "" : "/") + "*";
						urls.add(categoryData);
					}
				}
			}

			if (catIndex == -1) {
				// malformed categories file, ignoring
			} else {
				lock.acquireUninterruptibly();
				// The category definition is stored only with a non-empty name, but its URL set is
				// stored either way and replaces any earlier set for that index.
				if (categoryInfo.getName() != null && !categoryInfo.getName().isEmpty())
					categoryEntries.put(catIndex, categoryInfo);
				HashSet<CategoryData> dataSet = new HashSet<CategoryData>();
				for (CategoryData categoryData : urls) {
					// Only this exact pattern is left out; other patterns for the same domain are
					// kept.
					if (categoryData.domain.equals("*.facebook.com")) continue;
					dataSet.add(categoryData);
				} 
				categoryMappingEntries.put(catIndex, dataSet);
				numEntries = dataSet.size();
				lock.release();
			}
		} catch (IOException e) {
			numEntries = -1;
			if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, METHOD_NAME, 
						"Exception (" + e + ") when loading (" + file + ").");
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, METHOD_NAME,  "Unable to close file " + file + ", IOException: " + e.getMessage());
					}
				}
			}
		}
		return numEntries;
	}
	
	private int nextCategoryIndex() {
		// Returns the first free index from 1000 up. Example: with 1000 and 1001 taken this
		// returns 1002. The scan stops at 2000, so once 1000 to 1999 are all used, 2000 is
		// returned without checking it.
		int index = 1000;
		while (categoryEntries.containsKey(index) && index < 2000) index++;
		return index;
	}
	
	/**
	 * Add a category without specifying an index for it.
	 * The create category is saved to disk and the method should block until that is completed.
	 * The new category name is checked for validity, but duplicates are allowed.
	 * @param name The category name, duplicates allowed
	 * @return The category index (auto-generated)
	 */
	public int addCategory(String name) {
		// The CategoryInfo constructor turns a null, empty or "null" name into null. Such a
		// category is saved but skipped by writeCategoriesDefinition.
		CategoryInfo categoryInfo = new CategoryInfo(-1, name, ClassificationIndexes.NEUTRAL.classificationIndexGet(), true);
		lock.acquireUninterruptibly();
		try {
			categoryInfo.catIndex = nextCategoryIndex();
			categoryEntries.put(categoryInfo.catIndex, categoryInfo);
		} finally {
			lock.release();	
		}
		saveToDisk();
		return categoryInfo.catIndex;
	}
	
	/**
	 * Associates a category index with a name and adds it.
	 * The create category is saved to disk and the method should block until that is completed.
	 * The new category name is checked for validity, but duplicates are allowed.
	 * @param index The category index
	 * @param name The category name
	 * @return The passed category index
	 */
	public int addCategoryAt(int index, String name) {
		CategoryInfo categoryInfo = new CategoryInfo(index, name, ClassificationIndexes.NEUTRAL.classificationIndexGet(), true);
		lock.acquireUninterruptibly();
		try {
			// Any existing category at this index is replaced.
			categoryEntries.put(categoryInfo.catIndex, categoryInfo);
		} finally {
			lock.release();	
		}
		saveToDisk();
		return categoryInfo.catIndex;
	}
	
	/**
	 * Remove the category with the passed index and its url entries.
	 * Entries that belong to an application are moved to the uncategorized list.
	 * The updated category list is saved to disk and the method should block until that is completed.
	 * @param index The category index to remove
	 * @return True if success; false if there is no such category and it has no url entries
	 */
	public boolean removeCategory(int index) {
		
		boolean success = false;
		lock.acquireUninterruptibly();
		try {
			success = categoryEntries.remove(index) != null;
			HashSet<CategoryData> urls = categoryMappingEntries.remove(index);
			if (urls != null)
			{
				Stream<CategoryData> urlStream = urls.stream();
				// Entries whose catIndex equals this index lose it, and those without an
				// application are dropped. Everything left in the set, owned or not, moves to the
				// uncategorized set.
				List<CategoryData> appUrls =
						urlStream.filter(a -> a.getCatIndex() == index)
						.map(a -> {a.catIndex = -1; return a;})
						.filter(a -> a.appIndex == -1)
						.collect(Collectors.toList());
				urls.removeAll(appUrls);
				if (!urls.isEmpty()) {
					moveToUncategorized(urls);
				}	
				// Applications in the removed category are reassigned to category 0. When the
				// category had no URL set this is skipped, but the file is still saved.
				applicationEntries.values().stream().filter(a -> a.catIndex == index).forEach(a -> a.catIndex = 0);
				success = true;
			}
		} finally {
			lock.release();
		}
		saveToDisk();
		return success;
	}
	
	/**
	 * Set the category name for the passed category index.
	 * The updated category list is saved to disk and the method should block until that is completed.
	 * If the category does not exist, it is added with the passed index and name.
	 * @param index The category index
	 * @param name The category name
	 * @return Always true
	 */
	public boolean setCategoryName(int index, String name) {
		
		boolean success = false;
		lock.acquireUninterruptibly();
			try {
			CategoryInfo groupEntry = categoryEntries.get(index);
			if (groupEntry != null) {
				// Names set here bypass the constructor's filtering, so null or empty names are
				// stored as given.
				groupEntry.name = name;
				success = true;
			}
			else  {
				// A category created here has classification -1 (unset) and visit on.
				groupEntry = new CategoryInfo();
				groupEntry.catIndex = index;
				groupEntry.name = name;
				categoryEntries.put(index, groupEntry);
				success = true;
			}
		} finally {
			lock.release();	
		}
		saveToDisk();
		return success;
	}
	
	private int nextApplicationIndex() {
		// Same scheme as nextCategoryIndex, over 100000 to 200000.
		int index = 100000;
		while (applicationEntries.containsKey(index) && index < 200000) index++;
		return index;
	}
	
	/**
	 * Add an application to the list.
	 * The updated list is saved to disk and the method should block until that is completed.
	 * The new application name is checked for validity, but duplicates are allowed.
	 * @param name The application name, duplicates allowed
	 * @param catIndex The application category index
	 * @return The application index (auto-generated)
	 */
	public int addApplication(String name, int catIndex) {
		
		ApplicationInfo appEntry = new ApplicationInfo(-1, name, catIndex);
		lock.acquireUninterruptibly();
		try {
			appEntry.appIndex = nextApplicationIndex();
			applicationEntries.put(appEntry.appIndex, appEntry);
		} finally {
			lock.release();
		}
		saveToDisk();
		return appEntry.appIndex;
	}
	
	/**
	 * Remove the application with the passed index.
	 * The updated application list is saved to disk and the method should block until that is completed.
	 * @param index The application index
	 * @return True if success; false if the application was not found
	 */
	public boolean removeApplication(int index) {
		
		boolean success = false;
		lock.acquireUninterruptibly();
			try {
				List<Integer> removeList = new ArrayList<>();
				for (Entry<Integer, HashSet<CategoryData>> entry : categoryMappingEntries.entrySet()) 
				{
					HashSet<CategoryData> urls = entry.getValue();
					Stream<CategoryData> urlStream = urls.stream();
					// Every entry owned by this application loses its owner; those that also have
					// no category are removed from their set.
					List<CategoryData> catUrls = urlStream.filter(a -> a.getAppIndex() == index)
					                                .map(a -> {a.appIndex = -1; return a;})
					                                .filter(a -> a.catIndex == -1)
					                                .collect(Collectors.toList());
					urls.removeAll(catUrls);
					if (urls.isEmpty())
						removeList.add(entry.getKey());
				}
				removeList.stream().forEach(categoryMappingEntries::remove);
				// The result reflects only whether the application existed; its URLs are detached
				// either way.
				success = applicationEntries.remove(index) != null;
		} finally {
			lock.release();
		}
		saveToDisk();
		return success;
		}
	
	/**
	 * Set the information for the application with the passed index.
	 * The updated application list is saved to disk and the method should block until that is completed.
	 * @param appIndex The application index
	 * @param name The application name
	 * @param catIndex The application category index
	 * @return True if the application is found; false otherwise
	 */
	public boolean setApplication(int appIndex, String name, int catIndex) {
		
		boolean success = false;
		lock.acquireUninterruptibly();
			try {
				// Unlike the category setters, an unknown index is not created here.
				ApplicationInfo appEntry = applicationEntries.get(appIndex);
			if (appEntry != null) {
				appEntry.name = name;
				appEntry.catIndex = catIndex;
				success = true;
			}
		} finally {
			lock.release();	
		}
		saveToDisk();
		return success;
	}
	
	/**
	 * Set the category classification for the passed category index.
	 * The updated category list is saved to disk and the method should block until that is completed.
	 * If the category does not exist, it is added with the passed index and classification.
	 * @param index The category index
	 * @param classification The classification index
	 * @return Always true
	 */
	public boolean setCategoryClassification(int index, int classification) {
		
		boolean success = false;
		lock.acquireUninterruptibly();
		try {
			CategoryInfo groupEntry = categoryEntries.get(index);
			if (groupEntry != null) {
				groupEntry.classification = classification;
				success = true;
			}
			else  {
				groupEntry = new CategoryInfo();
				groupEntry.catIndex = index;
				groupEntry.classification = classification;
				categoryEntries.put(index, groupEntry);
				success = true;
			}
			} finally {
			lock.release();
		}
		saveToDisk();
		return success;
	}
	
	/**
	 * Add a url entry to a category and/or an application.
	 * The updated url list is saved to disk and the method should block until that is completed.
	 * @param catIndex The category index
	 * @param entry The url entry
	 * @param appIndex The application index
	 */
	public void addCategoryUrl(int  catIndex, String entry, int appIndex) {
		CategoryData urlData = new CategoryData(entry, catIndex, appIndex);
		// An invalid entry returns early without saving.
		if(urlData.isValid() == false) {
			return;
		}
		lock.acquireUninterruptibly();
		HashSet<CategoryData> selectedUrls = categoryMappingEntries.get(catIndex);
		if (selectedUrls == null)
		{
			selectedUrls = new HashSet<CategoryData>();
			categoryMappingEntries.put(catIndex, selectedUrls);
		}
		selectedUrls.add(new CategoryData(entry, catIndex, appIndex));
		lock.release();
		saveToDisk();
	}
	
	/**
	 * Add a group of url entries to the category list.
	 * The updated url list is saved to disk and the method should block until that is completed.
	 * @param catIndex The category index
	 * @param entries The url entries
	 */
	public void addCategoryUrls(int  catIndex, Collection<String> entries) {
		
		lock.acquireUninterruptibly();
			try {
			HashSet<CategoryData> selectedUrls = categoryMappingEntries.get(catIndex);
			if (selectedUrls == null)
			{
				selectedUrls = new HashSet<CategoryData>();
				categoryMappingEntries.put(catIndex, selectedUrls);
			}
			for (String entry : entries) {
				// Entries built with CategoryData(String) carry catIndex -1 until saveToDisk
				// copies in the map key. An empty collection still leaves an empty set under
				// catIndex.
				CategoryData urlData = new CategoryData(entry);
				if(urlData.isValid() == false) continue;
				selectedUrls.add(new CategoryData(entry));
			}
		} finally {
			lock.release();
		}
		saveToDisk();
	}
	
	/**
	 * Set the url list for the passed category index.
	 * The updated url list is saved to disk and the method should block until that is completed.
	 * The url entries are checked for validity and invalid entries are not added.
	 * @param catIndex The category index
	 * @param entries The url entries
	 */
	public void setCategoryUrls(int  catIndex, Collection<String> entries) {

		lock.acquireUninterruptibly();
		try {
			HashSet<CategoryData> selectedUrls = categoryMappingEntries.get(catIndex);
			if (selectedUrls == null)
			{
				selectedUrls = new HashSet<CategoryData>();
				categoryMappingEntries.put(catIndex, selectedUrls);
			}
			Stream<CategoryData> oldStream = categoryMappingEntries.values().stream().flatMap(s -> s.parallelStream());
			// Every app-owned entry in every set, keyed by URL text, so a URL placed in this
			// category can keep its owning application. Each such text must occur only once: a
			// second one makes toMap throw IllegalStateException before the target set is cleared.
			Map<String, CategoryData> oldAppUrls = 
					oldStream
					.filter(u -> u.appIndex != -1)
					.collect(Collectors.toMap(a -> a.toString(), a -> a));
			// The target set is rebuilt from scratch; unowned entries missing from the new list
			// are dropped, and owned ones are handled below.
			selectedUrls.clear();
			HashSet<CategoryData> updatedAppUrls = new HashSet<CategoryData>();
			for (String entry : entries) {
				CategoryData data = new CategoryData(entry);
				if(!data.isValid()) continue;
				data.catIndex = catIndex;
				CategoryData preData = oldAppUrls.remove(data.toString());
				if (preData != null)
				{
					data.appIndex = preData.appIndex;
					if (preData.catIndex != catIndex)
						updatedAppUrls.add(preData);
				}
				selectedUrls.add(data);
			}
			// Owned entries pulled in from another category are deleted from their old set,
			// matched by owner and URL text. The lookup uses the stored catIndex, and getOrDefault
			// makes a missing set a no-op.
			updatedAppUrls.stream()
			.forEach(a -> 
							categoryMappingEntries.getOrDefault(a.getCatIndex(), new HashSet<CategoryData>()).removeIf(d -> d.appIndex == a.appIndex && a.toString().equals(d.toString())));
			// App-owned entries that were in this category but are absent from the new list go to
			// the uncategorized set with their owner kept. Example: category 1000 held "a.com"
			// owned by 100000 and unowned "b.com"; with the list ["b.com", "c.com"], "a.com" moves
			// to -1, still owned by 100000.
			Collection<CategoryData> removedUrls = 
					oldAppUrls.values().stream()
					.filter(a -> a.catIndex == catIndex)
					.collect(Collectors.toList());
			if (!removedUrls.isEmpty())
			{
				moveToUncategorized(removedUrls);
			}
			removeEmptyCategoryUrlSets();				
		} finally {
			lock.release();
		}
		saveToDisk();
	}

	private void moveToUncategorized(Collection<CategoryData> collection) {
		// Key -1 is the uncategorized set. It is created on first use, and each moved entry's
		// catIndex is set to match.
		HashSet<CategoryData> uncategorizedUrls = categoryMappingEntries.getOrDefault(-1, new HashSet<CategoryData>());
		categoryMappingEntries.put(-1, uncategorizedUrls);
		collection.forEach(a -> 
		{
			a.catIndex = -1;
			uncategorizedUrls.add(a);
		});
	}
	
	/**
	 * Removes all url entries for the passed category index.
	 * The updated url list is saved to disk and the method should block until that is completed.
	 * The category index could and should still be relevant as it may have applications; only urls are removed.
	 * @param catIndex The category index
	 */
	public void removeCategoryUrls(int  catIndex) {
		lock.acquireUninterruptibly();
		HashSet<CategoryData> selectedUrls = categoryMappingEntries.remove(catIndex);
		if (selectedUrls != null)
		{
			// Unowned entries are dropped and app-owned ones move to the uncategorized set. The
			// category definition is kept.
			selectedUrls.removeIf(a -> a.getAppIndex() == -1);
			if (!selectedUrls.isEmpty()) {
				Collection<CategoryData> movedUrls = selectedUrls.stream()
						.map(a -> {a.catIndex = -1; return a;})
						.collect(Collectors.toList());
				moveToUncategorized(movedUrls);
			}
		}
		lock.release();
		saveToDisk();
	}
	
	/**
	 * Takes a Writer (i.e. file) and populates it with the category definition entries of the form:
	 * "Uncategorized",0,0,true
	 * @param writer The Writer, usually a file
	 * @return True if writing successful; false if any I/O issues
	 */
	public boolean writeCategoriesDefinition(Writer writer) {
		
		// With nothing to write, the writer is left untouched and open. Otherwise it is closed in
		// the finally block, because closing the BufferedWriter closes the writer it wraps.
		if (categoryEntries.isEmpty())
			return true;
		
		boolean success = false;
		BufferedWriter bw = null;
			String METHODNAME = "createCategoriesDefintionFile";
		lock.acquireUninterruptibly(1);
			try {
				bw = new BufferedWriter(writer);
			for(CategoryInfo cinfo: categoryEntries.values()) {
				if (cinfo.name == null) 
					continue;
				// Name (string): index(int=0): classification(int=0): visit(bool=true)
				bw.write("\"");
				bw.write(cinfo.name);
				bw.write("\"");
				bw.write(",");
				bw.write(String.valueOf(cinfo.catIndex));
				bw.write(",");
				bw.write(String.valueOf(cinfo.classification));
				bw.write(",");
				bw.write(cinfo.visit ? "true" : "false");
				bw.newLine();
			}
		} catch (IOException e) {
			if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, METHODNAME, "Unable to write out file " + filePath + ", IOException: " + e.getMessage());
			}
		} finally {
			if(null!=bw) {
				try {
					bw.close();
					success = true;
				} catch (IOException e) {
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, METHODNAME, "Unable to close file " + filePath + ", IOException: " + e.getMessage());
					}
				}
			}
		}
		lock.release(1);
		return success;
	}
	
	/**
	 * Takes a Writer (i.e. file) and populates it with the application definition entries of the form:
	 * "AppName",appIndex,catIndex
	 * @param writer The Writer, usually a file
	 * @return True if writing successful; false if any I/O issues
	 */
	public boolean writeApplicationsDefinition(Writer writer) {
		
		if (this.applicationEntries.isEmpty())
			return true;
		
		boolean success = false;
		BufferedWriter bw = null;
			String METHODNAME = "createApplicationsDefintionFile";
		lock.acquireUninterruptibly(1);		
		try {
			bw = new BufferedWriter(writer);
			for(ApplicationInfo apinfo: this.applicationEntries.values()) {
				if (apinfo.name == null) 
					continue;
				// Name (string): appIndex(int): catIndex(int)
				bw.write("\"");
				bw.write(apinfo.name);
				bw.write("\"");
				bw.write(",");
				bw.write(String.valueOf(apinfo.appIndex));
				bw.write(",");
				bw.write(String.valueOf(apinfo.catIndex));
				bw.newLine();
			}
		} catch (IOException e) {
			if(logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, METHODNAME, 
						"Unable to write out file " + filePath + ", IOException: " + e.getMessage());
			}
		} finally {
			if(null!=bw) {
				try {
					bw.close();
					success = true;
				} catch (IOException e) {
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, METHODNAME, 
								"Unable to close file " + filePath + ", IOException: " + e.getMessage());
					}
				}
			}
		}
		lock.release(1);
		return success;
	}
	
	private boolean writeCategoryMappingsToFile(String filePath) {
		try {
			return writeCategoryMappings(new FileWriter(filePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Takes a Writer (i.e. file) and populates it with the url entries of the form:
	 * some.url.com	catIndex	appIndex
	 * @param writer The Writer, usually a file
	 * @return True if writing successful; false if any I/O issues
	 */
	public boolean writeCategoryMappings(Writer writer) {
		if (categoryMappingEntries.isEmpty())
			return true;
		
		boolean success = false;
		BufferedWriter bw = null;
		String METHODNAME = "createCategoriesMappingFile";
		lock.acquireUninterruptibly(1);
			try {
				bw = new BufferedWriter(writer);
				for (Entry<Integer, HashSet<CategoryData>> entry : categoryMappingEntries.entrySet()) 
				{
					for (CategoryData urlData : entry.getValue()) {
					try {
						bw.write(urlData.toListString());
						bw.write(StringUtils.startOfText);
						bw.write(String.valueOf(entry.getKey()));
						if (urlData.appIndex != -1) {
							bw.write(StringUtils.startOfText);
							bw.write(String.valueOf(urlData.appIndex));	
						}
					bw.newLine();
					} catch (RuntimeException ex) {
						if(logging.getInstance().perrReady()) {
							logging.getInstance().perr(logTag, METHODNAME, "Unable to write out entry for file " + filePath + ", Exception: " + ex.getMessage());
						}
					}
				}
			}
		} catch (IOException e) {
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag, METHODNAME, "Unable to write out file " + filePath + ", IOException: " + e.getMessage());
			}
		} finally {
			if(null!=bw) {
				try {
					bw.close();
					success = true;
				} catch (IOException e) {
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, METHODNAME,  "Unable to close file " + filePath + ", IOException: " + e.getMessage());
					}
				}
			}
		}
		lock.release(1);
		return success;
	}
	
	
	/**
	 * Saves this object to a specific file path by using an XmlSerializer. (Refer to the {@link XmlSerializer} class for more information.)
	 * @return Returns true if the file could be written properly.
	 */
	public boolean saveToDisk()
	{
    	String METHOD_NAME = "toDisk";
    	PrintWriter pw = null;
		FileOutputStream outstream;
		boolean success=false;
		try {
			lock.acquireUninterruptibly(1);
			
			File outfile=new File(filePath);
			// Opening a FileOutputStream truncates the existing file, so the previous contents are
			// gone from here on even if writing stops partway. PrintWriter itself never throws
			// IOException; its write errors show only through checkError().
			outstream=new FileOutputStream(outfile);
			pw=new PrintWriter(outstream, true);
			pw.println("<top>");
			
			// Categories are written first, then applications, then URL entries. Invalid URL
			// entries are not written and so are not restored by the next load.
			for(CategoryInfo cinfo: categoryEntries.values()) {
				pw.println("\t<command>");
				pw.println(XmlSerializer.toXml(cinfo, "\t\t"));
				pw.println("\t</command>");
			}
			
			for(ApplicationInfo apinfo: applicationEntries.values()) {
				pw.println("\t<command>");
				pw.println(XmlSerializer.toXml(apinfo, "\t\t"));
				pw.println("\t</command>");
			}
			
			// Now write the valid url entries of all categories
			for (Entry<Integer, HashSet<CategoryData>> entry : categoryMappingEntries.entrySet()) 
			{
				for(CategoryData data: entry.getValue()) {
					if (data.isValid()) {
						// Besides writing, this copies the map key into each valid entry's
						// catIndex in memory. Entries created by CategoryData(String) stop
						// carrying -1 only here, and filters that test catIndex, such as
						// removeEmptyCategoryUrlSets, depend on that.
						data.catIndex = entry.getKey();
					pw.println("\t<command>");
					pw.println(XmlSerializer.toXml(data, "\t\t"));
					pw.println("\t</command>");
				}
			}
			}
			
			pw.println("</top>");
			success=true;
		} catch (IOException e) {
	    	if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, METHOD_NAME, "ERROR: Unable to write the blocked search terms file \""+filePath+"\". (" + e + ")");
			}
	    	if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logTag, METHOD_NAME, e);
			}
		} finally {
			lock.release(1);
			if(null!=pw) {
				pw.close();
			}
		}
		return success;
	}
	
	/**
	 * Return the category url count for the passed category index.
	 * @param catIndex The category index
	 * @return The number of urls or 0 if no urls or category not found
	 */
	public int getCategoryUrlCount(int catIndex) {
		int count = 0;
		if(categoryMappingEntries.containsKey(catIndex)) {
			count=categoryMappingEntries.get(catIndex).size();
		}
		return count;
	}
	
	/**
	 * Get the file path used by this object.
	 * @return The file path
	 */
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Get the list of urls belonging to the passed category index.
	 * @param catIndex The category index
	 * @return The list of url entries belonging to the category
	 */
	public Collection<String> getCategoryUrls(int catIndex) {
		// The TreeSet sorts case-sensitively and collapses entries with the same text.
		// getApplicationUrls instead sorts case-insensitively and keeps duplicates.
		Collection<String> entries=new TreeSet<String>();
		lock.acquireUninterruptibly(1);	
		if(categoryMappingEntries.containsKey(catIndex)) {
			HashSet<CategoryData> urls = categoryMappingEntries.get(catIndex);
			for (CategoryData urlData : urls) {
				entries.add(urlData.toString());
			}
		}
		lock.release(1);
		return entries;
	}
	
	/**
	 * Get the list of urls belonging to the passed application index.
	 * @param appIndex The application index
	 * @return The list of url entries belonging to the application
	 */
	public Collection<String> getApplicationUrls(int appIndex) {
		lock.acquireUninterruptibly(1);
		try {
			Stream<String> stream = categoryMappingEntries.entrySet().stream()
					.flatMap(s -> s.getValue().parallelStream())
					.filter(a -> a.getAppIndex() == appIndex).map(a -> a.toString()).sorted(String.CASE_INSENSITIVE_ORDER);
			
			return stream.collect(Collectors.toList());
		} finally {
			lock.release(1);
		}
	}
	
	private void removeEmptyCategoryUrlSets() {
		// Keys are collected first and removed afterwards, because removing from the HashMap while
		// streaming its entrySet would throw ConcurrentModificationException. Entries with both
		// indices at -1 belong to nothing and are removed before the emptiness check.
		List<Integer> toRemove = new ArrayList<Integer>();
		categoryMappingEntries.entrySet().stream()
		.map(a -> {a.getValue().removeIf(c -> c.appIndex == -1 && c.catIndex == -1); return a;})
		.filter(a -> a.getValue().isEmpty())
		.forEachOrdered(a -> toRemove.add(a.getKey()));
		toRemove.forEach(categoryMappingEntries::remove);
	}
	
	/**
	 * Set the url list for the passed application index.
	 * Existing entries are assigned to the application; new ones are added as uncategorized.
	 * The updated url list is saved to disk and the method should block until that is completed.
	 * @param appIndex The application index
	 * @param entries The url entries
	 */
	public void setApplicationUrls(int appIndex, Collection<String> entries) {
		
		lock.acquireUninterruptibly();
		try {
			Stream<String> newUrls = entries.stream();
			// New URLs are keyed by their sanitized text and invalid ones are dropped. A URL
			// listed twice makes toMap throw IllegalStateException before anything changes.
			Map<String, CategoryData> current = 
					newUrls
					.map(a -> new CategoryData(a))
					.filter(a -> a.isValid())
					.collect(Collectors.toMap(a -> a.toString(), a -> a));
			
			Stream<CategoryData> oldStream = categoryMappingEntries.entrySet().stream()
					.flatMap(s -> s.getValue().parallelStream());
			// An existing entry whose text is in the new list is claimed by this application, and
			// removing the text from current keeps it from being added again below. Entries this
			// application owned that are not in the list are released to -1 but stay in their
			// category.
			oldStream.forEach(a -> 
			{								
				if (current.remove(a.toString()) != null) {
					a.appIndex = appIndex;
				} else if (a.getAppIndex() == appIndex) {
					a.appIndex = -1;								
				}
			});
			// URLs found in no existing set are added as uncategorized entries owned by this
			// application. Example: with ["a.com", "z.com"] where only "a.com" exists in category
			// 1000, "z.com" goes under -1 with this appIndex.
			if (!current.isEmpty()) {
				moveToUncategorized(current.values().stream()
					.map(a -> {a.appIndex = appIndex; a.catIndex = -1; return a;})
					.collect(Collectors.toList()));
			}

			// Released entries that were uncategorized now have neither category nor owner and are
			// dropped here.
			removeEmptyCategoryUrlSets();		
		
		} finally {
			lock.release();
		}
		saveToDisk();
	}
	
	/**
	 * Returns the "visit" member status of a category entry by looking up the category index.
	 * @param def The default value if the category is not found.
	 * @param  catIndex The category index to search.
	 * @return The visit status of the passed category index; def if category not found
	 */
	public boolean isCategoryVisit(boolean def, int catIndex) {
		boolean mval=def;
		lock.acquireUninterruptibly(1);
		CategoryInfo cinfo=categoryEntries.get(catIndex);
			lock.release(1);
		// Only the lookup is done under the lock; the field is read after release.
		if(cinfo!=null) {
			mval=cinfo.visit;
		}
		return mval;
	}
	
	/**
	 * Returns the "classification" member of a category entry by looking up the category index.
	 * If the category is not found or has no classification, the default is returned.
	 * @param maxCat The default classification
	 * @param  catIndex The category index to search.
	 * @return The classification of the passed category index; maxCat if category not found or no classification set
	 */
	public int getCategoryClassification(int catIndex, int maxCat) {
		lock.acquireUninterruptibly(1);
		CategoryInfo cinfo=categoryEntries.get(catIndex);
		lock.release(1);
		// Classification -1 means unset and falls back to maxCat.
		if(cinfo == null || cinfo.classification == -1) {
			return maxCat;
		}
		return cinfo.classification;
	}
	
	/**
	 * Returns the "name" member of a category entry by looking up the category index.
	 * @param  catIndex The category index to search.
	 * @param def The default return for invalid category values
	 * @return The category name relating to the passed index; def if the category or its name could not be found
	 */
	public String getCategoryName(int catIndex, String def) {
		lock.acquireUninterruptibly(1);
		CategoryInfo cinfo=categoryEntries.get(catIndex);
		lock.release(1);
		return (cinfo != null && cinfo.name != null ? cinfo.name : def);
	}
	
	/**
	 * Removes all maps and deletes the file on disk.
	 */
	public void clearAll() {
		applicationEntries.clear();
		categoryEntries.clear();
		categoryMappingEntries.clear();
		// Once the file is gone, the next load() rebuilds the entries from the category
		// directories. The maps are cleared without taking the lock.
		FileHelper.delete(filePath);
	}	
	
	/**
	 * This class defines a category.
	 * The index is unique for all defined categories.
	 * Each category has a name, a classification and whether or not it should be visitable.
	 */
	public static class CategoryInfo
	{
		public CategoryInfo() {
			
		}
		
		public CategoryInfo(int _catIndex, String _name, int _cls, boolean _visit) {
			catIndex = _catIndex;
			// A null, empty or "null" (in any case) name is stored as null; ApplicationInfo
			// applies the same rule.
			if (_name != null && !_name.equalsIgnoreCase("null") && !_name.isEmpty())
				name = _name;
			classification = _cls;
			visit = _visit;
		}
		
		@Override
		public String toString() {
			return "CategoryInfo{" +
				"catIndex=" + catIndex +
				", name=" + (name != null ? name : "") +
				", classification=" + classification +
				", visit=" + visit +
				'}';
		}
		
		/**
		 * Serialize the members of the CategoryInfo object into an XML segment.
		 * @see XmlSerializer
		 * @param prepend The string to prepend to each line of the XML
		 * @return xml The serialized object as an XML segment.
		 */
		public String toXmlScript(String prepend) {
			StringBuilder scriptBuilder = new StringBuilder();
			scriptBuilder.append(prepend).append("<object class=\"").append(this.getClass().getName()).append("\">");
			ArrayList<Object> items = new ArrayList<Object>();
			// Items go in the order catIndex, name, classification, visit, and a null name is
			// written as "".
			items.add(catIndex);
			items.add(name != null ? name : "");
			items.add(classification);
			items.add(visit);
			scriptBuilder.append(XmlSerializer.toXml(items, prepend + "\t"));
			scriptBuilder.append(prepend).append("</object>");
			return scriptBuilder.toString();
		}
		
		public String getName() {
			return name;
		}
		
		public boolean isVisit() {
			return visit;
		}
		
		public int getCatIndex() {
			return catIndex;
		}
		
		public int getClassification() {
			return classification;
		}
		
		public String name = null;
		public int catIndex = -1;
		/**
		 * -1 means no classification is set, and getCategoryClassification then returns its
		 * default.
		 */
		public int classification = -1;
		public boolean visit = true;
	}
	
	public static class ApplicationInfo {
		public ApplicationInfo() {}
		public ApplicationInfo(int _appIndex, String _name, int _catIndex) {
			appIndex = _appIndex;
			if (_name != null && !_name.equalsIgnoreCase("null") && !_name.isEmpty())
				name = _name;
			catIndex = _catIndex;
		}
		
		@Override
		public String toString() {
			return "AppInfo{" +
				"appIndex=" + appIndex +
				", name=" + (name != null ? name : "") +
				", appIndex=" + appIndex +
				'}';
		}
		/**
		 * Serialize the members of the ApplicationInfo object into an XML segment.
		 * @see XmlSerializer
		 * @param prepend The string to prepend to each line of the XML
		 * @return xml The serialized object as an XML segment.
		 */
		public String toXmlScript(String prepend) {
			StringBuilder scriptBuilder = new StringBuilder();
			scriptBuilder.append(prepend).append("<object class=\"").append(this.getClass().getName()).append("\">");
			ArrayList<Object> items = new ArrayList<Object>();
			items.add(appIndex);
			items.add(name != null ? name : "");
			items.add(catIndex);
			scriptBuilder.append(XmlSerializer.toXml(items, prepend + "\t"));
			scriptBuilder.append(prepend).append("</object>");
			return scriptBuilder.toString();
		}
		
		public String getName() {
			return name;
		}
		
		public int getAppIndex() {
			return appIndex;
		}
		
		public int getCatIndex() {
			return catIndex;
		}
		
		public String name = null;
		public int appIndex = -1;
		public int catIndex = -1;
	}
	
	/**
	 * This class defines an url entry that can belong to a category and an application.
	 */
	public static class CategoryData
	{
		/**
		 * Leaves domain and path null for the caller to fill in, as the category file parser does.
		 */
		public CategoryData() {
			
		}
		public CategoryData(String domainPath) {
			UrlValidator validator = new UrlValidator();
			domainPath = validator.sanitize(domainPath);
			int index = domainPath.indexOf("/");
			path = index != -1 ? domainPath.substring(index) : "";
			// Math.min caps MAX_VALUE at the length, so substring takes the whole string.
			if (index == -1) index = Integer.MAX_VALUE;
			domain = domainPath.substring(0, Math.min(index, domainPath.length()));
			
			result = validator.validate(new String[]{domainPath});
		}
		public CategoryData(String domainPath, int catIndex, int appIndex) {
			this(domainPath);
			this.catIndex = catIndex;
			this.appIndex = appIndex;
		}
		
		public CategoryData(String domainPath, int catIndex) {
			this(domainPath);
			this.catIndex = catIndex;
			this.appIndex = -1;
		}
		
		public boolean isValid() {
			return result == null || result.isValid();
		}
		
		@Override
		public String toString() {
			// This text is the key used to match entries in setCategoryUrls and
			// setApplicationUrls, so matching is case-sensitive.
			return getDomain() + getPath();
		}
		
		/**
		 * Returns the string used to stored the url entry in the map file
		 * @return The string to store in the map file
		 */
		public String toListString() {
			return getDomainForList().toLowerCase() + getPath().toLowerCase();
		}
		
		/**
		 * Serialize the members of the CategoryData object into an XML segment.
		 * @see XmlSerializer
		 * @param prepend The string to prepend to each line of the XML
		 * @return xml The serialized object as an XML segment.
		 */
		public String toXmlScript(String prepend) {
			StringBuilder scriptBuilder = new StringBuilder();
			scriptBuilder.append(prepend).append("<object class=\"").append(this.getClass().getName()).append("\">");
			ArrayList<Object> items = new ArrayList<Object>();
			// Items go in the order URL text, catIndex, appIndex.
			items.add(toString());
			items.add(catIndex);
			items.add(appIndex);
			scriptBuilder.append(XmlSerializer.toXml(items, prepend + "	"));
			scriptBuilder.append(prepend).append("</object>");
			return scriptBuilder.toString();
		}
		
		private String getDomainForList() {
			String tempDomain = getDomain();
			// A dot is appended unless the domain already ends in ".*" or ".". Example:
			// "*.example.com" becomes "*.example.com.", while "example.*" is unchanged.
			return tempDomain + (!tempDomain.endsWith(".*") && !tempDomain.endsWith(".") ? "." : "");
		}

		private String getDomain() {
			return domain;
		}
		
		private String getPath() {
			return path;
		}
		
		public String path;
		public String domain;
		public int catIndex = -1;
		/**
		 * -1 means no owning application. When catIndex is also -1, removeEmptyCategoryUrlSets
		 * removes the entry.
		 */
		public int appIndex = -1;
		public ValidationResult result;
		
		public int getCatIndex() {
			return catIndex;
		}
		
		public int getAppIndex() {
			return appIndex;
		}
	}
}
