/*
 * Maps the appliance settings interface onto a non-cloud install by sending each string key to the
 * store that holds it. Those stores are the live cfs configuration, the license info on
 * cfsCfgMaster, the AD manager, the blocked-search-terms manager, the customer data store, a JSON
 * key/value file, or plain files under the product paths. get and put dispatch on the key with a
 * switch. A key not named in a case is handled only when it starts with "KV"; otherwise get
 * returns null and put does nothing. Registration is the presence of the eula file, which
 * setEnabled writes or deletes.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.array.array;
import wc.utils.utilProductPaths;

public class CustomerDataNonCloudAdapter implements ApplianceSettings {
    private static final String logSource = "CustomerDataNonCloudAdapter";

    /**
     * isRegistered checks only whether this file exists; setEnabled(true) fills it with the
     * acceptance time in milliseconds.
     */
    private static final String eulaPath = utilProductPaths.createServerPath("eula.conf");
    /**
     * Read whole for REPORT_CUSTOM_HEADER, and deleted when that key is put with an empty value.
     */
    private static final String reportHeaderPath = utilProductPaths.createMyFilesPath("MyReportNote.html");
    /**
     * Static, so every instance of the adapter reads and writes the same key/value file.
     */
    private static final KeyValueFile kvStore = new KeyValueFile(utilProductPaths.createDbPath("kvpairs.json"));

    /**
     * Keys matched by the switches in get and put. Serial, port, licensed users and the license
     * flags have no case in put, so writes to them are silently dropped.
     */
    private static final String keySerial = "SN_KEYWORD";
    private static final String keyPort = "PORT_KEYWORD";
    private static final String keyCompanyName = "COMPANYNAME";
    private static final String keyLicensedUsers = "LICENSED_USERS";
    private static final String keyOffice365Enabled = "OFFICE365_ENABLED";
    private static final String keyFirewallEnabled = "FIREWALL_ENABLED";
    private static final String keyVpnEnabled = "VPN_ENABLED";
    private static final String keySafeSearch = "SAFESEARCHENABLED";
    private static final String keyStdBlockMsg = "block_message.path";
    private static final String keyCustomBlockMsg = "BLOCKWEBMESSAGE";
    /**
     * Read through the same case as FIREWALL_ENABLED, so both keys report the Palo Alto license
     * flag.
     */
    private static final String keyPaPort = "PALOALTO_ENABLED";
    private static final String keyBlockedSearch = "BLOCKTERMSENABLED";
    private static final String keyDisabledCategories = "DISABLED_CATEGORIES";
    private static final String keyInsideOutsideADEnabled = "INSIDE_OUTSIDE_GAI_MANAGE";
    private static final String keySyncGAI = "SYNC_METRIC_SERVER_GAI_MANAGE";
    private static final String keyIsDashboardEnabled = "IMPORTING_DASHBOARD";
    private static final String keyReportLowLimit = "REPORTING_LOW_LIMIT";
    private static final String keyReportSummaryLimit = "REPORTING_SUMMARY_LIMIT";
    private static final String keyIsReportingEnabled = "REPORTING";
    private static final String keyMercuryPort = "MERCURY_PORT_KEY";
    private static final String keyLicenseClass = "LICENSE_TYPE";
    private static final String keyMdefenderEnabled = "MDEFENDER_ENABLED";
    private static final String keyMaxIDs = "MAXIMUM_IDS";
    private static final String keyPairingKey = "PAIRING_PHRASE";
    private static final String keyPairingStatus = "PAIRING_STATUS";
    private static final String keyReportCustomHeader = "REPORT_CUSTOM_HEADER";
    // Keys with this prefix are kept in the key/value pair file
    private static final String keyNewIDs = "KV";

    @Override
    public String getStringSetting() { return CfsData.cfsConfig.blockMessageGet().toString(); }

    @Override
    public void setStringSetting(String blockMessage) {
        // Same file and steps as put for BLOCKWEBMESSAGE, except that apply() is not called here.
        String blkMsgPath = utilProductPaths.createMyFilesPath("MyBlockMessage.html");
        writeFile(blkMsgPath, blockMessage);
        CfsData.cfsConfig.filterBlockingMessageFileSetFromArray(blkMsgPath);
    }


    @Override
    public String get(String key) {
        // Stays null for an unknown key without the "KV" prefix and when the custom header file
        // cannot be read.
        String result = null;

        switch (key) {
            case keySerial: result = CfsData.cfsConfig.serialNumberGet(); break;
            case keyPort: result = Integer.toString(CfsData.cfsConfig.portGet()); break;
            case keyCompanyName: result = CfsData.cfsConfig.organizationNameGet(); break;
            case keyLicensedUsers: result = Long.toString(cfsCfgMaster.instance.licenseInfo().getNumberOfUsers()); break;
            // Falls through, so FIREWALL_ENABLED returns the Palo Alto license flag rather than a
            // firewall setting.
            case keyFirewallEnabled:
            case keyPaPort: result = String.valueOf(cfsCfgMaster.instance.licenseInfo().isPaloaltoEnabled()); break;
            case keySafeSearch: result = String.valueOf(CfsData.cfsConfig.safeSearchGet()); break;
            case keyStdBlockMsg: result = CfsData.cfsConfig.blockMessagePathGet(); break;
            case keyCustomBlockMsg: result = CfsData.cfsConfig.blockMessageGet().toString(); break;
            case keyBlockedSearch: result = String.valueOf(BlockedSearchTermsManager.getInstance().isEnabled()); break;
            // Both keys fall through to the customer data store, keyed by the constant's own text.
            case keyDisabledCategories:
            case keyMaxIDs: result = CfsData.customerDataStore.readValue(key); break;
            case keyInsideOutsideADEnabled: result = Boolean.toString(adManager.getInstance().onlyAddNewGet()); break;
            case keySyncGAI: result = Boolean.toString(adManager.getInstance().isMetricServerSync()); break;
            case keyIsReportingEnabled:
                // Any non-zero reporting value counts as enabled: 0 gives "false", 2 gives "true".
                final boolean isReportingEnabled = (CfsData.cfsConfig.reportingGet() != 0);
                result = isReportingEnabled ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
                break;
            // Both limits are fixed and not stored, so they always read as "2147483647".
            case keyReportSummaryLimit: result = String.valueOf(Integer.MAX_VALUE); break;
            case keyReportLowLimit: result = String.valueOf(Integer.MAX_VALUE); break;
            case keyIsDashboardEnabled: result = String.valueOf(CfsData.cfsConfig.importingDashboardGet()); break;
            // Taken from the system property when it is set, otherwise "16777".
            case keyMercuryPort: result = System.getProperty("wc.mercury.external.port", "16777"); break;
            case keyOffice365Enabled: result = (cfsCfgMaster.instance.licenseInfo().isOffice365Enabled()) ? "true" : "false"; break;
            case keyMdefenderEnabled: result = String.valueOf(cfsCfgMaster.instance.licenseInfo().isMdefenderEnabled()); break;
            case keyVpnEnabled: result = String.valueOf(cfsCfgMaster.instance.licenseInfo().isVpnEnabled()); break;
            // Only two answers exist: "Evaluation" when the license is an evaluation, and "Full"
            // otherwise.
            case keyLicenseClass: result = (cfsCfgMaster.instance.licenseInfo().isEvaluation()) ? "Evaluation" : "Full"; break;
            case keyPairingStatus:
            case keyPairingKey: result = kvStore.get(key); break;
            case keyReportCustomHeader:
                try {
                    // Decodes the whole file as UTF-8. If the file does not exist, the IOException
                    // is logged and null is returned.
                    result = new String(Files.readAllBytes(Paths.get(reportHeaderPath)), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    if (AppLogger.getInstance().isErrorEnabled())
                        AppLogger.getInstance().error(logSource, "getStringValue",
                                   String.format("ERROR: Unable to read custom report header file %s. %s",
                                                 reportHeaderPath, e));
                }
                break;
            default:
                // Prefix test is case-sensitive; for example "KVfoo" is read from the key/value
                // file while "kvfoo" gives null.
                if (key.startsWith(keyNewIDs)) {
                    result = kvStore.get(key);
                }
                break;
        }

        return result;
    }

    @Override
    public void put(String key, String value) {
        // Switching on a null key throws NullPointerException, so callers must pass a non-null
        // key.
        switch (key) {
            case keyBlockedSearch: // blocked search terms change
                // Boolean.valueOf is true only for "true" in any letter case; any other text,
                // including null, turns the feature off.
                BlockedSearchTermsManager.getInstance().setEnabled(Boolean.valueOf(value));
                // Persists right after the change, so the new state survives a restart.
                BlockedSearchTermsManager.getInstance().saveToDisk();
                break;

            case keyDisabledCategories:
            case keyMaxIDs:
                CfsData.customerDataStore.setValue(key, value);
                break;

            case keySafeSearch: // safesearch changed
                // The raw string is handed to the config and then applied before it is forwarded.
                CfsData.cfsConfig.sapGoogleSafeSet(value);
                CfsData.cfsConfig.apply();
                // Forwarded only when this array has secondaries, so stand-alone units skip the
                // request.
                if (array.getInstance().hasSecondaries())
                    // Pass the new safe search setting on to the secondary arrays
                    new SettingsRequest().setSafeSearch(array.getInstance().arraysCommGet());
                break;

            case keyCustomBlockMsg:
                // blocking msg file changed
                String blkMsgPath = utilProductPaths.createMyFilesPath("MyBlockMessage.html");
                // The stored file gains a trailing line separator.
                writeFile(blkMsgPath, value);
                // Tell the working layer that there has been a new message uploaded
                CfsData.cfsConfig.filterBlockingMessageFileSetFromArray(blkMsgPath);
                // Digest the new Message
                CfsData.cfsConfig.apply();
                break;

            case keyCompanyName:
                CfsData.cfsConfig.organizationNameSet(value);
                CfsData.cfsConfig.apply();
                break;

            case keyInsideOutsideADEnabled:
                // Parsed like the blocked-search flag above, then the whole AD configuration is
                // written back.
                adManager.getInstance().onlyAddNewSet(Boolean.valueOf(value));
                adManager.getInstance().putConfiguration();
                break;

            case keySyncGAI:
                // The raw string is passed on unparsed.
                adManager.getInstance().metricServerSyncSet(value);
                adManager.getInstance().putConfiguration();
                break;

            case keyReportCustomHeader:
                // value must be non-null here. An empty string removes the header file, and
                // deleteIfExists makes that a no-op when no file exists.
                if (value.isEmpty()) {
                    try {
                        Files.deleteIfExists(Paths.get(reportHeaderPath));
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled())
                            AppLogger.getInstance().error(logSource, "setStringValue",
                                       String.format("ERROR: Unable to delete custom header file %s. %s",
                                                     reportHeaderPath, e));
                    }
                } else
                    writeFile(reportHeaderPath, value);
                break;
            case keyPairingKey:
            case keyPairingStatus:
                kvStore.put(key, value);
                break;
            default:
                // Unknown keys without the "KV" prefix are ignored with no log entry.
                if (key.startsWith(keyNewIDs)) {
                    kvStore.put(key, value);
                }
                break;
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void putAll(Map<String, String> settings) {
        // Entries are applied one at a time in the map's iteration order. An exception stops the
        // loop with earlier entries already applied.
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Points the block message at the default file and saves the setting; always returns true.
     */
    @Override
    public boolean isDefaultSet() {
        // Same default file whose text describeSetting returns.
        String defaultBlockMsgPath = utilProductPaths.createDbPath("stdBlkMsg.htm");
        CfsData.cfsConfig.filterBlockingMessageFileSetFromArray(defaultBlockMsgPath);
        CfsData.cfsConfig.apply();
        return true;
    }

    @Override
    public String describeSetting() {
        // Returns the default block page text, or an empty string when the file is missing or
        // cannot be read.
        String default_blockPageMessage = "";

        String defFile = utilProductPaths.createDbPath("stdBlkMsg.htm");
        Path defPath = Paths.get(defFile);
        if (Files.exists(defPath)) {
            try {
                default_blockPageMessage = new String(Files.readAllBytes(defPath), StandardCharsets.UTF_8);
            } catch (IOException e) {
                default_blockPageMessage = "";
                if (AppLogger.getInstance().isErrorEnabled())
                    AppLogger.getInstance().error(logSource, "getDefaultBlockMessage",
                               String.format("ERROR: Unable to read default msg file %s. %s", defPath, e));
            }
        }

        return default_blockPageMessage;
    }

    private void writeFile(String filePath, String fileContents) {
        // The third argument ends the content with a line separator.
        FileOperations.createFileWithContent(filePath, fileContents, true);
    }

    @Override
    public boolean setEnabled(boolean isEnabled) {
        // Returns false only on IOException, after logging to both the audit log and the app log.
        // Files.delete throws when the eula file is already absent, so disabling twice returns
        // false.
        try {
            if (isEnabled)
                writeEulaTimestamp();
            else
                deleteEula();
            return true;
        } catch (IOException e) {
            AuditLog.getInstance().write("System", AuditLog.LogLevel2.ERROR,
                           String.format("ERROR: Unable to update license agreement file: \"%s\". %s", eulaPath, e));
            if (AppLogger.getInstance().isErrorEnabled())
                AppLogger.getInstance().error(logSource, "setEula",
                           String.format("ERROR: Unable to update license agreement file: \"%s\". %s", eulaPath, e));
        }
        return false;
    }

    private void writeEulaTimestamp() throws IOException {
        // Epoch milliseconds, for example "1700000000000".
        final String timeStampStr = Long.toString(System.currentTimeMillis());
        // With no open options, Files.write creates the file or truncates an existing one.
        Files.write(Paths.get(eulaPath), timeStampStr.getBytes(StandardCharsets.UTF_8));
    }

    private void deleteEula() throws IOException {
        Files.delete(Paths.get(eulaPath));
    }

    @Override
    public boolean isRegistered() {
        // The file's contents are never checked, so an empty eula file still counts as registered.
        return Files.exists(Paths.get(eulaPath));
    }
}
