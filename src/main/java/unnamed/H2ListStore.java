package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.Random;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.DeleteDbFiles;
import org.json.JSONObject;

/**
 * A list that uses an H2 database to store its entries
 */
public class H2ListStore extends AbstractWavecrestList {
    //Final static members
    /** Log source constant */
    private static final String LOG_SOURCE = "H2List";
    /**
     * Exact match on the domain column, which onComplete indexes.
     */
    private static final String SELECT_BY_DOMAIN_SQL = "SELECT * FROM LIST WHERE domain = ?";
    /** Maximum length of the document field. */
    private static final int MAX_DOC_LENGTH = 512;
    /** H2 driver */
    private static final String DRIVER_CLASS = "org.h2.Driver";
    /** H2 DB Template name */
    private static final String DB_NAME_PREFIX = "wavelist";
    /**
     * Both credentials are stored Base64-encoded and are decoded in configureDatabase.
     */
    private static final String DB_USER = "d2F2ZWNyZXN0";
    private static final String DB_PASSWORD = "c26ve2Rgw90sxWgipiV=";
    /** The number of items in each batch prior to execute */
    private static final int BATCH_SIZE = 2000;
    /** Connection used for batch inserts */
    private Connection connection;
    /**
     * Kept open between addEntry calls, on the connection field with auto-commit off, until
     * onComplete commits and closes it.
     */
    private PreparedStatement insertStatement;
    /** The number of items added to the current batch */
    private int batchCount = 0;
    /** Connection pool that is ready when the database files are in order, and connections can be made */
    private JdbcConnectionPool connectionPool;
    /** The JDBC url */
    private String jdbcUrl;
    /** The last database configuration loaded */
    private ListConfig dbConfig;
    /** Flag indicating if the load is ready */
    private boolean ready = false;
    /** store the db file name */
    private String dbName;

    /** Standard constructor providing list status */
    public H2ListStore(ListStatus status) {
        // A missing H2 driver surfaces as IllegalArgumentException from the constructor.
        super(status);
        try {
            Class.forName(DRIVER_CLASS);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Picks a name of the form wavelist<n>, with n from 0 to 999, whose .mv.db file does not yet
     * exist in the configured path. The generator is seeded with the current time.
     */
    private String findNewDatabaseName(ListConfig config) {
        //Create a new random number generator
        Random random = new Random(System.currentTimeMillis());
        //Create a stream of random ints and filter out those that exist on disk
        //Map the final value to the prefix format string, find any, and provide the file as a string
        return random.ints(0, 1000)
                    .filter(r -> !Files.exists(Paths.get(config.getPath(),String.format("%s%d.mv.db", DB_NAME_PREFIX, r))))
                    .mapToObj(r -> String.format("%s%d", DB_NAME_PREFIX, r))
                    .findAny()
                    .orElse(DB_NAME_PREFIX);
    }

    /**
     * For a non-local config, keeps the first wavelist*.mv.db file the directory listing yields
     * and deletes every other match; listing order is up to the file system. If listing or a
     * delete fails, the error is logged and the name found so far, or the bare prefix, is used.
     */
    private String findDatabase(ListConfig config) {
        //Always return a new databases if this is local
        if(config.isLocal()) return findNewDatabaseName(config);
        //Find the current optional database name
        Optional<String> name = Optional.empty();
        //Create the path pattern, and stream the list
        try(DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(config.getPath()), String.format("%s*.mv.db", DB_NAME_PREFIX))) {
            for(Path path : stream) {
                //If the name is not present, then set
                if(name.isEmpty()) {
                    String filename = path.getFileName().toString();
                    // Cuts at the first dot, so "wavelist42.mv.db" gives "wavelist42".
                    name = Optional.of(filename.substring(0, filename.indexOf(".")));
                }
                //Delete all additional files
                else {
                    Files.delete(path);
                }
            }
        } catch (IOException | DirectoryIteratorException e) {
            if(AppLogger.getInstance().isErrorEnabled())
                AppLogger.getInstance().error(LOG_SOURCE,"findDatabase",String.format("ERROR: Trying to find db in %s. %s", config.getPath(), e));
        }
        //If there is no database use the default
        return name.orElse(DB_NAME_PREFIX);
    }

    /**
     * release() must run before dbConfig and dbName are replaced. It refreshes using the previous
     * config and name, so the old files are deleted rather than the new ones.
     */
    private void configureDatabase(ListConfig config) {
        // With includeDefaults the file is AES-encrypted, otherwise it is compressed. For an
        // encrypted H2 file the password is the file password and the user password separated by a
        // space, which is why the decoded password appears twice.
        final String methodName = "configureDatabase";
        //Close the existing database
        release();
        //Store the configuration
        dbConfig = config;
        //Store the current database name
        dbName = findDatabase(config);
        //Configure the JDBC url
        jdbcUrl = String.format("jdbc:h2:%s/%s;%s", config.getPath(), dbName, (config.isIncludeDefaults() ? "CIPHER=AES" : "COMPRESS=TRUE"));
        //Debug the connection being used
        if(AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(LOG_SOURCE,methodName,String.format("DB Connection: %s",jdbcUrl));
        //Initialize the connection pool using the stored credentials
        connectionPool = JdbcConnectionPool.create(jdbcUrl,
                new String(Base64.getDecoder().decode(DB_USER), StandardCharsets.UTF_8),
                String.format("%s %s",
                        new String(Base64.getDecoder().decode(DB_PASSWORD),StandardCharsets.UTF_8),
                        new String(Base64.getDecoder().decode(DB_PASSWORD),StandardCharsets.UTF_8)));
    }

    /**
     * Opens the database and creates the LIST table if needed. Returns READY when the table
     * already has rows, READY_NEED_DATA when it is empty or the count fails (-1), and ERROR on any
     * exception. ready is set before the count is taken.
     */
    @Override
    public LoadResult initialize(ListConfig config) throws Exception {
        final String methodName = "startup";
        //Build the create statement for the database list
        String createStatement = String.format("CREATE TABLE IF NOT EXISTS LIST" +
                "(id long not null auto_increment primary key, domain varchar(255), " +
                "doc varchar(%d))", MAX_DOC_LENGTH);

        //configure the database using the config
        configureDatabase(config);

        //Prepare a statement and open the database
        try (Connection conn = connectionPool.getConnection()) {
            // Auto-commit is off, so the table creation is applied by the explicit commit below.
            conn.setAutoCommit(false);
            //Create the list table if it does not exist
            try(PreparedStatement st = conn.prepareStatement(createStatement)) {
                st.executeUpdate();
            }
            //Commit the connection
            conn.commit();
            //Set the ready flag
            ready = true;
            //Indicate success
            return (getEntryCount() > 0) ? LoadResult.READY : LoadResult.READY_NEED_DATA;
        } catch(SQLException sqlo) {
            System.err.println("ERROR! " + sqlo);
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: SQL error creating database. %s", sqlo));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, sqlo);
            }
        } catch(Exception e) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: Uncaught error creating database. %s", e));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, e);
            }
        }
        //Return an error
        return LoadResult.ERROR;
    }

    /**
     * Besides disposing the pool, this deletes the database files when the last config is
     * refreshable, so the stored data is gone after release.
     */
    @Override
    public void release() {
        //Set the ready flag to false
        ready = false;
        //If the connection pool exists then dispose
        if(null != connectionPool) connectionPool.dispose();
        //If the last db configuration was refreshable, then refresh
        if(null != dbConfig && dbConfig.isRefreshable()) refresh(dbConfig);
    }

    /**
     * Takes one pooled connection and holds it for the whole batch load.
     */
    private void prepareInsert() throws SQLException {
        String sql = "INSERT INTO LIST (domain,doc) values (?,?)";
        connection = connectionPool.getConnection();
        connection.setAutoCommit(false);
        insertStatement = connection.prepareStatement(sql);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * Opens the batch connection on first use. Entries whose value string is over 512 characters
     * are logged and skipped. SQL and other errors are logged and swallowed, so callers never see
     * a failure.
     */
    @Override
    public void addEntry(ListEntry<?> entry) {
        final String methodName = "addEntry";
        try {
            //Verify that there is a batch configured
            if (null == connection) prepareInsert();
            //Get the entry as a string
            String entryStr = entry.getValue().toString();
            //Validate the entries length
            if (entryStr.length() > MAX_DOC_LENGTH) {
                //Debug invalid cases
                if (AppLogger.getInstance().isErrorEnabled())
                    AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("Invalid entry %s. Size exceeded.",entryStr));
                //Log the error
                AuditLog.getInstance().error("System", AuditLog.Category.GENERAL, String.format("Invalid entry %s. Size exceeded.",entryStr));
            }
            //Create the batched entry
            else {
                // The domain column comes from the entry's domain field, and doc from the value
                // string checked above.
                insertStatement.setString(1, entry.getString(RuleField.DOMAIN.prefix()));
                insertStatement.setString(2, entry.getValue().toString());
                insertStatement.addBatch();
                //Execute the current batch every BATCH_SIZE entries
                if (batchCount++ % BATCH_SIZE == 0) {
                    //Execute the current batch
                    insertStatement.executeBatch();
                }
            }
        } catch(SQLException sqlo) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: SQL error adding entry %s to database. %s", entry.getValue().toString(), sqlo));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, sqlo);
            }
        } catch(Exception e) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: Uncaught error adding entry %s to database. %s", entry.getValue().toString(), e));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, e);
            }
        }
    }

    /**
     * Returns -1 when the query fails.
     */
    @Override
    public long getEntryCount() {
        final String methodName = "count";
        //Store the count
        long count = -1;
        //Prepare a statement and open the database
        try (Connection connection = connectionPool.getConnection()) {
            try (PreparedStatement st = connection.prepareStatement("SELECT COUNT(*) FROM LIST")) {
                ResultSet set = st.executeQuery();
                set.next();
                count = set.getLong(1);
            }
        } catch(SQLException sqlo) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: SQL error getting database count. %s", sqlo));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, sqlo);
            }
        } catch(Exception e) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: Uncaught error getting database count. %s", e));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, e);
            }
        }
        //Return the derived count
        return count;
    }

    @Override
    public boolean isLoaded() {
        return this.ready;
    }

    /**
     * Flushes the rows still batched and commits, then builds the domain index once all rows are
     * in, so the inserts do not update it row by row. Setting connection to null makes the next
     * addEntry start a new batch.
     */
    @Override
    public void onComplete() {
        final String methodName = "complete";
        //Complete the batch if it exists
        if(null != connection) {
            try {
                insertStatement.executeBatch();
                //close the insert statement
                insertStatement.close();
                //Commit the connection
                connection.commit();
                try(PreparedStatement index = connection.prepareStatement("CREATE INDEX IF NOT EXISTS i_domain on LIST(domain)")) {
                    index.executeUpdate();
                }
                //close the connection
                connection.close();
                connection = null;
            } catch(SQLException sqlo) {
                //Debug an the error
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: SQL completing batch insert to database %s.", sqlo));
                    AppLogger.getInstance().exception(LOG_SOURCE, methodName, sqlo);
                }
            }
        }
        //Call the super implementation
        super.onComplete();
    }

    /**
     * Each doc is parsed as JSON. If one fails to parse, the error is logged and the entries read
     * before it are returned. An error or no match gives an empty collection.
     */
    @Override
    public Collection<ListEntry<?>> lookupEntries(String entryStr) {
        final String methodName = "lookup";
        //Prepare a result list
        Collection<ListEntry<?>> results = new ArrayList<>();
        //Prepare a statement and open the database
        try (Connection connection = connectionPool.getConnection()) {
            PreparedStatement st = connection.prepareStatement(SELECT_BY_DOMAIN_SQL);
            st.setString(1,entryStr);
            ResultSet resultSet = st.executeQuery();
            //Parse each result found
            while(resultSet.next()) {
                results.add(new JsonRecord(new JSONObject(resultSet.getString("doc"))));
            }
            //Close the statement
            st.close();
        } catch(SQLException sqlo) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: SQL error looking up %s in database %s.", entryStr, sqlo));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, sqlo);
            }
        } catch(Exception e) {
            //Debug an the error
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: Uncaught error looking up %s in database %s.", entryStr, e));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, e);
            }
        }
        //Return the result
        return results;
    }

    /**
     * Deletes the H2 files named by the current dbName under the given config's path. release()
     * calls this before configureDatabase picks a new name.
     */
    @Override
    public void refresh(ListConfig config) {
        //Delete the current database files
        DeleteDbFiles.execute(config.getPath(), this.dbName, true);
    }
}
