package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

/**
 * A Data Access Object for the loginmetadata table.
 */
public class LoginMetaDataDao extends AbstractReportProvider implements CategoryStore{

  public LoginMetaDataDao(DeviceAddress identityKey) {
    super(identityKey);
}
  
  /**
   * Registers the five statements in the shared StatementManager under fixed names. A name already
   * present is skipped, so calling this again is harmless, and an existing statement under the
   * same name is kept as it is.
   */
  public void registerStatements(){
    if ( DbManager.getInstance().getStatement("SelectLoginMetaDataByLoginId") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("SELECT * FROM loginmetadata WHERE login_fk = ?");
      q.setNumParams(1);
      DbManager.getInstance().addStatement("SelectLoginMetaDataByLoginId", q);
    }
    if ( DbManager.getInstance().getStatement("SelectAllLoginMetaData") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("SELECT * FROM loginmetadata");
      q.setNumParams(0);
      DbManager.getInstance().addStatement("SelectAllLoginMetaData", q);
    }
    if ( DbManager.getInstance().getStatement("InsertLoginMetaData") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("INSERT INTO loginmetadata (login_fk, allowedGai) VALUES (?, ?)");
      q.setNumParams(2);
      DbManager.getInstance().addStatement("InsertLoginMetaData", q);
    }
    if ( DbManager.getInstance().getStatement("UpdateLoginMetaData") == null ){
      PreparedQuery q = new PreparedQuery();
      // The parameter order here fixes the binding order in save: the group id list, then the
      // login id, then the row id.
      q.setSql("UPDATE loginmetadata SET allowedGai = ?, login_fk = ? WHERE loginmetadata_id = ?");
      q.setNumParams(3);
      DbManager.getInstance().addStatement("UpdateLoginMetaData", q);
    }
    if ( DbManager.getInstance().getStatement("RemoveLoginMetaData") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("DELETE FROM loginmetadata WHERE loginmetadata_id = ?");
      q.setNumParams(1);
      DbManager.getInstance().addStatement("RemoveLoginMetaData", q);
    }
  }

  /**
   * Queries the loginmetadata table for a specific login id
   * @param   loginId the id of the login user to search for
   * @param   allGroupsAllowed true if the user can see all groups
   * @return  a GroupAccessList object representing the user
   */
  @SuppressWarnings("unchecked")
  @Override
  public GroupAccessList get(final int loginId, final boolean allGroupsAllowed){
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<GroupAccessList>(){
      @Override
      public GroupAccessList execute(DbConnection dbConn) throws SQLException{
        // Only the first matching row is used. If the login has no row, the method returns null
        // rather than an empty object.
        dbCall dc = new dbCall("SelectLoginMetaDataByLoginId");
        dc.add(loginId);

        List<dbRecord> rl = dbConn.query(dc);
        if ( rl.size() > 0 ){
          GroupAccessList group = mapRecord(rl.iterator().next());
          // The all-groups flag is not stored in the table. It comes from the argument on every
          // lookup, and rows returned by findAll never have it set.
          group.setAllGroupsAllowed(allGroupsAllowed);
          return group;
        }
        return null;
      }
    };
    try{
      return (GroupAccessList) tt.executeInTransaction(op);
    } catch (SQLException e) {
        throw SqlQueryException.wrap(e, op.getDbCall());
    }
  }

  /**
   * Updates or Inserts the passed object into the database
   * @param group the group to save
   */
  @Override
  public void update(GroupAccessList group){
    // The row id is held as the login metadata id, beside the login id, as mapRecord
    // fills them. A login metadata id of -1 marks an object that has no row yet.
    if ( group.getLoginMetaDataId() == -1 ){ //no loginmetadata_id yet
      add(group);
    } else {
      TransactionTemplate tt = new TransactionTemplate(identityKey);
      final GroupAccessList ga = group;
      TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<Void>(){
        @Override
        public Void execute(DbConnection dbConn) throws SQLException{
          dbCall dc = new dbCall("UpdateLoginMetaData");
          dc.add(joinGaiIds(group));
          dc.add(ga.getLoginId());
          dc.add(ga.getLoginMetaDataId());
          dbConn.update(dc);    
          return null;
        }
      };
      try{
        tt.executeInTransaction(op);
      } catch (SQLException e) {
          throw SqlQueryException.wrap(e, op.getDbCall());
      }
    }
  }

  /**
   * Inserts the passed object into the database
   * @param group the group to insert
   */
  @Override
  public void add(final GroupAccessList group){
    final GroupAccessList ga = group;
    TransactionTemplate tt = new TransactionTemplate(identityKey);
    TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<Void>(){
      @Override
      public Void execute(DbConnection dbConn) throws SQLException{
        dbCall dc = new dbCall("InsertLoginMetaData");
        // Binds the login id before the group list, matching the column order of
        // InsertLoginMetaData.
        dc.add(ga.getLoginId());
        dc.add(joinGaiIds(group));
        dbConn.insert(dc);
        return null;
      }
    };
    try{
      tt.executeInTransaction(op);
    } catch (SQLException e) {
        throw SqlQueryException.wrap(e, op.getDbCall());
    }
  }

   @Override
   public void remove(final GroupAccessList group){
    final GroupAccessList ga = group;
    TransactionTemplate tt = new TransactionTemplate(identityKey);
      TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<Void>(){
        @Override
        public Void execute(DbConnection dbConn) throws SQLException{
          dbCall dc = new dbCall("RemoveLoginMetaData");
          // Rows are removed by row id, so the object must come from a query; one that was never
          // stored still carries -1 here.
          dc.add(ga.getLoginMetaDataId());
          dbConn.execute(dc);
          return null;
        }
      };
      try{
        tt.executeInTransaction(op);
      } catch (SQLException e) {
          throw SqlQueryException.wrap(e, op.getDbCall());
      }
    }

  /**
   * Returns a list of GroupAccessList objects for all entries in the table
   * @return list of GroupAccessList objects representing all loginmetadata entries
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<GroupAccessList> getAll(){
    final List<GroupAccessList> metalist = new ArrayList<GroupAccessList>();
    TransactionTemplate tt = new TransactionTemplate(identityKey);
      TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<List<GroupAccessList>>(){
        @Override
        public List<GroupAccessList> execute(DbConnection dbConn) throws SQLException{
          List<GroupAccessList> list = new ArrayList<GroupAccessList>();
          dbCall dc = new dbCall("SelectAllLoginMetaData");
          List<dbRecord> rl = dbConn.query(dc);
          Iterator<dbRecord> it = rl.iterator();
          dbRecord curRecord;
          while (it.hasNext()){
            curRecord = it.next();
            list.add(mapRecord(curRecord));
          }
          return list;
        }
      };
      try{
        return (List) tt.executeInTransaction(op);
      } catch (SQLException e) {
          throw SqlQueryException.wrap(e, op.getDbCall());
      }
  }

  /**
   * A helper method that joins a GroupAccessList's group ids into a single string
   * @param group a group access list
   * @return a comma separated string of group ids for the passed group
   */
  private String joinGaiIds(GroupAccessList group){
    // Joins the ids with commas and no spaces: ids 3, 5 and 9 give "3,5,9", and an empty set gives
    // an empty string. mapRecord splits this same format.
    StringBuilder builder = new StringBuilder();
    Iterator<Long> it = group.getGroupIds().iterator();
    while ( it.hasNext() ){
      if ( builder.length() > 0 ) builder.append(",");
      builder.append(it.next());
    }
    return builder.toString();
  }

  /**
   * A helper method that maps a dbRecord (queried from the table) into a
   * GroupAccessList
   * @return the mapped GroupAccessList
   */
  private GroupAccessList mapRecord(dbRecord record){
    GroupAccessList group = new GroupAccessList();
    group.setLoginId(record.getNumberValue("LOGIN_FK").intValue());
    group.setLoginMetaDataId(record.getNumberValue("LOGINMETADATA_ID").intValue());
    String rawList = record.getValue("ALLOWEDGAI", (String)null);
    // Splits on commas. The tokenizer drops empty tokens, so "3,,5" yields two groups and an empty
    // string yields none. Each id is added as a string.
    StringTokenizer tokenizer = new StringTokenizer(rawList == null ? "" : rawList, ",");

    while ( tokenizer.hasMoreTokens() ){
      group.addGroup(tokenizer.nextToken());
    }
    return group;
  }
}
