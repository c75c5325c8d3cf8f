/*
 * Contract for the configuration back end. It has getters for the individual stores, abstract
 * operations that add, update, remove, disable and enable customers, MSP accounts and licenses,
 * and default methods that give those same operations other names. The defaults hold no state.
 * Each one forwards its arguments, in the same order, to exactly one abstract method. createMsp is
 * the exception: it chains an add into a lookup. An implementation therefore only has to provide
 * the abstract methods, and every alias follows whatever those do.
 */
package unnamed;

import java.util.List;
import java.util.function.Predicate;

/**
 * Defines an interface for classes implementing a class that is responsible for
 * performing all configuration
 *
 */
public interface ConfigurationInterface {

    /**
     * Gets the session component.
     *
     * @return the session component
     */
    FileIndex getLicenseStore();

    /**
     * Gets the license component.
     *
     * @return the license component
     */
    PolicyIndex getUserStore();

    /**
     * Gets the data component.
     *
     * @return the data component
     */
    AccountStore getLoginStore();

    /**
     * Gets the report component.
     *
     * @return the report component
     */
    SchemaProvisioner getSchemaManager();

    /**
     * Gets the filter component.
     *
     * @return the filter component
     */
    AccessPolicy getCompanyStore();

    /**
     * Gets the io component.
     *
     * @return the io component
     */
    EntityRepository getAdminStore();

    /**
     * Gets the key value component.
     *
     * @return the key value component
     */
    KeyValueStore getWavecrestDataStore();

    /**
     * Gets the policy component.
     *
     * @return the policy component
     */
    IdRegistry getMspStore();

    /**
     * Looks up a result builder for the supplied store.
     *
     * @param path the store
     * @return the result builder
     */
    TaskPair.Builder createTaskBuilder(CategoryStore path);

    /**
     * Gets the table component.
     *
     * @return the table component
     */
    MetricSource getAuditStore();

    /**
     * Gets the timeframe component.
     *
     * @return the timeframe component
     */
    ProxyRegistry getSettingsStore();

    /**
     * Gets the status component.
     *
     * @return the status component
     */
    ProfileRepository getSessionStore();

    /**
     * Checks if the definition with the supplied id is enabled.
     *
     * @param definitionId the id
     * @return if the definition is enabled.
     */
    boolean removeCustomer(int definitionId);

    /**
     * Returns an int and may throw WavecrestCloudFacade.CustomerException; callers of createMsp
     * see the same exception from addCompanyInfo.
     */
    int addCustomer(LoginAccount saveRuleFile, List<OriginationSubnet> rule, LicenseInfo2 file, int fileStatus, boolean changedFileName, boolean fileStatus1) throws WavecrestCloudFacade.CustomerException;

    void updateCustomer(String timeFrameType, LoginAccount timeFrameRule, List<OriginationSubnet> definitionTimeFrame, LicenseInfo2 definitionLicense, TaskPair definitionId, boolean enabled);

    int addCompanyInfo(LicenseInfo2 timeFrameLicense, LoginAccount accountRule, CustomerAccount data) throws WavecrestCloudFacade.CustomerException;

    /**
     * May throw DataRuntimeException; updateMsp forwards to this with its arguments unchanged, so
     * any such exception reaches updateMsp's caller.
     */
    int updateMspAccount(String timeFrameLicenseName, LicenseInfo2 accountRule, LoginAccount data, CustomerAccount definitionId) throws DataRuntimeException;

    int removeMspAccount(int id);

    void disableCustomer(String name);

    void disableCustomerByName(String name);

    void disableLicense(LicenseInfo2 rule);

    void enableCustomer(String name);

    void enableLicense(LicenseInfo2 rule);

    boolean hasNetworkAddress(String name);

    int getRootLoginId(int status);

    public List<Integer> findLoginIds(int id, Predicate<LoginAccount> predicate);

    // The callers name the same operations in other forms.
    default AccountStore getAccountStore() { return getLoginStore(); }

    /**
     * Alias kept so callers using the key-value name reach getWavecrestDataStore.
     */
    default KeyValueStore getKeyValueStore() { return getWavecrestDataStore(); }

    default FileIndex getLicenseConfig() { return getLicenseStore(); }

    /**
     * Forwards the store unchanged to createTaskBuilder.
     */
    default TaskPair.Builder startTask(CategoryStore path) { return createTaskBuilder(path); }

    /**
     * Forwards the id and predicate unchanged to findLoginIds, so the filtering rules are the
     * implementation's.
     */
    default List<Integer> listAccountsForMsp(int id, Predicate<LoginAccount> predicate) { return findLoginIds(id, predicate); }

    /** The stored MSP record of the new MSP. */
    default CustomerAccount createMsp(LicenseInfo2 license, LoginAccount login, CustomerAccount msp) throws WavecrestCloudFacade.CustomerException { return getMspStore().getById(addCompanyInfo(license, login, msp)); }

    default int updateMsp(String oldEmail, LicenseInfo2 license, LoginAccount login, CustomerAccount msp) { return updateMspAccount(oldEmail, license, login, msp); }

    /**
     * Returns removeMspAccount's int result as is.
     */
    default int deleteMsp(int mspId) { return removeMspAccount(mspId); }

    /**
     * Returns removeCustomer's boolean for the given id.
     */
    default boolean deleteCustomerById(int companyId) { return removeCustomer(companyId); }

    default void deleteCustomer(String companyId) { disableCustomer(companyId); }

    default void disableCompany(String companyId) { disableCustomer(companyId); }

    /**
     * Both enableCompany and disableCompany pass the name straight through to enableCustomer and
     * disableCustomer.
     */
    default void enableCompany(String companyId) { enableCustomer(companyId); }

    /** Disables an account whose licence has expired. */
    default void expireCustomer(String serialNumber) { disableCustomerByName(serialNumber); }

    default void saveLicense(LicenseInfo2 license) { disableLicense(license); }
}
