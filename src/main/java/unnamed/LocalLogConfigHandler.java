package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public class LocalLogConfigHandler implements SettingsSource {

    private static final String LOGGER_NAME = "cbsLogfileLoggingConfig";
    
    public static final String ERROR_MESSAGE = "An error occurred when applying configurations.";

    @Override
    public String getType() {
        return "local";
    }

    @Override
    public JSONObject toJson(final LoggerConfig object) throws JSONException {
        JSONObject returnMessage = new JSONObject();

        object.reset();
        if (!object.equals(buildSettings())) {
            switch (object.getType()) {
                case "local":
                    returnMessage = applyLocalConfiguration(object);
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
     * Set or unset the local logger configuration.
     *
     * @param config The local configuration.
     * @return JSON object containing an "error" field on failure, empty otherwise.
     */
    public JSONObject applyLocalConfiguration(final LoggerConfig config) throws JSONException {
        final String localName = "setLocalConfiguration";
        final JSONObject json = new JSONObject();
        final boolean enabled = config.isEnabled();
        final String logFile = config.getLogFile();

        if (!enabled) {
            config.setLogFile(CfsData.cfsConfig.getDefaultLogPath());
        } else {
            Path path = Paths.get(logFile);

            if (!Files.isDirectory(path)) {
                json.put("error", "\"" + logFile + "\" is not a valid directory.");

                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(
                            LOGGER_NAME,
                            localName,
                            "ERROR: Directory (" + logFile + ") does not exist. No configuration changes have been made.");
                }
                return json;
            }

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(
                        LOGGER_NAME,
                        localName,
                        "Start the proxy logging to (" + logFile + ")");
            }
        }

        if (!applyChanges(config)) {
            json.put("error", ERROR_MESSAGE);
            json.put("debug", "Unable to apply changes.");
        }

        return json;
    }

    private void replaceLogfileEntry(final String logFile) {
        String productName = cfsCfgMaster.productInfo.isSoftware() ? "CyBlock Software" : "CyBlock Appliance";
        
        if (array.getInstance().hasSecondaries()) {
            deleteOrphanLogfile();
            cfsCfgMaster.xmgr.add(productName, logFile, "proxy", 0);
        } else if (array.getInstance().isSecondary()) {
            final Optional<xmlLogfiles> orphan = findOrphanLogfile();
            if (orphan.isPresent()) {
                cfsCfgMaster.xmgr.deleteAll();

                xmlLogfiles file = orphan.get();
                file.typeOfProxySet(productName);
                file.pathSet(logFile);
                file.prefixSet("proxy");
                cfsCfgMaster.xmgr.add(file);
            } else {
                cfsCfgMaster.xmgr.addOnly(
                        productName,
                        logFile,
                        "proxy",
                        0);
            }
        } else {
            cfsCfgMaster.xmgr.addOnly(
                    productName,
                    logFile,
                    "proxy",
                    0);
        }
    }

    private boolean applyChanges(final LoggerConfig loggerConfig) {
        final LoggerConfig prev = buildSettings();
        if (!loggerConfig.equals(prev)) {
            applySettings(loggerConfig);

            if (loggerConfig.isEnabled()) {
                final String logFile = loggerConfig.getLogFile();

                if (!findOrphanLogfilePath().equals(logFile)) {
                    replaceLogfileEntry(logFile);
                }

                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).activate();
            } else {
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).deactivate();
            }
            return CfsData.cfsConfig.apply();
        }
        return true;
    }

    /**
     * Get the current local configuration.
     *
     * @return Optional object that contains the oprhaned local logfile configuration, or is empty if not found.
     */
    public Optional<xmlLogfiles> findOrphanLogfile() {
        return cfsCfgMaster.xmgr.getXmlLogfiles().stream()
                .filter(f -> (array.getInstance().arrayDataGet(f.pathGet()) == null))
                .findFirst();
    }

    /**
     * Delete the old locally configured logfile entry from the logfile data.
     */
    public void deleteOrphanLogfile() {
        final String localName = "deleteCurrentXmlLogFile";
        xmlLogfiles local = null;

        for (xmlLogfiles f : cfsCfgMaster.xmgr.getXmlLogfiles()) {
            if (array.getInstance().arrayDataGet(f.pathGet()) == null) {
                local = f;
                break;
            }
        }

        if (local == null) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(
                        LOGGER_NAME,
                        localName,
                        "ERROR:Could not find old local configuration to delete.");
            }
            return;
        }

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(
                    LOGGER_NAME,
                    localName,
                    "Found local configuration to delete w/ path (" + local.pathGet() + ")");
        }

        cfsCfgMaster.xmgr.delete(local.uidGet());
    }

    public String findOrphanLogfilePath() {
        Optional<xmlLogfiles> orphan = cfsCfgMaster.xmgr.getXmlLogfiles().stream()
                .filter(f -> (array.getInstance().arrayDataGet(f.pathGet()) == null))
                .findFirst();

        return orphan.isPresent() ? orphan.get().pathGet() : "";
    }

}
