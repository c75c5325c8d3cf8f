/*
 * Lists database tables by running the configured table query over a new JDBC connection and
 * collecting the first column of each row. DatabaseConnectionConfig fills in the connect-string
 * and query templates from the database configuration. The connection, statement and result set
 * are all opened and closed inside getListing. SQL failures are logged and then rethrown to the
 * caller.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;

public class DatabaseEntriesComputation {
    private static final String logSource = "DatabaseEntriesComputation";
    private final DatabaseConnectionConfig connectionConfig;
    private final DatabaseConfiguration databaseConfiguration;

    public DatabaseEntriesComputation(DatabaseConnectionConfig connectionConfig, LogfileConfiguration configuration) {
        // Only a database configuration supplies the query and connect-string templates used
        // below, so any other configuration type is rejected at construction.
        if (!(configuration instanceof DatabaseConfiguration)) {
            throw new IllegalArgumentException("Database Entries Computation must use Database config");
        }

        this.databaseConfiguration = (DatabaseConfiguration) configuration;
        this.connectionConfig = connectionConfig;
    }

    /**
     * Provides a collection containing the list of database tables.
     *
     * @return Collection<String>
     * @throws java.sql.SQLException
     */
    public Collection<String> getListing() throws SQLException {
        final String methodName = "getListing";
        final Collection<String> queryResult = new ArrayList<>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The query is formatted before the try so that the failure and close messages can include
        // its final text.
        final String query = connectionConfig.formatQuery(databaseConfiguration.queryTablesGet());

        try {
            // An absent user name or password is passed to DriverManager as null.
            conn = DriverManager.getConnection(connectionConfig.formatConnectString(databaseConfiguration.connectionStringGet()), connectionConfig.getUserName().orElse(null), connectionConfig.getPassword().orElse(null));
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            // Scrollable result sets are moved back to before the first row. A forward-only set is
            // already there and would reject beforeFirst.
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
            while (rs.next()) {
                // Only the first column of each row is read. Null values and duplicates are added
                // unchanged, and an empty result gives an empty collection.
                queryResult.add(rs.getString(1));
            }
        } catch (SQLException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: While listing entries for %s with query %s using config %s. %s", connectionConfig, query, databaseConfiguration.configNameGet(), e));
                AppLogger.getLogger().logException(logSource, methodName, e);
            }
            // The exception is rethrown after logging, so callers get the original SQLException
            // and never a partial listing.
            throw e;
        } finally {
            // Each close has its own try, so one failing close does not skip the others. Close
            // errors are only logged, never thrown.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: Closing prepared statement %s. %s", query, e));
                    }
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: Closing result set for query %s. %s", query, e));
                    }
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: Closing database connection %s. %s", connectionConfig, e));
                    }
                }
            }
        }

        return queryResult;
    }
}
