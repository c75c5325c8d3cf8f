/*
 * Boots the server process: main reads the install path, config file name and profiler level from
 * the arguments, then startUp resets product paths, rebuilds the log4j root logger around a single
 * stream appender, loads extra system properties and the configuration, and then requests a
 * restart, exits, or calls startThreads. startThreads registers health monitoring outside cloud
 * mode and enqueues startup jobs. It then calls startCommonThreads, which submits most services as
 * tasks to a pool of five virtual threads and finally builds and starts the Jetty server. Shared
 * state lives in static fields here and in CfsData.cfsConfig, which createConfiguration must set
 * before any later step reads it. The additional.params file is read into system properties by
 * loadDynamicProperties and rewritten by updateDynamicProperties.
 */
package wc.cf.server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.server.Server;

import unnamed.AbstractJob;
import unnamed.CfsConfig;
import unnamed.CfsData;
import unnamed.BypassConfigConsolidationTask;
import unnamed.CfsBackupThread;
import unnamed.JobQueueLocation;
import unnamed.ArrayJettySecondaryStartupJob;
import unnamed.LicenseInfo2;
import unnamed.ConfigParameters;
import unnamed.DashboardDeleteTask;
import unnamed.DebugLogger;
import unnamed.DeviceAddress;
import unnamed.DiskUsageMonitorTask;
import unnamed.EmptyIndicesPurgeJob;
import unnamed.ErrorReporter;
import unnamed.LicenseExpirationModule;
import unnamed.HtmlReportUtil;
import unnamed.ImportDataScheduler;
import unnamed.InjectorFactory;
import unnamed.IntParser;
import unnamed.KvHealthNotificationConfigStore;
import unnamed.GaiStartupOperation;
import unnamed.LdapImportThread;
import unnamed.LicenseExpirationTask;
import unnamed.LicenseExpiringTimerTask;
import unnamed.ListDownloadThread;
import unnamed.LoadUrlListJob;
import unnamed.LogFilesDeleteTimerTask;
import unnamed.LogOutputStream;
import unnamed.LogfileValidationJob;
import unnamed.LogfileXmlSyncThread;
import unnamed.LogfilesCheckTimerTask;
import unnamed.MailSender;
import unnamed.MetricCategorySyncTimerTask;
import unnamed.MetricDataIntegrityModule;
import unnamed.MetricUsageArchiveTask;
import unnamed.MetricUsageUploadTimerTask;
import unnamed.MonitorSettings;
import unnamed.CustomerAccount;
import unnamed.MspNotificationTimerTask;
import unnamed.NetworkManager;
import unnamed.PortEvent;
import unnamed.ProxyPortEventHandler;
import unnamed.ProductInitializer;
import unnamed.ProfilerLevelJob;
import unnamed.ProxyLogCompressionTimerTask;
import unnamed.ConnectionInfo;
import unnamed.ReportSchedulerTask;
import unnamed.RsyslogMonitorTimerTask;
import unnamed.ServiceStatusEvent;
import unnamed.ServiceLocator;
import unnamed.SessionPopulatorTask;
import unnamed.HealthCheckerTask;
import unnamed.StorageUsageNotifyTask;
import unnamed.StringUtils;
import unnamed.SyncUserAccountsJob;
import unnamed.SyslogInactivityMonitor;
import unnamed.TemplateVerifierJob;
import unnamed.TetherLogDeleteTask;
import unnamed.TextfileImportThread;
import unnamed.VisualizerStatusJob;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.jetty.WavecrestBuilderModule;
import wc.jetty.WavecrestInitialization;
import wc.proxy.proxyThreads;
import wc.utils.ad.adManager;
import wc.utils.array.array;
import wc.utils.event.WCEventThread;
import wc.utils.filebeat.Office365PostProcessingTask;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * Represents a CloudFront Server manager.
 */
public class cfs {

	/**
	 * Source name passed as the component argument to every logging and error call in this class.
	 */
	private static final String componentName = "cfs";

	/** The product name. */
	public static String productName = "cf";

	/** String representing the base installation directory on disk. */
	public static String installPath = "";

	/** String representing the configuration filename. */
	public static String configFileName = "cfs.cfg";

	/** Int representing the level of profiler enabled (0,1,2). */
	public static int profilerLevel = 0;

	/** Reference to the underlying Jetty application server object. */
	public static Server jettyServer = new Server();

	/** Startup lock. */
	private static final Lock startupLock = new ReentrantLock();

	/**
	 * Instantiates a new CloudFront server thread manager.
	 */
	public cfs() {
		// Reassigns the static productName, so any value set before construction is replaced;
		// startUp passes it to utilProductPaths.reset.
		productName = "cf";
	}

	/**
	 * Main program.
	 *
	 * @param args the command line arguments
	 */
	public static void main(final String[] args) {

		// Don't include logging before logging has been set.

		final String methodName = "main";
		// The instance exists only so startUp can be called on it; static fields carry every
		// setting between main and startUp.
		final cfs server = new cfs();
		// Names the launching thread, which runs all of startUp and startThreads until work moves
		// to the virtual-thread pool.
		Thread.currentThread().setName("cfs-main");

		// With any argument present, indexes 1 to 3 are read and index 0 is ignored; with none,
		// the static defaults stay in place.
		if (args.length > 0) {
			cfs.installPath = StringUtils.collectTokens(args[1], "\""); //so paths like "C:/Program Files/xxx" survive
			cfs.configFileName = args[2];
			// IntParser.parse is given 0 along with the text; startUp treats 1 and 2 as profiler
			// levels and any value not above 0 as profiling off.
			cfs.profilerLevel = IntParser.parse(0, args[3]);
		}

		server.startUp();
	}

	/**
	 * Start up.
	 */
	public void startUp() {
		// Order matters here: product paths are reset before any path helper is used, logging is
		// rebuilt before properties and configuration load, and createConfiguration must run
		// before loadDatabaseConfiguration because it assigns CfsData.cfsConfig.
		final String methodName = "startUp";

		utilProductPaths.reset(cfs.installPath, cfs.productName);

		ProductInitializer.initialize();
		HtmlReportUtil.loadGlobalStrings();

		// Root level follows profilerLevel: 0 or below keeps OFF, 1 gives WARN with minimum
		// profiling, 2 gives INFO with medium profiling; a value such as 3 still adds the profiler
		// file but leaves the level OFF.
		Level rootConfiguredLevel = org.apache.logging.log4j.Level.OFF;
		if (profilerLevel > 0) {
			// PROFILER_FILE is read directly from the config file in the db path, because
			// CfsConfig has not been created yet at this point.
			final String profilerFile = ConfigParameters.getParameter(
					utilProductPaths.createDbPath(cfs.configFileName),
					"PROFILER_FILE");

			// An empty PROFILER_FILE selects installPath/wc/cf/log/sprofile.html, built with the
			// platform separator; any other value is used as given.
			String logFile = profilerFile.equals("") ? installPath
					+ utilProductPaths.getFileSeparator() + "wc"
					+ utilProductPaths.getFileSeparator() + "cf"
					+ utilProductPaths.getFileSeparator() + "log"
					+ utilProductPaths.getFileSeparator() + "sprofile.html"
					: profilerFile;
			// Extends a .htm name to .html, e.g. PROFILER_FILE=report.htm logs to report.html; the
			// default name never ends in .htm, so it is left alone.
			if (profilerFile.endsWith(".htm")) {
				logFile = logFile + "l";
			}
			logging.getInstance().addProfiler(logFile);

			if (profilerLevel == 1) {
				logging.getInstance().setProfilerMinimum();
				rootConfiguredLevel = org.apache.logging.log4j.Level.WARN;
			} else if (profilerLevel == 2) {
				logging.getInstance().setProfilerMedium();
				rootConfiguredLevel = org.apache.logging.log4j.Level.INFO;
			}
		}

		// Set the global log4j to act as an appender for logging output from
		// internal jetty components.

		try {
			// Works on the live log4j configuration, so the changes take effect without a reload
			// once updateLoggers runs below.
			final LoggerContext context = LoggerContext
					.getContext(false);
			final org.apache.logging.log4j.core.config.Configuration configuration = context
					.getConfiguration();

			// A single stream appender named log4jprofiler writes through LogOutputStream into
			// this product's logging; its pattern has no line separator and ends each message with
			// the one byte given instead, and the final true tells log4j to ignore append
			// exceptions.
			final org.apache.logging.log4j.core.Appender newAppender = org.apache.logging.log4j.core.appender.OutputStreamAppender
					.createAppender(
							org.apache.logging.log4j.core.layout.PatternLayout
									.newBuilder().withPattern(
											"%5p (%F:%L) - %m"
													+ new String(
															new byte[] {
																	0x02 }))
									.build(), null,
					new LogOutputStream(), "log4jprofiler", false, true);
			// The appender is started before it is attached, so it is already running when the
			// first event reaches it.
			newAppender.start();
			// Every existing appender is stopped and then dropped from the configuration, so
			// output from Jetty and other log4j users goes only to the new appender.
			configuration.getAppenders().values().stream()
					.forEachOrdered(oa -> oa.stop());
			configuration.getAppenders().clear();

			configuration.addAppender(newAppender);
			// The root logger keeps its own appender references apart from the configuration's
			// map, so those are removed as well.
			configuration.getRootLogger()
					.getAppenders()
					.keySet()
					.stream()
					.forEachOrdered(
							ro -> configuration.getRootLogger()
									.removeAppender(ro));

			// ALL on the appender reference leaves the root logger level alone to decide what
			// passes, e.g. only WARN and above at profiler level 1.
			final org.apache.logging.log4j.Level rootLevel = org.apache.logging.log4j.Level.ALL;
			configuration.getRootLogger().addAppender(newAppender, rootLevel,
					null);
			configuration.getRootLogger().setLevel(rootConfiguredLevel);

			// Pushes the changed configuration to loggers that already exist; without this they
			// would keep their old appenders.
			context.updateLoggers();

			// Error reports go to the reporter's own file name placed in the product log
			// directory.
			final String errFile = utilProductPaths.createLogPath(ErrorReporter
					.getInstance().getLogFileName());

			ErrorReporter.getInstance().setLogFile(errFile);

			logging.getInstance().startEventLog(
					utilProductPaths.getLogDirectory());

			loggingEvent.system("Started");
		} catch (final Exception e) {
			// Any failure in this block is swallowed; startup continues with whatever log4j state
			// was reached, and the stack trace is written only if the error profiler channel is
			// ready.
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(cfs.componentName,
						methodName, e);
			}
		}

		// Runs after the logging rebuild so its messages can be written, and before every
		// System.getProperty read in startThreads, so values from additional.params override the
		// defaults used there.
		loadDynamicProperties();

		// Load the configuration. Create a configuration reader.

		createConfiguration();

		// Get the database configuration.
		String msg;
		// Database settings are loaded before checkSetting is consulted; the branch below picks
		// restart, exit or normal start from the result.
		CfsData.cfsConfig.loadDatabaseConfiguration();

		// If this system is not configured, then installing must complete and
		// re-start CloudFront.
		if (!CfsData.cfsConfig.checkSetting(1)) {
			// Not configured. Is there a database yet?
			if (CfsData.cfsConfig.isConfigured()) {
				// checkSetting(1) failed but isConfigured is true, so a restart is requested and
				// startUp returns without starting any service.
				loggingEvent.system("Loading configuration requested restart...");
				CfsData.cfsConfig.requestRestart();
				loggingEvent.system("Loading configuration requested restart...DONE");
			} else {
				// Neither check passed: the failure is logged twice, an event is recorded, and the
				// JVM exits with status 1 before any service starts.
				msg = cfsCfgMaster.productInfo.getTitle()
						+ " Could NOT retrieved configuration...";

				if (logging.getInstance().perrReady())
					logging.getInstance().perr(cfs.componentName, methodName, msg);

				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(cfs.componentName, methodName,
							cfsCfgMaster.productInfo.getTitle()
									+ " Terminating NOW!");
				}

				loggingEvent.systemError("Unable to get the configuration. Stopped.");

				System.exit(1);
			} // if ( CfsData.cfsConfig.isConfigured() )
		} else {
			// The Administration System is configured, go ahead and start.
			// Start the
			// thread functions.
			startThreads(new CfsData());
		} // if ( not CfsData.cfsConfig.isConfigured() )

	}

	/**
	 * Creates and starts each thread.
	 *
	 * @param settings the settings
	 */
	public void startThreads(final CfsData settings) {
		// Runs on the launching thread: it sets up health monitoring or the cloud bind override,
		// enqueues startup jobs, then startCommonThreads submits most services; startPostThreads
		// is called last and currently does nothing.
		final String methodName = "startThreads";

		// The instance id is fetched in every mode but used only by the health manager setup in
		// the non-cloud branch.
		final String instanceId = ServiceLocator
				.getOrCreateInstanceId(DeviceAddress.fourSerial);

		if (cfsCfgMaster.productInfo.isCloud()) {

			// Use the bind address from the properties, if one is given.
			final String ip = System.getProperty("wc.network.bind.ip");
			// wc.network.bind.ip may come from additional.params, which was loaded earlier; when
			// the property is absent the reporter override is not set.
			if (null != ip) {
				ServiceLocator.setReporterOverride(ip);
				ErrorReporter
						.getInstance()
						.log(
								"System",
								ErrorReporter.LogLevel2.SYSTEM,
								String.format("Default bind address from prop file %s",
										ip));
			}

		} else {
			// Outside cloud mode the health checker task and three health modules are registered
			// before the health manager is initialized below.
			ServiceLocator.getSchedulingTimer().schedule(
					new HealthCheckerTask());

			ServiceLocator.getHealthManager().registerModule(
					new LicenseExpirationModule());

			// Each getter reads customer data on every call rather than capturing it, so changes
			// apply without restart; Duration.parse throws if a stored value is not ISO-8601, e.g.
			// PT24H parses as 24 hours and the PT0H default is zero.
			final MonitorSettings monitorSettings = new MonitorSettings() {

				@Override
				public Duration getRequiredRetention() {
					return Duration
							.parse(ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_RETENTION_PERIOD_ALERT","PT0H"));
				}

				@Override
				public Duration getMaxInactivity() {
					return Duration.parse(ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_INACTIVITY_DURATION_ALERT","PT24H"));
				}

				@Override
				public ZoneId getZone() {
					return ServiceLocator.getZoneSettings(DeviceAddress.fourSerial).getZoneId();
				}

			};

			ServiceLocator.getHealthManager().registerModule(
					new MetricDataIntegrityModule(DeviceAddress.fourSerial,
							monitorSettings));


			// The inactivity threshold defaults to PT900S, which is 900 seconds or 15 minutes, and
			// is read again each time the supplier is called.
			final SyslogInactivityMonitor syslogMonitor = new SyslogInactivityMonitor(
					DeviceAddress.fourSerial,
					() -> Duration
							.parse(ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_SYSLOG_INACTIVITY_DURATION_ALERT","PT900S")));
			ServiceLocator.getHealthManager().registerModule(syslogMonitor);


			// Alert recipients are recomputed by the supplier on each call: admin accounts whose
			// email is set and differs from MailSender.mailAddress; duplicate addresses are passed
			// through as they are.
			ServiceLocator
					.getHealthManager()
					.initialize(new KvHealthNotificationConfigStore(
									ServiceLocator.getCustomerSettings(DeviceAddress.fourSerial)),
									() -> ServiceLocator
											.getAccountStore().listAll().stream()
											.filter(x -> x.isAdmin())
											.filter(x -> x.getEmail() != null)
											.filter(x -> !x.getEmail().equals(MailSender.mailAddress))
											.map(x -> x.getEmail()).collect(Collectors.toList()),
									instanceId);
		}

		// Load the URL list
		final LoadUrlListJob listJob = new LoadUrlListJob();
		// The URL list job is given the current configuration and queued on every start, in all
		// modes.
		listJob.setConfig(CfsData.cfsConfig);
		jobQueue.getInstance().enqueue(listJob, true);

		// Template verification and empty-index purging are queued only when indexing is enabled.
		if (!cfsCfgMaster.productInfo.isIndexingDisabled()) {
			jobQueue.getInstance().enqueue(new TemplateVerifierJob(), true);
			jobQueue.getInstance().enqueue(new EmptyIndicesPurgeJob(), true);
		}

		// Both calls run on this thread; startCommonThreads returns once its pool tasks are
		// submitted, not once they finish.
		startCommonThreads(settings);
		startPostThreads(settings);

	}

	/**
	 * Start common threads.
	 *
	 * @param settings the settings
	 */
	public void startCommonThreads(final CfsData settings) {
		final String methodName = "startCommonThreads";

		// The array singleton is initialized from settings before its isSecondary check; only a
		// secondary instance also queues ArrayJettySecondaryStartupJob.
		array.getInstance().init(settings);
		JobQueueLocation.recordImportLocation(cfsCfgMaster.productInfo);
		if (array.getInstance().isSecondary()) {
			jobQueue.getInstance().enqueue(new ArrayJettySecondaryStartupJob(), true);
		}

		// Start the Network configurator next.
		String label = "Network Configuration and Restart";
		// The network restart happens only on appliances and synchronously, before any pool task
		// is submitted; a failure records an event and is logged, but startup goes on.
		try {
			if (!cfsCfgMaster.productInfo.isAppliance()) {
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(cfs.componentName, methodName,
							"DO NOT start the " + label);
			} else {

				// generate new interface script and reset the interfaces
				NetworkManager.getInstance().setCfgMaster(
						CfsData.cfsConfig);
				NetworkManager.getInstance().restartNetwork();

				// Done with network startup:
				if (logging.getInstance().pmedReady()) {
					logging.getInstance().pmed(cfs.componentName, methodName,
							"started the " + label);
				}
			}
		} catch (final Exception ex) {
			loggingEvent.systemError("ERROR:unable to set the \"" + label + "\"");
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(cfs.componentName, methodName,
						"ERROR:unable to start the " + label);
				logging.getInstance().perrStackTrace(cfs.componentName,
						methodName, ex);
			}
		}

		// At most five tasks run at once, on virtual threads named
		// Product-Startup-VirtualThread-0, -1 and so on; the tasks below are submitted in order
		// but may start and finish in any order, and nothing waits for them.
		final ExecutorService service = Executors.newFixedThreadPool(5,
				Thread.ofVirtual().name("Product-Startup-VirtualThread-", 0)
						.factory());

		service.execute(
				() -> {

					// Start WCEventHandler:
					final String threadName = "WCEventHandler";
					try {
						// The event thread singleton is run on its own platform thread named
						// WCEventHandler, so it keeps running after this short pool task ends.
						final WCEventThread thread = WCEventThread
								.getInstance();
						new Thread(thread, threadName).start();
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		// Non-cloud only, on the calling thread: adds the proxy port handler and opens a syslog
		// forwarder for each handler of every log file with both syslog and config enabled,
		// possibly while the event thread task above is still starting.
		if (!cfsCfgMaster.productInfo.isCloud()) {
			WCEventThread.getInstance()
					.addProxyEventHandlerOnce(new ProxyPortEventHandler());
			// Register the syslog handlers of every enabled log file.
			ServiceLocator
					.getLogSource(DeviceAddress.fourSerial)
					.getLogfiles()
					.stream()
					.filter(x -> x.isSyslogEnabled())
					.filter(x -> x.isConfigEnabled())
					.forEach(
							x -> {
								// Handlers are built first, then read back so each one can be
								// registered.
								x.setSyslogHandlers();
								x.getSyslogHandlers()
										.stream()
										.forEachOrdered(
												y -> {
													// An IOException is caught per handler, so one port
													// that fails to open does not stop the rest; the
													// message names the handler, port type and port.
													try {
														ServiceLocator
																.getSyslogForwarder(
																		DeviceAddress.fourSerial)
																.open(x.syslogPortTypeGet(),
																		x.syslogPortGet(),
																		x.isSyslogSsl(),
																		x.isSyslogCompressed(),
																		y,
																		PortEvent.PortEventType.SERVICE_START);
													} catch (final IOException ex) {
														final String message = String
																.format("ERROR:unable to register syslog action \"%s\" on %s:%d. %s",
																		y.toString(),
																		x.syslogPortTypeGet(),
																		x.syslogPortGet(),
																		ex);
														ErrorReporter
																.getInstance()
																.logError("startup",
																		ErrorReporter.LogLevel2.SYSLOG,
																		message);

														if (DebugLogger.getInstance()
																.isErrorEnabled()) {
															DebugLogger
																	.getInstance()
																	.error(cfs.componentName,
																			methodName,
																			message);
															DebugLogger
																	.getInstance()
																	.errorStackTrace(cfs.componentName,
																			methodName,
																			ex);
														}
													}
												});
							});
		}

		service.execute(
				() -> {

					// Start SapProxyThread:
					final String threadName = "SAP Proxy";
					try {

						// Proxy startup needs both the proxy feature and a configured port of 0 or
						// more; otherwise only a "DO NOT start" message is logged.
						if (cfsCfgMaster.productInfo.hasProxy()
								&& CfsData.cfsConfig.portGet() >= 0) {

							// Connection settings are applied from the config before handlers and
							// ports are opened.
							ConnectionInfo
									.applyConfig(CfsData.cfsConfig);
							WCEventThread.getInstance().addProxyEventHandlerOnce(
									new ProxyPortEventHandler());

							final String path = (CfsData.cfsConfig == null) ? utilProductPaths
									.getLogDirectory()
									: CfsData.cfsConfig
											.getResolvedLogDirectory();

							// Tether logs go to the config's resolved log directory, and the same
							// path is handed to the deletion task scheduled below.
							ServiceLocator.getConnTetherManager().setLogDirectory(path);

							ServiceLocator.getShutdownHookRegistry().addListener(ServiceLocator.getConnTetherManager()::setLogDirectory);

							ServiceLocator
									.getSchedulingTimer().schedule(
											new TetherLogDeleteTask(path));

							// In the cloud, open the provisioned proxy port of
							// each instance.
							if (cfsCfgMaster.productInfo.isCloud()) {

								// Each provisioned port is opened for the serial that
								// getSerialForPort returns; negative entries are skipped, e.g.
								// ports {8080, -1} open only 8080.
								final int[] ports = ServiceLocator
										.getDefaultAccess().getProxyPorts();

								if (logging.getInstance().pmedReady()) {
									final String message = "Number of cloud proxy ports to open: "
											+ ports.length;
									logging.getInstance().pmed(
											cfs.componentName, methodName, message);
								}



								for (final int port : ports) {
									// Negative ports are skipped.
									if (port < 0) {
										continue;
									}
									final DeviceAddress busine = DeviceAddress
											.ofSerial(ServiceLocator.getDefaultAccess().getSerialForPort(port));
									proxyThreads.getInstance().addProxyPort(busine, port,
											ServiceLocator.getReporterOverride(),
											ServiceStatusEvent.EventKind.SERVICE_START);

									if (logging.getInstance().pmedReady()) {
										final String message = "Opened cloud proxy port "
												+ port + " listener.";
										logging.getInstance().pmed(
												cfs.componentName, methodName, message);
									}

								}

								final String script = ServiceLocator
										.getDefaultStore()
										.getUsername();

								if (logging.getInstance().pmedReady()) {
									final String message = "IPTables Script Generated<br>"
											+ script + "<br>";
									logging.getInstance().pmed(
											cfs.componentName, methodName, message);
								}

							} else {
								// Outside cloud mode, a single port taken from the config is
								// opened for fourSerial.
								proxyThreads
										.getInstance()
										.addProxyPort(
												DeviceAddress.fourSerial,
												CfsData.cfsConfig
														.portGet(),
												ServiceLocator.getReporterOverride(),

												ServiceStatusEvent.EventKind.SERVICE_START);
								if (logging.getInstance().pmedReady()) {
									final String message = "Opened standard proxy port"
											+ CfsData.cfsConfig
													.portGet()
											+ " listener.";
									logging.getInstance().pmed(
											cfs.componentName, methodName, message);
								}
							}

							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName, "started " + threadName + " listener.");
							}

						} else {
							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName,
										"DO NOT start " + threadName + " listener.");
							}
						}
					} catch (final Exception ex) {
						// Any exception from any step in this task lands here and is reported with
						// the configured port.
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\" on port. " + CfsData.cfsConfig.portGet());
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(
									cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName
											+ " on port " + CfsData.cfsConfig.portGet());
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		service.execute(
				() -> {

					// Start Report Archival:
					String val = System.getProperty(
							"wc.system.diskusage.archiving.hour",
							Integer.toString(2));

					ServiceLocator
							.getSchedulingTimer()
							.schedule(
									new MetricUsageArchiveTask(Integer
											.parseInt(val)));

					val = System.getProperty(
							"wc.system.alerts.diskusage.percent",
							Integer.toString(90));

					ServiceLocator.getSchedulingTimer().schedule(
							new DiskUsageMonitorTask(Integer
									.parseInt(val)));

					// Bypass config consolidation is scheduled in every mode.
					ServiceLocator
							.getSchedulingTimer().schedule(
									new BypassConfigConsolidationTask());

					// Cloud mode schedules license, storage and per-account tasks and starts
					// pairing for each licensed serial; the else branch sets up the
					// single-instance equivalents for fourSerial.
					if (cfsCfgMaster.productInfo.isCloud()) {

						ServiceLocator.getSchedulingTimer().schedule(
								new LicenseExpirationTask());

						// The hour is read from zeroSerial data with default 1 and is logged only
						// when minimum profiling is ready.
						final int timerHour = ServiceLocator
								.getDataIntOr(
										DeviceAddress.zeroSerial,
										ServiceLocator.DataScope.WAVECREST_DATA,
										"license_expiring_timer_hour", 1);
						if (logging.getInstance().pminReady()) {
							final String message = "Hour to run expiring licenses timer task: "
									+ timerHour;
							logging.getInstance().pmin(
									cfs.componentName, methodName, message);
						}

						ServiceLocator
								.getSchedulingTimer()
								.schedule(
										new LicenseExpiringTimerTask(30,
												timerHour));

						// One notification task is scheduled per account in the id registry, so an
						// empty registry schedules none.
						final List<CustomerAccount> mspSettings = ServiceLocator
								.getIdRegistry().listAll();
						for (final CustomerAccount info : mspSettings) {
							ServiceLocator
									.getSchedulingTimer()
									.schedule(
											new MspNotificationTimerTask(info
													.getIdentifier()));

							if (logging.getInstance().pmedReady()) {
								final String message = "Added msp notification for "
										+ info.getCompanyName();
								logging.getInstance().pmed(cfs.componentName,
										methodName, message);
							}
						}

						ServiceLocator.getSchedulingTimer().schedule(
								new StorageUsageNotifyTask());

						ServiceLocator.getSchedulingTimer().schedule(
								new LogfilesCheckTimerTask());

						// Start the roles of every active company with a directory agent:
						for (final LicenseInfo2 item : ServiceLocator
								.getDefaultAccess().getLicenses()) {
							// Pairing starts only for licenses with status 0 that have a directory
							// agent; status 0 is the same filter the periodic tasks below apply.
							if (item.getStatus() == 0) {
								if (item.hasDirectoryAgent()) {

									ServiceLocator
											.getPairingService(
													DeviceAddress.ofSerial(item
															.getSerialNumber()))
											.start();

								}
							}
						}

						// In cloud mode the queue is started after the pairing services; the
						// non-cloud branch does not start it here.
						ServiceLocator.startQueue();

						// Start the log delete task:
						ServiceLocator.getSchedulingTimer().schedule(
								new LogFilesDeleteTimerTask() {

									@Override
									public void doTask() {
										// The license list is fetched on each run, so licenses
										// added later are covered; deletes are queued only for
										// status 0, reporting-enabled serials whose
										// KV_LOG_FILE_DELETE_ENABLED flag is true, which defaults
										// to false.
										ServiceLocator.getDefaultAccess()
												.getLicenses().stream()
												.filter(x -> x.getStatus() == 0)
												.filter(x -> x
														.isReportingEnabled())
												.map(x -> DeviceAddress.ofSerial(x.getSerialNumber()))
												.filter(x -> ServiceLocator.getDataBooleanOr(x,
														ServiceLocator.DataScope.CUSTOMER_DATA,
														"KV_LOG_FILE_DELETE_ENABLED", false))
												.forEach(x -> enqueueDelete(x));
									}

								});

						// Compression stays off unless wc.proxy.logs.compression.enabled is
						// "true", matched without regard to case by Boolean.parseBoolean.
						if (Boolean
								.parseBoolean(System
										.getProperty(
												"wc.proxy.logs.compression.enabled",
												"false"))) {
							// Start the compression tasks:
							ServiceLocator.getSchedulingTimer().schedule(
									new ProxyLogCompressionTimerTask() {

										@Override
										public void doTask() {
											// Compression jobs for all matching serials are
											// bundled into one LogfileValidationJob; when no
											// license matches, nothing is queued.
											final List<AbstractJob> jobs = new ArrayList<>();

											ServiceLocator.getDefaultAccess()
													.getLicenses().stream()
													.filter(x -> x.getStatus() == 0)
													.filter(x -> x
															.isReportingEnabled())
													.map(x -> DeviceAddress.ofSerial(x.getSerialNumber()))
													.forEach(x -> jobs.add(createCompression(x)));

											if (!jobs.isEmpty()) {

												final LogfileValidationJob logfileJob = new LogfileValidationJob(
														CfsData.cfsConfig,
														null, false);
												logfileJob.addJobs(jobs);
												jobQueue.getInstance().enqueue(
														logfileJob,
														false);
											}

										}

									});
						}

						// Start the dashboard delete task:
						ServiceLocator.getSchedulingTimer().schedule(
								new DashboardDeleteTask() {

									@Override
									public void doTask() {
										// Old dashboard data is deleted on every run for each
										// status 0, reporting-enabled serial.
										ServiceLocator.getDefaultAccess()
												.getLicenses().stream()
												.filter(x -> x.getStatus() == 0)
												.filter(x -> x
														.isReportingEnabled())
												.map(x -> DeviceAddress.ofSerial(x.getSerialNumber()))
												.forEach(x -> deleteOldData(x));
									}
								});

					} else {

						// Start the roles:
						ServiceLocator.getPairingService(DeviceAddress.fourSerial).start();

						// Start the log delete task:
						ServiceLocator.getSchedulingTimer().schedule(
								new LogFilesDeleteTimerTask() {

									@Override
									public void doTask() {
										// Non-cloud deletion always targets fourSerial, with no
										// flag check in this task.
										enqueueDelete(DeviceAddress.fourSerial);
									}

								});

						// Compute a random upload hour if not set:
						int hour = Integer.parseInt(System.getProperty(
								"wc.stats.upload.hour", "-1"));
						// -1 means unset: a random hour from 0 to 23 is picked, e.g. 7, and
						// written to additional.params so later starts reuse it; if the write
						// fails, the hour is still used for this run.
						if (hour == -1) {
							hour = new Random(System.currentTimeMillis())
									.nextInt(24);
							try {
								updateDynamicProperties(
										"wc.stats.upload.hour",
										Integer.toString(hour));
							} catch (final IOException ex) {
								ErrorReporter
										.getInstance()
										.logError("Stat-Uploader",
												ErrorReporter.LogLevel2.SYSTEM,
												String.format("ERROR: Unable to store upload hour. %s",
														ex));
							}
						}

						// Start the Office 365 post processing task:
						ServiceLocator
								.getSchedulingTimer()
								.schedule(
										new Office365PostProcessingTask());

						// Start the upload task:
						ServiceLocator.getSchedulingTimer().schedule(
								new MetricUsageUploadTimerTask(hour));

						// Start the compression task:
						if (cfsCfgMaster.productInfo.hasProxy()
								&& Boolean.parseBoolean(System.getProperty(
										"wc.proxy.logs.compression.enabled",
										"false"))) {
							// Non-cloud compression also needs the proxy feature, and each run
							// does nothing unless the config is in single run mode.
							ServiceLocator.getSchedulingTimer().schedule(
									new ProxyLogCompressionTimerTask() {

										@Override
										public void doTask() {

											if (CfsData.cfsConfig
													.isRunModeSingle()) {

												final AbstractJob job = createCompression(DeviceAddress.fourSerial);

												final LogfileValidationJob logfileJob = new LogfileValidationJob(
														CfsData.cfsConfig,
														null, false);
												logfileJob.addJob(job);
												jobQueue.getInstance()
														.enqueue(
																logfileJob,
																false);
											}
										}
									});
						}

						// Start the dashboard delete task:
						ServiceLocator.getSchedulingTimer().schedule(
								new DashboardDeleteTask() {

									@Override
									public void doTask() {
										final String methodName = "doTask";

										// Each run checks the dashboard import flag first, so
										// turning it off stops deletion without a restart.
										if (!CfsData.cfsConfig
												.importingDashboardGet()) {
											if (DebugLogger
													.getInstance().isDebugEnabled()) {
												DebugLogger
														.getInstance()
														.debug(cfs.componentName,
																methodName,
																"Dashboard import disabled. Do nothing.");
											}
										} else {
											deleteOldData(DeviceAddress.fourSerial);
										}
									}
								});

					}

				});

		service.execute(
				() -> {

					// The filter service, client registry, connection handler and rsyslog monitor
					// start only on appliances, in that order within this one task.
					if (cfsCfgMaster.productInfo.isAppliance()) {
						ServiceLocator.getFilterService(
								DeviceAddress.fourSerial).start();
					}

					// Load the workflows rules:
					if (cfsCfgMaster.productInfo.isAppliance()) {

						ServiceLocator.getClientRegistry(DeviceAddress.fourSerial).start();

						ServiceLocator
								.getConnectionSettings(DeviceAddress.fourSerial)
								.addHandler(ServiceStatusEvent.EventKind.SERVICE_START);

						// Start the rsyslog monitor:
						ServiceLocator.getSchedulingTimer().schedule(
								new RsyslogMonitorTimerTask());
					}

				});

		service.execute(
				() -> {

					// Start Receiver or File Firewall as deduced for logs:
					String threadName = "Logger";
					try {
						// Start the Cloudfront local receiver for proxies and
						// remote instances if needed:
						if (CfsData.cfsConfig.isRemoteReceiverEnabled()) {
							// threadName is updated so that a failure message names the receiver
							// step rather than the generic logger.
							threadName = "Logger: Appliance Receiver";

							logging.getInstance().startProxyRemoteReceiverThread(
									cfsCfgMaster.productInfo.getProductName() + " "
											+ cfsCfgMaster.productInfo.getVersion(),
									CfsData.cfsConfig.getResolvedLogDirectory());
						}

						// The firewall starts only when logging is enabled, single run mode is on
						// and the remote receiver is enabled.
						if (CfsData.cfsConfig.isLoggingDisabled()) {
							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName, "No logging.");
							}
						} else if (CfsData.cfsConfig.isRunModeSingle()
								&& CfsData.cfsConfig.isRemoteReceiverEnabled()) {
							logging.getInstance().startFirewall(
									CfsData.cfsConfig.getResolvedLogDirectory());
						}
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		service.execute(
				() -> {

					// Start ReportScheduler:
					final String threadName = "Scheduled Reports Thread";
					try {
						// The first run is set to minute 1 of the current hour; if that time has
						// passed, e.g. a start at 10:30, Timer runs the task at once and then at
						// 11:01, 12:01 and so on, every 3,600,000 ms.
						final Calendar calendar = Calendar.getInstance();
						// set the time for hourly execution ("on the hour" plus one minute)
						// use date later in call to schedule
						calendar.set(Calendar.MINUTE, 1);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// A new Timer replaces CfsData.reportTimer; its thread is a non-daemon
						// thread separate from the pool.
						CfsData.reportTimer = new Timer();
						CfsData.reportTimer.scheduleAtFixedRate(
								new ReportSchedulerTask(), calendar.getTime(),
								1 * 60 * 60 * 1000); // one hour in milliseconds

						// Queue the group and user settings that require "otherwise"
						// reporting so any missed reports can be sent or scheduled.
						if (CfsData.cfsConfig.hasOtherwiseReports()) {
							CfsData.scheduleOtherwiseReport();
						}
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		service.execute(
				() -> {

					// Start List Updater:
					final String threadName = "List Updater Thread";
					try {
						// ListDownloadThread runs on its own platform thread; only failures to
						// create or start it are caught here.
						final ListDownloadThread thread = new ListDownloadThread();
						new Thread(thread).start();

						if (logging.getInstance().pmedReady()) {
							logging.getInstance().pmed(cfs.componentName,
									methodName, "started " + threadName);
						}

					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		// The session populator task runs only if the property
		// "wc.sessions.autoimport" is enabled.
		boolean autoIndex = Boolean.parseBoolean(System.getProperty(
				"wc.sessions.autoimport", Boolean.toString(true)));
		// wc.sessions.autoimport defaults to true, and only the text "true" in any case enables
		// it, so any other value such as "yes" disables the populator.
		if (autoIndex) {

			if (DebugLogger.getInstance().isDebugEnabled()) {
				DebugLogger
						.getInstance()
						.debug(cfs.componentName, "queueSessionAnalyzerJob",
								"Auto session import disabled!");
			}

			// Create the session/URL browse time/hour analyzer scheduled task.
			ServiceLocator.getSchedulingTimer().schedule(
					new SessionPopulatorTask());

		} else {

			// When disabled, an event is always recorded, and a profiler line is written only when
			// minimum profiling is ready.
			loggingEvent.system("Session Populator Post Processing Task disabled!");

			if (logging.getInstance().pminReady()) {
				logging.getInstance()
						.pmin(cfs.componentName,
								methodName,
								"Session Populator Post Processing Task disabled!");
			}

		}

		service.execute(
				() -> {

					// Start Backup Thread:
					final String threadName = "Backup Thread";
					try {
						// The backup thread receives the config object itself and runs on its own
						// platform thread, while this task ends right away.
						final CfsBackupThread thread = new CfsBackupThread(
								CfsData.cfsConfig);
						new Thread(thread).start();

						if (logging.getInstance().pmedReady()) {
							logging.getInstance().pmed(cfs.componentName,
									methodName, "started " + threadName);
						}

					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		service.execute(() -> {
			// Start AD Services:
			final String threadName = "Active Directory Startup";
			// Directory services are initialized through getConfiguration with the current config;
			// a failure is logged and does not affect the other tasks.
			try {
				// Initialize (startup) the AD services:
				adManager.getInstance().getConfiguration(
						CfsData.cfsConfig);

				if (logging.getInstance().pmedReady()) {
					logging.getInstance().pmed(cfs.componentName, methodName,
							"started " + threadName);
				}
			} catch (final Exception ex) {
				loggingEvent.systemError("ERROR:unable to start the \"" + threadName + "\"");
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(cfs.componentName, methodName,
							"ERROR:unable to start the " + threadName);
					logging.getInstance().perrStackTrace(cfs.componentName,
							methodName, ex);
				}
			}

		});

		service.execute(
				() -> {
					// Start the Active Directory group and ID importer:
					final String threadName = "Groups and IDs Active Directory Import Thread";
					// GaiStartupOperation runs to completion on this pool thread before the import
					// thread is created, so the import thread never starts if that operation
					// throws.
					try {
						// Load the groups and IDs from their files; the text file importer waits for it.
						new GaiStartupOperation(cfsCfgMaster.instance).run();
						final LdapImportThread thread = new LdapImportThread();
						new Thread(thread).start();

						if (logging.getInstance().pmedReady()) {
							logging.getInstance().pmed(cfs.componentName,
									methodName, "started " + threadName);
						}
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		service.execute(
				() -> {

					// Start CSV File Importer:
					final String threadName = "Groups and IDs Text File Import Thread";
					try {

						// Text file import is skipped on appliances and started in every other
						// mode.
						if (cfsCfgMaster.productInfo.isAppliance()) {
							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName, "DO NOT start " + threadName);
							}
						} else {

							final TextfileImportThread thread = new TextfileImportThread(
									CfsData.cfsConfig);
							new Thread(thread).start();

							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName, "started " + threadName);
							}
						}
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		// The Data Manager import is submitted only outside cloud mode; in cloud mode only a
		// profiler message is written.
		if (!cfsCfgMaster.productInfo.isCloud()) {
			service.execute(
					() -> {
						// Start the Data Manager importer:
						final String threadName = "Data Manager Import Data Thread";
						try {

							final ImportDataScheduler thread = new ImportDataScheduler();
							new Thread(thread).start();

							if (logging.getInstance().pmedReady()) {
								logging.getInstance().pmed(cfs.componentName,
										methodName, "started " + threadName);
							}

						} catch (final Exception ex) {
							loggingEvent.systemError("ERROR:unable to start the \"" + threadName
									+ "\"");
							if (logging.getInstance().perrReady()) {
								logging.getInstance().perr(cfs.componentName,
										methodName,
										"ERROR:unable to start the " + threadName);
								logging.getInstance().perrStackTrace(
										cfs.componentName, methodName, ex);
							}
						}

					});
		} else {
			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(cfs.componentName, methodName,
						"DO NOT start the Data Manager Import Data Thread");
			}
		}

		service.execute(
				() -> {
					// Start the logfile/import data sync thread:
					final String threadName = "Logfile/Import Data Sync Thread";
					try {
						// The sync thread receives the config object, starts on a platform thread,
						// and this task ends right after.
						final LogfileXmlSyncThread thread = new LogfileXmlSyncThread(
								CfsData.cfsConfig);
						new Thread(thread).start();

						if (logging.getInstance().pmedReady()) {
							logging.getInstance().pmed(cfs.componentName,
									methodName, "started " + threadName);
						}
					} catch (final Exception ex) {
						loggingEvent.systemError("ERROR:unable to start the \"" + threadName
								+ "\"");
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(cfs.componentName,
									methodName,
									"ERROR:unable to start the " + threadName);
							logging.getInstance().perrStackTrace(
									cfs.componentName, methodName, ex);
						}
					}

				});

		// Category sync needs non-cloud mode, a metric server and
		// KV_THIRDPARTY_CATEGORY_SYNC_ENABLED set to true (default false); the flag is read once
		// at startup, so changing it later takes a restart.
		if (!cfsCfgMaster.productInfo.isCloud() && cfsCfgMaster.productInfo.hasMetricServer()) {
			service.execute(
					() -> {
						// Start Metric Server Categories Sync:
						final String threadName = "Metric Server Category Sync Thread";
						try {

							if (ServiceLocator
									.getDataBooleanOr(
											DeviceAddress.fourSerial,
											ServiceLocator.DataScope.CUSTOMER_DATA,
											"KV_THIRDPARTY_CATEGORY_SYNC_ENABLED",
											false)) {
								ServiceLocator
										.getSchedulingTimer()
										.schedule(
												new MetricCategorySyncTimerTask(
														DeviceAddress.fourSerial));

								if (logging.getInstance().pmedReady()) {
									logging.getInstance().pmed(
											cfs.componentName, methodName,
											"started " + threadName);
								}
							} else {
								if (logging.getInstance().pmedReady()) {
									logging.getInstance().pmed(
											cfs.componentName,
											methodName,
											"Do NOT start " + threadName
													+ ". Configuration disabled.");
								}
							}

						} catch (final Exception ex) {
							loggingEvent.systemError("ERROR:unable to start the \"" + threadName
									+ "\"");
							if (logging.getInstance().perrReady()) {
								logging.getInstance().perr(cfs.componentName,
										methodName,
										"ERROR:unable to start the " + threadName);
								logging.getInstance().perrStackTrace(
										cfs.componentName, methodName, ex);
							}
						}

					});
		}

		// Load the User Servlet Authentication Module.
		try {

			// wc.jetty.certcheck defaults to true; when it is on and no instance key store is
			// present, a default one is built before Jetty starts, and a build failure is only
			// logged.
			boolean certCheck = Boolean.parseBoolean(System
					.getProperty("wc.jetty.certcheck", "true"));
			if (certCheck) {
				if (!ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeyStore()
						.loadInstanceKeyStore().isPresent()) {
					try {
						ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial)
								.getKeyStore().buildDefaultKeyStore();
					} catch (final KeyStoreException ex) {
						ErrorReporter
								.getInstance()
								.logError("system", ErrorReporter.LogLevel2.SYSTEM,
										"ERROR: Unable to build instance key store. "
												+ ex);
					}
				}
			}

			// The static jettyServer, first an unstarted Server, is replaced by the one the
			// injector builds for the product's server configuration, and that one is then
			// started.
			jettyServer = InjectorFactory
					.createInjector(new WavecrestBuilderModule())
					.getInstance(WavecrestInitialization.class)
					.getServerObject(cfsCfgMaster.productInfo.getServerConfiguration());
			jettyServer.start();

			// The visualizer follow-up runs on the startup pool and only after Jetty has started.
			if (JobQueueDataVisualizerLogonsJob.isVisualizerEnabled()) {

				service.execute(() -> {

					// A URI starting with http, which also matches https, counts as a hub
					// connection and only account sync is queued; otherwise work is queued only if
					// visualizer.war exists in the Jetty webapps directory.
					if (null != JobQueueDataVisualizerLogonsJob
							.getUri() && JobQueueDataVisualizerLogonsJob
							.getUri().startsWith("http")) {
						// hub connection
						jobQueue.getInstance().enqueue(
								new SyncUserAccountsJob(), false);
					} else {

						if (Files.exists(Paths.get(utilProductPaths
								.createJettyPath("webapps"), "visualizer.war"))) {

							jobQueue.getInstance().enqueue(
									new VisualizerStatusJob(() -> {

										// Set the level to off only if visualizer is installed
										// and provided that this isn't debug mode.
										if (!logging.getInstance()
												.pminReady()) {
											// Once visualizer status is known, the log level is
											// queued to OFF unless minimum profiling is ready, and
											// then account sync is queued.
											jobQueue.getInstance()
													.enqueue(
															new ProfilerLevelJob(
																	org.apache.logging.log4j.Level.OFF.name()),
															false);
										}

										jobQueue.getInstance().enqueue(
												new SyncUserAccountsJob(),
												false);

									}), false);
						}
					}

				});

			}
		} catch (final Throwable tw) {
			// Throwable is caught, so even an Error from the key store or Jetty setup is logged
			// and control still returns to startThreads, which then calls startPostThreads.
			loggingEvent.systemError("ERROR: Unable to start the jetty configs."
					+ tw);
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(cfs.componentName, methodName,
						"ERROR:unable to start the jetty configs."
								+ tw);
				logging.getInstance().perrStackTrace(cfs.componentName,
						methodName, tw);
			}
		}
	}

	/**
	 * Start post threads.
	 *
	 * @param settings the settings
	 */
	public void startPostThreads(final CfsData settings) {

		// Reserved for any thread tasks that absolutely need to run after every
		// other thread has started.
	}

	/**
	 * Creates the configuration.
	 */
	public void createConfiguration() {
		// Replaces the shared CfsData.cfsConfig that every later step and pool task reads; it has
		// to run before loadDatabaseConfiguration in startUp.
		CfsData.cfsConfig = new CfsConfig(cfs.installPath,
				cfs.configFileName);
		CfsData.cfsConfig.setLanguage(null);
	}

	/**
	 * Load dynamic properties.
	 */
	public static final void loadDynamicProperties() {

		// Called from startUp after the log4j setup there; the additional.params file under
		// installPath/wc/service is optional.
		final String methodName = "loadDynamicProperties";

		// Load the startup default settings for log4j:
		final String confDir = utilProductPaths.createLogPath("log4j2.properties");
		// A log4j2.properties file in the log directory, when present, is passed to
		// Configurator.initialize.
		if ( Files.exists(Paths.get(confDir)) ) {
			Configurator.initialize( null, confDir);
		}

		// Load properties from additional.params:
		final Path additionalParams = Paths.get(cfs.installPath, "wc",
				"service", "additional.params");
		// Every entry is copied into system properties and replaces any value of the same name,
		// e.g. wc.stats.upload.hour=7 overrides a -D setting.
		if (Files.exists(additionalParams)) {
			try {
				final Properties props = new Properties();
				try (FileInputStream fin = new FileInputStream(
						additionalParams.toFile())) {
					props.load(fin);
				}

				props.stringPropertyNames()
						.stream()
						.forEach(
								x -> System.setProperty(x,
										props.getProperty(x)));

				// Fill in key properties derived from the product paths:
				System.setProperty(
						"wc.visualizer.logging.file",
						utilProductPaths.createLogPath("visualizer.log"));
				// The two derived properties are set after the file's entries, so they override
				// same-named entries in the file; neither is set when the file is absent.
				System.setProperty("wc.install.path",
						utilProductPaths.getRootDirectory());

			} catch (final IOException ex) {
				// A read failure is only logged, and no property from the file is applied because
				// load fails before the copy loop runs.
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(
							cfs.componentName, methodName, ex);
				}
			}
		} else if (logging.getInstance().pminReady()) {
			logging.getInstance()
					.pmin(cfs.componentName,
							methodName,
							"No additional properites file detected.");
		}
	}

	/**
	 * Update the dynamic properties file with a property.
	 *
	 * @param prop  The property to add or update.
	 * @param value The value for the property to store.
	 * @throws IOException Thrown if the file cannot be read or written.
	 */
	public static final void updateDynamicProperties(final String prop,
			final String value) throws IOException {

		// Read-modify-write of additional.params: existing entries are loaded, one key is added or
		// replaced, and the whole file is rewritten, so comments and entry order are not kept. A
		// missing file is created, and the running JVM's system properties are left unchanged.
		final String methodName = "updateDynamicProperties";

		final Properties props = new Properties();

		final Path additionalParams = Paths.get(cfs.installPath, "wc",
				"service", "additional.params");

		if (Files.exists(additionalParams)) {
			try (FileInputStream fin = new FileInputStream(
					additionalParams.toFile())) {
				props.load(fin);
			}
		}

		props.setProperty(prop, value);

		try (FileOutputStream fout = new FileOutputStream(
				additionalParams.toFile())) {
			props.store(fout, null);
		}
	}

}
