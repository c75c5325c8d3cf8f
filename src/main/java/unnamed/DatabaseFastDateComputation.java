/*
 * Looks up the earliest and latest record dates of a database source with two single-value queries
 * on one connection. getStartStopDate opens the connection and runs the configured start query,
 * then the stop query, through runQuery. It parses each text result with the configured
 * SimpleDateFormat pattern. Any SQL or parse failure is logged and turned into an empty result,
 * and the connection is closed in every case.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Database-based implementation of {@link DateRangeSource}.
 */
public class DatabaseFastDateComputation implements DateRangeSource {
    private static final String logSource = "DatabaseFastDateComputation";
    private final DatabaseConnectionConfig connectionConfig;
    private final DatabaseConfiguration databaseConfiguration;

    public DatabaseFastDateComputation(DatabaseConnectionConfig connectionConfig, LogfileConfiguration configuration) {
        // Only a database configuration carries the start, stop, date-format and connect-string
        // templates used here.
        if (!(configuration instanceof DatabaseConfiguration)) {
            throw new IllegalArgumentException("Database Fast Computation must use Database config");
        }

        this.databaseConfiguration = (DatabaseConfiguration) configuration;
        this.connectionConfig = connectionConfig;
    }

    /**
     * Returns the first column of the first row. An empty result or a null value throws SQLException. The caller
     * owns the connection, and only the statement and result set are closed here.
     */
    private String runQuery(Connection conn, final String query) throws SQLException {
        final String methodName = "runQuery";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (AppLogger.getLogger().isDebugEnabled()) {
            AppLogger.getLogger().debug(logSource, methodName, String.format("Running query %s. ", query));
        }

        try {
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            // Scrollable result sets are rewound to before the first row, which a forward-only set
            // would not allow.
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
            if (rs.next()) {
                final String value = rs.getString(1);
                // A SQL NULL in the first column counts as a failure, like having no row at all,
                // so getStartStopDate never receives null text to parse.
                if (value != null) {
                    return value;
                }
                throw new SQLException(String.format("Null value in result to %s", query));
            }

            // Reached only when the query returned no row.
            throw new SQLException(String.format("Empty result set to %s", query));
        } finally {
            // The statement and result set are closed whether a value was returned or an exception
            // thrown. Close errors are logged and swallowed, so they never replace that outcome.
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
        }
    }

    /**
     * Provides start and stop date.
     */
    @Override
    public DateValidationResult getStartStopDate() {
        final String methodName = "getStartStopDate";
        Connection conn = null;

        try {
            // The result is filled one date at a time. If the stop query fails after the start
            // date is set, this half-filled object is dropped and an empty result is returned
            // instead.
            DateValidationResult result = new DateValidationResult();
            conn = DriverManager.getConnection(connectionConfig.formatConnectString(databaseConfiguration.connectionStringGet()), connectionConfig.getUserName().orElse(null), connectionConfig.getPassword().orElse(null));
            // Created per call, because SimpleDateFormat is not thread-safe. parse reads from the
            // start of the text and ignores what follows. For example, the pattern yyyy-MM-dd
            // applied to a full timestamp keeps only the date part.
            SimpleDateFormat dateFormat = new SimpleDateFormat(databaseConfiguration.dateformatGet());
            // Start is queried before stop, so when the start query or its parse fails, the stop
            // query never runs.
            result.setStart(dateFormat.parse(runQuery(conn, connectionConfig.formatQuery(databaseConfiguration.queryStartGet()))));
            result.setStop(dateFormat.parse(runQuery(conn, connectionConfig.formatQuery(databaseConfiguration.queryStopGet()))));
            return result;
        } catch (ParseException | SQLException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(logSource, methodName, String.format("ERROR: While looking up start and stop time for %s using config %s. %s", connectionConfig, databaseConfiguration.configNameGet(), e));
                AppLogger.getLogger().logException(logSource, methodName, e);
            }

            // Failed to look up the dates.
            return DateValidationResult.empty();
        } finally {
            // This method owns the connection and closes it here, including after runQuery has
            // thrown, since runQuery closes only its own statement and result set.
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
