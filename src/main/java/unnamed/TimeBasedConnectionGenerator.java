/*
 * Builds a database connection config from the connection fields inherited from the table-based
 * generator, adding the requested period as the date.
 */
package unnamed;

import java.util.Optional;

public class TimeBasedConnectionGenerator extends TableBasedConnectionGenerator {
    private static final String generatorName = "TimeBasedConnectionGenerator";

    public TimeBasedConnectionGenerator(String client, String tenantId, String manifest, String timeZone, String clientTimeZone) {
        super(client, tenantId, manifest, timeZone, clientTimeZone);
    }

    @Override
    public DatabaseConnectionConfig findAccount(Optional<String> period) {
        // Without a period the date falls back to the Unix epoch date, and the table name is
        // passed as the database.
        return new DatabaseConnectionConfig.Builder()
                .withServerName(serverName)
                .withUserName(userName)
                .withPassword(password)
                .withDatabase(tableName)
                .withDate(period.orElse("1970-01-01"))
                .withPort(port)
                .build();
    }

}
