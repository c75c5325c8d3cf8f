/*
 * Backs the login audit repository with no storage: createEntry and saveEntry drop their
 * arguments, and listEntries and findEntry throw UnsupportedOperationException.
 */
package unnamed;

import java.util.List;

public class LoginAuditNonCloudAdapter implements EntityRepository {

    private static String ADAPTER_NAME = "LoginAuditNonCloudAdapter";

    @Override
    public void createEntry(String username, String IpAddress, String outcome, String reason, String comment) {

    }

    @Override
    public void saveEntry(LoginAuditLog entry) {

    }

    @Override
    public List<LoginAuditLog> listEntries() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LoginAuditLog findEntry(String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
