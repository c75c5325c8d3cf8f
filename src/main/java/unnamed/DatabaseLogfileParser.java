/*
 * Reads log records from a database query, one row per record, for the generic parser loop in
 * LogfileParser. The first readRecord opens a connection through openConnection, runs the
 * configured query in a scrollable result set and counts its rows. Each later call advances one
 * row, maps its columns to named tokens in readTokens, checks the required tokens and turns the
 * map into a LogRecord. The connection, result set, date format and row count are state shared
 * between these steps. closeConnection drops the connection, so a following readRecord opens a new
 * one and runs the query again.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;

public class DatabaseLogfileParser extends LogfileParser
{

    private static final String LOGGER_NAME = "LogfileDatabaseParser";
    private DatabaseConnectionConfig dbContext;
    private DatabaseConfiguration dbConfig;
    /**
     * Names that must be present as keys in each row's token map; replaced from the configuration
     * in the constructor and in setConfiguration.
     */
    private Collection<String> requiredTokens = Collections.EMPTY_SET;

    private Connection connection;
    private ResultSet resultSet;
    private DateFormat dateFormat;
    /**
     * Number of rows in the query result, taken when the connection opens. It stays 0 when the
     * driver returns a forward-only result set, and updateProgress then reports zero progress.
     */
    private long rowCount = 0;

    /**
     * Rejects any configuration that is not a DatabaseConfiguration with an
     * IllegalArgumentException; no connection is made here.
     */
    public DatabaseLogfileParser(DatabaseConnectionConfig connect, LogfileConfiguration configuration)
    {
        if (configuration instanceof DatabaseConfiguration)
        {
            this.dbConfig = (DatabaseConfiguration) configuration;
            this.dbContext = connect;
            requiredTokens = configuration.getAllRequiredTokenNames();
        } else
        {
            throw new IllegalArgumentException("Database Parser must use Database config");
        }
    }

    /**
     * Swaps the configuration and required tokens but leaves an open connection and its result set
     * as they are, so a new query and date format only apply once the connection is closed and
     * reopened.
     */
    @Override
    public void setConfiguration(LogfileConfiguration configuration)
    {
        if (configuration instanceof DatabaseConfiguration)
        {
            this.dbConfig = (DatabaseConfiguration) configuration;
            requiredTokens = configuration.getAllRequiredTokenNames();
        } else
        {
            throw new IllegalArgumentException("Database Parser must use Database config");
        }
    }

    /**
     * Does nothing while a connection is open. A missing user name or password is passed as null.
     * Any SQLException becomes a fatal ParseException2, which makes LogfileParser.parse stop.
     */
    private void openConnection() throws ParseException2
    {
        if (connection == null)
        {
            try
            {
                connection = DriverManager.getConnection(
                        dbContext.formatConnectString(dbConfig.connectionStringGet()),
                        dbContext.getUserName().orElse(null),
                        dbContext.getPassword().orElse(null));
                final Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);

                final String query = dbContext.formatQuery(dbConfig.queryLogfileDataGet());
                resultSet = statement.executeQuery(query);
                // Counting rows needs a scrollable result: moving to the last row gives its
                // 1-based number, so 250 rows give rowCount 250. An empty result makes last()
                // return false and leaves rowCount unchanged.
                if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY)
                {
                    if (resultSet.last())
                    {
                        rowCount = resultSet.getRow();
                    }
                    // Have to move back to the first row for processing.
                    resultSet.beforeFirst();
                }
                // The date pattern comes from the configuration and is built once per opened
                // connection, for LogRecordMapper to use on every row.
                dateFormat = new SimpleDateFormat(dbConfig.dateformatGet());
            } catch (SQLException e)
            {
                final ParseException2 parseException = new ParseException2(e);
                parseException.setFatal(true);
                throw parseException;
            }
        }
    }

    /**
     * Closes the result set, then the connection. A close failure is only logged, and the finally
     * block clears the connection in every case so the next openConnection starts again.
     */
    private void closeConnection()
    {
        final String METHOD_NAME = "ensureDatabaseClosed";
        if (connection != null)
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
                connection.close();
            } catch (SQLException e)
            {
                if (AppLogger.getInstance().errorReady())
                {
                    AppLogger.getInstance().error(LOGGER_NAME, METHOD_NAME, String.format("ERROR: Closing database. %s", e));
                    AppLogger.getInstance().errorStackTrace(LOGGER_NAME, METHOD_NAME, e);
                }
            } finally
            {
                connection = null;
            }
        }
    }

    /**
     * Returns one record per row. Running out of rows closes the connection and throws
     * EndOfLogException. A row missing a required token, or mapped to a SKIP result, throws its
     * own exception without ending the read, so the next call moves on to the next row. A
     * ParseException2 passes through unchanged; any other exception is wrapped in one tagged
     * DatabaseRow.
     */
    @Override
    public LogRecord readRecord() throws ParseException2
    {
        openConnection();
        try
        {
            if (!resultSet.next())
            {
                closeConnection();
                throw new EndOfLogException();
            }

            final Map<String, String> properties = readTokens(resultSet);

            if (!hasRequiredTokens(properties))
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(LOGGER_NAME,
                            "readAndParseSingle",
                            "Did not find all required tokens in result set, required token names:" + dbConfig.requiredTokenNamesGet()
                            + "; found token names: " + properties.keySet()
                    );
                }
                throw new ParseException2("Unable to parse line, did not find all required tokens: " + dbConfig.requiredTokenNamesGet(),
                        "DatabaseRow");
            }

            final LogRecord record = LogRecordMapper.toLogRecord(dbConfig, properties, dateFormat);
            
            if (record.getResult() == LogRecord.Result.SKIP)
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(LOGGER_NAME,
                            "readAndParseSingle",
                            "Skipped result code '" + record.getResultCode() + "' found.");
                }
                throw new SkippedRecordException("Skipped result code '" + record.getResultCode() + "' found.", "DatabaseRow");
            }
            return record;            
        } catch (ParseException2 ex)
        {
            throw ex;
        } catch (Exception e)
        {
            throw new ParseException2(e, "DatabaseRow");
        }
    }

    /**
     * Builds the token map for the current row. Defaults go in first, then each non-empty column
     * value overwrites its token's default. So a token with default 0 and an empty column keeps 0,
     * and a token with no default and a null column is absent. A column is read by index when the
     * index is not -1, otherwise by header keyword. A failing column read is logged, and that
     * token keeps its default.
     */
    private Map<String, String> readTokens(ResultSet resultSet)
    {
        final String METHOD_NAME = "getTokensFromResultSet";
        final Map<String, String> properties = new HashMap<>();


        dbConfig.tokensGet().stream()
                .map((token) ->
                {
                    if (token.defaultValueGet() != null)
                    {
                        properties.put(token.nameGet(), token.defaultValueGet());
                    }
                    return token;
                }).forEach((token) ->
        {
            try
            {
                String property = null;
                if (token.indexGet() != -1)
                {
                    property = resultSet.getString(token.indexGet());
                } else if (token.headerKeywordGet() != null)
                {
                    property = resultSet.getString(token.headerKeywordGet());
                }
                if (null != property && !property.isEmpty())
                {
                    // Replacement needs both strings: replaceAll treats them as a regex and a
                    // replacement pattern, while replace treats them as literal text.
                    if (token.replaceGet() != null && token.replaceWithGet() != null)
                    {
                        if (token.isReplaceRegex())
                        {
                            property = property.replaceAll(token.replaceGet(), token.replaceWithGet());

                        } else
                        {
                            property = property.replace(token.replaceGet(), token.replaceWithGet());

                        }
                    }
                    properties.put(token.nameGet(), property);
                }
            } catch (SQLException e)
            {
                if (AppLogger.getInstance().errorReady())
                {
                    AppLogger.getInstance().error(LOGGER_NAME, METHOD_NAME, "ERROR: Processing resultset");
                    AppLogger.getInstance().errorStackTrace(LOGGER_NAME, METHOD_NAME, e);
                }
            }
        });

        return properties;
    }

    /**
     * Check to see if all required tokens are present in the map.
     */
    public boolean hasRequiredTokens(Map<String, String> properties)
    {
        // Only key presence counts, not the value: required {host, time} with keys {host} leaves
        // {time}, so the row fails.
        final Set<String> tokenNames = new HashSet<>(requiredTokens);

        // removeAll returns true if the collection is modified
        tokenNames.removeAll(properties.keySet());

        // If all tokens found, then the returned set will be empty
        return tokenNames.isEmpty();
    }

    @Override
    public void close()
    {
        closeConnection();
    }

    /**
     * Reports rows read against rows in the result. With getTotalRecordCount at 50 and rowCount
     * 200, the total number of records is set to 0.25, bytesRead to 50 and bytesTotal to 200, so
     * the byte keys hold row counts here.
     */
    @Override
    public void updateProgress(LogfileParserObservationData data)
    {
        if (rowCount == 0)
        {
            data.getAdditionalInfo().put("bytesRead", 0L);
            data.getAdditionalInfo().put("bytesTotal", 0L);
        } else
        {
            data.setTotalNumberRecords(data.getTotalRecordCount() / (double) rowCount);
            data.getAdditionalInfo().put("bytesRead", (long) data.getTotalRecordCount());
            data.getAdditionalInfo().put("bytesTotal", rowCount);
        }
    }

    /**
     * Reported as seekable, so an INTERRUPT command also stops parse for this source.
     */
    @Override
    public boolean isSeekable()
    {
        return true;
    }

    @Override
    public boolean isSynchronous()
    {
        // Whether rows arrive in chronological order is taken from the configuration.
        return (dbConfig.isSynchronous());
    }

    @Override
    public int getByteSizeEstimate()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
