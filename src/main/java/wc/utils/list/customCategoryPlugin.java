/*
 * Loads user-defined URL categories from text files in one directory and answers which category a
 * URL belongs to. startup resets the status and calls loadCustomCategories, which reads each file
 * line by line as KEY=value records. In those records, INDEX creates a category, NAME, VISIT and
 * CLASSIFICATION edit it, and the DOMAIN.* and URL.* lines add rules to domainURLMap and raise
 * per-category counts in totals. Lookups go through getCategoryDataMatch, which falls back to one
 * shared default category when no rule matches. Categories can also be added or removed at run
 * time, and listStatus drives the isOk, isWarning and isError checks.
 */
package wc.utils.list;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.CategoryData;
import unnamed.CategoryMatch;
import unnamed.CategoryMatcher;
import unnamed.CategoryMatchTable;
import unnamed.IntParser;
import unnamed.ListFileRemover;
import unnamed.ListUrl;
import unnamed.PluginContract;
import unnamed.StringUtils;
import unnamed.UrlPattern;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * One object fills three roles: plugin lifecycle, the categories provider handed to its own rule
 * table, and the matcher that resolves URLs.
 */
public class customCategoryPlugin implements PluginContract, CategoryMatchTable.CategoriesProvider, CategoryMatcher {
    private final static String CURRENT_CLASS_NAME =
            customCategoryPlugin.class.getSimpleName();
    public final static String NAME = "Custom Categories";
    private final static String VENDOR = "Example Vendor";
    private final static String VERSION = "v1.0";

    /**
     * Keyed by category uid; the constructor makes it a TreeMap, so values come back in ascending
     * uid order. Loading adds to it without clearing it first; only shutdown and removeCategory
     * take entries out.
     */
    public Map<Integer, CategoryData> categories;

    /**
     * Count of rule lines per uid. It is rebuilt empty at the start of every load and is null
     * before the first one, so updateTotals, isAnyUrls and numberOfUrlsGet need a load to have
     * run.
     */
    private HashMap<Integer, Long> totals;

    /**
     * Holds every domain and path rule; this plugin is passed in as the table's categories
     * provider.
     */
    private CategoryMatchTable domainURLMap = new CategoryMatchTable(this);
    /**
     * Only the starting value; startup replaces it with its listDir argument before loading.
     */
    private String listDirectory = utilProductPaths.getCustomCategoriesDirectory();
    
    /**
     * Fallback category with uid -1, returned for URLs no rule matches. It is static, so every
     * plugin instance shares it.
     */
    private final static customCategoryData defaultCategoryData = new customCategoryData(-1);
    static {
        // Runs once when the class loads, before the static match below is built from this object,
        // because static initializers run in textual order.
        defaultCategoryData.setSuffix("Custom Categories");
        defaultCategoryData.isDefaultSet("true");
    }
    /**
     * Prebuilt match that getCategoryDataMatch returns when the table finds nothing, so that
     * method does not return null.
     */
    private final static CategoryMatch defaultCategoryDataMatch = CategoryMatch.forCategory(defaultCategoryData);
    
    /**
     * 0 means OK, 1 to 999 a warning and 1000 or more an error, per isOk, isWarning and isError;
     * this class itself sets only 0 or 1000.
     */
    private int listStatus = 0;
    private String listStatusString = "OK";
    public int warningDays = Integer.MAX_VALUE;
    public int errorDays = Integer.MAX_VALUE;
    
    public customCategoryPlugin() {
        categories = new TreeMap<Integer, CategoryData>();
    }

    @Override
    public boolean startup(String listDir, boolean rolling) {
        boolean result = true;
        try {
            // Resets the status first so an earlier failure does not carry over into this load.
            listStatus = 0;
            listStatusString = "OK";
            listDirectory = listDir;
            // The load's boolean is not checked; a missing directory is reported through
            // listStatus, and startup still returns true in that case.
            loadCustomCategories();
        } catch (Exception e) {
            // Any exception escaping the load becomes error status 1000 with the exception text,
            // and startup returns false.
            listStatus = 1000;
            listStatusString = "ERROR: " + e;
            result = false;
        }
        return result;
    }

    /**
     * Every file in listDirectory is read as one category list. Each file has its own try, so a
     * broken file is logged and skipped while later files still load. Rules and categories already
     * present stay, so calling this twice adds the same rules again.
     */
    public boolean loadCustomCategories() {
        final String METHOD_NAME = "loadCustomCategories";
        boolean result = false;

        // Counts start from empty on each load, even though categories and rules from earlier
        // loads are kept.
        totals = new HashMap<Integer, Long>();

        try {
            File dir = new File(listDirectory);

            /*
             * Check if current category directory is valid
             */
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME,
                    "Custom Categories Directory (" + listDirectory + ")");

            // A missing directory raises no exception; it sets status 1000 and a message and loads
            // nothing.
            if (!dir.exists()) {
                if (logging.getInstance().pminReady())
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME,
                        "Directory (" + listDirectory + ") does not exist.");
                listStatus = 1000;
                listStatusString = "Directory (" + listDirectory
                        + ") does not exist.";
            } else {
                /*
                 * We must read all of the files that occur in the directory
                 */
                File[] categoryFiles = dir.listFiles();

                // File.listFiles returns null when the path is not a directory or cannot be read;
                // an empty array turns that into a loop with nothing to do.
                if (categoryFiles == null) {
                    categoryFiles = new File[0];
                }

                // Entries are taken in the order listFiles gives, which is not sorted.
                // Subdirectories are opened like files, and the exception from opening one lands
                // in the per-file catch.
                for (int i = 0; i < categoryFiles.length; i++) {
                    BufferedReader reader = null;
                    try {

                        if (logging.getInstance().pmedReady())
                            logging.getInstance().pmed(CURRENT_CLASS_NAME,
                                    METHOD_NAME,
                                    "Reading File -> ("
                                            + categoryFiles[i].getAbsolutePath()
                                            + ")");

                        /*
                         * Counts the entries added from this file
                         */
                        int iAddCount = 0;
                        // Stays -1 until an INDEX line is seen. NAME, VISIT and CLASSIFICATION
                        // lines before that find no category and only log, while rule lines are
                        // added with the category looked up under -1 and counted under -1.
                        int iCurrentUid = -1;
                        /*
                         * We have now found a category file, let's get a
                         * reference to the file
                         */
                        FileInputStream fis = null;
                        InputStreamReader isr = null;
                        // InputStreamReader uses the platform default charset. Only reader is
                        // closed in finally, and closing a BufferedReader also closes the streams
                        // it wraps.
                        fis = new FileInputStream(categoryFiles[i]);
                        isr = new InputStreamReader(fis);
                        reader = new BufferedReader(isr);
                        String record = "";
                        // curDomain holds the domain pattern from the last domain line.
                        // If gotNewRule is true, no URL line has used that domain yet, so it
                        // is added with a match-any path when the next domain line or the
                        // end of the file is reached; URL lines add their path under curDomain.
                        // Match modes: 2 full, -1 starts with, 1 ends with, 0 contains.
                        UrlPattern curDomain = null;
                        boolean gotNewRule=false;
                        // A file may hold several INDEX lines, and each later line is attached to
                        // the uid from the most recent one.
                        while ((record = reader.readLine()) != null) {
                            /*
                             * Skip comment and empty lines
                             */
                            if(record.startsWith("#") || record.startsWith("/") || record.equals("")){
                                // Lines beginning with # or / are comments. Only a truly empty
                                // line counts as blank, so a leading space keeps a comment line
                                // from being skipped.
                                continue;
                            }
                            // Token 1 and token 2 around the = sign. Only the value is trimmed
                            // below, so a keyword with spaces around it matches none of the exact
                            // keyword checks.
                            String keyword = StringUtils.getTokenAt(record, "=", 1);
                            /*
                             * Now we must take the equal sign, and get the
                             * token on the right
                             */
                            String value = StringUtils.getTokenAt(record, "=", 2);
                            // When either token comes back null, the line is skipped without the
                            // unknown-keyword log.
                            if ((keyword != null) && (value != null)) {
                                value = value.trim();
                                // If the keyword is the index keyword, we
                                // will get the current UID
                                if (keyword.equals("INDEX") == true) {
                                    // A value that does not parse gives -1, and so does a literal
                                    // -1. Either one stops reading this file, but a pending domain
                                    // is still flushed after the loop.
                                    int parsedUid = IntParser.parseOrDefault(-1, value);
                                    if (parsedUid != -1) {
                                        iCurrentUid = parsedUid;
                                        // A repeated INDEX replaces the map entry with a fresh
                                        // category, so NAME, VISIT and CLASSIFICATION set earlier
                                        // for that uid are lost, while rules already added were
                                        // given the old object.
                                        customCategoryData bcd = new customCategoryData(
                                                iCurrentUid);
                                        bcd.setSuffix("Custom Categories");
                                        // The short name is the file's name, whereas
                                        // addNewCategory uses custom followed by the uid.
                                        bcd.setShortName(categoryFiles[i].getName());
                                        categories.put(iCurrentUid, bcd);
                                    } else {
                                        if (logging.getInstance().perrReady())
                                            logging.getInstance().perr(
                                                    CURRENT_CLASS_NAME,
                                                    METHOD_NAME,
                                                    "ERROR:Unable to Find Category Index from File.");
                                        break;
                                    }
                                } else {
                                    // Otherwise check for NAME, VISIT and
                                    // CLASSIFICATION
                                    if (keyword.equals("NAME") == true) {
                                        // The name doubles as the report name.
                                        CategoryData cd = categories.get(iCurrentUid);
                                        if (cd != null) {
                                            cd.setName(value);
                                            cd.setReportName(value);
                                        } else {
                                            if (logging.getInstance()
                                                    .perrReady())
                                                logging.getInstance()
                                                        .perr(
                                                                CURRENT_CLASS_NAME,
                                                                METHOD_NAME,
                                                                "ERROR:Unable to set the name of the Category, because we could not find the category");
                                        }
                                    } else if (keyword.equals("VISIT") == true) {
                                        CategoryData cd = categories
                                                .get(iCurrentUid);
                                        // Only the exact, case-sensitive value yes turns visits
                                        // on; anything else turns them off, overriding the true
                                        // set by the constructor.
                                        if ((cd != null) && (cd instanceof customCategoryData)) {
                                            ((customCategoryData) cd).isVisitSet(value.equals("yes"));
                                            if (logging.getInstance()
                                                    .pmedReady())
                                                logging.getInstance()
                                                        .pmed(
                                                                CURRENT_CLASS_NAME,
                                                                METHOD_NAME,
                                                                "Set visits("
                                                                        + ((customCategoryData) cd)
                                                                                .isVisit() + ")");
                                        } else {
                                            if (logging.getInstance()
                                                    .perrReady())
                                                logging.getInstance()
                                                        .perr(
                                                                CURRENT_CLASS_NAME,
                                                                METHOD_NAME,
                                                                "Unable to set the hit or visit value of the Category, "
                                                                        + "because we could not find the category, it's not a custom category, "
                                                                        + "or we don't have permision to set it.");
                                        }
                                    } else if (keyword
                                            .equals("CLASSIFICATION") == true) {
                                        CategoryData cd = categories
                                                .get(iCurrentUid);
                                        if (cd != null) {
                                            // An unparsable value gives 0, the same as the
                                            // constructor's default.
                                            cd
                                                    .setClassification(IntParser
                                                            .parseOrDefault(0, value));
                                        } else {
                                            if (logging.getInstance()
                                                    .perrReady())
                                                logging.getInstance()
                                                        .perr(
                                                                CURRENT_CLASS_NAME,
                                                                METHOD_NAME,
                                                                "ERROR:Unable to set the classification for the Category, because we could not find the category");
                                        }
                                    } else {
                                        // Otherwise check for the DOMAIN.* and
                                        // URL.* rule keywords
                                        if (keyword
                                                .equals("DOMAIN.FULL") == true) {
                                            // Before moving to a new domain, the previous one is
                                            // stored with a match-any path if no URL line used it,
                                            // so a bare domain line matches every path on that
                                            // host.
                                            if (gotNewRule)
                                            	domainURLMap.addRule(curDomain,UrlPattern.ANY, categories
                                                            .get(Integer.valueOf(iCurrentUid)));
                                            // The value passes through getHostname before it
                                            // becomes the domain pattern.
                                            String firstDomain = StringUtils.getHostname(value);
                                            curDomain = new UrlPattern(firstDomain,2);
                                            gotNewRule = true;
                                            // Each domain line counts once even when URL lines
                                            // then attach to it. For example, a domain line with
                                            // two URL lines counts 3 in totals, while the table
                                            // gets 2 rules.
                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("DOMAIN.STARTSWITH") == true) {
                                            // Same flush-and-replace as DOMAIN.FULL, with
                                            // starts-with matching.
                                            if (gotNewRule)
                                            	domainURLMap.addRule(curDomain,UrlPattern.ANY, categories
                                                            .get(Integer.valueOf(iCurrentUid)));
                                            String firstDomain = StringUtils.getHostname(value);
                                            curDomain = new UrlPattern(firstDomain,-1);
                                            gotNewRule = true;
                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("DOMAIN.ENDSWITH") == true) {
                                            // Same flush-and-replace as DOMAIN.FULL, with
                                            // ends-with matching.
                                            if (gotNewRule)
                                            	domainURLMap.addRule(curDomain,UrlPattern.ANY, categories
                                                            .get(Integer.valueOf(iCurrentUid)));
                                            String firstDomain = StringUtils.getHostname(value);
                                            curDomain = new UrlPattern(firstDomain,1);
                                            gotNewRule = true;
                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                        		.equals("DOMAIN.CONTAINS") == true) {
                                            // Same flush-and-replace as DOMAIN.FULL, with contains
                                            // matching.
                                            if (gotNewRule)
                                            	domainURLMap.addRule(curDomain,UrlPattern.ANY, categories
                                                            .get(Integer.valueOf(iCurrentUid)));
                                            String firstDomain = StringUtils.getHostname(value);
                                            curDomain = new UrlPattern(firstDomain,0);
                                            gotNewRule = true;
                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("URL.STARTSWITH") == true) {
                                        	// URL lines attach to the latest domain; before any
                                        	// domain line, curDomain is still null and is passed
                                        	// as it is.
                                        	UrlPattern url = new UrlPattern(value,-1);
                                        	domainURLMap.addRule(curDomain,url,categories.get(Integer.valueOf(iCurrentUid)));
                                            // Clearing the flag stops the domain from also being
                                            // stored with a match-any path; further URL lines
                                            // under the same domain each add another path.
                                            gotNewRule=false;

                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("URL.ENDSWITH") == true) {
                                        	// Same as URL.STARTSWITH, with ends-with matching on
                                        	// the path.
                                        	UrlPattern url = new UrlPattern(value,1);
                                        	domainURLMap.addRule(curDomain,url,categories.get(Integer.valueOf(iCurrentUid)));
                                            gotNewRule=false;

                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("URL.CONTAINS") == true) {
                                        	// Same as URL.STARTSWITH, with contains matching on
                                        	// the path.
                                        	UrlPattern url = new UrlPattern(value,0);
                                        	domainURLMap.addRule(curDomain,url,categories.get(Integer.valueOf(iCurrentUid)));
                                            gotNewRule=false;

                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else if (keyword
                                                .equals("URL.FULL") == true) {
                                        	// Same as URL.STARTSWITH, but the path must match in
                                        	// full.
                                        	UrlPattern url = new UrlPattern(value,2);
                                        	domainURLMap.addRule(curDomain,url,categories.get(Integer.valueOf(iCurrentUid)));
                                            gotNewRule=false;

                                            updateTotals(iCurrentUid, 1);
                                            iAddCount++;
                                        } else {
                                            // An unknown keyword is logged and skipped, and
                                            // reading goes on with the next line.
                                            if (logging.getInstance()
                                                    .perrReady())
                                                logging.getInstance()
                                                        .perr(
                                                                CURRENT_CLASS_NAME,
                                                                METHOD_NAME,
                                                                "Unknown Keyword("
                                                                        + keyword
                                                                        + ")");
                                        }
                                    } 
                                    
                                }
                            }
                            
                        }
                        // Flushes the file's last bare domain. This also runs after the INDEX
                        // break, and it uses the current uid, so a bare domain that came before a
                        // later INDEX is stored under that later category.
                        if (gotNewRule)
                        	domainURLMap.addRule(curDomain,UrlPattern.ANY, categories
                                    .get(Integer.valueOf(iCurrentUid)));
                        if (logging.getInstance().pdebugReady())
                            logging.getInstance().pdebug(CURRENT_CLASS_NAME, METHOD_NAME, domainURLMap.toString());
                        
                        // Adding 0 gives the current uid a totals entry even when the file had no
                        // rules, so isAnyUrls reports true for it. A file with no INDEX leaves an
                        // entry under -1.
                        updateTotals(iCurrentUid, 0);

                        if (logging.getInstance().pminReady())
                            logging.getInstance().pmin(
                                    CURRENT_CLASS_NAME,
                                    METHOD_NAME,
                                    "Read File -> ("
                                            + categoryFiles[i]
                                                    .getAbsolutePath()
                                            + "). Total added(" + iAddCount
                                            + ")");
                    } catch (IOException e) {
                        // A read error abandons only the rest of this file; rules and categories
                        // already added from it stay in place.
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME,
                                    METHOD_NAME, "ERROR: " + e);
                            logging.getInstance().perrStackTrace(
                                    CURRENT_CLASS_NAME, METHOD_NAME, e);
                        }
                    } catch (Exception e) {
                        // Any other failure in this file is also contained here, and the next file
                        // is still read.
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME,
                                    METHOD_NAME,
                                    "Unable to load category file: "
                                            + categoryFiles[i]);
                            logging.getInstance().perrStackTrace(
                                    CURRENT_CLASS_NAME, METHOD_NAME, e);
                        }
                    } finally {
                        // Runs whether the file succeeded or failed; reader is null only when
                        // opening the file failed.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                if (logging.getInstance().perrReady()) {
                                    logging.getInstance()
                                            .perr(
                                                    CURRENT_CLASS_NAME,
                                                    METHOD_NAME,
                                                    "ERROR: Closing file ("
                                                            + categoryFiles[i]
                                                                    .getAbsolutePath()
                                                            + "). " + e);
                                    logging.getInstance().perrStackTrace(
                                            CURRENT_CLASS_NAME, METHOD_NAME, e);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Reached only for failures outside the per-file handling, such as new File throwing
            // on a null listDirectory; listStatus is left unchanged.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME,
                        "ERROR: While loading custom category data. " + e);
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME,
                        METHOD_NAME, e);
            }
        }

        return result;
    }

    @Override
    public boolean shutdown() {
        if (logging.getInstance().pminReady())
            logging.getInstance().pmin(CURRENT_CLASS_NAME, "shutdown",
                    "Shutting down (" + NAME + ").");
        // Empties the categories, counts and rules, but leaves listStatus and the static default
        // category as they are; startup has to run again to reload.
        categories.clear();
        if (totals != null) {
            totals.clear();
        }
        domainURLMap.clear();

        return true;
    }

    /**
     * Adds iAdded to the running count for currentIndex, or starts the entry at iAdded. For
     * example, three calls with 1 and then one with 0 leave 3. totals must already exist.
     */
    public void updateTotals(int currentIndex, long iAdded) {
        /*
         * Let's update the totals for the index
         */

        Integer key = new Integer(currentIndex);
        if (totals.containsKey(key)) {
            Long iCurrentTotal = totals.get(key);

            totals.put(key, new Long(iAdded + iCurrentTotal.longValue()));
        } else {
            totals.put(key, new Long(iAdded));
        }
    }

    @Override
    public boolean reload() {
        // Reports success without rereading any file; only startup or loadCustomCategories read
        // the directory.
        return true;
    }

    @Override
    public boolean update(String fileName, String listDate) {
        // Ignores both arguments and reports success.
        return true;
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public String getPluginDescription() {
        return NAME + " Control List " + VERSION;
    }

    @Override
    public String getPluginVersion() {
        return VERSION;
    }

    @Override
    public String getPluginVendor() {
        return VENDOR;
    }

    @Override
    public boolean loadCategoryNames() {
        return true;
    }

    @Override
    public void loadProperties() {
        return;
    }

    @Override
    public CategoryData getCategory(ListUrl listUrl) {
    	// getCategoryDataMatch swaps in the default match for a miss, so there is always a match
    	// to read from.
    	return getCategoryDataMatch(listUrl).getCategory();
    }
    
    @Override
    public CategoryMatch getCategoryDataMatch(ListUrl listUrl) {
        CategoryMatch result = null;
        // A relative URL skips the table and gets the default category.
        if (listUrl.getRelative() == false) {
            result = domainURLMap.findMatch(listUrl);
        }
        if (result == null) {
            result = defaultCategoryDataMatch;
        }
        return result;
    }
    
    @Override
    public Collection<CategoryData> getCategories() {
        // A live view of the map's values, not a copy; it is null only if the public field was set
        // to null.
        return this.categories != null ? this.categories.values() : null;
    }

    @Override
    public List<String> getSupplementalUrlsForCategory(CategoryData category) {
        // Callers cannot change the table's list through this wrapper.
        return Collections.unmodifiableList(domainURLMap.getPathsForCategory(category));
    }

    @Override
    public long getLastDate() {
        return -1;
    }

    @Override
    public int listStatusGet() {
        return listStatus;
    }

    public CategoryData addNewCategory(String fileName) {
        // Takes the lowest free uid from 1000 upward, names the category after fileName and
        // registers it, without touching files, rules or totals.
        CategoryData bcd = new customCategoryData(findNextCategoryIndex());
        bcd.setName(fileName);
        bcd.setReportName(fileName);
        bcd.setSuffix("Custom Categories");
        // For example, the first category added to an empty range gets the short name custom1000.
        bcd.setShortName("custom" + bcd.getUid());

        // When 1000 through 1999 are all taken, findNextCategoryIndex gives 2000 whether or not
        // that uid exists, and put replaces any entry there.
        categories.put(bcd.getUid(), bcd);

        return bcd;
    }

    /**
     * Removes the category by uid, then its rules, then its list file; the file is only removed
     * when the uid was present. Returns the file removal's result, or true when nothing was found.
     */
    public boolean removeCategory(Integer index, String filename) {
        final String METHOD_NAME = "removeCategory";
        boolean result = true;
        CategoryData pcd = categories.remove(index);
        if (pcd == null) {
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(
                        CURRENT_CLASS_NAME, METHOD_NAME,
                        "No custom category index of(" + index + ") found. Must be already removed.");
        } else {
            removeAllSupplementalUrlsForCategory(pcd);
            // result starts as true, so it ends up holding exactly what the remover reports.
            result &= ListFileRemover.remove(filename);
        }
        return result;
    }

    @Override
    public void removeAllSupplementalUrlsForCategory(CategoryData cd) {
        domainURLMap.removeCategory(cd);
        
    }

    @Override
    public void addSupplementalUrl(CategoryData cd, String url, boolean enabled) {
        // The URL is kept as given only when the product's primary-protocol setting is off and its
        // domain has a single star as its last character; otherwise it is cut down to its raw
        // domain name. For example, host.* stays as it is, while a domain with no star is cut
        // down.
        ListUrl listUrl = new ListUrl(url);
        String domain = listUrl.getDomain();
        int lastStarPos = domain.lastIndexOf("*");
        int firstStarPos = domain.indexOf("*");
        // With no star, lastIndexOf gives -1, which equals length minus 1 only for an empty
        // domain.
        boolean starIsAtEnd = (lastStarPos == domain.length() - 1); 
        if(cfsCfgMaster.productInfo.downloadPrimaryProtocol() || !starIsAtEnd || firstStarPos!=lastStarPos) {
            listUrl = new ListUrl(StringUtils.getRawDomainName(url));
        }
        domainURLMap.addMatch(listUrl, cd);
    }

    @Override
    public String listStatusMessageGet() {
        return listStatusString;
    }

    @Override
    public Integer convertStandardToPlusPositiveIndex(int index) {
        return -1;
    }

    @Override
    public ArrayList<String> getTestUrls() {
        // A new empty list on every call.
        return new ArrayList<String>();
    }

    @Override
    public final boolean isAsia() {
        return false;
    }

    @Override
    public int listAgeGet() {
        return 0;
    }

    @Override
    public boolean isAnyUrls(CategoryData category) {
        // True once a load has counted the uid, even when the count is only the 0 from the end of
        // the file; categories from addNewCategory stay false until a load counts them.
        return totals.containsKey(category.getUid());
    }

    @Override
    public long numberOfUrlsGet(CategoryData category) {
        // Counts domain and URL lines, not stored rules, for the uid; 0 when the uid has no entry.
        return totals.containsKey(category.getUid()) ? totals.get(category.getUid()) : 0;
    }

    @Override
    public boolean getProtocols(String uid, String filename) {
        return true;
    }

    /**
     * Scans upward from 1000 for the first uid not in categories and stops at 2000. For example,
     * with 1000 and 1001 taken it returns 1002.
     */
    public int findNextCategoryIndex() 
    {
        int firstValidIndex = 1000;
        int lastValidIndex = 2000;
        int i;
        // The loop body is empty; the condition does the work, and i keeps the value where it
        // stopped.
        for (i = firstValidIndex; categories.containsKey(i) && i < lastValidIndex; i++) ;

        return i;
    }

    @Override
    public Map<Integer, CategoryData> getCategoriesMap() {
        // A read-only view backed by the live map, so later loads and additions show through it.
        return Collections.unmodifiableMap(this.categories);
    }
    
    public final String listDirectoryGet() {
        return listDirectory;
    }
    
    @Override
    public boolean isError() {
        return listStatusGet() >= 1000;
    }
    
    @Override
    public boolean isWarning() {
        // Covers status values 1 through 999.
        return listStatusGet() >= 1 && listStatusGet() < 1000;
    }
    
    @Override
    public boolean isOk() {
        return listStatusGet() == 0;
    }
    
    @Override
    public boolean isErrorNotFound(int statusGet){
        // These three checks judge the status passed in, not this plugin's own listStatus; 1000,
        // the error value this class sets, matches none of them.
        return statusGet == 1001;
    }

    @Override
    public boolean isErrorNotInitialized(int statusGet){
        return statusGet == 1002;
    }

    @Override
    public boolean isErrorAge(int statusGet){
        return statusGet == 1003;
    }
    
}
