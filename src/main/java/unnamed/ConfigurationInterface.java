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
    FileIndex getSessionComponent();

    /**
     * Gets the license component.
     *
     * @return the license component
     */
    PolicyIndex getLicenseComponent();

    /**
     * Gets the data component.
     *
     * @return the data component
     */
    AccountStore getDataComponent();

    /**
     * Gets the report component.
     *
     * @return the report component
     */
    CertificateStore getReportComponent();

    /**
     * Gets the filter component.
     *
     * @return the filter component
     */
    AccessPolicy getFilterComponent();

    /**
     * Gets the io component.
     *
     * @return the io component
     */
    EntityRepository getIoComponent();

    /**
     * Gets the key value component.
     *
     * @return the key value component
     */
    KeyValueStore getKeyValueComponent();

    /**
     * Gets the policy component.
     *
     * @return the policy component
     */
    IdRegistry getPolicyComponent();

    /**
     * Looks up a result builder for the supplied store.
     *
     * @param path the store
     * @return the result builder
     */
    TaskPair.Builder lookupResult(CategoryStore path);

    /**
     * Gets the table component.
     *
     * @return the table component
     */
    MetricSource getTableComponent();

    /**
     * Gets the timeframe component.
     *
     * @return the timeframe component
     */
    ProxyRegistry getTimeframeComponent();

    /**
     * Gets the status component.
     *
     * @return the status component
     */
    ProfileRepository getStatusComponent();

    /**
     * Checks if the definition with the supplied id is enabled.
     *
     * @param definitionId the id
     * @return if the definition is enabled.
     */
    boolean isEnabled(int definitionId);

    int execute(LoginAccount saveRuleFile, List<OriginationSubnet> rule, LicenseInfo2 file, int fileStatus, boolean changedFileName, boolean fileStatus1) throws WavecrestCloudFacade.CustomerException;

    void scheduleJob(String timeFrameType, LoginAccount timeFrameRule, List<OriginationSubnet> definitionTimeFrame, LicenseInfo2 definitionLicense, TaskPair definitionId, boolean enabled);

    int runRule(LicenseInfo2 timeFrameLicense, LoginAccount accountRule, CustomerAccount data) throws WavecrestCloudFacade.CustomerException;

    int runRuleNamed(String timeFrameLicenseName, LicenseInfo2 accountRule, LoginAccount data, CustomerAccount definitionId) throws DataRuntimeException;

    int getCount(int id);

    void start(String name);

    void stop(String name);

    void updateRule(LicenseInfo2 rule);

    void remove(String name);

    void deleteRule(LicenseInfo2 rule);

    boolean isValid(String name);

    int getStatus(int status);

    RuleStore getRules();

    RouteStore getRoutes();

    ContactStore getContacts();

    LocationStore getLocations();

    LicenseStore getLicenses();

    /** Disables an account whose licence has expired. */
    void expireCustomer(String serialNumber);

    public List<Integer> findIds(int id, Predicate<LoginAccount> predicate);
}
