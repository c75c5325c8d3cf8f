package unnamed;

import java.util.List;
import java.util.function.Predicate;

import wc.utils.utilProductPaths;

/**
 * The configuration of a stand-alone installation: one company (the licence of this product),
 * local logons, their audit and e-mail. Customers, MSPs, their schemas and subnets exist only in
 * the cloud, so those parts are not supported here.
 */
public class NonCloudConfigFacade implements ConfigurationInterface {

    private final FileIndex licenseStore = new CompanyInfoAdapter();
    private final AccountStore loginStore = new LocalAccountsAdapter();
    private final AccessPolicy companyStore = new CustomerEmailNonCloudAdapter();
    private final EntityRepository adminStore = new LoginAuditNonCloudAdapter();
    private final ProxyRegistry settingsStore = new NoOpHandleProvider();
    private final ProfileRepository sessionStore = new ProxyListingNonCloudAdapter();

    @Override
    public FileIndex getLicenseStore() {
        return licenseStore;
    }

    @Override
    public AccountStore getLoginStore() {
        return loginStore;
    }

    @Override
    public AccessPolicy getCompanyStore() {
        return companyStore;
    }

    @Override
    public EntityRepository getAdminStore() {
        return adminStore;
    }

    @Override
    public ProxyRegistry getSettingsStore() {
        return settingsStore;
    }

    @Override
    public PolicyIndex getUserStore() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SchemaProvisioner getSchemaManager() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyValueStore getWavecrestDataStore() {
        // The stand-alone keeps these values in its key-value file; its allowed logons are the
        // licence's.
        return new KeyValueFile(utilProductPaths.createDbPath("kvpairs.json")) {
            @Override
            public String get(String key) {
                return "allowed_logons".equals(key)
                        ? String.valueOf(licenseStore.findLicense(DeviceAddress.zeroSerial.getSerialNumber()).getAdditionalLogons())
                        : super.get(key);
            }
        };
    }

    @Override
    public IdRegistry getMspStore() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TaskPair.Builder createTaskBuilder(CategoryStore path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MetricSource getAuditStore() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ProfileRepository getSessionStore() {
        return sessionStore;
    }

    @Override
    public boolean removeCustomer(int companyId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int addCustomer(LoginAccount info, List<OriginationSubnet> subnets, LicenseInfo2 license, int mspId, boolean notifyEmail, boolean notifyActiveDirectory) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateCustomer(String oldEmail, LoginAccount info, List<OriginationSubnet> subnets, LicenseInfo2 license, TaskPair tasks, boolean forActiveDirectory) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int addCompanyInfo(LicenseInfo2 license, LoginAccount login, CustomerAccount mspInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int updateMspAccount(String oldEmail, LicenseInfo2 license, LoginAccount login, CustomerAccount mspInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int removeMspAccount(int mspId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disableCustomer(String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disableCustomerByName(String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disableLicense(LicenseInfo2 license) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void enableCustomer(String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void enableLicense(LicenseInfo2 license) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasNetworkAddress(String addressSet) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getRootLoginId(int mspId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Integer> findLoginIds(int mspId, Predicate<LoginAccount> predicate) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
