package unnamed;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.reporter.configurables.classificationManager;
import wc.reporter.parsers.records.BaseInternetRecord;
import wc.reporter.parsers.records.FortigateBaseRecord;
import wc.reporter.parsers.records.PaloAltoRecord;
import wc.utils.utilProductPaths;

/**
 * Non-cloud implementation of ReportConfigFacade. It owns one instance of each store and adapter
 * and returns it from its getter. prepare and release move the service between stopped and running
 * under a single lock.
 */
public class NonCloudFacade implements ReportConfigFacade {

    /*
     *** Private class data section.
     */
    /**
     * Our name in reports.
     */
    private final static String FACADE_NAME = "NonCloudFacade";
    /*
     * State values.
     */
    /**
     * The service state is stopped.
     */
    private final static int STATE_STOPPED = 0;
    /**
     * The service state is initializing.
     */
    private final static int STATE_INITIALIZING = 1;
    /**
     * The service state is running.
     */
    private final static int STATE_RUNNING = 2;
    /**
     * The service state is stopping.
     */
    private final static int STATE_STOPPING = 3;
    /**
     * The service state is failed.
     */
    private final static int STATE_FAILED = 4;
    /**
     * The service state.
     */
    private volatile int state = STATE_STOPPED;
    /**
     * Synchronization lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /*
     *** Adapters/wrappers objects
     */
    /**
     * Content block store provider
     */
    private final PolicyContentRepository contentBlocks = new BlockContentAdapter();
    /**
     * Block store provider
     */
    private final BlockRepository blocks = new BlockAdapter();
    /**
     * Block protocol store provider
     */
    private final ProtocolRepository blockProtocols = new BlockProtocolAdapter();
    /**
     * SSL policy store provider
     */
    private final SslPolicyStore sslPolicies = new SslPolicyInspector();
    /**
     * Domain list store provider
     */
    private final SetStore domains = new WebGroupAdapter();
    /**
     * Timeframe filter store
     */
    private final TimeframeFilterStore2 timeframeFilters = new TimeframeFilterAdapter();
    /**
     * Custom categories store
     */
    private final CustomCategoriesNonCloudAdapter urlCategoryStore = new CustomCategoriesNonCloudAdapter();
    /**
     * Licenses store
     */
    private final LicensesNonCloudAdapter logRouter = new LicensesNonCloudAdapter();
    /**
     * Rtm Session manager
     */
    private final SessionManager sessionManager = new SessionManager(DeviceAddress.fourSerial);
    /**
     * Service controller.
     */
    private final ServiceController serviceController = new ServiceController();
    /**
     * Dashboard log adapter; receives the web log session.
     */
    private final DashboardLogAdapter dashboardLogAdapter = new DashboardLogAdapter();
    /**
     * Storage adapter; provides the log file path.
     */
    private final StorageNonCloudAdapter storage = new StorageNonCloudAdapter();
    /**
     * Reports store.
     */
    private final ReportsNonCloudAdapter reportsStore = new ReportsNonCloudAdapter();
    /**
     * Log file configuration store.
     */
    private final LogfileConfigurationNonCloudAdapter logfileRegistry = new LogfileConfigurationNonCloudAdapter();
    /**
     * Proxy configuration store.
     */
    private final ProxyConfigurationNonCloudAdapter proxyConfigStore = new ProxyConfigurationNonCloudAdapter();
    /**
     * Web access password provider.
     */
    private final WebAccessPasswordProvider accountService = new WebAccessPasswordProvider();
    /**
     * AD configuration store.
     */
    private final AdConfigStoreAdapter adConfigStore = new AdConfigStoreAdapter();
    /**
     * User state provider.
     */
    private final UserStateProvider userStateProvider = new UserStateProvider();
    /**
     * Dashboard store.
     */
    private final DashboardNonCloudAdapter dashboardStore = new DashboardNonCloudAdapter();
    /**
     * Proxy rule manager.
     */
    private final ProxyRuleManager proxyRuleManager = new ProxyRuleManager(new NegotiateConfigStoreAdapter());
    /**
     * Authentication monitor
     */
    private final AuthenticationMonitor authenticationMonitor = new DefaultAuthenticationMonitor();
    /**
     * Customer data store.
     */
    private final CustomerDataNonCloudAdapter settingsStore = new CustomerDataNonCloudAdapter();
    /**
     * Bandwidth throttle manager.
     */
    private final BandwidthThrottleManager bandwidthThrottleManager = new BandwidthThrottleManager(new BandwidthThrottleStore(settingsStore), DeviceAddress.fourSerial.getSerialNumber());
    /**
     * The syslog adapter.
     */
    private final SyslogNettyComposite syslogForwarder = new SyslogNettyComposite();
    /**
     * Policy id generator.
     */
    private final PolicyRule policyIdGenerator = new UniquePolicyIdGenerator();
    /**
     * Certificate provider
     */
    private final InstanceCertConfig certificateProvider = new InstanceCertConfig("NonCloudInstanceCertificateProvider", "localhost");
    /**
     * Non-cloud adapter.
     */
    private final NonCloudAdapter pairingService = new NonCloudAdapter(certificateProvider, settingsStore);
    /**
     * Target configuration adapter.
     */
    private final ProxyTargetHolderStub proxyTargetHolder = new ProxyTargetHolderStub();
    /**
     * The connection tracker facade
     */
    private final ConnectionTrackerFacade connectionTrackerFacade = new ConnectionTrackerFacade(new ConnectionTracker(new EventReportAdapter()));
    /**
     * The dispatcher of log hits
     */
    private final LogHitDispatcher logHitDispatcher = new LogHitDispatcher();
    /**
     * Event forwarder.
     */
    private final EventForwarder eventForwarder = new EventForwarder();
    /**
     * Registry of the periodic flush listeners.
     */
    private final ListenerRegistry listenerRegistry = new ListenerRegistry();
    /**
     * Connection tracker.
     */
    private final ConnectionTracker2 connectionTracker = new ConnectionTracker2();
    /**
     * Sink for the filtered metric records.
     */
    private final LevelListener metricCache = new MetricCache(connectionTracker);

    // Reporting related items
    /**
     * The metric sink.
     */
    private final ClosableListener metricSink = MetricSinkFactory.createSink();
    /**
     * Metric import monitor.
     */
    private final MetricImportMonitorComposite metricImportMonitor = new MetricImportMonitorComposite(Optional.empty(), "");
    /**
     * The log record importer feeding the populators.
     */
    private LogRecordMetricImporter logRecordImporter;
    /**
     * The filters to use on all metric records. The populators decorate the metric records coming in.
     */
    private MetricLogPopulatorSession populatorSession;

    // End of metric requirements

    /**
     * DNS proxy adapter.
     */
    private final DnsProxyAdapter dnsProxyAdapter = new DnsProxyAdapter(settingsStore);
    /**
     * Client registry.
     */
    private final ClientRegistry clientRegistry = new HttpsRedirectNonCloudAdapter(settingsStore);
    /**
     * Proxy tether manager.
     */
    private final ProxyTetherManager proxyTetherManager = new ProxyTetherManager(settingsStore);
    /**
     * The tether log writer
     */
    private final TetherSession tetherSession = new TetherSession();
    /**
     * The time zone handler
     */
    private final TimeZoneHolder zoneIdProvider = new TimeZoneSettings(settingsStore);
    /**
     * Policy task manager.
     */
    private final NameResolver policyTaskManager = new PolicyTaskManager(DeviceAddress.fourSerial);
    /**
     * Network segment lookup.
     */
    private final AddressLookup<NetworkSegment> networkSegmentLookup = new NetworkSegmentAddressLookup(new NetworkSegmentStore(settingsStore));
    
    /**
     * The list of report consumers (metric importers)
     */
    private final List<RecordConsumer> metricReporters = new ArrayList<>();
    
    /**
     * Our Vpn import sessions tracker
     */
    private VpnSessionImporter vpnReporter;
    /**
     * VPN connection importer.
     */
    private VpnConnectionImporter vpnConnectionReporter;
    /**
     * Palo Alto metric importer.
     */
    private MetricImporter paloAltoReporter;
    /**
     * Fortigate metric importer.
     */
    private MetricImporter fortigateReporter;
    /**
     * Set on release; the syslog handlers are re-registered on the next prepare.
     */
    private boolean syslogPending = false;

    /**
     * Get a setting from a store.
     *
     * @param scope The store to use.
     * @param key The key of the setting desired.
     * @return The value of the setting or null if not found.
     */
    @Override
    public String getSetting(ServiceLocator.DataScope scope, String key) {
        // A new adapter is created on each call. Scopes other than PROXY_CONFIG and CUSTOMER_DATA
        // return null.
        if (scope == ServiceLocator.DataScope.PROXY_CONFIG) {
            return new ProxyConfigurationNonCloudAdapter().get(key);
        }

        if (scope == ServiceLocator.DataScope.CUSTOMER_DATA) {
            return new CustomerDataNonCloudAdapter().get(key);
        }

        return null;
    }

    /**
     * Set a value in the store selected by the "scope" parameter.
     *
     * @param scope Which config file
     * @param key The Key identifier of the key/value pair
     * @param value The Value of the key/value pair
     */
    @Override
    public void setSetting(ServiceLocator.DataScope scope, String key, String value) {
        // Scopes other than PROXY_CONFIG and CUSTOMER_DATA are ignored without error.
        if (scope == ServiceLocator.DataScope.PROXY_CONFIG) {
            new ProxyConfigurationNonCloudAdapter().put(key, value);
        } else if (scope == ServiceLocator.DataScope.CUSTOMER_DATA) {
            new CustomerDataNonCloudAdapter().put(key, value);
        }
    }

    /**
     * Get a persistent domain store instance for this platform.
     *
     * @return A domain store for this platform.
     */
    @Override
    public SetStore getDomains() {
        return domains;
    }

    /**
     * Prepare the facade for other components.
     *
     */
    @Override
    public final void prepare() {
        // Double-checked start. The volatile read lets callers skip the lock once the state has
        // left STATE_STOPPED. The re-check under the lock lets only one caller run initialization.
        if (state == STATE_STOPPED) {
            try {
                lock.lock();
                if (state == STATE_STOPPED) {
                    // The state leaves STATE_STOPPED before any work, so a second caller that
                    // passed the outer check finds nothing to do once it gets the lock.
                    state = STATE_INITIALIZING;

                    // Install certificates, if needed
                    CertificateInstaller.install(certificateProvider);

                    // Setup handlers on the pipeline
                    logHitDispatcher.addListener(new UngroupedIdsLogHitListener());
                    logHitDispatcher.addListener(new AuditRequestHandler());

                    logHitDispatcher.addListener(new CustomerDataLogHitListener());
                    // Both filters read their settings once, here. Changes to the upgrade settings
                    // apply only on the next prepare.
                    logHitDispatcher.addListener(new BypassConcernHandler(ServiceLocator.getBypassService(), authenticationMonitor, upgradeFilter(), hashSuffixFilter()));

                    serviceController.start();

                    eventForwarder.start(logHitDispatcher);

                    // Metric pipeline setup. This is the metric chain.
                    if (CfsData.cfsConfig != null) { // make sure cfsconfig isn't null
                        final CategoryResolver categoryResolver = new CategoryResolver(this.getPluginView(), classificationManager.getInstance().getConfigurationByName("Default"));
                        final Collection<Integer> excludedCategoryIds = new HashSet<>();

                        // DISABLED_CATEGORIES holds a JSON array of category ids. For example
                        // "[3,17]" excludes ids 3 and 17. A null or empty value leaves the set
                        // empty. An element that is not an integer makes getInt throw, which ends
                        // prepare in the catch below.
                        final String categoriesSetting = this.getSetting(ServiceLocator.DataScope.CUSTOMER_DATA, "DISABLED_CATEGORIES");
                        if (categoriesSetting != null && !categoriesSetting.isEmpty()) {
                            final JSONArray array = new JSONArray(categoriesSetting);
                            for (int index = 0; index < array.length(); index++) {
                                excludedCategoryIds.add(array.getInt(index));
                            }
                        }

                        final RelayPortConfig samplingSettings = cfsCfgMaster.current.getInterfaceConfiguration();

                        // The property must name a RolloverPeriod constant exactly. valueOf is
                        // case-sensitive and throws on any other name. The period's format pattern
                        // sets the date suffix of each index name, so the suffix decides when a
                        // new index is started.
                        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(RolloverPeriod.valueOf(System.getProperty("wc.reporter.metric.rotation", RolloverPeriod.Weekly.name())).getFormat());

                        final Optional<String> paloAltoIndex = Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc","wcpaloalto").replace("*/", ""));
                        {
                            final String docTypeOverride = "";
                            final BulkRecordMetricImporter paloAltoRecordToMetric = new BulkRecordMetricImporter(PaloAltoRecord.class, ServiceLocator.buildMetricReporter(paloAltoIndex, docTypeOverride), (final LogEntry r) -> String.format("%s%s-%s", paloAltoIndex.get().replace("%s", ""), r.getConfigId(), r instanceof BaseInternetRecord ? ((BaseInternetRecord) r).getDatetime().format(formatter) : ZonedDateTime.now(zoneIdProvider.getTimeZone()).format(formatter)), new InternetRecordEnricher(new GaiDirectInterfaceWrapper(accountService), accountService.getIdNormalizer()));
                            // Flush interval in minutes, default 15. A non-integer value makes
                            // parseInt throw and aborts initialization.
                            paloAltoReporter = new PeriodicFlushMetricImportWrapper(paloAltoRecordToMetric, Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "15"))));
                            metricReporters.add(paloAltoReporter);
                        }

                        final Optional<String> fortigateIndex = Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc","wcfortigate").replace("*/", ""));
                        {
                            final String docTypeOverride = "";
                            // The Fortigate index follows the same derivation with "wcfortigate",
                            // e.g. "wcfortigate-7-" plus the date for config id 7.
                            final BulkRecordMetricImporter fortigateRecordToMetric = new BulkRecordMetricImporter(FortigateBaseRecord.class, ServiceLocator.buildMetricReporter(fortigateIndex, docTypeOverride), (final LogEntry r) -> String.format("%s%s-%s", fortigateIndex.get().replace("%s", ""), r.getConfigId(), r instanceof BaseInternetRecord ? ((BaseInternetRecord) r).getDatetime().format(formatter) : ZonedDateTime.now(zoneIdProvider.getTimeZone()).format(formatter)), new InternetRecordEnricher(new GaiDirectInterfaceWrapper(accountService), accountService.getIdNormalizer()));
                            fortigateReporter = new PeriodicFlushMetricImportWrapper(fortigateRecordToMetric, Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "15"))));
                            metricReporters.add(fortigateReporter);
                        }

                        final DateTimeFormatter vpnConnectionFormatter = DateTimeFormatter.ofPattern(RolloverPeriod.valueOf(System.getProperty("wc.reporter.metric.vpn.connection.rotation", RolloverPeriod.Weekly.name())).getFormat());
                        // The VPN connection index becomes "wcvpnconn-%s" by default. Its date
                        // always comes from the record's own datetime, formatted with the separate
                        // VPN connection rotation.
                        final Optional<String> vpnConnectionIndex = Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc","wcvpnconn").replace("*/", ""));

                        {
                            this.vpnConnectionReporter = new PeriodicFlushImporter(new BulkVpnConnectionStorageAdapter(ServiceLocator.buildMetricReporter(vpnConnectionIndex, ""), record -> String.format("%s%s-%s", vpnConnectionIndex.get().replace("%s", ""), record.getConfigId(), record.getDatetime().format(vpnConnectionFormatter))), Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "15"))));
                            metricReporters.add(new VpnSessionLinker(this.vpnConnectionReporter, Optional.of(new InternetRecordEnricher(new GaiDirectInterfaceWrapper(accountService), accountService.getIdNormalizer()))));
                        }

                        final Optional<String> vpnIndex = Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc","wcvpn").replace("/", ""));
                        {
                            this.vpnReporter = new VpnSessionMetricStorageAdapter(ServiceLocator.buildMetricReporter(vpnIndex, ""));
                            metricReporters.add(new VpnSessionTracker((VpnSessionMetricStorageAdapter) this.vpnReporter, Optional.of(new InternetRecordEnricher(new GaiDirectInterfaceWrapper(accountService), accountService.getIdNormalizer()))));
                        }

                        // Set up the populators, in order.
                        populatorSession = MetricLogPopulatorSession.builder()
                        .addPopulator(new LogPopulator())
                        .addPopulator(new UserPopulator(accountService.getIdNormalizer(), new GaiDirectInterfaceWrapper(accountService), Optional.of(Duration.ofMinutes(Long.parseLong(proxyConfiguration.getInstance().getParameter("username_cache_timeout", "15"))))))
                        .addPopulator(new URLPopulator(cfsCfgMaster.current.isVpnEnabled() || cfsCfgMaster.current.isRemoteEnabled()).addAltPort(Optional.ofNullable(samplingSettings.isInbound() ? samplingSettings.getOutboundPort() : null)).addPort(Optional.ofNullable(samplingSettings.isOutbound() ? samplingSettings.getInboundPort() : null)))
                        .addPopulator(new CategoryPopulator(categoryResolver, excludedCategoryIds))
                        .addPopulator(new ParserPopulator())
                        .addPopulator(new BrowserPopulator())
                        .addPopulator(new NetworkPopulator(networkSegmentLookup))
                        .addPopulator(new SessionManagerAdapter(sessionManager))
                        .addPopulator(new FileExcludeStage(Paths.get(utilProductPaths.createMyFilesPath("db"), "excludes.txt")))
                        .addPopulator(
                                VisitPopulator.builder()
                                        .add(new EmptyConnectFilter())
                                        .add(new DomainPopulator("exact", (left, right) -> DomainHitList.getInstance().apply(left, right)))
                                        .add(new DomainPopulator("wild", (left, right) -> WildDomainHitList.getInstance().apply(left, right)))
                                        .add(new CategoryVisitFilter())
                                        .add(new BrowserVisitFilter())
                                        .add(CfsData.cfsConfig.getFirstVisitPopulator())
                                        .add(CfsData.cfsConfig.getLastVisitPopulator())
                                        .build()
                        )
                        .build();

                        // Records accepted by the populators go on to the event sink
                        metricReporters.add(
                                new WebRecordMetricImporter((final MetricLogRecord entity) -> {
                                    // A record goes on to the sink only when the populator chain
                                    // returns true from addRecord.
                                    if (populatorSession.addRecord(entity)) {
                                        metricCache.accept(entity);
                                    }
                                },
                                        CfsData.cfsConfig.getImportOptions()
                                )
                        );

                        // logRecordImporter feeds the same populator chain and the same sink as the web
                        // importer above, so both paths share populator state.
                        logRecordImporter = new LogRecordMetricImporter(
                                new LogRecordMetricImporter.UnboundedImportInterval(zoneIdProvider.getTimeZone()),
                                CfsData.cfsConfig.getImportOptions(),
                                (entity) -> {
                                    if (populatorSession.addRecord(entity)) {
                                        metricCache.accept(entity);
                                    }
                                }
                        );
                    }

                    final WebLogSession session;

                    // In log file mode the session reads the configured log file. Otherwise the
                    // dashboard sink gets a DisabledSession.
                    if (cfsCfgMaster.current != null && cfsCfgMaster.current.isLogFileMode()) {
                        // Locate the UID of the configured log file.
                        final Optional<String> optional = logfileRegistry.getLogfiles().stream().filter(
                                (t) -> t.pathGet().equalsIgnoreCase(storage.getSecondaryText()))
                                .map((t) -> t.uidGet()).findAny();

                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().trace(FACADE_NAME, "initialize", String.format("Found uid %s for log path %s", optional.orElse("NOT_FOUND"), storage.getSecondaryText()));
                        }

                        // In log file mode the periodic flush only rolls metricSink over by
                        // day. The other branch also flushes logRecordImporter and restarts the
                        // populators.
                        this.listenerRegistry.addListener(
                                new PeriodicFlush(new DayRolloverFlush(metricSink, zoneIdProvider.getTimeZone()),
                                        Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "15")))));

                        session = new WebLogRecordImporter(
                                DeviceAddress.fourSerial,
                                metricCache,
                                accountService,
                                new WebLogRecordImporter.ProxyFileNamer(storage.getSecondaryText()),
                                () -> optional.orElse(DeviceAddress.fourSerial.getSerialNumber()),
                                new NetworkPopulator(networkSegmentLookup),
                                new ParserPopulator());


                    } else {
                        this.listenerRegistry.addListener(
                                new PeriodicFlush(
                                        new FlushCallbackDecorator(new DayRolloverFlush(metricSink, zoneIdProvider.getTimeZone()),
                                                        () -> {
                                                            // logRecordImporter is flushed before startAll restarts
                                                            // the populators.
                                                            logRecordImporter.flush();
                                                            // Restart the populators
                                                            populatorSession.startAll();
                                                        }
                                                ),
                                        Duration.ofMinutes(Integer.parseInt(System.getProperty("wc.reporter.metric.flushinterval", "15")))
                                )
                        );
                        session = new NoOpWebLogSession();
                    }

                    // The tracker starts only after the flush listener has been added to
                    // listenerRegistry.
                    connectionTracker.start(listenerRegistry);

                    metricImportMonitor.queueUpdate();

                    dashboardLogAdapter.setSink(session);
                    // The log directory comes from cfsConfig when it is set, and otherwise from
                    // the product default.
                    tetherSession.postMessage((CfsData.cfsConfig == null ? utilProductPaths.getLogDirectory() : CfsData.cfsConfig.getLogDirectory()));
                    pairingService.reload();
                    bandwidthThrottleManager.reload();

                    // Register the client registry for data cache changes.
                    ServiceLocator.getShutdownHookRegistry().addListener(dir -> clientRegistry.reset());

                    // RUNNING is set last, so release acts only after every step above has
                    // completed.
                    state = STATE_RUNNING;
                }
            } catch (Throwable e) {
                // If any step throws, it is logged and reported and the state stays at
                // STATE_INITIALIZING. After that, prepare no longer initializes and release no
                // longer shuts down, because neither sees the state it checks for.
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(FACADE_NAME, "initialize", e);
                }

                ErrorReporter.getInstance().report("system",
                        ErrorReporter.LogLevel.LOG_LEVEL_1, "ERROR: While initializing non-cloud facade!"
                        + " " + AppLogger.describeThrowable(e));
            } finally {
                lock.unlock();
            }

            // syslogPending is set only by release. It is false on the first prepare, so handlers
            // are reopened only on a prepare that follows a release. This block runs after the
            // lock is released, whether or not initialization succeeded.
            if (syslogPending) {
                syslogPending = false;

                // Only log files with both syslog and config enabled are reopened. Release
                // unregisters every syslog-enabled one.
                logfileRegistry.getLogfiles().stream().filter((t) -> t.isSyslogEnabled() && t.isConfigEnabled()).forEach((t) -> {
                    // Create each handler we need
                    t.setSyslogHandlers();

                    // Register them
                    registerSyslogHandlers(t.syslogPortTypeGet(),
                            t.syslogPortGet(),
                            t.isSyslogSsl(),
                            t.isSyslogCompressed(),
                            t.getSyslogHandlers(),
                            PortEvent.PortEventType.RE_OPEN);

                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(FACADE_NAME, "reregisterSyslogHandlers", String.format("Re-registered %s with type %s on port %d", t.aliasGet(), t.syslogPortTypeGet(), t.syslogPortGet()));
                    }
                });
            }
        }
    }

    /**
     * Register all the provided Handlers with the port listener service.
     *
     * @param protocol The protocol the handlers are associated with.
     * @param port The port they're associated with.
     * @param isSsl Whether the port uses SSL.
     * @param isCompressed Whether the port is compressed.
     * @param handlers The handlers for this log file.
     * @param reason The reason for the registration.
     */
    private void registerSyslogHandlers(Forwarder.Protocol protocol, int port, boolean isSsl, boolean isCompressed, Collection<SyslogEventConsumer> handlers, PortEvent.PortEventType reason) {
        final String methodName = "registerSyslogHandlers";

        // Handlers are opened in the collection's order. A failure on one is reported and logged,
        // and the rest are still tried.
        handlers.stream().forEachOrdered(t -> {
            try {
                ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).open(protocol,
                        port, isSsl, isCompressed, t, reason);
            } catch (IOException e) {
                final String message = String.format("ERROR:unable to register syslog action \"%s\" on %s:%d. %s",
                        t.toString(), protocol, port, e);

                ErrorReporter.getInstance().report(FACADE_NAME, ErrorReporter.LogLevel.LOG_LEVEL_2, message);
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().warn(FACADE_NAME, methodName, message);
                    AppLogger.getInstance().error(FACADE_NAME, methodName, e);
                }
            }
        });
    }

    /**
     * Unregister all the provided Handlers from the port listener service.
     *
     * @param handlers The handlers for this log file.
     * @param reason The reason for the unregistration.
     */
    private void unregisterSyslogHandlers(Collection<SyslogEventConsumer> handlers, PortEvent.PortEventType reason) {
        final String methodName = "unregisterSyslogHandlers";

        // Each handler is unregistered and then reset. If unregister throws, reset is skipped, but
        // the handler is still dropped by the clear below.
        handlers.stream().forEach(t -> {
            try {
                ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).accepts(t, reason);
                t.reset();
            } catch (IOException e) {
                final String message = String.format("ERROR:unable to unregister syslog action \"%s\". %s",
                        t.toString(), e);

                ErrorReporter.getInstance().report(FACADE_NAME, ErrorReporter.LogLevel.LOG_LEVEL_2, message);
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().warn(FACADE_NAME, methodName, message);
                    AppLogger.getInstance().error(FACADE_NAME, methodName, e);
                }
            }
        });

        // Clear the set, they've all been disposed of.
        handlers.clear();
    }

    /**
     * Release the facade so shutdown can occur.
     *
     */
    @Override
    public void release() {
        // Mirrors prepare: release acts only from STATE_RUNNING, checked once without the lock and
        // again with it. Exceptions are not caught here. After the unlock they propagate and the
        // state stays at STATE_STOPPING.
        if (state == STATE_RUNNING) {
            try {
                lock.lock();

                if (state == STATE_RUNNING) {
                    state = STATE_STOPPING;

                    // Re-register the syslog handlers on the next prepare.
                    syslogPending = true;

                    // The caller stack is logged so the source of each shutdown shows up in the
                    // system debug log.
                    ErrorReporter.getInstance().log("SystemDebug", ErrorReporter.LogLevel.LOG_LEVEL_1, String.format("Calling shutdown on noncloud facade.\n%s", AppLogger.callerStack(10)));

                    // Unregister log handler.
                    logfileRegistry.getLogfiles().stream().filter((t) -> t.isSyslogEnabled()).forEach((t) -> {
                        unregisterSyslogHandlers(t.getSyslogHandlers(), PortEvent.PortEventType.SERVICE_STOP);

                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(FACADE_NAME, "reregisterSyslogHandlers", String.format("Unregistered %s with type %s on port %d", t.aliasGet(), t.syslogPortTypeGet(), t.syslogPortGet()));
                        }
                    });

                    // Shut down the metric reporter
                    this.metricReporters.stream().forEach(RecordConsumer::close);
                    this.metricReporters.clear();

                    // End the populator session.
                    this.populatorSession.endSession();

                    serviceController.stop();

                    eventForwarder.stop();

                    // The sink chain is reset before the connection tracker that backs it is
                    // stopped.
                    metricCache.reset();
                    this.connectionTracker.stop();

                    dashboardLogAdapter.close();
                    tetherSession.close();

                    // Turn the flush targets off
                    paloAltoReporter.setTarget(Optional.empty());
                    this.vpnReporter.updateConfig(Optional.empty());
                    this.vpnConnectionReporter.updateConfig(Optional.empty());

                    logHitDispatcher.clearListeners();

                    pairingService.clearAll();

                    // Unregister the client registry from data cache changes.
                    ServiceLocator.getShutdownHookRegistry().unregister(clientRegistry::stop);

                    // Mark as stopped
                    state = STATE_STOPPED;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Builds the filter for URLs ending in '#'; it never matches when the authentication upgrade is disabled.
     *
     * @return Predicate&lt;String&gt; true if the URL ends with '#'
     */
    private Predicate<String> hashSuffixFilter() {
        // The customer data setting wins, then the system property, then "true".
        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false. When
        // disabled, the filter never matches.
        if (!Boolean.parseBoolean(this.getSettingOr("KV_AUTHENTICATION_UPGRADE_ENABLED", System.getProperty("wc.proxy.authentication.monitor.upgrade.enabled", "true")))) {
            return url -> false;
        }
        return (url) -> null != url && url.endsWith("#");
    }

    private Predicate<AuthenticationMonitorInfo> upgradeFilter() {
        if (!Boolean.parseBoolean(this.getSettingOr("KV_AUTHENTICATION_UPGRADE_ENABLED", System.getProperty("wc.proxy.authentication.monitor.upgrade.enabled", "true")))) {
            return info -> false;
        }
        // Defaults are a count of 20 and a minimum time of 5 seconds. Each value is taken first
        // from customer data and then from the system property. parseInt throws on a non-numeric
        // value.
        return new CountAndTimeUpgradeCondition(
                Integer.parseInt(this.getSettingOr("KV_AUTHENTICATION_UPGRADE_MATCH_COUNT", System.getProperty("wc.proxy.authentication.monitor.upgrade.count", "20"))),
                Duration.of(Integer.parseInt(this.getSettingOr("KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME", System.getProperty("wc.proxy.authentication.monitor.upgrade.mintime", "5"))), ChronoUnit.SECONDS)
        );
    }

    /**
     * Only null falls back to the default. An empty stored value is returned as it is.
     */
    private String getSettingOr(String key, String defaultValue) {
        final String sv = settingsStore.get(key);
        if (sv != null) {
            return sv;
        }
        return defaultValue;
    }

    //CONTENT BLOCKS
    /**
     * Get the content rating store instance for this platform.
     *
     * @return The content rating store instance for this platform.
     */
    @Override
    public PolicyContentRepository getContentBlocks() {
        return contentBlocks;
    }

    //BLOCKS
    /**
     * Get the block store instance for this platform.
     *
     * @return A block store instance for this platform.
     */
    @Override
    public BlockRepository getBlocks() {
        return blocks;
    }

    //BLOCK PROTOCOLS
    /**
     * Get the block protocol store instance for this platform.
     *
     * @return The block protocol store instance for this platform.
     */
    @Override
    public ProtocolRepository getBlockProtocols() {
        return blockProtocols;
    }

    //SSL POLICIES
    /**
     * Get the SSL policy store instance for this platform.
     *
     * @return The SSL policy store instance for this platform.
     */
    @Override
    public SslPolicyStore getSslPolicies() {
        return sslPolicies;
    }

    //DASHBOARD REPORTS
    /**
     * Get the dashboard report provider for this platform.
     *
     * @return The dashboard report provider for this platform.
     */
    @Override
    public ReportProvider getReportProvider() {
        return dashboardStore;
    }

    //TIMEFRAME FILTERS
    /**
     * Get the persistent timeframe filter store instance for this platform.
     *
     * @return A persistent timeframe filter store instance for this platform.
     */
    @Override
    public TimeframeFilterStore2 getTimeframeFilters() {
        return timeframeFilters;
    }

    /**
     * Get the account service instance for this platform.
     *
     * @return An account service instance for this platform.
     */
    @Override
    public AccountService getAccountService() {
        return accountService;
    }

    /**
     * Get the Plugin settings instance for this platform.
     *
     * @return An Plugin settings instance for this platform.
     */
    @Override
    public PluginView getPluginView() {
        // A new provider is built on every call.
        return new NonCloudPluginsProvider(PluginRegistry.getInstance());
    }

    /**
     * Get the CustomCategories store instance for this platform.
     *
     * @return A CustomCategories store instance for this platform.
     */
    @Override
    public UrlCategoryStore getUrlCategoryStore() {
        return urlCategoryStore;
    }

    /**
     * Get the ConfigurationStore instance for this platform.
     *
     * @return A ConfigurationStore instance for this platform.
     */
    @Override
    public ApplianceSettings getCustomerDataStore() {
        // A new adapter is returned on every call.
        return new CustomerDataNonCloudAdapter();
    }

    /**
     * Set a group of values from a store. Non-cloud does not use this.
     *
     * @param scope The store to use.
     * @param values The values to store.
     */
    @Override
    public void setSettings(ServiceLocator.DataScope scope, Map<String, String> values) {
        // Always throws; values must be set one at a time through setSetting.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AccessRule getTemplates() {
        return logRouter;
    }

    @Override
    public TransactionMapper getTransactionMapper() {
        return sessionManager;
    }

    @Override
    public MessageNotifier getMessageNotifier() {
        return serviceController;
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        return dashboardLogAdapter;
    }
    
    @Override
    public ReportTableWriter getStorage() {
        return storage;
    }

    @Override
    public PolicyRegistry getPolicyRegistry() {
        return reportsStore;
    }

    @Override
    public LogSource getLogSource() {
        return logfileRegistry;
    }

    @Override
    public ProxyConfigStore getProxyConfigStore() {
        return proxyConfigStore;
    }

    @Override
    public CategoryStore getCategoryStore() {
        return userStateProvider;
    }

    @Override
    public AdConfigStore getAdConfigStore() {
        return adConfigStore;
    }

    @Override
    public ProxyTargetRegistry getProxyTargetRegistry() {
        return this.proxyRuleManager;
    }

    @Override
    public AuthenticationMonitor getPreferences() {
        return this.authenticationMonitor;
    }

    @Override
    public ThrottlePolicyRegistry getThrottlePolicyRegistry() {
        return this.bandwidthThrottleManager;
    }

    @Override
    public Forwarder getSyslogForwarder() {
        return this.syslogForwarder;
    }

    @Override
    public PolicyRule getFilterIdResolver() {
        return this.policyIdGenerator;
    }

    @Override
    public NameResolver getNameResolver() {
        return policyTaskManager;
    }

    @Override
    public Scheduled getCertificateProvider() {
        return this.certificateProvider;
    }

    @Override
    public PairingService getPairingService() {
        return this.pairingService;
    }

    @Override
    public ProxyTargetHolder getProxyTargetHolder() {
        return this.proxyTargetHolder;
    }

    @Override
    public EventStream getEventStream() {
        return this.connectionTrackerFacade;
    }

    @Override
    public LogEntryListener getLogEntryListener() {
        return this.eventForwarder;
    }

    @Override
    public LevelListener getLevelListener() {
        return this.metricCache;
    }

    @Override
    public Optional<LogRecordConsumer> getLogRecordConsumer() {
        // Stays empty until prepare has run with cfsConfig present.
        return Optional.ofNullable(this.logRecordImporter);
    }

    @Override
    public FilterService getFilterService() {
        return this.dnsProxyAdapter;
    }

    @Override
    public ClientRegistry getClientRegistry() {
        return this.clientRegistry;
    }

    @Override
    public ConnectionSettings getConnectionSettings() {
        return this.proxyTetherManager;
    }

    @Override
    public MessagePoster getMessagePoster() {
        return this.tetherSession;
    }

    @Override
    public ListenerHost getListenerHost() {
        return this.metricImportMonitor;
    }

    @Override
    public TimeZoneHolder getTimeZoneHolder() {
        return this.zoneIdProvider;
    }

    /**
     * The installation's customer settings.
     */
    @Override
    public ApplianceSettings getCustomerSettings() {
        return this.settingsStore;
    }

    @Override
    public AddressLookup<NetworkSegment> getNetworkSegmentLookup() {
        return this.networkSegmentLookup;
    }

    @Override
    public Collection<RecordConsumer> getRecordConsumers() {
        // Returns the live list; prepare appends importers to this same list.
        return this.metricReporters;
    }

    @Override
    public void visit(Consumer<EventFilter> consumer) {
        // Requires the pipeline built by prepare.
        this.populatorSession.forEachPopulator(consumer);
    }

    @Override
    public void flush() {
        // metricSink is closed before the two firewall importers are flushed.
        this.metricSink.close();
        this.paloAltoReporter.flush();
        this.fortigateReporter.flush();
    }
}
