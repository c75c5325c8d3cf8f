package unnamed;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import wc.utils.logging.logging;

/**
 * MySQL variant that classifies SQLExceptions by vendor error code rather than SQLState.
 */
public class MySqlConnection extends DbConnection
{
	private static final String	MYSQL_LOG_SOURCE	= "dbConnectionMysql";

	public MySqlConnection(String alias)
	{
		super(alias);
	}

	/**
	 * Checks if the SQL Exception thrown during an execution of one of the query utilities methods is
	 * fatal.
	 * @param e The exception thrown during the execution.
	 * @return TRUE if the exception is fatal. FALSE if the exception is not fatal.
	 */
	@Override
	public Boolean isFatal(SQLException e) {
		// Every code except 1050, 1051 and 1061 is fatal, including 0 when the driver sets no
		// code. 1051 also counts as a missing table, and 1061 as a duplicate.
		int code = e.getErrorCode();
		return !(code == 1050 || code == 1061 || code == 1051);
	}

	/**
	 * Checks if a SQL Exception was caused by a missing table.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by a missing table.
	 */
	@Override
	public Boolean isMissingTable(SQLException e) {
		int code = e.getErrorCode();
		return code == 1051 || code == 1082 || code == 1146;
	}

	/**
	 * Checks if a SQL Exception was caused by the duplication of a record.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by duplicated record.
	 */
	@Override
	public Boolean isDuplicateRecord(SQLException e) {
		int code = e.getErrorCode();
		// 1022, 1060, 1062 and 1169 count as duplicates but stay fatal in isFatal.
		return code == 1022 || code == 1060 || code == 1061 || code == 1062 || code == 1169;
	}

	/**
	 * @return The value with each backslash doubled.
	 */
	@Override
	public String formatValue(String text) {
		// Only backslashes change and quotes are left as they are, so a\b becomes a\\b. A null
		// text throws.
		return text.replace("\\", "\\\\"); // Escape backslashes
	}

	/**
	 * Checks if a SQL Exception was caused by the user not having permission to create a table.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by new table permission denied.
	 */
	@Override
	public Boolean isPermissionDenied(SQLException e) {
		return false;
	}

	/**
	 * Checks the exception to determine if a connection should be terminated and reopened.
	 * @param e The exception to check.
	 * @return True if the connection should be closed and reopened.
	 */
	@Override
	public Boolean isConnectionError(SQLException e) {
		// Only SQLState 08S01 asks for a reconnect. A null state gives false.
		boolean shouldReconnect = (e.getSQLState() != null && e.getSQLState().equals("08S01"));

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(MYSQL_LOG_SOURCE, "checkConnectionException", "Connection should be closed and reopened? " + shouldReconnect);

		return shouldReconnect;
	}

	/**
	 * Logs the database metadata when medium logging is enabled.
	 */
	@Override
	public void initialize() {
		// Does nothing unless medium logging is enabled. Every exception is caught and logged, so
		// initialize never fails the caller. getTables with all arguments null lists every table.
		final String method = "dumpMetadata";
		if (logging.getInstance().pmedReady())
			try {
				DatabaseMetaData metaData = getDatabaseMetaData();
				if (metaData == null) {
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(MYSQL_LOG_SOURCE, method, "ERROR: no meta data found from the database connection");
				} else {
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, resultSetToString(metaData.getTables(null, null, null, null)));
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "isReadOnly(" + metaData.isReadOnly() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsColumnAliasing(" + metaData.supportsColumnAliasing() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsCorrelatedSubqueries(" + metaData.supportsCorrelatedSubqueries() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsGroupBy(" + metaData.supportsGroupBy() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsOrderByUnrelated(" + metaData.supportsOrderByUnrelated() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsLikeEscapeClause(" + metaData.supportsLikeEscapeClause() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsSelectForUpdate(" + metaData.supportsSelectForUpdate() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsOuterJoins(" + metaData.supportsOuterJoins() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsFullOuterJoins(" + metaData.supportsFullOuterJoins() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsLimitedOuterJoins(" + metaData.supportsLimitedOuterJoins() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsTransactions(" + metaData.supportsTransactions() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "supportsUnion(" + metaData.supportsUnion() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "getMaxConnections(" + metaData.getMaxConnections() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "getDriverName(" + metaData.getDriverName() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "getDriverVersion(" + metaData.getDriverVersion() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "getDatabaseProductName(" + metaData.getDatabaseProductName() + ")");
					logging.getInstance().pmed(MYSQL_LOG_SOURCE, method, "getDatabaseProductVersion(" + metaData.getDatabaseProductVersion() + ")");
				}
			} catch (SQLException e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(MYSQL_LOG_SOURCE, method, e);
			} catch (Exception e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(MYSQL_LOG_SOURCE, method, e);
			}
	}

	/**
	 * Gets the encoding for an output file when performing a backup of the database.
	 * @return Returns the encoding for the output file.
	 */
	@Override
	public String encodingFor(OutputFile outputFile) {
		// Every output file gets the same encoding, whatever outputFile is.
		return "UTF-8";
	}

	@Override
	public String getDatabaseName() {
		return "MySQL";
	}

}
