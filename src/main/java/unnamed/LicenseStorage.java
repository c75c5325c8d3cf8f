/*
 * License persistence operations; LicenseManager reloads through loadAllLicenses and writes
 * through storeLicense.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;

import wc.utils.license.License;

public interface LicenseStorage {

    void purgeExpired();
    Collection<License> loadLicenses() throws IOException;
    Collection<License> loadAllLicenses() throws IOException;
    void storeLicense(final License license) throws IOException;
}
