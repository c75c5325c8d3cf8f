/*
 * Applies one filebeat change on the host by running systemctl through sudo, and records each
 * outcome in the audit log. The nested builder collects a flat map of string settings and flags.
 * The runnable copies that map and, in run, picks one action by key: a reset flag wins, then an
 * enable flag, and otherwise the remaining settings are written and the service is restarted.
 * Every systemctl call goes through updateFilebeatService, which returns the command's merged
 * output text. The enable, disable and reset paths first query is-enabled or is-active to decide
 * which enable, disable, stop and restart steps to run. A FilebeatException from any step ends the
 * action and is written to the audit log instead of propagating.
 */
package wc.utils.filebeat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLogger;
import unnamed.AuditLog;
import unnamed.PathUtil;

import wc.cf.server.cfsCfgMaster;

public class FilebeatUpdaterRunnable
    implements Runnable
{
    private static final String CURRENT_CLASS_NAME = FilebeatUpdaterRunnable.class.getSimpleName();
    /**
     * Flag keys, not filebeat settings: run routes on them, and by the time the map reaches the
     * configurator neither key is in it.
     */
    private static final String ENABLE_FILEBEAT_KEYWORD = "FILEBEAT_ENABLE";
    private static final String RESET_FILEBEAT_KEYWORD = "FILEBEAT_RESET";

    /**
     * This instance's own copy of the builder's entries; run may remove the enable flag from it,
     * so later audit entries list only the settings that remain.
     */
    private final Map<String, String> configs = new HashMap<>();

    /**
     * putAll copies the entries, so later calls on the same builder do not change an already built
     * runnable.
     */
    private FilebeatUpdaterRunnable(Map<String, String> configs)
    {
        this.configs.putAll(configs);
    }

    @Override
    public void run()
    {
        final String CURRENT_METHOD_NAME = "run";

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("Updating filebeat configuration...%s", configs));
        }

        // Non-VM installs stop here before any key is read, so a reset or enable request is
        // dropped with only a log line and no audit entry.
        if(!cfsCfgMaster.productInfo.isVirtualMachine())
        {
            if(AppLogger.getInstance().isInfoEnabled())
            {
                AppLogger.getInstance().warning(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("WARNING: Install not VM, do not configure filebeat."));
            }

            return;
        }

        try
        {
            // Reset takes priority: with both FILEBEAT_RESET and FILEBEAT_ENABLE present, only the
            // reset runs and the enable flag is left unread.
            if(configs.containsKey(RESET_FILEBEAT_KEYWORD))
            {
                resetFilebeat();
            }
            else if(configs.containsKey(ENABLE_FILEBEAT_KEYWORD))
            {
                // remove both reads the flag and drops it from the map, so enableFilebeat hands
                // only the elasticsearch settings to the configurator; Boolean.valueOf is true
                // only for "true" in any letter case, and any other text, e.g. "yes", takes the
                // disable path.
                if(Boolean.valueOf(configs.remove(ENABLE_FILEBEAT_KEYWORD)))
                {
                    enableFilebeat();
                }
                else
                {
                    disableFilebeat();
                }
            }
            else
            {
                // No flag present: the settings are written and the service restarted, whatever
                // its enabled state.
                configureFilebeat();
            }
        }
        catch (FilebeatException e)
        {
            // Steps that finished before the failure, such as a written configuration or a stopped
            // service, stay as they are.
            AuditLog.getInstance().addEntry("System", AuditLog.EventType.GENERAL,
                    String.format("ERROR: Unable to update filebeat configuration. %s", e));
        }
    }

    /**
     * The stop always runs, so a service that is already disabled but still running is stopped;
     * the disable is issued only when is-enabled reports the service as enabled.
     */
    private void disableFilebeat()
            throws FilebeatException
    {
        final String CURRENT_METHOD_NAME = "disableFilebeat";

        if(AppLogger.getInstance().isInfoEnabled())
        {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("Disabling filebeat"));
        }

        String stopOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "stop", "filebeat"));
        String disableOutput;
        if(isFilebeatEnabled())
        {
            disableOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "disable", "filebeat"));
        }
        else
        {
            disableOutput = "Service already disabled";
        }

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("Results from enable and start process:\nEnable Ouput: %s\nstartOutput: %s",
                            stopOutput, disableOutput));
        }

        AuditLog.getInstance().addEntry("System", AuditLog.EventType.GENERAL,
                "Disabled filebeat.");
    }

    /**
     * Settings are written before the service is touched so the restart below loads them; boot
     * start is enabled only when not yet enabled, and the restart always runs, which also starts a
     * stopped service.
     */
    private void enableFilebeat()
        throws FilebeatException
    {
        // An empty map skips the configurator and leaves the current configuration untouched.
        if(configs.isEmpty() == false)
        {
            FilebeatConfigurator configurator = new FilebeatConfigurator();
            configurator.updateConfiguration(configs);
        }

        String enableOutput;
        if(isFilebeatEnabled() == false)
        {
            enableOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "enable", "filebeat"));
        }
        else
        {
            enableOutput = "Service already enabled.";
        }

        String startOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "restart", "filebeat"));

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "enableFilebeat",
                    String.format("Results from enable and start process:\nEnable Ouput: %s\nstartOutput: %s",
                                    enableOutput, startOutput));
        }

        AuditLog.getInstance().addEntry("System", AuditLog.EventType.GENERAL,
                String.format("Enabled filebeat w/ following configs: %s", configs));
    }

    /**
     * Even with an empty map the service is still restarted, and a restart starts it if it was
     * stopped.
     */
    private void configureFilebeat()
        throws FilebeatException
    {
        if(configs.isEmpty() == false)
        {
            FilebeatConfigurator configurator = new FilebeatConfigurator();
            configurator.updateConfiguration(configs);
        }

        String restartOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "restart", "filebeat"));

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "configureFilebeat",
                    String.format("Results from enable and start process:\nRestartOutput: %s", restartOutput));
        }

        AuditLog.getInstance().addEntry("System", AuditLog.EventType.GENERAL,
                String.format("Updated filebeat w/ following configs: %s", configs));
    }

    /**
     * Deletes the filebeat registry while filebeat is not running; the stop and later restart
     * happen only when is-active reported the service running, so a stopped service stays stopped.
     */
    private void resetFilebeat()
            throws FilebeatException
    {
        final String CURRENT_METHOD_NAME = "resetFilebeat";

        // Captured once, so the restart below mirrors the state found before the stop rather than
        // the state after it.
        boolean restart = isFilebeatActive();

        if(restart)
        {
            String stopOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "stop", "filebeat"));

            if (AppLogger.getInstance().isDebugEnabled())
            {
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("Results from stopping process: %s", stopOutput));
            }
        }
        Path registryPath = Paths.get("/var/lib/filebeat/registry");

        if(Files.exists(registryPath))
        {
            try
            {
                // A failed delete is only logged: the service is still restarted and the audit
                // entry still reports a reset.
                PathUtil.delete(registryPath);
            }
            catch (IOException e)
            {
                if (AppLogger.getInstance().isErrorEnabled())
                {
                    AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                            String.format("ERROR: Removing filebeat registry %s. %s", registryPath, e));
                    AppLogger.getInstance().logException(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
                }
            }
        }

        if(restart)
        {
            String restartOutput = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "restart", "filebeat"));

            if (AppLogger.getInstance().isDebugEnabled())
            {
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("Results from restarting process: %s", restartOutput));
            }
        }

        AuditLog.getInstance().addEntry("System", AuditLog.EventType.GENERAL,
                String.format("Reset filebeat registry %s. Restarted service? %s",
                        registryPath, restart));
    }

    /**
     * Judges by text, not exit status: "enabled\n" gives true and "disabled\n" false, since
     * "disabled" does not contain "enabled"; any error text without that word counts as not
     * enabled.
     */
    public boolean isFilebeatEnabled()
            throws FilebeatException
    {
        String output = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "is-enabled", "filebeat"));

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "isFilebeatEnabled",
                    String.format("Results from is-enabled check: %s", output));
        }

        return (output != null)
                && (output.toLowerCase().contains("enabled"));
    }

    /**
     * True unless the text contains "inactive": "active\n" gives true, "inactive\n" false, and any
     * other answer, such as "failed\n", counts as active.
     */
    public boolean isFilebeatActive()
        throws FilebeatException
    {
        String output = updateFilebeatService(new ProcessBuilder("sudo", "/bin/systemctl", "is-active", "filebeat"));

        if(AppLogger.getInstance().isDebugEnabled())
        {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "isFilebeatActive",
                    String.format("Results from is-active check: %s", output));
        }

        return (output != null)
                && (output.toLowerCase().contains("inactive") == false);
    }

    /**
     * Reads the command's output until the stream closes, appending "\n" after each line, so the
     * call returns only once the command closes its output. The exit status is never read, so
     * callers judge success only by the returned text. An IOException from starting or reading is
     * logged and wrapped in FilebeatException.
     */
    private String updateFilebeatService(ProcessBuilder builder)
            throws FilebeatException
    {
        StringBuilder output = new StringBuilder();
        try
        {
            // Merging puts error messages into the returned text as well and leaves a single
            // stream to drain.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            // Collect logging output from current process
            try(BufferedReader br =
                        new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                String line;
                String endOfLineSeparartor = "\n";
                while((line = br.readLine()) != null)
                {
                    output.append(line).append(endOfLineSeparartor);
                }
            }
            catch (IOException e)
            {
                throw e;
            }
        }
        catch (IOException e)
        {
            if (AppLogger.getInstance().isErrorEnabled())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "updateFilebeatService",
                        String.format("ERROR: Updating filebeat service. %s", e));
                AppLogger.getInstance().logException(CURRENT_CLASS_NAME, "updateFilebeatService", e);
            }

            throw new FilebeatException(e);
        }

        return output.toString();
    }

    public static FilebeatUpdaterRunnableBuilder newBuilder()
    {
        return new FilebeatUpdaterRunnableBuilder();
    }

    /**
     * Setters return the builder for chaining, and build copies the current map, so one builder
     * can produce several runnables.
     */
    public static class FilebeatUpdaterRunnableBuilder
    {
        private final Map<String, String> configs = new HashMap<>();

        private FilebeatUpdaterRunnableBuilder()
        {
            // Hidden! Interact through the 'newBuilder' method!
        }

        /**
         * Stored as "true" or "false", which run reads back with Boolean.valueOf.
         */
        public FilebeatUpdaterRunnableBuilder setEnableState(boolean enable)
        {
            configs.put(FilebeatUpdaterRunnable.ENABLE_FILEBEAT_KEYWORD, Boolean.toString(enable));
            return this;
        }

        /**
         * Only the key's presence matters to run; the stored value is never read.
         */
        public FilebeatUpdaterRunnableBuilder setResetFilebeat()
        {
            configs.put(FilebeatUpdaterRunnable.RESET_FILEBEAT_KEYWORD, "true");
            return this;
        }

        /**
         * Null or empty input is ignored and leaves the key absent; otherwise the value is stored
         * under the setting name handed to the configurator.
         */
        public FilebeatUpdaterRunnableBuilder setMetricServer(String metricServer)
        {
            if(metricServer != null && metricServer.isEmpty() == false)
            {
                configs.put("elasticsearch.hosts", metricServer);
            }

            return this;
        }

        /**
         * Same rule as setMetricServer: null or empty leaves the indices key absent from the map.
         */
        public FilebeatUpdaterRunnableBuilder setIndex(String index)
        {
            if(index != null && index.isEmpty() == false)
            {
                configs.put("elasticsearch.indices", index);
            }

            return this;
        }

        public FilebeatUpdaterRunnable build()
        {
            return new FilebeatUpdaterRunnable(configs);
        }
    }
}
