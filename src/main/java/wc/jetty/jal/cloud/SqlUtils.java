/*
 * Runs a batch of SQL queries, sent in Base64, against the database behind a named log
 * configuration and returns a text report. The public test method resolves the alias to a database
 * log and its DatabaseConfiguration, then calls listDbs once and runQuery once per query. Each of
 * those calls opens and closes its own JDBC connection, built from the same account and connection
 * string. Both pass their ResultSet to convertResultSetToString. SQL failures are logged,
 * rethrown, and then caught in test, so they appear as text in the report instead of ending it.
 */
package wc.jetty.jal.cloud;

import com.google.common.base.Charsets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import unnamed.DeviceAddress;
import unnamed.DatabaseConnectionConfig;
import unnamed.LogConfigurationEngine;
import unnamed.ServiceLocator;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public class SqlUtils {
    private static final String CURRENT_CLASS_NAME = "SqlUtils";

    /**
     * encodedQueries is Base64 of UTF-8 text holding one or more statements separated by
     * semicolons. On success the whole report is Base64-encoded as well: a catalog listing, then
     * each query followed by its result or exception text, with sections split by CRLF.
     */
    public static String test(String alias, String encodedQueries) {
        // String.split drops trailing empty pieces, so "a;b;" yields two queries, but "a;;b"
        // yields an empty middle query that reaches runQuery and fails there. A semicolon inside a
        // string literal also splits that query.
        String[] queries = new String(Base64.getDecoder().decode(encodedQueries), Charsets.UTF_8).split(";");
        StringBuilder out = new StringBuilder();

        xmlLogfiles defLog = ServiceLocator.getLogSource(DeviceAddress.fourSerial).getLogfile(alias);
        // Each check below stops at the first failure and leaves a single ERROR line in out. That
        // line falls through to the plain-text return at the end.
        if (defLog == null) {
            out.append(String.format("ERROR: Log Configuration alias (%s) not found", alias));
        } else if (!defLog.isDb()) {
            out.append(String.format("ERROR: Log Configuration alias (%s) not DB", alias));
        } else {
            LogfileConfiguration config = LogConfigurationEngine.getInstance().getConfiguration(defLog.typeOfProxyGet());
            if (config == null) {
                out.append(String.format("ERROR: Log Configuration type (%s) not Found", defLog.typeOfProxyGet()));
            } else if (config instanceof DatabaseConfiguration) {
                DatabaseConfiguration dbConfig = (DatabaseConfiguration) config;
                // One account lookup is shared by the catalog listing and every query, so all of
                // them connect with the same credentials.
                DatabaseConnectionConfig connectionConfig = defLog.dbEngineGet().findAccount(Optional.empty());

                out.append("list Dbs:\r\n ");
                try {
                    // A failure to list catalogs is recorded in the report, and the queries still
                    // run afterwards.
                    out.append(listDbs(connectionConfig, dbConfig));
                } catch (SQLException e) {
                    out.append(e);
                }
                out.append("\r\n");
                // Each query catches its own SQLException, so one bad statement does not stop the
                // ones after it. forEachOrdered keeps the report in the order the queries were
                // given.
                Arrays.asList(queries).stream().forEachOrdered(q -> {
                    out.append(q).append("\r\n");
                    try {
                        out.append(runQuery(connectionConfig, dbConfig, q));
                    } catch (SQLException e) {
                        out.append(e);
                    }

                    out.append("\r\n");
                });

                return Base64.getEncoder().encodeToString(out.toString().getBytes(Charsets.UTF_8));
            } else {
                out.append(String.format("ERROR: Log Configuration type (%s) not DB", defLog.typeOfProxyGet()));
            }
        }

        // Error messages are returned as plain text.
        return out.toString();
    }

    private static DatabaseConnectionConfig createConnectionConfig(Optional<String> serverName) {
        DatabaseConnectionConfig config = new DatabaseConnectionConfig.Builder()
                .withServerName("db.example")
                .withUserName("sa")
                .withPassword("<password>")
                .withDatabase("Superview")
                .withPort(1433)
                .build();

        return config;
    }

    /**
     * Opens a connection and returns the server's catalog names, formatted by
     * convertResultSetToString. On a SQLException it logs and rethrows, so the caller decides how
     * to report it.
     */
    private static String listDbs(DatabaseConnectionConfig config, DatabaseConfiguration dbConfig) throws SQLException {
        final String methodName = "runQuery";
        ResultSet resultSet = null;
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(config.formatConnectString(dbConfig.connectionStringGet()), config.getUserName().orElse(null), config.getPassword().orElse(null));
            resultSet = connection.getMetaData().getCatalogs();
            // JDBC only allows beforeFirst on scrollable result sets; a forward-only set would
            // throw here. For that reason, only non-forward-only sets are explicitly rewound
            // before being read.
            if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                resultSet.beforeFirst();
            }

            return convertResultSetToString(resultSet);
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While listing entries for %s using config %s. %s", config, dbConfig.configNameGet(), e));
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }

            // Rethrowing after logging lets test write the exception into the report. The finally
            // block still closes the resources.
            throw e;
        } finally {
            // Close failures are only logged, never thrown. This keeps the returned string, or the
            // exception already in flight, from being replaced by a close error.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Closing result set for query. %s", e));
                    }
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Closing database connection %s. %s", config, e));
                    }
                }
            }
        }
    }

    /**
     * Runs one statement on a fresh connection and returns its formatted rows. Under JDBC,
     * executeQuery throws SQLException for statements that produce no ResultSet, such as updates,
     * so those appear in the report as exception text.
     */
    private static String runQuery(DatabaseConnectionConfig config, DatabaseConfiguration dbConfig, String query) throws SQLException {
        final String methodName = "runQuery";
        ResultSet resultSet = null;
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = DriverManager.getConnection(config.formatConnectString(dbConfig.connectionStringGet()), config.getUserName().orElse(null), config.getPassword().orElse(null));
            statement = connection.prepareStatement(query);
            resultSet = statement.executeQuery();
            if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                resultSet.beforeFirst();
            }

            return convertResultSetToString(resultSet);
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While listing entries for %s with query %s using config %s. %s", config, query, dbConfig.configNameGet(), e));
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }

            throw e;
        } finally {
            // Statement, result set and connection are each closed in their own try block, so a
            // failure closing one does not skip the others.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Closing prepared statement %s. %s", query, e));
                    }
                }
            }

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Closing result set for query %s. %s", query, e));
                    }
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Closing database connection %s. %s", config, e));
                    }
                }
            }
        }
    }

    /**
     * Renders a header line of name(type) pairs followed by one line per row, with values joined
     * by ", ". For example, columns id INT and name VARCHAR with one row give "id(INT),
     * name(VARCHAR)\r\n1, foo\r\n". JDBC column indexes start at 1, hence the columnIndex + 1.
     */
    private static String convertResultSetToString(ResultSet resultSet) {
        final String methodName = "convertResultSetToString";
        StringBuilder out = new StringBuilder();
        try {
            int columnCount = resultSet.getMetaData().getColumnCount();
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                out.append(resultSet.getMetaData().getColumnName(columnIndex + 1)).append("(").append(resultSet.getMetaData().getColumnTypeName(columnIndex + 1)).append(")");
                if ((columnIndex + 1) < columnCount) {
                    out.append(", ");
                }
            }
            out.append("\r\n");
            while (resultSet.next()) {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    // getString returns null for SQL NULL, and StringBuilder appends that as the
                    // text "null".
                    out.append(resultSet.getString(columnIndex + 1));
                    if ((columnIndex + 1) < columnCount) {
                        out.append(", ");
                    }
                }
                out.append("\r\n");
            }
        } catch (SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Converting Result Set" + resultSet + ". " + e);
            }
        }
        return out.toString();
    }
}
