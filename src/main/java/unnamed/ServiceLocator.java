/*
 * Static entry point that hands out per-account configuration services and a few process-wide
 * singletons. Most getters that take a DeviceAddress go through getConfig. getConfig asks the
 * shared CompositeFacadeProvider for the facade of that address in the configMode that is chosen
 * once when the class loads. Getters without an address use the configuration interface of
 * activeConfigScope. Typed getData and setData helpers store every value as a string per
 * DataScope, and one scope of the zero-serial account goes to a separate store. An optional
 * QueueCommunicator, present only when a system property is set, carries database-sync messages;
 * resetConfig and resetAll release held facades.
 */
package unnamed;

import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import wc.cf.server.cfsCfgMaster;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataSSL;
import wc.utils.utilProductPaths;

public final class ServiceLocator {

   /**
    * Scope of a configuration value.
    */
   public static enum DataScope {

      /**
       * Passed to the facade's getSetting and setSetting to choose which group of settings a key
       * belongs to.
       */
      PROXY_CONFIG,
      CUSTOMER_DATA,
      WAVECREST_DATA
   }

   /**
    * Defines the config mode that will be used for defining the config source being
    * read .
    */
   public static enum ConfigMode {

      /**
       * Decided once in the static block below and then passed to every facade and
       * configuration-interface lookup.
       */
      CLOUD_CONFIG,
      NONCLOUD_CONFIG
   }

   // Made first: the facades built below ask for it while this class loads.
   private static final ServiceLocator INSTANCE = new ServiceLocator();
   private static final CompositeFacadeProvider facadeProvider = new CompositeFacadeProvider();
   private static final SchedulingTimer schedulingTimer = new SchedulingTimer();
   private static final ShutdownHookRegistry shutdownHookRegistry = new ShutdownHookRegistry();
   /**
    * Only whether the property is set matters, not its value, and it is checked once at class
    * load; when it is absent the queue methods below do nothing and getQueuedMessages is empty.
    */
   private static final Optional<QueueCommunicator> queue = Optional.ofNullable(null != System.getProperty("wc.mercury.jmx.url") ? new QueueCommunicator() : null);
   private static final BypassService bypassService = new DefaultBypassService(new BypassFileStorage(utilProductPaths.createDbPath("authentication.json")));
   /**
    * Key in the account's customer settings under which getOrCreateInstanceId keeps the generated
    * id.
    */
   private static final String instanceIdKey = "KVINSTANCE_IDENTIFIER";
   private static final HealthDataEngine healthDataEngine = new HealthDataEngine();
   /**
    * Not final: setReporterOverride replaces it, and it stays empty until then.
    */
   private static Optional<String> reporterOverride = Optional.empty();
   private static final ConnTetherManager connTetherManager = new ConnTetherManager();
   private static final HealthManager healthManager = new HealthManager();

   private static ConfigMode configMode;

   static {
      // Runs after the static field initializers above. When no CFS configuration is loaded, the
      // mode falls back to CLOUD_CONFIG; otherwise the product info decides.
      if (CfsData.cfsConfig != null) {
         if (cfsCfgMaster.productInfo.isCloud()) {
            configMode = ConfigMode.CLOUD_CONFIG;
         } else {
            configMode = ConfigMode.NONCLOUD_CONFIG;
         }
      } else {
         configMode = ConfigMode.CLOUD_CONFIG;
      }
   }

   private ServiceLocator() {
   }

   /**
    * An instance field, so it is created together with INSTANCE when the class loads.
    */
   private final IpSpecSerializer ipSpecSerializer = new IpSpecSerializer();

   public static ServiceLocator getInstance() {
      return INSTANCE;
   }

   /** Reads the address sets of rules and segments from their JSON. */
   public IpSpecSerializer getIpSpecSerializer() {
      return ipSpecSerializer;
   }

   public static PolicyStore<policyDataBlock> getPolicyBlocks(DeviceAddress adr, String type) {
      return getConfig(adr).getBlocks();
   }

   public static PolicyStore<policyDataBlockContent> getPolicyBlockContents(DeviceAddress adr, String type) {
      return getConfig(adr).getContentBlocks();
   }

   /**
    * Returns the policy repository for the given type, or null if the type is
    * null or unknown.
    */
   public static <T extends PolicyStore<? extends policyData>> T getPolicyData(DeviceAddress adr, String type) {
      // The casts are unchecked: the caller's target type decides T, so a type string that does
      // not match it fails with a ClassCastException at the caller, not here.
      ReportConfigFacade config = getConfig(adr);
      if (null != type) {
         switch (type) {
            case "BLOCK":
               return (T) config.getBlocks();
            case "BLOCK_CONTENT":
               return (T) config.getContentBlocks();
            case "BLOCK_PROTOCOL":
               return (T) config.getBlockProtocols();
            case "SSL":
               return (T) config.getSslPolicies();
            default:
               break;
         }
      }
      return null;
   }

   /**
    * Looks up the block by name, falling back to the "Default" block and then to
    * a new block with default values.
    */
   public static policyDataBlock getBlock(DeviceAddress adr, String name) {
      // The name is first mapped to a filter uid through the account service, and that uid is what
      // the block repository is searched by.
      String val = new GaiDirectInterfaceWrapper(getAccountService(adr)).getFilterUid(name);
      policyDataBlock block = ((BlockRepository) getPolicyData(adr, "BLOCK")).getByName(val);
      // Fallback chain: for a name that resolves to no block, the "Default" block is used, and if
      // that is missing too a fresh block with default values is returned, so the result is never
      // null.
      if (null == block) {
         block = ((BlockRepository) getPolicyData(adr, "BLOCK")).getByName("Default");
         if (null == block) {
            block = new policyDataBlock();
            block.setDefaultValues();
         }
      }
      return block;
   }

   /**
    * Looks up the SSL policy by name, falling back to the "Default" policy and
    * then to a new policy with default values.
    */
   public static policyDataSSL getSsl(DeviceAddress adr, String name) {
      // Same uid lookup and "Default" fallback as getBlock, applied to the SSL policy store.
      String value = new GaiDirectInterfaceWrapper(getAccountService(adr)).getFilterUid(name);
      policyDataSSL sslData = ((SslPolicyStore) getPolicyData(adr, "SSL")).getByName(value);
      if (null == sslData) {
         sslData = ((SslPolicyStore) getPolicyData(adr, "SSL")).getByName("Default");
         if (null == sslData) {
            sslData = new policyDataSSL();
            sslData.setDefaultValues();
         }
      }
      return sslData;
   }

   /**
    * Looks up the block content by name, falling back to the "Default" content
    * and then to a new content with default values.
    */
   public static policyDataBlockContent getBlockContent(DeviceAddress adr, String name) {
      // Uses the content uid mapping instead of the filter uid, then the same "Default" fallback.
      String val = new GaiDirectInterfaceWrapper(getAccountService(adr)).getContentUid(name);
      policyDataBlockContent content = ((PolicyContentRepository) getPolicyData(adr, "BLOCK_CONTENT")).getByName(val);
      if (null == content) {
         content = ((PolicyContentRepository) getPolicyData(adr, "BLOCK_CONTENT")).getByName("Default");
         if (null == content) {
            content = new policyDataBlockContent();
            content.setDefaultValues();
         }
      }
      return content;
   }

   public static SetStore getDomains(DeviceAddress adr) {
      return getConfig(adr).getDomains();
   }

   public static TimeframeFilterStore2 getTimeframeFilters(DeviceAddress adr) {
      return getConfig(adr).getTimeframeFilters();
   }

   public static SchedulingTimer getSchedulingTimer() {
      return schedulingTimer;
   }

   public static BypassService getBypassService() {
      return bypassService;
   }

   public static ShutdownHookRegistry getShutdownHookRegistry() {
      return shutdownHookRegistry;
   }

   /** The scheduled reports and their deliveries of a customer. */
   public static PolicyRegistry getPolicyRegistry(DeviceAddress adr) {
      return getConfig(adr).getPolicyRegistry();
   }

   public static ReportProvider getReportProvider(DeviceAddress adr) {
      return getConfig(adr).getReportProvider();
   }

   public static ProxyTargetRegistry getProxyTargetRegistry(DeviceAddress adr) {
      return getConfig(adr).getProxyTargetRegistry();
   }

   public static AuthenticationMonitor getAuthenticationMonitor(DeviceAddress adr) {
      // The authentication monitor is the facade's preferences object.
      return getConfig(adr).getPreferences();
   }

   public static ThrottlePolicyRegistry getThrottlePolicyRegistry(DeviceAddress adr) {
      return getConfig(adr).getThrottlePolicyRegistry();
   }

   public static Scheduled getCertificateProvider(DeviceAddress adr) {
      return getConfig(adr).getCertificateProvider();
   }

   public static Forwarder getSyslogForwarder(DeviceAddress adr) {
      return getConfig(adr).getSyslogForwarder();
   }

   public static PolicyRule getFilterIdResolver(DeviceAddress adr) {
      return getConfig(adr).getFilterIdResolver();
   }

   public static PairingService getPairingService(DeviceAddress adr) {
      return getConfig(adr).getPairingService();
   }

   public static AccessPolicy getAccessPolicy() {
      // Address-free getters like this one read from the account that activeConfigScope picks for
      // the current mode.
      return getConfigAccessor(activeConfigScope()).getCompanyStore();
   }

   public static IdRegistry getIdRegistry() {
      return getConfigAccessor(activeConfigScope()).getMspStore();
   }

   /**
    * The account whose configuration is used for the current config mode.
    */
   private static DeviceAddress activeConfigScope() {
      // For example, a non-cloud product reads its company, MSP, login and user stores from
      // fourSerial.
      return configMode == ConfigMode.CLOUD_CONFIG ? DeviceAddress.zeroSerial : DeviceAddress.fourSerial;
   }

   public static FileIndex getDefaultAccess() {
      return getConfigAccessor(activeConfigScope()).getLicenseStore();
   }

   public static SchemaProvisioner getSchemaProvisioner() {
      return getConfigAccessor(activeConfigScope()).getSchemaManager();
   }

   public static AccountStore getAccountStore() {
      return getConfigAccessor(activeConfigScope()).getLoginStore();
   }

   public static PolicyIndex getPolicyIndex() {
      return getConfigAccessor(activeConfigScope()).getUserStore();
   }

   public static HealthDataEngine getHealthDataEngine() {
      return healthDataEngine;
   }

   public static AccountService getAccountService(DeviceAddress adr) {
      return getConfig(adr).getAccountService();
   }

   public static PluginView getPluginView(DeviceAddress adr) {
      return getConfig(adr).getPluginView();
   }

   public static UrlCategoryStore getUrlCategoryStore(DeviceAddress adr) {
      return getConfig(adr).getUrlCategoryStore();
   }

   public static LogSource getLogSource(DeviceAddress adr) {
      return getConfig(adr).getLogSource();
   }

   public static AdConfigStore getAdConfigStore(DeviceAddress adr) {
      return getConfig(adr).getAdConfigStore();
   }

   public static TransactionMapper getTransactionMapper(DeviceAddress adr) {
      return getConfig(adr).getTransactionMapper();
   }

   public static ReportTableWriter getStorage(DeviceAddress adr) {
      return getConfig(adr).getStorage();
   }

   public static MessageNotifier getMessageNotifier(DeviceAddress adr) {
      return getConfig(adr).getMessageNotifier();
   }

   public static NameResolver getNameResolver(DeviceAddress adr) {
      return getConfig(adr).getNameResolver();
   }

   public static LifecycleListener getLifecycleListener(DeviceAddress adr) {
      return getConfig(adr).getLifecycleListener();
   }

   public static ApplianceSettings getCustomerDataStore(DeviceAddress adr) {
      return getConfig(adr).getCustomerDataStore();
   }

   public static Credentials getDefaultStore() {
      // Comes from the system-wide configuration interface, not from any account's.
      return getDefaultAccessor().getConfigurationInterface();
   }

   public static EntityRepository getLoginAuditStore() {
      // Always the zero-serial account, whatever the config mode.
      return getConfigAccessor(DeviceAddress.zeroSerial).getAdminStore();
   }

   public static ApplianceSettings getCustomerSettings(DeviceAddress adr) {
      return getConfig(adr).getCustomerSettings();
   }

   public static ProxyConfigStore getProxyConfigStore(DeviceAddress adr) {
      return getConfig(adr).getProxyConfigStore();
   }

   public static CategoryStore getCategoryStore(DeviceAddress adr) {
      return getConfig(adr).getCategoryStore();
   }

   public static AccessRule getGroups(DeviceAddress adr) {
      return getConfig(adr).getTemplates();
   }

   public static ProxyTargetHolder getProxyTargetHolder(DeviceAddress adr) {
      return getConfig(adr).getProxyTargetHolder();
   }

   public static LogEntryListener getLogEntryListener(DeviceAddress adr) {
      return getConfig(adr).getLogEntryListener();
   }

   public static LevelListener getLevelListener(DeviceAddress adr) {
      return getConfig(adr).getLevelListener();
   }

   public static Optional<LogRecordConsumer> getLogRecordConsumer(DeviceAddress adr) {
      return getConfig(adr).getLogRecordConsumer();
   }

   public static FilterService getFilterService(DeviceAddress adr) {
      return getConfig(adr).getFilterService();
   }

   public static ClientRegistry getClientRegistry(DeviceAddress adr) {
      return getConfig(adr).getClientRegistry();
   }

   public static ConnectionSettings getConnectionSettings(DeviceAddress adr) {
      return getConfig(adr).getConnectionSettings();
   }

   public static EventStream getEventStream(DeviceAddress adr) {
      return getConfig(adr).getEventStream();
   }

   public static MessagePoster getMessagePoster(DeviceAddress adr) {
      return getConfig(adr).getMessagePoster();
   }

   public static ProxyRegistry getProxyRegistry() {
      ConfigurationInterface intf = getConfigAccessor(ServiceLocator.activeConfigScope());
      return intf.getSettingsStore();
   }

   /**
    * Concurrent map so that syncLog may be called from several threads; the shown code never
    * removes an entry.
    */
   private static final Map<String, LoginAccount> syncLogs = new java.util.concurrent.ConcurrentHashMap<>();

   /** The acting console user of the named sync log; its serial is the customer being changed. */
   public static LoginAccount syncLog(String user) {
      // computeIfAbsent builds the account only once per name: the first call with "sync-a"
      // creates an account with first name "sync-a", and later calls return that same object, so
      // changes made to it persist.
      return syncLogs.computeIfAbsent(user, name -> {
         final LoginAccount account = new LoginAccount();
         account.setFirstName(name);
         return account;
      });
   }

   public static ConnTetherManager getConnTetherManager() {
      return connTetherManager;
   }

   public static HealthManager getHealthManager() {
      return healthManager;
   }

   public static ListenerHost getListenerHost(DeviceAddress adr) {
      return getConfig(adr).getListenerHost();
   }

   /**
    * Time zone settings of the account; for a missing or null address the
    * system default zone is returned and cannot be changed.
    */
   public static TimeZoneHolder getZoneSettings(DeviceAddress adr) {
      // Both a null address and the null address get the fallback holder, which is newly built on
      // each call and follows the JVM default zone.
      if (null != adr && !DeviceAddress.getNullAddress().equals(adr)) {
         return getConfig(adr).getTimeZoneHolder();
      } else {
         return new TimeZoneHolder() {
            @Override
            public ZoneId getTimeZone() {
               return ZoneId.systemDefault();
            }

            @Override
            public void setTimeZone(ZoneId tz) {
               // The fallback holder is read-only: setting a zone on it always throws.
               throw new UnsupportedOperationException("Not supported yet.");
            }
         };
      }
   }

   public static AddressLookup<NetworkSegment> getNetworkSegmentLookup(DeviceAddress adr) {
      return getConfig(adr).getNetworkSegmentLookup();
   }

   public static Collection<RecordConsumer> getRecordConsumers(DeviceAddress adr) {
      return getConfig(adr).getRecordConsumers();
   }

   public static ReportTemplateRepository getReportTemplatesById(int id) {
      // With no CFS configuration loaded, the base URL passed on is the empty string.
      return new ReportTemplateComposite(CfsData.cfsConfig != null ? CfsData.cfsConfig.getBaseUrl() : "", id);
   }

   /**
    * Resolves the account by key; an unknown account uses id -1.
    */
   public static ReportTemplateRepository getReportTemplatesByAccount(String account) {
      LoginAccount rc = getAccountStore().findByUsername(account);
      return new ReportTemplateComposite((CfsData.cfsConfig != null ? CfsData.cfsConfig.getBaseUrl() : ""), (rc != null ? rc.getLoginId() : -1));
   }

   /**
    * Returns the stored instance identifier, or creates and saves a new one if
    * there is none present.
    *
    * @param address
    * @return String instance Id
    */
   public static String getOrCreateInstanceId(DeviceAddress address) {
      // The id is stored in the account's customer settings. The read and the later put are separate
      // calls.
      String instanceId = getConfig(address).getCustomerSettings().get(instanceIdKey);
      // Only on the first call for an account; later calls return the stored value unchanged.
      if (null == instanceId) {
         instanceId = UUID.randomUUID().toString();
         getConfig(address).getCustomerSettings().put(instanceIdKey, instanceId);
         // Non-cloud products also write two log-file deletion settings into CUSTOMER_DATA, and
         // only at the moment the id is first created.
         if (!cfsCfgMaster.productInfo.isCloud()) {
            setDataValue(address, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_LOG_FILE_DELETE_LIMIT", "P2D");
            setDataBoolean(address, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_LOG_FILE_DELETE_ENABLED", true);
         }
      }
      return instanceId;
   }

   public static String getDataValue(DeviceAddress adr, DataScope ds, String key) {
      // WAVECREST_DATA of the zero-serial account is read through the configuration interface
      if (DeviceAddress.zeroSerial.equals(adr) && ds == DataScope.WAVECREST_DATA) {
         return getConfigAccessor(adr).getWavecrestDataStore().get(key);
      }
      // Every other case is read from the facade for the current mode; a null address reaches the
      // null-address facade through getConfigFor.
      return getConfigFor(adr, configMode).getSetting(ds, key);
   }

   public static String getDataValueOr(DeviceAddress adr, DataScope ds, String key, String value) {
      String val = getDataValue(adr, ds, key);
      // Only a missing value (null) falls back; an empty string is returned as stored.
      if (val == null) {
         val = value;
      }
      return val;
   }

   public static boolean getDataBoolean(DeviceAddress adr, DataScope ds, String key) {
      // Boolean.valueOf gives true only for "true" in any case, so a missing value or text such as
      // "yes" reads as false.
      return Boolean.valueOf(getDataValue(adr, ds, key));
   }

   public static boolean getDataBooleanOr(DeviceAddress adr, DataScope ds, String key, boolean value) {
      String val = getDataValue(adr, ds, key);
      // Unlike getDataBoolean, the default applies only when the key is missing; a stored "no"
      // still yields false.
      return (null == val) ? value : Boolean.valueOf(val);
   }

   public static Integer getDataInteger(DeviceAddress adr, DataScope ds, String key) throws NumberFormatException {
      // A missing value (null) or non-numeric text throws NumberFormatException.
      return Integer.valueOf(getDataValue(adr, ds, key));
   }

   public static int getDataIntOr(DeviceAddress adr, DataScope ds, String key, int value) {
      // Parsing and the fallback are left to IntParser; note that the default comes first in its
      // argument list.
      return IntParser.intOrDefault(value, getDataValue(adr, ds, key));
   }

   public static Long getDataLongOr(DeviceAddress adr, DataScope ds, String key, Long value) {
      String val = getDataValue(adr, ds, key);
      return IntParser.longOrDefault(value, val);
   }

   public static double getDataDoubleOr(DeviceAddress adr, DataScope ds, String key, double value) {
      return IntParser.doubleOrDefault(value, getDataValue(adr, ds, key));
   }

   public static void setDataValue(DeviceAddress adr, DataScope ds, String key, String value) {
      // WAVECREST_DATA of the zero-serial account is written through the configuration interface
      if (DeviceAddress.zeroSerial.equals(adr) && ds == DataScope.WAVECREST_DATA) {
         getConfigAccessor(adr).getWavecrestDataStore().put(key, value);
      } else {
         // Same routing as getDataValue, so a value written here is read back by the matching
         // getter.
         getConfigFor(adr, configMode).setSetting(ds, key, value);
      }
   }

   public static void setDataValues(DeviceAddress adr, DataScope ds, Map<String, String> map) {
      // Bulk form of setDataValue with the same zero-serial routing.
      if (DeviceAddress.zeroSerial.equals(adr) && ds == DataScope.WAVECREST_DATA) {
         getConfigAccessor(adr).getWavecrestDataStore().putAll(map);
      } else {
         getConfigFor(adr, configMode).setSettings(ds, map);
      }
   }

   public static void setDataInteger(DeviceAddress adr, DataScope ds, String key, Integer value) {
      // String.valueOf on a null Integer stores the text "null", which getDataInteger later
      // rejects.
      setDataValue(adr, ds, key, String.valueOf(value));
   }

   public static void setDataDouble(DeviceAddress adr, DataScope ds, String key, double value) {
      setDataValue(adr, ds, key, String.valueOf(value));
   }

   public static void setDataBoolean(DeviceAddress adr, DataScope ds, String key, boolean value) {
      setDataValue(adr, ds, key, String.valueOf(value));
   }

   public static void setDataLong(DeviceAddress adr, DataScope ds, String key, long value) {
      setDataValue(adr, ds, key, String.valueOf(value));
   }

   /**
    * Sends the message if a queue is configured.
    */
   public static void queueMessage(Message apmsg) {
      // Does nothing without a queue; with one, send throws IllegalStateException if JMS setup
      // fails.
      queue.ifPresent(q -> q.send(apmsg));
   }

   public static void notifyStart() {
      // The message built without arguments is sent once at startup; notifyConfigured sends the
      // same message type carrying the account's serial.
      queueMessage(new DatabaseSync.DatabaseSyncMessage());
   }

   public static void notifyConfigured(DeviceAddress adr) {
      queueMessage(new DatabaseSync.DatabaseSyncMessage(adr.getSerialNumber()));
   }

   public static List<QueueCommunicator.TimestampedEntry> getQueuedMessages() {
      // Without a queue an empty immutable list is returned instead of a history snapshot.
      return queue.isPresent() ? queue.get().getHistory() : Collections.emptyList();
   }

   /**
    * <pre>Start the queue listener</pre>
    */
   public static void startQueue() {
      queue.ifPresent(QueueCommunicator::listen);
   }

   /**
    * <pre>Stop the queue listener</pre>
    */
   public static void stopQueue() {
      queue.ifPresent(QueueCommunicator::shutdown);
   }

   /**
    * Configuration facade for the account in the given mode; a null account uses
    * the null address.
    */
   private static ReportConfigFacade getConfigFor(DeviceAddress adr, ConfigMode mode) {
      // Null is replaced before the provider is asked, so every caller of getConfig gets a facade
      // even for a null address.
      if (null == adr) {
         adr = DeviceAddress.getNullAddress();
      }
      return facadeProvider.getFacade(adr, mode);
   }

   /**
    * Releases the configuration facade held for the given account.
    *
    * @param adr
    */
   public static void resetConfig(DeviceAddress adr) {
      // After release, the next getConfig for this address obtains its facade from the provider
      // again.
      facadeProvider.releaseFacade(adr);
   }

   /**
    * Releases the configuration facades held for every account.
    */
   public static void resetAll() {
      facadeProvider.releaseAll();
   }

   public static ReportConfigFacade getConfig(DeviceAddress adr) {
      return getConfigFor(adr, configMode);
   }

   public static ConfigurationInterface getConfigAccessor(DeviceAddress adr) {
      // Address-free getters and the zero-serial data store go through this product configuration
      // interface, not through the facade.
      return ProductConfigurationInterfaceFactory.getInstance().getInterface(adr, configMode);
   }

   /**
    * Configuration access for the system-wide configuration.
    *
    * @return
    */
   private static ConfigurationProvider getDefaultAccessor() {
      return SystemConfigurationInterfaceFactory.getInstance().getInterface();
   }

   public static void setReporterOverride(String reporter) {
      // Passing null clears the override back to empty.
      ServiceLocator.reporterOverride = Optional.ofNullable(reporter);
   }

   public static Optional<String> getReporterOverride() {
      return ServiceLocator.reporterOverride;
   }

   /**
    * Construct a MetricServerConfiguration using the index format from the system
    * properties.
    *
    * @param index
    * @return
    */
   public static Optional<MetricServerConfiguration> createMetricReporter(String index) {
      return buildMetricReporter(Optional.empty(), index);
   }

   /**
    * Construct a MetricServerConfiguration with server, port and index taken from the
    * system properties unless an index format is given.
    *
    * @param indexFormat
    * @param index
    * @return
    */
   public static Optional<MetricServerConfiguration> buildMetricReporter(Optional<String> indexFormat, String index) {
      MetricServerConfiguration cfg = new MetricServerConfiguration();
      cfg.setServer(System.getProperty("wc.reporter.metric.esserver.name", "127.0.0.1"));
      // A non-numeric port property makes parseInt throw NumberFormatException.
      cfg.setPort(Integer.parseInt(System.getProperty("wc.reporter.metric.esserver.port", "9200")));
      if (null != index && !index.isEmpty()) {
         index += "-";
      }
      // A given indexFormat replaces both the property and its default; its single %s receives the
      // index.
      cfg.setIndex(String.format(indexFormat.orElse(System.getProperty("wc.reporter.metric.index", "wc-%s*/")), index));
      return Optional.of(cfg);
   }

}
