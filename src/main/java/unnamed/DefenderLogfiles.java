/*
 * Turns the Defender variant of xmlLogfilesO365 on or off in the Filebeat configuration. init
 * first runs the parent setup, then reads the customer flag OFFICE365_ENABLED, which is false when
 * absent, and calls initModule or disableModule. initModule writes the Defender credentials and
 * token URL into the MicrosoftModule config. It then runs an updater that enables the service and
 * points it at the metric server when one is configured. disableModule clears the Defender flag
 * and stops the service only when the configurator reports that nothing else needs it.
 * IOExceptions on either path are logged and reported, not rethrown.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import wc.cf.server.cfsCfgMaster;
import wc.utils.filebeat.FilebeatConfigurator;
import wc.utils.filebeat.FilebeatUpdaterRunnable;
import wc.utils.filebeat.modules.MicrosoftModule;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfilesO365;

public class DefenderLogfiles
		extends
			xmlLogfilesO365
{

	private static final String				logSource	= "xmlLogfilesDefender";

	/**
	 * Default constructor.
	 */
	public DefenderLogfiles()
	{
		super();
		// MODULE_TYPE is declared further down, but it is a compile-time constant, so it already
		// has its value when the constructor runs.
		typeOfProxySet(MODULE_TYPE);
		path = "Microsoft Defender";
	}

	@Override
	public void init(cfsCfgMaster master)
	{
		super.init(master);
		// The flag is read on every init, so an init with the flag false disables the module even
		// if it was enabled before.
		boolean enabled = ServiceLocator.getDataBooleanOr(getKey(), ServiceLocator.DataScope.CUSTOMER_DATA,
				"OFFICE365_ENABLED", false);
		if (enabled)
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, "init", "Office365 license active, enable module.");
			initModule();
		}
		else
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, "init", "Office365 license not active, disable module.");
			disableModule();
		}
	}

	@Override
	public String pathPrefixHashGet()
	{
		// The hash is taken of a fixed string, so the prefix is the same on every call and does
		// not depend on path.
		String fp = IntParser.translate("ERROR", StringUtils.hashString("Defender_Filebeat_module"));
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(logSource, "pathPrefixHashGet", "Microsoft Defender-> (" + fp + ")");
		return fp;
	}

	@Override
	public boolean anyFiles()
	{
		return true;
	}

	@Override
	public Optional<String> getBaseMetricIndex() {
		return Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc", "wcmd"));
	}

	private void writeFile(Path p, String content) throws IOException {
		Files.createDirectories(p.getParent());
		Files.write(p, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	@Override
	public boolean isO365()
	{
		return false;
	}

	@Override
	public boolean isMDefender()
	{
		return true;
	}

	public static final String MODULE_TYPE = "mdefender";

	@Override
	public void initModule() {
		String method = "initModule";

		// Configure Filebeat Microsoft Module
		FilebeatConfigurator fbc = new FilebeatConfigurator();
		try
		{
			MicrosoftModule config = fbc.getMicrosoftConfig();
			config.setModule("microsoft");
			config.getDefender().setEnabled(true);
			config.getDefender().setClientId(getClientId());
			config.getDefender().setClientSecret(getClientSecret());
			// The token URL is derived from the tenant id; the client id and secret come from the
			// inherited getters.
			config.getDefender().setTokenUrl(MicrosoftModule.MicrosoftModuleDefenderatp.getTokenUrl(getTenantId()));

			// update microsoft config
			fbc.updateMicrosoftConfig(config);

			// start/Enable filebeat
			FilebeatUpdaterRunnable.FilebeatUpdaterRunnableBuilder builder = FilebeatUpdaterRunnable.newBuilder()
					.setEnableState(true);
			Optional<MetricServerConfiguration> metricConfig = ServiceLocator.createMetricReporter(uidGet());
			if (metricConfig.isPresent())
			{
				MetricServerConfiguration configuration = metricConfig.get();
				builder.setMetricServer(String.format("%s:%s", configuration.getServer(), configuration.getPort()))
						.setIndex(configuration.getIndex().replaceFirst("wc", "wcmd").replace("*/", "%{+yyyy.MM}"));
			}

			// run() is called directly, so the enable step finishes on this thread before the
			// success report below is sent.
			builder.build().run();

			// Report reporter module started and updated
			ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.GENERAL,
					String.format("Microsoft Defender Filebeat module and Filebeat service started and enabled"));
		}
		catch (IOException e)
		{
			if (AppLogger.getInstance().isEnabled())
			{
				AppLogger.getInstance().error(logSource, method,
						String.format("ERROR: Unable to initialize Microsoft Defender Module. %s", e));
				AppLogger.getInstance().logThrowable(logSource, method, e);
			}
			ErrorReporter.getInstance().reportError("System", ErrorReporter.LogLevel2.GENERAL,
					String.format("ERROR: Unable to initialize Microsoft Defender Module. %s", e));
		}
	}

	@Override
	public void disableModule()
	{
		// Configure Filebeat Microsoft Module
		FilebeatConfigurator fbc = new FilebeatConfigurator();
		try
		{
			MicrosoftModule config = fbc.getMicrosoftConfig();
			// The config is written only when Defender is currently enabled, but the stop check
			// below runs in both cases.
			if (config.getDefender().isEnabled()) // only disable if its enabled
			{
				config.getDefender().setEnabled(false);
				fbc.updateMicrosoftConfig(config);
			}

			// The service is stopped only when the configurator says so; otherwise it keeps
			// running for the other configuration, and only the Defender part is switched off.
			if (fbc.isSafeToDisableFilebeat())
			{
				// stop/disable filebeat
				FilebeatUpdaterRunnable.newBuilder()
						.setEnableState(false)
						.build().run();

				// Report reporter module stopped and disabled
				ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.GENERAL,
						String.format("Microsoft Defender module and Filebeat service stopped and disabled"));
			}
			else
			{
				ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.GENERAL,
						String.format("Microsoft Defender Filebeat module stopped and disabled. Filebeat still running due to other config."));
			}
		}
		catch (IOException e)
		{
			if (AppLogger.getInstance().isEnabled())
			{
				AppLogger.getInstance().error(logSource, "disableModule",
						String.format("ERROR: Unable to disable Microsoft Defender Module. %s", e));
				AppLogger.getInstance().logThrowable(logSource, "disableModule", e);
			}
			ErrorReporter.getInstance().reportError("System", ErrorReporter.LogLevel2.GENERAL,
					String.format("ERROR: Unable to disable Microsoft Defender Module. %s", e));
		}
	}
}
