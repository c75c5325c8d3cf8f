package unnamed;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;

import wc.utils.logging.logging;

/**
 * Derby variant that classifies SQLExceptions by their SQLState text.
 */
public class DerbyConnection extends DbConnection
{
	private static final String	DERBY_LOG_SOURCE	= "dbConnectionDerby";

	public DerbyConnection(String alias)
	{
		super(alias);
	}

	/**
	 * Checks if the SQL Exception thrown during an execution of one of the query utilities methods is
	 * fatal.
	 * @param e The exception thrown during the execution.
	 * @return TRUE if the exception is fatal. FALSE if the exception is not fatal.
	 *
	 */
	@Override
	public Boolean isFatal(SQLException e) {
		// A null SQLState counts as not fatal. X0Y32 and the missing-table states 42X05 and 42Y07
		// are also not fatal. XIE0M counts as a missing table yet stays fatal.
		String sqlState = e.getSQLState();
		return sqlState != null && !sqlState.equals("X0Y32") && !sqlState.equals("42X05") && !sqlState.equals("42Y07");
	}

	/**
	 * Checks if a SQL Exception was caused by a missing table.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by a missing table.
	 */
	@Override
	public Boolean isMissingTable(SQLException e) {
		String sqlState = e.getSQLState();
		return sqlState != null && (sqlState.equals("42X05") || sqlState.equals("42Y07") ||
				sqlState.equals("XIE0M"));
	}

	/**
	 * Checks if a SQL Exception was caused by the duplication of a record.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by duplicated record.
	 */
	@Override
	public Boolean isDuplicateRecord(SQLException e) {
		// Unlike the other checks this has no null guard, so an exception without a SQLState
		// throws NullPointerException here.
		String sqlState = e.getSQLState();
		return sqlState.equals("23505"); // Duplicate
	}

	/**
	 * Checks if a SQL Exception was caused by the user not having permission to create a table.
	 * @param e The exception to check.
	 * @return True if the the exception was caused by new table permission denied.
	 */
	@Override
	public Boolean isPermissionDenied(SQLException e) {
		return false; // Not applicable for derby
	}

	/**
	 * Checks the exception to determine if a connection should be terminated and reopened.
	 * @param e The exception to check.
	 * @return True if the connection should be closed and reopened.
	 */
	@Override
	public Boolean isConnectionError(SQLException e) {
		// Only SQLNonTransientConnectionException and its subclasses ask for a reconnect. The
		// decision is logged at the minimum level together with the exception text.
		boolean shouldReconnect = (e instanceof SQLNonTransientConnectionException);

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(DERBY_LOG_SOURCE, "checkConnectionException", "Retry connection? " + shouldReconnect + ". " + e.toString());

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
						logging.getInstance().perr(DERBY_LOG_SOURCE, method, "ERROR: no meta data found from the database connection");
				} else {
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, resultSetToString(metaData.getTables(null, null, null, null)));
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "isReadOnly(" + metaData.isReadOnly() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsColumnAliasing(" + metaData.supportsColumnAliasing() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsCorrelatedSubqueries(" + metaData.supportsCorrelatedSubqueries() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsGroupBy(" + metaData.supportsGroupBy() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsOrderByUnrelated(" + metaData.supportsOrderByUnrelated() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsLikeEscapeClause(" + metaData.supportsLikeEscapeClause() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsSelectForUpdate(" + metaData.supportsSelectForUpdate() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsOuterJoins(" + metaData.supportsOuterJoins() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsFullOuterJoins(" + metaData.supportsFullOuterJoins() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsLimitedOuterJoins(" + metaData.supportsLimitedOuterJoins() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsTransactions(" + metaData.supportsTransactions() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "supportsUnion(" + metaData.supportsUnion() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "getMaxConnections(" + metaData.getMaxConnections() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "getDriverName(" + metaData.getDriverName() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "getDriverVersion(" + metaData.getDriverVersion() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "getDatabaseProductName(" + metaData.getDatabaseProductName() + ")");
					logging.getInstance().pmed(DERBY_LOG_SOURCE, method, "getDatabaseProductVersion(" + metaData.getDatabaseProductVersion() + ")");
				}
			} catch (SQLException e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(DERBY_LOG_SOURCE, method, e);
			} catch (Exception e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(DERBY_LOG_SOURCE, method, e);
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
		return "Derby";
	}

}
