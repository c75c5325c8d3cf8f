/*
 * Holds server, credential, database, table and date settings and expands them into a JDBC connect
 * string and a SQL query by StrSubstitutor's ${name} substitution. The nested Builder writes
 * straight into one instance, and build only checks the server name before returning that same
 * instance, so a with-call made after build still changes the built object. formatConnectString
 * fills user, pw, server, port and database. formatQuery fills table, plus start and stop when a
 * date is set. Unset optional values become empty strings in both.
 */
package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Connection Configuration for Database accounts.
 * Use the {@link Builder} type to build the configuration.
 */
public class DatabaseConnectionConfig {

    private static final String logSource = "DatabaseConnectionConfig";
    /**
     * Loaded by name in formatConnectString so that the SQL Server driver class is initialised and
     * available to DriverManager.
     */
    private static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String serverName;
    private String userName;
    private String password;
    private String database;
    private String table;
    private String date;
    /**
     * A primitive int, so it stays 0 when withPort is never called, and getPort then still returns
     * a present Optional.
     */
    private int port;

    public static class Builder
    {
        private final DatabaseConnectionConfig config;

        public Builder() {
            this.config = new DatabaseConnectionConfig();
        }

        public Builder withServerName(String serverName) {
            this.config.serverName = serverName;
            return this;
        }

        public Builder withPort(int port) {
            this.config.port = port;
            return this;
        }

        public Builder withDate(String date) {
            // The date is parsed only to validate it: text not in ISO yyyy-MM-dd form throws
            // DateTimeParseException here, which lets formatQuery parse it later without failing.
            // The raw string is what gets stored.
            LocalDate.parse(date);
            this.config.date = date;
            return this;
        }

        public Builder withUserName(String userName) {
            this.config.userName = userName;
            return this;
        }

        public Builder withPassword(String password) {
            this.config.password = password;
            return this;
        }

        public Builder withDatabase(String database) {
            this.config.database = database;
            return this;
        }

        public Builder withTable(String table) {
            this.config.table = table;
            return this;
        }

        public DatabaseConnectionConfig build()
        {
            // Only the server name is required. Every other field may stay null, or 0 for the
            // port.
            if (this.config.serverName == null) {
                throw new RuntimeException("Required server name not configured");
            }

            return this.config;
        }
    }

    public String getServerName() {
        return this.serverName;
    }

    public Optional<String> getUserName() {
        return Optional.ofNullable(this.userName);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(this.password);
    }

    public Optional<String> getDatabase() {
        return Optional.ofNullable(this.database);
    }

    public Optional<Integer> getPort() {
        return Optional.ofNullable(this.port);
    }

    public Optional<String> getTable() {
        return Optional.ofNullable(this.table);
    }

    public Optional<String> getDate() {
        return Optional.ofNullable(this.date);
    }

    /**
     *
     * @param connectString
     * @return database connect string
     */
    public String formatConnectString(String connectString) {
        // Fail soft :)
        try {
            // A missing driver class is logged and otherwise ignored, so the connect string is
            // still built and returned.
            Class.forName(DRIVER_CLASS_NAME);
        } catch (ClassNotFoundException driverClassNotFoundException) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(logSource, "format", String.format("No driver for %s. %s", DRIVER_CLASS_NAME, driverClassNotFoundException));
            }
        }

        Optional<Integer> port = getPort();
        Map<String, String> values = new HashMap<>(6);
        values.put("user", this.getUserName().orElse(""));
        values.put("pw", this.getPassword().orElse(""));
        values.put("server", this.serverName);
        // Because port is a primitive, this Optional is never empty, so an unset port is written
        // as "0", not as an empty string.
        values.put("port", (port.isPresent()) ? Integer.toString(port.get()) : "");
        values.put("database", this.getDatabase().orElse(""));

        // Placeholders that have no entry in the map are left in the text as written.
        String connectionString = new StrSubstitutor(values).replace(connectString);

        if (AppLogger.getLogger().isDebugEnabled()) {
            // Log the connect string with the password masked
            Map<String, String> maskedValues = new HashMap<>(values);
            // The masking is done on a copy, so the real password in values stays in the returned
            // string and only the logged text shows asterisks.
            maskedValues.put("pw", "****");
            AppLogger.getLogger().debug(logSource, "format", String.format("Connect String: %s", new StrSubstitutor(maskedValues).replace(connectString)));
        }

        return connectionString;
    }

    /**
     *
     * @param format
     * @return database query
     */
    public String formatQuery(String format) {
        Map<String, String> values = new HashMap<>(6);
        values.put("table", this.getTable().orElse(""));
        Optional<String> date = this.getDate();
        if (date.isPresent()) {
            // The date becomes a one-day window: start is midnight of that date and stop is
            // midnight of the next day. Both are exact midnights, so ISO_LOCAL_DATE_TIME prints
            // them without seconds, in the form yyyy-MM-ddT00:00.
            LocalDateTime dateFrom = LocalDateTime.of(LocalDate.parse(date.get()), LocalTime.MIN);
            LocalDateTime dateTo = LocalDateTime.of(LocalDate.parse(date.get()), LocalTime.MIN).plusDays(1);

            values.put("start", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateFrom));
            values.put("stop", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTo));
        }

        // Without a date, ${start} and ${stop} stay literal in the returned query.
        return new StrSubstitutor(values).replace(format);
    }

    @Override
    public String toString() {
        // The password is masked, while every other field, including the user name, is printed
        // unchanged.
        return "DatabaseConnectionConfig{" + "server=" + serverName + ", username=" + userName + ", password=" + (password != null ? "****" : "null") + ", database=" + database + ", table=" + table + ", port=" + port + '}';
    }
}
