/*
 * Access rule for one device that draws on three sources. The expiry time is read from
 * ApplianceSettings, and the licensed-user count is read from customer data through
 * ServiceLocator. A license-exceeded email event is queued at most once every 24 hours. isEnabled
 * also has a side effect: once the expiry time has passed, it asks the configuration interface to
 * expire the customer by serial.
 */
package unnamed;

import java.util.Date;
import java.util.Set;

/**
 * Adapter for checking customer-based access rules.
 *
 */
public class LicenseAdapter extends AbstractIdentityAdapter implements AccessRule {

    /**
     * The settings.
     */
    private final ApplianceSettings settings;

    /**
     * Instantiates a new LicenseAdapter.
     *
     * @param key the identityKey
     * @param settings the settings
     */
    public LicenseAdapter(DeviceAddress key, ApplianceSettings settings) {
        super(key);
        this.settings = settings;
    }

    @Override
    public boolean isEnabled() {
        // The value is epoch milliseconds stored as a string; with no value stored, the rule stays
        // enabled.
        String expirationDate = this.settings.get("EXPIRATION_DATE_KEYWORD");
        if (expirationDate != null) {
            // Long.valueOf throws NumberFormatException for a value that is not numeric.
            long date = Long.valueOf(expirationDate);
            long now = System.currentTimeMillis();
            if (now > date) {
                // This runs on every call made after expiry, not once, so expireCustomer must
                // tolerate repeats.
                ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).expireCustomer(identityKey.getSerialNumber());
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * True when the count exceeds the licensed users.
     *
     * @param records the count
     * @return true if above the licensed users
     */
    @Override
    public boolean isAllowed(int records) {
        // An unset LICENSED_USERS reads as 0, so any positive count is over the limit. With a
        // limit of 10, a count of 10 gives false and 11 gives true.
        int totalRecords = ServiceLocator.getDataIntOr(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSED_USERS", 0);
        return records > totalRecords;
    }

    @Override
    public int getLimit() {
        return ServiceLocator.getDataIntOr(identityKey, ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSED_USERS", 0);
    }

    @Override
    public boolean matches(Set<String> users, Set<String> events, Date expiresAt, String info) {
        // expiresAt serves as the time of the last event; a null value throws
        // NullPointerException.
        long interval = new Date().getTime() - expiresAt.getTime();
        // at most one event per day
        if (interval < 86400000L) {
            return false;
        } else {
            LicenseExceededEvent nagEvent = new LicenseExceededEvent(identityKey, new Date(), getLimit());
            // Returns whether the email event was queued, not whether it was sent.
            return new CustomerEmailAdapter().queueEmailEvent(nagEvent);
        }
    }

}
