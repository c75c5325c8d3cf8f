/*
 * Declares an account store: a record count, two millisecond times per user summary, a readiness
 * check and a lookup by optional user name.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Optional;

public interface UserAccountStore {
    int countRecords(String initialDirectory);

    long getTimestampMillis(String userSummary);

    long getLastModifiedMillis(String userSummary);

    boolean isReady() throws SQLException;

    DatabaseConnectionConfig findAccount(Optional<String> userName);
}
