package unnamed;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Routes kernel debug messages into the iptables log through rsyslog, rotates that log, tails it,
 * and serves parsed redirect records from a 50-entry buffer and a short-lived cache.
 */
public class HttpsRedirectSystem {

    private static final String logTag = "HttpsRedirectSystem";

    private static final String iptablesLogPath = "/var/log/iptables";
    private static final String rsyslogConfPath = "/etc/rsyslog.conf";
    private static final String rsyslogIptablesConfPath = "/etc/rsyslog.d/iptables.conf";
    /**
     * The legacy check matches lines that start with this exact text. Changing its spacing makes
     * an existing rule go unrecognised, so a second copy is appended.
     */
    private static final String kernDebugRule = String.format("kern.debug\t\t%s", iptablesLogPath);
    /**
     * Default for the drop-in path, overridable through the "syslogrestart" system command. The
     * legacy path uses the argument list below instead.
     */
    private static final String restartRsyslogCommand = "systemctl restart rsyslog";
    private static final List<String> restartRsyslogArgs = Arrays.asList("service", "rsyslog", "restart");
    private static final String logrotateConfPath = "/etc/logrotate.d/iptables";

    // Globals for managing this class.
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Non-null only while a tailer runs. Read and written only under lock.
     */
    private FileTailer tailer = null;

    private final LogRecordBuffer recordBuffer = new LogRecordBuffer();
    private final RedirectLogGuavaCache recordCache = new RedirectLogGuavaCache();

    /**
     * Returns false if syslog setup throws, the log file is missing, or a tailer is already
     * running. The lock covers the whole sequence, so a concurrent start or stop cannot
     * interleave.
     */
    public boolean start() {
        final String METHOD = "startup";

        // Set base OK state.
        boolean isOK = true;

        // Lock to prevent successive or competing access.
        lock.lock();

        try {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, "Starting up HTTPS Redirect System");
            }

            // Configure the os syslog system for the iptables log file.
            if (Files.exists(Paths.get(rsyslogIptablesConfPath).getParent())) {
                configureSyslog();

            } else {
                configureSyslogLegacy();
            }

            // Configure the os log rotation system for the iptables log file.
            configureLogRotate();

            // Start tailing current iptables log.
            if (tailer == null && startTailer()) {
                // update the iptables rules
                NetworkManager.getInstance()
                    .refreshIptables();

                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(logTag, "start", String.format("Starting HTTPS Redirect System...DONE"));
                }

            } else {
                // Also reached when a tailer is already running; the running tailer is left as is
                // and start reports false.
                isOK = false;
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(logTag, "start", String.format("ERROR: Starting HTTPS Redirect System"));
                }
            }

        } catch (final IOException | URISyntaxException e) {
            // Write the error to the log.
            isOK = false;
            if (AppLogger.getInstance().isErrorEnabled()) {
                // The format has no placeholder, so the exception text is not in this message. The
                // exception call below logs it.
                AppLogger.getInstance().error(logTag, METHOD, String.format("ERROR: Unable to start HTTPS redirect. ", e));
                AppLogger.getInstance().exception(logTag, METHOD, e);
            }

        } finally {
            lock.unlock();
        }

        return isOK;
    }

    /**
     * This is separate from stop, which leaves the notifier pool running so start can be called
     * again. Once this runs, a record reaching the cache is rejected at submit.
     */
    public void shutdownCache() {
        recordCache.shutdown();
    }

    /**
     * The iptables rules are refreshed before the tailer stops. Always returns true.
     */
    public boolean stop() {
        final String METHOD = "shutdown";

        lock.lock();
        try {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, "Disabling HTTPS Redirect System");
            }

            // update the iptables rules
            NetworkManager.getInstance()
                .refreshIptables();

            // Stop the iptables log tailer.
            if (tailer != null) {
                stopTailer();
            }

        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Initializes and starts the iptables log file tailer.
     *
     * @return True if everything started OK, otherwise False in case of errors.
     */
    private boolean startTailer() {
        boolean isOK = true;

        // Is the iptables log present?
        if (Files.exists(Paths.get(iptablesLogPath))) {
            // Instantiate the tailer.
            final TailLogObserver observer = new TailLogObserver();
            // Listeners are held in a set, so the cache and the buffer receive records in no fixed
            // order.
            observer.addListener(recordCache);
            observer.addListener(recordBuffer);
            tailer = new FileTailer(Paths.get(iptablesLogPath), observer);

            // Start the tailer.
            tailer.start();

        } else {
            // The tailer stays null here, so a later start can try again once the log exists.
            isOK = false;
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(logTag, "startTailer", String.format("Could not start tailing Https redirect log file because the file (%s) does not exist!", iptablesLogPath));
            }
        }

        return isOK;
    }

    private void stopTailer() {
        if (tailer != null) {
            tailer.stop();
            // Cleared so a later start creates a fresh tailer.
            tailer = null;
        }
    }
    /**
     * Configures the operating system syslog daemon to send debugging messages to a
     * specific file which will be tailed by the running child redirect thread.
     *
     * @throws IOException
     */
    private void configureSyslog() throws IOException {
        final String METHOD = "configureSyslog";

        // Already configured?
        if (Files.exists(Paths.get(rsyslogIptablesConfPath))) {
            // The file's presence alone counts as configured; its contents are not checked.
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Syslog %s already configured", rsyslogIptablesConfPath));
            }

        } else {
            // Configure the system log.
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Configuring syslog for iptables logging"));
            }

            // Order matters: write the rule, restart rsyslog so it reads the rule, then touch the
            // log so startTailer finds it before any kernel message arrives.
            Files.write(Paths.get(rsyslogIptablesConfPath), kernDebugRule.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Restart the syslog daemon.
            new CommandRunner().executeWithLog(SystemCommands.getInstance().getOrDefault("syslogrestart", restartRsyslogCommand));

            // Creates iptables log.
            new CommandRunner().executeWithLog(String.format("touch %s", iptablesLogPath));

            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Syslog configured"));
            }
        }
    }

    /**
     * Checks the legacy rsyslog.conf file for iptables debugging configuration.
     *
     * @return True if log drop for iptables already exists, otherwise False.
     */
    private boolean isSyslogConfigured() throws IOException {
        // Reads the whole file. An indented copy of the rule does not match the prefix test.
        for (final String line : Files.readAllLines(Paths.get(rsyslogConfPath), StandardCharsets.UTF_8)) {
            if (line.startsWith(kernDebugRule)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Configures the operating system syslog daemon to send debugging messages to a
     * specific file which will be tailed by the running child redirect thread. This
     * manual configuration is only done when the Linux system doesn't already have
     * the "rsyslog.d" directory.
     *
     * @throws IOException
     */
    private void configureSyslogLegacy() throws IOException {
        final String METHOD = "configureSyslogLegacy";

        // Does the main rsyslog main config file exist?
        if (!Files.exists(Paths.get(rsyslogConfPath))) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(logTag, "configureSyslogLegacy", String.format("ERROR: Legacy syslog config %s not found.", rsyslogConfPath));
            }
            // Throwing makes start return false before log rotation is set up or the tailer
            // starts.
            throw new IOException(String.format("ERROR: Legacy syslog config %s not found.", rsyslogConfPath));
        }

        // Already configured?
        if (isSyslogConfigured()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, "configureSyslogLegacy", String.format("Legacy syslog %s already configured", rsyslogIptablesConfPath));
            }

        } else {
            // Configure the legacy syslog.
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Configuring legacy syslog for iptables logging"));
            }
            // The leading newline keeps the rule off a last line that lacks a line break.
            final String configLine = String.format("\n%s\n", kernDebugRule);

            // Appending only; the file was checked to exist above.
            Files.write(Paths.get(rsyslogConfPath), configLine.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);

            // Restart the syslog daemon.
            new CommandRunner().executeWithTimeout(restartRsyslogArgs, 10, TimeUnit.SECONDS);

            // Creates iptables log.
            new CommandRunner().executeWithTimeout(Arrays.asList("touch", iptablesLogPath), 10, TimeUnit.SECONDS);

            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Legacy syslog configured"));
            }
        }
    }

    /**
     * Skipped if the file exists. The template is a format string that receives the log path, then
     * the size "15k". The file is chmod 644 after writing.
     */
    private void configureLogRotate() throws IOException, URISyntaxException {
        final String METHOD = "configureLogRotate";

        // Already configured?
        if (Files.exists(Paths.get(logrotateConfPath))) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("LogRotate %s already configured", logrotateConfPath));
            }

        } else {
            // Get the template.
            final String config_template = Resources.toString(Resources.getResource("wc/cyblock/appliance/iptables.logrotate"), StandardCharsets.UTF_8);
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Configuring log rotation for iptables logging: %s", config_template));
            }

            // Format the log rotation
            Files.write(Paths.get(logrotateConfPath),
                    String.format(config_template, iptablesLogPath, "15k").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // Make the log rotation config readable.
            new CommandRunner().executeWithTimeout(Arrays.asList("chmod", "644", logrotateConfPath), 10, TimeUnit.SECONDS);

            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(logTag, METHOD, String.format("Iptables log rotation configured"));
            }
        }
    }

    /**
     * May block for about 2 seconds on a miss. A found record is removed from the cache, so a
     * repeat lookup misses.
     */
    public Optional<RedirectRecord> findRecord(final String srcAddress, final int srcPort) {
        return recordCache.getCachedRecord(srcAddress, srcPort);
    }

    /**
     * At most 50 records, as a read-only view.
     */
    public List<RedirectRecord> getRecords() {
        return recordBuffer.getRecords();
    }

    public List<CacheLookupResult> findRecords(final String prefix) {
        return recordCache.findHits(prefix);
    }

    /**
     * Returns the number of cache entries removed.
     */
    public int removeRecords(final String prefix) {
        return recordCache.removeByPrefix(prefix);
    }
}
