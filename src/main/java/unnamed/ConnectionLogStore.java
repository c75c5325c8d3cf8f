/*
 * Keeps open-connection counts per timestamp in the connectionlog table. ensureQueries registers
 * two named statements in the shared DbManager, add upserts a count, and findBetween reads a time
 * range back as TimestampOffset objects. Each call runs in its own transaction under the device's
 * identity key, and SQL errors are rethrown wrapped with the failing call.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

public class ConnectionLogStore extends AbstractIdentityAdapter implements TimestampOffsetStore {

	public ConnectionLogStore(DeviceAddress config) {
		super(config);
	}
	
	public void ensureQueries() {
		// Each statement is registered only when absent, so repeated calls and other instances
		// reuse it; this must run before add or findBetween, which look the statements up by name.
		if (DbManager.getInstance().getStatement("InsertUpdateConnectionLog") == null) {
			final PreparedQuery stmt = new PreparedQuery();
			final String sql = "INSERT INTO " + 
					"connectionlog " +
					"(time,openconnectioncount) " +
					"VALUES(?,?) " +
					"ON DUPLICATE KEY UPDATE " +
					"openconnectioncount = openconnectioncount + VALUES(openconnectioncount)";
			stmt.setSql(sql);
			stmt.setNumParams(2);

			DbManager.getInstance().addStatement("InsertUpdateConnectionLog", stmt);
		}
		if (DbManager.getInstance().getStatement("GetOpenConnectionsFromDate") == null) {

			final PreparedQuery stmt = new PreparedQuery();
			// Both bounds are exclusive: for start 1000 and end 2000, rows at 1000 or 2000 are
			// left out.
			final String sql = "SELECT * FROM connectionlog WHERE time > ? and time < ?";
			stmt.setSql(sql);
			stmt.setNumParams(2);

			DbManager.getInstance().addStatement("GetOpenConnectionsFromDate", stmt);

		}
	}
	
	@Override
	public void add(TimestampOffset entry) {
		final TransactionTemplate tmpl = new TransactionTemplate(this.getIdentityKey());
		final TransactionTemplate.SimpleDbWork<Integer> dbWork = new TransactionTemplate.SimpleDbWork<Integer>() {

			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				final dbCall call = new dbCall("InsertUpdateConnectionLog");
				call.add(entry.getEpochMillis());
				// The entry's offset is what gets stored as the open connection count.
				call.add(entry.getOffset());
				// The generated id is returned by the work but discarded by add.
				return conn.insert(call).uniqueIdGet().intValue();
			}
		};			
		try {
			tmpl.executeInTransaction(dbWork);
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, dbWork.getDbCall());
		}
	}
	
	@Override
	public List<TimestampOffset> findBetween(long start, long end) {
		final TransactionTemplate tmpl = new TransactionTemplate(this.getIdentityKey());
		final TransactionTemplate.SimpleDbWork<List<TimestampOffset>> dbWork = new TransactionTemplate.SimpleDbWork<List<TimestampOffset>>() {

			@Override
			public List<TimestampOffset> execute(DbConnection conn) throws SQLException {
				final List<TimestampOffset> result = new ArrayList<>();
				final dbCall call = new dbCall("GetOpenConnectionsFromDate");
				call.add(start);
				call.add(end);
				conn.query(call).stream().forEach(rec-> result.add(toConnectionLogEntry(rec)));
				return result;
			}
		};
		
		try {
			return tmpl.executeInTransaction(dbWork);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, dbWork.getDbCall());
		}
	}
	
	private TimestampOffset toConnectionLogEntry(dbRecord rec) {
		final TimestampOffset result = new TimestampOffset();
		// Columns are read by upper-case name, and each numeric value is narrowed to long.
		result.setEpochMillis(rec.getNumberValue("TIME").longValue());
		result.setOffset(rec.getNumberValue("OPENCONNECTIONCOUNT").longValue());
		return result;
	}

}
