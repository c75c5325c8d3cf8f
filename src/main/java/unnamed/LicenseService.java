/*
 * Operations for querying held licenses, purging expired ones and requesting a new license for a
 * product component.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;

import wc.utils.license.License;

public interface LicenseService {

    boolean hasComponent(String componentId);
    Optional<License> findLicense(String componentId);
    Collection<License> getLicenses();
    Collection<License> getValidLicenses();
    void purgeExpired();
    LicenseRequestResponse requestLicense(String providedApiKey, String requestedProductId, LicenseChecker.DetailedLicenseInfo myInfo);
}
