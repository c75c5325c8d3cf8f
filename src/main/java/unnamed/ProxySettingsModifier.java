/*
 * Three standalone static maintenance steps that report progress on standard output and errors on
 * standard error instead of throwing. updateProxyBypass strips the local host name and local
 * addresses from each stored proxy bypass list, then saves the store. removePacFiles deletes a
 * proxy.pac file next to the settings file and a pac directory under the Jetty interface
 * directory. updateHybridLogConfig reads stored pairing JSON and, for each pairing record whose
 * host override matches a log file config alias, switches that alias to the record's host and
 * port. It writes the config once, and only if something changed.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.common.io.MoreFiles;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.cf.server.cfsXmlManager;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

/**
 * Updates proxy settings and related configuration.
 */
public class ProxySettingsModifier {

    private static final String logName = "ProxySettingsModifier";

    /**
     * Local addresses are first removed from the store's bypass IPs, and then each settings
     * entry's bypass URLs are filtered separately below.
     */
    public static void updateProxyBypass() {
        // Remove the local addresses from the bypass list
        SystemUtils.getAllLocalAddresses().forEach(address -> ProxySettingsStore.getInstance().removeBypassIp(address));

        ProxySettingsStore.getInstance().getSettingsMap().values().forEach(settings -> {
            // The entries are copied out before bypassUrlsReset, so the filter below still has
            // them to re-add after the reset empties the settings.
            List<String> bypassList = new ArrayList<>();
            bypassList.addAll(settings.bypassUrlsGet());
            settings.bypassUrlsReset();

            // When the host name is null, the first filter keeps every entry. Otherwise it matches
            // case-insensitively, so "MYHOST" is dropped when the host name is "myhost". The
            // address check uses an exact contains.
            bypassList.stream()
                    .filter(bypassAddr -> SystemUtils.getLocalHostName() == null || !bypassAddr.equalsIgnoreCase(SystemUtils.getLocalHostName()))
                    .filter(bypassAddr -> !SystemUtils.getAllLocalAddresses().contains(bypassAddr))
                    .forEach(bypassAddr -> settings.bypassUrlAdd(bypassAddr));
        });

        // A failed save is only reported, and the in-memory changes stay in place.
        if (!ProxySettingsStore.getInstance().saveToDisk()) {
            System.err.println("ERROR: Unable to save proxy settings changes to " + ProxySettingsStore.getSettingsPath());
        } else {
            System.out.println("Saved proxy settings file " + ProxySettingsStore.getSettingsPath());
        }
    }

    public static void removePacFiles() {
        // resolveSibling places proxy.pac in the same directory as the settings file.
        Path pacFile = Paths.get(ProxySettingsStore.getSettingsPath()).resolveSibling("proxy.pac");
        Path jettyPacDir = Paths.get(utilProductPaths.getJettyInterfaceDirectory(), "pac");

        System.out.println("Checking for file: " + pacFile);
        try {
            // deleteIfExists returns false when the file is absent, so the message is printed only
            // when a file was actually removed.
            if (Files.deleteIfExists(pacFile)) {
                System.out.println("Deleted old pac file " + pacFile);
            }
        } catch (IOException e) {
            System.err.println("ERROR: Unable to delete pac file " + pacFile + ". " + e);
        }

        System.out.println("Checking for directory: " + jettyPacDir);
        try {
            if (Files.exists(jettyPacDir)) {
                MoreFiles.deleteRecursively(jettyPacDir);
                System.out.println("Deleted old jetty pac directory" + jettyPacDir);
            }
        } catch (IOException e) {
            System.err.println("ERROR: Unable to delete jetty pac directory " + jettyPacDir + ". " + e);
        }
    }

    public static void updateHybridLogConfig() {
        System.out.println("Checking Hybrid logfile config");

        // With no stored pairing data, the method does nothing further and prints nothing more.
        String pairingData = new CustomerDataNonCloudAdapter().get("KV_PAIRING_JSON");

        if (pairingData != null) {
            JSONObject dataJson = new JSONObject(pairingData);
            // optJSONArray yields null when the key is missing or not an array. The loop is then
            // skipped and "up to date" is printed.
            JSONArray pairingJson = dataJson.optJSONArray("pairingdata");
            PairingJsonAdapter adapter = new PairingJsonAdapter();

            cfsXmlManager manager = new cfsXmlManager(null);
            // true if we need to write over the file because of a new change
            boolean writeXml = false;
            if (pairingJson != null) {
                for (int i = 0; i < pairingJson.length(); i++) {
                    PairingCode syncRecord = adapter.fromJson(pairingJson.getJSONObject(i));
                    System.out.println(String.format("Found pairing server %s on port %d", syncRecord.getHostOverride(), syncRecord.getPort()));
                    xmlLogfiles legacyConfig = manager.getConfigFromAlias(syncRecord.getHostOverride());
                    if (legacyConfig != null) {
                        System.out.println("Found legacy log file configuration: " + syncRecord.getHostOverride());
                        legacyConfig.aliasSet(syncRecord.getHostPort());
                        System.out.println("Changed alias to: " + syncRecord.getHostPort());
                        writeXml = true;
                    }
                }
            }

            // The file is written once after all records, and only if at least one alias was
            // changed.
            if (writeXml) {
                manager.write();
                System.out.println("Wrote log file configuration file: " + manager.storageFileGet());
            } else {
                System.out.println("Log file configuration up to date.");
            }
        }
    }
}
