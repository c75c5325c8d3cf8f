/*
 * Writes URL customization tables as text, one record per line: category definitions, application
 * definitions and category mappings. The filename variants open a FileWriter and hand it to the
 * Writer variants. Each Writer variant wraps the writer in a BufferedWriter, writes one line per
 * record and closes it, which also closes the caller's writer. An empty map returns true at once,
 * without writing or closing. writeCategoriesMappingTo simply forwards to writeCategoriesMapping.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import wc.utils.list.UrlCustomizationManager;
import wc.utils.logging.logging;

public class UrlCustomizationWriter {

	private static final String LOG_TAG = "UrlCustomizationWriter";

	public static boolean writeCategoriesDefinitionFile(String filename, Map<Integer, UrlCustomizationManager.CategoryInfo> categories) {
		boolean returnValue = false;
		try {
			// FileWriter creates or truncates the file before the map is checked, so an empty map
			// leaves an empty file. A failure to open the file returns false.
			FileWriter writer = new FileWriter(filename);
			returnValue = writeCategoriesDefinition(writer, categories);
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "createCategoriesDefintionFile", "Unable to write out file " + filename + ", IOException: " + e.getMessage());
			}
		}
		return returnValue;
	}

	public static boolean writeCategoriesDefinition(Writer writer, Map<Integer, UrlCustomizationManager.CategoryInfo> categories) {
		// The result reflects whether the writer could be closed.
		boolean ok = false;
		BufferedWriter bw = null;

		// An empty map returns before the writer is wrapped, so the writer is left open and
		// untouched.
		if (categories.isEmpty()) {
			return true;
		}

		try {
			bw = new BufferedWriter(writer);

			// Lines follow the map's value iteration order, and the map keys are not written; the
			// index comes from each CategoryInfo.
			for (UrlCustomizationManager.CategoryInfo catInfo : categories.values()) {
				// Entries with a null name are skipped without logging. Any other entry yields a
				// line such as "News",3,1,true, holding the quoted name, category index,
				// classification and visit flag.
				if (catInfo.name != null) {
					bw.write("\"");
					bw.write(catInfo.name);
					bw.write("\"");
					bw.write(",");
					bw.write(String.valueOf(catInfo.catIndex));
					bw.write(",");
					bw.write(String.valueOf(catInfo.classification));
					bw.write(",");
					bw.write(catInfo.visit ? "true" : "false");
					bw.newLine();
				}
			}
		} catch(IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "createCategoriesDefintionFile", "Unable to write out writer " + writer + ", IOException: " + e.getMessage());
			}
		} finally {
			if (null != bw) {
				try {
					// Closing the BufferedWriter flushes its buffered lines before ok is set, so
					// unflushed data counts only if the close succeeds.
					bw.close();
					ok = true;
				} catch (IOException e1) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(LOG_TAG, "createCategoriesDefintionFile", "Unable to close writer" + writer + ", IOException: " + e1.getMessage());
					}
				}
			}
		}
		return ok;
	}


	public static boolean writeApplicationsDefinition(Writer writer, Map<Integer, UrlCustomizationManager.ApplicationInfo> applications) {
		// The result reflects whether the writer could be closed.
		boolean ok = false;
		BufferedWriter bw = null;

		// As with categories, an empty map returns true and leaves the writer open.
		if (applications.isEmpty()) {
			return true;
		}

		try {
			bw = new BufferedWriter(writer);

			for (UrlCustomizationManager.ApplicationInfo appInfo : applications.values()) {
				// Applications with a null name are skipped. Any other yields a line such as
				// "Mail",7,3: the quoted name, application index and category index.
				if (appInfo.name != null) {
					bw.write("\"");
					bw.write(appInfo.name);
					bw.write("\"");
					bw.write(",");
					bw.write(String.valueOf(appInfo.appIndex));
					bw.write(",");
					bw.write(String.valueOf(appInfo.catIndex));
					bw.newLine();
				}
			}
		} catch(IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "createApplicationsDefintionFile", "Unable to write out writer " + writer + ", IOException: " + e.getMessage());
			}
		} finally {
			if (null != bw) {
				try {
					bw.close();
					ok = true;
				} catch (IOException e1) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(LOG_TAG, "createApplicationsDefintionFile", "Unable to close writer" + writer + ", IOException: " + e1.getMessage());
					}
				}
			}
		}
		return ok;

	}

	/**
	 * This follows the same open-and-delegate pattern as writeCategoriesDefinitionFile, including
	 * the empty file left for an empty map.
	 */
	public static boolean writeCategoriesMappingFile(String filename, Map<Integer, Collection<UrlCustomizationManager.CategoryData>> categoriesMappings) {
		boolean returnValue = false;
		try {
			FileWriter writer = new FileWriter(filename);
			returnValue = writeCategoriesMapping(writer, categoriesMappings);
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "createCategoriesMappingFile", "Unable to write out file " + filename + ", IOException: " + e.getMessage());
			}
		}
		return returnValue;
	}

	public static boolean writeCategoriesMapping(Writer writer, Map<Integer, Collection<UrlCustomizationManager.CategoryData>> mappings) {
		// The result reflects whether the writer could be closed.
		boolean ok = false;
		BufferedWriter bw = null;

		if (mappings.isEmpty()) {
			return true;
		}

		try {
			bw = new BufferedWriter(writer);

			// Each line is the data's list string, then the map key, then the app index, separated
			// by StringUtils.startOfText. A RuntimeException in one entry is logged and the
			// loop moves on to the next entry.
			for (Map.Entry<Integer, Collection<UrlCustomizationManager.CategoryData>> mappedCategory : mappings.entrySet()) {
				// Each CategoryData under a key gives one line, so a key whose collection is empty
				// writes nothing. For key 5 and app index 12, the line ends with the separator, 5,
				// the separator and 12.
				for (UrlCustomizationManager.CategoryData categoryData : mappedCategory.getValue()) {
					try {
						bw.write(categoryData.toListString());

						bw.write(StringUtils.startOfText);
						bw.write(String.valueOf(mappedCategory.getKey()));

						bw.write(StringUtils.startOfText);
						bw.write(String.valueOf(categoryData.getAppIndex()));

						bw.newLine();
					} catch (RuntimeException e) {
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(LOG_TAG, "createCategoriesMappingFile", "Unable to write out entry for writer " + writer + ", Exception: " + e.getMessage());
						}
					}
				}
			}
		} catch(IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "createCategoriesMappingFile", "Unable to write out writer " + writer + ", IOException: " + e.getMessage());
			}
		} finally {
			if (null != bw) {
				try {
					bw.close();
					// ok depends only on the close, so entries skipped after a RuntimeException do
					// not change the result.
					ok = true;
				} catch (IOException e1) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(LOG_TAG, "createCategoriesMappingFile", "Unable to close writer " + writer + ", IOException: " + e1.getMessage());
					}
				}
			}
		}
		return ok;

	}

	/**
	 * This adds no behaviour of its own, so empty-map and close rules are those of
	 * writeCategoriesMapping.
	 */
	public static boolean writeCategoriesMappingTo(Writer writer, Map<Integer, Collection<UrlCustomizationManager.CategoryData>> mappings) {
		return writeCategoriesMapping(writer, mappings);
	}
}
