/*
 * Extends LogfileConfiguration with a connection string, flags for a new database or table per
 * log, five query strings, and default database, user, password and port. Accessors take Get/Set
 * suffixes on the property name; the two flag setters use the bare property name.
 * isConfigurationEqual compares every field declared here before delegating to the parent's
 * comparison.
 */
package wc.reporter.parser;

import java.util.Objects;

public class DatabaseConfiguration extends LogfileConfiguration {

    private String connectionString;
    private boolean newDatabasePerLog;
    private boolean newTablePerLog;

    private String queryLogfileData;
    private String queryTables;
    private String queryStart;
    private String queryStop;
    private String queryCount;

    private String defaultDatabase;
    private String defaultUsername;
    private String defaultPassword;
    /**
     * Starts at -1 rather than 0 until set. Because the equality check compares it like any other
     * field, an unset port differs from any port that has been set.
     */
    private int defaultPort = -1;

    public DatabaseConfiguration() {
        super();
    }

    /**
     * The name is handed to the parent constructor; this class stores no copy of it.
     */
    public DatabaseConfiguration(String name) {
        super(name);
    }

    public String connectionStringGet() {
        return connectionString;
    }

    public void connectionStringSet(String connectionString) {
        this.connectionString = connectionString;
    }

    public String queryLogfileDataGet() {
        return queryLogfileData;
    }

    public void queryLogfileDataSet(String queryLogfileData) {
        this.queryLogfileData = queryLogfileData;
    }

    public boolean isNewDatabasePerLog() {
        return newDatabasePerLog;
    }

    /**
     * The setter for this flag has no Set suffix and shares the field's name, and newTablePerLog
     * below follows the same pattern.
     */
    public void newDatabasePerLog(boolean newDatabasePerLog) {
        this.newDatabasePerLog = newDatabasePerLog;
    }

    public boolean isNewTablePerLog() {
        return newTablePerLog;
    }

    public void newTablePerLog(boolean newTablePerLog) {
        this.newTablePerLog = newTablePerLog;
    }

    public String queryTablesGet() {
        return queryTables;
    }

    public void queryTablesSet(String queryTables) {
        this.queryTables = queryTables;
    }

    public String queryStartGet() {
        return queryStart;
    }

    public void queryStartSet(String queryStart) {
        this.queryStart = queryStart;
    }

    public String queryStopGet() {
        return queryStop;
    }

    public void queryStopSet(String queryStop) {
        this.queryStop = queryStop;
    }

    public String queryCountGet() {
        return queryCount;
    }

    public void queryCountSet(String queryCount) {
        this.queryCount = queryCount;
    }

    public String defaultDatabaseGet() {
        return defaultDatabase;
    }

    public void defaultDatabaseSet(String defaultDatabase) {
        this.defaultDatabase = defaultDatabase;
    }

    /**
     * Returns -1 when no port has been set.
     */
    public int defaultPortGet() {
        return defaultPort;
    }

    public void defaultPortSet(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public String defaultUsernameGet() {
        return defaultUsername;
    }

    public void defaultUsernameSet(String defaultUsername) {
        this.defaultUsername = defaultUsername;
    }

    public String defaultPasswordGet() {
        return defaultPassword;
    }

    public void defaultPasswordSet(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    @Override
    public boolean isConfigurationEqual(LogfileConfiguration lgc) {
        // Requires the exact same runtime class, so a subclass instance with identical values
        // compares unequal. A null argument throws NullPointerException here.
        if (getClass() != lgc.getClass()) {
            return false;
        }

        DatabaseConfiguration other = (DatabaseConfiguration) lgc;

        // Objects.equals treats two nulls as equal, so two configurations with no connection
        // string match.
        if (!Objects.equals(this.connectionString, other.connectionString)) {
            return false;
        }

        // Primitive flags and the port are compared by value with !=.
        if (this.newDatabasePerLog != other.newDatabasePerLog) {
            return false;
        }

        if (this.newTablePerLog != other.newTablePerLog) {
            return false;
        }

        if (!Objects.equals(this.queryLogfileData, other.queryLogfileData)) {
            return false;
        }

        if (!Objects.equals(this.queryTables, other.queryTables)) {
            return false;
        }

        if (!Objects.equals(this.queryStart, other.queryStart)) {
            return false;
        }

        if (!Objects.equals(this.queryStop, other.queryStop)) {
            return false;
        }

        if (!Objects.equals(this.queryCount, other.queryCount)) {
            return false;
        }

        if (!Objects.equals(this.defaultDatabase, other.defaultDatabase)) {
            return false;
        }

        if (this.defaultPort != other.defaultPort) {
            return false;
        }

        if (!Objects.equals(this.defaultUsername, other.defaultUsername)) {
            return false;
        }

        // The password takes part in the comparison, so configurations that differ only in
        // password are not equal.
        if (!Objects.equals(this.defaultPassword, other.defaultPassword)) {
            return false;
        }

        // Inherited fields are compared only after every field declared here has matched.
        return super.isConfigurationEqual(other);
    }
}
