/*
 * Keeps an in-memory GroupTree of groups and accounts loaded from the groupsandids table, and
 * writes changes back through named prepared statements. registerQueries must run before any
 * database method, because every dbCall below refers to a statement by the name registered there.
 * Each write runs its steps in one TransactionTemplate keyed by identityKey, and an SQLException
 * is rethrown wrapped with the last dbCall tried. loadAllGais builds a fresh tree and swaps it in,
 * and the operation factories hand this adapter to operation objects that change both database and
 * tree. Login and password changes read hashes from the tree and persist new values through an
 * update operation.
 */
package unnamed;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import wc.browser.accounts.browserAllowedGaiData;
import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;

/**
 * Serves as the GaiDataProvider for its own helper, so the helper can call back into this adapter.
 */
public class GaiCloudAdapter extends AbstractIdentityAdapter implements
AccountService, GaiDirectInterfaceWrapper.GaiDataProvider {
  private final static String ADAPTER_NAME = "GAICloudAdapter";

  /**
   * Replaced as a whole by loadAllGais and setTree; the copy constructor gives the new adapter its
   * own copy.
   */
  private GroupTree tree;
  /**
   * Set to "Default" by both constructors and passed to all four realm arguments of addNode when
   * the tree is loaded.
   */
  private String defaultRealm;
  private GaiDirectInterfaceWrapper helper;

  /**
   * Returns every row plus three derived columns: the policydata uid mapped to the row with type
   * BLOCK, the one with type BLOCK_CONTENT, and the parent's name found through a self-join on
   * parent_id. A derived column is null when no such mapping or parent exists. loadAllGais reads
   * these by their upper-case aliases.
   */
  private static final String GAI_SELECT_SQL = 
  "SELECT groupsandids.*, "
      + "(SELECT uid FROM policy_to_groupsandids, policydata "
      + " WHERE policy_to_groupsandids.groupsandids_id_fk = groupsandids.groupsandids_id "
      + "AND policydata.policydata_id = policy_to_groupsandids.policydata_id_fk "
      + "AND policydata.policy_type = 'BLOCK') AS POLICYDATABLOCK_UID, " 
      + "(SELECT uid FROM policy_to_groupsandids, policydata "
      + "WHERE policy_to_groupsandids.groupsandids_id_fk = groupsandids.groupsandids_id "
      + "AND policydata.policydata_id = policy_to_groupsandids.policydata_id_fk "
      + "AND policydata.policy_type = 'BLOCK_CONTENT') AS POLICYDATABLOCKCONTENT_UID, "
      + "(SELECT name FROM groupsandids AS innergai "
      + "WHERE innergai.groupsandids_id = groupsandids.parent_id) "
      + "AS parent_name  FROM groupsandids ";

  /**
   * Name lookups and tree text rendering are delegated to helper, which was built with this
   * adapter as its data provider.
   */
  @Override
  public String getContentUid(String name) {
    return helper.getContentUid(name);
  }

  @Override
  public String getFilterUid(String name) {
    return helper.getFilterUid(name);
  }

  @Override
  public String buildTreeText(boolean bFull, browserAllowedGaiData gaiAD, long id, String indent) {
    return helper.buildTreeText(bFull, gaiAD, id, indent);
  }

  /**
   * Starts with an empty tree; rows appear only after loadAllGais or setTree.
   */
  public GaiCloudAdapter(DeviceAddress key) {
    super(key);
    defaultRealm = "Default";
    tree = new GroupTree();
    helper = new GaiDirectInterfaceWrapper(this);
  }

  /**
   * Builds a new helper bound to the new instance instead of sharing other's, so lookups run
   * against the copied tree.
   */
  public GaiCloudAdapter(GaiCloudAdapter other) {
    super(other.identityKey);
    defaultRealm = "Default";
    tree = other.tree.copy();
    helper = new GaiDirectInterfaceWrapper(this);
  }

  /**
   * Registers each statement under the name the methods below pass to dbCall. The parameter count
   * must match the number of call.add values per call; for example UpdateGAI takes 8, the seven
   * column values and then groupsandids_id.
   */
  public void registerQueries() {
    PreparedQuery sSelectAllGAIs = new PreparedQuery();

    sSelectAllGAIs.setSql(GAI_SELECT_SQL);
    sSelectAllGAIs.setNumParams(0);
    DbManager.getInstance().addStatement("SelectAllGAIs", sSelectAllGAIs);

    PreparedQuery gaisaveSqlStatement = new PreparedQuery();
    gaisaveSqlStatement.setSql("INSERT INTO groupsandids (" + "name, "
        + "fullname, " + "parent_id, " + "reportSaveDirectory, "
        + "reportEmailAddress, " + "isGroup, " + "webAccessPasswordHash, "
        + "webAccessPasswordSalt) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
    gaisaveSqlStatement.setNumParams(8);
    DbManager.getInstance().addStatement("InsertGAI", gaisaveSqlStatement);

    PreparedQuery gaiGroupsaveSqlStatement = new PreparedQuery();
    // Unlike InsertGAI this supplies the row id explicitly and has no password columns, giving 7
    // parameters.
    gaiGroupsaveSqlStatement.setSql("INSERT INTO groupsandids ("
        + "groupsandids_id, " + "name, " + "fullname, " + "parent_id, "
        + "reportSaveDirectory, " + "reportEmailAddress, " + "isGroup) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?)");
    gaiGroupsaveSqlStatement.setNumParams(7);
    DbManager.getInstance().addStatement("InsertGAIGroup",
        gaiGroupsaveSqlStatement);

    PreparedQuery gaiGroupdeleteSqlStatement = new PreparedQuery();
    gaiGroupdeleteSqlStatement
        .setSql("DELETE FROM groupsandids WHERE groupsandids_id = ?");
    gaiGroupdeleteSqlStatement.setNumParams(1);
    DbManager.getInstance().addStatement("DeleteGAIGroup",
        gaiGroupdeleteSqlStatement);

    PreparedQuery gaiDeleteSqlStatement = new PreparedQuery();
    gaiDeleteSqlStatement
        .setSql("DELETE FROM groupsandids WHERE name = ?");
    gaiDeleteSqlStatement.setNumParams(1);
    DbManager.getInstance().addStatement("DeleteGAIUser",
        gaiDeleteSqlStatement);

    PreparedQuery sDeleteAllStatement = new PreparedQuery();
    sDeleteAllStatement.setSql("DELETE FROM groupsandids");
    sDeleteAllStatement.setNumParams(0);
    DbManager.getInstance().addStatement("DeleteAllGAI", sDeleteAllStatement);
  
    PreparedQuery sDeleteAllMappingsStatement = new PreparedQuery();
    sDeleteAllMappingsStatement.setSql("DELETE FROM policy_to_groupsandids");
    sDeleteAllMappingsStatement.setNumParams(0);
    DbManager.getInstance().addStatement("DeleteAllGAIMappings", sDeleteAllMappingsStatement);
    
    PreparedQuery sBulkUpdate = new PreparedQuery();
    sBulkUpdate.setSql("UPDATE groupsandids SET name = ?, fullname = ?, parent_id = ?, "
        + "reportSaveDirectory = ?, reportEmailAddress = ?, webAccessPasswordHash = ?, "
        + "webAccessPasswordSalt = ?"
        + " WHERE groupsandids_id = ?");
    sBulkUpdate.setNumParams(8);
    DbManager.getInstance().addStatement("UpdateGAI", sBulkUpdate);

    PreparedQuery sSelectMapping = new PreparedQuery();
    // The policydata row is looked up by uid and type twice, once for the insert and once for the
    // duplicate-key update, so callers pass uid, type, groupsandids id, policy_type, uid, type in
    // that order.
    sSelectMapping.setSql("INSERT INTO policy_to_groupsandids "
        + "(policydata_id_fk, groupsandids_id_fk, policy_type) "
        + "VALUES ((SELECT policydata_id FROM policydata WHERE uid = ? "
        + "AND policy_type =?), ?, ?) ON DUPLICATE KEY "
        + "UPDATE policydata_id_fk = (SELECT policydata_id "
        + "FROM policydata WHERE uid = ? AND policy_type =?)");
    sSelectMapping.setNumParams(6);
    DbManager.getInstance().addStatement("AddOrUpdateGAIMapping",
        sSelectMapping);

    PreparedQuery sRemoveMapping = new PreparedQuery();
    sRemoveMapping
        .setSql("DELETE FROM policy_to_groupsandids WHERE groupsandids_id_fk = ?");
    sRemoveMapping.setNumParams(1);
    DbManager.getInstance().addStatement("RemoveGAIMapping", sRemoveMapping);

  }

  /**
   * Each factory only builds an operation object bound to this adapter; nothing runs until the
   * caller invokes it.
   */
  @Override
  public Session newAddOperation(GaiRecord record) {
    return new GaiOperationAddCloud(record, this);
  }

  @Override
  public ResetCloudOperation newResetOperation() {
    return new ResetCloudOperation(this);
  }

  @Override
  public MoveCloudOperation newMoveOperation(
      Collection<Long> children, Collection<String> accountIds,
      GaiUser destinationParent) {
    return new MoveCloudOperation(this, children, accountIds,
        destinationParent);
  }

  @Override
  public SecondaryProvider newDeleteOperation(
      Collection<Long> children, Collection<String> acctIds) {
    return new GaiOperationDeleteCloud(this, children, acctIds);
  }

  @Override
  public ResultHandler newUpdateOperation(
      Collection<Long> groupIds, Collection<String> userIds,
      Map<String, String> field_values) {
    return new MoveCloudFilterOperation(this, groupIds, userIds,
        field_values);
  }

  /**
   * Wraps the single id in a one-element list and passes no account names, so only that group is
   * targeted.
   */
  public ResultHandler newUpdateOperationForId(final Long uid, Map<String, String> field_values) {
    return new MoveCloudFilterOperation(this, new ArrayList<Long>(1) {{ add(uid); }},
                                                   Collections.<String>emptyList(), field_values);
  }

  /**
   * Same as the id variant, but targets one account by name and no group ids.
   */
  public ResultHandler newUpdateOperationForName(final String aid, Map<String, String> field_values) {
    return new MoveCloudFilterOperation(this, Collections.<Long>emptyList(),
                                                   new ArrayList<String>(1) {{ add(aid); }},
                                                   field_values);
  }

  @Override
  public TertiaryProvider newImportOperation(ImportJob job) {
    return new ImportCloudOperation(this, job);
  }

  @Override
  public long getUidByName(String name) {
    return helper.getUidByName(name);
  }

  @Override
  public ServerSettings getServerSettings() {
    return new ServerSettings(wc.cf.server.cfsCfgMaster.getServerName(), wc.cf.server.cfsCfgMaster.getServerPort());
  }

  @Override
  public GroupTree getDirectory() {
    return tree;
  }

  public void setTree(GroupTree Tree) {
    tree = Tree;
  }

  /**
   * Converts the full GaiUser to a GaiRecord and goes through the record-based insert below.
   */
  public long insertGai(GaiUser data) {
    return insertGai(data.toFullGaiProperties());
  }

  /**
   * Mappings are deleted before the groupsandids rows, both in one transaction, so no mapping is
   * left referring to a removed row. Returns the number of groupsandids rows removed.
   */
  public int deleteAll() {
    TransactionTemplate.SimpleDbWork<Integer> function = new TransactionTemplate.SimpleDbWork<Integer>() {
      // Holds the statement currently running so the catch below can report which one failed.
      public dbCall     call;
  
      @Override
      public dbCall getDbCall() {
        return call;
      }

      @Override
      public Integer execute(DbConnection conn) throws SQLException {
        call = new dbCall("DeleteAllGAIMappings");
        conn.update(call);

        call = new dbCall("DeleteAllGAI");
        return conn.update(call);
      }
    };
    
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    try {
      return tt.executeInTransaction(function);
    } catch (SQLException ex) {
      throw SqlQueryException.wrap(ex, function.getDbCall());
    }
  }

  /**
   * Works for any row by id: its policy mappings are removed first, then the row. Returns true
   * only when exactly one row was deleted, so an unknown id gives false.
   */
  public boolean deleteGroup(final long uid) {
    TransactionTemplate.SimpleDbWork<Boolean> function = new TransactionTemplate.SimpleDbWork<Boolean>() {
      public dbCall     call;
  
      @Override
      public dbCall getDbCall() {
        return call;
      }

      @Override
      public Boolean execute(DbConnection conn) throws SQLException {
        call = new dbCall("RemoveGAIMapping");
        call.add(uid);
        conn.update(call);

        call = new dbCall("DeleteGAIGroup");
        call.add(uid);
        return (conn.update(call) == 1);
      }
    };
    
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    try {
      return tt.executeInTransaction(function);
    } catch (SQLException ex) {
      throw SqlQueryException.wrap(ex, function.getDbCall());
    }
  }

  public boolean updateGai(GaiUser gaipojo) throws DataRuntimeException {
    return updateGaiAttributes(gaipojo.toFullGaiProperties());
  }

  /**
   * Rewrites the row whose groupsandids_id is the record's databaseId, writing "-" when fullname
   * is null. Afterwards a BLOCK mapping is upserted when filterUid is set and a BLOCK_CONTENT
   * mapping when contentUid is set, each with errors ignored. The result depends only on the row
   * update: true when exactly one row changed.
   */
  public boolean updateGaiAttributes(final GaiRecord record) throws DataRuntimeException {
    TransactionTemplate.SimpleDbWork<Boolean> function = new TransactionTemplate.SimpleDbWork<Boolean>() {
      public dbCall     call;
  
      @Override
      public dbCall getDbCall() {
        return call;
      }

      @Override
      public Boolean execute(DbConnection conn) throws SQLException {
        call = new dbCall("UpdateGAI");
        call.add(record.getField("name"));
        call.add(null == record.getField("fullname") ? "-" : record.getField("fullname"));
        call.add(record.getField("parentUid"));
        call.add(record.getField("saveDirectory"));
        call.add(record.getField("emailAddress"));
        call.add(record.getField("webAccessPasswordHash"));
        call.add(record.getField("webAccessPasswordSalt"));
        call.add(record.getField("databaseId"));
        int count = conn.update(call);

        call = new dbCall("RemoveGAIMapping");
        call.add(record.getField("databaseId"));

        if (null != record.getField("filterUid")) {
          call = new dbCall("AddOrUpdateGAIMapping");
          call.add(record.getField("filterUid"));
          call.add("BLOCK");
          call.add(record.getField("databaseId"));
          call.add("BLOCK");
          call.add(record.getField("filterUid"));
          call.add("BLOCK");
          call.ignoreErrorsSet(true);

          conn.update(call);
        }

        if (null != record.getField("contentUid")) {
          call = new dbCall("AddOrUpdateGAIMapping");
          call.add(record.getField("contentUid"));
          call.add("BLOCK_CONTENT");
          call.add(record.getField("databaseId"));
          call.add("BLOCK_CONTENT");
          call.add(record.getField("contentUid"));
          call.add("BLOCK_CONTENT");
          call.ignoreErrorsSet(true);
          
          conn.update(call);
        }

        return count == 1;
      }
    };
    
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    try {
      return tt.executeInTransaction(function);
    } catch (SQLException ex) {
      throw SqlQueryException.wrap(ex, function.getDbCall());
    }
  }

  /**
   * A record with a uid is treated as a group. If it also carries uidToAdapt, InsertGAIGroup is
   * used with that value as the explicit id and no password columns. Otherwise InsertGAI lets the
   * database assign the id. For example, a group with uidToAdapt "42" binds 42, name, fullname,
   * parentUid, saveDirectory, emailAddress and 1, which is seven values.
   */
  public long insertGai(final GaiRecord record) throws DataRuntimeException {
    TransactionTemplate.SimpleDbWork<Long> function = new TransactionTemplate.SimpleDbWork<Long>() {
      public dbCall     call;
  
      @Override
      public dbCall getDbCall() {
        return call;
      }

      @Override
      public Long execute(DbConnection conn) throws SQLException {
        boolean bIsgroup = record.hasUid();
  
        if (bIsgroup && null != record.getField("uidToAdapt"))  {
          call = new dbCall("InsertGAIGroup");
          call.add(record.getField("uidToAdapt"));
        }
        else {
          call = new dbCall("InsertGAI");
        }
  
        call.add(record.getField("name"));
        call.add(null == record.getField("fullname") ? "-" : record.getField("fullname"));
        call.add(record.getField("parentUid"));
        call.add(record.getField("saveDirectory"));
        call.add(record.getField("emailAddress"));
        call.add(bIsgroup?1:0);
        // Mirrors the choice of statement above, so password values are bound only for InsertGAI
        // and the count matches 8 versus 7.
        if (!bIsgroup || null == record.getField("uidToAdapt")) {
          call.add(record.getField("webAccessPasswordHash"));
          call.add(record.getField("webAccessPasswordSalt"));
        }
  
        // The generated key becomes the record's databaseId, and for groups also its uid, so a
        // group's uid equals its row id.
        long nUid = conn.insert(call).uniqueIdGet();
  
        record.putField("databaseId", String.valueOf(nUid));

        if (record.hasUid())
          record.putField("uid", String.valueOf(nUid));
  
        // Mappings are written after the insert because they need the new row id as
        // groupsandids_id_fk.
        if (null != record.getField("filterUid")) {
          call = new dbCall("AddOrUpdateGAIMapping");
          call.add(record.getField("filterUid"));
          call.add("BLOCK");
          call.add(record.getField("databaseId"));
          call.add("BLOCK");
          call.add(record.getField("filterUid"));
          call.add("BLOCK");
          call.ignoreErrorsSet(true);
  
          conn.update(call);
        }
  
        if (null != record.getField("contentUid")) {
          call = new dbCall("AddOrUpdateGAIMapping");
          call.add(record.getField("contentUid"));
          call.add("BLOCK_CONTENT");
          call.add(record.getField("databaseId"));
          call.add("BLOCK_CONTENT");
          call.add(record.getField("contentUid"));
          call.add("BLOCK_CONTENT");
          call.ignoreErrorsSet(true);
  
          conn.update(call);
        }
  
        return nUid;
      }
    };
    
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    try {
      return tt.executeInTransaction(function);
    } catch (SQLException ex) {
      throw SqlQueryException.wrap(ex, function.getDbCall());
    }
  }

  /**
   * Fills a new tree inside a transaction and assigns it to the field only after the whole load
   * succeeds; if the query throws, the previous tree stays in place. Returns the number of rows
   * that were added and found again in the tree.
   */
  public int loadAllGais() {
    GroupTree Tree = new GroupTree();
 
    final dbCall selectCall = new dbCall("SelectAllGAIs");

    try {
      TransactionTemplate tt = new TransactionTemplate(identityKey);
      int result = tt.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
        @Override
        public Integer execute(DbConnection conn) throws SQLException {
          List<dbRecord> gaiList = conn.query(selectCall);
          int nAdded = 0;
  
          for (dbRecord next : gaiList) {
            boolean bIsGroup = next.getValue("ISGROUP", (Boolean) null);
            long parentId = 0;
            long uid = 0;
            // Placeholder object used only to carry the uid and parent uid read from the row.
            GaiUser gaiPojo = new GaiUser("tmp", 0);
  
            // Groups use their row id as uid; accounts keep uid 0 and are identified by name.
            if (bIsGroup) {
              gaiPojo.setUid(next.getNumberValue("GROUPSANDIDS_ID").longValue());
              uid = gaiPojo.getUid();
            }
  
            String name = next.getValue("NAME", (String) null);
            String parentName = next.getValue("PARENT_NAME", (String) null);
            gaiPojo.setParentUid(next.getNumberValue("PARENT_ID").longValue());
            parentId = gaiPojo.getParentUid();
  
            // The two -1 arguments and the four defaultRealm values are the same for every row;
            // the policy uids come from the derived columns of GAI_SELECT_SQL.
            int nRet = Tree.addNode(name, uid, parentName, parentId,
                -1, -1, 
                next.getValue("POLICYDATABLOCK_UID", (String) null),
                next.getValue("POLICYDATABLOCKCONTENT_UID", (String) null),
                next.getValue("FULLNAME", (String) null),
                defaultRealm, 
                defaultRealm, 
                defaultRealm, 
                defaultRealm,
                next.getValue("REPORTEMAILADDRESS", (String) null),
                next.getValue("REPORTSAVEDIRECTORY", (String) null),
                next.getValue("WEBACCESSPASSWORDHASH", (String) null),
                next.getValue("WEBACCESSPASSWORDSALT", (String) null));
  
            // A nonzero return code is logged and the row is skipped without being counted.
            if (0 != nRet) {
              if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(ADAPTER_NAME, "loadGai", "Unable to add to tree, recieved return code:"+nRet+" for ("+uid+", " + name + ")");
              }
              continue;
            }
  
            // Looked up again the same way it was keyed: by uid for groups, by name for accounts.
            GaiUser gaiData = Tree.findNode((bIsGroup)?(Object)uid:(Object)name);
  
            if (null == gaiData) {
              if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(ADAPTER_NAME, "loadGai", "Unable to find newly added GAI for (" + uid + ", " + name + ")");
              }
              continue;
            }
  
            nAdded++;
  
            // Let's set the database ID for this data
            gaiData.setDatabaseId(next.getNumberValue("GROUPSANDIDS_ID").longValue());
          }
  
          return nAdded;
        }
      });
  
      // I need to swap the fresh tree
      tree = Tree;
  
      return result;
    } catch (SQLException ex) {
      throw SqlQueryException.wrap(ex, selectCall);
    } catch (DataRuntimeException dataEx) {
      throw dataEx;
    }
  }

  @Override
  public void refresh() {
    loadAllGais();
  }

  /**
   * Maps a row to the same fields insertGai and updateGaiAttributes read. Accounts get uid "0",
   * while groups get their row id; ids are stored as decimal strings.
   */
  public GaiRecord recordToAttributes(dbRecord record) {
    GaiRecord attrs = new GaiRecord();
    boolean bIsGroup = record.getValue("ISGROUP", (Boolean) null);
    long uid = 0;
    
    if (bIsGroup)
      uid = record.getNumberValue("GROUPSANDIDS_ID").longValue();
    
    attrs.putField("uid", String.valueOf(uid));
    attrs.putField("name", record.getValue("NAME", (String) null));
    attrs.putField("fullname", record.getValue("FULLNAME", (String) null));
    attrs.putField("saveDirectory", record.getValue("REPORTSAVEDIRECTORY", (String) null));
    attrs.putField("emailAddress", record.getValue("REPORTEMAILADDRESS", (String) null));
    attrs.putField("webAccessPasswordHash", record.getValue("WEBACCESSPASSWORDHASH", (String) null));
    attrs.putField("webAccessPasswordSalt", record.getValue("WEBACCESSPASSWORDSALT", (String) null));

    attrs.putField("parentUid", String.valueOf(record.getNumberValue("PARENT_ID").longValue()));
    attrs.putField("databaseId", String.valueOf(record.getNumberValue("GROUPSANDIDS_ID").longValue()));

    return attrs;
  }

  /**
   * Both flags are read from customer data and default to false when unset.
   */
  @Override
  public GaiIdNormalizer getIdNormalizer() {
    return new GaiIdNormalizer(
        ServiceLocator.getDataBooleanOr(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA,"GAI_USE_CASE_SENSITIVITY", false),
        ServiceLocator.getDataBooleanOr(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA,"GAI_USE_DOMAIN_NAMES", false)
    );
  }

  /**
   * Salt "-" marks a secret stored as is, which is returned directly. Otherwise a new 8-character
   * alphanumeric value (letters and digits, from SecureRandom) is persisted by account name with
   * salt "-" and returned. Later calls then return that same value until the password is changed.
   * An unknown account gives null.
   */
  @Override
  public String getAccountSecret(String acctId) {
    GaiUser gai = getDirectory().findByName(acctId);
    String tmpPwd = null;

    if (gai != null) {
      if (gai.getPasswordSalt().equals("-")) {
        return gai.getPasswordHash();
      } else {
        tmpPwd = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
        GaiRecord properties = gai.toGaiPropertiesWithParent(DeviceAddress.fourSerial);

        properties.putField("webAccessPasswordHash", tmpPwd);
        properties.putField("webAccessPasswordSalt", "-");

        HashMap<String, String> map = new HashMap<>();
        map.put("webAccessPasswordHash", tmpPwd);
        map.put("webAccessPasswordSalt", "-");

        ArrayList<String> list = new ArrayList<>();
        list.add(gai.getName());

        // Update the password in the database
        newUpdateOperation(new ArrayList<Long>(), list, map).provide();

        return tmpPwd;
      }
    }

    return null;
  }

  /**
   * Hashes the given secret with the account's stored salt and compares the UTF-8 string form with
   * the stored hash. An unknown account also gives FAILED.
   */
  @Override
  public LoginResult login(String acctId, String secret) {
    GaiUser gai = getDirectory().findByName(acctId);

    if (gai != null) {
      HashUtil.HashResult hash = HashUtil.hashWithSalt(secret, gai.getPasswordSalt());

      if (StringUtils.bytesToString(hash.getHash(), "UTF-8").equals(gai.getPasswordHash())) {
        return LoginResult.SUCCESS;
      } else {
        return LoginResult.FAILED;
      }
    }

    return LoginResult.FAILED;
  }

  /**
   * Returns FAILED for an unknown account and FAILED_TOKEN when the old secret does not match. On
   * a match, the new secret is hashed with a fresh salt, and both hash and salt are persisted by
   * account name through an update operation before returning SUCCESS.
   */
  @Override
  public TokenResult changePassword(String acctId, String old_secret, String new_secret) {
    GaiUser gai = getDirectory().findByName(acctId);

    if (gai != null) {
      if (matchesCurrentSecret(gai, old_secret)) {
        // Set the new password
        HashUtil.HashResult hash = HashUtil.hash(new_secret);
        GaiRecord properties = gai.toGaiPropertiesWithParent(DeviceAddress.fourSerial);

        properties.putField("webAccessPasswordHash", StringUtils.bytesToString(hash.getHash(), "UTF-8"));
        properties.putField("webAccessPasswordSalt", StringUtils.bytesToString(hash.getSalt(), "UTF-8"));

        HashMap<String, String> map = new HashMap<>();
        map.put("webAccessPasswordHash", StringUtils.bytesToString(hash.getHash(), "UTF-8"));
        map.put("webAccessPasswordSalt", StringUtils.bytesToString(hash.getSalt(), "UTF-8"));

        ArrayList<String> list = new ArrayList<>();
        list.add(gai.getName());

        // Update the password in the database
        newUpdateOperation(new ArrayList<Long>(), list, map).provide();

        return TokenResult.SUCCESS;
      }

      return TokenResult.FAILED_TOKEN;
    }

    return TokenResult.FAILED;
  }

  /**
   * Accepts both storage forms. With salt "-" the hash field holds the secret as written by
   * getAccountSecret and is compared directly; otherwise the secret is rehashed with the stored
   * salt.
   */
  private boolean matchesCurrentSecret(GaiUser gai, String secret) {
    if ("-".equals(gai.getPasswordSalt())) {
      return gai.getPasswordHash().equals(secret);
    }
    HashUtil.HashResult hash = HashUtil.hashWithSalt(secret, gai.getPasswordSalt());
    return StringUtils.bytesToString(hash.getHash(), "UTF-8").equals(gai.getPasswordHash());
  }
}
