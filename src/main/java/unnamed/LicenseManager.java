/*
 * Keeps an in-memory list of licenses loaded from SecurePayloadLicenseStorage under the given data
 * path, and answers component lookups from that list. Each change to storage, whether storing a
 * newly requested license or purging expired ones, is followed by a full reload, so the list is
 * replaced rather than patched. requestLicense builds a LicenseRequest from customer data, product
 * info and the local address, then sends it through a LicenseRequestCall run by
 * SecureRequestRunner. The call's onResult fills the shared response and stores any license it
 * receives. Load failures are reported through ErrorReporter rather than thrown.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.license.License;
import wc.utils.license.LicenseRequest;

public class LicenseManager implements LicenseService {

    /**
     * Cleared and refilled by reloadLicenses; getLicenses hands out this same collection.
     */
    private final Collection<License> licenses = new ArrayList<>();
    private final Path dataPath;
    private final SecurePayloadLicenseStorage store;

    public LicenseManager(final Path withDataPath) {
        this.dataPath = withDataPath;
        this.store = new SecurePayloadLicenseStorage(this.dataPath);

        // A failed first load is reported, not thrown, so construction still succeeds with an
        // empty list.
        try {
            reloadLicenses();
        } catch (IOException e) {
            ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel.ERROR, String.format("ERROR: Unable to load licenses. %s", e));
        }
    }

    @Override
    public boolean hasComponent(final String componentId) {
        // Checks only unexpired licenses, unlike findLicense.
        return getValidLicenses().stream().anyMatch(l -> l.getComponents().contains(componentId));
    }

    @Override
    public Optional<License> findLicense(final String componentId) {
        // Searches every license, expired ones included; among those listing the component it
        // returns the one with the earliest expiration date, or empty if none does.
        return licenses.stream().filter(l -> l.getComponents().contains(componentId))
                .sorted((lic1, lic2) -> lic1.getExpirationDate().compareTo(lic2.getExpirationDate()))
                .findFirst();
    }

    @Override
    public Collection<License> getLicenses() {
        return licenses;
    }

    @Override
    public Collection<License> getValidLicenses() {
        final LocalDate now = LocalDate.now();

        // Only dates strictly before today are dropped, so a license expiring today still counts
        // as valid.
        return licenses.stream().filter(l -> now.isAfter(l.getExpirationDate()) == false).collect(Collectors.toList());
    }

    @Override
    public void purgeExpired() {
        // Storage is purged first, then the list is reloaded so it reflects the purge.
        this.store.purgeExpired();
        try {
            reloadLicenses();
        } catch (IOException e) {
            ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel.ERROR, String.format("ERROR: Unable to purge expired licenses. %s", e));
        }
    }

    @Override
    public LicenseRequestResponse requestLicense(final String providedApiKey, final String requestedProductId, final LicenseChecker.DetailedLicenseInfo myInfo) {
        final LicenseRequestResponse response = new LicenseRequestResponse();
        final LicenseRequest requestRequest = LicenseRequest.builder()
                .active(true)
                .serial(ServiceLocator.getDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "SN_KEYWORD"))
                .expirationDate(myInfo.getExpirationDate())
                .company(ServiceLocator.getDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"))
                .product(cfsCfgMaster.productInfo.getProductNameForPath())
                .uniqueId(ServiceLocator.getOrCreateInstanceId(DeviceAddress.fourSerial))
                .internalIp(resolveLocalIp())
                .components(List.of(requestedProductId))
                .apiKey(providedApiKey)
                .build();

        final LicenseRequestCall licenseRequestCall = new LicenseRequestCall(requestRequest) {
            @Override
            public void onResult(final JSONObject errors, final License r) {
                // An error object with an "error" key takes priority over any license passed
                // alongside it.
                if (errors != null && errors.has("error")) {
                    response.setSuccess(false);
                    response.setMessage(errors.getString("error"));
                } else {
                    // No error and no license is still treated as a failure.
                    final Optional<License> licenseOption = Optional.ofNullable(r);
                    if (licenseOption.isEmpty()) {
                        response.setSuccess(false);
                        response.setMessage("ERROR: reading license payload.");
                    } else {
                        try {
                            LicenseManager.this.storeLicense(licenseOption.get());
                            response.setSuccess(true);
                            response.setLicense(licenseOption.get());
                        } catch (IOException e) {
                            response.setSuccess(false);
                            response.setMessage(String.format("ERROR: Unable to store license.", e));
                        }
                    }
                }
            }
        };

        // The returned response is the same object that onResult fills in.
        new SecureRequestRunner(licenseRequestCall).run();

        return response;
    }

    private void storeLicense(final License license) throws IOException {
        // The reload runs only after the store succeeds; a store failure leaves the list as it
        // was.
        this.store.storeLicense(license);
        reloadLicenses();
    }

    private void reloadLicenses() throws IOException {
        // Because the list is cleared before loading, a throwing load leaves it empty rather than
        // stale.
        this.licenses.clear();

        this.licenses.addAll(this.store.loadAllLicenses());
    }

    private String resolveLocalIp() {
        try (final DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket sends nothing, but it makes the OS choose the local
            // interface for that route, whose address is then read; the system property
            // wc.license.route.address overrides the target.
            socket.connect(InetAddress.getByName(System.getProperty("wc.license.route.address", "8.8.8.8")), 10002);
            return socket.getLocalAddress().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            // Used when the route address cannot be resolved or the socket fails.
            return NetworkUtils.getLocalIpAddress();
        }
    }
}
