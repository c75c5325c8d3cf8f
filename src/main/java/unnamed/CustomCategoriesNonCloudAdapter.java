/*
 * Implements the URL category store on top of a UrlCustomizationManager loaded from
 * customUrlEntries.xml in the product database path, and most methods forward to that manager.
 * Adding, renaming or removing a category afterwards refreshes the shared list interface. Removing
 * a category also strips its id from every BLOCK policy and saves the policies. writeData merges
 * the URL lists of all BLOCK policies with the in-memory lists registered through createPolicy
 * into one id-to-entries mapping and hands it to UrlCustomizationWriter.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wc.utils.list.UrlCustomizationManager;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.utilProductPaths;

public class CustomCategoriesNonCloudAdapter implements UrlCategoryStore {
    private static final String logTag = "CustomCategoriesNonCloudAdapter";
    
    /**
     * Loaded once in the constructor; all category and application data below is read from and
     * written to this manager.
     */
    private UrlCustomizationManager urlManager = new UrlCustomizationManager(utilProductPaths.createDbPath("customUrlEntries.xml"));
    
    /**
     * Extra URL lists keyed by the ids that createPolicy hands out. They live only in this object
     * and are added to the mapping on each writeData call.
     */
    private HashMap<Integer, Set<String>> pendingCategoryLists = new HashMap<>();
    
    public CustomCategoriesNonCloudAdapter() {
        urlManager.load();
    }
    
    @Override
    public void addCategoryUrl(int id, String entry, int values) {
        urlManager.addCategoryUrl(id, entry, values);
    }
    
    @Override
    public boolean setCategoryClassification(int id, int other) {
        return urlManager.setCategoryClassification(id, other);
    }
    
    /**
     * The list refresh runs after the rename whether or not the manager reports success, and the
     * manager's result is returned unchanged.
     */
    @Override
    public boolean renameCategory(int id, String url) {
        boolean added = urlManager.setCategoryName(id, url);
        refreshLists();
        return added;
    }
    
    @Override
    public void removeEntries(int id) {
        urlManager.removeCategoryUrls(id);
    }
    
    /**
     * The category is dropped from the manager first. Its id, as a decimal string key, is then
     * removed from the fields of each BLOCK policy. The policies are saved to disk once after the
     * loop, and the lists are refreshed last.
     */
    @Override
    public boolean removeCategory(int id) {
        boolean removed = urlManager.removeCategory(id);

        // Clean up existing policies
        for (Iterator<policyData> p = PolicyManager.getInstance().getPolicies("BLOCK"); p.hasNext();) {
            policyData policy = p.next();
            policy.fieldsGet().remove(Integer.toString(id));
        }
        PolicyManager.getInstance().saveToDisk();

        refreshLists();
        return removed;
    }
    
    @Override
    public String getCategoryName(int id, String name) {
        return urlManager.getCategoryName(id, name);
    }
    
    @Override
    public int getCategoryClassification(int ids, int index) {
        return urlManager.getCategoryClassification(ids, index);
    }
    
    @Override
    public Collection<String> getCategoryUrls(int id) {
        return urlManager.getCategoryUrls(id);
    }
    
    @Override
    public boolean writeTo(Writer c) {
        return urlManager.writeCategoryMappings(c);
    }
    
    @Override
    public boolean writeCategories(Writer c) {
        return urlManager.writeCategoriesDefinition(c);
    }
    
    @Override
    public boolean writeApplications(Writer c) {
        return urlManager.writeApplicationsDefinition(c);
    }
    
    /**
     * Builds a multimap from category id to entries. For each BLOCK policy the resolver gives an
     * allowed id and a blocked id; the policy's allowed URLs and YouTube video URLs go under the
     * allowed id, and its blocked URLs go under the blocked id.
     */
    @Override
    public boolean writeData(Writer w) {
        Multimap<Integer, UrlCustomizationManager.CategoryData> policyLists = HashMultimap.create();

        Iterator<policyData> pIter = PolicyManager.getInstance().getPolicies("BLOCK");
        // The resolver for the fourSerial address is reset before any policy is resolved in this
        // pass.
        PolicyRule policyRule = ServiceLocator.getFilterIdResolver(DeviceAddress.fourSerial);
        
        policyRule.reset();
        while (pIter.hasNext()) {
            // Every policy returned for BLOCK must be a policyDataBlock; anything else makes this
            // cast throw ClassCastException.
            policyDataBlock block = (policyDataBlock) pIter.next();
            PolicyRule.FilterIds ruleSet = policyRule.resolveAllowed(block);
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logTag, "createPoliciesListMapping", "Assigning policy (" + block.uidGet() + "): " + ruleSet.toString());
            }
            for (String s : block.allowedUrlsGet()) {
                policyLists.put(ruleSet.getAllowedId(), new UrlCustomizationManager.CategoryData(s));
            }
            for (String s : block.blockedUrlsGet()) {
                policyLists.put(ruleSet.getBlockedId(), new UrlCustomizationManager.CategoryData(s));
            }
            for (String s : block.youtubeVideosUrlsGet()) {
                policyLists.put(ruleSet.getAllowedId(), new UrlCustomizationManager.CategoryData(s));
            }
        }

        // Add the registered extra category lists into the mapping
        for (Map.Entry<Integer, Set<String>> external : pendingCategoryLists.entrySet()) {
            // Lists registered through createPolicy are added after all policy lists, each under
            // its own id.
            Integer id = external.getKey();
            for (String s : external.getValue()) {
                policyLists.put(id, new UrlCustomizationManager.CategoryData(s));
            }
        }

        return UrlCustomizationWriter.writeCategoriesMappingTo(w, policyLists.asMap());
    }
    
    @Override
    public int getCategoryUrlCount(int id) {
        return urlManager.getCategoryUrlCount(id);
    }
    
    @Override
    public int addCategory(String name) {
        int id = urlManager.addCategory(name);
        refreshLists();
        return id;
    }
    
    @Override
    public int addCategoryAt(int id, String url) {
        int idx = urlManager.addCategoryAt(id, url);
        refreshLists();
        return idx;
    }
    
    @Deprecated
    private void refreshLists() {
        listhackInterface.getInstance().refresh();
    }
    
    /**
     * Does nothing for this store.
     */
    @Override
    public void initCustomCategories(int id) {
    }
    
    @Override
    public boolean isCategoryVisit(boolean enabled, int id) {
        return urlManager.isCategoryVisit(enabled, id);
    }
    
    @Override
    public void clearAll() {
        urlManager.clearAll();
    }
    
    @Override
    public Collection<UrlCustomizationManager.CategoryInfo> getCategoryInfos() {
        return urlManager.getCategories();
    }
    
    @Override
    public int addApplication(String name, int newId) {
        return urlManager.addApplication(name, newId);
    }
    
    @Override
    public void initCustomApplications(int id) {
    }
    
    @Override
    public boolean setApplication(int id, String url, int type) {
        return urlManager.setApplication(id, url, type);
    }
    
    @Override
    public boolean deleteApplication(int id) {
        return urlManager.removeApplication(id);
    }
    
    @Override
    public Collection<UrlCustomizationManager.ApplicationInfo> getApplications() {
        return urlManager.getApplications();
    }
    
    @Override
    public Collection<String> getApplicationUrls(int id) {
        return urlManager.getApplicationUrls(id);
    }
    
    @Override
    public Collection<UrlCustomizationManager.CategoryData> getCategoryEntries() {
        return urlManager.getCategoryEntries();
    }
    
    /**
     * Picks the first free id, counting down from 65535 minus the number of registered lists.
     * Example: with no lists the id is 65535; with only 65534 registered, the start is 65535 - 1 =
     * 65534, which is taken, so 65533 is returned. The given set is stored by reference, not
     * copied.
     */
    @Override
    public int createPolicy(Set<String> urls) {
        // Create new category id for mapping
        int updatedId = 65535 - pendingCategoryLists.size();
        while (pendingCategoryLists.containsKey(updatedId)) {
            updatedId--;
        }
        pendingCategoryLists.put(updatedId, urls);
        return updatedId;
    }
    
    /**
     * Removing an unknown id does nothing, and a freed id can be handed out again by a later
     * createPolicy.
     */
    @Override
    public void deletePolicy(int id) {
        pendingCategoryLists.remove(id);
    }
    
    @Override
    public void addEntries(int id, Collection<String> urls) {
        urlManager.addCategoryUrls(id, urls);
    }
    
    @Override
    public void setCategoryUrls(int id, Collection<String> urls) {
        urlManager.setCategoryUrls(id, urls);
    }
    
    @Override
    public void setApplicationUrls(int id, Collection<String> urls) {
        urlManager.setApplicationUrls(id, urls);
    }
    
}
