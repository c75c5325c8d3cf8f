/*
 * Maps SQL Server error codes onto the checks that DbConnection defines, so callers can tell
 * fatal, missing-table, duplicate and permission errors apart without knowing vendor codes. Each
 * check reads only SQLException.getErrorCode(), so one code can satisfy several checks; for
 * example, 3701 counts as fatal, missing and permission denied. initialize() only writes database
 * metadata to the log, and only when medium-level logging is on. The remaining overrides pick the
 * text encoding per output file and give a fixed display name.
 */
package unnamed;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class DbConnectionSqlServer extends DbConnection {

	private static final String			sqlServerTag		= "dbConnectionSqlServer";

	/**
	 * Built from the product root path with "libs" and "sql" joined by the platform file
	 * separator, ending in a separator so file names can be appended directly.
	 */
	public static final String   sqlLibraryPath = utilProductPaths.createRootPath("libs" + utilProductPaths.getFileSeparator() + "sql" + utilProductPaths.getFileSeparator());

	public DbConnectionSqlServer(String defaultDatabase) {
		super( defaultDatabase );
	}

	@Override
	public Boolean isFatal(SQLException sqle) {
		int errorCode = sqle.getErrorCode();
		// The result is false only for 1913 and 2714; every other code, including 3701 and 208,
		// gives true. For example, 2627 gives true and 1913 gives false.
		return (	(errorCode == 3701)	// object does not exist
				||	(errorCode == 208)	// missing table
				||	((errorCode != 1913)	// ignore create index failed, it already exists
				&&	(errorCode != 2714))	// ignore creating object failed, it already exists
		);
	}
	
	@Override
	public Boolean isMissingTable( SQLException sqle ) {
		
		int errorCode = sqle.getErrorCode();
		
		return (errorCode == 208)	// missing table
		|| 	(errorCode == 3701)	// object does not exist
		;
	}

	@Override
	public Boolean isDuplicateRecord( SQLException sqle ) {
		
		int errorCode = sqle.getErrorCode();
		
		// Codes 1913 and 2714 are the same two that isFatal excludes, so a failed create of an
		// existing object counts as a duplicate rather than a fatal error.
		return (errorCode == 1913) // ignore create index failed, it already exists
		||	(errorCode == 2714) // ignore creating object failed, it already exists
		||  (errorCode == 2627) // duplicate key
		;
	}
    
	@Override
	public Boolean isPermissionDenied( SQLException sqle ) {
		
		int errorCode = sqle.getErrorCode();
		
		// 3701 is also reported by isMissingTable, so a missing object can match both checks.
		return errorCode == 3701 
				|| errorCode == 262  // permission denied
				|| errorCode == 4834 // permission denied
				;
	}

	@Override
	public Boolean isConnectionError(SQLException sqle ) {
		// Returns false for every error code, so no SQL Server error is classed as a connection
		// error.
		return false;
	}
	
	@Override
	public void initialize() {
		
		final String methodName = "dumpMetadata";
		
		// Unless medium-level logging is ready, the method returns without touching the database.
		if (logging.getInstance().pmedReady()) {
			try {
				DatabaseMetaData dbmd = getDatabaseMetaData();
				if ( dbmd == null)
				{
					if (logging.getInstance().perrReady()) logging.getInstance().perr(sqlServerTag, methodName, "ERROR: no meta data found from the database connection");
				}
				else
				{
					// Null for catalog, schema pattern, table pattern and types asks for every
					// table the connection can see.
					ResultSet rs = dbmd.getTables(null, null, null, null);
	
					logging.getInstance().pmed(sqlServerTag, methodName, resultSetToString(rs));
					logging.getInstance().pmed(sqlServerTag, methodName, "isReadOnly(" + dbmd.isReadOnly() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsColumnAliasing(" + dbmd.supportsColumnAliasing() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsCorrelatedSubqueries(" + dbmd.supportsCorrelatedSubqueries() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsGroupBy(" + dbmd.supportsGroupBy() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsOrderByUnrelated(" + dbmd.supportsOrderByUnrelated() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsLikeEscapeClause(" + dbmd.supportsLikeEscapeClause() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsSelectForUpdate(" + dbmd.supportsSelectForUpdate() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsOuterJoins(" + dbmd.supportsOuterJoins() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsFullOuterJoins(" + dbmd.supportsFullOuterJoins() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsLimitedOuterJoins(" + dbmd.supportsLimitedOuterJoins() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsTransactions(" + dbmd.supportsTransactions() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "supportsUnion(" + dbmd.supportsUnion() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "getMaxConnections(" + dbmd.getMaxConnections() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "getDriverName(" + dbmd.getDriverName() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "getDriverVersion(" + dbmd.getDriverVersion() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "getDatabaseProductName(" + dbmd.getDatabaseProductName() + ")");
					logging.getInstance().pmed(sqlServerTag, methodName, "getDatabaseProductVersion(" + dbmd.getDatabaseProductVersion() + ")");
				}	
			}
			catch (SQLException sqle) {
				// Errors are only logged, so initialize never throws to its caller.
				if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(sqlServerTag, methodName, sqle);
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(sqlServerTag, methodName, e);
			}
		}
	}

	@Override
	// User and domain files are written as UTF-16LE, everything else as UTF-8
	public String encodingFor(OutputFile type) {
		return OutputFile.isUserOrDomainFile(type) ? "UTF-16LE" : "UTF-8";
	}

	@Override
	public String getDatabaseName() {
		return "SQL Server";
	}
}
