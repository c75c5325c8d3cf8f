/*
 * The set of configuration and services a caller gets for one account: policy stores, registries,
 * listeners and scoped settings. It also has lifecycle calls: CompositeFacadeProvider calls
 * prepare each time it hands a facade out, and release when the facade is dropped. visit walks the
 * event filters, and flush is left to each implementation.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataSSL;

public interface ReportConfigFacade {

    PolicyStore<policyDataBlockContent> getContentBlocks();

    PolicyStore<policyDataBlock> getBlocks();

    PolicyStore<policyDataBlockProtocol> getBlockProtocols();

    PolicyStore<policyDataSSL> getSslPolicies();

    ReportProvider getReportProvider();

    SetStore getDomains();

    TimeframeFilterStore2 getTimeframeFilters();

    AccountService getAccountService();

    PluginView getPluginView();

    UrlCategoryStore getUrlCategoryStore();

    Forwarder getSyslogForwarder();

    PairingService getPairingService();

    PolicyRule getFilterIdResolver();

    /**
     * Reads and writes single string settings by data scope and key; setSettings does the same for
     * many keys at once.
     */
    String getSetting(ServiceLocator.DataScope dataScope, String key);

    void setSetting(ServiceLocator.DataScope dataScope, String key, String value);

    ApplianceSettings getCustomerDataStore();

    ProxyConfigStore getProxyConfigStore();

    AccessRule getTemplates();

    CategoryStore getCategoryStore();

    TransactionMapper getTransactionMapper();

    EventStream getEventStream();

    MessageNotifier getMessageNotifier();

    LifecycleListener getLifecycleListener();

    ReportTableWriter getStorage();

    PolicyRegistry getPolicyRegistry();

    LogSource getLogSource();

    AdConfigStore getAdConfigStore();

    ProxyTargetRegistry getProxyTargetRegistry();

    AuthenticationMonitor getPreferences();

    ThrottlePolicyRegistry getThrottlePolicyRegistry();

    NameResolver getNameResolver();

    Scheduled getCertificateProvider();

    ProxyTargetHolder getProxyTargetHolder();

    LogEntryListener getLogEntryListener();

    LevelListener getLevelListener();

    /**
     * The log record importer may be absent, so callers must handle an empty Optional.
     */
    Optional<LogRecordConsumer> getLogRecordConsumer();

    FilterService getFilterService();

    ClientRegistry getClientRegistry();

    ConnectionSettings getConnectionSettings();

    MessagePoster getMessagePoster();

    void setSettings(ServiceLocator.DataScope dataScope, Map<String, String> settings);

    ListenerHost getListenerHost();

    ApplianceSettings getCustomerSettings();

    TimeZoneHolder getTimeZoneHolder();

    AddressLookup<NetworkSegment> getNetworkSegmentLookup();

    Collection<RecordConsumer> getRecordConsumers();

    /**
     * Called on every getFacade before the facade is returned, so it can run many times over one
     * facade's life.
     */
    void prepare();

    /**
     * Called by releaseFacade and releaseAll; a released cloud facade is also evicted from the
     * provider's cache.
     */
    void release();

    void visit(Consumer<EventFilter> visitor);

    /**
     * Delegates to visit, so implementations only need to provide visit.
     */
    default void forEach(Consumer<EventFilter> visitor) {
        visit(visitor);
    }

    /** The licence of the account. */
    default AccessRule getLicense() {
        // Returns getTemplates(), so the licence and the templates are the same AccessRule unless
        // an implementation overrides this method.
        return getTemplates();
    }

    void flush();

}
