/*
 * Hands out database connection settings built from one fixed server, port and credential set,
 * with only the database name varying per request. The record-count, timestamp and readiness
 * methods of the store interface all throw UnsupportedOperationException, so findAccount is the
 * only usable lookup.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Optional;

/**
 * Account store that builds database connection configurations from fixed server settings.
 */
public class DatabaseBasedConnectionConfig implements UserAccountStore {

    private static final String logSource = "DatabaseBasedConnectionConfig";

    public final String serverName;
    public final String userName;
    public final String password;
    public final int port;

    public DatabaseBasedConnectionConfig(String serverName, String port, String userName, String password) {
        this.serverName = serverName;
        this.userName = userName;
        this.password = password;
        // The port arrives as text and is parsed once here. A non-numeric or null value makes the
        // constructor throw NumberFormatException.
        this.port = Integer.parseInt(port);
    }

    @Override
    public int countRecords(String configurationName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getTimestampMillis(String configurationName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getLastModifiedMillis(String configurationName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isReady() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatabaseConnectionConfig findAccount(Optional<String> accountName) {
        // Each call builds a new config. An absent account name becomes an empty database name,
        // which formatConnectString later substitutes as an empty string.
        DatabaseConnectionConfig config = new DatabaseConnectionConfig.Builder()
                .withServerName(serverName)
                .withUserName(userName)
                .withPassword(password)
                .withDatabase(accountName.orElse(""))
                .withPort(port)
                .build();
        return config;
    }

}
