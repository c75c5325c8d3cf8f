/*
 * Central logging hub built on java.util.logging: one shared instance owns several named loggers
 * (firewall, protocol analyzer, profiler, per-session RTM protocol and event) and turns each on or
 * off by attaching or detaching its handler. Start methods register the logger with the
 * LogManager, refuse a second handler, set a level and stop propagation to parent handlers. Stop
 * methods set OFF, flush, close and remove handlers, then clear the logger field under that
 * logger's lock. The profiler logger's level decides which of the pmin, pmed, pdebug, psap, perr
 * and pproxy calls are ready, and most methods here report their own start, stop and failures
 * through it. Profiler level changes are mirrored into ProfilerConfig, the Log4j root logger and,
 * when deployed, a browser-side ProfilerLevelJob, while severe errors can also go to a lazily
 * opened caterror HTML file.
 */
package wc.utils.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.core.LoggerContext;
import org.json.JSONObject;

import unnamed.ProfilerConfig;
import unnamed.EventLogFormatter;
import unnamed.EventLogHandler;
import unnamed.ProfilerFormatter;
import unnamed.ProtocolAnalyzerFormatter;
import unnamed.ClfLogFormatter;
import unnamed.ProfilerLogFilter;
import unnamed.ProfilerHtmlFormatter;
import unnamed.RemoteReceiverThread;
import unnamed.RtmProtocolFilter;
import unnamed.RtmProtocolHandler;
import unnamed.FileHandle;
import unnamed.LogFileUtil;
import unnamed.LogDateFormat;
import unnamed.SystemUtils;
import unnamed.ProfilerLevelJob;
import unnamed.ConnectionStats;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.utils.utilProductPaths;

public class logging {
    /**
     * Class label used as the first part of every profiling message this class sends about itself.
     */
    private final static String CURRENT_CLASS_NAME = "logging";

    /**
     * Shared instance created during class initialization. Static fields are initialized in
     * textual order, so the constructor runs before logFileUtil, caterrFileInfo and the counters
     * below are assigned; it must not touch them, or it would see null or have its values
     * overwritten.
     */
    private final static logging instance = new logging();

    /**
     * The jvm logger manager.
     */
    private final LogManager loggerManager;

    /**
     * Holds strong references to loggers so they are not garbage collected. This keeps the loggers added to the log
     * manager alive for the life of the runtime.
     */
    private final HashSet<Logger> loggers;

    /**
     * Firewall logger
     */
    private final static String TYPE_FIREWALL = "wc.firewall";

    // Firewall lock. Used because we can turn on/off the firewall logging
    private final Object firewallLock = new Object();

    /**
     * Firewall logger
     */
    private Logger firewallLogger = null;

    /**
     * Remembered by the three-argument startFirewall so that the no-argument start,
     * restartFirewall() and rotateFirewallLogfile reopen in the same place; null until the first
     * start with a directory.
     */
    private String firewallDirectory = null;

    /**
     * Profiling protocol analyzer
     */
    private final static String TYPE_PROTOCOL_ANALYZER = "wc.protocol.analyzer";

    // Protocol analyzer lock. Used because we can turn on/off the protocol analyzer.
    private final Object protocolAnalyzerLock = new Object();

    /**
     * Protocol analyzer logger
     */
    private Logger protocolAnalyzerLogger = null;

    private String protocolAnalyzerDirectory = null;

    /**
     * Profiler variables
     */
    private final static String TYPE_PROFILER = "wc.profiler";

    /**
     * profilerLogger is the logger whose level gates every p* method; profilerFilename is the path
     * from the last addProfiler or startProxyProfiler, reused when setProfilerMinimum or
     * setProfilerMedium reopen the file.
     */
    private Logger profilerLogger = null; private String profilerFilename = null;

    // Only want pproxy activity for this proxy profiler port
    private int proxyProfilingPort = -1;

    // profiling counters
    private static long pminCount = 0;
    /**
     * Counters of messages actually written by pmin, pmed, pdebug, psap and perr; calls rejected
     * as not ready are not counted. They are static and never reset here, so
     * getProfilingStatistics reports totals for the life of the JVM.
     */
    private static long pmedCount = 0;
    private static long pdebugCount = 0;
    private static long psapCount = 0;
    private static long perrCount = 0;

    /**
     * Filter list for the proxy profiler handler; startProxyProfiler replaces it with a fresh copy
     * of the caller's list each time, and proxyFilterList returns this same object.
     */
    public List<String> proxyProfilerFilterList = new ArrayList<String>();

    /**
     * RTM protocol variable. This logger will push to multiple handler/logs.
     */
    private final static String TYPE_RTM_PROTOCOL = "wc.rtm.protocol";

    /**
     * Parent of all RTM session loggers; it stays null until the first addRtmProtocol, and
     * addRtmProtocolLog does nothing while it is null. Session loggers are its children, named
     * with a dot and the file description.
     */
    private Logger rtmProtocolLogger = null;

    /**
     * Receiver created by the latest startProxyRemoteReceiverThread; only this newest thread is
     * stopped by stopProxyRemoteReceiverThread.
     */
    private RemoteReceiverThread proxyRemoteReceiverThread;

    /**
     * Shared file helper that caterror uses to open and write the caterror file.
     */
    private static LogFileUtil logFileUtil = new LogFileUtil();
    /**
     * Handle of the caterror file; null until the first caterror call opens it, after which the
     * same file serves every later message in this JVM.
     */
    private static FileHandle caterrFileInfo = null;

    /**
     * Event logger
     */
    private final static String TYPE_EVENT = "wc.event";

    // Event lock. Used because we can turn on/off the event logging
    private final Object eventLock = new Object();

    /**
     * Event logger
     */
    private Logger eventLogger = null;

    /**
     * Directory handed to EventLogHandler by startEventLog.
     */
    private String eventDirectory = null;

    /**
     * Interface logger
     */
    private final static String TYPE_INTERFACE = "wc.interface";

    // Interface lock. Used because we can turn on/off the interface logger.
    private final Object interfaceLock = new Object();

    /**
     * Interface logger
     */
    private Logger interfaceLogger = null;

    /**
     * Returns the instance built at class load; the restart methods also go through it rather than
     * this, so they act on the shared instance.
     */
    public static logging getInstance() {
        return instance;
    }

    /**
     * Creates the strong-reference set and strips a root handler. Being public, it can build
     * further instances, but every instance shares the JVM-wide LogManager and its named loggers,
     * and each construction removes one more root handler.
     */
    public logging() {
        super();
        loggerManager = LogManager.getLogManager();
        // Our lock object to prevent loggers from being garbage collected. Loggers are garbage collected as soon as
        // they go out of scope!
        loggers = new HashSet<Logger>();
        // Taking a handler off the root logger means records from loggers that still propagate to
        // their parents are no longer printed by that handler.
        removeGlobalHandler();
    }

    private void removeGlobalHandler() {
        final String CURRENT_METHOD_NAME = "removeGlobalHandler";
        try {
            // Remove handler
            Logger globalLogger = loggerManager.getLogger("");
            // getLogger with an empty name returns the root logger; the null check covers a
            // LogManager that has none.
            if (globalLogger != null) {
                Handler handlers[] = globalLogger.getHandlers();
                if (handlers != null && handlers.length > 0) {
                    // Only the first root handler is removed; any further root handlers keep
                    // receiving records.
                    globalLogger.removeHandler(handlers[0]);
                }

            }
        } catch (Exception e) {
            // Printed to standard error because during construction no profiler logger exists to
            // take the report.
            e.printStackTrace(System.err);
        }
    }

    public void startProxyRemoteReceiverThread(String hostLabel, String localProxyLogger) {
        final String CURRENT_METHOD_NAME = "startProxyRemoteReceiverThread";

        try {
            // The field keeps only the newest receiver, so a running one should be stopped first,
            // as restartProxyRemoteReceiverThread does.
            proxyRemoteReceiverThread = new RemoteReceiverThread(hostLabel, localProxyLogger);
            proxyRemoteReceiverThread.start();
            // pdebugReady is true once the profiler level is CONFIG or lower.
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, "startProxyRemoteReceiverThread", "started Local Proxy Logging Remote Receiver Thread");
            }
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, "startProxyRemoteReceiverThread", e);
            }
        }
    }

    public void stopProxyRemoteReceiverThread() {
        final String CURRENT_METHOD_NAME = "stopProxyRemoteReceiverThread";

        // With no receiver ever started this is a no-op apart from the debug message below.
        try { if (proxyRemoteReceiverThread != null) { proxyRemoteReceiverThread.stopReceiver(); } } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, "stopProxyRemoteReceiverThread", e);
            }
        }
        if (pdebugReady()) {
            pdebug(CURRENT_CLASS_NAME, "stopProxyRemoteReceiverThread", "stopped Local Proxy Logging Remote Receiver Thread");
        }
    }

    public void restartProxyRemoteReceiverThread(String hostLabel, String localProxyLogger) {
        getInstance().stopProxyRemoteReceiverThread();
        // Waits one second after stopReceiver returns before creating the replacement receiver.
        SystemUtils.sleepQuietly(1000L);
        getInstance().startProxyRemoteReceiverThread(hostLabel, localProxyLogger);
    }

    public void startFirewall() {
        // Uses the directory remembered from the last three-argument start; it must have been set,
        // because the path is built from it.
        startFirewall(firewallDirectory);
    }

    public void startFirewall(String firewallDirectory) {
        // The file name takes today's date from LogDateFormat.
        startFirewall(firewallDirectory, getCurrentLogfileDate());
    }

    /**
     * Starts the firewall logging into a date based log file.
     * 
     * @param firewallDirectory
     *            directory path of where to write log.
     * @param logfileDate
     *            date part of the log file name
     */
    public void startFirewall(String firewallDirectory, String logfileDate) {
        final String CURRENT_METHOD_NAME = "startFirewall";

        // Path is directory, separator, then firewall plus date plus .txt; for directory logs and
        // date D on a slash-separated system that is logs/firewallD.txt. It is built before the
        // try, so a null directory makes the StringBuffer constructor throw NullPointerException
        // to the caller.
        StringBuffer firewallLogfile = new StringBuffer(firewallDirectory).append(utilProductPaths.getFileSeparator()).append(getFirewallLogfileName(logfileDate));
        boolean isNewFile = true;
        
        // Stored before the start attempt, so even a refused or failed start changes the directory
        // later used by restart and rotate.
        this.firewallDirectory = firewallDirectory;

        try {
            synchronized (firewallLock) {

                // Logger.getLogger returns the same named logger on every call, so a repeated
                // start finds the handler the earlier start attached.
                firewallLogger = Logger.getLogger(TYPE_FIREWALL);
                // The LogManager keeps loggers only weakly; the firewallLogger field is what keeps
                // this logger and its handler alive while logging is on.
                loggerManager.addLogger(firewallLogger);

                // At most one handler per firewall logger: while one is attached the start is
                // refused and the current file stays open.
                if (getFirewall().getHandlers().length > 0) {
                    if (getInstance().perrReady()) {
                        getInstance().perr(CURRENT_CLASS_NAME, "startFirewall", "ERROR:there is already a handler assigned. cannot add another.");
                    }
                } else {

                    // Checked before the FileHandler exists, because opening the handler creates
                    // the file; the formatter is told whether this handler began the file.
                    isNewFile = !(LogFileUtil.fileExists(firewallLogfile.toString()));

                    // try and add a Handler to the firewall log
                    Handler handler = new FileHandler(firewallLogfile.toString(), true);
                    // The handler appends to an existing file of the same date, so a restart on
                    // the same day continues one file.
                    handler.setFormatter(new ClfLogFormatter(isNewFile));

                    Logger logger = getFirewall();
                    logger.addHandler(handler);
                    // INFO is the level addFirewallLog logs at, so every firewall message passes.
                    logger.setLevel(Level.INFO);
                    // Keeps firewall records away from any handler still attached to the root
                    // logger.
                    logger.setUseParentHandlers(false); // bypass the parent handlers

                    if (pminReady()) {
                        pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Firewall local logging is turned ON(" + getFirewallLogfileName(logfileDate) + ").");
                    }

                    // Writes the current logger and handler table to the profiler, when it is
                    // ready, so the change is visible there.
                    toProfiler();

                } // else
            } // syncronized
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }

    } // startFirewall

    /**
     * Closes the current firewall file and opens one named with the given date in the remembered
     * directory. Messages sent through addFirewallLog between the stop and the start are dropped,
     * because firewallLogger is null then.
     */
    public void rotateFirewallLogfile(String logfileDate) {
        final String CURRENT_METHOD_NAME = "rotateFirewallLogfile";

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, "rotateFirewallLogfile", "rotating protocol logfile");
        }
        loggingEvent.system("rotating protocol log");
        // Stop must come first: while a handler is attached, startFirewall refuses to add another.
        stopFirewall();
        startFirewall(firewallDirectory, logfileDate);
    }

    public void stopFirewall() {
        final String CURRENT_METHOD_NAME = "stopFirewall";

        if (pminReady()) {
            pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Firewall local logging is being turned OFF.");
        }
        // Held for the whole stop, so a concurrent start cannot attach a handler between the level
        // change and the field being cleared.
        synchronized (firewallLock) {
            // Stopping when not started only reports an error; nothing else changes.
            if (firewallLogger == null) {
                if (perrReady()) {
                    perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:firewallLogger is null");
                }
            } else {
                // OFF first makes the logger drop records arriving while its handlers are being
                // closed.
                firewallLogger.setLevel(Level.OFF);

                // flush and close all FileHandlers assigned to the firewall log
                for (Handler handler : getFirewall().getHandlers()) {

                    // Only FileHandlers are flushed, closed and removed; a handler of another type
                    // would stay attached.
                    if (handler instanceof FileHandler) {
                        ((FileHandler) handler).flush();
                        ((FileHandler) handler).close();
                        firewallLogger.removeHandler(handler);
                    } // if
                } // for

                // Clearing the field makes addFirewallLog a no-op and isFirewallLogging false; the
                // named logger itself stays registered with level OFF until the next start sets
                // INFO again.
                firewallLogger = null;

                toProfiler();

            } // else
        } // synchronized
    } // stopFirewall

    /**
     * Uses the remembered directory; the file is named with today's date, not the date of the
     * previous file.
     */
    public void restartFirewall() {
        restartFirewall(firewallDirectory);
    }

    /**
     * Stops, waits one second, then starts today's file in the given directory.
     */
    public void restartFirewall(String firewallDirectory) {
        stopFirewall();
        SystemUtils.sleepQuietly(1000L);
        startFirewall(firewallDirectory);
    }

    /**
     * msg must not be null, since its toString is called directly.
     */
    public void addFirewallLog(StringBuffer msg) {
        addFirewallLog(msg.toString());
    }

    /**
     * Silently drops the message when firewall logging is off; otherwise it is logged at INFO, the
     * level start sets.
     */
    public void addFirewallLog(String msg) {
        if (firewallLogger != null) {
            firewallLogger.log(Level.INFO, msg);
        }
    }

    /**
     * Opens the profiler file with the level forced to OFF. The level setters call this after
     * resetProfiler has closed the previous handler and raise the level only afterwards, so no p*
     * method is ready after this call alone.
     */
    public void addProfiler(String profilingFile) {
        final String CURRENT_METHOD_NAME = "addProfiler";
        Handler handler = null;
        
        // Remembered so setProfilerMinimum and setProfilerMedium reopen the same path.
        profilerFilename = profilingFile;
        
        // Delete unused legacy lck file.
        String profileLockFile = profilerFilename + ".lck";
        try {
            // FileHandler names its lock file after the pattern with .lck appended, so this
            // targets the lock of the profiler file; a failed delete is only printed and the
            // method continues.
            if (Files.deleteIfExists(Paths.get(profileLockFile))) {
                System.out.println("Deleted legacy profiling lck file " + profileLockFile);
            }
        } catch (IOException e) {
            System.err.println("ERROR: Deleting legacy profiling lck file " + profileLockFile + ". " + e);
        }        

        // Update profiler configuration.
        ProfilerConfig.getInstance().setOutputPath(Paths.get(profilerFilename).resolveSibling("profile.html").toString());

        // The ProfilerConfig path set above is profile.html beside the profiler file, for example
        // dir/prof.txt gives dir/profile.html. The logger is fetched by name, so repeated calls
        // return the same logger.
        profilerLogger = Logger.getLogger(TYPE_PROFILER);
        loggerManager.addLogger(profilerLogger);
        try {

            // Refuses a second handler; the level setters close the old one through resetProfiler
            // first.
            if (getProfiler().getHandlers().length > 0) {
                if (getInstance().perrReady()) {
                    getInstance().perr(CURRENT_CLASS_NAME, "addProfiler", "ERROR:there is already a handler assigned. cannot add another.");
                }
            } else {
                // try and add a Handler to the profiling log
                handler = new FileHandler(profilerFilename, false);
                // The handler was opened with append false, so each reset and re-add starts the
                // profiler file empty.
                handler.setFormatter(new ProfilerFormatter());
                Logger logger = getProfiler();
                logger.addHandler(handler);
                // OFF until setProfilerMinimum, setProfilerMedium or startProxyProfiler sets a
                // level.
                logger.setLevel(Level.OFF);
                logger.setUseParentHandlers(false); // bypass the parent handlers
                // With the level OFF, pminReady is false and this dump writes nothing.
                toProfiler();
            } // else
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }
    } // addProfiler

    /**
     * Restarts the profiler file at CONFIG (700). Then pmin (INFO, 800), perr (SEVERE, 1000) and
     * pdebug (CONFIG) are ready, while pmed and psap test FINE (500) and pproxy tests FINER (400),
     * so those three are not.
     */
    public void setProfilerMinimum() {
        final String CURRENT_METHOD_NAME = "setProfilerMinimum";

        // Requires an earlier addProfiler or startProxyProfiler; otherwise perrReady is also false
        // and nothing is logged.
        if (profilerLogger == null) {
            if (perrReady()) {
                perr(CURRENT_CLASS_NAME, "setProfilerMinimum", "ERROR:profilerLogger is null");
            }
        } else {
            // Closes the current handler and sets ProfilerConfig, Log4j and the browser to OFF;
            // addProfiler then reopens and truncates the same file at level OFF.
            resetProfiler();
            addProfiler(profilerFilename);

            // Set after addProfiler because addProfiler forces OFF.
            profilerLogger.setLevel(pminLevelGet());
            if (pminReady()) {
                pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "The current profiling is pmin(minimum).");
            }
            // Writes one line for each readiness check that now passes.
            dumpReadyLevels();

            // Inform profiling API ("Log4j") of profiling state
            ProfilerConfig.getInstance().setFlag(ProfilerConfig.Flag.MINIMUM, true);
            LoggerContext context = LoggerContext.getContext(false);
            // Log4j's root level becomes WARN for minimum profiling after resetProfiler set it
            // OFF; updateLoggers applies the changed configuration to existing Log4j loggers.
            context.getConfiguration().getRootLogger().setLevel(org.apache.logging.log4j.Level.WARN);
            context.updateLoggers();

            // Inform the browser of the client level now that it has been set.
            if (JobQueueDataVisualizerLogonsJob.isVisualizerDeployed()) {
                // The browser is told INFO for minimum, following the OFF job that resetProfiler
                // sent.
                new ProfilerLevelJob("INFO").performJob();
            }
        }
    }

    /**
     * Same sequence as setProfilerMinimum at FINE (500): pmin, pdebug, perr, pmed and psap become
     * ready, pproxy at FINER (400) does not.
     */
    public void setProfilerMedium() {
        final String CURRENT_METHOD_NAME = "setProfilerMedium";

        if (profilerLogger == null) {
            if (perrReady()) {
                perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:profilerLogger is null");
            }
        } else {
            resetProfiler();
            addProfiler(profilerFilename);

            profilerLogger.setLevel(pmedLevelGet());
            if (pmedReady()) {
                pmed(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "The current profiling is pmed(medium)");
            }
            dumpReadyLevels();

            // Inform profiling API ("Log4j") of profiling state
            ProfilerConfig.getInstance().setFlag(ProfilerConfig.Flag.MEDIUM, true);
            LoggerContext context = LoggerContext.getContext(false);
            // Medium profiling maps to Log4j root level INFO and browser level DEBUG.
            context.getConfiguration().getRootLogger().setLevel(org.apache.logging.log4j.Level.INFO);
            context.updateLoggers();

            // Inform the browser of the client level now that it has been set.
            if (JobQueueDataVisualizerLogonsJob.isVisualizerDeployed()) {
                new ProfilerLevelJob("DEBUG").performJob();
            }
        }
    }

    /**
     * Turns profiling off without dropping the logger: profilerLogger stays set, so the level
     * setters can reopen the file later.
     */
    public void resetProfiler() {
        final String CURRENT_METHOD_NAME = "resetProfiler";

        // Logged before the level goes OFF, so this line still reaches the file being closed.
        if (pminReady()) {
            pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Profiling is being turned OFF.");
        }
        if (profilerLogger == null) {
            if (perrReady()) {
                perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:profilerLogger is null");
            }
        } else {
            // OFF before closing, so nothing is written to a handler while it closes.
            profilerLogger.setLevel(Level.OFF);

            // flush and close all FileHandler's assigned to the profiler logger.
            for (Handler handler : getProfiler().getHandlers()) {
                ((FileHandler) handler).flush();
                ((FileHandler) handler).close();
                // The casts hold because addProfiler and startProxyProfiler only ever attach
                // FileHandlers to the profiler logger.
                profilerLogger.removeHandler(handler);
            } // for

            // Inform profiling API ("Log4j") of profiling state
            ProfilerConfig.getInstance().setFlag(ProfilerConfig.Flag.OFF);
            // ProfilerConfig, Log4j and the browser all go OFF here; the level setters switch them
            // back on after reopening.
            LoggerContext context = LoggerContext.getContext(false);
            context.getConfiguration().getRootLogger().setLevel(org.apache.logging.log4j.Level.OFF);
            context.updateLoggers();

            // Inform the browser of the client level now that it has been set.
            if (JobQueueDataVisualizerLogonsJob.isVisualizerDeployed()) {
                new ProfilerLevelJob("OFF").performJob();
            }
        } // else
    }

    /**
     * Adds an rtm protocol logger for the given session with a buffering handler and filter.
     */
    public void addRtmProtocol(loggingRtmProtocolFilterData logfilter, String fileDescription, int bufferingSize) {
        final String CURRENT_METHOD_NAME = "addRtmProtocol";

        try {
            // The shared parent is fetched again on each add and gets no handler of its own.
            rtmProtocolLogger = Logger.getLogger(TYPE_RTM_PROTOCOL);
            rtmProtocolLogger.setUseParentHandlers(false);
            // Held in loggers so the LogManager's weak reference alone does not let it be
            // collected.
            addLoggerStrongReference(rtmProtocolLogger);
            // Each session gets its own instance of an rtm protocol logger.
            Logger temp = Logger.getLogger(TYPE_RTM_PROTOCOL + "." + fileDescription);
            // Registering the child is what lets getRtmProtocol find it below, because
            // LogManager.getLogger only returns registered loggers; fileDescription abc gives
            // wc.rtm.protocol.abc.
            addLoggerStrongReference(temp);

            Logger logger = getRtmProtocol(fileDescription);
            // INFO is set even when the handler check below fails, so adding an existing paused
            // session resumes it.
            logger.setLevel(Level.INFO);
            logger.setUseParentHandlers(false);
            // One RtmProtocolHandler per session; a repeated add reports an error and keeps the
            // existing handler and its buffered records.
            if (logger.getHandlers().length > 0) {
                if (getInstance().perrReady()) {
                    getInstance().perr(CURRENT_CLASS_NAME, "addRtmProtocol", "ERROR:there is already a handler assigned. cannot add another.");
                }
            } else {
                // bufferingSize goes to the handler unchanged, and the filter built from logfilter
                // decides which records this session keeps.
                RtmProtocolHandler logHandler = new RtmProtocolHandler(bufferingSize);
                logHandler.setFilter(new RtmProtocolFilter(logfilter));
                logger.addHandler(logHandler);
                toProfiler();
            }

        } // try
        catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }
    }

    /**
     * Sets INFO on the session logger; the handler and its buffer are untouched, and records sent
     * while paused were never kept. An unknown session only reports an error.
     */
    public void resumeRtmProtocol(String fileDescription) {
        final String CURRENT_METHOD_NAME = "resumeRtmProtocol";

        try {
            Logger log = getRtmProtocol(fileDescription);
            if (log == null) {
                if (perrReady()) {
                    perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:rtmProtocolLogger for sessionId(" + fileDescription + ") is null");
                }
            } else {
                log.setLevel(Level.INFO);
            }
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }
    }

    /**
     * OFF makes the session drop every record from addRtmProtocolLog but keeps its handler, so the
     * session still counts in hasRtmProtocolActive and can still be drained by pushRtmProtocol.
     */
    public void pauseRtmProtocol(String fileDescription) {
        final String CURRENT_METHOD_NAME = "pauseRtmProtocol";

        try {
            Logger log = getRtmProtocol(fileDescription);
            if (log == null) {
                if (perrReady()) {
                    perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:rtmProtocolLogger for sessionId(" + fileDescription + ") is null");
                }
            } else {
                log.setLevel(Level.OFF);
            }
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }
    }

    /**
     * Closes a session's handler, releases its strong reference and leaves its logger OFF; with no
     * RtmProtocolHandler left, getAllRtmProtocol no longer lists it.
     */
    public void removeRtmProtocol(String fileDescription) {
        final String CURRENT_METHOD_NAME = "removeRtmProtocol";

        try {
            Logger log = getRtmProtocol(fileDescription);
            // Stays null for an unknown session, which the final check treats as a case to report.
            Level level = null;              
            if (log != null) {
                level = log.getLevel();
                // A paused session (level OFF) is removed like an active one: its handler is closed
                // and its strong reference released. A null level means the level is inherited, so
                // it counts as active and the session is removed.
                if (level != Level.OFF || log.getHandlers().length > 0 || loggers.contains(log)) {
                    // OFF before closing, so fan-out from addRtmProtocolLog stops reaching this
                    // session.
                    log.setLevel(Level.OFF);

                    // flush and close all Rtm Protocol handlers assigned to log
                    for (Handler handler : log.getHandlers()) {
                        // Only RtmProtocolHandlers are flushed, closed and removed.
                        if (handler instanceof RtmProtocolHandler) {
                            ((RtmProtocolHandler) handler).flush();
                            ((RtmProtocolHandler) handler).close();
                            log.removeHandler(handler);
                        } // if
                    } // for
                    // Release the strong reference to this client session's logger.
                    removeLoggerStrongReference(log);
                    toProfiler();
                } // if
            } // if
            
            // The level read before removal picks the case: an active session (INFO) or an unknown
            // one (null) is always reported, while a paused one (OFF) is reported only when no
            // session with an RtmProtocolHandler remains after removal.
            if (level == null || level != Level.OFF || !hasRtmProtocolActive()) {
                loggingEvent.system("wc.utils.logging.logging::" + CURRENT_METHOD_NAME + " - " + 
                        " Current Level (" + (level == null ? "NULL" : level.toString()) + 
                        "), Has TRM Protocol Active (" + (hasRtmProtocolActive() ? "yes" : "no") + ")");
            }
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }

    } // removeRtmProtocol

    /**
     * Fans one record out to every session logger holding an RtmProtocolHandler; each logger's
     * level and its handler's filter decide whether that session keeps it. The same LogRecord
     * object goes to every session.
     */
    public void addRtmProtocolLog(LogRecord record) {
        final String CURRENT_METHOD_NAME = "addRtmProtocolLog";

        // Nothing happens until addRtmProtocol has run once.
        if (rtmProtocolLogger != null) {
            getAllRtmProtocol().stream().forEach(log -> {log.log(record);});
        } // if
    } // addRtmProtocolLog()

    /**
     * Scans every LogManager name beginning with wc.rtm.protocol, other than the parent itself,
     * and keeps those whose logger holds an RtmProtocolHandler; paused sessions are included
     * because only handlers are checked. An exception ends the scan and the loggers found so far
     * are returned.
     */
    private ArrayList<Logger> getAllRtmProtocol() {
        final String CURRENT_METHOD_NAME = "getAllRtmProtocol";

        ArrayList<Logger> loggerList = new ArrayList<Logger>();
        try {
            Enumeration<String> enuml = loggerManager.getLoggerNames();
            while(enuml.hasMoreElements()) {
                String name = enuml.nextElement();
                if (name.startsWith(TYPE_RTM_PROTOCOL) && !name.equals(TYPE_RTM_PROTOCOL)) {
                    Logger tempLogger = loggerManager.getLogger(loggerManager.getLogger(name).getName());
                    // Skips a name whose logger the LogManager no longer returns.
                    if (tempLogger != null) {
                        Handler[] handlerList = tempLogger.getHandlers();
                        for (Handler handler : handlerList) {
                            if (handler instanceof RtmProtocolHandler) { 
                                // Added once for each RtmProtocolHandler found on the logger.
                                loggerList.add(loggerManager.getLogger(name));
                            } // if
                        } // for
                    } // if
                } // if
            } // while
        } // try
        catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            } // if
        } // catch

        return loggerList;

    } // getAllRtmProtocol()

    /**
     * Returns what drainAsJson yields from the session's first RtmProtocolHandler; an unknown
     * session, or one without such a handler, gives an empty list.
     */
    public List<JSONObject> pushRtmProtocol(String sessionID) {
        final String CURRENT_METHOD_NAME = "pushRtmProtocol";

        Logger log = getRtmProtocol(sessionID);
        if (log == null) {
            if (perrReady()) {
                perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:rtmProtocolLogger for sessionId(" + sessionID + ") is null");
            }
        } else {
            for (Handler handler : log.getHandlers()) {
                if (handler != null && handler instanceof RtmProtocolHandler) {
                    // only the first rtm protocol handler is drained
                    return ((RtmProtocolHandler) handler).drainAsJson();
                } // if
            } // for 
        } // else

        return new ArrayList<JSONObject>(0);
    }

    /**
     * Starts the protocol analyzer logging. Any existing protocol analyzer log file is deleted first.
     * 
     * @param protocolAnalyzerDirectory
     *            directory path of where to write log.
     */
    public void startProtocolAnalyzer(String protocolAnalyzerDirectory) {
        final String CURRENT_METHOD_NAME = "startProtocolAnalyzer";

        // The file name is fixed, protocolanalyzer.txt, so every start uses the same file in the
        // given directory.
        StringBuffer protocolAnalyzerLogfile = new StringBuffer(protocolAnalyzerDirectory).append(utilProductPaths.getFileSeparator()).append(getProtocolAnalyzerLogfileName());
        boolean isNewFile = true;
        
        this.protocolAnalyzerDirectory = protocolAnalyzerDirectory;

        try {
            // Delete any existing file. Only the current protocol should be captured!
            LogFileUtil.deleteFile(protocolAnalyzerLogfile.toString());
            
            // The old file was deleted outside this lock and before the handler check; append mode
            // below therefore starts on an absent file, and the log holds only this run.
            synchronized (protocolAnalyzerLock) {
                protocolAnalyzerLogger = Logger.getLogger(TYPE_PROTOCOL_ANALYZER);
                loggerManager.addLogger(protocolAnalyzerLogger);

                // At most one handler, as for the firewall.
                if (getProtocolAnalyzer().getHandlers().length > 0) {
                    if (getInstance().perrReady()) {
                        getInstance().perr(CURRENT_CLASS_NAME, "startProtocolAnalyzer", "ERROR:there is already a handler assigned. cannot add another.");
                    }
                } else {

                    // try and add a Handler to the protocol analyzer log
                    Handler handler = new FileHandler(protocolAnalyzerLogfile.toString(), true);
                    handler.setFormatter(new ProtocolAnalyzerFormatter());

                    Logger logger = getProtocolAnalyzer();
                    logger.addHandler(handler);
                    // INFO is the level addProtocolAnalyzerLog uses.
                    logger.setLevel(Level.INFO);
                    logger.setUseParentHandlers(false); // bypass the parent handlers

                    if (pminReady()) {
                        pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Protocol Analyzer local logging is turned ON(" + getProtocolAnalyzerLogfileName() + ").");
                    }

                    toProfiler();

                } // else
            } // syncronized
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }

    } // startProtocolAnalyzer

    /**
     * Same steps as stopFirewall: OFF, close and remove FileHandlers, then clear the field so
     * addProtocolAnalyzerLog drops messages.
     */
    public void stopProtocolAnalyzer() {
        final String CURRENT_METHOD_NAME = "stopProtocolAnalyzer";

        if (pminReady()) {
            pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Protocol Analyzer local logging is being turned OFF.");
        }
        synchronized (protocolAnalyzerLock) {
            if (protocolAnalyzerLogger == null) {
                if (perrReady()) {
                    perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:protocolAnalyzerLogger is null");
                }
            } else {
                protocolAnalyzerLogger.setLevel(Level.OFF);

                // flush and close all FileHandlers assigned to the protocol analyzer log
                for (Handler handler : getProtocolAnalyzer().getHandlers()) {

                    if (handler instanceof FileHandler) {
                        ((FileHandler) handler).flush();
                        ((FileHandler) handler).close();
                        protocolAnalyzerLogger.removeHandler(handler);
                    }
                }

                protocolAnalyzerLogger = null;

                toProfiler();

            } // else
        }
    }

    /**
     * Silently does nothing while the analyzer is stopped.
     */
    public void addProtocolAnalyzerLog(String msg) {

        if (protocolAnalyzerLogger != null) {
            protocolAnalyzerLogger.log(Level.INFO, msg);
        }
    }

    /**
     * Attaches an EventLogHandler built from the directory; eventLogfile, the directory plus
     * eventlog.html, appears only in the profiler message.
     */
    public void startEventLog(String eventDirectory) {
        final String CURRENT_METHOD_NAME = "startEventLog";

        StringBuffer eventLogfile = new StringBuffer(eventDirectory).append(utilProductPaths.getFileSeparator()).append("eventlog.html");
        boolean isNewFile = true;

        this.eventDirectory = eventDirectory;

        try {
            synchronized (eventLock) {
                eventLogger = Logger.getLogger(TYPE_EVENT);
                loggerManager.addLogger(eventLogger);

                // A second start is refused while a handler is attached.
                if (getEvent().getHandlers().length > 0) {
                    if (getInstance().perrReady()) {
                        getInstance().perr(CURRENT_CLASS_NAME, "startEventLog", "ERROR:there is already a handler assigned. cannot add another.");
                    }
                } else {
                	
                	EventLogHandler handler = new EventLogHandler(this.eventDirectory);
                    handler.setFormatter(new EventLogFormatter());

                    Logger logger = getEvent();
                    logger.addHandler(handler);
                    // INFO lets both eventLog (INFO) and eventError (SEVERE) records through.
                    logger.setLevel(Level.INFO);
                    logger.setUseParentHandlers(false); // bypass the parent handlers

                    if (pminReady()) {
                        pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Event logging is turned ON("+ eventLogfile + ").");
                    }

                    toProfiler();

                } // else
            } // synchronized
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }

    } // startEventLog()

    /**
     * Same steps as stopFirewall for EventLogHandlers; afterwards eventLog and eventError skip
     * their records because getEvent returns null.
     */
    public void stopEventLog() {
        final String CURRENT_METHOD_NAME = "stopEventLog";

        if (pminReady()) {
            pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Event logging is being turned OFF.");
        }
        synchronized (eventLock) {
            if (eventLogger == null) {
                if (perrReady()) {
                    perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:eventLogger is null");
                }
            } else {
            	eventLogger.setLevel(Level.OFF);

                // flush and close all handlers assigned to the event log
                for (Handler handler : getEvent().getHandlers()) {

                    if (handler instanceof EventLogHandler) {
                        ((EventLogHandler) handler).flush();
                        ((EventLogHandler) handler).close();
                        eventLogger.removeHandler(handler);
                    } // if
                } // for

                eventLogger = null;

                toProfiler();

            } // else
        }
    }

    /**
     * Deletes eventlog.html in the directory, then starts event logging there. It does not stop a
     * running event log, so stopEventLog should come first; otherwise startEventLog finds the
     * existing handler and refuses.
     */
    public void restartEventLog(String eventDirectory) {
        final String CURRENT_METHOD_NAME = "restartEventLog";

        String eventFile = new StringBuffer(eventDirectory).append(utilProductPaths.getFileSeparator()).append("eventlog.html").toString();

        LogFileUtil.deleteFile(eventFile);

        startEventLog(eventDirectory);
    }

    /**
     * Logs at INFO with the class and method names as record parameters for the event formatter;
     * skipped silently when event logging is off or any argument is null.
     */
    public void eventLog(String className, String methodName, String msg) {
        if (getEvent() != null && className != null && methodName != null && msg != null) {
            Object[] objs = new Object[] { className, methodName };
            LogRecord record = new LogRecord(Level.INFO, msg);
            record.setParameters(objs);
            getEvent().log(record);
        }
    }

    /**
     * Same as eventLog but at SEVERE.
     */
    public void eventError(String className, String methodName, String msg) {
        if (getEvent() != null && className != null && methodName != null && msg != null) {
            Object[] objs = new Object[] { className, methodName };
            LogRecord record = new LogRecord(Level.SEVERE, msg);
            record.setParameters(objs);
            getEvent().log(record);
        }
    }

    /**
     * Switches the profiler to proxy mode: a fresh, truncated file with an HTML formatter, a
     * filter built from the given list and level FINER (400), so every readiness check passes,
     * pproxy only for the chosen port.
     */
    public void startProxyProfiler(String profilingFile, List<String> list, int profilingPort) {
        final String CURRENT_METHOD_NAME = "startProxyProfiler";
        Handler handler = null;
        
        // Set before the reset so later level setters reopen this path.
        profilerFilename = profilingFile;
        
        // Closes any current profiler handler so the handler check below passes; on a first call,
        // with no profiler yet, resetProfiler only takes its null-logger branch.
        stopProxyProfiler(); // insurance
        
        // Ports other than this make pproxy not ready; -1 accepts any port. stopProxyProfiler
        // leaves it unchanged.
        proxyProfilingPort = profilingPort;

        profilerLogger = Logger.getLogger(TYPE_PROFILER);
        loggerManager.addLogger(profilerLogger);
        try {

            if (getProfiler().getHandlers().length > 0) {
                if (getInstance().perrReady()) {
                    getInstance().perr(CURRENT_CLASS_NAME, "startProxyProfiler", "ERROR:there is already a handler assigned. cannot add another.");
                }
            } else {

                // A new list each time, so the handler's filter does not share the caller's list;
                // ProfilerConfig below receives the caller's list itself.
                proxyProfilerFilterList = new ArrayList<String>();
                proxyProfilerFilterList.addAll(list);

                // try and add a Handler to the profiling log
                handler = new FileHandler(profilerFilename, false);
                handler.setFormatter(new ProfilerHtmlFormatter());
                Logger logger = getProfiler();
                /**
                 * Add the given filter list here for all proxy profiling.
                 */
                handler.setFilter(new ProfilerLogFilter(proxyProfilerFilterList));
                logger.addHandler(handler);
                // FINER is the lowest of the three profiler levels, so pmin, pmed, pdebug, psap
                // and perr pass as well.
                logger.setLevel(pproxyLevelGet());
                logger.setUseParentHandlers(false); // bypass the parent handlers

                if (pminReady()) {
                    pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "The current profiling is pproxy(profiling proxy). Port (" + proxyProfilingPort + ")");
                }
                dumpReadyLevels();
                if (pminReady()) {
                    pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "list of ips to be profiled " + list.toString());
                }
                toProfiler();

                // Inform profiling API ("Log4j") of profiling state
                ProfilerConfig.getInstance().setFilterList(list);
                ProfilerConfig.getInstance().setPort(profilingPort);
                ProfilerConfig.getInstance().setFlag(ProfilerConfig.Flag.PROXY, true);
                LoggerContext context = LoggerContext.getContext(false);
                // Proxy profiling maps to Log4j root level INFO, as medium does.
                context.getConfiguration().getRootLogger().setLevel(org.apache.logging.log4j.Level.INFO);
                context.updateLoggers();
            } // else
        } catch (Exception e) {
            if (perrReady()) {
                perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
        }
    }

    /**
     * A full profiler reset; the filter list and proxy port keep their values.
     */
    public void stopProxyProfiler() {
        resetProfiler();
    }

    /**
     * Builds a FINER record whose parameters are the connection's logging info and the record's
     * creation time; the logger level and the handler's ProfilerLogFilter decide whether it is
     * written.
     */
    private void addProxyProfiler(String logInfo, String msg) {
        final String CURRENT_METHOD_NAME = "addProxyProfiler";

        LogRecord record = new LogRecord(pproxyLevelGet(), msg);
        record.setParameters(new Object[] { logInfo, record.getMillis() });
        // getProfiler must be non-null here; pproxy calls this only after pproxyReady, which
        // checks that.
        getProfiler().log(record);
    }

    /**
     * Writes, as two pmin messages, every logger whose name starts with wc together with its
     * handlers, then the strongly referenced loggers. Does nothing unless pminReady, so it is
     * silent while the profiler is OFF.
     */
    public void toProfiler() {
        final String CURRENT_METHOD_NAME = "toProfiler";

        try {
            // Get all "wc" loggers known to the log manager. This will help profile if the logger is still
            // around and to what handler was assigned to the logger
            if (pminReady()) {
                StringBuffer buffer = new StringBuffer("\n");
                Enumeration<String> enuml = loggerManager.getLoggerNames();
                while (enuml.hasMoreElements()) {
                    String logger = enuml.nextElement();
                    if (logger.startsWith("wc")) {
                        buffer.append("\t").append("logger(").append(logger).append("),");
                        for (Handler handler : loggerManager.getLogger(logger).getHandlers()) {
                            buffer.append("handler(").append(handler.toString()).append(")");
                            Formatter formatter = handler.getFormatter();
                            // Only formatters of type ClfLogFormatter, the firewall's, are
                            // printed.
                            if (formatter instanceof ClfLogFormatter) {
                                buffer.append(",formatter(" + formatter.toString() + ")");
                            }
                        }
                        buffer.append("\n");
                    }
                }
                pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "loggers->" + buffer.toString());
                // Emptied and reused for the second message.
                buffer.delete(0, buffer.length());

                if (loggers.isEmpty()) {
                    buffer.append("EMPTY");
                } else {
                    buffer.append("\n");
                    Iterator<Logger> it = loggers.iterator();
                    while (it.hasNext()) {
                        Logger logger = it.next();
                        buffer.append("\t").append("logger(").append(logger.getName()).append(")").append("\n");
                    } // while
                } // else

                pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "special strong reference loggers->" + buffer.toString());
            } // if
        } // try
        catch (Exception e) {
            // Only the exception text is logged here, not its stack trace.
            if (perrReady()) {
                perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e.toString());
            }
        }
    }

    /**
     * Lists every logger the LogManager knows, including the root logger with its empty name, one
     * line each with its handlers.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // raw list of all loggers from the log manager
        Enumeration<String> enuml = loggerManager.getLoggerNames();
        while (enuml.hasMoreElements()) {
            String logger = enuml.nextElement();
            buffer.append("logger(").append(logger).append(")");
            for (Handler handler : loggerManager.getLogger(logger).getHandlers()) {
                buffer.append(",handler(").append(handler.toString()).append(")");
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Formats the stack trace of the given exception, one frame per line.
     * 
     * @return the formatted stack trace
     */
    public static String getStackTrace(Exception e) {
        StringBuffer buffer = new StringBuffer();
        // Example: an IOException with two frames gives its toString, then a tab and
        // A(A.java:run@12), then a tab and B(B.java:main@Unknown) for a frame without a line
        // number, joined by newlines with none after the last frame.
        buffer.append(e.toString()).append("\n");
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            buffer.append("\t");
            buffer.append(stackArray[i].getClassName());
            buffer.append("(");
            // A null file name is appended as the text null.
            buffer.append(stackArray[i].getFileName());
            buffer.append(":");
            buffer.append(stackArray[i].getMethodName());
            buffer.append("@");
            // StackTraceElement reports a negative number when the line is unavailable, and -2 for
            // native methods; both print as Unknown.
            if (stackArray[i].getLineNumber() < 0) {
                buffer.append("Unknown");
            } else {
                buffer.append(stackArray[i].getLineNumber());
            }
            buffer.append(")");
            if (i < stackArray.length - 1) {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    } // getStackTrace

    /**
     * Same format for any Throwable; overload resolution picks the Exception version for Exception
     * arguments.
     */
    public static String getStackTrace(Throwable t) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(t.toString()).append("\n");
        StackTraceElement[] stackArray = t.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            buffer.append("\t");
            buffer.append(stackArray[i].getClassName());
            buffer.append("(");
            buffer.append(stackArray[i].getFileName());
            buffer.append(":");
            buffer.append(stackArray[i].getMethodName());
            buffer.append("@");
            if (stackArray[i].getLineNumber() < 0) {
                buffer.append("Unknown");
            } else {
                buffer.append(stackArray[i].getLineNumber());
            }
            buffer.append(")");
            if (i < stackArray.length - 1) {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    } // getStackTrace

    /**
     * Example: after three ready pmin calls and one ready perr call it returns
     * pmin(3),pmed(0),pdebug(0),psap(0),perr(1).
     */
    public StringBuffer getProfilingStatistics() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("pmin(");
        buffer.append(pminCount);
        buffer.append("),");
        buffer.append("pmed(");
        buffer.append(pmedCount);
        buffer.append("),");
        buffer.append("pdebug(");
        buffer.append(pdebugCount);
        buffer.append("),");
        buffer.append("psap(");
        buffer.append(psapCount);
        buffer.append("),");
        buffer.append("perr(");
        buffer.append(perrCount);
        buffer.append(")");
        return buffer;
    }

    /**
     * Writes one line per readiness check that passes; under minimum profiling (CONFIG) that is
     * pmin, perr and pdebug.
     */
    private void dumpReadyLevels() {
        final String CURRENT_METHOD_NAME = "dumpReadyLevels";

        if (pminReady()) {
            pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "pmin is ready");
        }
        if (perrReady()) {
            perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "perr is ready");
        }
        if (psapReady()) {
            psap(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "psap is ready");
        }
        if (pproxyReady()) {
            // The pproxy line goes through psap, so it is written only when psap is also ready; at
            // FINER both are.
            psap(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "pproxy is ready");
        }
        if (pdebugReady()) {
            pdebug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "pdebug is ready");
        }

    } // dumpReadyLevels

    /**
     * Builds a profiling message based on passed parameters
     * 
     * @param className
     *            name of the current class
     * @param methodName
     *            name of the current method
     * @param msg
     *            msg to be profiled, could contain colors if you would like
     * @return String
     */
    private String buildProfileString(String className, String methodName, String msg) {
        // Empty prefix and suffix around the standard layout.
        return buildProfileString("", "", className, methodName, msg);
    }

    /**
     * Builds a profiling message based on passed parameters
     * 
     * @param beginMsg
     *            beginning of message, could contain anything you would like
     * @param endMsg
     *            end of messages, could contain anything you would like
     * @param className
     *            name of the current class
     * @param methodName
     *            name of the current method
     * @param msg
     *            msg to be profiled, could contain colors if you would like
     * @return String
     */
    private String buildProfileString(String beginMsg, String endMsg, String className, String methodName, String msg) {
        // Example: thread main, class Foo, method bar, msg boom, with a red font tag as prefix and
        // its closing tag as suffix, gives the prefix, main@S->Foo::bar:boom, then the suffix,
        // where S is LogDateFormat.getSourceId().
        StringBuffer buffer = new StringBuffer();
        buffer.append(beginMsg);
        buffer.append(Thread.currentThread().getName());
        buffer.append("@");
        buffer.append(LogDateFormat.getSourceId());
        buffer.append("->");
        buffer.append(className);
        buffer.append("::");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(msg);
        buffer.append(endMsg);
        return buffer.toString();
    } // buildProfileString

    private void sendToErrorLog(String className, String methodName, String msg) {
        sendToErrorLog(buildProfileString(className, methodName, msg));
    } // sendToErrorLog

    /**
     * Plain standard error, used when neither the profiler nor the caterror file takes the
     * message.
     */
    private void sendToErrorLog(String msg) {
        System.err.println(msg);
    } // sendToErrorLog

    /**
     * Formats the message with thread, source id, class and method, then hands it to the private
     * caterror.
     */
    public void caterror(String className, String methodName, String msg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(buildProfileString(className, methodName, msg));
        caterror(buffer.toString());
    } // caterror

    /**
     * Every message first goes to loggingEvent.system; the caterror file is opened on the first
     * call and reused afterwards.
     */
    private void caterror(String msg) {
        try {
            loggingEvent.system(msg);
            if (caterrFileInfo == null) {
                // The name is caterror plus date and time stamps plus .html under the product log
                // path, so each JVM run gets its own file.
                caterrFileInfo = new FileHandle(utilProductPaths.createLogPath("caterror" + LogDateFormat.getDateStamp() + LogDateFormat.getTimeStamp() + ".html"));
                // The handle is already assigned, so a failed open is not retried; later messages
                // go to standard error whenever isWriterNull reports no writer.
                if (!logFileUtil.open(caterrFileInfo, true)) {
                    sendToErrorLog(CURRENT_CLASS_NAME, "setProfiling", LogFileUtil.getLastError());
                } else {
                    // The HTML header and opening pre tag are written once, when the file is first
                    // opened.
                    logFileUtil.write("<html><head><title>... caterror log ...</title></head><style>body{color:black;" + "background-color:white;}pre{font-size:10px;}</style><body><pre><b>caterror log</b>\n", caterrFileInfo);
                }
            }
            if (!caterrFileInfo.isWriterNull()) {
                logFileUtil.write(msg, caterrFileInfo);
            } else {
                if (!caterrFileInfo.isWriterNull()) {
                    logFileUtil.write(msg, caterrFileInfo);
                } else {
                    sendToErrorLog(msg);
                }
            }
        } catch (Exception e) {
            // Any failure goes to standard error rather than out of the method.
            sendToErrorLog("ERROR:" + e.toString());
        }
    }

    /**
     * Writes two caterror entries: a red one-line summary built from t.toString(), then the full
     * printStackTrace text, which includes any causes.
     */
    public void catStackTrace(String className, String methodName, Throwable t) {
        String fontRed = "<font color=\"red\">";
        String closeFont = "</font>";
        try {
            StringBuffer stackTrace = new StringBuffer();
            stackTrace.append(buildProfileString(fontRed, closeFont, className, methodName, t.toString()));
            caterror(stackTrace.toString());

            // send stack trace to the caterror log
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            caterror(sw.toString());

        } catch (Exception e) {
            sendToErrorLog(className, methodName, "ERROR:" + e.toString());
        }
    }

    /**
     * Adds the logger to the log manager and to the HashSet so that it does not go away.
     * 
     * @param logger
     */
    private void addLoggerStrongReference(Logger logger) {
        // The LogManager holds loggers weakly; the set keeps them reachable until
        // removeLoggerStrongReference. Repeating this for a registered logger is harmless:
        // addLogger returns false and the set ignores duplicates.
        loggerManager.addLogger(logger);
        loggers.add(logger);
    }

    /**
     * Removes the logger from the HashSet so that the GC can collect the logger.
     * 
     * @param logger
     */
    private void removeLoggerStrongReference(Logger logger) {
        // Once out of the set, the logger can be collected when nothing else references it, and
        // its name may then vanish from the LogManager.
        loggers.remove(logger);
        logger = null;
    }

    private final static String getProxyLogfileName() {
        return "proxy" + getCurrentLogfileDate() + ".txt";
    }

    private final static String getProxyLogfileName(String date) {
        return "proxy" + date + ".txt";
    }

    private final static String getFirewallLogfileName() {
        return "firewall" + getCurrentLogfileDate() + ".txt";
    }

    /**
     * Date D gives firewallD.txt, the name startFirewall opens.
     */
    private final static String getFirewallLogfileName(String date) {
        return "firewall" + date + ".txt";
    }
    
    private final static String getProtocolAnalyzerLogfileName() {
        return ("protocolanalyzer.txt");
    }    

    private final static String getInterfaceLogfileName() {
        return "interface" + getCurrentLogfileDate() + ".txt";
    }

    private final static String getInterfaceLogfileName(String date) {
        return "interface" + date + ".txt";
    }

    /**
     * Date text used in the daily file names, taken from LogDateFormat.
     */
    public final static String getCurrentLogfileDate() {
        return LogDateFormat.getCurrentDate();
    }

    public final static String getLogfileDate(long millis) {
        return LogDateFormat.formatDate(millis);
    }

    public void pdebug(Class className, String methodName, StringBuffer msg) {
        pdebug(className, methodName, msg.toString());
    }

    /**
     * Class overloads use the simple class name, so wc.utils.logging.logging becomes logging.
     */
    public void pdebug(Class className, String methodName, String msg) {
        pdebug(className.getSimpleName(), methodName, msg);
    }

    public void pdebug(String className, String methodName, StringBuffer msg) {
        pdebug(className, methodName, msg.toString());
    }

    /**
     * Logged at CONFIG and gated by pdebugReady, which also tests CONFIG; when not ready the text
     * goes to standard error, and the calls in this class test pdebugReady first so they skip the
     * message instead.
     */
    public void pdebug(String className, String methodName, String msg) {
        if (!pdebugReady()) {
            System.err.println("ERROR:pdebug is not ready! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            // Counted only when the message is written.
            pdebugCount++;
            getProfiler().log(Level.CONFIG, className + "::" + methodName + ":" + msg); // send profiling info!
        }
    }

    public void psap(Class className, String methodName, StringBuffer msg) {
        psap(className, methodName, msg.toString());
    }

    public void psap(Class className, String methodName, String msg) {
        psap(className.getSimpleName(), methodName, msg);
    }

    public void psap(String className, String methodName, StringBuffer msg) {
        psap(className, methodName, msg.toString());
    }

    /**
     * Gated by psapReady, which tests FINE (500), but logged at WARNING (900), so the record
     * passes the logger level whenever psap is ready.
     */
    public void psap(String className, String methodName, String msg) {
        if (!psapReady()) {
            System.err.println("ERROR:psap is not ready! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            psapCount++;
            getProfiler().log(Level.WARNING, className + "::" + methodName + ":" + msg); // send profiling info!
        }
    }

    /**
     * Profiles the stack trace and error to the profiling log
     * 
     * @param className
     *            name of the current class
     * @param methodName
     *            name of the current method
     * @param e
     *            exception
     */
    public void perrStackTrace(String className, String methodName, Exception e) {
        // The whole getStackTrace text becomes one perr message at SEVERE.
        perr(className, methodName, getStackTrace(e));
    }

    public void perrStackTrace(String className, String methodName, Throwable t) {
        perr(className, methodName, getStackTrace(t));
    }

    public void perr(Class className, String methodName, StringBuffer msg) {
        perr(className, methodName, msg.toString());
    }

    public void perr(Class className, String methodName, String msg) {
        perr(className.getSimpleName(), methodName, msg.toString());
    }

    public void perr(String className, String methodName, StringBuffer msg) {
        perr(className, methodName, msg.toString());
    }

    /**
     * Gated at CONFIG like pmin and logged at SEVERE, the highest level, so errors are written
     * under minimum, medium and proxy profiling.
     */
    public void perr(String className, String methodName, String msg) {
        if (!perrReady()) {
            System.err.println("ERROR:perr is not ready! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            perrCount++;
            getProfiler().log(Level.SEVERE, className + "::" + methodName + ":" + msg); // send profiling info!
        }
    }

    public void pmin(Class className, String methodName, StringBuffer msg) {
        pmin(className, methodName, msg.toString());
    }

    public void pmin(Class className, String methodName, String msg) {
        pmin(className.getSimpleName(), methodName, msg);
    }

    public void pmin(String className, String methodName, StringBuffer msg) {
        pmin(className, methodName, msg.toString());
    }

    /**
     * Logged at INFO (800) after a CONFIG (700) readiness check.
     */
    public void pmin(String className, String methodName, String msg) {
        if (!pminReady()) {
            System.err.println("ERROR:pmin is not ready! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            pminCount++;
            getProfiler().log(Level.INFO, className + "::" + methodName + ":" + msg); // send
                                                                                      // profiling
                                                                                      // info!
        }
    }

    public void pmed(Class className, String methodName, StringBuffer msg) {
        pmed(className, methodName, msg.toString());
    }

    public void pmed(Class className, String methodName, String msg) {
        pmed(className.getSimpleName(), methodName, msg);
    }

    public void pmed(String className, String methodName, StringBuffer msg) {
        pmed(className, methodName, msg.toString());
    }

    /**
     * Ready at FINE (500) or lower, that is medium and proxy profiling, and logged at FINE.
     */
    public void pmed(String className, String methodName, String msg) {
        if (!pmedReady()) {
            System.err.println("ERROR:pmed is not ready! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            pmedCount++;
            getProfiler().log(Level.FINE, className + "::" + methodName + ":" + msg); // send
                                                                                      // profiling
                                                                                      // info!
        }
    }

    /**
     * The port comes from ConnectionStats; the message becomes a FINER record that still has to
     * pass the handler's ProfilerLogFilter, and it is not counted in the statistics.
     */
    public void pproxy(String className, String methodName, String msg) {
        // The port comes from ConnectionStats, so readiness is decided per connection.
        if (!pproxyReady(ConnectionStats.getLocalPort())) {
            System.err.println("ERROR:pproxy is not ready for port(" + ConnectionStats.getLocalPort() + ")! msg(" + className + "::" + methodName + ":" + msg + ")");
        } else {
            // send profiling info with the connection's logging info in the LogRecord parameters.
            addProxyProfiler(ConnectionStats.getLoggingInfo(), className + "::" + methodName + ":" + msg);
        }
    }

    /**
     * Exposes the JVM-wide LogManager shared by every logger here.
     */
    public final LogManager loggerManagerGet() {
        return loggerManager;
    }

    /**
     * FINE, value 500: the medium level and the level tested by pmedReady and psapReady.
     */
    public static Level pmedLevelGet() {
        return Level.FINE;
    }

    /**
     * CONFIG, value 700: the minimum level and the level tested by pminReady, perrReady and
     * pdebugReady.
     */
    public static Level pminLevelGet() {
        return Level.CONFIG;
    }

    /**
     * FINER, value 400: the proxy profiler level and the level of proxy records.
     */
    public static Level pproxyLevelGet() {
        return Level.FINER;
    }

    /**
     * Read under the firewall lock, so it sees the value a start or stop on another thread has
     * set.
     */
    private Logger getFirewall() {
        synchronized (firewallLock) {
            return firewallLogger;
        }
    }

    private Logger getProtocolAnalyzer() {
        synchronized (protocolAnalyzerLock) {
            return protocolAnalyzerLogger;
        }
    }

    /**
     * Read without a lock; addProfiler and startProxyProfiler write the field.
     */
    private Logger getProfiler() {
        return profilerLogger;
    }

    /**
     * Returns the shared parent, not a session logger.
     */
    public Logger getRtmProtocol() {
        return rtmProtocolLogger;

    }

    /**
     * Returns null for a session never added, because LogManager.getLogger only finds registered
     * loggers.
     */
    public Logger getRtmProtocol(String fileDescription) {
        return loggerManager.getLogger(TYPE_RTM_PROTOCOL + "." + fileDescription);
    }
    
    /**
     * True while any session logger holds an RtmProtocolHandler, paused or not.
     */
    public boolean hasRtmProtocolActive() {
        return getAllRtmProtocol().size() > 0;
    }

    private Logger getEvent() {
        synchronized (eventLock) {
            return eventLogger;
        }
    }

    public List<String> proxyFilterList() {
        return proxyProfilerFilterList;
    }

    /**
     * Tests CONFIG, as pminReady and perrReady do, so all three switch together.
     */
    public boolean pdebugReady() {
        return getProfiler() == null ? false : getProfiler().isLoggable(pminLevelGet());
    }

    public boolean psapReady() {
        return getProfiler() == null ? false : getProfiler().isLoggable(pmedLevelGet());
    }

    public boolean pproxyReady() {
        return pproxyReady(ConnectionStats.getLocalPort());
    }

    /**
     * True when the profiler accepts FINER and the port matches. With proxyProfilingPort 8080,
     * port 8080 is ready and 9090 is not, and -1 on either side matches any port; under minimum or
     * medium profiling it is false for every port.
     */
    public boolean pproxyReady(int port) {
        return getProfiler() == null ? false : ((proxyProfilingPort == port) || (proxyProfilingPort == -1) || (port == -1)) && getProfiler().isLoggable(pproxyLevelGet());
    }

    public boolean perrReady() {
        return getProfiler() == null ? false : getProfiler().isLoggable(pminLevelGet());
    }

    public boolean pminReady() {
        return getProfiler() == null ? false : getProfiler().isLoggable(pminLevelGet());
    }

    public boolean pmedReady() {
        return getProfiler() == null ? false : getProfiler().isLoggable(pmedLevelGet());
    }

    /**
     * True from the moment startFirewall assigns the logger until stopFirewall clears it.
     */
    public boolean isFirewallLogging() {
        synchronized (firewallLock) {
            return firewallLogger != null;
        }
    }

    public boolean isInterfaceLogging() {
        synchronized (interfaceLock) {
            return interfaceLogger != null;
        }
    }

}
