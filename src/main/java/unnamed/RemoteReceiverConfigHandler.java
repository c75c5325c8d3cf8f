package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

public class RemoteReceiverConfigHandler implements SettingsSource {

    private static final String LOGGER_NAME = "cfsLogFileLoggingConfig";

    private static final String ERROR_MESSAGE = "An error occurred when applying configurations.";

    @Override
    public String getType() {
        return "remotereceive";
    }

    @Override
    public JSONObject toJson(final LoggerConfig object) throws JSONException {
        JSONObject returnMessage = new JSONObject();

        object.reset();
        if (!object.equals(buildSettings())) {
            switch (object.getType()) {
                case "remotereceive":
                    returnMessage = applyRemoteReceiverConfig(object);
                    break;
                default:
                    returnMessage.put("error", ERROR_MESSAGE);
                    returnMessage.put("debug", "Invalid logger type.");
                    break;
            }
        }

        if (!returnMessage.has("error")) {
            returnMessage.put("success", "success");
        }

        return returnMessage;
    }

    /**
     * Set or remove the remote receiver logger configuration details.
     *
     * @param object The logger configuration object.
     * @return A JSON object that contains an "error" field on failure, empty otherwise.
     */
    private JSONObject applyRemoteReceiverConfig(final LoggerConfig object) throws JSONException {
        final String localName = "setRemoteReceiverLoggerConfiguration";
        final JSONObject json = new JSONObject();

        final boolean enabled = object.isEnabled();
        final String logFile = object.getLogFile();

        if (!enabled) {
            object.setLogFile(CfsData.cfsConfig.getDefaultLogPath());
            object.setPort(0);
        } else {
            Path path = Paths.get(logFile);

            if (!Files.isDirectory(path)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(
                            LOGGER_NAME,
                            localName,
                            "ERROR: Directory (" + logFile + ") does not exist. No configuration changes have been made.");
                }
                json.put("error", "\"" + logFile + "\" is not a valid directory.");
                return json;
            }

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(
                        LOGGER_NAME,
                        localName,
                        "Start the proxy logging to (" + logFile + ")");
            }
        }

        if (applyRemoteChanges(object)) {
            // success
        } else {
            json.put("error", ERROR_MESSAGE);
            json.put("debug", "Unable to apply changes.");
        }

        return json;
    }

    private boolean applyRemoteChanges(final LoggerConfig splc) {
        final LoggerConfig current = buildSettings();
        if (!splc.equals(current)) {
            applySettings(splc);

            if (splc.isEnabled()) {
                final String logFile = splc.getLogFile();

                logging.getInstance().restartFirewall(logFile);
                logging.getInstance().restartProxyRemoteReceiverThread(
                        cfsCfgMaster.productInfo.getProductName() + " " + cfsCfgMaster.productInfo.getProductVersion(),
                        logFile);

                if (!current.getLogFile().equals(logFile)) {
                    replaceProxyEntry(logFile);
                }

                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).activate();
            } else {
                logging.getInstance().stopProxyRemoteReceiverThread();
                logging.getInstance().stopFirewall();

                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).deactivate();
            }

            return CfsData.cfsConfig.apply();
        }
        return true;
    }

    private void replaceProxyEntry(final String logFile) {
        cfsCfgMaster.xmgr.addOnly(
                "CyBlock Appliance",
                logFile,
                "proxy",
                0);
    }

}
