package wc.jetty.jal;

import unnamed.CfsData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CategoryCommands;
import unnamed.ReportGroupRecord;
import unnamed.CategoryData;
import unnamed.PluginContract;
import unnamed.PolicyManager;
import unnamed.UserClassifications;
import unnamed.StringUtils;
import unnamed.ClassificationNames;
import unnamed.IntParser;
import unnamed.ClassificationIoManager;
import unnamed.ClassificationIoException;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.configurables.classificationManager;
import wc.utils.array.array;
import wc.utils.list.exp.MatchInfo;
import wc.utils.list.exp.listNativeInterface;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;

@Deprecated
public class jalCategories {

    /**
     * Tag used as the class name in every log entry written by this class.
     */
    private final static String CURRENT_CLASS_NAME = "jalAdvanced";
    /**
     * Static, yet assigned by every constructor call. Methods that read cfg need at least one
     * instance to have been built first, and each new instance re-reads the global config into the
     * shared field.
     */
    private static cfsCfgMaster cfg = null;

    public jalCategories() {
        cfg = CfsData.cfsConfig;
    }


    /**
     * Returns the category and policy information for the URL in the "url" parameter.
     *
     * @param httpParameterMap
     *
     */
    public final String checkUrl(HashMap<String, String> httpParameterMap) {

        // Chooses the reply format from the loaded plugin kind. A missing "url" parameter is
        // passed on as null.
        if(!listhackInterface.getInstance().pluginLoaderGet().isNativeListPlugin()) {
            return(checkV6Url(httpParameterMap.get("url")));
        }
        return(checkV7Url(httpParameterMap.get("url")));
    }



    /**
     * Returns the category and policy information for a URL using the version 7 list plug-in.
     */
    private String checkV7Url(String url) {
        final String me = "checkV7Url";
        try {
            JSONObject checkURLReturnData = new JSONObject();
            // The cast holds only because checkUrl routes here when the plugin is the native list
            // plugin.
            MatchInfo[] aMatch = ((nativeListPluginV7) listhackInterface.getInstance().pluginLoaderGet().pluginGet()).getMatchInfo(url);

            // Block or allow answers always come from the "Default" policy, whatever the user's
            // own policy.
            policyDataBlock policy = (policyDataBlock) PolicyManager.getInstance().getStartupPolicy("Default", "BLOCK");

            // Prepare JSON Array. Save it for later.
            JSONArray jaMatches = new JSONArray();

            if (aMatch != null && aMatch.length > 0) {

                // Keyed by rank, so matches that share a rank collapse into one entry, and the
                // later one in aMatch wins. For example, two matches of rank 5 yield a single
                // result.
                TreeMap<Integer, MatchInfo> matchRank = new TreeMap<Integer, MatchInfo>(Collections.reverseOrder()); // Highest rank first.

                for (int i = 0; i < aMatch.length; i++) {
                    // Skip local-list matches.
                    if (4 != aMatch[i].listTypeGet()){
                        matchRank.put(aMatch[i].rankGet(), aMatch[i]);
                    }
                }

                // Sorted already from above TreeMap declaration: Let's populate values.
                Iterator<MatchInfo> matchRankIterator = matchRank.values().iterator();
                // Values come out in descending rank, so "matches" lists the highest-ranked match
                // first.
                for (MatchInfo m; matchRankIterator.hasNext() == true;) {
                    m = matchRankIterator.next();
                    JSONObject jo = m.toJSON();
                    int catId = m.categoryIndexGet();
                    jo.put("blockorallow", policy.isCategoryBlocked(catId, url).toString());
                    jo.put("category", listhackInterface.getInstance().categoryNameGet(catId));
                    jo.put("description", listhackInterface.getInstance().categoryDescriptionGet(catId));
                    jo.put("classification", ClassificationNames.nameGet(listhackInterface.getInstance().categoryClassificationGet(catId)));
                    jo.put("method", listNativeInterface.getListName(m.listTypeGet()));
                    jaMatches.put(jo);
                }
                // Garbage-collect:
                matchRank.clear();
                matchRank = null;
            }
            // Reached both when nothing matched and when every match was skipped as local-list.
            // The reply then always holds exactly one entry for category 0. Its method is the
            // configured listhack value rather than a list name.
            if (jaMatches.length() == 0) {

                int catId = 0; // Uncategorized.
                JSONObject jo = new JSONObject();
                jo.put("blockorallow", policy.isCategoryBlocked(catId, url).toString());
                jo.put("category", listhackInterface.getInstance().categoryNameGet(catId)); // The usual default
                jo.put("description", listhackInterface.getInstance().categoryDescriptionGet(catId)); // The usual default
                jo.put("classification", ClassificationNames.nameGet(listhackInterface.getInstance().categoryClassificationGet(catId))); // The usual default
                jo.put("method", cfg.getListhackValue());
                jaMatches.put(jo);
            }

            checkURLReturnData.put("url", url);
            checkURLReturnData.put("typeofcategorization", cfg.getListhackValue());
            checkURLReturnData.put("listname", listhackInterface.getInstance().listNameGet());
            checkURLReturnData.put("matches", jaMatches);
            return (checkURLReturnData.toString());

        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "checkV7Url", "ERROR:Check URL-Submit.");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "checkV7Url", e);
            }

            // On any failure the caller still gets a JSON object, whose single key is "error".
            return ("{ \"error\" : \"" + e + "\" }");
        }
    }

    /**
     * This is the old (version 6) method for returning category information
     * about a URL
     *
     * @param url
     * @return A JSONObject as a string of the policy and category information
     * for a URL
     */
    private final String checkV6Url(String url) {

        final String me = "checkV6Url";

        try {

            JSONObject checkURLReturnData = new JSONObject();
            JSONObject jmatch = new JSONObject();

            CategoryData aCategory = listhackInterface.getInstance().categoryForUrl(url);
            policyDataBlock policy = (policyDataBlock) PolicyManager.getInstance().getStartupPolicy("Default", "BLOCK");
            JSONArray jarray = new JSONArray();

            // Prepare JSON Array. Save it for later.
            if (aCategory != null) {
                jmatch.put("blockorallow", policy.isCategoryBlocked(aCategory.indexGet(), url).toString());
                jmatch.put("category", aCategory.nameGet());
                jmatch.put("description", aCategory.descriptionGet());
                jmatch.put("classification", ClassificationNames.nameGet(aCategory.classificationGet()));
                // In this path "method" sits on the top-level object, not inside the match entry
                // as in the version 7 reply.
                checkURLReturnData.put("method", aCategory.methodGet()); // Hint: This occurs only for V6.
            } else {
                // With no category, the error fields go on the top-level object and jmatch stays
                // empty. "matches" then holds one empty object.
                checkURLReturnData.put("blockorallow", policy.isCategoryBlocked(0, url).toString());
                checkURLReturnData.put("category", "ERROR");
                checkURLReturnData.put("description", "ERROR");
                checkURLReturnData.put("classification", "ERROR");
                checkURLReturnData.put("method", "ERROR");
            }

            // Save into an array...
            jarray.put(jmatch);

            // ... then save to a JSON container
            checkURLReturnData.put("url", url);
            checkURLReturnData.put("typeofcategorization", cfg.getListhackValue());
            checkURLReturnData.put("listname", listhackInterface.getInstance().listNameGet());
            checkURLReturnData.put("matches", jarray);

            return (checkURLReturnData.toString());

        } catch (Exception e) {

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR:Check URL-Submit.");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, me, e);
            }

            return ("{ \"error\" : \"" + e + "\" }");
        }
    }

    /**
     * Get category classification.
     *
     * @param url - parsed as an integer, -1 if it is not one
     * @return int - The classification for the given category
     */
    public final int getClassification(String url) {
        // A non-numeric argument is passed on as -1.
        return (listhackInterface.getInstance().classificationGet(IntParser.parse(-1, url)));
    }

    /**
     * Set the classification for one or more sites This takes a map of with the key being the category names (passed from the resource bundle) to the value being that category's value
     *
     * @param httpParameterMap the http parameters of the request that will have the values to set
     * @return false if an error occurred, true otherwise
     */
    public final boolean setClassification(HashMap<String, String> httpParameterMap) {

        final String me = "setClassification";
        // Starts true and only the exception path clears it. A request that changes nothing still
        // returns true.
        boolean bHasChanged = true;

        try {

            final boolean isNativeListPlugin = listhackInterface.getInstance().pluginLoaderGet().isNativeListPlugin();
            PluginContract pggList = listhackInterface.getInstance().pluginLoaderGet().pluginGet();
            int iClassification_n = -1;

            for (CategoryData aCategory : listhackInterface.getInstance().categoriesGet()) {

                // A missing or non-numeric value parses to -1, which means leave this category
                // unchanged.
                iClassification_n = IntParser.parse(-1, httpParameterMap.get(aCategory.nameGet()));

                // The in-memory value is set before persisting, so the version 6 categorySave
                // writes the new classification.
                if ((-1 != iClassification_n) && (aCategory.classificationGet() != iClassification_n)) {

                    // Something changed!
                    // Update category in memory Category Data array:
                    aCategory.classificationSet(iClassification_n);

                    // Now, apply change in a persistent manner:
                    if (isNativeListPlugin != true) {

                        // Version 6.
                        if (!listhackInterface.getInstance().categorySave(aCategory.indexGet())) {
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR:Category Classification was not applied properly.");
                            }
                        } else {
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "Classification for " + aCategory.nameGet() + " was changed to " + ClassificationNames.nameGet(aCategory.classificationGet()));
                            }
                        }

                    } else if (isNativeListPlugin) {

                        // Version 7.
                        // Apply change to persistent, In-memory category entries, instead:
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, me, "Changing v7 list classification for (" + aCategory.nameGet() + ") to (" + iClassification_n + ") from (" + aCategory.classificationGet() + ").");
                        }

                        ((nativeListPluginV7) pggList).setCategoryClassification(aCategory.indexGet(), iClassification_n);
                    }
                }
            }

            // The version 7 reload runs once after all categories are updated, not once per
            // change.
            if (isNativeListPlugin) {
                ((nativeListPluginV7) pggList).reloadCustomEntriesAndCategories();
            }

            // Persist all local, in memory, categorizations at once:
            listhackInterface.getInstance().categoriesSave();

            // The default policy is cleared only after the categories are saved, so it is rebuilt
            // from the new classifications.
            classificationManager.getInstance().clearDefaultPolicy();

            if (array.getInstance().hasSecondaries()) {
                CategoryCommands cc = new CategoryCommands();
                cc.updateCategories(array.getInstance().arraysCommGet());
            }

        } catch (Exception e) {

            bHasChanged = false;

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR:Category Classification was not applied properly.");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, me, e);
            }

        }

        return (bHasChanged);
    }

    /**
     * Get the description of the enabled categories, keyed by category name. When r is set,
     * each description is prefixed with the category index.
     *
     * @return a String which is a JSON Object with information
     */
    public static final String getDescriptions(boolean r) {
        Set<CategoryData> categories = new TreeSet<CategoryData>();
        categories = listhackInterface.getInstance().categoriesGet();
        JSONObject jo = new JSONObject();

        try {
            for (CategoryData aCategory : categories) {
                // Disabled categories are left out. The JSON is keyed by name, so categories with
                // the same name keep only the last description.
                if (aCategory.isEnabled()) {
                    if (r == false) {
                        jo.put(aCategory.nameGet(), aCategory.descriptionGet());
                    } else {
                        // For example, index 12 with description "News" gives "(12) News".
                        jo.put(aCategory.nameGet(), "(" + aCategory.indexGet() + ") " + aCategory.descriptionGet());
                    }
                }
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getDescriptions", "ERROR:Category descriptions could not be read.");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getDescriptions", e);
            }
        }

        return (jo.toString());
    }

    /**
     * Gets the urls for a category and returns them in a JSONObject that is formated for display to the user
     *
     * @param httpParameterMap - A map of http parameters
     * @return a String which is a JSONObject with the list of urls
     */
    public final String getUrlsForCategory(HashMap<String, String> httpParameterMap) {

        final String me = "getUrlsForCategory";

        JSONObject jsoRetVal = new JSONObject();
        // A missing or non-numeric "cat" becomes -1.
        int iCategoryNumber = IntParser.parse(-1, httpParameterMap.get("cat"));
        ArrayList<String> urls;
        Collection<String> col;

        try {

            if (listhackInterface.getInstance().isStandardCategory(iCategoryNumber)) {
                jsoRetVal.put("type", "standard");
            } else {
                jsoRetVal.put("type", "custom");
            }

            urls = new ArrayList<String>();

            col = listhackInterface.getInstance().urlsGet(iCategoryNumber);

            // If urlsGet returns null, addAll throws NullPointerException. The catch then returns
            // an object with only "type".
            urls.addAll(col);

            // "urls" is omitted when the category has none. Callers must treat a missing key as an
            // empty list.
            if (urls.size() > 0) {
                Collections.sort(urls); // Sort, alphabetically.
                jsoRetVal.put("urls", urls);
            }

        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR: Getting URLS for category " + iCategoryNumber);
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, me, e);
            }
        }

        return (jsoRetVal.toString());
    }

    /**
     * Returns a JSONObject string of custom categories
     * @return the JSONObject as string of custom categories
     */
    public final String getCustomCategories(){

        // The custom category limit is the configured page size. createCustomCategory applies the
        // same limit.
        boolean bLimitReached = listhackInterface.getInstance().customCategoryCountGet() >= cfg.getPageSize();
        boolean bNoCustom = listhackInterface.getInstance().customCategoryCountGet()<=0;

        Set<CategoryData> categories = listhackInterface.getInstance().categoriesGet();
        JSONObject jRetVal = new JSONObject();

        try {
             // At or over the limit, the "-1" create entry is left out and WARNING carries the
             // limit instead. For example, with page size 20 and 20 custom categories, WARNING is
             // "20".
             if(bLimitReached){
                 jRetVal.put("WARNING", "" + cfg.getPageSize());
             }else{
                  jRetVal.put("-1","Create New Category");
             }

            for(CategoryData aCategory : categories){
                if(aCategory.isCustom()){
                    // Keys are category indexes as strings. "-1" is reserved for the create-new
                    // entry.
                    jRetVal.put( "" + aCategory.indexGet(), aCategory.nameGet());
                }
            }

            // put replaces the earlier value, so NO_CUSTOM overrides the limit warning. With a
            // page size of 0 and no custom categories, WARNING ends as NO_CUSTOM, not "0".
            if(bNoCustom){
                jRetVal.put("WARNING", "NO_CUSTOM");
            }

        }catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getCustomForRename", "ERROR: Problem fetching custom categories::" + e);
            }
        }
        return(jRetVal.toString());
    }

    /**
     * Rename a category's name. The new name is cut to 50 characters.
     *
     * @param httpParameterMap the http parameters of the request that will have the values to set
     */
    public final void renameCategory(HashMap<String, String> httpParameterMap) {

        final String me = "renameCategory";

        // -99 marks a missing or non-numeric "Categories" value, and the method then does nothing
        // but log.
        int categoryNo = IntParser.parse(-99, httpParameterMap.get("Categories"));
        String newName = httpParameterMap.get("newname");

        if (categoryNo == -99 ) {
            if(logging.getInstance().perrReady()){
                logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR: Category index not valid (" + categoryNo + "). Passed in category name (" + newName + ")");
            }
        } else {

            // Expects "newname" whenever the index parses. For example, a 60-character name keeps
            // its first 50 characters.
            if(newName.length() > 50){
                newName = newName.substring(0, 50);
            }

            listhackInterface.getInstance().categoryRename(categoryNo, newName);

            if (!listhackInterface.getInstance().categorySave(categoryNo)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR:Category rename was not applied properly for index " + categoryNo);
                }
            } else {
                // Setting saved
                CategoryCommands porter;
                // Secondaries are ported and all categories saved only after this category's own
                // save succeeded.
                if (array.getInstance().hasSecondaries()) {
                    porter = new CategoryCommands();
                    porter.updateCategories(array.getInstance().arraysCommGet());
                }
                listhackInterface.getInstance().categoriesSave();
            }
        }
    }

    /**
     * Creates a custom category
     *
     * @param httpParameterMap the http parameters of the request that will have the values to set
     */
    public final void createCustomCategory(HashMap<String, String> httpParameterMap){

        final String me = "createCustomCategory";
        String catName = httpParameterMap.get("newname");
        int catId = -1;

        CategoryCommands porter;

        // At the limit the request is only logged. Callers get no indication that nothing was
        // added.
        if(listhackInterface.getInstance().customCategoryCountGet() >= cfg.getPageSize()){
            // Limited reached: do not add.
            if(logging.getInstance().pminReady()){
                logging.getInstance().pmin(
                    CURRENT_CLASS_NAME,
                    me,
                    "Cannot add custom category (" + catName + ") as " +
                    " custom category limit(" + cfg.getPageSize() + ") reached!"
                );
            }

        }else{

            // Do add:
            catId  = listhackInterface.getInstance().customCategoryAdd(catName);

            if(logging.getInstance().pminReady()){
                logging.getInstance().pmin(
                    CURRENT_CLASS_NAME,
                    me,
                    "Adding custom category (" + catName + ") as " +
                    " index(" + catId + ")"
                );
            }

            // Secondaries receive the new category before the local save. The native plugin uses
            // portNative, others use port.
            if (array.getInstance().hasSecondaries()) {
                porter = new CategoryCommands();

                final boolean bNative = listhackInterface.getInstance().pluginLoaderGet().isNativeListPlugin();

                if(bNative) {
                    porter.updateNativeCategories(array.getInstance().arraysCommGet());
                } else {
                    porter.updateCategories(array.getInstance().arraysCommGet());
                }
            }

            // Persist in-memory changes:
            listhackInterface.getInstance().categoriesSave();

            // clear default policy
            classificationManager.getInstance().clearDefaultPolicy();

            if(logging.getInstance().pminReady()){
                logging.getInstance().pmin(
                    CURRENT_CLASS_NAME,
                    me,
                    "Custom category (" + catName + ") addedd successfully."
                );
            }
        }
    }

    /**
     * Deletes a custom category
     *
     * @param httpParameterMap the http parameters of the request that will have the values to set
     */
    public final void deleteCustomCategory(HashMap<String, String> httpParameterMap) {
        // -99 marks a missing or non-numeric "catIndex". In that case the whole delete is skipped.
        int categoryToDelete = IntParser.parse(-99, httpParameterMap.get("catIndex"));
        CategoryCommands porter;
        if (categoryToDelete != -99) {
            listhackInterface.getInstance().categoryDelete(categoryToDelete);
            // Set new categories to arrays, if necessary
            if (array.getInstance().hasSecondaries()) {
                porter = new CategoryCommands();

                final boolean bNative = listhackInterface.getInstance().pluginLoaderGet().isNativeListPlugin();

                if(bNative) {
                    porter.updateNativeCategories(array.getInstance().arraysCommGet());
                } else {
                    porter.updateCategories(array.getInstance().arraysCommGet());
                }
            }

            // Persist changes to in-memory category entries:
            listhackInterface.getInstance().categoriesSave();

            // Purge any category in policies that is not defined anymore.
            classificationManager mgr = classificationManager.getInstance();
            // Category indexes are purged from policies only after the category list is saved. A
            // write failure below is logged, while the deletion itself stays saved.
            mgr.removeCategoryIndex(categoryToDelete);

            // Now persist the policies.
            ClassificationIoManager classificationIoManager = new ClassificationIoManager();
            try {
                classificationIoManager.writeOut(mgr);
            } catch (ClassificationIoException ciException) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "deleteCustomCategory", "Unable to update classification policies when deleting a custom policy.");
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "deleteCustomCategory", ciException);
            }

        }
    }

    /**
     *
     * @return A JSONObect as a string with a listing of excluded URLS
     */
    public final String getExcludeUrls(){
        JSONObject exURLS = new JSONObject();
        ReportGroupRecord.getInstance();
        ArrayList<String> urlsToExclude = ReportGroupRecord.getExcludeUrls();

        try{
            if(urlsToExclude.size() > 0){
                Collections.sort(urlsToExclude);

                int i = 0;
                for(String aURL : urlsToExclude){
                    // Keys are "0", "1", ... in sorted order. org.json objects do not keep key
                    // order, so clients must order by the numeric key.
                    exURLS.put("" + i, aURL);
                    i++;
                }
            }
        }catch(JSONException e){
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getExcludeUrls", "ERROR:Error getting exclude URLS::" + e);
            }
        }

        return(exURLS.toString());
    }

    /**
     * Sets a list of URLs that should be excluded from the category algorithm stream
     *
     * @param httpParameterMap a HashMap of the http parameters
     */
    public final void setExcludeUrls(HashMap<String, String> httpParameterMap){
        final String me = "setExcludeUrls";
        try{
            ArrayList<String> aryExcludeUrls = new ArrayList<String>();
            String excludeUrls = httpParameterMap.get("urls");
            Vector urlsToMakeArray = null;
            // Entries are expected one per line, separated by CR LF.
            urlsToMakeArray = StringUtils.tokenizeToVector(excludeUrls, "\r\n");
            if(urlsToMakeArray != null){
                 for(int i = 0; i < urlsToMakeArray.size(); i++){
                    String aExcludeUrl = (String) urlsToMakeArray.elementAt(i);
                    // Blank and whitespace-only lines are skipped, but kept entries are stored
                    // untrimmed. Duplicates are compared exactly, so " a" and "a" are both kept.
                    if(aExcludeUrl != null && !aExcludeUrl.trim().equals("")){
                        if(!aryExcludeUrls.contains(aExcludeUrl)){
                            aryExcludeUrls.add(aExcludeUrl);
                        }
                    }
                }
            }
            // Try to store:
            if(!ReportGroupRecord.setExcludeUrls(aryExcludeUrls)){
                if(logging.getInstance().perrReady()){
                    logging.getInstance().perr(CURRENT_CLASS_NAME, me, "ERROR:unable to save exclude urls");
                }
            }
        }catch(Exception e){
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, me, e);
            }
        }
    }

    /**
     * This can rename the label for a classification
     *
     * @param hmForm - the new names for the labels
     */
    public void renameClassification(HashMap<Object, String> hmForm) {

        // Passing over:
        UserClassifications.getInstance().rename(hmForm);
    }

    /**
     * Only returns the name of all classifications.
     *
     * @return HashMap<String, String> with the classification name and its number.
     */
    public HashMap<String, String> getUserClassifications(){

        HashMap<String, String> hm = new HashMap<String, String>();
        Collection<UserClassifications.Classification> colClassifications =  UserClassifications.getInstance().classificationsGet().values();

        for(UserClassifications.Classification aClass : colClassifications){
            // Keyed by classification number as a string. The color getters below use the same
            // keys, so the three maps line up.
            hm.put("" + aClass.numberGet(), aClass.nameGet());
        }

        return hm;
    }

    /**
     * Only returns the background color of all classifications.
     *
     * @return HashMap<String, String> with the number of classifications and their associated background color.
     */
    public HashMap<String, String> getUserBackgroundColor(){

        HashMap<String, String> hm = new HashMap<String, String>();
        Collection<UserClassifications.Classification> colClassifications =  UserClassifications.getInstance().classificationsGet().values();

        for(UserClassifications.Classification aClass : colClassifications){
            hm.put("" + aClass.numberGet(), aClass.backgroundColorGet());
        }

        return hm;
    }

    /**
     * Only returns the foreground color of all classification.
     *
     * @return HashMap<String, String> with the number of classifications and their associated foreground color.
     */
    public HashMap<String, String> getUserForegroundColor(){

        HashMap<String, String> hm = new HashMap<String, String>();
        Collection<UserClassifications.Classification> colClassifications =  UserClassifications.getInstance().classificationsGet().values();

        for(UserClassifications.Classification aClass : colClassifications){
            hm.put("" + aClass.numberGet(), aClass.foregroundColorGet());
        }

        return hm;
    }



}
