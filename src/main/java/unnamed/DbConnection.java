/*
 * Wraps one JDBC Connection for a named database and runs statements, queries, inserts, updates
 * and file-based bulk loads through it, while subclasses supply how SQLExceptions are classified,
 * which encoding each output file uses, and the database name. Most operations share one error
 * path: on a connection error they set failed and reconnecting, take a replacement connection from
 * DbManager's config for dbName, run themselves once more, and then clear both flags. A second
 * connection error during that retry is thrown, because reconnecting is already set. Missing-table
 * errors usually lead to createTables with DbManager's schema. The connection field starts as
 * null, so setConnection must supply one before any statement runs, and the transaction methods
 * keep the autoCommit field in step with that connection.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * Base for database-specific connections. It holds one JDBC Connection and classifies
 * SQLExceptions through the abstract checks. On a connection error it reconnects through
 * DbManager and retries the call once.
 */
public abstract class DbConnection {

    /**
     * Component label passed to the logging calls in this class, except bulkInsert's own pmin and
     * pdebug lines, which log the method and table names instead.
     */
    private static final String COMPONENT_NAME = "dbConnection";

    /**
     * Key used to look up this connection's config in DbManager. The same config is used for
     * releasing the connection and for getting a replacement after a connection error.
     */
    private String dbName;
    /**
     * Live JDBC connection. It is null until setConnection runs and again after releaseConnection,
     * and the reconnect paths replace it in place with whatever getCachedConnection returns.
     */
    private Connection connection;

    /**
     * Cached copy of the connection's auto-commit mode. rollback, endTransaction and forceCommit
     * read this field rather than asking the connection, so it must change whenever the
     * connection's mode changes.
     */
    private boolean autoCommit;
    /**
     * Folder that receives the temp files written by buildBulkInsertFile. Its canonical path is
     * also the base for the output-file parameter in bulkInsert.
     */
    private File directory;

    /**
     * Prepared statements kept by the dbCall query methods, keyed by statement name. The query
     * methods clear it whenever they replace the connection, because the cached statements were
     * prepared on the old one.
     */
    private HashMap<String, PreparedStatement> statementCache;
    /**
     * Enabled in the constructor from the config. While it is false, the query methods close each
     * statement after use instead of storing it in statementCache.
     */
    private boolean cacheStatements = false;
    /**
     * True only while a retry after a connection error is running. A connection error seen during
     * that retry is rethrown instead of retried again, which keeps the recursive methods to one
     * reconnect per call.
     */
    private boolean reconnecting = false;
    /**
     * Set when the current connection hits an error and handed to the config in releaseConnection.
     * The reconnect paths reset it to false only after their retry returns normally.
     */
    private boolean failed = false;

   

	/**
	 * The constructor reads the config for dbName from the DbManager singleton, so DbManager must
	 * already know that name when this object is built. No connection is opened here;
	 * setConnection supplies one later.
	 */
	public DbConnection(String dbName) {
        this.dbName = dbName;
        connection = null;
        autoCommit = true;
        // The default folder comes from utilProductPaths; setDirectory can replace it before the
        // first bulk load.
        directory = new File(utilProductPaths.getDbDirectory());
        statementCache = new HashMap<String, PreparedStatement>();
        // Statement caching is decided once, at construction. Later changes to the config do not
        // affect this object.
        if (DbManager.getInstance().getConfig(this.dbName).isCacheActive()) {
            cacheStatements = true;
        }
    }

    

    /**
     * Subclass test for errors that cannot be recovered from. In both execute methods, a fatal
     * error is logged and rethrown, while an error matching no check is only logged at pmin level.
     */
    public abstract Boolean isFatal(SQLException e);

    /**
     * Subclass test for a missing table. query, queryWithHandler, update(dbCall) and
     * insertOrUpdate respond by calling createTables without dropping, so the schema must tolerate
     * tables that already exist.
     */
    public abstract Boolean isMissingTable(SQLException e);

    /**
     * Check to see if the SQLException is a duplicate record exception.
     *
     * @param e
     * @return boolean
     */
    public abstract Boolean isDuplicateRecord(SQLException e);

    /**
     * Check to see if the SQLExcpetion is a database permissions denied
     * exception.
     *
     * @param e
     * @return boolean
     */
    public abstract Boolean isPermissionDenied(SQLException e);

    /**
     * Check to see if the SQLExcpetion is a database timeout or connection
     * refused exception.
     *
     * @param e
     * @return boolean
     */
    public abstract Boolean isConnectionError(SQLException e);

    public abstract void initialize();

    /**
     * OutputFile encoding may differ based on what database we are going
     * against, so the specific connection prescribes it directly based on
     * that connection's underlying Database.
     *
     * @param e The enumerated Output file value for which we need the
     * encoding.
     * @return the string value of the encoding needed to build that file.
     */
    public abstract String encodingFor(OutputFile e);

    public abstract String getDatabaseName();

    /**
     * Adopts the given connection and copies its current auto-commit mode into autoCommit. The
     * transaction methods then start from the connection's real state, not the constructor default
     * of true.
     */
    public void setConnection(Connection conn) throws SQLException {
        connection = conn;
        autoCommit = connection.getAutoCommit();
    }

    /**
     * Function to release the db connection
     */
    public void releaseConnection() {
        // The config receives the failed flag together with the connection, so it learns whether
        // this connection last ended with an error that was not recovered.
        if (connection != null) {
            DbManager.getInstance().getConfig(dbName).releaseConnection(connection, failed);
        }
        // After this point the object has no connection. rollback and getDatabaseMetaData treat
        // null as "no connection"; any other statement needs a new setConnection first.
        connection = null;
    }

    /**
     * Create db tables
     *
     * @param schema
     * @param dropFirst
     * @throws SQLException
     */
    public void createTables(SchemaStatements schema, boolean dropFirst)
            throws SQLException {
        final String methodName = "insertTable";
        final String SQL_ERROR = "ERROR:(%s) + SQL State:(%s) Error code:(%s)";
        final String CALL_FORMAT = "%s(%s)";

        // Runs the drops (only when dropFirst is set), then the creates, then the indexes, in that
        // order, because indexes need their tables to exist. Each statement goes through
        // execute(dbCall), so the connection-retry and error classification of that method apply
        // to each one.
        try {
            if (dropFirst) {
                for (String drop : schema.getDrops()) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(COMPONENT_NAME, methodName, java.lang.String.format(CALL_FORMAT, "dropping", drop));
                    }
                    // execute(dbCall) already logs and absorbs errors that are neither connection,
                    // permission nor fatal errors, for example dropping a table that is not there.
                    // Such an error does not stop the loop.
                    execute(new dbCall(drop));
                }
            }

            for (String create : schema.getCreates()) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(COMPONENT_NAME, methodName, java.lang.String.format(CALL_FORMAT, "creating", create));
                }
                execute(new dbCall(create));
            }

            for (String index : schema.getIndexes()) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(COMPONENT_NAME, methodName, java.lang.String.format(CALL_FORMAT, "indexing", index));
                }
                execute(new dbCall(index));
            }

        } catch (SQLException e) {
            // Only permission errors are rethrown to the caller. Any other SQLException that gets
            // out of execute is logged, and the method then returns normally; the statements after
            // the failing one are not run.
            if (isPermissionDenied(e)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(COMPONENT_NAME, methodName, java.lang.String.format(SQL_ERROR, e, e.getSQLState(), e.getErrorCode()));
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                }

                loggingEvent.systemError("Cannot create db tables :"
                        + "Database denied user rights for this login.");
                throw e;
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(COMPONENT_NAME, methodName, java.lang.String.format(SQL_ERROR, e, e.getSQLState(), e.getErrorCode()));
                }
            }
        }
    }

    /**
     * Function to call stored procedures.
     *
     * @param dbc
     */
    public void execute(dbCall dbc) throws SQLException {
        final String methodName = "execute";

        // Prepares the call on the current connection and runs it once. Any result it produces is
        // discarded, and the statement is closed on success.
        try {
            PreparedStatement stmt = dbc.prepare(connection);
            stmt.execute();
            stmt.close();
        } catch (SQLException e) {
            // When the call is marked to ignore errors, every SQLException, even a connection
            // error, is reported through loggingEvent and dropped. No reconnect is attempted, and
            // failed is left unchanged.
            if (dbc.ignoreErrorsGet()) {
                loggingEvent.systemError("Ignoring error (" + e + ") when calling " + dbc.statementNameGet() + " as "
                        + dbc.formattedStatementGet() + ". " + dbc.getParameters());
            } else {
                // failed is set before the error is classified, so it also stays true after the
                // non-fatal branch below, which only logs the error.
                failed = true;
                if (isConnectionError(e)) {

                    // This branch is reached only from the nested call made during a reconnect. A
                    // second connection error therefore ends the attempt and is rethrown up
                    // through the outer call.
                    if (reconnecting) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Connection issue."
                                    + "(" + e + ")"
                                    + " + SQL State:(" + e.getSQLState() + ")"
                                    + " Error code:(" + e.getErrorCode() + ")");
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                        }

                        loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                        throw e;
                    } else {
                        loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                        // The flag is set before the recursive call so that the nested execute
                        // sees it. The finally block restores it even when the retry throws.
                        reconnecting = true;
                        try {
                            // getCachedConnection receives the broken connection, and its return
                            // value becomes the connection used by this and later calls.
                            this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                            execute(dbc);
                        } finally {
                            reconnecting = false;
                        }
                        // Reached only if the retried execute returned normally, so failed
                        // reflects the new connection.
                        failed = false;
                    }
                } else if (isPermissionDenied(e)) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                    }
                    loggingEvent.systemError("Cannot access db: Database denied user rights for this login.");
                    throw e;
                } else if (isFatal(e)) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");

                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                    }

                    throw e;
                } else {
                    // Errors that match none of the checks are logged at pmin level, and the
                    // method returns as if the call had succeeded.
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(COMPONENT_NAME, methodName, "INFO:(" + e + ")");
                    }
                }

            }
        }

    }

    /**
     * Direct call to execute database updates using a string to represent the
     * SQL to be called
     *
     * @param sql Statement sql
     */
    public void execute(String sql) throws SQLException {
        final String methodName = "execute";
        // Same flow as execute(dbCall), but built from raw SQL. There is no ignore-errors option
        // and no permission check, and failed is set only for connection errors.
        try {
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.execute();
            stmt.close();
        } catch (SQLException e) {
            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        // The retry uses the same SQL text on the new connection. A connection
                        // error inside it is rethrown because reconnecting is still true.
                        execute(sql);
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }

            } else if (isFatal(e)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")"
                            + " + SQL State:(" + e.getSQLState() + ")"
                            + " Error code:(" + e.getErrorCode() + ")");

                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                }
                throw e;
            } else {
                // Non-fatal errors, including a missing table, are only logged here; no tables are
                // created.
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(COMPONENT_NAME, methodName, "INFO:(" + e + ")");
                }

            }

        }
    }

    /**
     * Function to call procedures and return results from them.
     *
     * @param dbc
     * @return the rows returned by the query
     * @throws SQLException
     */
    public ArrayList<dbRecord> query(dbCall dbc) throws SQLException {
        ResultSetMetaData metadata;
        ResultSet results;
        PreparedStatement pstmt;
        final String methodName = "query";
        ArrayList<dbRecord> result = new ArrayList<dbRecord>();

        // Reuses a cached statement when one exists for this statement name and rebinds the call's
        // parameters on it through dbc.prepare(pstmt). Otherwise it prepares a new statement on
        // the current connection.
        try {
            pstmt = statementCache.get(dbc.statementNameGet());
            if (pstmt != null) {
                dbc.prepare(pstmt);
            } else {
                pstmt = dbc.prepare(connection);
            }

            results = pstmt.executeQuery();

            // Column metadata is read once per result, before any row is fetched, and reused for
            // every row.
            metadata = results.getMetaData();
            int columns = metadata.getColumnCount();
            ArrayList<String> columnNames = new ArrayList<String>(columns);
            HashMap<String, String> columnTypes = new HashMap<String, String>();

            for (int columnIndex = 1; columnIndex <= columns; columnIndex++) {
                // Names and type names are uppercased so dbRecord keys do not depend on how the
                // driver reports case. For example, a column reported as "userId" of type
                // "varchar" is stored under "USERID" with type "VARCHAR".
                columnNames.add(metadata.getColumnName(columnIndex).toUpperCase());
                columnTypes.put(metadata.getColumnName(columnIndex).toUpperCase(),
                        metadata.getColumnTypeName(columnIndex).toUpperCase());
            }

            while (results.next()) {
                dbRecord row = new dbRecord();
                for (String columnName : columnNames) {
                    // Values are fetched by column label. If two columns share a name after
                    // uppercasing, JDBC returns the first matching column, and columnTypes keeps
                    // the type of the last one.
                    row.setValue(columnName,
                            results.getObject(columnName),
                            columnTypes.get(columnName));
                }
                result.add(row);
            }
            // The statement is closed (which also closes its ResultSet under JDBC) when caching is
            // off or the call uses properties formatting. Otherwise its parameters are cleared, it
            // is stored for the next call with the same name, and only the ResultSet is closed.
            if (!cacheStatements || dbc.usePropertiesFormattingGet()) {
                pstmt.close();
            } else {
                pstmt.clearParameters();
                statementCache.put(dbc.statementNameGet(), pstmt);
                results.close();
            }
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")"
                        + "+ SQLState from query: (" + e.getSQLState() + ")"
                        + "error code:(" + e.getErrorCode() + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "Formatted Statement : " + dbc.statementNameGet() + " :(" + dbc.formattedStatementGet());
            }

            // Connection errors are retried once on a new connection. Missing tables trigger
            // createTables, and every other error is reported as fatal and rethrown.
            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, "execute", "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, "execute: PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        // The cached statements were prepared on the old connection, so the cache
                        // is emptied before the retry prepares fresh ones.
                        statementCache.clear();
                        // Rows read before the error are dropped, so a successful
                        // retry returns exactly its own rows.
                        result.clear();
                        // The recursive call builds its own list, and its rows are copied into
                        // result, which is the list this call returns.
                        result.addAll(query(dbc));
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }
            } else if (isMissingTable(e)) {
                // Tables are created but the query is not run again, so the caller gets result
                // without the rows it asked for.
                createTables(DbManager.getInstance().getSchema(), false);
            } else {
                loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                }
                throw e;
            }
        }

        return result;
    }
    
    /**
     * Runs a dbCall like query(dbCall) but passes the ResultSet to handler.mapRow and returns the
     * int the handler gives back. The statement cache, the single reconnect and the missing-table
     * handling work the same way as in query(dbCall).
     */
    public int queryWithHandler(dbCall dbc, ResultSetMapper handler) throws SQLException {
        ResultSetMetaData metadata;
        ResultSet results;
        PreparedStatement pstmt;
        final String methodName = "query";
        int result = 0;

        try {
            pstmt = statementCache.get(dbc.statementNameGet());
            if (pstmt!=null) {
                dbc.prepare(pstmt);
            } else {
                pstmt = dbc.prepare(connection);
            }

            results = pstmt.executeQuery();

            // mapRow receives the freshly executed ResultSet, positioned before the first row, and
            // is responsible for walking it. Its int becomes the return value.
            result = handler.mapRow(results);

            // Same caching rule as query(dbCall). On the cached path the ResultSet is closed here
            // after the handler returns, so the handler must not keep it.
            if (!cacheStatements || dbc.usePropertiesFormattingGet()) {
                pstmt.close();
            } else {
                pstmt.clearParameters();
                statementCache.put(dbc.statementNameGet(), pstmt);
                results.close();
            }
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")"
                        + "+ SQLState from query: (" + e.getSQLState() + ")"
                        + "error code:(" + e.getErrorCode() + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "Formatted Statement : " + dbc.statementNameGet() + " :(" + dbc.formattedStatementGet());
            }

            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, "execute", "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, "execute: PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        statementCache.clear();
                        // The retry's int replaces result. A connection error inside the retry is
                        // rethrown because reconnecting is still set.
                        result = queryWithHandler(dbc, handler);
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }
            } else if (isMissingTable(e)) {
                // After the tables are created, result is still 0, and that is what the caller
                // receives.
                createTables(DbManager.getInstance().getSchema(), false);
            } else {
                loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                }
                throw e;
            }
        }

        return result;
    }

    /**
     * Direct call to execute database queries using a string to represent the
     * SQL to be called
     *
     * @param sql
     * @return the rows returned by the query
     * @throws SQLException
     */
    public ArrayList<dbRecord> query(String sql) throws SQLException {

        // Runs raw SQL without using statementCache. Row values are stored through the
        // two-argument setValue, so these records carry no column type names.
        final String methodName = "execute";

        PreparedStatement pstmt = null;
        ResultSet resultset = null;
        ArrayList<dbRecord> result = new ArrayList<dbRecord>();


        try {
            pstmt = connection.prepareStatement(sql);

            resultset = pstmt.executeQuery();

            ResultSetMetaData metadata = resultset.getMetaData();
            int columns = metadata.getColumnCount();
            ArrayList<String> columnNames = new ArrayList<String>(columns);
            // Names are uppercased as in query(dbCall), so the same column gets the same key in
            // both overloads.
            for (int columnIndex = 1; columnIndex <= columns; columnIndex++) {
                columnNames.add(metadata.getColumnName(columnIndex).toUpperCase());
            }

            while (resultset.next()) {
                dbRecord row = new dbRecord();
                for (String columnName : columnNames) {
                    row.setValue(columnName, resultset.getObject(columnName));
                }

                result.add(row);
            }

        } catch (SQLException e) {
            // After a successful retry this catch block does not return. It falls through to the
            // logging below for the original error, and because that error is a connection error
            // it is not rethrown, so the retried rows are returned.
            if (isConnectionError(e)) {
                failed = true;
                if (!reconnecting) {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        // Rows read before the connection error are dropped, so the returned list
                        // holds only the retry's rows.
                        result.clear();
                        result.addAll(query(sql));
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                } else {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                }


            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, "query", "ERROR:(" + e + ")"
                        + "+ SQLState from query: (" + e.getSQLState() + ")"
                        + "error code:(" + e.getErrorCode() + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, "query", "SQL Query :(" + sql);
            }
            // Only connection and missing-table errors are absorbed. Unlike query(dbCall), a
            // missing table creates no tables here, and the method returns an empty list.
            if (!isConnectionError(e) && !isMissingTable(e)) {
                throw e;
            }

        } finally {
            // The statement is closed before its ResultSet. JDBC closes a statement's current
            // ResultSet with it, and closing an already closed ResultSet does nothing.
            if (null != pstmt) {
                pstmt.close();
            }
            if (null != resultset) {
                resultset.close();
            }
        }

        return result;
    }

    
    /**
     *
     * @param dbc
     * @return A dbRecord with the keys of the inserted row
     * @throws SQLException
     */
    public dbRecord insert(dbCall dbc) throws SQLException {
        // Without an update call, a duplicate record is rethrown unless the call is marked to
        // ignore errors.
        return insertOrUpdate(dbc, null);
    }


    /**
     * Execute an insert into a table, but if the record already exists, update
     * it with a second specified db call.
     *
     * @param insertDbCall - DB call with the insert statement
     * @param duplicateRecordUpdateCall - DB call to update an existing record
     * @return A dbRecord with the keys of the inserted row
     * @throws SQLException
     */
    public dbRecord insertOrUpdate(dbCall insertDbCall,
            dbCall duplicateRecordUpdateCall)
            throws SQLException {
        // The public two-argument form always starts as a first attempt, which allows one
        // create-tables-and-retry.
        return insertOrUpdate(insertDbCall, duplicateRecordUpdateCall, true);
    }

    /**
     *
     * @param insertDbCall
     * @param duplicateRecordUpdateCall
     * @param firstAttempt
     * @return A dbRecord with the keys of the inserted row
     * @throws SQLException
     */
    public dbRecord insertOrUpdate(dbCall insertDbCall,
            dbCall duplicateRecordUpdateCall,
            boolean firstAttempt)
            throws SQLException {
        // firstAttempt limits missing-table recovery to one createTables followed by one more
        // insert. A second missing-table error is reported as fatal.
        final String methodName = "execute";
        dbRecord returnedKeys = new dbRecord();

        try {
            // Execute the insert
            PreparedStatement pstmt = insertDbCall.prepare(connection, Statement.RETURN_GENERATED_KEYS);
            // Generated keys are read only when at least one row changed. Only the first column of
            // the first key row is taken, as a long, into uniqueIdSet; if no row changed,
            // returnedKeys stays empty.
            if (pstmt.executeUpdate() > 0) {
                // If returning generated keys
                ResultSet rs = pstmt.getGeneratedKeys();
                if (rs.next()) {
                    returnedKeys.uniqueIdSet(rs.getLong(1));
                }
                pstmt.close();

            }
        } catch (SQLException e) {
            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName + ": PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        // The reconnect retry goes through the two-argument overload, so the retry
                        // again counts as a first attempt for missing-table handling.
                        returnedKeys = insertOrUpdate(insertDbCall, duplicateRecordUpdateCall);
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }

            } else if (isMissingTable(e)) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(COMPONENT_NAME, methodName, "Table doesn't exist exception. " + e + "Insert again? " + firstAttempt);
                }
                if (firstAttempt) {
                    createTables(DbManager.getInstance().getSchema(), false);
                    // The retry after creating tables passes a null update call and firstAttempt
                    // false. A duplicate on that second try is therefore not turned into an
                    // update, and another missing-table error is thrown.
                    returnedKeys = insertOrUpdate(insertDbCall, null, false);
                } else {
                    loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, "insert", e);
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, "insert", "ERROR:(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    throw e;
                }
                
            } else if (isDuplicateRecord(e)) {
                if (duplicateRecordUpdateCall != null) {

                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(COMPONENT_NAME, methodName, "Record already exists, perform update!" + duplicateRecordUpdateCall.statementNameGet());
                    }
                    // The update runs through update(dbCall), so its own reconnect and
                    // missing-table handling apply. The record returned in this case carries no
                    // generated key.
                    update(duplicateRecordUpdateCall);
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(COMPONENT_NAME, methodName, "Record updated!");
                    }
                    // Same isUpdateSet call that updateOrInsert makes when its update changes
                    // rows.
                    returnedKeys.isUpdateSet();
                } else {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(COMPONENT_NAME, methodName, "Record already exists, no update to perform!");
                    }
                    // With ignoreErrors set, the duplicate is logged as an error and an empty
                    // dbRecord is returned. Without it, the exception goes to the caller.
                    if (insertDbCall.ignoreErrorsGet()) {
                        loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(COMPONENT_NAME, "insert", e);
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(COMPONENT_NAME, "insert", "ERROR:(" + e + ")"
                                    + " + SQL State:(" + e.getSQLState() + ")"
                                    + " Error code:(" + e.getErrorCode() + ")");
                        }

                    } else {
                        throw e;
                    }
                }
            } else {
                // Any error outside the four classes handled above is logged as fatal and
                // rethrown.
                loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, "insert", e);
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(COMPONENT_NAME, "insert", "ERROR:(" + e + ")"
                            + " + SQL State:(" + e.getSQLState() + ")"
                            + " Error code:(" + e.getErrorCode() + ")");
                }
                throw e;
            }
        }

        return returnedKeys;
    }

    /**
     * Execute an update into a table, or if the record is not found, execute an
     * insert of the record with a second specified dbCall.
     *
     * @param updateDbCall - DB call with the update statement
     * @param insertDbCall - DB call with the insert statement. This will be
     * called if the update changes no rows
     * @return A dbRecord will be returned, which should be used with
     * dbRecord.isUpdateSet() to tell if the final commit was a insert or update
     * @throws SQLException
     */
    public dbRecord updateOrInsert(dbCall updateDbCall, dbCall insertDbCall) throws SQLException {
        // The update runs first. If update reports 1 changed row, isUpdateSet is called on an
        // empty record and no insert runs; if it reports 0, the insert runs and its record, with
        // any generated key, is returned. update also returns 0 after creating a missing table, so
        // that case also ends in an insert.
        dbRecord returnedKeys = new dbRecord();
        int updateResult = update(updateDbCall);
        if (updateResult > 0) {
            returnedKeys.isUpdateSet();
        } else {
            returnedKeys = insert(insertDbCall);
        }
        return returnedKeys;
    }

    /**
     * Update a single row in a database
     *
     * @param dbc
     */
    public int update(dbCall dbc) throws SQLException {
        final String methodName = "update";
        int returnCode = 0;
        // Returns the row count from executeUpdate. The count is also 0 when a missing-table error
        // led to createTables instead.
        try {
            PreparedStatement stmt = dbc.prepare(connection);
            returnCode = stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")");
            }
            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, "execute", "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, "execute: PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");
                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        // The retried row count replaces returnCode. A connection error inside the
                        // retry is rethrown because reconnecting is still set.
                        returnCode = update(dbc);
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }
            } else if (isMissingTable(e)) {
                createTables(DbManager.getInstance().getSchema(), false);
            } else {
                loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                }
                throw e;
            }
        }
        return returnCode;
    }

    /**
     * Direct call to update database tables using a string to represent the SQL
     * to be called
     *
     * @param sql
     * @return <code>Integer</code> corresponding to the updateCount as returned
     * by the executeUpdate method call
     * @throws SQLException
     */
    public int update(String sql) throws SQLException {
        int returnCode = 0;
        final String methodName = "update";
        // Same row-count result as update(dbCall), but built from raw SQL.
        try {
            PreparedStatement stmt = connection.prepareStatement(sql);
            returnCode = stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")");
            }
            if (isConnectionError(e)) {
                failed = true;
                if (reconnecting) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(COMPONENT_NAME, "execute", "ERROR: Connection issue."
                                + "(" + e + ")"
                                + " + SQL State:(" + e.getSQLState() + ")"
                                + " Error code:(" + e.getErrorCode() + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(COMPONENT_NAME, "execute: PermissionsException!!", e);
                    }

                    loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                    throw e;
                } else {
                    loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                    reconnecting = true;
                    try {
                        this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                        returnCode = update(sql);
                    } finally {
                        reconnecting = false;
                    }
                    failed = false;
                }
            } else if (!isMissingTable(e)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
                }
                throw e;
            }
        }
        return returnCode;
    }

    /**
     * This method bulk inserts the <code>rows</code> into a table identified
     * by<code>tableName</code>
     *
     * @param rows Rows of data to insert
     * @param outputFile The output file where the rows should be written before
     * bulk inserting
     * @return The result of the bulkInsert call
     */
    public boolean bulkInsert(String tableName,
            Collection<? extends Collection<? extends Object>> rows,
            OutputFile outputFile)
            throws SQLException {
        // An empty row collection returns true without writing a file or touching the database.
        boolean result = true;
        // Do not call buildBulkInsertFile or bulkInsert if there are no rows
        if (rows.size() > 0) {
            // The rows are written to a temp file in directory with the encoding for outputFile.
            // That file is then loaded through the four-argument bulkInsert and deleted after the
            // load returns.
            File sourceFile = buildBulkInsertFile(rows, outputFile);
            // buildBulkInsertFile puts StringUtils.deviceControl4 between values, so the same
            // character must be passed here as the column delimiter.
            result = bulkInsert(tableName,
                    sourceFile.getAbsolutePath(),
                    StringUtils.deviceControl4,
                    outputFile);
            //noinspection ResultOfMethodCallIgnored
            sourceFile.delete();
        }
        return result;
    }

    /**
     * @param tableName The name of the table to load the data into
     * @param bulkInsertFile The name of the file containing the data to be
     * inserted.
     * @param outputFile the output file the data belongs to
     * @return true if all went well.
     * @throws SQLException
     */
    public boolean bulkInsert(String tableName,
            String bulkInsertFile,
            OutputFile outputFile)
            throws SQLException {
        // Uses a comma as the column delimiter, for files that were not produced by
        // buildBulkInsertFile.
        return bulkInsert(tableName, bulkInsertFile, ",", outputFile);
    }

    /**
     * @param tableName The name of the table to load the data into
     * @param bulkInsertFile The name of the file containing the data to be
     * inserted.
     * @param columnDelimiter the delimiter of the columns in the bulk insert
     * file
     * @param outputFile the output file the data belongs to
     * @return true if all went well.
     * @throws SQLException
     */
    public boolean bulkInsert(String tableName,
            String bulkInsertFile,
            String columnDelimiter,
            OutputFile outputFile)
            throws SQLException {
        // Loads the file through a dbCall named by tableName. Its parameters are, in order, the
        // file path, the column delimiter and, when the call takes more than two parameters, the
        // output file's path under directory.
        final String methodName = "bulkInsert";
        boolean result = true;
        try {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(methodName, tableName, "BulkInsertFile:" + bulkInsertFile);
            }
            dbCall call = new dbCall(tableName);

            call.add(bulkInsertFile);

            call.add(columnDelimiter);


            // The output-file path is added only when numberOfParametersGet reports more than 2.
            // getCanonicalPath can throw the IOException handled at the end of the method.
            if (call.numberOfParametersGet() > 2) {
                call.add(outputFile.getPath(directory.getCanonicalPath()));
            }

            // Each pass prepares and runs the call on the current connection, and success returns
            // true at once. The connection-error and missing-table branches do not throw, so the
            // loop runs the call again.
            while (true) {

                try {
                    PreparedStatement stmt = call.prepare(connection);
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(methodName, tableName, " Statement:" + tableName);
                    }
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(methodName, tableName, " Bulk Insert file:" + bulkInsertFile);
                    }
                    stmt.executeUpdate();
                    stmt.close();
                    return true;
                } catch (SQLException e) {
                    if (isConnectionError(e)) {
                        failed = true;
                        if (reconnecting) {
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(COMPONENT_NAME, "execute", "ERROR: Connection issue."
                                        + "(" + e + ")"
                                        + " + SQL State:(" + e.getSQLState() + ")"
                                        + " Error code:(" + e.getErrorCode() + ")");
                            }
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perrStackTrace(COMPONENT_NAME, "execute: PermissionsException!!", e);
                            }

                            loggingEvent.systemError("Cannot access db: Connection timeout problems.");
                            throw e;
                        } else {
                            loggingEvent.systemError("Cannot access db: Connection timeout problems. Use new connection.");

                            // The reconnecting flag is set and cleared around the connection swap
                            // only. The next pass of the loop then runs the call on the new
                            // connection.
                            reconnecting = true;
                            this.connection = DbManager.getInstance().getConfig(dbName).getCachedConnection(connection);
                            reconnecting = false;
                            failed = false;
                        }

                    } else if (isPermissionDenied(e)) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(COMPONENT_NAME, "bulkInsert", "ERROR:(" + e + ")"
                                    + " + SQL State:(" + e.getSQLState() + ")"
                                    + " Error code:(" + e.getErrorCode() + ")");
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(COMPONENT_NAME, "bulkInsert: PermissionsException!!", e);
                        }
                        loggingEvent.systemError("Cannot bulk insert: Database denied user rights for this login.");
                        throw e;
                    } else if (result && isMissingTable(e)) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(COMPONENT_NAME, "bulkInsert",
                                    " SQL State:(" + e.getSQLState() + ")"
                                    + " Error code:(" + e.getErrorCode() + ")");
                        }
                        createTables(DbManager.getInstance().getSchema(), false);
                        result = false;
                    } else {
                        loggingEvent.systemError("FATAL DATABASE ERROR: " + e.toString());
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(COMPONENT_NAME, "bulkInsert",
                                    " SQL State:(" + e.getSQLState() + ")"
                                    + " Error code:(" + e.getErrorCode() + ")");
                        }
                        throw e;
                    }
                }
            }

        } catch (IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, "bulkInsert", "ERROR:(" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(COMPONENT_NAME, "bulkInsert", e);
            }
            // An IOException while building the output-file path leads to a false return instead
            // of an exception.
            result = false;
        }
        return result;
    }

    /**
     * Writes each row as one line: each value goes through formatValue, and
     * StringUtils.deviceControl4 follows it. The last character of the trailing delimiter is then
     * overwritten with '\r' and '\n' is appended. For example, a row [7, "a"] becomes "7", the
     * delimiter, "a", then "\r\n". Every row needs at least one value, and no value may be null,
     * because toString is called on it.
     */
    public File buildBulkInsertFile(Collection<? extends Collection<? extends Object>> values, OutputFile name) throws SQLException {
        final String methodName = "buildBulkInsertFile";
        OutputStreamWriter out = null;
        try {
            // The temp file is created in directory. Callers own the returned File and delete it
            // after loading.
            File inFile = File.createTempFile("~bulkInsert_", ".tmp", getDirectory());
            // The subclass chooses the encoding per output file, so the same rows can be written
            // differently for different databases.
            String encoding = encodingFor(name);
            out = new OutputStreamWriter(new FileOutputStream(inFile), encoding);

            for (Collection<? extends Object> row : values) {

                StringBuffer formattedRecord = new StringBuffer();
                for (Object obj : row) {
                    formattedRecord.append(formatValue(obj.toString())).append(StringUtils.deviceControl4);
                }
                formattedRecord.setCharAt(formattedRecord.length() - 1, '\r');
                formattedRecord.append('\n');
                out.write(formattedRecord.toString());

            }

            // Closing the writer flushes all buffered rows before the file is handed to the bulk
            // load.
            out.close();


            return inFile;

        } catch (IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
            }

            // The writer is closed on a best-effort basis, and any close error is ignored so that
            // the original IOException is the one reported. That exception is wrapped in an
            // SQLException, so callers handle a single exception type.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }

            throw new SQLException(e);
        }
    }

    /**
     * @return connection.getMetaData(), or null without a connection
     */
    public final DatabaseMetaData getDatabaseMetaData() {
        // Returns null both without a connection and when getMetaData fails. Failures are logged,
        // never thrown.
        final String methodName = "databaseMetaDataGet";
        DatabaseMetaData result = null;
        try {
            if (connection != null) {
                result = connection.getMetaData();
            }
        } catch (Throwable e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
            }
        }
        return result;
    }

    /**
     * Formats a value before it is written to a bulk insert file; subclasses
     * may transform it for a specific product.
     *
     * @param value the value to insert or update in the database.
     * @return the transformed value specific to the product.
     */
    public String formatValue(String value) {
        // The base class returns the value unchanged; subclasses override this to change how
        // values appear in the bulk file.
        return value;
    }

    public Connection getConnection() {
        // Returns the current field, which a reconnect path may have replaced since the caller
        // last read it.
        return connection;
    }

    public final void setDirectory(File d) {
        // Affects temp files and output-file paths for later bulk loads only.
        directory = d;
    }

    public final File getDirectory() {
        return directory;
    }

    public boolean isAutoCommit() {
        // Reports the cached flag, not the connection's live setting.
        return autoCommit;
    }

    /**
     * This connection will begin a "transaction" on this connection, and /via
     * auto-commit/ shut off flushing until such time as the transaction is
     * ended.
     *
     * @see #endTransaction()
     */
    public void beginTransaction() throws SQLException {
        // Switches both the field and the connection to manual commit. endTransaction and rollback
        // act only while the field is false.
        autoCommit = false;
        connection.setAutoCommit(false);
    }

    /**
     * Ending a transaction automatically enables auto-commit, and causes the
     * transaction to be flushed.
     */
    public void endTransaction() throws SQLException {
        // Commits through forceCommit before auto-commit is turned back on, so the commit is timed
        // and logged. Calling this while already in auto-commit does nothing.
        if (!autoCommit) {
            forceCommit();
            autoCommit = true;
            connection.setAutoCommit(true);
        }
    }

    public void rollback() throws SQLException {
        // Does nothing in auto-commit mode or when there is no connection.
        if (!autoCommit && connection != null) {
            connection.rollback();
        }
    }

    /**
     * Force commit of a transaction. This should NOT be used if a user is
     * running auto-commit mode, or is simply running uncommitted.
     */
    private void forceCommit() throws SQLException {
        // The timer wraps only connection.commit, so the logged time covers the commit alone. Its
        // only caller, endTransaction, has already checked autoCommit before calling.
        if (!autoCommit) {
            ElapsedTimer timer = new ElapsedTimer();
            connection.commit();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(COMPONENT_NAME, "flushSummary", "INFO: Committed in " + timer.describe() + "(" + timer.elapsed() + ")");
            }
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, "forceCommit", "ERROR: Cannot force commit, when auto-commit is on!");
            }
        }
    }

    /**
     * Convert a ResultSet to a nicely formatted String
     *
     * @return String containing <code>toString()</code> output about the
     * <code>ResultSet</code>
     */
    public final String resultSetToString(ResultSet rs) {
        // Builds a header with the column count, then one line per row, with each column's string
        // value followed by a comma. For example, two columns and one row (1, "x") give
        // "\n\tResults(2):\n\t--------\n\t\t1,\tx,". Any Throwable is appended after "..." instead
        // of being thrown.
        final String methodName = "toStringResultSet";
        StringBuffer sb = new StringBuffer();
        if (rs != null) {
            try {
                int columnCount = rs.getMetaData().getColumnCount();
                sb.append("\n\tResults(").append(columnCount).append("):\n\t--------");
                // Scrollable result sets are rewound before and after they are printed, so the
                // caller's cursor ends before the first row. A forward-only set is consumed and
                // gets no closing line.
                if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                    rs.beforeFirst();
                    while (rs.next()) {
                        sb.append("\n\t");
                        for (int c = 1; c <= columnCount; c++) {
                            sb.append("\t").append(rs.getString(c)).append(",");
                        }
                    }
                    sb.append("\n\t--------");
                    if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                        rs.beforeFirst();
                    }
                } else {
                    while (rs.next()) {
                        sb.append("\n\t");
                        for (int c = 1; c <= columnCount; c++) {
                            sb.append("\t").append(rs.getString(c)).append(",");
                        }
                    }
                }
            } catch (Throwable t) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR:(" + t + ")");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, t);
                }
                sb.append("...").append(t.toString());
            }
        } else {
            // A null ResultSet produces this message instead of an exception.
            sb.append("\n\tNo results returned.");
        }

        return sb.toString();
    }

    /**
     * Each constant names one output file. getPath joins a base directory with that name through
     * utilProductPaths, and encodingFor is looked up by these constants.
     */
    public enum OutputFile {

        ControlList("controllist.txt"),
        Users("users.txt"),
        Domains("domains.txt"),
        SummaryTotals("summarytotals.txt"),
        SummaryLinking("summarylinking.txt");
        private final String fileName;

        OutputFile(String name) {
            fileName = name;
        }

        public String getFileName() {
            return fileName;
        }

        public String getPath(String base) {
            return utilProductPaths.createPath(base, fileName);
        }

        public static boolean isUserOrDomainFile(OutputFile outputFile) {
            // True only for Users and Domains; every other constant gives false.
            return (outputFile.equals(Users) || outputFile.equals(Domains));
        }
    }
}
