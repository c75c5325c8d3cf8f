/*
 * Serves a web console with JSON text for browsing, creating, editing, moving and deleting the
 * groups and IDs of one customer's directory, and for web-access password setup, login and
 * AUP-only sign-in. Nearly every method fetches the AccountService for getIdent() from
 * ServiceLocator and wraps it in a GaiDirectInterfaceWrapper for lookups. Changing methods build a
 * Provider from the account service, call provide(), then always run syncArrayAndHybrid so caches,
 * configuration listeners and secondaries catch up. The session username set at construction
 * limits listings and suggestions to that login's allowed groups; admins get null allow data,
 * which callers treat as unrestricted. Policy identifiers from the UI are turned into policy uids
 * on the way in and back into identifiers on the way out.
 */
package wc.jetty.jal.cloud;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.SettingsRequest;
import unnamed.CfsData;
import unnamed.GaiUser;
import unnamed.GaiDirectory;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.GaiFields;
import unnamed.GaiRecord;
import unnamed.GroupTree;
import unnamed.AppLogger;
import unnamed.PolicyManager;
import unnamed.PathResolver;
import unnamed.IntParser;
import unnamed.ServerConnectEvent;
import unnamed.EmailType;
import unnamed.DeviceAddress;
import unnamed.GroupAccessList;
import unnamed.LoginAccount;
import unnamed.ErrorReportSerializer;
import unnamed.AccountService;
import unnamed.Provider;
import unnamed.GaiOperationResult;
import unnamed.IdEntryValidator;
import unnamed.AupAuthenticator;
import unnamed.ProxyRule;

import wc.browser.accounts.browserAllowedGaiData;
import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.gai.gaiFieldData;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * getIdent() from AbstractCloudBase is passed wherever a device address is needed, so one instance
 * always works on a single customer's directory, policies and flags.
 */
public class GroupsAndIds extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "GroupsAndIds";
    
    /**
     * Default login for getUserListing(Long), getGroupListing and getUserSuggestions2. It is null
     * after the one-argument constructor, and allowGaiDataGet then throws; the two listing methods
     * catch that, log it and return an empty JSON array.
     */
    private String sessionUsername;
    
    /**
     * Leaves the session user null, so use this only for methods that take a login explicitly or
     * never consult it.
     */
    public GroupsAndIds(String ident) {
        this(ident, null);
    }
    
    public GroupsAndIds(String ident, String sessionUser) {
        super(ident);
        sessionUsername = sessionUser;
    }

    /**
     * Exact, case-sensitive key match; any unknown key returns null, and a null key throws because
     * key.equals is called on it. The policy keys return PolicyManager's sorted policy names for
     * the matching policy type. "maxGAILength" returns the boxed Integer 128. Nothing is cached:
     * every call asks GaiDirectory or PolicyManager again.
     */
    public final static Object cfgGet(final String key) {
        Object def = null;
        if (key.equals("topNodeUid")) {
            def = (Object)GaiDirectory.getRootGroupUid();
        } else if (key.equals("ungroupedIdsUid")) {
            def = (Object)GaiDirectory.getDefaultParentUid();
        } else if (key.equals("vipUid")) {
            def = (Object)GaiDirectory.getVipUid();
        } else if (key.equals("blockProtocolPolicies")) {
            def = (Object)PolicyManager.getInstance().getSortedPolicyNames("BLOCK_PROTOCOL");
        } else if (key.equals("blockCategoriesPolicies")) {
            def = (Object)PolicyManager.getInstance().getSortedPolicyNames("BLOCK");
        } else if (key.equals("blockContentPolicies")) {
            def = (Object)PolicyManager.getInstance().getSortedPolicyNames("BLOCK_CONTENT");
        } else if (key.equals("displayCategoriesPolicies")) {
            def = (Object)PolicyManager.getInstance().getSortedPolicyNames("DISPLAY_CATEGORIES");
        } else if (key.equals("maxIdsPolicies")) {
            def = (Object)PolicyManager.getInstance().getSortedPolicyNames("MAX_IDS");
        } else if (key.equals("maxGAILength")) {
            def = (Object)128;
        }
        return def;
    }
    
    /**
     * Applies the session user's group restrictions to the listing.
     */
    public final String getUserListing(Long gid) throws JSONException {
        return getUserListing(gid, sessionUsername);
    }
    
    /**
     * loginid must name an existing account, because its login id and admin flag are read straight
     * away. If the category store has no access list, or the list allows all groups, the full
     * listing is returned. Otherwise the allowed group ids are copied into a
     * browserAllowedGaiData, which decides whether the members are included.
     */
    public final String getUserListing(Long gid, String loginid) throws JSONException {
        LoginAccount login = ServiceLocator.getAccountStore().findByUsername(loginid);
        GroupAccessList access = ServiceLocator.getCategoryStore(getIdent()).get(login.getLoginId(), login.isAdmin());

        if(access == null) {
            return getUserListing(gid, true, null);
        }

        if(access.isAllGroupsAllowed()) {
            return getUserListing(gid, true, null);
        } else {
            return getUserListing(gid, false, getAllowedGaiForCustomerLogin(access));
        }
    }
    
    /**
     * The group's own fields are always written. The "ids" array of its direct members is added
     * only when isAllowed is true or allowData permits gid. allowData is read only when isAllowed
     * is false, so null is acceptable with true. Any Throwable is logged and replaces "success"
     * with "error", but fields already put stay in the reply. Example: a group outside the allowed
     * set still yields block ids, email, savedirectory, id and success 1, with no "ids" key.
     */
    public final String getUserListing(Long gid, boolean isAllowed, browserAllowedGaiData allowData) throws JSONException {
        final String msg_location = "getUserListing";
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        try {
            final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
            final GaiUser cgpg = dao.getNodeByUid(gid);
            // The node stores policy uids. getByName finds each policy by that uid and
            // identifierGet returns the identifier the UI later sends back as block_id,
            // block_content_id and block_protocol_id. add and modify map those identifiers back to
            // uids.
            json.put("block_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK").getByName(cgpg.getFilterUid()).identifierGet());
            json.put("block_content_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").getByName(cgpg.getContentUid()).identifierGet());
            json.put("block_protocol_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").getByName(cgpg.getProtocolUid()).identifierGet());
            json.put("email", cgpg.getEmailAddress());
            json.put("savedirectory", cgpg.getSaveDirectory());
            json.put("id", cgpg.getDatabaseId());

            if (isAllowed || allowData.isGroupAllowed(gid)) {
                // Only the members the directory returns for gid at this single level are listed.
                // Members of nested groups are not.
                final List<GaiUser> users = cloud.getDirectory().getSingleLayerUsers(gid);
                final JSONArray jal = new JSONArray();

                // Each member gets the same policy identifier lookups as the group, so every
                // member costs three policy table lookups.
                for (final GaiUser id : users) {
                    final JSONObject id_json = new JSONObject();
                    id_json.put("name", id.getName());
                    id_json.put("fullname", id.getFullname());
                    id_json.put("id", id.getDatabaseId());
                    id_json.put("block_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK").getByName(id.getFilterUid()).identifierGet());
                    id_json.put("block_content_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").getByName(id.getContentUid()).identifierGet());
                    id_json.put("block_protocol_id", ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").getByName(id.getProtocolUid()).identifierGet());
                    id_json.put("email", id.getEmailAddress());
                    id_json.put("savedirectory", id.getSaveDirectory());
                    jal.put(id_json);
                }
                json.put("ids", jal);
            }
            json.put("success", 1);
        } catch (final Throwable t) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, "ERROR: Looking up Ids. " + t);
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, msg_location, t);
            json.put("error", "Unable to get group listing");
        }
        return json.toString();
    }
    
    /**
     * Group ids are added as strings in list order. An empty access list gives an object with no
     * groups added.
     */
    public static browserAllowedGaiData getAllowedGaiForCustomerLogin(GroupAccessList groupAccessList) {
        final browserAllowedGaiData allowData = new browserAllowedGaiData();
        for (Long allowedGaiUid : groupAccessList.getGroupIds()) {
            allowData.addGroup(allowedGaiUid.toString());
        }
        return allowData;
    }

    /**
     * Returns a JSON array with one object per group reachable from the "Enterprise" node. Admin
     * sessions (null allow data) see every group. On any Throwable, including a missing session
     * user, the error is logged and whatever was gathered so far is returned, possibly an empty
     * array.
     */
    public final String getGroupListing() {
        final String msg_location = "getGroupListing";
        final JSONArray jal = new JSONArray();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        try {
            GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
            // convenience for determining if data is allowed.
            browserAllowedGaiData allowData = allowGaiDataGet(sessionUsername, getIdent());

            // The trace shows the session user and the allow data, or nothing after the comma when
            // the data is null.
            if (AppLogger.getInstance().isEnabled()) AppLogger.getInstance().trace(
                    CURRENT_CLASS_NAME, msg_location,
                    String.format("User: \"%s\", %s", sessionUsername,
                            (allowData != null ? allowData.toString() : "")));

            // The listing is rooted at the node named "Enterprise", found by name rather than by a
            // fixed uid.
            long tree_top = dao.getUidByName("Enterprise");

            // The first argument is true exactly when allowData is null, which marks the admin,
            // unrestricted case. The returned map pairs each group with its indentation text. The
            // output array follows the map's iteration order.
            Map<GaiUser, String> mapName2Uid = dao.buildGroupListbox(allowData == null, allowData, tree_top, "", false);

            for (final Map.Entry<GaiUser, String> entry : mapName2Uid.entrySet()) {
                JSONObject json = new JSONObject();
                final GaiUser gai = entry.getKey();
                json.put("uid", gai.getUid());
                json.put("name", gai.getName());
                // The indentation text from buildGroupListbox is passed through unchanged, so the
                // UI can indent nested groups.
                json.put("spacing", entry.getValue());
                // Each group costs one directory count call on top of its three policy lookups.
                json.put("idcount", dao.getUserCount(gai.getUid()));
                json.put("contentId", ServiceLocator.getPolicyData(getIdent(), "BLOCK").getByName(gai.getFilterUid()).identifierGet());
                json.put("filterId", ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").getByName(gai.getContentUid()).identifierGet());
                json.put("protocolId", ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").getByName(gai.getProtocolUid()).identifierGet());
                json.put("email", gai.getEmailAddress());
                json.put("savedir", gai.getSaveDirectory());
                jal.put(json);
            }
        } catch (final Throwable t) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, "ERROR: Looking up groups. " + t);
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, msg_location, t);
        }
        return jal.toString();
    }

    /**
     * Three cases throw IllegalArgumentException, each message giving the name and the device
     * serial number: a null userName, an unknown account, or a login with no group metadata. Admin
     * logins return null, which callers read as access to every group. Other logins get the groups
     * from their metadata. Unlike getUserListing, missing metadata is an error here rather than
     * full access.
     */
    public static browserAllowedGaiData allowGaiDataGet(final String userName,
            final DeviceAddress ident) {
        GroupAccessList gaiMetaData;
        LoginAccount login;
        browserAllowedGaiData allowData = null;

        if (userName == null) {
            throw new IllegalArgumentException("No logon account passed in " + userName
                    + ", " + ident.getSerialNumber());
        }

        login = ServiceLocator.getAccountStore().findByUsername(userName);

        if (login == null) {
            throw new IllegalArgumentException("Invalid logon account " + userName
                    + ", " + ident.getSerialNumber());
        }

        gaiMetaData = ServiceLocator.getCategoryStore(ident).get(login.getLoginId(), login.isAdmin());

        if (gaiMetaData == null) {
            throw new IllegalArgumentException("No meta data for logon account " + userName
                    + ", " + ident.getSerialNumber());
        }

        if (!login.isAdmin()) {
            allowData = getAllowedGaiForCustomerLogin(gaiMetaData);
        }

        return allowData;
    }

    /**
     * Runs after every provide() call, whether it succeeded or not. Both pairing caches are
     * emptied before notifyConfigured, so anything that reacts to the notification cannot read
     * stale cached data. Policies are pushed through a new SettingsRequest only when the array has
     * secondaries.
     */
    private void syncArrayAndHybrid() {
        // Clear the cache now that we have made some changes
        ServiceLocator.getPairingService(getIdent()).setPrimaryCache(Optional.empty());
        ServiceLocator.getPairingService(getIdent()).setSecondaryCache(Optional.empty());

        ServiceLocator.notifyConfigured(getIdent());
        
        if(array.getInstance().hasSecondaries()) {
            SettingsRequest received = new SettingsRequest();
            received.transferPolicies(array.getInstance().arraysCommGet());
        }
    }
    
    /**
     * Creates a group or an ID from form fields, or updates the ID when one with exactly the
     * sanitized name already exists. The caller's data map is changed: the resolved policy uids
     * are written into it under new keys. The reply is {"success":"true"} or {"error": key} taken
     * from the operation result.
     */
    public final String add(HashMap<String, String> data, ArrayList<String> optionUidList) throws JSONException {
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);

        // A missing or unparsable identifier parses to -1. When no policy matches, a null uid is
        // stored and later written into the record.
        policyData policyBlockCategories = ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(IntParser.parse(-1, data.get("block_id")));
        policyData policyBlockContent = ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").get(IntParser.parse(-1, data.get("block_content_id")));
        policyData policyBlockProtocol = ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").get(IntParser.parse(-1, data.get("block_protocol_id")));
        data.put("policyBlockCategories", policyBlockCategories == null ? null :policyBlockCategories.uidGet());
        data.put("policyBlockContent", policyBlockContent == null ? null : policyBlockContent.uidGet());
        data.put("policyBlockProtocol", policyBlockProtocol == null ? null : policyBlockProtocol.uidGet());
        data.put("policyAbuseThreshold", null);

        IdEntryValidator validator = new IdEntryValidator(cloud.getIdNormalizer());
        
        String idname = Configs.cleanseInputParameter(data.get("idname"));
        // Only the first entry of optionUidList is used as the parent. An empty list gives a null
        // parent string, which parses to -1 further down.
        String optionUidString = optionUidList.isEmpty() ? null : optionUidList.get(0);
        String fullname = Configs.cleanseInputParameter(data.get("fullname"));
        // "-" serves throughout as the placeholder for an empty text field, and also as the
        // default when GaiFields registers no default for a field.
        if (fullname != null && fullname.equals("")) fullname = "-";

        String email_address = data.get("emailAddress");
        String save_directory = data.get("saveDirectory");

        // get the registered defaults
        gaiFieldData emailAddressFieldData = GaiFields.getInstance().getFieldData("emailAddress");
        String defaultEmailAddress = (null == emailAddressFieldData) ? "-"
                : emailAddressFieldData.fieldDefaultGet();
        gaiFieldData savedirectoryFieldData = GaiFields.getInstance().getFieldData("saveDirectory");
        String defaultSaveDirectory = (null == savedirectoryFieldData) ? "-"
                : savedirectoryFieldData.fieldDefaultGet();

        // Eight random letters and digits drawn from SecureRandom fill the password hash field,
        // and the salt is set to "-".
        final String webAccessPasswordHash = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
        // The "Type" field must be present. Any value other than "Group", in any case, is treated
        // as an individual ID.
        boolean isGroup = data.get("Type").equalsIgnoreCase("Group");
        boolean alreadyExists = false;

        GaiRecord record = new GaiRecord();
        if (email_address == null)
            email_address = defaultEmailAddress;
        // A group never keeps a full name. A relative save directory is resolved through
        // PathResolver, and one trailing separator is removed. Example with "/" as separator:
        // "/data/saves/" becomes "/data/saves".
        if (isGroup) {
            fullname = "-";
            if (save_directory == null) {
                save_directory = defaultSaveDirectory;
            } else {
                if (!new java.io.File(save_directory).isAbsolute()) {
                    save_directory = PathResolver.resolvePath(save_directory);
                }
                if (save_directory != null
                    && save_directory.endsWith(utilProductPaths.getFileSeparator())) {
                    save_directory = save_directory.substring(0, save_directory.length() - 1);
                }
            }
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, "add",
                    "Add Group(" + idname + ") to(" + optionUidString + ")");

        } else {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, "add", "Raw ID(" + idname + ")");
            // Only ID names pass through the validator, which uses the account's ID normalizer.
            // The duplicate check below compares against this sanitized form.
            idname = validator.sanitize(idname);
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, "add",
                    "Add ID(" + idname + ") to(" + optionUidString + ")");
            // A missing full name, or one equal to the ID name, is stored as the "-" placeholder.
            if (fullname == null || fullname.equals(idname)) {
                fullname = "-";
            }
        }

        final String protocolUid = data.get("policyBlockProtocol");
        final String filterUid = data.get("policyBlockCategories");
        final String contentUid = data.get("policyBlockContent");
        final String displayCategoriesUid = data.get("policyDisplayCategories");
        final String maxIdsUid = data.get("policyMaximumIds");
        // An absent or unparsable parent becomes -1, which is also the value passed to
        // getNameByUid for parentName.
        long optionUid = IntParser.parse(-1L, optionUidString);

        // Groups are never checked for duplicates. For an ID, findNode may return a node whose
        // name differs, as the debug log shows. Only an exact, case-sensitive name match marks the
        // ID as existing.
        if (!isGroup) {
            GaiUser found = dao.findNode(idname);
            if (found != null) {
                if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, "add",
                        "Found (" + found.getName() + ") for (" + idname + ")");
                if (found.getName().equals(idname)) {
                    alreadyExists = true;
                }
            }
        }

        record.putField("name", idname);
        record.putField("parentName", dao.getNameByUid(optionUid));
        record.putField("parentUid", optionUidString);
        record.putField("displayCategoriesUid", displayCategoriesUid);
        record.putField("emailAddress", email_address);
        record.putField("saveDirectory", save_directory);
        record.putField("webAccessPasswordHash", webAccessPasswordHash);
        record.putField("webAccessPasswordSalt", "-");
        record.putField("protocolUid", protocolUid);
        record.putField("filterUid", filterUid);
        record.putField("contentUid", contentUid);
        if (isGroup) {
            // A new group takes its uid from dao.nextUid. An ID is given "0" here.
            record.putField("uid", Long.toString(dao.nextUid()));
            record.putField("saveDirectory", save_directory);
            record.putField("maxIdsUid", maxIdsUid);
        } else {
            record.putField("emailAddress", email_address);
            record.putField("fullname", fullname);
            record.putField("uid", "0");
        }
        // The flag is stored in the record as text and read back to choose between update and add.
        // It therefore also travels among the field values sent to an update.
        record.putField("alreadyExists", Boolean.valueOf(alreadyExists).toString());
        GaiOperationResult results;
        final Provider provider;

        // For an existing ID, record.hasUid() decides whether the update is keyed by the parsed
        // uid or by the name. Every record field is copied into a plain map as the update values.
        if (Boolean.parseBoolean(record.getField("alreadyExists"))) {
            Collection<Long> uids = new ArrayList<Long>(1);
            Collection<String> names = new ArrayList<String>(1);

            if (record.hasUid()) {
                uids.add(IntParser.parse(-1L, record.getField("uid")));
            } else {
                names.add(record.getField("name"));
            }

            Map<String, String> values = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : record.getFields().entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }

            provider = cloud.newUpdateOperation(uids, names, values);
        } else {
            provider = cloud.newAddOperation(record);
        }

        // The operation runs only here. syncArrayAndHybrid follows even on failure, so caches are
        // cleared in every case.
        results = provider.provide();

        syncArrayAndHybrid();
        
        if (results.isSuccess()) {
            json.put("success", "true");
        } else {
            json.put("error", results.getSingleKey()); 
        }
        return json.toString();
    }

    /**
     * Entries that do not parse become -1 and are dropped. Names are passed on unchanged, so items
     * can be chosen by uid, by name, or both. On failure the reply holds "error":"1" plus the
     * "error_details" part of ErrorReportSerializer's JSON, which gives per-item reasons.
     */
    public final String delete(ArrayList<String> uidList, ArrayList<String> nameList) throws JSONException {
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        
        
        GaiOperationResult results;
        
        ArrayList<Long> longList = new ArrayList<Long>();
        for (String uid : uidList) {
            long longUid = IntParser.parse(-1L, uid);
            if (-1L != longUid) {
                longList.add(longUid);
            }
        }
        Provider provider = cloud.newDeleteOperation(longList, nameList);
        
        results = provider.provide();

        syncArrayAndHybrid();
        
        if (results.isSuccess()) {
            json.put("success", "true");
        } else {
            ErrorReportSerializer serializer = new ErrorReportSerializer();
            Map<String, Object> errors = serializer.toJson(results).toMap();
            json.put("error", "1");
            json.put("error_details", errors.get("error_details"));
        }
        return json.toString();
    }

    /**
     * The first uid, if any, marks the target as a group (isNode) and supplies the original node.
     * Otherwise the first name picks an individual ID. Only that first entry is compared against
     * the form, yet the update is applied to every parsed uid and every name given. The reply is
     * {"success":"true"} or {"error": key}.
     */
    public final String modify(HashMap<String, String> data, ArrayList<String> uidList, ArrayList<String> nameList) throws JSONException {
        final String msg_location = "modify";
        JSONObject json = new JSONObject();
        AccountService cloud = ServiceLocator.getAccountService(getIdent());
        GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
        HashMap<String, String> errors = new HashMap<String, String>();
        HashMap<String, String> modifyParams = new HashMap<String, String>();
        GaiUser originalNode = null;
        boolean isNode = false;
        String originalName = null;
        long originalUid = -1L;
        if(!uidList.isEmpty()) {
            isNode = true;
            originalUid = IntParser.parse(-1L, uidList.get(0));
            originalName = dao.getNameByUid(originalUid);
            originalNode = dao.getNodeByUid(originalUid);
        } else if(!nameList.isEmpty()) {
            originalName = nameList.get(0);
            originalNode = dao.findNode(originalName);
        }
        
        // Gather up form data
        String newName = Configs.cleanseInputParameter(data.get("idname"));
        // New names are normalized with the configured defaults only for IDs. Group names are kept
        // as cleansed.
        if(newName != null && isNode == false) {
            newName = cfsCfgMaster.normalizeIdWithDefaults(newName);
        }
        String fullname = Configs.cleanseInputParameter(data.get("fullname"));
        if (fullname != null && fullname.equals("")) fullname = "-";
        
        String email = data.get("emailAddress");
        String savedirectory = data.get("saveDirectory");

        // Determine defaults
        gaiFieldData emailFieldData = GaiFields.getInstance().getFieldData("emailAddress");
        String defaultEmail = emailFieldData == null ? 
                "-" : emailFieldData.fieldDefaultGet();
                
        gaiFieldData saveDirectoryFieldData = GaiFields.getInstance().getFieldData("saveDirectory");
        String defaultSaveDirectory = saveDirectoryFieldData == null ?
                "-" : saveDirectoryFieldData.fieldDefaultGet();

        // Renames are written only when the customer flag INSIDE_OUTSIDE_GAI_MANAGE is true.
        // Otherwise a changed name is dropped without error and the other changes still go
        // through.
        boolean isNameAllowed = ServiceLocator.getDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "INSIDE_OUTSIDE_GAI_MANAGE");
        boolean isNameChanged = !newName.equals(originalName);

        // An ID rename is refused with "gai_007" when the new name already exists, unless the
        // original is a wildcard of which the new name is a member. Example: renaming a wildcard
        // entry to a name it already covers is allowed. Group renames skip this check.
        if(!isNode && isNameChanged && dao.hasName(newName) && !(GaiDirectInterfaceWrapper.isWildcard(originalName) && dao.isMemberOf(originalName, newName))) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, 
                    "WARNING: Unable to rename to ("+newName+"). It already exists!");
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, 
                    "WARNING: ids=("+originalName+").");
            errors.put("error", "gai_007");
        } else { // Duplicate isn't trying to grab a wildcard. Save and continue.
            // Everything from here on reads fields of the original node, so the uid or name must
            // resolve to one.
            String oldMaxIdsPolicy = originalNode.getMaxIdsUid();
            String newMaxIdsPolicy = data.get("policyMaximumIds");
            
            if(email == null) email = defaultEmail;
            if (isNode) { // Modifying a group.
                fullname = "-";
                // The literal "Default", like an absent value, selects the registered default save
                // directory. Other values get the same path resolution and trailing-separator
                // trimming as in add.
                if (savedirectory == null || savedirectory.equals("Default")) {
                    savedirectory = defaultSaveDirectory;
                } else {
                    if (!new java.io.File(savedirectory).isAbsolute()) {
                        savedirectory = PathResolver.resolvePath(savedirectory);
                    }
                    if (savedirectory != null && savedirectory.endsWith(utilProductPaths.getFileSeparator())) savedirectory = savedirectory.substring(0,
                            savedirectory.length() - 1);
                }
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, msg_location, "Modifying Group(" + originalName + ") to (" + newName
                        + ")");
            } else { // Modifying an individual id.
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, msg_location, "Modifying ID(" + originalName + ") to (" + newName + ")");
                // A missing full name, or one equal to the new name, is stored as the "-"
                // placeholder, as add does.
                if (fullname == null) fullname = "";
                if (fullname.equals("") || fullname.equals(newName)) {
                    fullname = "-";
                }
            }

            // Email address should appear in both groups and user, so check its change first
            if(!email.equals(originalNode.getEmailAddress())) {
                modifyParams.put("emailAddress", email);
            }
            if(isNode) {
                // Did we modify the name?
                if(isNameAllowed && isNameChanged) {
                    modifyParams.put("name", newName);
                }
                // Did we modify the save directory?
                if(!savedirectory.equals(originalNode.getSaveDirectory())) {
                    modifyParams.put("saveDirectory", savedirectory);
                }
                // Is the MaxIds policy different?
                if(newMaxIdsPolicy != null && !newMaxIdsPolicy.equals(oldMaxIdsPolicy)) {
                    modifyParams.put("maxIdsUid", newMaxIdsPolicy);
                }
            } else {
                // Did we modify the name?
                if(isNameAllowed && isNameChanged) {
                    modifyParams.put("name", newName);
                }
                // Did we modify the full name?
                if(!fullname.equals(originalNode.getFullname())) {
                    modifyParams.put("fullname", fullname);
                }
            }
        }
        
        if (errors.get("error") != null) {
            json.put("error", errors.get("error"));
        } else {
            ArrayList<Long> longList = new ArrayList<Long>();
            for (String uidStr : uidList) {
                long uid = IntParser.parse(-1L, uidStr);
                if (-1L != uid) {
                    longList.add(uid);
                }
            }
            Provider provider;

            // The branches above never set these keys, so the three policy uids are always sent. A
            // missing or unknown identifier sends null for that policy.
            if (!modifyParams.containsKey("filterUid")) {
                policyData policyBlockCategories = ServiceLocator.getPolicyData(getIdent(), "BLOCK").get(IntParser.parse(-1, data.get("block_id")));
                modifyParams.put("filterUid", policyBlockCategories == null ?
                        null : policyBlockCategories.uidGet());
            }
            if (!modifyParams.containsKey("contentUid")) {
                policyData policyBlockContent = ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").get(IntParser.parse(-1, data.get("block_content_id")));
                modifyParams.put("contentUid", policyBlockContent == null ? 
                        null : policyBlockContent.uidGet());
            }
            if (!modifyParams.containsKey("protocolUid")) {
                policyData policyBlockProtocol = ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").get(IntParser.parse(-1, data.get("block_protocol_id")));
                modifyParams.put("protocolUid", policyBlockProtocol == null ?
                        null : policyBlockProtocol.uidGet());
            }

            // The update uses the uids that parsed and every name from nameList, with the same
            // change map for all of them.
            provider = cloud.newUpdateOperation(longList, nameList, modifyParams);
            GaiOperationResult results = provider.provide();

            syncArrayAndHybrid();
            
            if (results.isSuccess()) {
                json.put("success", "true");
            } else {
                String key = null;
                
                // The error key is looked up for the first uid for groups or the first name for
                // IDs. When none is found, the catch-all "gai_000" is returned.
                if(isNode) {
                    key = results.findKeyFor(longList.get(0));
                } else {
                    key = results.findKeyFor(nameList.get(0));
                }
                json.put("error", key == null ? "gai_000" : key); // standard catch-all error message
            }
        }
        return json.toString();
    }

    /**
     * An empty destination list returns "gai_100" without running an operation or syncing.
     * Otherwise the first destination uid is parsed (-1 when it does not parse), and the directory
     * turns it into the field values that reparent every source uid and name in one update. Errors
     * are reported as in delete.
     */
    public final String move(ArrayList<String> newParentUidList, ArrayList<String> srcUids, ArrayList<String> srcNames) throws JSONException {
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        GaiOperationResult results;
        
        if(newParentUidList.isEmpty()) {
            json.put("error", "gai_100");
        } else {
            ArrayList<Long> longList = new ArrayList<Long>();
            for (String uid : srcUids) {
                long longUid = IntParser.parse(-1L, uid);
                if (-1L != longUid) {
                    longList.add(longUid);
                }
            }
    
            long destinationUid = IntParser.parse(-1L, newParentUidList.get(0));
            
            Map<String, String> destination = cloud.getDirectory().getMoveDestination(destinationUid);
            Provider provider = cloud.newUpdateOperation(longList, srcNames, destination);
            results = provider.provide();

            syncArrayAndHybrid();
            
            if (results.isSuccess()) {
                json.put("success", "true");
            } else {
                ErrorReportSerializer serializer = new ErrorReportSerializer();
                Map<String, Object> errors = serializer.toJson(results).toMap();
                json.put("error", "1");
                json.put("error_details", errors.get("error_details"));
            }
        }
        return json.toString();
    }

    /**
     * Returns the directory name for gid exactly as the wrapper gives it.
     */
    public final String getGroupName(Long gid) {
        String gidName = "";
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
        gidName = dao.getNameByUid(gid);

        return gidName;
    }

    /**
     * Returns GaiDirectory's root group uid for every userId.
     */
    public final Long getDefaultGroupUid(String userId) {
        final String msg_location = "getDefaultGroupUid";
        Long gid = (long) -1;
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
        return GaiDirectory.getRootGroupUid();
    }

    /**
     * Returns up to "limit" matches (10 when absent or unparsable) for the typed text, each as
     * name and full name. The count is checked only after adding, so a limit of 0 or less still
     * returns one match. A null "typedId" returns an empty array. Matches are limited to the
     * session user's allowed groups.
     */
    public final String getUserSuggestions2(HashMap<String, String> data) {
        final String msg_location = "getUserSuggestions";
        JSONArray jal = new JSONArray();
        try {
            String userEntry = data.get("typedId");
            int maxReturn = IntParser.parse(10, data.get("limit"));

            if (userEntry != null) {
                int count = 0;
                final AccountService cloud = ServiceLocator.getAccountService(getIdent());
                final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
                browserAllowedGaiData allowData = allowGaiDataGet(sessionUsername, getIdent());

                for (GaiUser id : dao.findUsersByName(allowData == null, allowData, userEntry)) {
                    JSONObject json = new JSONObject();
                    json.put("name", id.getName());
                    json.put("fullname", id.getFullname());
                    jal.put(json);

                    count++;
                    if (count >= maxReturn) break;
                }
            }
        } catch (final Throwable t) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, "ERROR: Looking up Ids. " + t);
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, msg_location, t);
        }
        return jal.toString();
    }

    /**
     * Looks up one node from the "findid" entry and returns its own JSON, three policy database
     * ids, and an ancestor path for display. A missing entry sets "msg", and an unknown node sets
     * "error". Any Throwable is logged and whatever was built so far is returned.
     */
    public final String getUserData(HashMap<String, String> data) {
        final String msg_location = "getUserData";
        JSONObject json = new JSONObject();
        try {
            String userId = data.get("findid");
            if(userId == null || userId.isEmpty()) {
                json.put("msg", "ERROR: No entry submitted.");
            } else {
                // Text from the first "(" onward is cut off and the rest trimmed. Example: "alice
                // (Alice Smith)" becomes "alice". A "(" at position 0 is kept, because only
                // positions above 0 cut.
                int position = userId.indexOf("(");
                if (position > 0) {
                    userId = userId.substring(0, position).trim();
                }
                if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, msg_location, "Locating: (" + userId + "). Raw entry: (" + data.get("findid") + ")");
                
                final AccountService cloud = ServiceLocator.getAccountService(getIdent());
                final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
                GaiUser gai = dao.findNode(userId);
                if (gai == null) {
                    json.put("error", "No match found for \"" + data.get("findid") + "\".");
                } else {
                    json = gai.toJson();
                    // Here the policies are resolved to databaseIdGet values, not the
                    // identifierGet values the listings return.
                    json.put("contentId", ServiceLocator.getPolicyData(getIdent(), "BLOCK").getByName(gai.getFilterUid()).databaseIdGet());
                    json.put("filterId", ServiceLocator.getPolicyData(getIdent(), "BLOCK_CONTENT").getByName(gai.getContentUid()).databaseIdGet());
                    json.put("protocolId", ServiceLocator.getPolicyData(getIdent(), "BLOCK_PROTOCOL").getByName(gai.getProtocolUid()).databaseIdGet());
                    // get location, but insure not too long
                    final StringBuffer location = new StringBuffer();
                    for (final String name : dao.getAncestorNames(gai.getName())) {
                        location.append(name).append(" - ");
                    }
                    // remove the trailing '-', but check as we can't get off the root node...
                    final int length = location.length();
                    // Removes the final " - " separator. The length guard avoids deleting when no
                    // ancestor name was appended.
                    if (length > 3) {
                        location.delete(length - 3, length);
                    }
                    // only display the "tip" of the tree
                    if (location.length() > 50) {
                        location.delete(0, location.length() - 50);
                        location.insert(0, "...");
                    }
                    json.put("location", location.toString());
                }
            }
        } catch (final Throwable t) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, msg_location, "ERROR: Looking up id info. " + t);
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, msg_location, t);
        }
        return json.toString();
    }

    /**
     * Turns newline-separated names into group uids. Names that matched a uid in the earlier
     * comma-separated list keep that uid, and any other name is looked up fresh. Example: old
     * "5,7" naming grpA and grpB, with entries "grpB\nnew", gives {"7", uid of new}. Names that
     * resolve to -1 are dropped, and the set collapses repeats.
     */
    public final Set<String> getGroupUids(final String userEntries, final String oldUids) {
        final HashSet<String> newUids = new HashSet<String>();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());
        final GaiDirectInterfaceWrapper dao = new GaiDirectInterfaceWrapper(cloud);
        // first, load the old values, assuming no duplicate names...
        final TreeMap<String, String> unmatchedOldIds = new TreeMap<String, String>();
        if (oldUids != null && !oldUids.equals("")) {
            final String[] uidList = oldUids.split(",");
            for (final String uidEntry : uidList) {
                final long uid = IntParser.parse(-1L, uidEntry);
                if (uid != -1) {
                    final String name = dao.getNameByUid(uid);
                    // Keyed by the uid text as given. A value parsing to -1 is skipped, so it
                    // never appears here.
                    unmatchedOldIds.put(uidEntry, name);
                }
            }
        }
        if (userEntries != null && !userEntries.equals("")) {
            final String[] entryList = userEntries.split("\r\n|\n");
            for (final String name : entryList) {
                final String cleanedName = name.trim();
                if (!cleanedName.equals("")) {
                    // does this name match an old Uid?
                    String uid = "-1";
                    // The first old uid whose name matches, in TreeMap key order, is used. It is
                    // then removed, so the same name given twice can claim a second old uid with
                    // that name before a fresh lookup is tried.
                    for (final Map.Entry<String, String> entry : unmatchedOldIds.entrySet()) {
                        if (entry.getValue().equals(cleanedName)) {
                            uid = entry.getKey();
                            break;
                        }
                    }
                    if (!uid.equals("-1")) {
                        // found it, so remove it!
                        unmatchedOldIds.remove(uid);
                    } else {
                        // not found, so look up fresh UID
                        uid = "" + dao.getUidByName(cleanedName);
                    }
                    if (!uid.equals("-1")) {
                        newUids.add(uid);
                    }
                }
            }
        }
        return newUids;
    }
    
    /**
     * Lists the three fixed groups (root, enterprise and ungrouped uids from GroupTree) with their
     * current names, plus an "ids" array that always holds "bypassed".
     */
    public String getUndeletableIds() throws JSONException {
        JSONObject all_json = new JSONObject();
        JSONObject topnode_json = new JSONObject();
        topnode_json.put("type", "topNodeUid");
        topnode_json.put("name", getGroupName(Long.valueOf(GroupTree.getRootUid())));
        topnode_json.put("uid", GroupTree.getRootUid());
        JSONObject enterprise_json = new JSONObject();
        enterprise_json.put("type", "ungroupedIdsUid");
        enterprise_json.put("name", getGroupName(Long.valueOf(GroupTree.getEnterpriseUid())));
        enterprise_json.put("uid", GroupTree.getEnterpriseUid());
        JSONObject ungrouped_json = new JSONObject();
        ungrouped_json.put("type", "vipUid");
        ungrouped_json.put("name", getGroupName(Long.valueOf(GroupTree.getUngroupedUid())));
        ungrouped_json.put("uid", GroupTree.getUngroupedUid());
        JSONArray list = new JSONArray();
        list.put(topnode_json);
        list.put(enterprise_json);
        list.put(ungrouped_json);
        all_json.put("groups", list);
        JSONArray offlist = new JSONArray();
        offlist.put("bypassed");
        all_json.put("ids",offlist);
        return all_json.toString();
    }
    
    /**
     * Same groups as getUndeletableIds. "bypassed" is listed among the ids only while bypass is
     * enabled in the settings.
     */
    public String getUnmovableIds() throws JSONException {
        JSONObject all_json = new JSONObject();
        JSONObject topnode_json = new JSONObject();
        topnode_json.put("type", "topNodeUid");
        topnode_json.put("name", getGroupName(Long.valueOf(GroupTree.getRootUid())));
        topnode_json.put("uid", GroupTree.getRootUid());
        JSONObject enterprise_json = new JSONObject();
        enterprise_json.put("type", "ungroupedIdsUid");
        enterprise_json.put("name", getGroupName(Long.valueOf(GroupTree.getEnterpriseUid())));
        enterprise_json.put("uid", GroupTree.getEnterpriseUid());
        JSONObject ungrouped_json = new JSONObject();
        ungrouped_json.put("type", "vipUid");
        ungrouped_json.put("name", getGroupName(Long.valueOf(GroupTree.getUngroupedUid())));
        ungrouped_json.put("uid", GroupTree.getUngroupedUid());
        JSONArray list = new JSONArray();
        list.put(topnode_json);
        list.put(enterprise_json);
        list.put(ungrouped_json);
        all_json.put("groups", list);
        JSONArray offlist = new JSONArray();
        if(cfsCfgMaster.settings.isBypassEnabled()) {
            offlist.put("bypassed");
        }
        all_json.put("ids",offlist);
        return all_json.toString();
    }
        
    /**
     * Stores the customer-scope flag GAI_USE_CASE_SENSITIVITY. On any exception the reply is a
     * JSON string built by hand around the exception's toString text.
     */
    public String setCaseSensitity(boolean enable) {
        try {
            JSONObject json = new JSONObject();
            ServiceLocator.setDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_CASE_SENSITIVITY", enable);
            json.put("success", "GAI case sensitivity updated successfully to " + enable);
            return json.toString();
        } catch (Exception e) {
            return "{ \"error\" : \"" + e + "\" } ";
        }        
    }
    
    /**
     * Stores the customer-scope flag GAI_USE_DOMAIN_NAMES, with the same hand-built error reply as
     * setCaseSensitity.
     */
    public String setDomainNamesUsage(boolean enable) {
        try {
            JSONObject json = new JSONObject();
            ServiceLocator.setDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_DOMAIN_NAMES", enable);
            json.put("success", "GAI domain names usage updated successfully to " + enable);
            return json.toString();
        } catch (Exception e) {
            return "{ \"error\" : \"" + e + "\" } ";
        }        
    }

    /**
     * When the account service has a secret for the email, a link to auth.php on host is queued by
     * email. The "ca" parameter is URL-safe Base64 of JSON holding the code, email, path, customer
     * serial and reset flag. The scheme follows the SSL setting. The reply is success 1 whether or
     * not a secret was found, so it does not tell the caller if the email is known.
     */
    public String sendUpdatePasswordEmail(String email, String userPathInfo, boolean isWebAccessPathCached, String host) throws JSONException {
        // The HTML entity for "&" is decoded first, so the lookup and the link use the plain
        // address.
        email = email.replaceAll("&amp;", "&");

        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());

        final String validationCode = cloud.getAccountSecret(email);
        if (null != validationCode) {
            // generate path information
            JSONObject webauth = new JSONObject();
            webauth.put("code", validationCode);
            webauth.put("email", email);
            webauth.put("path", userPathInfo);
            webauth.put("customer", getIdent().getSerialNumber());
            webauth.put("reset", isWebAccessPathCached);
            String prefix = (CfsData.cfsConfig.isSslEnabled()) ? "https" : "http";
            String url = prefix + "://" + host + "/auth.php?ca="
                    + utilBase64.base64EncodeUrl(webauth.toString());

            // finally, e-mail!
            ServerConnectEvent msgevt = new ServerConnectEvent(EmailType.WEB_ACCESS_SETUP,
                    email, url, validationCode);
            ServiceLocator.getAccessPolicy().queueEmailEvent(msgevt);
        }
        json.put("success", 1);
        return json.toString();
    }

    // Walk the user through setting a persistent password for webaccess
    public String updateWebAccessAuthentication(String email, String validationCode, String password) throws JSONException {
        email = email.replaceAll("&amp;", "&");
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());

        final AccountService.TokenResult resultCode = cloud.changePassword(email, validationCode, password);
        ServiceLocator.getPairingService(getIdent()).setPrimaryCache(Optional.empty());
        ServiceLocator.getPairingService(getIdent()).setSecondaryCache(Optional.empty());

        switch (resultCode) {
        case SUCCESS:
            // Use the user's name as cookie when one is found for the email
            final GaiUser userData = ServiceLocator.getAccountService(getIdent()).getDirectory().findByName(email);
            if (null != userData) {
                json.put("cookie", userData.getName());
            } else {
            // return email if we didn't find a name
            json.put("cookie", email);
            }
            json.put("success", 1);
            break;
        case FAILED:
            json.put("error", "Invalid E-Mail");
            break;
        case FAILED_TOKEN:
            json.put("error", "Invalid Validation Code");
            break;
        default:
            break;
        }
        return json.toString();
    }

    /**
     * On a successful login the cookie is the directory name for the email, or the email itself.
     * FAILED reports a combined email-or-password error, and any other result returns an empty
     * JSON object.
     */
    public String authenticateWebAccess(String email, String password) throws JSONException {
        email = email.replaceAll("&amp;", "&");
        JSONObject json = new JSONObject();
        final AccountService cloud = ServiceLocator.getAccountService(getIdent());

        final AccountService.LoginResult resultCode = cloud.login(email, password);
        
        switch (resultCode) {
        case SUCCESS:
            // Use the user's name as cookie when one is found for the email
            final GaiUser userData = ServiceLocator.getAccountService(getIdent()).getDirectory().findByName(email);
            if (null != userData) {
                json.put("cookie", userData.getName());
            } else {
            // return email if we didn't find a name
            json.put("cookie", email);
            }
            json.put("success", 1);
            break;
        case FAILED:
            json.put("error", "Invalid E-Mail or Password");
            break;
        default:
            break;
        }
        return json.toString();
    }
    
    /**
     * Checks run in order: type present, type "aup" in any case, srcip present, then the proxy
     * target for that address must be in AUP mode. The first failure gives the reply's error.
     * InetAddress.getByName may resolve a host name, and an unresolvable one throws
     * UnknownHostException to the caller. On success the reply is built before AupAuthenticator
     * records the source address.
     */
    public String authenticateAupOnlyAccess(String post) throws JSONException, UnknownHostException {
        JSONObject json = new JSONObject();
        JSONObject req = new JSONObject(post);
        if(!req.has("type")) {
            json.put("error", "No authentication type");
        } else if(!req.getString("type").equalsIgnoreCase("aup")) {
            json.put("error", "Incorrect authentication type");
        } else if(!req.has("srcip")) {
            json.put("error", "No credentials");
        } else if(ServiceLocator.getProxyTargetRegistry(getIdent()).getTargetByAddress(InetAddress.getByName(req.getString("srcip"))).getAuthMode() != ProxyRule.AuthMode.AUP) {
            json.put("error", "Invalid authentication type");
        } else {
            json.put("success", 1);
            AupAuthenticator.authenticate(getIdent(), req.getString("srcip"));
        }
        return json.toString();
    }
    
    /**
     * Rejects an empty cookie and any cookie containing "aup_guest". Every other value passes
     * without further checks.
     */
    public boolean validateCookie(String cookie) {
        if(cookie.isEmpty() || cookie.contains("aup_guest")) {
            return false;
        }
        return true;
    }
}
