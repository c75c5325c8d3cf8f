/*
 * Applies a submitted logger configuration and reports the outcome as a JSON object holding either
 * "success" or "error", the latter with a "debug" detail where one is set. toJson normalizes the
 * input with reset() and compares it with the current settings from buildSettings(). Only when
 * they differ does it dispatch by type to the local handler or to applyChanges. applyChanges
 * validates the remote host, then applyIfChanged writes the settings, restarts dependent services,
 * toggles the message notifier, saves the configuration and resets the sniffer using the profile
 * string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

public class LoggerConfigurator extends LocalLogConfigHandler {

    private static final String LOGGER_SOURCE = "cbapLoggerSource";

    @Override
    public String getType() {
        String type = "remote";

        if (cfsCfgMaster.productInfo.isLocalLogging()) {
            type = "local";
        }
        return type;
    }

    @Override
    public JSONObject toJson(LoggerConfig loggerConfig) throws JSONException {
        JSONObject jsonOutput = new JSONObject();

        // reset() must run first so that fields unused by the type do not make an unchanged
        // configuration look different; an unrecognized type is reset to "" and so lands in the
        // default branch.
        loggerConfig.reset();
        if (!loggerConfig.equals(buildSettings())) {
            switch (loggerConfig.getType()) {
                case "local":
                    jsonOutput = applyLocalConfiguration(loggerConfig);
                    break;

                case "remote":
                    jsonOutput = applyChanges(loggerConfig);
                    break;

                default:
                    jsonOutput.put("error", "An error occurred when applying configurations.");
                    jsonOutput.put("debug", "Invalid logger type.");
                    break;
            }
        }

        // An unchanged configuration, and any handler result without "error", is reported as
        // success.
        if (!jsonOutput.has("error")) {
            jsonOutput.put("success", "success");
        }

        return jsonOutput;
    }

    public JSONObject applyChanges(LoggerConfig loggerConfig) throws JSONException {
        final String methodName = "setLoggerConfiguration";

        JSONObject jsonOutput = new JSONObject();

        // When both flags are off, host and port come from CfsData. setFilter also
        // recomputes the digest from that host.
        if (!loggerConfig.isEnabled() && !loggerConfig.isRemoteEnabled()) {
            loggerConfig.setFilter(CfsData.cfsConfig.getLoggerHost());
            loggerConfig.setPort(CfsData.cfsConfig.getLoggerDaemonPort());
        } else {
            // With either flag set, the filter must resolve to an IP address; otherwise an error
            // is returned before anything is written.
            if (null == SystemUtils.getIpAddress(loggerConfig.getFilter())) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOGGER_SOURCE, methodName, "ERROR:Invalid remote address(" + loggerConfig.getFilter() + ") No configuration changes have been made.");
                }
                jsonOutput.put("error", "\"" + loggerConfig.getFilter() + "\" is not a valid remote logging host.");
                return jsonOutput;
            }
        }

        // A failure here still reaches the debug log below, which prints the values now stored in
        // CfsData.
        if (!applyIfChanged(loggerConfig)) {
            jsonOutput.put("error", "An error occurred when applying configurations.");
            jsonOutput.put("debug", "Unable to apply changes.");
        }

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(LOGGER_SOURCE, methodName, "loggerHost(" + CfsData.cfsConfig.getLoggerHost()
                    + "),loggerDaemonPort(" + CfsData.cfsConfig.getLoggerDaemonPort()
                    + "),loggerWeb(" + CfsData.cfsConfig.getLoggerWeb()
                    + "),loggerFirewall(" + CfsData.cfsConfig.getLoggerFirewall()
                    + ")");
        }

        return jsonOutput;
    }

    public boolean applyIfChanged(LoggerConfig loggerConfig) {

        // Repeats the comparison made in toJson for direct callers of this public method; because
        // equals ignores port and mode, a change to only those is treated as no change and returns
        // true.
        if (!loggerConfig.equals(buildSettings())) {
            applySettings(loggerConfig);
            deleteOrphanLogfile();
            reinitServices();

            if (!loggerConfig.isEnabled() && !loggerConfig.isRemoteEnabled()) {
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).disable();
            } else {
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).enable();
            }

            // Both the save and the sniffer reset run before their results are combined, so a
            // failed save does not skip the sniffer reset.
            boolean adminSettingsSaved = CfsData.cfsConfig.save();
            boolean sniffSuccess = resetSniffer(loggerConfig.getProfile());
            return (adminSettingsSaved && sniffSuccess);
        }

        return true;
    }

    private boolean resetSniffer(String filterString) {
        final String methodName = "resetSniffer";
        boolean success = false;

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(LOGGER_SOURCE, methodName, "Resetting the sniffer.");
        }

        try {
            // The profile string becomes the sniffer filter; any exception from setting or saving
            // it is logged and reported as false.
            NetworkManager.getInstance().getNetwork().snifferGet().filterSet(filterString);
            NetworkManager.getInstance().saveConfiguration();
            success = true;
        } catch (Exception ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOGGER_SOURCE, methodName, ex);
            }
        }

        return success;
    }

    private void reinitServices() {
        ProxyRule cloudRule = null;
        // Only the first rule whose proxy is a HybridCloudIpSpec is removed; the pairing service
        // is then flushed and reloaded whether or not a rule was found.
        for (ProxyRule rule : ServiceLocator.getProxyTargetRegistry(DeviceAddress.fourSerial).getAllTargets()) {
            if (rule.getProxy() instanceof HybridCloudIpSpec) {
                cloudRule = rule;
                break;
            }
        }

        if (null != cloudRule) {
            ServiceLocator.getProxyTargetRegistry(DeviceAddress.fourSerial).removeTarget(cloudRule);
        }

        ServiceLocator.getPairingService(DeviceAddress.fourSerial).flush();
        ServiceLocator.getPairingService(DeviceAddress.fourSerial).reload();
    }
}
