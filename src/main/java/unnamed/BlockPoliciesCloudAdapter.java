/*
 * Stores policies of one type as JSON text in the policydata table, and keeps the users and groups
 * each policy applies to as rows in policy_to_groupsandids. reset registers the named SQL
 * statements that the other methods use, so it needs to have run first. Each public operation runs
 * inside a TransactionTemplate for the identity key and wraps SQLException in SqlQueryException.
 * Reads parse the stored JSON and then, when asked, fill in users and groups from the mapping
 * table; writes serialize the policy without users and rewrite its mapping rows. Lookups filter on
 * policyType, but inserts write the policy's own typeUidGet, so a stored policy is found here only
 * when the two match.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.policy.policyData;

public class BlockPoliciesCloudAdapter<T extends policyData> extends AbstractIdentityAdapter implements PolicyStore<T>, Resettable {
  private static final String LOG_SOURCE = "BlockPoliciesCloudAdapter";
  /**
   * Converts between JSON and T; every read and every write goes through it with the
   * pretty_categories option set.
   */
  private final PolicyDataJson.Builder<T> policyJsonFactory;
  /**
   * Bound into every lookup and into count; add and update don't write it, because they take the
   * type from the policy.
   */
  private final String policyType;

  public BlockPoliciesCloudAdapter(DeviceAddress identityKey,
                                   PolicyDataJson.Builder<T> policyJsonFactory,
                                   String policyType) {
    super(identityKey);
    this.policyJsonFactory = policyJsonFactory;
    this.policyType = policyType;
  }

  @Override
  public void reset() {
    // Statement names are global in DbManager and checked by name only; instances with
    // different policy types share these, since the type is always a parameter.
    if (DbManager.getInstance().getStatement("PolicyDataBlockQuery") == null) {
      PreparedQuery getPolicyDataBlock = new PreparedQuery();
      getPolicyDataBlock.setSql("SELECT * FROM policydata WHERE UID = ? AND policy_type = ?");
      getPolicyDataBlock.setNumParams(2);
      DbManager.getInstance().addStatement("PolicyDataBlockQuery", getPolicyDataBlock);
    }

    if (DbManager.getInstance().getStatement("PolicyDataBlockByIdQuery") == null) {
      PreparedQuery getPolicyDataBlockById = new PreparedQuery();
      getPolicyDataBlockById.setSql("SELECT * FROM policydata WHERE policydata_id = ? AND policy_type = ?");
      getPolicyDataBlockById.setNumParams(2);
      DbManager.getInstance().addStatement("PolicyDataBlockByIdQuery", getPolicyDataBlockById);
    }

    if (DbManager.getInstance().getStatement("PolicyDataBlockQueryAll") == null) {
      PreparedQuery getPolicyDataBlockAllStatement = new PreparedQuery();
      getPolicyDataBlockAllStatement.setSql("SELECT * FROM policydata WHERE policy_type = ?");
      getPolicyDataBlockAllStatement.setNumParams(1);
      DbManager.getInstance().addStatement("PolicyDataBlockQueryAll", getPolicyDataBlockAllStatement);
    }

    if (DbManager.getInstance().getStatement("RemovePolicyDataBlock") == null) {
      PreparedQuery removePolicyDataBlock = new PreparedQuery();
      removePolicyDataBlock.setSql("DELETE FROM policydata WHERE policydata_id = ?");
      removePolicyDataBlock.setNumParams(1);
      DbManager.getInstance().addStatement("RemovePolicyDataBlock", removePolicyDataBlock);
    }

    if (DbManager.getInstance().getStatement("InsertPolicyDataBlock") == null) {
      PreparedQuery insertPolicyDataBlock = new PreparedQuery();
      insertPolicyDataBlock.setSql("INSERT INTO policydata (UID, policy_type, data) VALUES (?, ?, ?)");
      insertPolicyDataBlock.setNumParams(3);
      DbManager.getInstance().addStatement("InsertPolicyDataBlock", insertPolicyDataBlock);
    }

    if (DbManager.getInstance().getStatement("UpdatePolicyData") == null) {
      PreparedQuery updatePolicyData = new PreparedQuery();
      updatePolicyData.setSql("UPDATE policydata SET UID = ?, policy_type = ?, data = ? "
              + "WHERE policydata_id = ?");
      updatePolicyData.setNumParams(4);
      DbManager.getInstance().addStatement("UpdatePolicyData", updatePolicyData);
    }

    // Reads only the mapping rows marked isGroup = 1, and returns them as ids rather than names.
    if (DbManager.getInstance().getStatement("GetMappingGroups") == null) {
      PreparedQuery getGroupMappings = new PreparedQuery();
      getGroupMappings.setSql("SELECT groupsandids_id_fk FROM policy_to_groupsandids, groupsandids "
              + "WHERE groupsandids_id_fk = groupsandids_id AND isGroup = 1 "
              + "AND policydata_id_fk = ?");
      getGroupMappings.setNumParams(1);
      DbManager.getInstance().addStatement("GetMappingGroups", getGroupMappings);
    }

    // Users are the isGroup = 0 rows and come back by name, which matches how AddUserMapping
    // resolves them.
    if (DbManager.getInstance().getStatement("GetMappingUsers") == null) {
      PreparedQuery getUserMappings = new PreparedQuery();
      getUserMappings.setSql("SELECT name FROM policy_to_groupsandids, groupsandids "
              + "WHERE groupsandids_id_fk = groupsandids_id AND isGroup = 0 "
              + "AND policydata_id_fk = ?");
      getUserMappings.setNumParams(1);
      DbManager.getInstance().addStatement("GetMappingUsers", getUserMappings);
    }

    if (DbManager.getInstance().getStatement("RemoveMapping") == null) {
      PreparedQuery removeMapping = new PreparedQuery();
      removeMapping.setSql("DELETE FROM policy_to_groupsandids WHERE policydata_id_fk = ?");
      removeMapping.setNumParams(1);
      DbManager.getInstance().addStatement("RemoveMapping", removeMapping);
    }

    if (DbManager.getInstance().getStatement("AddGroupMapping") == null) {
      PreparedQuery addGroupMapping = new PreparedQuery();
      // The fourth parameter repeats the policy id, so a duplicate key moves the existing mapping
      // row to this policy instead of failing.
      addGroupMapping.setSql("INSERT INTO policy_to_groupsandids (policydata_id_fk, groupsandids_id_fk, policy_type) "
              + "VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE policydata_id_fk = ?");
      addGroupMapping.setNumParams(4);
      DbManager.getInstance().addStatement("AddGroupMapping", addGroupMapping);
    }

    if (DbManager.getInstance().getStatement("AddUserMapping") == null) {
      PreparedQuery addUserMapping = new PreparedQuery();
      // The subquery turns the user name into its groupsandids id and takes one row if the name
      // occurs more than once; an unknown name yields a NULL id.
      addUserMapping.setSql("INSERT INTO policy_to_groupsandids (policydata_id_fk, groupsandids_id_fk, policy_type) "
              + "VALUES(?, (SELECT groupsandids_id FROM groupsandids WHERE name=? AND isGroup=0 LIMIT 1), ?) "
              + "ON DUPLICATE KEY UPDATE policydata_id_fk = ?");
      addUserMapping.setNumParams(4);
      DbManager.getInstance().addStatement("AddUserMapping", addUserMapping);
    }
  }

  @Override
  public T getByName(final String name) {
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      return template.executeInTransaction(new TransactionTemplate.SimpleDbWork<T>() {
        @Override
        public T execute(DbConnection connection) throws SQLException {
          // The name is matched against the UID column; only the first matching row is used, and
          // null is returned when none match.
          dbCall query = new dbCall("PolicyDataBlockQuery");
          query.add(name);
          query.add(policyType);

          List<dbRecord> results = connection.query(query);

          if (results.size() > 0) {
            dbRecord result = results.get(0);
            return buildPolicy(connection, result, true);
          }

          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  @Override
  public T get(final int id) {
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      return template.executeInTransaction(new TransactionTemplate.SimpleDbWork<T>() {
        @Override
        public T execute(DbConnection connection) throws SQLException {
          // Keyed on the generated policydata_id, but still filtered by type, so an id that
          // belongs to another type returns null.
          dbCall query = new dbCall("PolicyDataBlockByIdQuery");
          query.add(id);
          query.add(policyType);

          List<dbRecord> results = connection.query(query);

          if (results.size() > 0) {
            dbRecord result = results.get(0);

            return buildPolicy(connection, result, true);
          }

          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  /**
   * Parses the row and, when loadDependants is true, adds its users and groups on the same
   * connection, inside the caller's transaction. JSON errors become DataRuntimeException, which
   * callers don't wrap.
   */
  private T buildPolicy(DbConnection connection, dbRecord record, boolean loadDependants) throws SQLException {
    final T policy;
    try {
      policy = parseRecord(record);
    } catch (JSONException ex) {
      throw new DataRuntimeException(ex);
    }

    if(loadDependants) {
      // The mapping loaders run directly on this connection rather than through a new template.
      // They read the database id that parseRecord has just set, so parsing must come first.
      loadUserMappings(policy).execute(connection);
      loadGroupMappings(policy).execute(connection);
    }
    return policy;
  }

  private T parseRecord(dbRecord result) throws JSONException {
    JSONObject jsonObject = new JSONObject(result.getValue("DATA", (String)null));
    // The option asks the builder for the same JSON form that add and update write.
    T policy = (T)this.policyJsonFactory.withOption("pretty_categories", Boolean.TRUE.toString()).build().fromJson(jsonObject);
    // The database id comes from the row's POLICYDATA_ID column, not from the JSON data.
    policy.databaseIdSet(result.getNumberValue("POLICYDATA_ID").intValue());

    return policy;
  }

  private TransactionTemplate.SimpleDbWork<Void> loadUserMappings(final T policy) {
    return new TransactionTemplate.SimpleDbWork<Void>() {
      @Override
      public Void execute(DbConnection connection) throws SQLException {
        int policydataId = policy.databaseIdGet();
        dbCall userMappingQuery = new dbCall("GetMappingUsers");
        userMappingQuery.add(policydataId);

        List<dbRecord> userResults = connection.query(userMappingQuery);
        for (dbRecord userResult : userResults) {
          // Each mapped user name is added to the policy already built from the JSON.
          policy.userAdd(userResult.getValue("NAME", (String) null));
        }

        return null;
      }
    };
  }

  private TransactionTemplate.SimpleDbWork<Void> loadGroupMappings(final T policy) {
    return new TransactionTemplate.SimpleDbWork<Void>() {
      @Override
      public Void execute(DbConnection connection) throws SQLException {
        int policydataId = policy.databaseIdGet();
        dbCall groupMappingQuery = new dbCall("GetMappingGroups");
        groupMappingQuery.add(policydataId);

        List<dbRecord> groupResults = connection.query(groupMappingQuery);
        for (dbRecord groupResult : groupResults) {
          // Group ids are converted to strings before groupAdd, so 42 becomes "42".
          policy.groupAdd(String.valueOf(groupResult.getNumberValue("GROUPSANDIDS_ID_FK")));
        }

        return null;
      }
    };
  }

  @Override
  public void add(final T policy) {
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection connection) throws SQLException {
          dbCall createEntry = new dbCall("InsertPolicyDataBlock");
          // The UID and the policy's own type id are added first and the JSON third, matching the
          // column order of the INSERT.
          createEntry.add(policy.uidGet());
          createEntry.add(policy.typeUidGet());

          final String jsonString;
          try {
            // Users are left out of the JSON because they are stored as mapping rows below and
            // reloaded from there on read.
            jsonString = policyJsonFactory
                    .setIncludeUsers(false)
                    .withOption("pretty_categories", Boolean.TRUE.toString())
                    .build().toJson(policy).toString();
          } catch (JSONException ex) {
            throw new DataRuntimeException(ex);
          }

          createEntry.add(jsonString);

          Long ruleId = connection.insert(createEntry).uniqueIdGet();

          // A generated id of -1 counts as a failed insert; throwing here ends the work before any
          // mapping is written.
          if (-1L == ruleId) {
            throw new DataRuntimeException("Unable to add policy, already exists?");
          }

          // The new id is written back onto the caller's object, so after add the same policy can
          // be passed to update or remove.
          policy.databaseIdSet(ruleId.intValue());

          // Groups are inserted by id and users by name; every mapping statement is marked
          // ignoreErrorsSet(true), while the policy delete and the policy update are marked false.
          for (Long group : policy.groupsGet()) {
            dbCall mappingStatement = new dbCall("AddGroupMapping");
            mappingStatement.add(ruleId);
            mappingStatement.add(group);
            mappingStatement.add(policy.typeUidGet());
            mappingStatement.add(ruleId);
            mappingStatement.ignoreErrorsSet(true);
            connection.execute(mappingStatement);
          }

          for (String user : policy.usersGet()) {
            dbCall mappingStatement = new dbCall("AddUserMapping");
            mappingStatement.add(ruleId);
            mappingStatement.add(user);
            mappingStatement.add(policy.typeUidGet());
            mappingStatement.add(ruleId);
            mappingStatement.ignoreErrorsSet(true);
            connection.execute(mappingStatement);
          }
          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  @Override
  public void remove(T policy) {
    final int databaseId = policy.databaseIdGet();
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection connection) throws SQLException {
          // Mapping rows are deleted before the policy row, so none is left pointing at an id that
          // no longer exists.
          dbCall removeOldMapping = new dbCall("RemoveMapping");
          removeOldMapping.add(databaseId);
          connection.execute(removeOldMapping);

          dbCall removePolicy = new dbCall("RemovePolicyDataBlock");
          removePolicy.add(databaseId);
          removePolicy.ignoreErrorsSet(false);
          connection.execute(removePolicy);

          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  @Override
  public void update(T policy) {
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection connection) throws SQLException {
          dbCall updateEntry = new dbCall("UpdatePolicyData");

          final String jsonString;
          try {
            jsonString = policyJsonFactory
                    .setIncludeUsers(false)
                    .withOption("pretty_categories", Boolean.TRUE.toString())
                    .build().toJson(policy).toString();
          } catch (JSONException ex) {
            throw new DataRuntimeException(ex);
          }

          // Parameter order matches the UPDATE: UID, type, data, then the id used in the WHERE
          // clause.
          updateEntry.add(policy.uidGet());
          updateEntry.add(policy.typeUidGet());
          updateEntry.add(jsonString);
          updateEntry.add(policy.databaseIdGet());
          updateEntry.ignoreErrorsSet(false);

          // The affected-row count decides the path: zero means no row had this id, the mappings
          // are left untouched, and an exception is thrown.
          int result = connection.update(updateEntry);

          if (result > 0) {
            int policyId = policy.databaseIdGet();

            // update mappings
            dbCall removeOldMapping = new dbCall("RemoveMapping");
            // All mappings of the policy are dropped and rebuilt from its current groups and
            // users, so those removed from the policy also disappear.
            removeOldMapping.add(policyId);
            connection.execute(removeOldMapping);

            for (Long group : policy.groupsGet()) {
              dbCall mappingStatement = new dbCall("AddGroupMapping");
              mappingStatement.add(policyId);
              mappingStatement.add(group);
              mappingStatement.add(policy.typeUidGet());
              mappingStatement.add(policyId);
              mappingStatement.ignoreErrorsSet(true);
              connection.execute(mappingStatement);
            }

            for (String user : policy.usersGet()) {
              dbCall mappingStatement = new dbCall("AddUserMapping");
              mappingStatement.add(policyId);
              mappingStatement.add(user);
              mappingStatement.add(policy.typeUidGet());
              mappingStatement.add(policyId);
              mappingStatement.ignoreErrorsSet(true);
              connection.execute(mappingStatement);
            }

          } else {
            throw new DataRuntimeException("Unable to update, no policy with id "
                    + policy.databaseIdGet() + " exists");
          }

          return null;
        }

      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  @Override
  public int count() {
    final String type = this.policyType;

    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      return template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
        @Override
        public Integer execute(DbConnection connection) throws SQLException {
          // An ad-hoc query with the type inlined, not a registered statement. COUNT yields one
          // row, so the loop returns on its first pass, and 0 is returned only if no row comes
          // back.
          List<dbRecord> results = connection.query("SELECT COUNT(1) AS count "
                  + "FROM policydata WHERE policy_type = '" + type + "'");
          for (dbRecord result : results) {
            return result.getNumberValue("COUNT").intValue();
          }

          return 0;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  @Override
  public void importEntries(String gateName,
                            String deviceAuthToken,
                            List list,
                            String gateToken) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void register(String in_gateName,
                       String in_gateToken,
                       String in_deviceAuth, 
                       String replyGate) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Collection<T> filter(final Defaults query) {
    final ArrayList<T> results = new ArrayList<>();
    TransactionTemplate template = new TransactionTemplate(this.identityKey);
    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection connection) throws SQLException {
          // Only the shared Defaults.INSTANCE is accepted, compared by identity; any other query
          // object raises DataRuntimeException.
          if (query == Defaults.INSTANCE) {
            dbCall getAllDataBlocks = new dbCall("PolicyDataBlockQueryAll");
            getAllDataBlocks.add(policyType);

            List<dbRecord> dbResults = connection.query(getAllDataBlocks);
            // Decides whether each policy also gets its users and groups; the value is unboxed, so
            // the defaults object needs to carry it.
            boolean loadAllDepedencies = (Boolean)query.getValue("loadAllDepedencies");

            for (dbRecord entry : dbResults) {
              // Every policy is parsed in this one transaction, and a parse failure aborts the
              // whole filter.
              T policy = buildPolicy(connection, entry, loadAllDepedencies);
              results.add(policy);
            }

          } else {
            throw new DataRuntimeException("Unknown query:" + query);
          }
          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }

    // The list is filled inside the work and returned after the transaction has finished.
    return results;
  }

}
