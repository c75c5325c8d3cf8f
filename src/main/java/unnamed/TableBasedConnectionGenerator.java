/*
 * Builds a database connection config from the stored server credentials. The configured tableName
 * becomes the database, and the optional suffix becomes the table, or an empty string when absent.
 */
package unnamed;

import java.util.Optional;

public class TableBasedConnectionGenerator extends DatabaseBasedConnectionConfig {
private static final String GENERATOR_NAME = "TableBasedConnectionGenerator";

  public final String tableName;

  public TableBasedConnectionGenerator(final String serverName, final String userName, final String tableName, final String password, final String port) {
    super(serverName, userName, password, port);
    this.tableName = tableName;
  }

  @Override
  public DatabaseConnectionConfig findAccount(final Optional<String> tableSuffix) {
    return new DatabaseConnectionConfig.Builder().withServerName(this.serverName).withUserName(this.userName).withPassword(this.password).withDatabase(this.tableName)
        .withTable(tableSuffix.orElse("")).withPort(this.port).build();
  }
}
