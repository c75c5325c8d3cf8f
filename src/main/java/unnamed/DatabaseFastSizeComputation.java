/*
 * Counts the records of a database source by running the configured count query and reading a long
 * from the first column of the first row. DatabaseConnectionConfig fills in the query and
 * connect-string templates. A new connection is opened and closed within getSize. Failures are not
 * thrown but logged and reported as -1.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Database-based record size computation. Pull a count of all requested records from the database.
 */
public class DatabaseFastSizeComputation {
    private static final String logSource = "DatabaseFastSizeComputation";
    private final DatabaseConnectionConfig connectionConfig;
    private final DatabaseConfiguration databaseConfiguration;

    public DatabaseFastSizeComputation(DatabaseConnectionConfig connectionConfig, LogfileConfiguration configuration) {
        // Only a database configuration supplies the count query and connect-string templates.
        if (!(configuration instanceof DatabaseConfiguration)) {
            throw new IllegalArgumentException("Database Fast Size Computation must use Database config");
        }
        this.databaseConfiguration = (DatabaseConfiguration) configuration;
        this.connectionConfig = connectionConfig;
    }

    /**
     * Computes a record count.
     *
     * @return record count or -1 if count could not be determined
     */
    public long getSize() {
        final String methodName = "getSize";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The query is formatted before the try so the error and close messages can show the final
        // query text.
        final String query = connectionConfig.formatQuery(databaseConfiguration.queryCountGet());

        try {
            conn = DriverManager.getConnection(connectionConfig.formatConnectString(databaseConfiguration.connectionStringGet()), connectionConfig.getUserName().orElse(null), connectionConfig.getPassword().orElse(null));
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            // Scrollable result sets are rewound to before the first row. Forward-only sets are
            // already positioned there and would reject beforeFirst.
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
            if (rs.next()) {
                // Only the first row is read. A SQL NULL count comes back from getLong as 0, not
                // as a failure.
                return rs.getLong(1);
            }

            // A query that returns no row is turned into an exception, so it takes the same
            // logging path and -1 result as a driver error.
            throw new SQLException(String.format("Empty result set to %s", query));
        } catch (SQLException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: While getting number of records for %s with query %s using config %s. %s", connectionConfig, query, databaseConfiguration.configNameGet(), e));
                AppLogger.getLogger().logException(logSource, methodName, e);
            }

            // Failed to generate the size.
            return -1L;
        } finally {
            // These closes run even after the return inside the try. Each has its own try, so one
            // failing close does not stop the next.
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
    }
}
