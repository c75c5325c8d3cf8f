/*
 * Records per-name byte counters in the bandwidthusage table in hourly buckets, and reads back
 * totals for the current calendar month. registerQueries needs to have run before the other
 * methods, because each dbCall names its prepared statement. Each write and each read runs as one
 * unit of work in a TransactionTemplate for the identity key, and SQL errors reach callers as
 * SqlQueryException. Both time cuts use the JVM default time zone through Calendar.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

public class BandwidthUsageAdapter extends AbstractIdentityAdapter implements ProxyTargetHolder {

  public BandwidthUsageAdapter(DeviceAddress identityKey) {
    super(identityKey);
  }

  public void registerQueries() {
    // Registration is checked by name, so repeated calls or several adapters register each
    // statement only once.
    if (DbManager.getInstance().getStatement("InsertUpdateBandwidthUsage") == null) {
      PreparedQuery insertUpdateStatsStatement = new PreparedQuery();
      // On a duplicate key the four counters add the new values to the stored ones instead of
      // replacing them, so several reports for the same row accumulate.
      insertUpdateStatsStatement.setSql("INSERT INTO bandwidthusage (username,client_bytes_in,client_bytes_out,server_bytes_in,server_bytes_out,datetime) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE client_bytes_in = client_bytes_in + VALUES(client_bytes_in), client_bytes_out = client_bytes_out + VALUES(client_bytes_out), server_bytes_in = server_bytes_in + VALUES(server_bytes_in), server_bytes_out = server_bytes_out + VALUES(server_bytes_out)");
      insertUpdateStatsStatement.setNumParams(6);
      DbManager.getInstance().addStatement("InsertUpdateBandwidthUsage", insertUpdateStatsStatement);
    }
    
    if(DbManager.getInstance().getStatement("GetBandwidthUsageFromDate") == null) {
      PreparedQuery getBandwidthUsageFromDateStmt = new PreparedQuery();
      // COALESCE turns the sums into 0 when no row matches, so the query yields one row even for a
      // month with no data.
      getBandwidthUsageFromDateStmt.setSql("SELECT COALESCE(SUM(client_bytes_in), 0) AS"
          + " client_bytes_in,"
          + " COALESCE(SUM(client_bytes_out), 0) AS client_bytes_out,"
          + " COALESCE(SUM(server_bytes_in), 0) AS server_bytes_in,"
          + " COALESCE(SUM(server_bytes_out), 0) AS server_bytes_out"
          + " FROM bandwidthusage WHERE datetime >= ?");
      getBandwidthUsageFromDateStmt.setNumParams(1);
      DbManager.getInstance().addStatement("GetBandwidthUsageFromDate", getBandwidthUsageFromDateStmt);
    }
  }

  @Override
  public void setBandwidthUsage(final StatsHolder stats) {
    TransactionTemplate.SimpleDbWork<Integer> setBandwidthUsage = new TransactionTemplate.SimpleDbWork<Integer>() {
      @Override
      public Integer execute(DbConnection connection) throws SQLException {
        dbCall upateCall = new dbCall("InsertUpdateBandwidthUsage");

        // Parameter order follows the INSERT column list: name, then primary, secondary, tertiary
        // and quaternary values become client bytes in, client bytes out, server bytes in and
        // server bytes out.
        upateCall.add(stats.getName());
        upateCall.add(stats.getPrimaryValue());
        upateCall.add(stats.getSecondaryValue());
        upateCall.add(stats.getTertiaryValue());
        upateCall.add(stats.getQuaternaryValue());
        // Truncation gives every report within one hour the same datetime, so that 10:47:33.250
        // and 10:05:00.000 both store 10:00:00.000 and can meet on a duplicate key.
        upateCall.add(truncateToHour(stats.getCreatedTime()));

        // The generated id goes back to the template, but setBandwidthUsage discards it.
        return connection.insert(upateCall).uniqueIdGet().intValue();

      }
    };

    TransactionTemplate template = new TransactionTemplate(getIdentityKey());
    try {
      template.executeInTransaction(setBandwidthUsage);
    } catch (SQLException e) {
      // The SQLException is rethrown wrapped together with the work's dbCall, so callers see
      // SqlQueryException instead.
      throw SqlQueryException.wrap(e, setBandwidthUsage.getDbCall());
    }

  }

  @Override
  public StatsHolder getBandwidthUsage() {
    TransactionTemplate.SimpleDbWork<StatsHolder> getBandwidthUsage = new TransactionTemplate.SimpleDbWork<StatsHolder>() {
      @Override
      public StatsHolder execute(DbConnection connection) throws SQLException {
        dbCall getBandwidthUsage = new dbCall("GetBandwidthUsageFromDate");
        getBandwidthUsage.add(startOfMonth());

        ArrayList<dbRecord> bandwidthResults = connection.query(getBandwidthUsage);
        
        StatsHolder holder = new StatsHolder();
        // The sums cover every username, so the holder carries a fixed name rather than one
        // user's.
        holder.setName("Enterprise");
        if (bandwidthResults.size() >= 1) {
          // Columns are read by their upper-case names, and the field mapping mirrors
          // setBandwidthUsage: primary is client bytes in and quaternary is server bytes out.
          holder.setPrimaryValue(bandwidthResults.get(0).getNumberValue("CLIENT_BYTES_IN").longValue());
          holder.setSecondaryValue(bandwidthResults.get(0).getNumberValue("CLIENT_BYTES_OUT").longValue());
          holder.setTertiaryValue(bandwidthResults.get(0).getNumberValue("SERVER_BYTES_IN").longValue());
          holder.setQuaternaryValue(bandwidthResults.get(0).getNumberValue("SERVER_BYTES_OUT").longValue());
          // The created time marks the start of the summed period, not the time of any stored row.
          holder.setCreatedTime(startOfMonth());
        }
        
        return holder;
      }
    };

    TransactionTemplate template = new TransactionTemplate(getIdentityKey());
    try {
      return template.executeInTransaction(getBandwidthUsage);
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, getBandwidthUsage.getDbCall());
    }
  }

  /**
   * Clears the minutes, seconds and milliseconds of an epoch-millisecond time in the default zone;
   * 10:47:33.250 becomes 10:00:00.000.
   */
  private long truncateToHour(long time) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(time));
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime().getTime();
  }
  
  /**
   * Returns midnight on day 1 of the current month in the default zone, as epoch milliseconds; on
   * day 17 at 15:20 it returns day 1 at 00:00:00.000. The query bound and the holder's created
   * time each call it separately.
   */
  private long startOfMonth() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime().getTime();
  }
}
