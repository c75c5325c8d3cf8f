/*
 * Assembles and runs the per-device reporting back end. The constructor wires every cloud-backed
 * store and adapter to one DeviceAddress, wraps the policy and settings stores in caching layers,
 * and then registers their database statements. prepare and release form a one-shot lifecycle
 * guarded by the volatile state and a ReentrantLock. prepare moves INITIAL to INITIALIZED, seeding
 * default policies and starting log forwarding, metric flushing and connection tracking; release
 * moves INITIALIZED to STOPPED, stopping those parts and removing the instance certificate.
 * Devices with the default serial only get the certificate steps, and the remaining methods hand
 * out the same shared instances through ReportConfigFacade.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataSSL;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.utilProductPaths;

public class CloudFacade implements ReportConfigFacade {

	/**
	 * State values only move forward: prepare sets INITIALIZING and INITIALIZED, release sets
	 * STOPPING and STOPPED, and nothing here sets a state back to INITIAL.
	 */
	private static final int STATE_INITIAL = 0;
	private static final int STATE_INITIALIZING = 1;
	private static final int STATE_INITIALIZED = 2;
	private static final int STATE_STOPPING = 3;
	private static final int STATE_STOPPED = 4;
	
	private final DeviceAddress deviceAddress;
		
	/**
	 * Volatile so that the unlocked first check in prepare and release sees the latest transition;
	 * every write to it happens while lock is held.
	 */
	private volatile int state = STATE_INITIAL;
	/**
	 * Lets only one thread run a transition at a time; the state is checked again after locking
	 * because another thread may have finished the transition first.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	private final PolicyContentRepository blockContentPolicies;
	private final BlockRepository blockPolicies;
	private final ProtocolRepository blockProtocolPolicies;
	private final SslPolicyStore sslPolicies;
	private final ApplianceSettings configStore;
	private final SetStore domains;
	private final TimeframeFilterStore2 timeframeFilters;
	private final GaiCloudAdapter gaiCloudAdapter;
	private final CustomCategoriesCloudAdapter customCategoriesCloudAdapter;
	private final AccessRule licenseAdapter;
	private final PacConfigurationAdapter pacConfigurationAdapter;
	private final LoginMetaDataDao loginMetaDataDao;
	private final SessionManager sessionManager;
	private final WebLogCloudAdapter webLogCloudAdapter; 
	private final DashboardLogAdapter dashboardLogAdapter;
	private final StorageCloudAdapter storageCloudAdapter;
	private final CloudConfigAdapter cloudConfigAdapter;
	private final ReportsCloudAdapter reportsCloudAdapter;
	private final UnsupportedAdAdapter unsupportedAdAdapter;
	private final DashboardReports dashboardReports;
	private final ProxyRuleManager proxyRuleManager;
	private final AuthenticationMonitor authenticationMonitor;
	private final BandwidthThrottleManager bandwidthThrottleManager;
	private final SyslogDaemon syslogDaemon;
	private final PolicyRule filterIdResolver;
	private final PolicyTaskManager policyTaskManager;
	private final InstanceCertConfig instanceCertConfig;
	private final CloudCommunicationAdapter cloudCommunicationAdapter;
	private final BandwidthUsageAdapter bandwidthUsageAdapter;
	private final ConnectionLogStore connectionLogStore;
	private final ConnectionTrackerFacade connectionTrackerFacade; 
	/**
	 * Created with the field, so the listeners added in prepare and the clearListeners call in
	 * release act on the same dispatcher.
	 */
	private final LogHitDispatcher logHitDispatcher = new LogHitDispatcher();
	private final EventForwarder eventForwarder; 
	private final MetricImportMonitorComposite metricImportMonitor; 
	/**
	 * Gets the periodic metric flush in prepare before connectionTracker.start is given this
	 * registry.
	 */
	private final ListenerRegistry listenerRegistry = new ListenerRegistry();
	private final ConnectionTracker2 connectionTracker;
	/**
	 * Wraps connectionTracker; the importer built in prepare writes into it, and getLevelListener
	 * exposes the same instance.
	 */
	private final LevelListener metricCache;
	private final UnsupportedProxyConfig unsupportedProxyConfig;
	private final ClientRegistry unsupportedProxyStatistics;
	private final ProxyTetherManager proxyTetherManager;
	private final TetherSession tetherSession;
	private final TimeZoneHolder timeZoneHolder;
	private final CloudPluginsProvider cloudPluginsProvider;
	private final AddressLookup<NetworkSegment> addressLookup;
	/**
	 * Set only at the end of the full prepare path and read by release; both accesses happen under
	 * lock.
	 */
	private boolean mspDevice = false;
	
	public CloudFacade(DeviceAddress config) {
		super();
		this.deviceAddress = config;
		// The return value is discarded; only the call itself is made here.
		ConfigProvider.getInstance().getCustomerConfig(this.deviceAddress);	
				
		PolicyDataJson.Builder<policyDataBlock> blockBuilder = 
				new PolicyDataJson.Builder<policyDataBlock>(new BlockJson(this.deviceAddress));
		PolicyDataJson.Builder<policyDataBlockContent> blockContentBuilder = 
				new PolicyDataJson.Builder<policyDataBlockContent>(new BlockContentJson(this.deviceAddress));
		PolicyDataJson.Builder<policyDataBlockProtocol> blockProtocolBuilder = 
				new PolicyDataJson.Builder<policyDataBlockProtocol>(new BlockProtocolJson(this.deviceAddress));
		
		blockContentPolicies = new CachedBlockContentStore(new PolicyDataBlockDelegate(
				new BlockPoliciesCloudAdapter<policyDataBlockContent>(this.deviceAddress, blockContentBuilder, "BLOCK_CONTENT")));
		blockProtocolPolicies = new ProtocolCache(new BlockPoliciesCloudAdapter<policyDataBlockProtocol>(this.deviceAddress, blockProtocolBuilder, "BLOCK_PROTOCOL"));
		blockPolicies = new CachingPolicyRepository(new BlockCache(
				new BlockPoliciesCloudAdapter<policyDataBlock>(this.deviceAddress, blockBuilder, "BLOCK")));
		
		PolicyDataJson.Builder<policyDataSSL> sslBuilder = new PolicyDataJson.Builder<policyDataSSL>(new PolicyJsonAdapter(this.deviceAddress));
		sslPolicies = new CachedSslPolicyStore(new PolicyDataManager(new BlockPoliciesCloudAdapter<policyDataSSL>(this.deviceAddress, sslBuilder, "SSL")));
		configStore = new CachedSettingsStore(new CustomerDataStore(this.deviceAddress));
		domains = new CachingDomainChecker(new BlockedSearchStore(this.deviceAddress));
		timeframeFilters = new CachedTimeframeFilterStore(new TimeframeFilterRepository(this.deviceAddress));
		gaiCloudAdapter = new GaiCloudAdapter(this.deviceAddress);
		customCategoriesCloudAdapter = new CustomCategoriesCloudAdapter(this.deviceAddress);
		// The rapid-load flag is read from ConfigProvider once, at construction.
		cloudPluginsProvider = new CloudPluginsProvider(this.deviceAddress, ConfigProvider.getInstance().isRapidlyLoadList());
		
		licenseAdapter = new LicenseAdapter(this.deviceAddress, this.configStore);
		pacConfigurationAdapter = new PacConfigurationAdapter(this.deviceAddress, configStore);
		loginMetaDataDao = new LoginMetaDataDao(this.deviceAddress);
		sessionManager = new SessionManager(this.deviceAddress);
		webLogCloudAdapter = new WebLogCloudAdapter(this.deviceAddress);
		dashboardLogAdapter = new DashboardLogAdapter();
		storageCloudAdapter = new StorageCloudAdapter(this.deviceAddress);
		cloudConfigAdapter = new CloudConfigAdapter(this.deviceAddress);
		reportsCloudAdapter = new ReportsCloudAdapter(this.deviceAddress);
		unsupportedAdAdapter = new UnsupportedAdAdapter(this.deviceAddress);
		dashboardReports = new DashboardReports(this.deviceAddress);
		final AuthenticationLoadStoreNonCloudAdapter authLoadStore = new AuthenticationLoadStoreNonCloudAdapter(this.deviceAddress, this.configStore);
		proxyRuleManager = new ProxyRuleManager(authLoadStore);
		authenticationMonitor = new DefaultAuthenticationMonitor();
		bandwidthThrottleManager = new BandwidthThrottleManager(new BandwidthThrottleStore(configStore), this.deviceAddress.getSerialNumber());
		syslogDaemon = new SyslogDaemon();
		filterIdResolver = new UniquePolicyIdGenerator(); 
		policyTaskManager = new PolicyTaskManager(this.deviceAddress);
		// The certificate name is the device serial followed by "-InstanceCertificateProvider",
		// e.g. serial ABC gives "ABC-InstanceCertificateProvider"; release removes the certificate
		// through instanceCertConfig.getName().
		instanceCertConfig = new InstanceCertConfig(this.deviceAddress.getSerialNumber() + "-InstanceCertificateProvider", "localhost");
		cloudCommunicationAdapter = new CloudCommunicationAdapter(this.deviceAddress ,instanceCertConfig, this.configStore);
		bandwidthUsageAdapter = new BandwidthUsageAdapter(this.deviceAddress);
		connectionLogStore = new ConnectionLogStore(this.deviceAddress);
		connectionTrackerFacade = new ConnectionTrackerFacade(new ConnectionTracker(connectionLogStore));
		eventForwarder = new EventForwarder();
		connectionTracker = new ConnectionTracker2();
		metricCache = new MetricCache(connectionTracker);
		metricImportMonitor = new MetricImportMonitorComposite(Optional.empty(), this.deviceAddress.getSerialNumber());
		unsupportedProxyConfig = new UnsupportedProxyConfig();
		unsupportedProxyStatistics = new UnsupportedProxyStatistics();
		proxyTetherManager = new ProxyTetherManager(this.configStore);
		tetherSession = new TetherSession();
		timeZoneHolder = new TimeZoneSettings(this.configStore);
		addressLookup = new NetworkSegmentAddressLookup(new NetworkSegmentStore(this.configStore));
		
		// These reset and register calls run once per instance, before prepare, so the named
		// statements exist when prepare first reads settings; CustomerDataStore.reset, for
		// example, registers the customerdata statements that its get and put execute by name.
		this.configStore.reset();
		this.domains.reset();
		this.blockPolicies.reset();
		this.blockContentPolicies.reset();
		this.timeframeFilters.reset();
		this.gaiCloudAdapter.registerQueries();
		this.customCategoriesCloudAdapter.reset();
		this.loginMetaDataDao.registerStatements();
		this.reportsCloudAdapter.registerStatements();
		this.dashboardReports.registerQueries();
		// authLoadStore is not kept in a field; after this point it is reachable only through
		// proxyRuleManager.
		authLoadStore.init();
		this.bandwidthUsageAdapter.registerQueries();
		// Registers the connection log insert and range queries that ConnectionLogStore.add and
		// findBetween look up by name.
		this.connectionLogStore.ensureQueries();
	}
	
	@Override
	public void prepare() {
		// Unlocked fast path: any state other than INITIAL returns at once, so repeated or late
		// calls do nothing.
		if (this.state == STATE_INITIAL) {
			try {
				lock.lock();
				if (this.state == STATE_INITIAL) {
					// Set before any work, so a second caller that gets the lock afterwards skips
					// the block. If a later step throws, the state stays INITIALIZING, and neither
					// prepare nor release will act again.
					this.state = STATE_INITIALIZING;
					// Boolean.parseBoolean treats a missing key (null) or any text other than a
					// case-insensitive "true" as false. Only an explicit true takes the short
					// path, which starts nothing and leaves mspDevice false.
					final Boolean isMSP = Boolean.parseBoolean(this.configStore.get("MSP"));
					if (isMSP) {
						this.state = STATE_INITIALIZED;
						return;
					}
			
					// With the default serial, plugin loading and every step below except the
					// certificate install are skipped, and the state still ends INITIALIZED.
					if (!this.deviceAddress.isDefaultSerial()) {
						cloudPluginsProvider.loadPlugin(customCategoriesCloudAdapter);
					}
					
					/*
					 * install the instance certificate
					 */
					CertificateInstaller.install(this.instanceCertConfig);
					
					if (!this.deviceAddress.isDefaultSerial()) {
						// If no outbound address is configured, the code falls back to the
						// reporter override, if one exists.
						String address = this.configStore.get("KV_OUTBOUND_PROXY_ADDRESS");
						if (null == address) {
							setDefaultBindAddress();
						}
						else {
							// The try covers only the interface listing and comparison; a
							// SocketException leaves the configured address in place, unchecked.
							try {
								if (!Collections.list(NetworkInterface.getNetworkInterfaces()).stream().flatMap(ni -> Collections.list(ni.getInetAddresses()).stream()).filter(ia -> ia instanceof Inet4Address).anyMatch(ia -> Objects.equals(ia.getHostAddress(), address))) {
									if (AppLogger.getInstance().isErrorEnabled()) {
										AppLogger.getInstance().error(
												"CloudFacade",
												"initialize",
												String.format("ERROR: Could not find network address %s, setting default.", address));
									}
									// The unmatched address is replaced only when a reporter
									// override exists; otherwise the unmatched value stays in the
									// settings.
									setDefaultBindAddress();
								}
							}
							catch (SocketException e) {
								//OK, ignore
							}
						}
						gaiCloudAdapter.loadAllGais();
				
						// Seeds one BLOCK and one REPORT default timeframe filter, each only when
						// none exists; idOf is called only for its effect on the store, and its
						// return value is discarded.
						if (this.timeframeFilters.findFilter(TimeframeFilter.Action.BLOCK) == null) {
							final TimeframeFilter filter = TimeframeFilterFactory.createDefaultFilter(TimeframeFilter.Action.BLOCK);
							this.timeframeFilters.idOf(filter);
						}
						if (this.timeframeFilters.findFilter(TimeframeFilter.Action.REPORT) == null) {
							final TimeframeFilter filter = TimeframeFilterFactory.createDefaultFilter(TimeframeFilter.Action.REPORT);
							this.timeframeFilters.idOf(filter);
						}
				
						// Block policies are seeded by name, so "Default" and "Allow All" are each
						// added only when missing, and a store that already holds both is left as
						// it is.
						if (this.blockPolicies.getByName("Default") == null) {
							final policyDataBlock item = new policyDataBlock(this.deviceAddress);
							item.setDefaultValues();
							this.blockPolicies.add(item);
						}
						if (this.blockPolicies.getByName("Allow All") == null) {
							final policyDataBlock item = new policyDataBlock(this.deviceAddress);
							item.uidSet("Allow All");
							item.setAllowAllValues();
							this.blockPolicies.add(item);
						}
						// Unlike the other seeds, the content default is added only when the store
						// is empty: a store holding any policy, even only "Allow All", gets no
						// default, while "Allow All" below is checked by name.
						if (this.blockContentPolicies.count() == 0) { 
							final policyDataBlockContent item = new policyDataBlockContent();
							item.setDefaultValues();
							this.blockContentPolicies.add(item);
						}
						if (this.blockContentPolicies.getByName("Allow All") == null) {
							final policyDataBlockContent item = new policyDataBlockContent();
							item.uidSet("Allow All");
							item.setAllowAllValues();
							this.blockContentPolicies.add(item);
						}
						if (this.blockProtocolPolicies.getByName("Default") == null) {
							final policyDataBlockProtocol item = new policyDataBlockProtocol();
							item.setDefaultValues();
							this.blockProtocolPolicies.update(item); 
						}
						if (this.sslPolicies.getByName("Default") == null) {
							policyDataSSL proto = new policyDataSSL();
							proto.setDefaultValues();
							this.sslPolicies.add(proto);
						}
				
						// All four listeners are registered before eventForwarder.start receives
						// this dispatcher further down.
						logHitDispatcher.addListener(new UngroupedIdsLogHitListener());
						logHitDispatcher.addListener(new AuditRequestHandler());
						logHitDispatcher.addListener(new CustomerDataLogHitListener());
						// The bypass handler shares authenticationMonitor with getPreferences; its
						// two predicates are built once here from the settings and system
						// properties current at this moment.
						logHitDispatcher.addListener(new BypassConcernHandler(ServiceLocator.getBypassService(), this.authenticationMonitor, createAuthUpgradeFilter(), createAuthUpgradeUrlPredicate()));
						
						new StartupOperation(gaiCloudAdapter).provide();
						
						// Directories are ensured before the web log broker and the importer are
						// given getSecondaryText from the same storage adapter.
						this.storageCloudAdapter.ensureDirectories();
						this.webLogCloudAdapter.setupBroker(this.storageCloudAdapter.getSecondaryText(), this.configStore.get("KV_CYBLOCK_LOGGER_SYSLOG_ADDRESS"));
						this.eventForwarder.start(logHitDispatcher);
						// The flush interval in minutes comes from the system property
						// wc.reporter.metric.flushinterval, default 5; e.g. "10" gives
						// Duration.ofMinutes(10), and a non-numeric value throws
						// NumberFormatException out of prepare.
						listenerRegistry.addListener(new PeriodicFlush(new DayRolloverFlush(MetricSinkFactory.createSink(), this.timeZoneHolder.getTimeZone()), Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "5")))));
						// The importer writes into metricCache and gets the serial through a
						// supplier; it is handed to dashboardLogAdapter as its sink only after
						// connectionTracker has started and the monitor update is queued.
						WebLogRecordImporter importer = new WebLogRecordImporter(this.deviceAddress, metricCache, this.gaiCloudAdapter, new WebLogRecordImporter.ProxyFileNamer(this.storageCloudAdapter.getSecondaryText()), ()-> this.deviceAddress.getSerialNumber(), new NetworkPopulator(addressLookup), new ParserPopulator());
						connectionTracker.start(listenerRegistry);
						metricImportMonitor.queueUpdate();
						this.dashboardLogAdapter.setSink(importer);
						
						// Uses the configured log directory when CfsData.cfsConfig is set,
						// otherwise the product default path.
						this.tetherSession.postMessage(CfsData.cfsConfig == null ? utilProductPaths.getLogDirectory() : CfsData.cfsConfig.getLogDirectory());
						this.cloudConfigAdapter.reset();
						this.bandwidthThrottleManager.reload();
						this.bandwidthThrottleManager.setPolicyId(Integer.MAX_VALUE);
						// Re-reads MSP from the settings; release relies on this field, not on the
						// setting, to decide whether to skip shutdown.
						this.mspDevice = Boolean.parseBoolean(this.configStore.get("MSP"));
						
						this.state = STATE_INITIALIZED;
					}
					else {
						// With the default serial only the certificate was installed, which
						// matches the certificate-only cleanup in release.
						this.state = STATE_INITIALIZED;					
					}
				}
			}
			finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void release() {
		// Uses the same check, lock and re-check pattern as prepare; any state other than
		// INITIALIZED, including a prepare that failed midway, makes release a no-op.
		if (this.state == STATE_INITIALIZED) {
			try {
				this.lock.lock();
				if (this.state == STATE_INITIALIZED) {
					this.state = STATE_STOPPING;
					// When mspDevice is set, the state goes straight to STOPPED. No component
					// is stopped and the certificate is not removed.
					if (this.mspDevice) {
						this.state = STATE_STOPPED;
						return;
					}
					if (!this.deviceAddress.isDefaultSerial()) {
						// Shutdown order: the forwarder started with logHitDispatcher stops before
						// that dispatcher's listeners are cleared, metricCache is reset before
						// connectionTracker stops, and the certificate is removed last.
						this.eventForwarder.stop();
						this.metricCache.reset();
						this.connectionTracker.stop();
						this.logHitDispatcher.clearListeners();
						this.webLogCloudAdapter.stop();
						this.dashboardLogAdapter.close();
						this.tetherSession.close();
						CertificateInstaller.remove(instanceCertConfig.getName());
						// STOPPED is final: prepare acts only on INITIAL and release only on
						// INITIALIZED, so the instance cannot be started again.
						this.state = STATE_STOPPED;
					}
					else {
						CertificateInstaller.remove(instanceCertConfig.getName());
						this.state = STATE_STOPPED;
					}
				}
			}
			finally {
				this.lock.unlock();
			}
		}
	}

    /**
     * Writes the reporter override as KV_OUTBOUND_PROXY_ADDRESS when ServiceLocator supplies one;
     * with no override the setting is left untouched, so a null address stays null.
     */
    private void setDefaultBindAddress()
    {
        Optional<String> address = ServiceLocator.getReporterOverride();
        if (address.isPresent())
        {
        	this.configStore.put("KV_OUTBOUND_PROXY_ADDRESS", address.get());
        	if (AppLogger.getInstance().isDebugEnabled()) {
        		AppLogger.getInstance().debug("CloudFacade", "setDefaultBindAddress", String.format("Setting bind address to %s for %s", address.get(), this.deviceAddress.getSerialNumber()));
        	}
        }
    }

	/**
	 * Falls back only on null: a stored empty string is returned as it is, not replaced by the
	 * default.
	 */
	private String getConfigOrDefault(String key, String defaultValue) {
		final String configValue = this.configStore.get(key);
		if (configValue != null) {
			return configValue;
		}
		return defaultValue;
	}
    
	/**
	 * The stored setting, when present, wins over the system property, e.g. a stored "false"
	 * disables the predicate even when the property is "true"; parseBoolean accepts "true" in any
	 * case.
	 */
	private Predicate<String> createAuthUpgradeUrlPredicate() {
		// enable ONLY if KV variable or system property is set to true
		if (!Boolean.parseBoolean(getConfigOrDefault("KV_AUTHENTICATION_UPGRADE_ENABLED", System.getProperty("wc.proxy.authentication.monitor.upgrade.enabled", "false")))) {
			// disabled by default
			return (url) -> false;
		}
		else {
			return (url) -> {
				return null != url && url.endsWith("#");
			};
		}
	}
	
	/**
	 * Factory to create an upgrade condition predicate.
	 * 
	 * @return a new predicate to test whether upgrades should proceed
	 */
	private Predicate<AuthenticationMonitorInfo> createAuthUpgradeFilter() {
		// enable ONLY if KV variable or system property is set to true
		if (!Boolean.parseBoolean(getConfigOrDefault("KV_AUTHENTICATION_UPGRADE_ENABLED", System.getProperty("wc.proxy.authentication.monitor.upgrade.enabled", "false")))) {
			// disabled by default
			return (info) -> {
				return false;
			};			
		}
		else {
			// The threshold and minimum time are looked up in the same order, stored setting first
			// and then system property, with defaults of 20 matches and 5 seconds; non-numeric
			// values throw NumberFormatException during prepare.
			final int threshold = Integer.parseInt(this.getConfigOrDefault("KV_AUTHENTICATION_UPGRADE_MATCH_COUNT", System.getProperty("wc.proxy.authentication.monitor.upgrade.count", "20")));
			final Duration minimumActive = Duration.of(Integer.parseInt(this.getConfigOrDefault("KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME", System.getProperty("wc.proxy.authentication.monitor.upgrade.mintime", "5"))), ChronoUnit.SECONDS);
			return new CountAndTimeUpgradeCondition(threshold, minimumActive);
		}
	}

	@Override
	public PolicyContentRepository getContentBlocks() {
		return this.blockContentPolicies;
	}

	@Override
	public String getSetting(ServiceLocator.DataScope source, String key) {
		// CUSTOMER_DATA and PROXY_CONFIG both read the same settings store; any other scope yields
		// null.
		if (source == ServiceLocator.DataScope.CUSTOMER_DATA || source == ServiceLocator.DataScope.PROXY_CONFIG) {
			return this.configStore.get(key);
		}
		else {
			return null;
		}
	}

	@Override
	public void setSetting(ServiceLocator.DataScope source, String key, String value) {
		// Writes accept the same two scopes as getSetting; any other scope throws instead of being
		// ignored.
		if (source == ServiceLocator.DataScope.CUSTOMER_DATA || source == ServiceLocator.DataScope.PROXY_CONFIG) {
			this.configStore.put(key, value);
		}
		else {
			throw new DataRuntimeException("Unable to handle configuration type " + source);
		}
	}

	@Override
	public void setSettings(ServiceLocator.DataScope scope, Map<String, String> values) {
		// The bulk write accepts only CUSTOMER_DATA; PROXY_CONFIG, although setSetting accepts it,
		// throws here.
		if (scope == ServiceLocator.DataScope.CUSTOMER_DATA) {
			this.configStore.putAll(values);
		}
		else {
			throw new DataRuntimeException("Unable to handle configuration type " + scope);
		}
	}

	@Override
	public SetStore getDomains() {
		return this.domains;
	}

	@Override
	public BlockRepository getBlocks() {
		return this.blockPolicies;
	}

	@Override
	public ProtocolRepository getBlockProtocols() {
		return this.blockProtocolPolicies;
	}

	@Override
	public TimeframeFilterStore2 getTimeframeFilters() {
		return this.timeframeFilters;
	}

	@Override
	public AccountService getAccountService() {
		return this.gaiCloudAdapter;
	}

	@Override
	public PluginView getPluginView() {
		return this.cloudPluginsProvider;
	}

	@Override
	public void flush() {
	}

	@Override
	public UrlCategoryStore getUrlCategoryStore() {
		return this.customCategoriesCloudAdapter;
	}

	@Override
	public ApplianceSettings getCustomerDataStore() {
		return this.configStore;
	}

	@Override
	public Collection<RecordConsumer> getRecordConsumers() {
		// No record consumers are exposed; callers get an immutable empty list.
		return Collections.emptyList();
	}

	@Override
	public AccessRule getTemplates() {
		// Returns the license adapter built over configStore.
		return this.licenseAdapter;
	}

	@Override
	public CategoryStore getCategoryStore() {
		return this.loginMetaDataDao;
	}

	@Override
	public TransactionMapper getTransactionMapper() {
		return this.sessionManager;
	}

	@Override
	public EventStream getEventStream() {
		return this.connectionTrackerFacade;
	}

	@Override
	public MessageNotifier getMessageNotifier() {
		return this.webLogCloudAdapter;
	}

	@Override
	public LifecycleListener getLifecycleListener() {
		return this.dashboardLogAdapter;
	}

	@Override
	public ReportTableWriter getStorage() {
		return this.storageCloudAdapter;
	}

	@Override
	public PolicyRegistry getPolicyRegistry() {
		return this.reportsCloudAdapter;
	}

	@Override
	public LogSource getLogSource() {
		return this.cloudConfigAdapter;
	}

	@Override
	public AdConfigStore getAdConfigStore() {
		return this.unsupportedAdAdapter;
	}

	@Override
	public ProxyTargetRegistry getProxyTargetRegistry() {
		return this.proxyRuleManager;
	}

	@Override
	public Forwarder getSyslogForwarder() {
		return this.syslogDaemon;
	}

	@Override
	public PairingService getPairingService() {
		return this.cloudCommunicationAdapter;
	}

	@Override
	public PolicyRule getFilterIdResolver() {
		return this.filterIdResolver;
	}

	@Override
	public void visit(Consumer<EventFilter> visitor) {
	}

	@Override
	public ProxyConfigStore getProxyConfigStore() {
		return this.pacConfigurationAdapter;
	}

	@Override
	public PolicyStore<policyDataSSL> getSslPolicies() {
		return this.sslPolicies;
	}

	@Override
	public ReportProvider getReportProvider() {
		return this.dashboardReports;
	}

	@Override
	public AuthenticationMonitor getPreferences() {
		// The same monitor instance that the bypass handler in prepare was given.
		return this.authenticationMonitor;
	}

	@Override
	public ThrottlePolicyRegistry getThrottlePolicyRegistry() {
		return this.bandwidthThrottleManager;
	}

	@Override
	public NameResolver getNameResolver() {
		return this.policyTaskManager;
	}

	@Override
	public Scheduled getCertificateProvider() {
		return this.instanceCertConfig;
	}

	@Override
	public ProxyTargetHolder getProxyTargetHolder() {
		return this.bandwidthUsageAdapter;
	}

	@Override
	public LogEntryListener getLogEntryListener() {
		// The forwarder that prepare starts with logHitDispatcher and release stops.
		return this.eventForwarder;
	}

	@Override
	public LevelListener getLevelListener() {
		// The same cache that the importer built in prepare writes into.
		return this.metricCache;
	}

	@Override
	public Optional<LogRecordConsumer> getLogRecordConsumer() {
		return Optional.empty();
	}

	@Override
	public FilterService getFilterService() {
		return this.unsupportedProxyConfig;
	}

	@Override
	public ClientRegistry getClientRegistry() {
		return this.unsupportedProxyStatistics;
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		return this.proxyTetherManager;
	}
	
	@Override
	public MessagePoster getMessagePoster() {
		// The session that prepare posts the log directory to and release closes.
		return this.tetherSession;
	}

	@Override
	public ListenerHost getListenerHost() {
		return this.metricImportMonitor;
	}

	@Override
	public TimeZoneHolder getTimeZoneHolder() {
		return this.timeZoneHolder;
	}

	/**
	 * The customer's settings.
	 */
	@Override
	public ApplianceSettings getCustomerSettings() {
		// The same store as getCustomerDataStore; both return configStore.
		return this.configStore;
	}

	@Override
	public AddressLookup<NetworkSegment> getNetworkSegmentLookup() {
		return this.addressLookup;
	}
}
