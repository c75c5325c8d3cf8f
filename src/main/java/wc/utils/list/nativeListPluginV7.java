/*
 * Wraps a URL-categorization engine (an IList) as a plugin, and keeps in memory the category and
 * app-site metadata that lookups return. The engine implementation is fixed once per JVM by a
 * system property, and it is created and given its custom list in the constructor. startup records
 * the list archive and calls loadList(true): that starts the engine, pushes the custom entries
 * from the UrlCategoryStore, raises startListDone, then toggles the Asia list and unpacks hit
 * lists, bypasses and property files from the archive. loadCategoryNames and loadApplications must
 * then fill the maps that lookupUrl and getCategory read. Status and age methods report 0 for OK,
 * 1–999 for a warning and 1000 or more for an error, and they all answer fixed values until
 * startListDone is set.
 */
package wc.utils.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.ServiceLocator;
import unnamed.PatternHitList;
import unnamed.DomainHitList;
import unnamed.SupplementalCategorizer;
import unnamed.AppLogger;
import unnamed.WildDomainHitList;
import unnamed.CategoryData;
import unnamed.ExtendedInterface;
import unnamed.HeaderParser;
import unnamed.ListUrl;
import unnamed.PluginContract;
import unnamed.FileHelper;
import unnamed.DateUtil;
import unnamed.ArchiveTool;
import unnamed.DeviceAddress;
import unnamed.UrlCategoryStore;
import unnamed.ScanConfig;
import unnamed.BypassConfig;
import unnamed.BypassListStorage;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.CategoryInfo;
import wc.utils.list.exp.IList;
import wc.utils.list.exp.MatchInfo;
import wc.utils.list.exp.PojoListFacade;
import wc.utils.list.exp.listNativeInterface;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;
import wc.utils.war.warFileHandler;

public class nativeListPluginV7
        implements PluginContract {

    /**
     * Source name passed to every log call; not final, but nothing here reassigns it.
     */
    private static String CURRENT_CLASS_NAME = "nativeListPluginV7";
    public static final String NAME = "Standard Bluefin URL List";
    /**
     * Marker file inside the plugin data directory; if it exists at construction, every entry in
     * that directory is deleted, the marker included.
     */
    public static final String REPAIR_FILE = utilProductPaths.getPluginDirectory() + utilProductPaths.getFileSeparator() + "data" + utilProductPaths.getFileSeparator() + "repair.bin";
    private static final String VERSION = "7.0";
    private static final String VENDOR = "Bluefin Software";
    private static final String PROP_CATEGORY_NAMES = "propCategoryNamesBrowser";
    private static final String PROP_CATEGORY_NAMES_REPORT = "propCategoryNamesReports";
    private static final String PROP_CATEGORY_DESCRIPTIONS = "propCategoryDescriptions";
    private static final String PROP_URL_FILENAMES = "propCategoryUrlFile";
    private static final String PROP_DIR = "/wc/utils/list/STANDARD/props/";
    /**
     * Engine that every match, status, date and load call goes through; chosen in the constructor
     * from USE_LEGACY.
     */
    private IList nativeList;
    /**
     * Age thresholds in days are static, so the setters at the end of the class change them for
     * every instance at once.
     */
    private static int warningDays = 30;
    private static int errorDays = 45;
    /**
     * startList return code treated specially by listStatusMessageGet, which then shows the
     * engine's own error message instead of an age-based one.
     */
    private static final int START_LIST_FATAL_CRIT_SECTION_ERR = 13;
    /**
     * Returned by the age and date getters while startListDone is false, so an unstarted list
     * reads as age 0 rather than -1.
     */
    private static final int LIST_AGE_NOT_LOADED = 0;
    /**
     * Keyed by category uid; cleared and rebuilt by loadCategoryNames, and the values() view
     * handed out by getCategories follows those changes.
     */
    private HashMap<Integer, CategoryData> categories = new HashMap<Integer, CategoryData>(200);
    private HashMap<Integer, CategoryData> customCategories = new HashMap<Integer, CategoryData>(200);
    /**
     * Replaced by a new map in loadApplications, so a values() view obtained earlier keeps showing
     * the old app sites.
     */
    private Map<Integer, AppSiteInfo> appsites = new HashMap<Integer, AppSiteInfo>();
    /**
     * -1 until loadList runs; after that it holds the last startList or reloadList code, which
     * lastErrorMessageGet turns into text.
     */
    private int startListReturnCode = -1;
    /**
     * volatile so a thread that reads status sees the flag raised by the thread that ran startup.
     */
    private volatile boolean startListDone = false;
    /**
     * Backing store for custom categories, their URLs, classifications, applications and policy
     * data; the engine only sees its contents after reloadCustomEntries or reloadPolicyEntries.
     */
    private final UrlCategoryStore customCategoriesList;
    private String listFile = null;
    private String propDir = null;
    /**
     * Read once when the class loads from the system property wc.list.legacydll, which defaults to
     * false; true selects listNativeInterface, false selects PojoListFacade.
     */
    private static final boolean USE_LEGACY = Boolean.parseBoolean(System.getProperty("wc.list.legacydll", "false"));
    /**
     * Its serial number goes to each engine match and load call, so matches and custom entries are
     * scoped per device; the null address marks the global plugin.
     */
    private DeviceAddress identKey;

    /**
     * Order matters: the data directory must exist before it is cleaned, and the engine must exist
     * before its custom list can start. A null customCategories is stored without a check.
     */
    public nativeListPluginV7(DeviceAddress identKey, UrlCategoryStore customCategories) {
        if (null == identKey) {
            throw new NullPointerException();
        }
        this.identKey = identKey;
        this.customCategoriesList = customCategories;
        FileHelper.ensureDirectory(utilProductPaths.createPluginPath("data"));
        checkCleanDataDirectory();
        nativeList = USE_LEGACY ? new listNativeInterface() : new PojoListFacade();
        nativeList.startCustomList();
    }

    /**
     * Global instance: null device address plus the category store that ServiceLocator returns for
     * that address.
     */
    public nativeListPluginV7() {
        this(DeviceAddress.getNullAddress(), ServiceLocator.getUrlCategoryStore(DeviceAddress.getNullAddress()));
    }

    /**
     * Deletes only the direct entries of the data directory. File.delete returns false on a
     * failure such as a non-empty subdirectory, and that result is ignored; only a
     * SecurityException is logged, after which the loop moves on to the next file.
     */
    private void checkCleanDataDirectory() {
        File repair = new File(REPAIR_FILE);
        if (repair.exists()) {
            File path = new File(utilProductPaths.getPluginDirectory() + utilProductPaths.getFileSeparator() + "data");
            for (File file : path.listFiles()) {
                try {
                    file.delete();
                } catch (SecurityException sec) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, "cleanDataDirectory", "ERROR: Unable to delete (" + file.getName() + ")." + sec);
                    }
                }
            }
        }
    }

    /**
     * Adds the URL to the store under the category uid with -1 as the third argument; isDirty is
     * not used, and the engine does not see the URL until reloadCustomEntries runs.
     */
    @Override
    public void addSupplementalUrl(CategoryData category, String urlString, boolean isDirty) {
        customCategoriesList.addCategoryUrl(category.getUid(), urlString, -1);
    }

    /**
     * Creates the category only in the store and returns the store's result; getCategories shows
     * it only after loadCategoryNames runs again.
     */
    public int addNewCategory(String categoryName) {
        return customCategoriesList.addCategory(categoryName);
    }

    /**
     * Removal, renaming and reclassification change the store only; the in-memory maps and the
     * engine keep the old data until the next reload.
     */
    public boolean removeCategory(int index) {
        return customCategoriesList.removeCategory(index);
    }

    public boolean renameCategory(int categoryIndex, String newCategoryName) {
        return customCategoriesList.renameCategory(categoryIndex, newCategoryName);
    }

    public void setCategoryClassification(int categoryIndex, int classificationId) {
        customCategoriesList.setCategoryClassification(categoryIndex, classificationId);
    }

    @Override
    public java.lang.Integer convertStandardToPlusPositiveIndex(int categoryId) {
        return -1;
    }

    @Override
    public Collection<CategoryData> getCategories() {
        return categories.values();
    }

    @Override
    public Collection<AppSiteInfo> getAppSites() {
        return appsites.values();
    }

    @Override
    public LookupResult lookupUrl(String url) {
        // Example: matches [category 12 with tag 0, category 40 with tag 7] give category 12 and
        // app site 7. With no matches both parts are null.
        MatchInfo[] matchInfo = getMatchInfo(url);
        if (matchInfo.length > 0) {
            // When no match has a positive tag, getAppSiteIndex returns 0, so the app site is
            // whatever appsites holds under id 0, and null if that key is absent.
            return new LookupResult(categories.get(matchInfo[0].categoryIndexGet()), appsites.get(getAppSiteIndex(matchInfo)));
        }
        return new LookupResult(null, null);
    }

    private int getAppSiteIndex(MatchInfo[] matches) {
        // Scans every match in engine order and keeps the first positive tag index, which can come
        // from a later match than the one that supplied the category.
        for (MatchInfo match : matches) {
            if (match.tagIndexGet() > 0) {
                return match.tagIndexGet();
            }
        }
        return 0;
    }

    @Override
    public CategoryData getCategory(ListUrl listUrl) {
        int category = 0;
        // If the engine library failed to link, the lookup is skipped and category 0 is used,
        // which loadCategoryNames marks as the default category.
        if (!listNativeInterface.LINK_ERROR) {
            category = nativeList.getMatch(listUrl.getRawUrl(), identKey.getSerialAsInt());
        }
        return categories.get(category);
    }

    public CategoryData getCategory(int index) {
        return categories.get(index);
    }

    public AppSiteInfo getAppSite(int index) {
        return appsites.get(index);
    }

    public boolean isPolicyMatch(String url, int policy) {
        // Only an engine result of exactly 1 counts as a match; any other value, including error
        // codes, gives false.
        return nativeList.getPolicyMatch(url, policy, identKey.getSerialAsInt()) == 1;
    }

    @Override
    public long getLastDate() {
        return getLastDate(listNativeInterface.LIST_TYPE_STANDARD);
    }

    /**
     * Returns 0 before startup; after that, the engine's timestamp for the given list type, which
     * computAgeDifference treats as epoch milliseconds.
     */
    public long getLastDate(final int listType) {
        if (!startListDone) {
            return LIST_AGE_NOT_LOADED;
        }
        return nativeList.getLastListDateLong(listType);
    }

    @Override
    public String getPluginDescription() {
        return "Standard Bluefin URL List 7.0";
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public String getPluginVendor() {
        return VENDOR;
    }

    @Override
    public String getPluginVersion() {
        return VERSION;
    }

    @Override
    public boolean getProtocols(String warFile, String dir) {
        final String methodName = "getProtocols";
        boolean isProtocolsXmlGotLoaded = false;
        if (warFile != null) {
            warFileHandler warLocal = null;
            try {
                warLocal = new warFileHandler(warFile);
                for (String file : warLocal.dumpFileListing(null)) {
                    if (file.endsWith("protocols.xml")) {
                        extractFile(file, dir, warLocal);
                        isProtocolsXmlGotLoaded = true;
                    }
                }
            } catch (IOException io) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, io);
                }
            } finally {
                try {
                    if (warLocal != null) {
                        warLocal.close();
                    }
                } catch (Exception ex1) {
                    if (logging.getInstance().perrReady()) {
                        // Reports listFile in the close error, not warFile, so the logged name is
                        // the loaded list archive path.
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Closing list file(" + listFile + "). " + ex1);
                    }
                }
            }
        }
        return isProtocolsXmlGotLoaded;
    }

    @Override
    public List<String> getSupplementalUrlsForCategory(CategoryData category) {
        // Copies into a fresh list, so a caller may modify the result without touching the store.
        List<String> ret = new ArrayList<String>();
        ret.addAll(customCategoriesList.getCategoryUrls(category.getUid()));
        return ret;
    }

    @Override
    public ArrayList<String> getTestUrls() {
        ArrayList<String> urlList = new ArrayList<String>(100);
        urlList.add("http://www.reportsuite.example/");
        urlList.add("http://www.playboy.com/");
        urlList.add("http://www.hustler.com/");
        urlList.add("http://www.whitepride.com/");
        urlList.add("http://www.thejets.org/");
        urlList.add("http://mail.google.com/");
        urlList.add("http://talkgadget.google.com/");
        urlList.add("http://www.erowid.org/");
        urlList.add("http://www.virtualvegas.com/");
        urlList.add("http://www.games.com/");
        urlList.add("http://www.nbc.com/");
        urlList.add("http://www.dilbert.com/");
        urlList.add("http://mail.yahoo.com/");
        urlList.add("http://www.togetherdating.com/");
        urlList.add("http://www.datalounge.com/");
        urlList.add("http://www.artwell.com/");
        urlList.add("http://www.cnnfn.com/");
        urlList.add("http://www.nytimes.com/");
        urlList.add("http://www.dejanews.com/");
        urlList.add("http://www.monster.com/");
        urlList.add("http://www.expedia.com/");
        urlList.add("http://www.1800sendsilk.com/");
        urlList.add("http://www.onlinesexaddict.com/");
        urlList.add("http://www.weeklybikinis.com/");
        urlList.add("http://www.mp3.com/");
        urlList.add("http://www.anonymizer.com/");
        urlList.add("http://animalsunion.com/");
        urlList.add("http://searchengine-ranking.com/");
        urlList.add("http://crackle.com/");
        urlList.add("http://allcracks.net/");
        urlList.add("http://jellymuffin.com/");
        urlList.add("http://funnychill.com/");
        urlList.add("http://funnychill.com/jobs/index.html");
        urlList.add("http://www.NOT_CATEGORIZED.com/");
        return urlList;
    }

    @Override
    public boolean isAnyUrls(CategoryData category) {
        return true;
    }

    @Override
    public boolean isAsia() {
        return getAsiaListInUse();
    }

    @Override
    public boolean isError() {
        return listStatusGet() >= 1000;
    }

    @Override
    public boolean isErrorAge(int status) {
        return status == 1003;
    }

    @Override
    public boolean isErrorNotFound(int status) {
        return status == 1001;
    }

    @Override
    public boolean isErrorNotInitialized(int status) {
        return status == 1002;
    }

    @Override
    public boolean isOk() {
        return listStatusGet() == 0;
    }

    @Override
    public boolean isWarning() {
        int ls = listStatusGet();
        return ls >= 1 && ls < 1000;
    }

    /**
     * Whole days since the timestamp, truncated, minus a two-day allowance once at least two days
     * have passed. Example: 10.5 days gives 10, then 8; 1.5 days gives 1, unchanged; a timestamp
     * of 0 gives -1.
     */
    private int computAgeDifference(long timeLong) {
        if (timeLong != 0) {
            Long listElapseAge = (System.currentTimeMillis() - timeLong) / DateUtil.MILLIS_PER_DAY;
            int ret = listElapseAge.intValue();
            if (ret >= 2) {
                ret -= 2;
            }
            return ret;
        }
        return -1;
    }

    @Override
    public int listAgeGet() {
        if (!startListDone) {
            return LIST_AGE_NOT_LOADED;
        }
        return listAgeGet(1);
    }

    public int listAgeGet(final int listType) {
        if (!startListDone) {
            return LIST_AGE_NOT_LOADED;
        }
        // getLastDate is called again for the log line, so the logged date and the computed age
        // come from two separate engine reads.
        int computedListAge = computAgeDifference(getLastDate(listType));
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME, "listAgeGet:" + identKey.getSerialNumber() + ":", listNativeInterface.getListName(listType) + ":" + DateUtil.formatDate(getLastDate(listType)) + "->" + computedListAge);
        }
        return computedListAge;
    }

    @Override
    public int listStatusGet() {
        if (!startListDone) {
            return 1002;
        }
        int retval = 1000;
        int status_code = nativeList.getStatus_locked();
        switch (status_code) {
            case 0:
                retval = 0;
                break;
            case 1:
                retval = 1000;
                break;
            case 2:
                retval = 1002;
                break;
            case 5:
                retval = 1;
                break;
            case 6:
                retval = 1001;
                break;
            default:
        }
        if (retval == 0) {
            int listAge = listAgeGet();
            // Example with errorDays 45: age 35 and a valid file give 1, age 50 gives 1003, and
            // age 120, or -1 for a missing date, or an invalid listFile gives 1001.
            if (listAge == -1 || listAge > 100 || !FileHelper.isValidFile(listFile)) {
                retval = 1001;
            } else if (listAge >= errorDays) {
                retval = 1003;
            } else if (listAge > 30) {
                retval = 1;
            } else {
                retval = 0;
            }
        }
        return retval;
    }

    @Override
    public String listStatusMessageGet() {
        if (!startListDone) {
            return "UNKNOWN";
        }
        int listAge = listAgeGet();
        int listStatus = nativeList.getStatus();
        String ret = "UNKNOWN";
        // {0} in the property templates becomes the plugin description and {1} the age in days;
        // the fallback strings are used when the key is missing.
        Object[] params = {getPluginDescription(), listAge};
        if (startListReturnCode == START_LIST_FATAL_CRIT_SECTION_ERR) {
            ret = lastErrorMessageGet();
        } else if (listAge == -1 || listAge > 100 || !FileHelper.isValidFile(listFile)) {
            ret = utilProperties.getPropValue("propsErrors", "error.url.fileNotFound", "URL list was not found.", new Object[]{listFile});
        } else if (listAge >= errorDays) {
            ret = utilProperties.getPropValue("propsErrors", "error.cr.aging", "{0} is {1} Day(s) Old and expired.", params);
        } else if (listAge >= warningDays) {
            ret = utilProperties.getPropValue("propsWarnings", "warning.cr.aging", "{0} is {1} Day(s) Old and soon will expire.", params);
        } else if (listStatus != 0) {
            ret = "The " + NAME + " is not loaded into the database properly.";
        } else {
            ret = utilProperties.getPropValue("propsErrors", "error.cr", "{0} is {1} Day(s) old and OK.", params);
        }
        return ret;
    }

    @Override
    public boolean loadCategoryNames() {
        final String methodName = "loadCategoryNames";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        boolean retval = false;
        internalCategoryData tmp = null;
        Collection<CategoryInfo> infoCol = null;
        // true for a device-specific plugin; only the global plugin flags engine categories as
        // custom and files them in customCategories.
        boolean custom = !identKey.equals(DeviceAddress.getNullAddress());
        categories.clear();
        customCategories.clear();
        infoCol = java.util.Arrays.asList(nativeList.getCategories_locked());
        for (CategoryInfo info : infoCol) {
            retval = true;
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(CURRENT_CLASS_NAME, logPrefix, "Adding copy of (" + info.toString() + ")");
            }
            // List type 2 entries are the custom categories loaded by reloadCustomEntries and are
            // named as stored. Every other type takes its display, report, description and short
            // names from the property bundle, keyed by the engine name, with ERROR_<index> as the
            // fallback.
            if (info.listTypeGet() != 2) {
                tmp = new internalCategoryData();
                tmp.uidSet("" + info.indexGet());
                tmp.setName(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_NAMES, info.nameGet(), "ERROR_" + info.indexGet()));
                tmp.setReportName(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_NAMES_REPORT, info.nameGet(), "ERROR_" + info.indexGet()));
                tmp.setDescription(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_DESCRIPTIONS, info.nameGet(), "ERROR_" + info.indexGet()));
                tmp.setShortName(utilProperties.getPropValue(PROP_DIR, PROP_URL_FILENAMES, info.nameGet(), "ERROR_" + info.indexGet()));
                tmp.displayEvalUrlsSet("" + info.isDisplayEvalUrlsGet());
                tmp.isLegalLiabilitySet("" + info.isLegalLiabilityGet());
                tmp.defaultAbuseSet("" + info.defaultAbuseThresholdGet());
                tmp.displayEvalUrlsSet("" + info.isDisplayEvalUrlsGet());
                tmp.isAuditableSet("" + info.isAuditableGet());
                tmp.isVisitSet("" + info.isVisitGet());
                tmp.defaultIsBlockedSet("" + info.isDefaultBlockedGet());
                // Set only after isAuditableSet, because it reads that field; uid 3 is left out of
                // the ID display even when auditable.
                tmp.displayIdsInTableSet("" + (tmp.isAuditable && (tmp.getUid() != 3)));
                tmp.defaultDisplayCategoryOnSet("true");
                // List type 3 categories get their own suffix; every other non-custom type gets
                // the plugin name.
                if (info.listTypeGet() == 3) {
                    tmp.setSuffix("Bluefin Asia URL List");
                } else {
                    tmp.setSuffix(getPluginName());
                }
            } else {
                tmp = new customCategoryData(info.indexGet());
                tmp.setName(info.nameGet());
                tmp.setReportName(info.nameGet());
                tmp.setSuffix("Custom Categories");
                tmp.setShortName("custom" + info.indexGet());
                tmp.isVisitSet("" + customCategoriesList.isCategoryVisit(true, info.indexGet()));
            }
            // The store's classification for the uid wins; the engine's classification is passed
            // in as the value to use when the store has none.
            tmp.setClassification(customCategoriesList.getCategoryClassification(tmp.getUid(), info.classificationGet()));

            if (tmp.getUid() == 0) {
                tmp.isDefaultSet("true");
            }
            if (info.isCustomCategory() && !custom) {
                tmp.isCustomSet("true");
                customCategories.put(tmp.getUid(), tmp);
            }
            // When a uid is already present and the new entry is custom, only the name is copied
            // onto the existing object, so its other settings stay; otherwise the new object
            // replaces the stored one.
            CategoryData data = categories.get(tmp.getUid());
            if ((null != data) && tmp.isCustom()) {
                data.setName(tmp.getName());
            } else {
                categories.put(tmp.getUid(), tmp);
            }

            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(CURRENT_CLASS_NAME, logPrefix, "Added category (" + tmp.getName() + ") with uid (" + tmp.getUid() + ") and classification id (" + tmp.getClassification() + ") as object id (" + tmp.identityHash() + ")");
            }
        }
        // The legacy engine may not report every store category, so store categories with index
        // 1000 or above that the engine did not list are added as custom entries, to both maps.
        if (USE_LEGACY) {
            for (UrlCustomizationManager.CategoryInfo e : customCategoriesList.getCategoryInfos()) {
                if (!categories.containsKey(e.getCatIndex()) && (e.getCatIndex() >= 1000)) {
                    tmp = new customCategoryData(e.getCatIndex());
                    tmp.setName(e.getName());
                    tmp.setReportName(e.getName());
                    tmp.setSuffix("Custom Categories");
                    tmp.isVisitSet("" + customCategoriesList.isCategoryVisit(true, e.getCatIndex()));
                    tmp.isCustomSet("true");
                    customCategories.put(tmp.getUid(), tmp);
                    categories.put(tmp.getUid(), tmp);
                }
            }
        }
        // Built only when debug logging is on, because it walks both maps.
        if (logging.getInstance().pdebugReady()) {
            StringBuilder cStr = new StringBuilder();
            categories.entrySet().stream().forEachOrdered(e -> cStr.append(e.getKey()).append(" ---->").append(e.getValue()).append("\n"));
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, logPrefix, "Categories for " + identKey + ": " + ((cStr.length() > 0) ? cStr : "None"));
            StringBuilder custStr = new StringBuilder();
            customCategories.entrySet().stream().forEachOrdered(e -> custStr.append(e.getKey()).append(" ---->").append(e.getValue()).append("\n"));
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, logPrefix, "Custom Categories for " + identKey + ": " + ((custStr.length() > 0) ? custStr : "None"));
        }

        return retval;
    }

    @Override
    public boolean loadApplications() {
        // Replaces the map rather than clearing it. Collectors.toMap throws IllegalStateException
        // if two app sites share an id, and the old map is then kept.
        appsites = nativeList.getAppSites_locked().stream().collect(Collectors.toMap((info) -> info.getId(), (info) -> info));
        return true;
    }

    /**
     * Returns the first 15 characters of the path, or the whole path if it is shorter.
     */
    private String getBasePath(String path) {
        return (path.length() > 15 ? path.substring(0, 15) : path);
    }

    @Override
    public void loadProperties() {
        final String methodName = "loadProperties";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        String propFileListString = null;
        String usrAgentListString = null;
        String domainListString = null;
        String hitDomainList = null;
        String wildHitDomainsList = null;
        String hitUrlsList = null;
        String supplList = null;
        warFileHandler warFile = null;
        if (listFile != null) {
            try {
                warFile = new warFileHandler(listFile);
                File outDir = new File(utilProductPaths.createUtilsPath("proxy"));
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                outDir = new File(utilProductPaths.createUtilsPath("list"));
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                for (String filename : warFile.dumpFileListing(null)) {
                    if (filename.endsWith("blockedSerials.xml")) {
                        ExtendedInterface.getInstance().initBlockedSerials(warFile, getBasePath(filename));
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, logPrefix, "Loaded serial number list (" + filename + ")");
                        }
                    } else if (filename.endsWith("wildhitdomains.data")) {
                        wildHitDomainsList = filename;
                    } else if (filename.endsWith("hiturls.data")) {
                        hitUrlsList = filename;
                    } else if (filename.endsWith("hitdomains.data")) {
                        hitDomainList = filename;
                    } else if (filename.endsWith("tunnelledSites.xml")) {
                        ExtendedInterface.getInstance().initTunnelledSites(warFile, getBasePath(filename));
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, logPrefix, "Loaded tunnelled sites list (" + filename + ")");
                        }
                    } else if (filename.endsWith("useragents.xml")) {
                        usrAgentListString = filename;
                    } else if (filename.endsWith("domains.xml")) {
                        domainListString = filename;
                    } else if (filename.endsWith("supplemental.data")) {
                        supplList = filename;
                    } else if (filename.contains("/props/")) {
                        propFileListString = getBasePath(filename);
                    }
                }

                if ((usrAgentListString != null) || (domainListString != null)) {
                    // Reads bypass configs from whichever of the two entries exist and registers
                    // only those the bypass service does not already hold; that check uses the
                    // service's list as it was before this loop added anything.
                    BypassListStorage bl = new BypassListStorage(warFile, usrAgentListString, domainListString);
                    final List<BypassConfig> bhlb = new ArrayList<>();
                    bhlb.addAll(bl.readConfigs());
                    Collection<BypassConfig> configs = ServiceLocator.getBypassService().getBypasses();
                    bhlb.stream().filter((bc) -> (!configs.contains(bc))).forEach((bc) -> {
                        ServiceLocator.getBypassService().addBypass(bc);
                    });
                }

                if (hitDomainList != null) {
                    // Each line is lowercased with the English locale and trimmed, so a CR before
                    // the newline is dropped; a blank line adds an empty string, and the set
                    // removes duplicates. The singleton is replaced only after the whole entry has
                    // been read.
                    Set<String> domains = new HashSet(2000);
                    try (final Scanner s = new Scanner(warFile.openInputStream(hitDomainList), "utf-8").useDelimiter("\\n")) {
                        while (s.hasNext()) {
                            domains.add(s.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, logPrefix, String.format("Loaded domain hit list with %d entries from %s", domains.size(), hitDomainList));
                        }
                        DomainHitList.getInstance().setDomains(domains);
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, logPrefix, String.format("ERROR: While loading domain hit list. (%s)", e));
                            AppLogger.getInstance().logException(CURRENT_CLASS_NAME, logPrefix, e);
                        }
                    }
                }

                // Same reading rules as the domain hit list, but the result goes to the wildcard
                // domain list.
                if (wildHitDomainsList != null) {
                    Set<String> domains = new HashSet(2000);
                    try (final Scanner s = new Scanner(warFile.openInputStream(wildHitDomainsList), "utf-8").useDelimiter("\\n")) {
                        while (s.hasNext()) {
                            domains.add(s.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, logPrefix, String.format("Loaded wild domain hit list with %d entries from %s", domains.size(), wildHitDomainsList));
                        }
                        WildDomainHitList.getInstance().setDomains(domains);
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, logPrefix, String.format("ERROR: While loading domain hit list. (%s)", e));
                            AppLogger.getInstance().logException(CURRENT_CLASS_NAME, logPrefix, e);
                        }
                    }
                }

                // Lines here may hold a domain plus a path; they are normalized the same way and
                // loaded as patterns.
                if (hitUrlsList != null) {
                    Set<String> urls = new HashSet(2000);
                    try (final Scanner s = new Scanner(warFile.openInputStream(hitUrlsList), "utf-8").useDelimiter("\\n")) {
                        while (s.hasNext()) {
                            urls.add(s.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, logPrefix, String.format("Loaded domain and path hit list with %d entries from %s", urls.size(), hitUrlsList));
                        }
                        PatternHitList.getInstance().setPatterns(urls);
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, logPrefix, String.format("ERROR: While loading domain hit list. (%s)", e));
                            AppLogger.getInstance().logException(CURRENT_CLASS_NAME, logPrefix, e);
                        }
                    }
                }

                // Supplemental entries replace the categorizer's data through load once the entry
                // has been read.
                if (supplList != null) {
                    Set<String> domains = new HashSet(2000);
                    try (final Scanner s = new Scanner(warFile.openInputStream(supplList), "utf-8").useDelimiter("\\n")) {
                        while (s.hasNext()) {
                            domains.add(s.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, logPrefix, String.format("Loaded supplemental list with %d entries from %s", domains.size(), supplList));
                        }
                        SupplementalCategorizer.getInstance().load(domains);
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, logPrefix, String.format("ERROR: While loading domain hit list. (%s)", e));
                            AppLogger.getInstance().logException(CURRENT_CLASS_NAME, logPrefix, e);
                        }
                    }
                }

                if (propFileListString != null) {
                    // Unpacks the Data/props tree under the props base prefix into the local list
                    // directory, keeping its subdirectory layout.
                    extractFiles(propFileListString + "/Data/props", utilProductPaths.createUtilsPath("list"), warFile);
                }
            } catch (IOException io) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, logPrefix, io);
                }
            } finally {
                // The archive is closed whether parsing succeeded or not; a failure to close is
                // only logged.
                try {
                    if (warFile != null) {
                        warFile.close();
                    }
                } catch (Exception ex1) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "ERROR: Closing list file(" + listFile + "). " + ex1);
                    }
                }
            }
        }
    }

    /**
     * propDir is the full target file path here; an existing file is overwritten. Copies in
     * 4096-byte chunks until read returns -1.
     */
    private void extractFile(String listPropDir, String propDir, warFileHandler warFile) throws IOException {
        InputStream remote_file_is = warFile.openInputStream(listPropDir);
        byte[] data = null;
        File localFile = new File(propDir);
        FileOutputStream fos = new FileOutputStream(localFile);
        data = new byte[4096];
        int retLength = remote_file_is.read(data, 0, data.length);
        while (retLength != -1) {
            fos.write(data, 0, retLength);
            retLength = remote_file_is.read(data, 0, data.length);
        }
        fos.close();
        remote_file_is.close();
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME, "extractFile:" + identKey.getSerialNumber() + ":", "Extracted (" + listPropDir + ") to (" + propDir + ") from (" + warFile.getFilename() + ")");
        }
    }

    /**
     * Depth-first copy: files in the current archive directory first, then each subdirectory,
     * creating the local directory when needed. An empty source path is listed as the string shown
     * instead.
     */
    private void extractFiles(String listPropDir, String propDir, warFileHandler warFile) throws IOException {
        for (String file : warFile.listFiles(listPropDir.equals("") ? " / " : listPropDir)) {
            extractFile(listPropDir + "/" + file, propDir + utilProductPaths.getFileSeparator() + file, warFile);
        }
        for (String dirName : warFile.listDirs(listPropDir.equals("") ? " / " : listPropDir)) {
            String dir = propDir + utilProductPaths.getFileSeparator() + dirName;
            File newDir = new File(dir);
            if (newDir.exists() == false) {
                newDir.mkdir();
            }
            extractFiles(listPropDir + "/" + dirName, dir, warFile);
        }
    }

    @Override
    public long numberOfUrlsGet(CategoryData category) {
        return customCategoriesList.getCategoryUrlCount(category.uid);
    }

    @Override
    public boolean reload() {
        return loadList(false);
    }

    @Override
    public void removeAllSupplementalUrlsForCategory(CategoryData category) {
        customCategoriesList.removeEntries(category.getUid());
    }

    @Override
    public boolean shutdown() {
        final String methodName = "shutdown";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        int retval = nativeList.stopList_locked();
        if (retval == 0) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, logPrefix, "Un-Loaded list verion 7!");
            }
            return true;
        } else {
            loggingEvent.listError("ERROR: Unable to unload list version 7 (" + retval + ").");
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "ERROR: Unable to stop version 7 list. (" + retval + "). ");
            }
            return false;
        }
    }

    /**
     * Empties the store only; the engine keeps the old entries until reloadCustomEntries pushes
     * the empty data.
     */
    public void clearCustomEntries() {
        customCategoriesList.clearAll();
    }

    /**
     * Serializes the store's policy data into a string and loads it into the engine as list type
     * 4, with empty category and application text. Returns false if serialization fails, before
     * the engine is touched.
     */
    public boolean reloadPolicyEntries() {
        final String methodName = "reloadPolicyEntries";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        StringWriter policies = new StringWriter();
        if (!customCategoriesList.writeData(policies)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to create policies list file for plugin " + this.toString() + ".");
            }
            return false;
        }
        // Any nonzero engine code is a failure; its message is looked up only for the log.
        int errCode = nativeList.loadListDirect_locked(policies.getBuffer().toString(), "", "", 4, identKey.getSerialAsInt());
        if (errCode != 0) {
            String errMsg = nativeList.getListErrorMessage(errCode);
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to reload custom categories for plugin " + this.toString() + ", loadListDirect returned (" + errCode + ") with message (\"" + errMsg + "\").");
            }
            return false;
        }
        return true;
    }

    /**
     * Serializes URLs, category definitions and applications in turn; the first failure returns
     * false before the engine is touched. All three go to the engine in one call as list type 2,
     * the type loadCategoryNames treats as custom.
     */
    public boolean reloadCustomEntries() {
        final String methodName = "reloadCustomEntries";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        StringWriter urls = new StringWriter();
        if (!customCategoriesList.writeTo(urls)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to create categories mapping file  for plugin " + this.toString() + ".");
            }
            return false;
        }
        StringWriter categories = new StringWriter();
        if (!customCategoriesList.writeCategories(categories)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to create categories definition file for plugin " + this.toString() + ".");
            }
            return false;
        }
        StringWriter applications = new StringWriter();
        if (!customCategoriesList.writeApplications(applications)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to create applications definition file for plugin " + this.toString() + ".");
            }
            return false;
        }
        int errCode = nativeList.loadListDirect_locked(urls.getBuffer().toString(), categories.getBuffer().toString(), applications.getBuffer().toString(), 2, identKey.getSerialAsInt());
        if (errCode != 0) {
            String errMsg = nativeList.getListErrorMessage_locked(errCode);
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "Unable to reload custom categories for plugin " + this.toString() + ", loadListDirect returned (" + errCode + ") with message (\"" + errMsg + "\").");
            }
            return false;
        }
        return true;
    }

    public boolean reloadCustomEntriesAndCategories() {
        return reloadCustomEntriesAndCategories(false);
    }

    /**
     * Category names and app sites are reloaded even when the engine load fails, so the maps match
     * what the engine holds now; policies are pushed only after custom entries succeed.
     */
    public boolean reloadCustomEntriesAndCategories(boolean loadPoliciesToo) {
        boolean retval = reloadCustomEntries();
        if (retval && loadPoliciesToo) {
            retval = reloadPolicyEntries();
        }
        loadCategoryNames();
        loadApplications();
        return retval;
    }

    /**
     * Maps the engine list-type constants to display names; any other value gives Unknown.
     */
    private static String getListTypeName(int index) {
        switch (index) {
            case listNativeInterface.LIST_TYPE_STANDARD:
                return "Standard";
            case listNativeInterface.LIST_TYPE_ASIA:
                return "Asia";
            case listNativeInterface.LIST_TYPE_CUSTOM_CATS:
                return "Custom";
            case listNativeInterface.LIST_TYPE_POLICY:
                return "Policies";
            default:
                return "Unknown";
        }
    }

    public static String dataDir() {
        return utilProductPaths.createPluginPath("data");
    }

    /**
     * Does nothing and returns false if the engine library failed to link. Results of the custom
     * and policy reloads are ignored; only the start or reload code decides the return value and
     * is stored in startListReturnCode.
     */
    private boolean loadList(final boolean doStartup) {
        final String methodName = "loadList";
        final String logPrefix = methodName + ":" + identKey.getSerialNumber() + ":";
        if (listNativeInterface.LINK_ERROR) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "ERROR: List libraries not present.");
            }
            return false;
        }
        final int ret;
        FileHelper.ensureDirectory(dataDir());
        if (doStartup) {
            // Encryption comes from the system property wc.list.encryption, default true, and the
            // data directory is the plugin's data path ensured just above.
            ret = nativeList.startList_locked(ScanConfig.builder().encryption(Boolean.parseBoolean(System.getProperty("wc.list.encryption", "true"))).dataDir(dataDir()).build());

            reloadCustomEntries();
            // Raised even when startList fails, so the status methods then query the engine and
            // listStatusMessageGet can report the fatal code.
            startListDone = true;
        } else {
            ret = nativeList.reloadList_locked();

            reloadCustomEntries();
            reloadPolicyEntries();
        }
        startListReturnCode = ret;
        if (ret == 0) {
            // Must run after startListDone is set, or setAsiaListInUse returns early; the Asia
            // list is on exactly when asia.xml is a valid file in the plugin directory.
            setAsiaListInUse(FileHelper.isValidFile(utilProductPaths.getPluginDirectory() + utilProductPaths.getFileSeparator() + "asia.xml"));
            loadProperties();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, logPrefix, "Loaded list verion 7!");
            }
            return true;
        } else {
            loggingEvent.listError("ERROR: Unable to load list version 7 (" + ret + ").");
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, logPrefix, "ERROR: Unable to load version 7 list. (" + ret + "). ");
            }
            return false;
        }
    }

    @Override
    public boolean startup(String listWar, boolean isTestMode) {
        // listFile must be set before loadList, since loadProperties opens it and the status
        // checks validate it. isTestMode is not used.
        listFile = listWar;
        return loadList(true);
    }

    @Override
    public boolean update(String oldWar, String newWar) {
        final String methodName = "update";

        warFileHandler warOut = null;
        warFileHandler warIn = null;
        boolean keepLooping = true;
        boolean retval = false;
        boolean isNewStandardUpdateFormat = false;

        try {
            if (oldWar.endsWith("asia.war.NEW")) {
                newWar = newWar.replace("data.war", "asia.war");
            }
            warIn = new warFileHandler(oldWar);
            Iterator<String> lists = warIn.listDirs("/Lists").iterator();

            // Stops at the first list directory whose header.bin parses as the new format;
            // directories without a header are skipped.
            while (keepLooping && lists.hasNext()) {
                String listPropDir = "/Lists/" + lists.next();

                if (warIn.fileExists(listPropDir + "/header.bin")) {
                    InputStream is = warIn.openInputStream(listPropDir + "/header.bin");

                    // Test which new format has been used
                    HeaderParser parser = HeaderParser.parse(is);
                    if (parser.isNewFormat()) {
                        isNewStandardUpdateFormat = true;
                        keepLooping = false;
                    }
                }
            }
            // New-format archives are copied as a whole file after the target is deleted;
            // otherwise the entries are copied into the target through the archive handlers.
            if (isNewStandardUpdateFormat) {
                FileHelper.deleteRecursive(newWar);
                FileHelper.copyFile(oldWar, newWar);
            } else {
                warOut = new warFileHandler(newWar);
                ArchiveTool.copyArchive("", warIn, warOut);
            }
            retval = true;
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR:(" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }
        } finally {
            try {
                // Both handlers are closed separately, so a failure closing the output does not
                // stop the input from being closed.
                if (warOut != null) {
                    warOut.close();
                }
            } catch (Exception ex2) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Closing permanent war file (" + warOut.getFilename() + ").(" + ex2 + ")");
                }
            }
            try {
                if (warIn != null) {
                    warIn.close();
                }
            } catch (Exception ex1) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Closing temp war file (" + warIn.getFilename() + ").(" + ex1 + ")");
                }
            }
        }
        return retval;
    }

    /**
     * Live view of the custom map, rebuilt by loadCategoryNames; stays empty for device-specific
     * plugins unless the legacy path adds entries.
     */
    public Collection<CategoryData> getCustomCategories() {
        return customCategories.values();
    }

    public String lastErrorMessageGet() {
        // Returns null before any load attempt; otherwise it asks the engine to describe the
        // stored code, a success code included.
        if (startListReturnCode != -1) {
            return nativeList.getListErrorMessage_locked(startListReturnCode);
        }
        return null;
    }

    /**
     * Embedded URL checking and the Asia list toggles need a started engine; before startup they
     * log an error and do nothing or return false.
     */
    public void setEmbeddedUrlChecking(boolean allow) {
        final String methodName = "setEmbeddedUrlChecking";
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to set Embedded Url Checking, startList has not completed");
            }
            return;
        }
        nativeList.setEmbeddedUrlChecking_locked(allow);
    }

    public boolean getEmbeddedUrlChecking() {
        final String methodName = "getEmbeddedUrlChecking";
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to get Embedded Url Checking, startList has not completed");
            }
            return false;
        }

        return nativeList.getEmbeddedUrlChecking_locked();
    }

    public void setAsiaListInUse(boolean useAsia) {
        final String methodName = "setAsiaListInUse";
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to toggle asia list, startList has not completed");
            }
            return;
        }

        nativeList.setAsiaListInUse_locked(useAsia);
    }

    public boolean getAsiaListInUse() {
        final String methodName = "getAsiaListInUse";
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to toggle asia list, startList has not completed");
            }
            return false;
        }

        return nativeList.getAsiaListInUse_locked();
    }

    public MatchInfo[] getMatchInfo(String lookupUrl) {
        // Always queries list type 1 with this plugin's device serial; lookupUrl builds its result
        // from these matches.
        return nativeList.getMatchInfo(1, lookupUrl, identKey.getSerialAsInt());
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(CURRENT_CLASS_NAME).append("(");
        builder.append("startListDone=").append(startListDone).append(", ");
        builder.append("startListReturnCode=").append(startListReturnCode).append(", ");
        builder.append("identKey={").append(identKey).append("}, ");
        builder.append("categories=").append(categories.size()).append(", ");
        builder.append("customManager={").append(customCategoriesList.toString()).append("}, ");
        builder.append("propDir=").append(propDir).append(", ");
        builder.append("listFile=").append(listFile);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Changes apply to every instance; warningDays feeds only the status message, while errorDays
     * feeds both the status code and the message.
     */
    public static void warningDaysSet(int days) {
        nativeListPluginV7.warningDays = days;
    }

    public static void errorDaysSet(int days) {
        nativeListPluginV7.errorDays = days;
    }

    public static int warningDaysGet() {
        return warningDays;
    }

    public static int errorDaysGet() {
        return errorDays;
    }

}
