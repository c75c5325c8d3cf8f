/*
 * Serves a single cloud's web-filtering settings to a caller as JSON strings. It covers the block
 * message, four policy stores (BLOCK, SSL, BLOCK_CONTENT and BLOCK_PROTOCOL), YouTube video lists
 * on block policies, search terms, safe search and protocol groups. The add and update paths parse
 * the incoming JSON into a policy object through PolicyJsonFactory, add the members of each listed
 * group as users, and fill in type-specific fields. They then hand the object to savePolicy, which
 * stores it, refreshes the account and pairing caches, notifies configuration and pushes policies
 * to secondary arrays. The BLOCK and SSL paths then reload policy entries. Most write paths report
 * failure as an "error" key in the returned JSON rather than by throwing.
 */
package wc.jetty.jal.cloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BlockRepository;
import unnamed.AccountService;
import unnamed.ServiceLocator;
import unnamed.DataRuntimeException;
import unnamed.GaiUser;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.PolicyContentRepository;
import unnamed.PolicyDataJson;
import unnamed.PolicyJsonFactory;
import unnamed.PolicyStore;
import unnamed.SettingsRequest;
import unnamed.ProtocolRepository;
import unnamed.SslPolicyStore;
import unnamed.SortedSetsException;
import unnamed.TermConflictFormatter;
import unnamed.StringUtils;
import unnamed.StringUtils;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ap.apProtocolData;
import wc.utils.array.array;
import wc.utils.list.UrlCustomizationManager;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataSSL;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.utilBase64;
import wc.utils.utilBlockedContentGroupInfo;

/**
 * Each instance is bound to the cloud identifier handed to the base class, and the ServiceLocator
 * calls below all pass getIdent(), so one instance only reads and writes that cloud's data.
 */
public class Filtering extends AbstractCloudBase
{

    public Filtering(String cloudIdent)
    {
        super(cloudIdent);
    }
    
    /**
     * Scans the BLOCK policies returned by filter(PolicyStore.Defaults.INSTANCE) and answers true
     * once any policyDataBlock reports coached categories. Entries of other types are ignored, and
     * an empty store gives false.
     */
    public boolean isCoachingEnabled(){
        boolean coaching_enabled = false;
        BlockRepository blockPolicy = (BlockRepository) ServiceLocator.getPolicyData(getIdent(),"BLOCK");
        Collection<? extends policyData> blockPolices = blockPolicy.filter(PolicyStore.Defaults.INSTANCE);
        for(policyData data : blockPolices){
            // Once the flag is true the OR below cannot change it, so the loop stops at the first
            // hit instead of visiting the rest.
            if(coaching_enabled){
                break;
            }
            if(data instanceof policyDataBlock){
                policyDataBlock policy = (policyDataBlock)data;
                coaching_enabled = coaching_enabled | policy.hasCoachedCategories();
            }
        }
        return coaching_enabled;
    }
    
    /**
     * True only when the stored message does not start with "http" and it either holds the "{6}"
     * placeholder or exactly six "%s" markers. For example, "Blocked %s %s %s %s %s %s" counts six
     * and passes, while five "%s" and no "{6}" gives false.
     */
    public boolean isCoachable(){
        boolean result = false;
        String rawMsg = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,"BLOCKWEBMESSAGE");
        if(!rawMsg.startsWith("http")){
            result = rawMsg.contains("{6}") || (StringUtils.countOccurrences("%s", rawMsg) == 6);
        }
        return result;
    }

    /**
     * Replies with {"message":..., "redirect":...}. When REDIRECTONBLOCK has no stored value, the
     * fallback handed to getDataBooleanOr is whether the message itself is an absolute URL.
     */
    public String getBlockMessage() throws JSONException
    {
        JSONObject blockMessageData = new JSONObject();
        String blockMessage = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,"BLOCKWEBMESSAGE");
        blockMessageData.put("message", blockMessage);
        blockMessageData.put("redirect", ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "REDIRECTONBLOCK", StringUtils.isAbsoluteUrl(blockMessage)));
        return blockMessageData.toString();
    }
   

    /**
     * Expects {"message": base64url text, "redirect": optional boolean}. A missing message or a
     * redirect request whose text is not an absolute URL returns an "error" reply and stores
     * nothing. Success is reported under the key "Success" with the string "1", unlike the
     * lowercase "success" used by the other writers here.
     */
    public String setBlockMessage(String json) throws JSONException
    {
        JSONObject result = new JSONObject();
        JSONObject inputJson = new JSONObject(json);
        if (!inputJson.has("message")) {
            result.put("error", "No Message");
            return result.toString();
        }

        // Decoding comes first so that the absolute-URL checks below run on the plain text, not on
        // the encoded form.
        String newBlockMessage = utilBase64.base64DecodeUrl(inputJson.getString("message"));

        boolean blocked;
        // With redirect true the text must be a URL. Without it, the flag simply follows whether
        // the text happens to be a URL, so a plain message yields false and a URL yields true.
        if (inputJson.has("redirect") && inputJson.getBoolean("redirect")) {
            if (StringUtils.isAbsoluteUrl(newBlockMessage)) {
                blocked = true;
            } else {
                result.put("error", "Not a real URL");
                return result.toString();
            }
        } else {
            blocked = StringUtils.isAbsoluteUrl(newBlockMessage);
        }
        ServiceLocator.setDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE", blocked);
        ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE", newBlockMessage);
        // The refresh and notify run only after both values are written, so the pairing service
        // picks up the new text and flag together.
        ServiceLocator.getPairingService(getIdent()).refreshPolicies(Optional.empty());
        ServiceLocator.notifyConfigured(getIdent());
        result.put("Success", "1");
        return result.toString();
    }

    /**
     * Resets through the customer settings' restoreDefaults, then runs the same refresh and notify
     * as setBlockMessage. The reply is always {"success":true}; any exception from those calls
     * propagates to the caller.
     */
    public String restoreDefaultBlockMessage() throws JSONException
    {
        ServiceLocator.getCustomerSettings(getIdent()).restoreDefaults();
        ServiceLocator.getPairingService(getIdent()).refreshPolicies(Optional.empty());
        ServiceLocator.notifyConfigured(getIdent());
        JSONObject json = new JSONObject();
        json.put("success", true);
        return json.toString();
    }

    public String getDefaultBlockMessage()
    {
        return ServiceLocator.getCustomerSettings(getIdent()).getDefaultMessage();
    }

    /**
     * Looks up the policy named exactly "Default" in the store for policyType and returns its
     * numeric identifier.
     */
    public int getDefaultPolicyId(String policyType ) {
        return ServiceLocator.getPolicyData(getIdent(), policyType).getByName("Default").identifierGet(); 
    }

    /**
     * Wraps the sample list from policyDataBlock in a JSON array; no per-cloud data is read.
     */
    public String getAllowableYouTubeVideoFormats() throws JSONException
    {
        return new JSONArray(policyDataBlock.getYoutubeVideoIdSamples()).toString();
    }
    
    /**
     * Lists the policies of one type as [{"name","id","editable","deletable"}], ordered by name
     * without regard to case. A null or unrecognised type gives "[]".
     */
    public String getAllPoliciesByType(String policyType) throws JSONException
    {
        // Because the comparator ignores case, the TreeSet treats "Sales" and "sales" as equal and
        // keeps only the first of the two it is given.
        TreeSet<policyData> sortedPolicies = new TreeSet<>(new Comparator<policyData>(){
            @Override
            public int compare(policyData o1, policyData o2)
            {
                return o1.uidGet().compareToIgnoreCase(o2.uidGet());
            }

        });

        // The null test is needed because a switch on a null String throws NullPointerException.
        if (null != policyType) switch (policyType) {
                case "BLOCK_CONTENT":
                    PolicyContentRepository repository = (PolicyContentRepository)ServiceLocator.getPolicyData(getIdent(), policyType);
                    sortedPolicies.addAll(repository.filter(PolicyStore.Defaults.INSTANCE));
                    break;
                case "BLOCK":
                    BlockRepository blockPolicy = (BlockRepository)ServiceLocator.getPolicyData(getIdent(), policyType);
                    sortedPolicies.addAll(blockPolicy.filter(PolicyStore.Defaults.INSTANCE));
                    break;
                case "SSL":
                    SslPolicyStore sslPolicy = (SslPolicyStore)ServiceLocator.getPolicyData(getIdent(), policyType);
                    sortedPolicies.addAll(sslPolicy.filter(PolicyStore.Defaults.INSTANCE));
                    break;
                case "BLOCK_PROTOCOL":
                    ProtocolRepository protocol = (ProtocolRepository)ServiceLocator.getPolicyData(getIdent(), policyType);
                    sortedPolicies.addAll(protocol.filter(PolicyStore.Defaults.INSTANCE));
                    break;
                default:
                    break;
            }
        
        JSONArray result = new JSONArray();
        int i = 0;
        for (policyData pd : sortedPolicies) {
            JSONObject json = new JSONObject();
            json.put("name", pd.uidGet());
            json.put("id", pd.identifierGet());
            // Only the policy named "Default" is marked read-only. This comparison is
            // case-sensitive, unlike the sort above.
            json.put("editable", ! pd.uidGet().equals("Default"));
            json.put("deletable", ! pd.uidGet().equals("Default"));
            result.put(i++, json);
        }
        return result.toString();
    }
        
    /**
     * Builds a parser for policyKey with the pretty_categories and uid_to_name options on and
     * fields excluded, then reads the JSON into a policy object. The BLOCK, BLOCK_CONTENT and
     * BLOCK_PROTOCOL writers use it; the SSL writer builds its own parser with fromDb set to
     * false.
     */
    private policyData createPolicyDataFromJSON(String policyKey,JSONObject data) throws JSONException{
        return
                PolicyJsonFactory.create(policyKey,getIdent())
                        .withOption("pretty_categories", Boolean.toString(true))
                        .withOption("uid_to_name", Boolean.toString(true))
                        .setIncludeFields(false)
                        .build()
                        .fromJson(data);
    }
    
    /**
     * Returns the builder before build() so that each caller can still add settings such as
     * setIncludeFields. Users are included and their names resolved for display.
     */
    private PolicyDataJson.Builder<policyData> createSerializationForDisplay(String policyKey){
        return
                PolicyJsonFactory.create(policyKey,getIdent())
                        .setIncludeUsers(true)
                        .setResolveUserNames(true)
                        .withOption("pretty_categories",Boolean.toString(true))
                        .withOption("uid_to_name",Boolean.toString(true));
    }
    
    /**
     * Adds or updates the policy according to isUpdate, then runs the refresh chain and the
     * secondary sync, and writes success and id into output. A DataRuntimeException skips every
     * refresh and is written as output's "error", which callers test afterwards. Other exceptions
     * propagate.
     */
    private void savePolicy(JSONObject output, policyData savePolicy,String policyKey, boolean isUpdate) throws JSONException{
        PolicyStore policyData = ServiceLocator.getPolicyData(getIdent(), policyKey);
        try {
            if (isUpdate) {
                policyData.update(savePolicy);
            } else {
                policyData.add(savePolicy);
            }
            // The account service is refreshed before the pairing caches, so the cache, override
            // and default refreshes run after the account refresh has completed.
            ServiceLocator.getAccountService(getIdent()).refresh();
            ServiceLocator.getPairingService(getIdent()).refreshPolicyCache(Optional.empty());
            ServiceLocator.getPairingService(getIdent()).refreshOverrides(Optional.empty());
            ServiceLocator.getPairingService(getIdent()).refreshDefaults(Optional.empty());
            ServiceLocator.notifyConfigured(getIdent());
            // We need to sync policies between primary and secondary arrays
            if (array.getInstance().hasSecondaries()) {
                SettingsRequest pt = new SettingsRequest();
                pt.transferPolicies(array.getInstance().arraysCommGet());
            }
            
            output.put("success", true);
            output.put("id",savePolicy.identifierGet());
        } catch (DataRuntimeException e) {
            output.put("error", e);
        }
    }
    
    /**
     * Removes each listed user whose parent node's uid appears in the policy's group list, so a
     * user already covered by a listed group is not shown again. Users whose parent cannot be
     * resolved are kept. The policy object passed in is edited directly.
     */
    private void reduceUsers(policyData policy) {

        AccountService cert = ServiceLocator.getAccountService(getIdent());
        GaiDirectInterfaceWrapper containerUtil = new GaiDirectInterfaceWrapper(cert);

        // Users are collected first and removed after the loop, because removing from usersGet
        // while iterating it would throw ConcurrentModificationException.
        List<String> skipUsers = new ArrayList<>();
        for (String user : policy.usersGet()) {
            GaiUser parent = containerUtil.getNodeByUid(containerUtil.getParentUidOfName(user));
            if (parent != null) {
                if (policy.groupsGet().contains(parent.getUid())) {
                    skipUsers.add(user);
                }
            }
        }
        policy.usersGet().removeAll(skipUsers);
    }


    /**
     * Removes a user that has a parent when the user node cannot be found, or when its uid_ident
     * field equals the parent's. This undoes, for display, the expansion done by
     * getGroupedUsersByField when saving. Unlike the other overload, it does not check the
     * policy's group list, and users without a parent are kept.
     */
    private void reduceUsers(policyData policy, String uid_ident) {
        AccountService cert = ServiceLocator.getAccountService(getIdent());
        GaiDirectInterfaceWrapper containerUtil = new GaiDirectInterfaceWrapper(cert);

        List<String> skipUsers = new ArrayList<>();
        for (String user : policy.usersGet()) {
            GaiUser parent = containerUtil.getNodeByUid(containerUtil.getParentUidOfName(user));
            if (parent != null) {
                GaiUser userObj = containerUtil.findNode(user);
                if (userObj != null) {
                    if (userObj.toFullGaiProperties().getField(uid_ident).equals(parent.toFullGaiProperties().getField(uid_ident))) {
                        skipUsers.add(user);
                    }

                } else {
                    skipUsers.add(user);
                }
            }
        }
        policy.usersGet().removeAll(skipUsers);
    }
    
    /**
     * Fetches the protocol policy, drops the users implied by their parent through protocolUid,
     * and serialises it without fields, adding "success":1.
     */
    public String getBlockProtocolsPolicyDataById(int id) throws JSONException
    {
        policyData policy = ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").get(id);
        reduceUsers(policy, "protocolUid");
        PolicyDataJson<policyData> policyDataJson =
                createSerializationForDisplay("BLOCK_PROTOCOL")
                        .setIncludeFields(false)
                        .build();
        return policyDataJson.toJson(policy).put("success", 1).toString(); 
    }
    
    /**
     * Resolves youtubeEntry to a video id with getYoutubeVideoId and adds it to a clone of the
     * BLOCK policy, then saves the clone as an update and reloads policy entries. The reply
     * carries "entry", and on success also "success" and "policyid". Not found, "Invalid entry",
     * "Already exists" and reload failure each come back as "error".
     */
    public String addBlockPolicyYoutubeVideoById(int policyId,String youtubeEntry) throws JSONException {
        JSONObject result = new JSONObject();
        policyDataBlock policy = (policyDataBlock) ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(policyId);
        if(policy == null) {
            result.put("error", "Policy ID(" + policyId + ") not found.");
            return result.toString();
        }
        // Edits go to the clone; the stored policy only changes through the savePolicy update
        // below.
        policyDataBlock update = policy.clone();
        
        String resolved = "";
        try {
            resolved = policyDataBlock.getYoutubeVideoId(youtubeEntry);
        } catch(IllegalArgumentException e){
            result.put("error", "Invalid entry");
            return result.toString();
        }

        // The resolved id is put in the reply before the duplicate check, so an "Already exists"
        // reply still shows which id collided.
        result.put("entry",resolved);
        if(update.youtubeVideosGet().contains(resolved)){
            result.put("error", "Already exists");
               return result.toString();
        }
        update.youtubeVideosAdd(resolved);
        savePolicy(result,(policyData)update,"BLOCK",true);
        if(!result.has("error")){
            // The reload runs only after a clean save. If it fails, the reply holds an error even
            // though the policy was already stored.
            if (!ServiceLocator.getPluginView(getIdent()).getPolicyReloader().reloadPolicyEntries()) {
                result.put("error", "Policy saved but unable to update youtube urls.");
            } else {
                result.put("success", true);
                result.put("policyid",update.identifierGet());
            }
        }
        return result.toString();
    }

    /**
     * Empties the video list on a clone and saves it, following the same save, reload and reply
     * steps as adding a video.
     */
    public String clearBlockPolicyYoutubeVideosById(int policyId) throws JSONException {
          JSONObject result = new JSONObject();
          policyDataBlock policy = (policyDataBlock) ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(policyId);
          if(policy == null) {
              result.put("error", "Policy ID(" + policyId + ") not found.");
              return result.toString();
          }
          policyDataBlock update = policy.clone();
          update.youtubeVideosGet().clear();
          savePolicy(result, update, "BLOCK", true);
          if(!result.has("error")){
            if (!ServiceLocator.getPluginView(getIdent()).getPolicyReloader().reloadPolicyEntries()) {                
                result.put("error", "Policy saved but unable to update youtube urls.");
            } else {
                result.put("success", true);
                result.put("policyid", update.identifierGet());
            }
        }
        return result.toString();
    }

    /**
     * Removes an exact stored id without passing it through getYoutubeVideoId, so the caller must
     * send the id as stored, not a URL. When remove returns false, the reply is "Unable to remove"
     * and nothing is saved. The "entry" key echoes the input in every reply after the lookup.
     */
    public String removeBlockPolicyYoutubeVideoById(int policyId,String youtubeVideoUid) throws JSONException {
        JSONObject response = new JSONObject();
        policyDataBlock policy = (policyDataBlock) ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(policyId);
        if(policy == null) {
            response.put("error", "Policy ID(" + policyId + ") not found.");
            return response.toString();
        }
        policyDataBlock update = policy.clone();
        response.put("entry",youtubeVideoUid);
        if(!update.youtubeVideosGet().remove(youtubeVideoUid)){
            response.put("error", "Unable to remove");
            return response.toString();
        }
        savePolicy(response, (policyData)update, "BLOCK", true);
        if(!response.has("error")) {
            if (!ServiceLocator.getPluginView(getIdent()).getPolicyReloader().reloadPolicyEntries()) {
                response.put("error", "Policy saved but unable to update youtube urls.");
            } else {
                response.put("success", true);
                response.put("policyid",update.identifierGet());
            }
        }
        return response.toString();
    }

    /**
     * Read-only: reports the policy's video ids together with whether the category tested below
     * has blocked info.
     */
    public String getBlockPolicyYoutubeVideosById(int policyId) throws JSONException {
        JSONObject response = new JSONObject();
        policyDataBlock policy = (policyDataBlock) ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(policyId);

        if(policy == null) {
            response.put("error", "Policy ID(" + policyId + ") not found.");
            return response.toString();
        }

        // 74 is the video streaming category
        response.put("videostreamingblocked", (policy.getCategoryBlockedInfo(74) != null));
        response.put("success", true);
        response.put("video_ids", policy.youtubeVideosGet());
        return response.toString();
    }


    /**
     * Drops the users implied by their parent through filterUid and serialises the BLOCK policy
     * with fields. It also adds "explicitblockorallow", which is true when "blockOrAllow" equals
     * PolicyAction.BLOCK's string. getString throws JSONException if the serialiser leaves that
     * key out.
     */
    public String getBlockPolicyDataById(int id) throws JSONException
    {
        policyData policy = ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(id);
        reduceUsers(policy, "filterUid");

        PolicyDataJson<policyData> policyDataJson =
                createSerializationForDisplay("BLOCK")
                .build();

        String blockOrAllow;
        JSONObject json = policyDataJson.toJson(policy).put("success", 1);
        blockOrAllow = json.getString("blockOrAllow");
        json.put("explicitblockorallow", wc.utils.policy.PolicyAction.BLOCK.toString().equals(blockOrAllow));
        return json.toString();
    }
    
    /**
     * SSL display uses the group-list overload of reduceUsers, not the field comparison used by
     * the other policy types.
     */
    public String getSslPolicyById(int id) throws JSONException
    {
        policyDataSSL policy = (policyDataSSL) ServiceLocator.getPolicyData(getIdent(), "SSL").get(id);
        reduceUsers(policy);
        PolicyDataJson<policyData> policyDataJson =
                createSerializationForDisplay("SSL")
                .build();
        return policyDataJson.toJson(policy).put("success", 1).toString(); 
    }
    
    /**
     * Adds two lists to the serialised BLOCK_CONTENT policy. "contentgroups" holds the catIndex of
     * each configured content group that matches the policy's field keys. "customblockedcontent"
     * holds the keys not covered by the checkbox list of any matching group.
     */
    public String getBlockContentPolicyDataById(int id) throws JSONException
    {
        policyData policy = ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").get(id);
        reduceUsers(policy, "contentUid");
        PolicyDataJson<policyData> policyDataJson =
                createSerializationForDisplay("BLOCK_CONTENT")
                        .build();

        JSONObject json = policyDataJson.toJson(policy).put("success", 1);

        List<String> valuesChecked = new ArrayList<>();
        JSONArray customContents = new JSONArray();
        if (policy != null) {
            // The keys are copied into a new set, so the matching calls below work on a snapshot
            // and never on the policy's live map.
            Set<String> valuesSelected = new HashSet<>(policy.fieldsGet().keySet());
            Iterator<utilBlockedContentGroupInfo> iter = cfsCfgMaster.contentXmlReader.groupIterator();
            while (iter.hasNext()) {
                utilBlockedContentGroupInfo group = iter.next();
                if (cfsCfgMaster.contentXmlReader.matches(valuesSelected, group)) {
                    // A matched group's checkbox string is comma-delimited, and each of its values
                    // counts as already shown by that group.
                    valuesChecked.addAll(Arrays.asList(group.getContentListForCheckbox().split(",")));
                }
            }
            for(String selected: valuesSelected) {
                if (selected.endsWith("/")) {
                    selected += "*";
                }
                if (!valuesChecked.contains(selected)) {
                    customContents.put(selected);
                }
            }
        }
        json.put("customblockedcontent", customContents);

        JSONArray contentGroups = new JSONArray();
        if (policy != null) {
            // The same matching test is run again over a fresh group iterator, this time to
            // collect the group indices instead of their values.
            Set<String> valuesSelected = new HashSet<>(policy.fieldsGet().keySet());
            Iterator<utilBlockedContentGroupInfo> groupIter = cfsCfgMaster.contentXmlReader.groupIterator();
            while (groupIter.hasNext()) {
                utilBlockedContentGroupInfo group = groupIter.next();
                if (cfsCfgMaster.contentXmlReader.matches(valuesSelected, group)) {
                    contentGroups.put(group.catIndexGet());
                }
            }
        }
        json.put("contentgroups", contentGroups);

        return json.toString();
    }
     
       
    /**
     * The add and update methods below come in pairs that differ only in isUpdate, which picks
     * PolicyStore.add or update inside savePolicy.
     */
    public String addBlockPolicy(String blockGroup) throws JSONException
    {
        return addOrUpdateBlockPolicy(blockGroup, false);
    }
    
    public String updateBlockPolicy(String blockGroup) throws JSONException{
        return addOrUpdateBlockPolicy(blockGroup,true);
    }
    
    public String addSslPolicy(String blockGroup) throws JSONException
    {
       return addOrUpdateSslPolicy(blockGroup, false);
    }
    
    public String updateSslPolicy(String sslGroup) throws JSONException{
        return addOrUpdateSslPolicy(sslGroup,true);
    }
    
    public String addBlockProtocolPolicy(String blockProtocol) throws JSONException
    {
        return addOrUpdateBlockProtocolPolicy(blockProtocol, false);
    }
    
    public String updateBlockProtocolPolicy(String blockProtocol) throws JSONException
    {
        return addOrUpdateBlockProtocolPolicy(blockProtocol, true);
    }

    public String addBlockContentPolicy(String content) throws JSONException
    {
        return addOrUpdateBlockContentPolicy(content, false);
    }

    public String updateBlockContentPolicy(String content) throws JSONException
    {
        return addOrUpdateBlockContentPolicy(content, true);
    }
    
    /**
     * Returns the members of a single layer of the group whose uid_ident field equals the group's
     * own value; inverted flips this to the members that differ. For example, with inverted false,
     * a group whose filterUid is "5" and members holding "5" and "7" yields only the "5" member.
     * All callers here pass false.
     */
    private Collection<GaiUser>getGroupedUsersByField(Long groupUid,String uid_ident,boolean inverted){
        Collection<GaiUser> result = new ArrayList<>();
        AccountService cert = ServiceLocator.getAccountService(getIdent());
        GaiUser group = new GaiDirectInterfaceWrapper(cert).getNodeByUid(groupUid);
        for(GaiUser user : cert.getDirectory().getSingleLayerUsers(groupUid)){
            if(inverted ^ group.toFullGaiProperties().getField(uid_ident).equals(user.toFullGaiProperties().getField(uid_ident))){
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Parses a BLOCK policy, adds group members as users, and then maps "categories",
     * "allowedurls" and "blockedurls" onto it. getJSONArray throws JSONException if any of those
     * arrays is missing. After a clean save it reloads policy entries and reports a reload failure
     * as an error.
     */
    private String addOrUpdateBlockPolicy(String blockGroup ,boolean isUpdate) throws JSONException
    {
        JSONObject json = new JSONObject(blockGroup);
        JSONObject result = new JSONObject();
        policyData savePolicy = createPolicyDataFromJSON("BLOCK",json);
        // Make sure we add all the users from a policygroup to provide consistency in policy count.
         for(Long pgroup : savePolicy.groupsGet()){
            for(GaiUser user : getGroupedUsersByField(pgroup, "filterUid",false)){
                savePolicy.userAdd(user.getEmailAddress());
            }
        }
        
        // The cast relies on the BLOCK parser producing a policyDataBlock, and it views the same
        // object, so the fields added below are saved with savePolicy.
        policyDataBlock policy = (policyDataBlock) savePolicy;

        // The "No Filter" timeframe filter id is obtained once, before the loop, on every save,
        // whether or not any category needs it.
        int filterIdOfNoFilter = ServiceLocator.getTimeframeFilters(getIdent())
                .createFilter(TimeframeFilter.Action.BLOCK, 33554430L, 33554430L, "No Filter");

        // remember the category filter ids
        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // For example, {"id":"12","filterid":""} maps category 12 to the no-filter id, while
            // {"id":"12","filterid":"3"} maps it to "3". A "coach" key set to true also adds the
            // id to the coached list.
            if (category.getString("filterid").isEmpty()) {
                policy.addField(category.getString("id"), Integer.toString(filterIdOfNoFilter));
            } else {
                policy.addField(category.getString("id"), category.getString("filterid"));
            }
            // add the category to the coached list
            if(category.has("coach") && category.getBoolean("coach")) {
                policy.coachAdd(category.getString("id"));
            }
        }

        // remember allowed urls
        policy.clearUrls();
        JSONArray allowed_urls = json.getJSONArray("allowedurls");
        for(int i = 0; i < allowed_urls.length(); ++i) {
            UrlCustomizationManager.CategoryData cat = new UrlCustomizationManager.CategoryData(allowed_urls.getString(i));
            // An entry that CategoryData rejects is skipped silently, without any error in the
            // reply; the same holds for blocked URLs.
            if(cat.isValid()) {

                policy.allowedUrlsAdd(cat.toString());
            }
        }

        // remember blocked urls
        JSONArray blocked_urls = json.getJSONArray("blockedurls");
        for(int i = 0; i < blocked_urls.length(); ++i) {
            UrlCustomizationManager.CategoryData cat = new UrlCustomizationManager.CategoryData(blocked_urls.getString(i));
            if(cat.isValid()) {
                policy.blockedUrlsAdd(cat.toString());
            }
        }
        
        savePolicy(result, savePolicy, "BLOCK",isUpdate);
        if(!result.has("error")){
            if(!ServiceLocator.getPluginView(getIdent()).getPolicyReloader().reloadPolicyEntries()){
                result.put("error","Policy saved but unable to add urls.");
            }
        }
        return result.toString();
    }
        
    /**
     * Parses an SSL policy with its own settings (fromDb false, uid_to_name on). It splits user
     * entries, adds group members through filterUid, and rebuilds the tunnelled URL list, then
     * saves and reloads policy entries.
     */
    private String addOrUpdateSslPolicy(String sslPolicy,boolean isUpdate) throws JSONException
    {
        JSONObject json = new JSONObject(sslPolicy);
        JSONObject result = new JSONObject();
        policyData savePolicy = PolicyJsonFactory.create("SSL",getIdent())
                .withOption("fromDb", "false")
                .withOption("uid_to_name", Boolean.TRUE.toString())
                .setIncludeFields(false)
                .build()
                .fromJson(json);
        List<String> userList = new ArrayList<>();
        // user entries may hold several names delimited by '|'
        for(String name: savePolicy.usersGet()){
            // For example, the entry "a@x|b@x" becomes the two users "a@x" and "b@x"; the pipe is
            // escaped because split takes a regular expression.
            userList.addAll(Arrays.asList(name.split("\\|")));
        }
        // The policy's own user list is emptied and refilled in place rather than replaced,
        // matching how the other methods here edit usersGet.
        savePolicy.usersGet().clear();
        savePolicy.usersGet().addAll(userList);
        
        // Make sure we add all the users from a policygroup to provide consistency in policy count.
        for(Long pgroup : savePolicy.groupsGet()){
            for(GaiUser user : getGroupedUsersByField(pgroup, "filterUid",false)){
                savePolicy.userAdd(user.getEmailAddress());
            }
        }
        
        policyDataSSL policy = (policyDataSSL) savePolicy;  
        policy.urlsGet().clear();
        JSONArray tunnelledUrls = json.getJSONArray("urls");
        for(int i = 0; i < tunnelledUrls.length(); ++i) {
            // Each URL arrives base64url-encoded and is decoded before validation. Invalid entries
            // and entries that isDefaultTunnelledUrl recognises are left out, so only additions
            // beyond the defaults are stored.
            UrlCustomizationManager.CategoryData cat = new UrlCustomizationManager.CategoryData(utilBase64.base64DecodeUrl(tunnelledUrls.getString(i)));
            if(cat.isValid() && !policyDataSSL.isDefaultTunnelledUrl(cat.toString()))
            {
                policy.urlsAdd(cat.toString());
            }
        }
        savePolicy(result,savePolicy,"SSL",isUpdate);
        if(!result.has("error")){
            if(!ServiceLocator.getPluginView(getIdent()).getPolicyReloader().reloadPolicyEntries()){
                result.put("error","Policy saved but unable to add urls.");
            }
        }
        return result.toString();
    }
        
    /**
     * Parses a BLOCK_CONTENT policy and adds group members through contentUid. It then adds every
     * value of each chosen content group and each custom entry, passing all of them through
     * sanitizeAndAddContentType. This path saves without reloading policy entries.
     */
    private String addOrUpdateBlockContentPolicy(String blockContent,boolean isUpdate) throws JSONException
    {
        JSONObject json = new JSONObject(blockContent);
        JSONObject result = new JSONObject();     
        policyData savePolicy = createPolicyDataFromJSON("BLOCK_CONTENT",json);
        policyDataBlockContent policy = (policyDataBlockContent) savePolicy;
        // Make sure we add all the users from a policygroup to provide consistency in policy count.
        for(Long pgroup : savePolicy.groupsGet()){
            for(GaiUser user : getGroupedUsersByField(pgroup, "contentUid",false)){
                savePolicy.userAdd(user.getEmailAddress());
            }
        }

        JSONArray contentGroups = json.getJSONArray("contentgroups");
        for (int j = 0; j < contentGroups.length(); j++) {
            // Each entry is a group catIndex. An index that matches no configured group adds
            // nothing, and the break stops at the first group with that index.
            int gidx = contentGroups.getInt(j);
            for (Iterator<utilBlockedContentGroupInfo> iter = cfsCfgMaster.contentXmlReader.groupIterator(); iter.hasNext(); ) {
                utilBlockedContentGroupInfo group = iter.next();
                if (group.catIndexGet() != gidx) {
                    continue;
                }
                // blocked content string are comma delimited list of individual values.
                String[] split = group.getContentListForCheckbox().split(",");
                for (String item : split) {
                    sanitizeAndAddContentType(item,policy);
                }
                break;
            }
        }
        /*
        Each string is a MIME type, a partial MIME type such as image/*
        or a file extension.
        */
        JSONArray customBlockedContent = json.getJSONArray("customblockedcontent");
        for (int k = 0; k < customBlockedContent.length(); k++) {
            sanitizeAndAddContentType(customBlockedContent.getString(k),policy);
        }
        
        savePolicy(result,savePolicy,"BLOCK_CONTENT",isUpdate);
        return result.toString();
    }
    
    /**
     * Only the group-member expansion is done here; every other field comes from the parsed JSON
     * as is.
     */
    private String addOrUpdateBlockProtocolPolicy(String blockGroup ,boolean isUpdate) throws JSONException
    {
        JSONObject json = new JSONObject(blockGroup);
        JSONObject result = new JSONObject();
        policyData savePolicy = createPolicyDataFromJSON("BLOCK_PROTOCOL", json);
        policyDataBlockProtocol policy = (policyDataBlockProtocol) savePolicy;
        // Make sure we add all the users from a policygroup to provide consistency in policy count.
        for (Long pgroup : savePolicy.groupsGet()) {
            for (GaiUser user : getGroupedUsersByField(pgroup, "filterUid", false)) {
                savePolicy.userAdd(user.getEmailAddress());
            }
        }

        savePolicy(result,savePolicy,"BLOCK_PROTOCOL",isUpdate);
        return result.toString();
    }
        
    /**
     * Removes the policy with the given id and refreshes the account service. The finally block
     * makes notifyConfigured run whether the removal succeeds or fails. Unlike savePolicy, no
     * pairing caches are refreshed and no secondary sync is started.
     */
    public String removePolicy(String type, int policyId) throws JSONException
    {
        JSONObject result = new JSONObject();
        PolicyStore policyData =  ServiceLocator.getPolicyData(getIdent(), type);
        policyData policyToDelete = policyData.get(policyId);
                
        AccountService cert = ServiceLocator.getAccountService(getIdent());
        try {
            policyData.remove(policyToDelete);
            cert.refresh();
            result.put("success", true);
        } catch (DataRuntimeException e) {
            result.put("error", e);
        } finally {
            ServiceLocator.notifyConfigured(getIdent());
        }
        return result.toString();
    }

    /**
     * Returns the domain store as JSON; a JSONException becomes an error object whose text is
     * escaped with JSONObject.quote.
     */
    public String getBlockSearchTerms()
    {
        try {
            return ServiceLocator.getDomains(getIdent()).toJson().toString();
        } catch (JSONException e) {
            return "{ \"error\" : " + JSONObject.quote("Exception: " + e) + " } ";
        }
    }

    /**
     * Hands the terms to export and echoes back the string it returns. A SortedSetsException reply
     * lists the conflicting sets under "exists", and any other exception becomes "error". The
     * replies are built by string concatenation, with JSONObject.quote escaping the values;
     * "count" is always "0".
     */
    public String addBlockSearchTerm(HashSet<String> terms) throws JSONException {
        try {
            String term = ServiceLocator.getDomains(getIdent()).export(terms);
            ServiceLocator.getPairingService(getIdent()).refreshSearchTerms(Optional.empty());
            ServiceLocator.notifyConfigured(getIdent());
            return "{ \"count\" : \"0\", \"term\" : " + JSONObject.quote(term) + " } ";
        }
        catch (SortedSetsException conflict){
            return "{ \"exists\" : " + TermConflictFormatter.toJsonArrays(conflict.getSets()) + " }";
        }
        catch (Exception e) {
            return "{ \"error\" : " + JSONObject.quote(String.valueOf(e)) + " } ";
        }
    }

    /**
     * Passes the given set to setAll, then refreshes the pairing service's search terms and
     * notifies, in the same order as adding terms.
     */
    public String removeSearchTerm(HashSet<String> terms) {
        try {
            ServiceLocator.getDomains(getIdent()).setAll(terms);
            ServiceLocator.getPairingService(getIdent()).refreshSearchTerms(Optional.empty());
            ServiceLocator.notifyConfigured(getIdent());
            return "{\"success\":true, \"count\" : \"0\" } ";
        } catch (Exception e) {
            return "{ \"error\" : " + JSONObject.quote(String.valueOf(e)) + " } ";
        }
    }

    /**
     * Empties the domain store, then refreshes and notifies like the other search-term writers.
     */
    public String removeAllSearchTerms() {
        try {
            ServiceLocator.getDomains(getIdent()).clear();
            ServiceLocator.getPairingService(getIdent()).refreshSearchTerms(Optional.empty());
            ServiceLocator.notifyConfigured(getIdent());
            return "{\"success\":true, \"count\" : \"0\" } ";
        } catch (Exception e) {
            return "{ \"error\" : " + JSONObject.quote(String.valueOf(e)) + " } ";
        }
    }
    
    private void sanitizeAndAddContentType(String item,policyDataBlockContent policy){
        if (item.toLowerCase().contains("anonymous") || item.toLowerCase().contains("anonymizer")) {
            policy.anonymizerExceptionsAdd(Boolean.toString(true));
        } else if( item.endsWith("/*") ){
            policy.setBlockedContent(item.substring(0, item.length() - 1));
        } else if(!(item.indexOf("/") > 0)) {
            if(!item.startsWith(".")){
                policy.setBlockedContent("." + item);
            } else {
                policy.setBlockedContent(item);
            }
        } else {
            policy.setBlockedContent(item);
        }
    }

    public boolean isBlockSearchTermsEnabled() {
        return  ServiceLocator.getDataBoolean(getIdent(),ServiceLocator.DataScope.CUSTOMER_DATA,"BLOCKTERMSENABLED");
    }

    /**
     * Writes the flag and notifies. Unlike setSafeSearch, it does not refresh the pairing
     * service's search terms, and the JSONException handled here can only come from the put.
     */
    public String setBlockSearchTermsEnabled(Boolean enabled) {
        try {
            ServiceLocator.setDataBoolean(getIdent(),ServiceLocator.DataScope.CUSTOMER_DATA,"BLOCKTERMSENABLED",enabled);
            JSONObject json = new JSONObject();
                ServiceLocator.notifyConfigured(getIdent());
                json.put("success", "Search terms enabled/disabled successfully");
                return json.toString();
        } catch (JSONException e) {
            return "{ \"error\" : " + JSONObject.quote(String.valueOf(e)) + " } ";
        }
    }

    // Safe Search Interface
    public boolean isSafeSearchEnabled()
    {
        return ServiceLocator.getDataBoolean(getIdent(),ServiceLocator.DataScope.CUSTOMER_DATA,"SAFESEARCHENABLED");
    }

    /**
     * Safe search shares the search-term refresh, so the pairing service's search terms are
     * refreshed after the flag is written.
     */
    public void setSafeSearch(Boolean safeSearchEnabled)
    {
        ServiceLocator.setDataBoolean(getIdent(),ServiceLocator.DataScope.CUSTOMER_DATA,"SAFESEARCHENABLED",safeSearchEnabled);
        ServiceLocator.getPairingService(getIdent()).refreshSearchTerms(Optional.empty());
        ServiceLocator.notifyConfigured(getIdent());
    }        
    
    /**
     * Groups the filterable protocols by section as [{"groupname",
     * "protocols":[{"uid","label"}]}]. The groups come from a HashMap, so their order is not
     * fixed, while the protocols within a group keep the repository's order. A section with no
     * filterable protocol does not appear.
     */
    public String getProtocolGroups() throws JSONException{
        List<apProtocolData> protocols = ((ProtocolRepository)ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL")).getProtocols();
        JSONArray data = new JSONArray();
        // Group by section
        Map<String,List<apProtocolData>> sortedProtocols = new HashMap<>();
        for(apProtocolData proto: protocols){
            // Protocols that are not filterable are skipped before grouping, so they never create
            // a section.
            if(!proto.filterableGet()) continue;
            List<apProtocolData> p= sortedProtocols.get(proto.sectionGet());
            if(p == null){
                p = new ArrayList<>();
                sortedProtocols.put(proto.sectionGet(), p);
            }
            p.add(proto);
        }
        for (Map.Entry<String, List<apProtocolData>> entry : sortedProtocols.entrySet()) {
            JSONObject group = new JSONObject();
            group.put("groupname", entry.getKey());
            JSONArray groupProtocols = new JSONArray();

            for (apProtocolData proto : entry.getValue()) {
                JSONObject item = new JSONObject();
                item.put("uid", proto.uidGet());
                item.put("label", proto.nameGet());
                groupProtocols.put(item);
            }
            group.put("protocols", groupProtocols);
            data.put(group);
        }
        return data.toString();
    }

}
