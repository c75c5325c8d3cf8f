/*
 * Records sent emails in the emailhistory table and reads back the newest 25. registerStatements
 * must run first so the InsertEmailHistory and QueryLast25Emails names resolve. newEntry hands out
 * a builder bound to this DAO, submit writes one builder as a row inside a transaction, and
 * listRecords maps rows back into builders through mapRecord.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

/**
 * A Data Access Object for the emailhistory table.
 */
public class EmailHistoryDao implements ProxyRegistry{

  /**
   * Registers each statement only if its name is not already taken, so repeated calls keep the
   * first registration.
   */
  public void registerStatements(){
    if ( DbManager.getInstance().getStatement("InsertEmailHistory") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("INSERT INTO emailhistory (type,subject,recipient,datetime) VALUES(?,?,?,?)");
      q.setNumParams(4);
      DbManager.getInstance().addStatement("InsertEmailHistory", q);
    }
    
    if ( DbManager.getInstance().getStatement("QueryLast25Emails") == null ){
      PreparedQuery q = new PreparedQuery();
      q.setSql("SELECT * FROM emailhistory ORDER BY datetime DESC LIMIT 25");
      q.setNumParams(0);
      DbManager.getInstance().addStatement("QueryLast25Emails", q);
    }
  }
  
  @Override
  public ConfigBuilder newEntry(){
    return new TaskBuilderImpl(this);
  }

  @Override
  public void submit(final ConfigBuilder task){
    TransactionTemplate tt = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<Integer>(){
      @Override
      public Integer execute(DbConnection dbConn) throws SQLException{
        // Parameters follow the column order of the INSERT: type, subject, recipient, then the
        // timestamp as datetime.
        dbCall dc = new dbCall("InsertEmailHistory");
        dc.add(task.getType());
        dc.add(task.getSubject());
        dc.add(task.getRecipient());
        dc.add(task.getTimestamp());
        return dbConn.insert(dc).uniqueIdGet().intValue();
      }
    };
    try{
      tt.executeInTransaction(op);
    } catch (SQLException e) {
        // SQL failures escape as SqlQueryException carrying the failing dbCall.
        throw SqlQueryException.wrap(e, op.getDbCall());
    }

  }
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public List<ConfigBuilder> listRecords() {
	  List<ConfigBuilder> tasks = new ArrayList<ConfigBuilder>();
	    TransactionTemplate tt = new TransactionTemplate(DeviceAddress.zeroSerial);
	    TransactionTemplate.SimpleDbWork op = new TransactionTemplate.SimpleDbWork<List<ConfigBuilder>>() {
	      @Override
	      public List<ConfigBuilder> execute(DbConnection dbConn) throws SQLException{
	        List<ConfigBuilder> list = new ArrayList<ConfigBuilder>();
	        dbCall dc = new dbCall("QueryLast25Emails");
	        List<dbRecord> rl = dbConn.query(dc);
	        Iterator<dbRecord> it = rl.iterator();
	        dbRecord curRecord;
	        // Rows arrive newest first and the list keeps that order; an empty table yields an
	        // empty list.
	        while ( it.hasNext() ){
	          curRecord = it.next();
	          ConfigBuilder task = mapRecord(curRecord);
	          list.add(task);	          
	        }
	        return list;
	      }
	    };
	    try{	      
	      tasks.addAll( (List<ConfigBuilder>)tt.executeInTransaction(op) );
	      return tasks;
	    } catch (SQLException e) {
	        throw SqlQueryException.wrap(e, op.getDbCall());
	    }  
  }
  private ConfigBuilder mapRecord(dbRecord record){
	  ConfigBuilder config = newEntry();
	  // Column names are read in upper case; DATETIME is taken as a number and narrowed to a long,
	  // while missing text columns default to null.
	  config.setTimestamp(record.getNumberValue("DATETIME").longValue());
	  config.setRecipient(record.getValue("RECIPIENT", (String)null));
	  config.setSubject(record.getValue("SUBJECT", (String)null));
	  config.setType(record.getValue("TYPE", (String)null));
	  return config;
  }
}
