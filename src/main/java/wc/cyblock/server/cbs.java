/*
 * Starts the server process. main reads the install path, config file name and profiler level into
 * static fields inherited from cfs, and startUp uses them in a fixed order. It resets product
 * paths and sets up startup logging and report strings. It then picks a log4j level from the
 * profiler level, replaces every log4j appender with one writing to a LogOutputStream, and loads
 * properties and configuration. createConfiguration must run before
 * CfsData.cfsConfig.loadConfiguration, because it creates that shared static object. If loading
 * fails, the process either restarts the configuration or exits with status 1; otherwise
 * startThreads runs, and startPostThreads adds packet-reader work on a two-thread pool.
 */
package wc.cyblock.server;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

import unnamed.CfsData;
import unnamed.LogOutputStream;
import unnamed.ErrorReporter;
import unnamed.PacketReaderControl;
import unnamed.CommandRunner;
import unnamed.FileUtil;
import unnamed.StringUtils;
import unnamed.StartupLogging;
import unnamed.HtmlReportUtil;
import unnamed.IntParser;
import unnamed.ConfigParameters;
import unnamed.CbsConfig;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * <p>
 * Description: To start the CyBlock Server</p>
 *
 */
public class cbs
        extends cfs {

    private static final String SERVICE_NAME = "cbs";

    @Override
    public void createConfiguration() {
        // Replaces the shared static configuration with a CbsConfig built from the current
        // installPath and configFileName, so both must already be set.
        CfsData.cfsConfig = new CbsConfig(installPath, configFileName);
        CfsData.cfsConfig.initialize(null);
    }

    public cbs() {
        String methodName = "constructor";

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(SERVICE_NAME, methodName, "BEGIN...");
        }

        // Sets the inherited productName, which startUp later passes to utilProductPaths.reset.
        productName = "cyblock";

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(SERVICE_NAME, methodName, "END.");
        }
    }

    /**
     * When any arguments are given, indexes 1 to 3 are read and args[0] is not, so at least four
     * are expected. The quote characters are passed to StringUtils.collectTokens together with the
     * install path.
     */
    public static void main(String[] args) {

        String methodName = "main";

        // Constructed before the arguments are parsed, so the constructor sees the static
        // defaults.
        cbs instance = new cbs();

        Thread.currentThread().setName(SERVICE_NAME);

        // With no arguments, the static defaults inherited from cfs are used unchanged.
        if (args.length > 0) {
            installPath = StringUtils.collectTokens(args[1], "\"");
            configFileName = args[2];
            cbs.profilerLevel = IntParser.parseInt(0, args[3]);
        }

        instance.startUp();
    }

    @Override
    public void startUp() {
        String methodName = "startUp";

        // Must come first, because the profiler file, database path and log directory below are
        // all built from these paths.
        utilProductPaths.reset(installPath, productName);

        StartupLogging.init();

        HtmlReportUtil.loadGlobalStrings();

        // Stays OFF when profiling is off and also for a profilerLevel above 3, though in that
        // case the profiler file is still registered.
        Level level = Level.OFF;
        if (cbs.profilerLevel > 0) {
            // where will the profiling information be saved?

            String fileName = ConfigParameters.getParameter(utilProductPaths.createDbPath(configFileName), "PROFILER_FILE");

            // An empty PROFILER_FILE parameter selects installPath/wc/cyblock/log/sprofile.html,
            // joined with the platform file separator.
            if (fileName.equals("")) {
                fileName = installPath + utilProductPaths.getFileSeparator()
                        + "wc" + utilProductPaths.getFileSeparator()
                        + "cyblock" + utilProductPaths.getFileSeparator()
                        + "log" + utilProductPaths.getFileSeparator()
                        + "sprofile.html";
            } else {
                // "report.htm" becomes "report.html"; any other configured name is kept as given.
                if (fileName.endsWith(".htm")) {
                    fileName += "l";
                }
            }
            // register the profiler output file with the logger
            logging.getInstance().addProfiler(fileName);

            if (cbs.profilerLevel == 1) {
                logging.getInstance().setProfilerMinimum();
                level = Level.WARN;
            } else if (cbs.profilerLevel == 2) {
                logging.getInstance().setProfilerMedium();
                level = Level.INFO;
            } else if (cbs.profilerLevel == 3) {
                // Level 3 is stored back as 2 before the proxy profiler starts, so anything
                // reading profilerLevel later sees 2.
                cbs.profilerLevel = 2;
                logging.getInstance().startProxyProfiler(fileName, new ArrayList<>(), -1);
                level = Level.INFO;
            }
        }

        try {
            final LoggerContext ctx = LoggerContext.getContext(false);

            Configuration config = ctx.getConfiguration();
            // The layout pads the level to five characters and adds the source file and line
            // before the message. The appender is started before it is attached below.
            Appender appender = OutputStreamAppender.createAppender(PatternLayout.newBuilder().withPattern("%5p (%F:%L) - %m\002").build(),
                    null, new LogOutputStream(), "log4jprofiler", false, true);
            appender.start();
            // Every existing appender is stopped and dropped from the configuration, so outputs
            // defined elsewhere in the log4j configuration no longer receive events.
            config.getAppenders().values().stream().forEachOrdered((app) -> {
                app.stop();
            });
            config.getAppenders().clear();
            config.addAppender(appender);
            config.getRootLogger().getAppenders().keySet().stream().forEachOrdered((appName) -> {
                config.getRootLogger().removeAppender(appName);
            });
            Level all = Level.ALL;
            // Attached at ALL so that filtering is left to the root logger level set next, which
            // was chosen from the profiler level above.
            config.getRootLogger().addAppender(appender, all, null);
            config.getRootLogger().setLevel(level);
            // Makes existing loggers pick up the changed configuration.
            ctx.updateLoggers();
            ErrorReporter.getInstance().setLogPath(utilProductPaths.createLogPath(ErrorReporter.getInstance().getLogPath()));
            logging.getInstance().startEventLog(utilProductPaths.getLogDirectory());
            loggingEvent.system("Started");
        } catch (Exception ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(SERVICE_NAME, methodName, ex);
            }
        }

        // load the global properties
        loadDynamicProperties();

        // load configuration
        createConfiguration();

        // load configuration from the database
        CfsData.cfsConfig.loadConfiguration();

        // if we failed to load the configuration
        if (!CfsData.cfsConfig.isLoaded(1)) {
            // On this path startThreads is not called here; the restart request is handled through
            // cfsConfig.restart instead.
            if (CfsData.cfsConfig.isRestartRequested()) {
                loggingEvent.system("Loading configuration requested restart...");
                CfsData.cfsConfig.restart();
                loggingEvent.system("Loading configuration requested restart...DONE");
            } else {
                String str = cfsCfgMaster.instance.getServiceName() + " Could NOT retrieved configuration...";
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(SERVICE_NAME, methodName, str);
                }
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(SERVICE_NAME, methodName, cfsCfgMaster.instance.getServiceName() + " Terminating NOW!");
                }
                loggingEvent.systemError("Unable to load the list. Stopped.");
                // Ends the JVM with status 1 without starting any service threads.
                System.exit(1);
            }
        } else {
            // Passes a new CfsData instance; the loaded configuration itself stays in the static
            // cfsConfig.
            startThreads(new CfsData());
        }

    }

    @Override
    public void startPostThreads(CfsData settings) {
        // The name used in log entries is "startSpecificThreads", not this method's own name.
        String methodName = "startSpecificThreads";

        Object result = null;

        // Two threads let the packet reader start and the sniffer cleanup run concurrently; when
        // the packet reader is disabled, nothing is submitted.
        ExecutorService threadPool = Executors.newFixedThreadPool(2);

        if (cfsCfgMaster.instance.isPacketReaderEnabled()) {
            threadPool.execute(() -> {
                PacketReaderControl.start();
            });

            threadPool.execute(() -> {

                // if the sniffer start script is installed
                if (FileUtil.exists("/etc/rc.d/rc3.d/S99sniffer")) {
                    // remove the sniffer start script
                    FileUtil.remove("/etc/rc.d/rc3.d/S99sniffer");

                    // make sure that it has been removed
                    if (FileUtil.exists("/etc/rc.d/rc3.d/S99sniffer")) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(SERVICE_NAME, methodName, "unable to remove S99sniffer");
                        }
                        loggingEvent.systemError("unable to remove S99sniffer");
                    } else {
                        // The service stop is attempted only after the start script is gone. A
                        // failed stop is logged with its output, and the listing below still runs.
                        String command = "service sniffer stop";
                        CommandRunner runner = new CommandRunner();
                        if (!runner.executeWithLog(command)) {
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(SERVICE_NAME, methodName, "ERROR: " + command);
                            }
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(SERVICE_NAME, methodName, "ERROR result:\n" + runner.getOutputLog());
                            }
                        } else if (logging.getInstance().pdebugReady()) {
                            logging.getInstance().pdebug(SERVICE_NAME, methodName, "result:\n" + runner.getOutputLog());
                        }

                        // The listing's output is only logged, at debug level on success or as an
                        // error on failure.
                        command = "chkconfig --list sniffer";
                        runner = new CommandRunner();

                        if (!runner.executeWithLog(command)) {
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(SERVICE_NAME, methodName, "ERROR: " + command);
                            }
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(SERVICE_NAME, methodName, "ERROR result:\n" + runner.getOutputLog());
                            }
                        } else if (logging.getInstance().pdebugReady()) {
                            logging.getInstance().pdebug(SERVICE_NAME, methodName, "result:\n" + runner.getOutputLog());
                        }

                    }
                }
            });
        }

    }
}
