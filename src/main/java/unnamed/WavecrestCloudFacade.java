/*
 * Coordinates the customer and MSP lifecycle: add, update, enable, disable and remove. The work is
 * spread across the store adapters built in the constructor and the services reached through
 * ServiceLocator. Write paths begin a transaction on DeviceAddress.zeroSerial through
 * TransactionTemplate.currentTransaction and do the record writes. The add paths commit only after
 * the per-serial schema is created; otherwise they roll back and throw CustomerException. After
 * the database work come side effects keyed by DeviceAddress.ofSerial(serial): proxy ports,
 * pairing-service start or shutdown, queued emails, customer data values and
 * MspNotificationTimerTask scheduling. removeCustomer, updateCustomer, addCustomer and a
 * successful removeMspAccount end with ServiceLocator.notifyStart().
 */
package unnamed;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import wc.proxy.proxyThreads;
import wc.utils.logging.logging;

/**
 * Each interface getter returns a field set once in the constructor, so every caller shares the
 * same adapter instance and its state.
 */
public class WavecrestCloudFacade implements ConfigurationInterface {

    private static final String SERVICE_NAME = "WavecrestCloudFacade";

    private CompanyInfoCloudAdapter licenseStore;
    private OriginationSubnetCloudAdapter userStore;
    private LoginsCloudAdapter loginStore;
    private CustomerSchemaProvisioner schemaManager;
    /**
     * Declared as AccessPolicy but holds a CustomerEmailAdapter, so callers of getCompanyStore see
     * only the AccessPolicy view.
     */
    private AccessPolicy companyStore;
    private LoginAuditLogDao adminStore;

    private WavecrestDataStore wavecrestDataStore;
    private MspInfoCloudAdapter mspStore;

    /**
     * The only collaborator taken from ServiceLocator rather than constructed here.
     */
    private final HealthDataEngine auditStore;
    private final EmailHistoryDao settingsStore;
    private final ProxyListingStore sessionStore;

    public WavecrestCloudFacade() {
        licenseStore = new CompanyInfoCloudAdapter();
        userStore = new OriginationSubnetCloudAdapter();
        loginStore = new LoginsCloudAdapter();
        schemaManager = new CustomerSchemaProvisioner();
        companyStore = new CustomerEmailAdapter();
        adminStore = new LoginAuditLogDao();
        wavecrestDataStore = new WavecrestDataStore();
        mspStore = new MspInfoCloudAdapter();

        auditStore = ServiceLocator.getHealthDataEngine();
        settingsStore = new EmailHistoryDao();
        // Built from wavecrestDataStore and licenseStore, so both must be assigned before this
        // line.
        sessionStore = new ProxyListingStore(wavecrestDataStore, licenseStore);

        ConfigProvider.getInstance().getRootConfig();

        // Initialize database statements
        licenseStore.registerSqlStatements();
        userStore.registerStatements();
        // The login store is prepared through initialize, while the other stores use
        // registerStatements or registerSqlStatements.
        loginStore.initialize();
        schemaManager.registerStatements();
        adminStore.registerStatements();

        // reset registers the wavecrestdata select, insert and update statements only when
        // DbManager lacks them, so constructing a second facade adds no duplicates.
        wavecrestDataStore.reset();
        settingsStore.registerStatements();
        mspStore.registerStatements();
    }

    @Override
    public FileIndex getLicenseStore() {
        return licenseStore;
    }

    @Override
    public PolicyIndex getUserStore() {
        return userStore;
    }

    @Override
    public AccountStore getLoginStore() {
        return loginStore;
    }

    @Override
    public SchemaProvisioner getSchemaManager() {
        return schemaManager;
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
    public KeyValueStore getWavecrestDataStore() {
        return wavecrestDataStore;
    }

    @Override
    public ProfileRepository getSessionStore() {
        return sessionStore;
    }

    /**
     * Clears per-serial runtime state unconditionally, but removes stored subnets, logins, the
     * database and config only when the lock check passes. It returns true only in that case. The
     * company id is looked up as a path string, so 42 is searched as "42".
     */
    @Override
    public boolean removeCustomer(int companyId) {
        boolean result = false;
        LicenseInfo2 license = licenseStore.findByPath(String.valueOf(companyId));

        // Tags the "admin" sync log with this serial before the license calls that follow.
        ServiceLocator.syncLog("admin").setSerialNumber(license.getSerialNumber());
        licenseStore.isHidden(license);
        licenseStore.isReadOnly(license);

        ServiceLocator.getMessageNotifier(DeviceAddress.ofSerial(license.getSerialNumber())).clear();

        // Status 1 is the value disableLicense sets, and disableLicense has already removed the
        // proxy port and shut down pairing; this repeats that teardown only for a customer that is
        // not disabled.
        if(license.getStatus() != 1) {
            proxyThreads.getInstance().removeProxyPort(license.getPort(), ServiceStatusEvent.EventKind.CUSTOMER_REMOVED);
            if(license.hasDirectoryAgent()) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).shutdown();
            }
        }

        ServiceLocator.getStorage(DeviceAddress.ofSerial(license.getSerialNumber())).clear();
        ServiceLocator.getThrottlePolicyRegistry(DeviceAddress.ofSerial(license.getSerialNumber())).reset();

        // Drops this serial's rule from the shared zero-serial session store; addCustomer adds an
        // entry for the serial there.
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().removeRule(license.getSerialNumber());

        // Type two licenses are unlinked from their MSP first. For other types only isLocked decides.
        if ((!license.isTypeTwo() || mspStore.unlinkCompany(license.getCompanyId())) &&
                licenseStore.isLocked(license)) {

            for (OriginationSubnet ou : userStore.findAllByName(license.getSerialNumber())) {
                userStore.exists(ou);
            }

            for (LoginAccount li : loginStore.listBySerialNumber(license.getSerialNumber())) {
                loginStore.remove(li);
            }

            // One site address is used for the log source, the database and the config reset
            // below.
            DeviceAddress site = DeviceAddress.ofSerial(license.getSerialNumber());
            ServiceLocator.getLogSource(site).reset();

            // The drop runs only for an existing database, so a customer whose schema was never
            // created passes through.
            if(schemaManager.databaseExists(site)) {
                schemaManager.dropDatabase(site);
            }

            ServiceLocator.resetConfig(site);

            result = true;
        }
        // Runs whether or not the stored data was removed, so it follows the runtime teardown
        // above in both cases.
        ServiceLocator.notifyStart();

        return result;
    }

    @Override
    public IdRegistry getMspStore() {
        return mspStore;
    }

    /**
     * Creates the company, its default login and the MSP record in one transaction on the
     * zero-serial address, then creates the MSP schema. Returns the id from mspStore.save; every
     * other outcome throws CustomerException.
     */
    @Override
    public int addCompanyInfo(LicenseInfo2 license, LoginAccount login, CustomerAccount mspInfo) throws CustomerException {
        int result = -1;
        int mspId;

        try {
            // The transaction stays open after the try block; it is committed or rolled back
            // further down, depending on schema creation.
            TransactionTemplate.currentTransaction.get().begin(DeviceAddress.zeroSerial);

            // Add company info
            int companyId = ServiceLocator.getDefaultAccess().countOf(license);
            license.setCompanyId(companyId); // assign the new company id

            // Add default login
            login.setSerialNumber(license.getSerialNumber());
            ServiceLocator.getAccountStore().addLogin(login, AccountStore.PASSWORD_GENERATOR);

            // Add default msp info
            mspInfo.setRootCompany(companyId); // assign the new company to the current msp
            // This id is what the method returns on success and what the scheduled notification
            // task is built from.
            mspId = mspStore.save(mspInfo);
        }
        catch(DataRuntimeException ex) {
            // Any failure inside the open transaction rolls it back and is rethrown as ERR_UNK
            // with the cause attached.
            TransactionTemplate.currentTransaction.get().rollback();
            throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "error occured trying to add customer info", ex);
        }
        catch (SQLException e) {
            TransactionTemplate.currentTransaction.get().rollback();
            throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "SQLException occured: " + e.getMessage(), e);
        }

        // The transaction above is committed only when schema creation succeeds, so a failed
        // schema rolls back the company, login and MSP record together.
        if(schemaManager.createMspSchema(DeviceAddress.ofSerial(license.getSerialNumber()), license.getCompanyName())) {
            try {
                TransactionTemplate.currentTransaction.get().commit();
            } catch (SQLException e) {
                // A failed commit is rolled back and reported as ERR_UNK, even though the schema
                // has already been created.
                TransactionTemplate.currentTransaction.get().rollback();
                throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "SQLException occured: " + e.getMessage(), e);
            }

            // The transaction is already committed, so a failure to queue the email is only logged
            // and the method still returns mspId.
            if(!ServiceLocator.getAccessPolicy().queueMspRegistrationEmail(login.getEmail())) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(SERVICE_NAME, "addCustomer", "Unable to queue email for " + login.getEmail());
                }
            }

            ServiceLocator.getSchedulingTimer().schedule(new MspNotificationTimerTask(mspId));
            result = mspId;
            return result;
        }

        // The schema was not created: the company, login and MSP writes are rolled back together,
        // and ERR_SCHEMA names the serial.
        TransactionTemplate.currentTransaction.get().rollback();
        throw new CustomerException(CustomerException.ErrorCode.ERR_SCHEMA, "Unable to create new msp schema for serial number: " + license.getSerialNumber());
    }

    /**
     * Saves the login, license and MSP record in one zero-serial transaction, then replaces the
     * MSP's notification task. It returns 0 whenever it does not throw.
     */
    @Override
    public int updateMspAccount(String oldEmail, LicenseInfo2 license, LoginAccount login, CustomerAccount mspInfo) throws DataRuntimeException {
        // Constant true, so every catch below rolls back before rethrowing.
        final boolean shouldRollback = true;
        // True when the login's email differs from oldEmail; the login is then stored with
        // oldEmail rather than the new value.
        final boolean passwordChanged = !login.getEmail().equals(oldEmail);

        if(passwordChanged) {
            login.setEmail(oldEmail);
        }

        try {
            TransactionTemplate.currentTransaction.get().begin(DeviceAddress.zeroSerial);

            loginStore.save(login);
            licenseStore.addItem(license);
            mspStore.update(mspInfo);
            TransactionTemplate.currentTransaction.get().commit();
        } catch(DataRuntimeException ex) {
            if(shouldRollback) {
                TransactionTemplate.currentTransaction.get().rollback();
            }

            throw ex;
        } catch(SQLException ex) {
            if(shouldRollback) {
                TransactionTemplate.currentTransaction.get().rollback();
            }

            // SQLException is rethrown wrapped in SqlQueryException after the rollback.
            throw new SqlQueryException(ex);
        }

        // Runs after commit, so a failed email queue throws DataRuntimeException while the saved
        // login, license and MSP changes remain committed.
        if(passwordChanged) {
            ServiceLocator.getAccountStore().applyPasswordGenerator(login, AccountStore.PASSWORD_GENERATOR);
            if(!ServiceLocator.getAccessPolicy().queueMspRegistrationEmail(oldEmail)) {
                throw new DataRuntimeException("Unable to queue password change email.");
            }
        }

        MspNotificationTimerTask event = new MspNotificationTimerTask(mspInfo.getIdentifier());
        // Any task registered under this event's name is unregistered first, so scheduling does
        // not stack a second task under that name.
        ServiceLocator.getSchedulingTimer().unregister(event.getName());
        ServiceLocator.getSchedulingTimer().schedule(event);

        return 0;
    }

    /**
     * Only when delete reports success does it clear the root company's logins (if isLocked
     * passes), drop the database, reset the config and unregister the notification task. It
     * returns 0 either way.
     */
    @Override
    public int removeMspAccount(int mspId) {
        CustomerAccount mspInfo = mspStore.getById(mspId);
        if(mspStore.delete(mspInfo)) {
            // The MSP's root company id is turned into the path string the license lookup expects.
            LicenseInfo2 license = licenseStore.findByPath(Integer.toString(mspInfo.getRootCompany()));
            ServiceLocator.syncLog("admin").setSerialNumber(license.getSerialNumber());
            if(licenseStore.isLocked(license)) {
                for (LoginAccount li : loginStore.listBySerialNumber(license.getSerialNumber())) {
                    loginStore.remove(li);
                }
            }

            DeviceAddress site = DeviceAddress.ofSerial(license.getSerialNumber());
            if(schemaManager.databaseExists(site)) {
                schemaManager.dropDatabase(site);
            }

            ServiceLocator.resetConfig(site);
            ServiceLocator.notifyStart();

            MspNotificationTimerTask event = new MspNotificationTimerTask(mspId);
            // Unregisters only; unlike updateMspAccount, no new task is scheduled.
            ServiceLocator.getSchedulingTimer().unregister(event.getName());
        }

        return 0;
    }

    /**
     * Resolves mspId through the IdRegistry to its root company's license. It then filters every
     * login under that license's serial with the predicate and returns the matching login ids in
     * listing order. It throws DataRuntimeException when either lookup returns null.
     */
    @Override
    public List<Integer> findLoginIds(int mspId, Predicate<LoginAccount> predicate) {
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(mspId);
        if(mspInfo == null) {
            throw new DataRuntimeException("Could not find msp info for id \"" + mspId + "\"");
        }

        // "" plus the root company id gives the path text, as in removeMspAccount.
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findByPath("" + mspInfo.getRootCompany());
        if(info == null) {
            throw new DataRuntimeException("Could not find company info for root company id \"" + mspInfo.getRootCompany() + "\"");
        }

        return ServiceLocator.getAccountStore().listBySerialNumber(info.getSerialNumber()).stream().filter(predicate).map(LoginAccount::getLoginId).collect(Collectors.toList());
    }

    @Override
    public int getRootLoginId(int mspId) {
        // Takes the first root login in the order listBySerialNumber returns and throws when there is
        // none.
        List<Integer> list = findLoginIds(mspId, (LoginAccount li) -> li.isRoot());

        if(list.isEmpty()) {
            throw new DataRuntimeException("Could not find login info for msp id \"" + mspId + "\"");
        }

        return list.get(0);
    }

    /**
     * Checked exception that carries an ErrorCode. The facade throws it only with ERR_EXISTS,
     * ERR_SCHEMA, ERR_PROXYPORT and ERR_UNK.
     */
    public static class CustomerException extends Exception {

        private ErrorCode errorCode;

        /**
         * Each code pairs a number with a default message; the constructors pass only their own
         * message argument to super, so getMessage on the exception does not return
         * ErrorCode.getMessage.
         */
        public enum ErrorCode {

            ERR_OSD(1, "Unable to add origination subnet."),
            ERR_USER(2, "Unable to add customer user."),
            ERR_COMPANYINFO(3, "Unable to add company info."),
            ERR_PROXYPORT(4, "Unable to add proxy port."),
            ERR_EXISTS(5, "Customer with SN already exists."),
            ERR_SCHEMA(6, "Unable to provision new shcema."),
            ERR_EMAIL(7, "Unable to eqneue registration email."),
            ERR_UNK(8, "Unexpected error occured when adding a new customer."),;

            private int code;
            private String message;

            ErrorCode(int code, String message) {
                this.code = code;
                this.message = message;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

        }

        public CustomerException(ErrorCode errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }

        public CustomerException(ErrorCode errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }



    }

    @Override
    public TaskPair.Builder createTaskBuilder(CategoryStore categoryStore) {
        // The builder shares this facade's loginStore and mspStore instances and uses the caller's
        // category store.
        return new TaskPair.Builder(loginStore, mspStore, categoryStore);
    }

    /**
     * Writes the license, and either the task transition or the login, in one zero-serial
     * transaction. The customer data values and time zone are set after commit but inside the same
     * try, so a DataRuntimeException there still runs the catch's rollback. Afterward exactly one
     * notification branch runs, chosen by emailChanged, forActiveDirectory, disableAccess and the
     * license type.
     */
    @Override
    public void updateCustomer(String oldEmail, LoginAccount info, List<OriginationSubnet> subnets, LicenseInfo2 license, TaskPair tasks, final boolean forActiveDirectory) throws DataRuntimeException {
        final boolean shouldRollback = true;
        // False when info is null; when true, info is stored with oldEmail, as in
        // updateMspAccount.
        final boolean emailChanged = info == null ? false : !info.getEmail().equals(oldEmail);
        boolean disableAccess = false;

        if(emailChanged) {
            info.setEmail(oldEmail);
        }

        // The directory agent is shut down and its flag cleared before the license is written, so
        // the stored license and the ACTIVEDIRECTORY value both read false.
        if(forActiveDirectory && license.isTypeFour() && license.isDirectoryAgentEnabled()) {
            ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).shutdown();
            license.setDirectoryAgentEnabled(false);
        }

        try {
            TransactionTemplate.currentTransaction.get().begin(DeviceAddress.zeroSerial);

            // addItem, removeItem and updateItem all run on the same license, in this order,
            // inside the open transaction.
            ServiceLocator.getDefaultAccess().addItem(license);
            ServiceLocator.getDefaultAccess().removeItem(license);
            ServiceLocator.getDefaultAccess().updateItem(license);

            // Pending task changes take precedence over the login save, and isSingleTask decides
            // whether the later branch disables access and sends the welcome email.
            if(tasks.hasChanges()) {
                tasks.runTransition();
                disableAccess = tasks.isSingleTask();
            } else {
                if(!license.isTypeTwo()) {
                    // Login id -1 marks a login not yet stored, which is created through
                    // addLogin. Any other id is saved as is.
                    if(info.getLoginId() == -1) {
                        ServiceLocator.getAccountStore().addLogin(info, AccountStore.PASSWORD_GENERATOR);
                    }
                    else {
                        ServiceLocator.getAccountStore().save(info);
                    }
                }
            }

            TransactionTemplate.currentTransaction.get().commit();

            // Built only after a successful commit, from the expiry date, the number of users, a
            // fixed proxy value and the serial.
            String clientActivationKey = LicenseKeyGenerator.create()
            .withExpiryDate(license.getExpirationDate())
            .withClients(license.getNumberOfUsers())
            .withProxies(100)
            .withSerial(license.getSerialNumber())
            .encode();

            // Same keys as addCustomer except SN_KEYWORD, which is set only when the customer is
            // added; IMPORTING_DASHBOARD mirrors isReportingEnabled.
            Map<String, String> customerData = new HashMap<>();

            customerData.put("LICENSED_TO_KEYWORD", license.getCompanyName());
            customerData.put("PORT_KEYWORD", String.valueOf(license.getPort()));
            customerData.put("EXPIRATION_DATE_KEYWORD", String.valueOf(license.getExpirationDate()));
            customerData.put("LICENSE_TYPE", license.getNotes());
            customerData.put("LICENSED_USERS", String.valueOf(license.getNumberOfUsers()));
            customerData.put("REPORTING", String.valueOf(license.isReportingEnabled()));
            customerData.put("REPORTING_SUMMARY_LIMIT", String.valueOf(license.getReportingSummaryLimit()));
            customerData.put("REPORTING_LOW_LIMIT", String.valueOf(license.getReportingLowLimit()));
            customerData.put("LOGFILE_DOWNLOAD", String.valueOf(license.isLogfileDownloadEnabled()));
            customerData.put("CLIENT_ACTIVATION_KEY", clientActivationKey);
            customerData.put("IMPORTING_DASHBOARD", String.valueOf(license.isReportingEnabled()));
            customerData.put("ACTIVEDIRECTORY", String.valueOf(license.isDirectoryAgentEnabled()));

            ServiceLocator.setDataValues(DeviceAddress.ofSerial(license.getSerialNumber()), ServiceLocator.DataScope.CUSTOMER_DATA, customerData);
            // ZoneId.of throws DateTimeException for an unknown zone id, and neither catch below
            // handles it, so it leaves the method.
            ServiceLocator.getZoneSettings(DeviceAddress.ofSerial(license.getSerialNumber())).setZone(ZoneId.of(license.getTimezone()));
        }
        catch(DataRuntimeException ex) {
            if(shouldRollback) {
                TransactionTemplate.currentTransaction.get().rollback();
            }

            throw ex;
        } catch(SQLException ex) {
            if(shouldRollback) {
                TransactionTemplate.currentTransaction.get().rollback();
            }

            throw new SqlQueryException(ex);
        }

        // In directory mode the password generator is applied before any branch runs, whichever
        // branch follows.
        if(forActiveDirectory) {
            ServiceLocator.getAccountStore().applyPasswordGenerator(info, AccountStore.PASSWORD_GENERATOR);
        }

        // Queue registration only when email address was changed and not editing for the active directory version!
        if(emailChanged && !forActiveDirectory) {
            // Type-four licenses get a hybrid email with a fresh pairing code; a failure to queue
            // it is only logged.
            if(license.isTypeFour()) {
                if(!ServiceLocator.getAccessPolicy().queueHybridRegistrationEmail(info.getEmail(), ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).create(false, true).getCode())) {
                    if(logging.getInstance().perrReady()) {
                        logging.getInstance().perr(SERVICE_NAME, "updateCustomer", "Unable to queue new hybrid email change for " + info.getEmail());
                    }
                }
            } else {
                // info's email was reset to oldEmail earlier, so this email goes to the address
                // that was just stored; access is disabled before it is queued, and a queue
                // failure throws.
                ServiceLocator.getAccountStore().applyPasswordGenerator(info, AccountStore.PASSWORD_GENERATOR);
                ServiceLocator.getCustomerSettings(DeviceAddress.ofSerial(license.getSerialNumber())).setEnabled(false);
                if(!ServiceLocator.getAccessPolicy().queueRegistrationEmail(oldEmail)) {
                    throw new DataRuntimeException("Unable to queue password change email.");
                }
            }

        }
        else if(disableAccess || (forActiveDirectory && !license.isTypeFour())) {
            ServiceLocator.getCustomerSettings(DeviceAddress.ofSerial(license.getSerialNumber())).setEnabled(false);
            if(!ServiceLocator.getAccessPolicy().queueRegistrationEmail(info.getEmail()) && logging.getInstance().perrReady()) {
                    logging.getInstance().perr(SERVICE_NAME, "updateCustomer", "Unable to queue welcome email for " + info.getEmail());
                }
        } else if(forActiveDirectory) {
            if(license.isTypeFour()) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).start();
            } else {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).shutdown();
            }

            if(!ServiceLocator.getAccessPolicy().queueHybridRegistrationEmail(info.getEmail(), ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).create(false, true).getCode())) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(SERVICE_NAME, "updateCustomer", "Unable to queue new hybrid email for " + info.getEmail());
                }
            }
        }

        ServiceLocator.notifyStart();
    }

    /**
     * Creates a customer in this order: reject an existing database for the serial, write company
     * info and subnets, then either link the MSP (type two) or add a login, all in one zero-serial
     * transaction. The transaction is committed only after the customer schema is created. Then
     * access is granted, pairing started, emails queued, customer data stored and a proxy port
     * possibly opened. It returns the new company id.
     */
    @Override
    public int addCustomer(LoginAccount info, List<OriginationSubnet> subnets, LicenseInfo2 license, int mspId, boolean notifyEmail, boolean notifyActiveDirectory)
            throws CustomerException, DataRuntimeException {

        // The duplicate check runs before any write or config reset, so an existing customer is
        // left untouched and ERR_EXISTS is thrown.
        if(ServiceLocator.getSchemaProvisioner().databaseExists(DeviceAddress.ofSerial(license.getSerialNumber()))) {
            throw new CustomerException(CustomerException.ErrorCode.ERR_EXISTS, "Customer already exists for serial number: " + license.getSerialNumber());
        }

        // The serial's config is reset before the transaction begins, and it stays reset if
        // anything below fails.
        ServiceLocator.resetConfig(DeviceAddress.ofSerial(license.getSerialNumber()));

        long customerId = -1;
        int companyId;

        try {
            TransactionTemplate.currentTransaction.get().begin(DeviceAddress.zeroSerial);

            // Add company info
            companyId = ServiceLocator.getDefaultAccess().countOf(license);
            license.setCompanyId(companyId); // assign new id

            ServiceLocator.getDefaultAccess().lengthOf(license);

            ServiceLocator.getDefaultAccess().priorityOf(license);

            for (OriginationSubnet ou : subnets) {
                ServiceLocator.getPolicyIndex().indexOf(ou);
            }

            // Type two reuses the MSP's root login as customerId. If the MSP or its root login is
            // missing, getRootLoginId throws DataRuntimeException; the catch below rolls back and
            // reports ERR_UNK.
            if(license.isTypeTwo()) {
                customerId = getRootLoginId(mspId);
                ServiceLocator.getIdRegistry().linkCompany(mspId, license.getCompanyId());
                // Clearing notifyActiveDirectory for type two and type four suppresses the generic
                // registration email sent after commit.
                notifyActiveDirectory = false;
            } else {
                customerId = ServiceLocator.getAccountStore().addLogin(info, AccountStore.PASSWORD_GENERATOR);

                if(license.isTypeFour()) {
                    notifyActiveDirectory = false;
                }
            }
        }
        catch(DataRuntimeException ex) {
            TransactionTemplate.currentTransaction.get().rollback();
            throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "error occured trying to add customer info", ex);
        }
        catch (SQLException e) {
            TransactionTemplate.currentTransaction.get().rollback();
            throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "SQLException occured: " + e.getMessage(), e);
        }

        // For type two the caller's notifyEmail is replaced: it becomes true only when the MSP
        // record's status is 1. That value decides whether a proxy port is opened.
        if(license.isTypeTwo()) {
            CustomerAccount mspSite = ServiceLocator.getIdRegistry().getById(mspId);
            notifyEmail = mspSite.getStatus() == 1 ?
                    true : false;
        }

        // The login id is narrowed to int for the schema call; the schema is created before commit
        // so that a failure can still roll the records back.
        if(ServiceLocator.getSchemaProvisioner().createCustomerSchema(DeviceAddress.ofSerial(license.getSerialNumber()), license.getCompanyName(), (int) customerId)) {
            // Commit customer account
            try {
                TransactionTemplate.currentTransaction.get().commit();
            } catch (SQLException e) {
                TransactionTemplate.currentTransaction.get().rollback();
                throw new CustomerException(CustomerException.ErrorCode.ERR_UNK, "SQLException occured: " + e.getMessage(), e);
            }

            if(license.isTypeTwo()) {
                // After commit, each non-root login of the MSP gets access to all groups, starting
                // at the group tree root, in the new customer's category store.
                findLoginIds(mspId, (LoginAccount li) -> !li.isRoot()).stream().forEach(u -> {
                    GroupAccessList access = new GroupAccessList();
                    access.setLoginId(u.intValue());
                    access.addGroupId(Long.valueOf(GroupTree.getRootUid()));
                    access.setAllGroupsAllowed(true);

                    ServiceLocator.getCategoryStore(DeviceAddress.ofSerial(license.getSerialNumber())).add(access);
                });
            }

            // Type four starts pairing and queues the hybrid email regardless of
            // notifyActiveDirectory; failures to queue are only logged.
            if(license.isTypeFour()) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).start();
                if(!ServiceLocator.getAccessPolicy().queueHybridRegistrationEmail(info.getEmail(), ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).create(false, true).getCode())) {
                    if(logging.getInstance().perrReady()) {
                        logging.getInstance().perr(SERVICE_NAME, "addCustomer", "Unable to queue hybrid email for " + info.getEmail());
                    }
                }
            } else if(license.isDirectoryAgentEnabled()) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).start();
                if(notifyActiveDirectory && !ServiceLocator.getAccessPolicy().queueActiveDirectoryRegistrationEmail(info.getEmail(), ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).create(false, true).getCode())) {
                    if(logging.getInstance().perrReady()) {
                        logging.getInstance().perr(SERVICE_NAME, "addCustomer", "Unable to queue active directory module enabled email for " + info.getEmail());
                    }
                }

                // Cleared so that a customer with the directory agent enabled does not also
                // receive the generic registration email below.
                notifyActiveDirectory = false;
            }

            if(notifyActiveDirectory && !ServiceLocator.getAccessPolicy().queueRegistrationEmail(info.getEmail())) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(SERVICE_NAME, "addCustomer", "Unable to queue email for " + info.getEmail());
                }
            }

            // The comment of the zero-serial session store's default entry is recorded for this
            // serial; removeCustomer removes the serial's rule from the same store.
            NamedValueList values = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().findDefault();
            ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().updateEntry(values.getComment(), license.getSerialNumber());

            String clientActivationKey = LicenseKeyGenerator.create()
                .withExpiryDate(license.getExpirationDate())
                .withClients(license.getNumberOfUsers())
                .withProxies(100)
                .withSerial(license.getSerialNumber())
                .encode();

            Map<String, String> customerData = new HashMap<>();

            customerData.put("LICENSED_TO_KEYWORD", license.getCompanyName());
            // Set only here; updateCustomer rewrites the other keys but not the serial.
            customerData.put("SN_KEYWORD", license.getSerialNumber());
            customerData.put("PORT_KEYWORD", String.valueOf(license.getPort()));
            customerData.put("EXPIRATION_DATE_KEYWORD", String.valueOf(license.getExpirationDate()));
            customerData.put("LICENSE_TYPE", license.getNotes());
            customerData.put("LICENSED_USERS", String.valueOf(license.getNumberOfUsers()));
            customerData.put("REPORTING", String.valueOf(license.isReportingEnabled()));
            customerData.put("REPORTING_SUMMARY_LIMIT", String.valueOf(license.getReportingSummaryLimit()));
            customerData.put("REPORTING_LOW_LIMIT", String.valueOf(license.getReportingLowLimit()));
            customerData.put("LOGFILE_DOWNLOAD", String.valueOf(license.isLogfileDownloadEnabled()));
            customerData.put("CLIENT_ACTIVATION_KEY", clientActivationKey);
            customerData.put("IMPORTING_DASHBOARD", String.valueOf(license.isReportingEnabled()));
            customerData.put("ACTIVEDIRECTORY", String.valueOf(license.isDirectoryAgentEnabled()));

            ServiceLocator.setDataValues(DeviceAddress.ofSerial(license.getSerialNumber()), ServiceLocator.DataScope.CUSTOMER_DATA, customerData);
            ServiceLocator.getZoneSettings(DeviceAddress.ofSerial(license.getSerialNumber())).setZone(ZoneId.of(license.getTimezone()));

            // notifyEmail gates opening the proxy port. An IOException is reported as
            // ERR_PROXYPORT with the port number, and notifyStart is then skipped.
            if(notifyEmail) {
                // Allocate a new proxy
                try {
                    proxyThreads.getInstance().addProxyPort(DeviceAddress.ofSerial(license.getSerialNumber()), license.getPort(), ServiceLocator.getReporterOverride(), ServiceStatusEvent.EventKind.CUSTOMER_ADDED);
                } catch (IOException ex) {
                    TransactionTemplate.currentTransaction.get().rollback();
                    throw new CustomerException(CustomerException.ErrorCode.ERR_PROXYPORT, "Unable to open new proxy port " + license.getPort(), ex);
                }
            }

            ServiceLocator.notifyStart();

            return companyId;
        }
        else { // Unable to create the schema

            // Schema creation failed: the company, subnet and login writes are rolled back
            // together, and ERR_SCHEMA names the serial.
            TransactionTemplate.currentTransaction.get().rollback();
            throw new CustomerException(CustomerException.ErrorCode.ERR_SCHEMA, "Unable to create new customer schema for serial number: " + license.getSerialNumber());
        }
    }

    @Override
    public void disableCustomer(String serialNumber) {
        // The serialNumber argument is passed to findByPath, while disableCustomerByName looks the
        // license up with findByName.
        LicenseInfo2 license = licenseStore.findByPath(serialNumber);
        disableLicense(license);
    }

    @Override
    public void disableCustomerByName(String serialNumber) {
        LicenseInfo2 license = licenseStore.findByName(serialNumber);
        disableLicense(license);
    }

    @Override
    public void disableLicense(LicenseInfo2 license) {
        // A company id of -1 or a status already at 1 makes the call a no-op, so repeated disables
        // write nothing and do not remove the port twice.
        if (license.getCompanyId() != -1 && license.getStatus() != 1) {
            license.setStatus(1);
            // The status is stored before the proxy port is removed, so the record reads disabled
            // even if the port teardown fails.
            ServiceLocator.getDefaultAccess().addItem(license);
            proxyThreads.getInstance().removeProxyPort(license.getPort(), ServiceStatusEvent.EventKind.CUSTOMER_DISABLED);

            if(license.hasDirectoryAgent()) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).shutdown();
            }
        }
    }

    @Override
    public void enableCustomer(String serialNumber) {
        LicenseInfo2 license = licenseStore.findByPath(serialNumber);
        enableLicense(license);
    }

    @Override
    public void enableLicense(LicenseInfo2 license) {
        // Mirrors disableLicense: it acts only on a stored company whose status is not already 0.
        if (license.getCompanyId() != -1 && license.getStatus() != 0) {
            license.setStatus(0);
            ServiceLocator.getDefaultAccess().addItem(license);
            try {
                // Allocate a new proxy
                proxyThreads.getInstance().addProxyPort(DeviceAddress.ofSerial(license.getSerialNumber()), license.getPort(), ServiceLocator.getReporterOverride(), ServiceStatusEvent.EventKind.CUSTOMER_ENABLED);
                if(license.hasDirectoryAgent()) {
                    ServiceLocator.getPairingService(DeviceAddress.ofSerial(license.getSerialNumber())).start();
                }
            } catch (IOException ex) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(SERVICE_NAME, "enableCustomer", ex);
                }
            }
        }
    }

    @Override
    public boolean hasNetworkAddress(String addressSet) {
        // Linear scan of the subnets listed under the name "000", matched by exact string
        // equality; an empty list returns false.
        for (OriginationSubnet origination : userStore.findAllByName("000")) {
            if (origination.getNetworkAddress().equals(addressSet)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public MetricSource getAuditStore() {
        return auditStore;
    }

    @Override
    public ProxyRegistry getSettingsStore() {
        return settingsStore;
    }
}
