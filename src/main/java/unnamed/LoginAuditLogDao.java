/*
 * Writes and reads rows of the loginauditlog table through prepared statements that DbManager
 * holds under names. The statements that createEntry, listEntries and findEntry name in their
 * dbCall objects are the ones registerStatements adds. Each public method builds a
 * TransactionTemplate for DeviceAddress.zeroSerial and runs its SQL in a SimpleDbWork callback. A
 * SQLException is rethrown wrapped together with the worker's dbCall. toLogEntry turns each
 * returned record into a LoginAuditLog.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

/**
 * Stores and reads login audit log entries.
 */
public class LoginAuditLogDao implements EntityRepository
{

	public void registerStatements() {
		// Each statement is added only if no statement is registered under its name yet, so
		// calling this again leaves the existing ones in place.
		if (DbManager.getInstance().getStatement("InsertLogEntry") == null)
		{
			PreparedQuery query = new PreparedQuery();
			// Values bind by position in the order createEntry adds them: ip, username, reason
			// into interface, result, then comment into serial.
			query.setSql("INSERT INTO loginauditlog (ipaddress, username, interface, result, serial) " + "VALUES (?, ?, ?, ?, ?)");
			query.setNumParams(5); // ipaddress, username, interface, result, serial
			DbManager.getInstance().addStatement("InsertLogEntry", query);
		}
		if (DbManager.getInstance().getStatement("SelectAllLogEntry") == null)
		{
			PreparedQuery query = new PreparedQuery();
			query.setSql("SELECT * FROM loginauditlog ORDER BY accessdate");
			query.setNumParams(0); 
			DbManager.getInstance().addStatement("SelectAllLogEntry", query);
		}
		if (DbManager.getInstance().getStatement("SelectLastLogEntryForSerial") == null)
		{
			PreparedQuery query = new PreparedQuery();
			// Sorting by accessdate descending with LIMIT 1 returns at most the single newest row
			// for that serial.
			query.setSql("SELECT * FROM loginauditlog WHERE serial = ? ORDER BY accessdate DESC LIMIT 1");
			query.setNumParams(1); 
			DbManager.getInstance().addStatement("SelectLastLogEntryForSerial", query);
		}
	}
	
	@Override
	public void createEntry(String ipAddress, String username, String reason, String result, String comment) {
		TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial); 
		TransactionTemplate.SimpleDbWork<Void> worker = new TransactionTemplate.SimpleDbWork<Void>(){

			@Override
			public Void execute(DbConnection dbCon) throws SQLException {
				dbCall dbcall = new dbCall("InsertLogEntry");
				dbcall.add(ipAddress);
				dbcall.add(username);
				dbcall.add(reason);
				dbcall.add(result);
				// A null comment is stored as the text "none", so the fifth parameter is never
				// null.
				dbcall.add((comment == null) ? "none" : comment);
				dbCon.insert(dbcall);
				return null;
			}
		};
		try {
			template.executeInTransaction(worker);
		} catch (SQLException e) {
			// The worker's dbCall is attached so the unchecked exception shows which call failed.
			throw SqlQueryException.wrap(e, worker.getDbCall());
		}
	}
	@Override
	public void saveEntry(LoginAuditLog logEntry) {
		createEntry(logEntry.getIpAddress(), logEntry.getUsername(), logEntry.getReason(), logEntry.getResult(), logEntry.getComment());
	}

	@Override
	public List<LoginAuditLog> listEntries() {
		List<LoginAuditLog> logEntries = new ArrayList<>();
		
		TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial); 
		TransactionTemplate.SimpleDbWork<List<LoginAuditLog>> worker = new TransactionTemplate.SimpleDbWork<>(){

			@Override
			public List<LoginAuditLog> execute(DbConnection dbCon) throws SQLException {
				List<LoginAuditLog> logEntryList = new ArrayList<>();
				for (dbRecord res : dbCon.query(new dbCall("SelectAllLogEntry"))) {
					logEntryList.add(toLogEntry(res));
				}
				return logEntryList;
			}
		};
		try {
			// The worker's list is copied into logEntries; rows keep their accessdate ascending
			// order.
			logEntries.addAll(template.executeInTransaction(worker));
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, worker.getDbCall());
		}
		return logEntries;
	}

	@Override
	public LoginAuditLog findEntry(String serial) {
		LoginAuditLog logEntry = null;
		
		TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial); 
		TransactionTemplate.SimpleDbWork<LoginAuditLog> worker = new TransactionTemplate.SimpleDbWork<>(){

			@Override
			public LoginAuditLog execute(DbConnection dbCon) throws SQLException {
				LoginAuditLog logEntry = null;
				dbCall dbcall = new dbCall("SelectLastLogEntryForSerial");
				dbcall.add(serial);
				List<dbRecord> resultList = dbCon.query(dbcall);
				// With no matching row, logEntry stays null, so findEntry returns null rather than
				// throwing.
				if (resultList.size() > 0) logEntry = toLogEntry(resultList.get(0));
				return logEntry;
			}
		};
		try {
			logEntry = template.executeInTransaction(worker);
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, worker.getDbCall());
		}
		return logEntry;
		
	}
	/**
	 * Missing string columns become empty strings and a missing accessdate becomes null. Reason
	 * comes from the INTERFACE column, mirroring the insert, and the serial column is not read
	 * back.
	 */
	private LoginAuditLog toLogEntry(dbRecord res) {
		LoginAuditLog logEntry = new LoginAuditLog();
		logEntry.setLogId(res.getNumberValue("LOGINAUDITLOG_ID").intValue());
		logEntry.setIpAddress(res.getValue("IPADDRESS",new String()));
		logEntry.setUsername(res.getValue("USERNAME",new String()));
		logEntry.setResult(res.getValue("RESULT", new String()));
		logEntry.setReason(res.getValue("INTERFACE", new String()));
		logEntry.setAccessDate(res.getValue("ACCESSDATE", (Date)null));
		return logEntry;
	}
	
}
