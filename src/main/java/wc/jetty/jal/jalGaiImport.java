/*
 * Answers configuration queries and carries out directory-import actions for the web layer, all
 * through static helpers except the textfile-defaults call. Import and schedule state comes from
 * array, product-info and adManager singletons. Appliance imports are registered and saved through
 * ImportTextfileManager, and then a job is queued to run them. getImportFile produces an export
 * only when the caller's address matches the configured remote logger on an appliance.
 */
package wc.jetty.jal;

import unnamed.CfsData;
import unnamed.GaiDirectory;
import unnamed.ImportTextfileManager;
import unnamed.ScheduleTime;
import unnamed.utilSystem;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.ad.jobQueueDataAd;
import wc.utils.array.array;
import wc.utils.gai.gaiImportApplianceData;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

/**
 * Jetty AJAX Layer (JAL)<BR>
 * Javascript AJAX/JSON Support Layer.<BR>
 */
public class jalGaiImport {

    private final static String      CURRENT_CLASS_NAME    = "jalGaiImport";
    private static String COMMON           = "|, \t";
    private final static String      WIZARD                = "adWizard";

    /**
     * Constructor
     */
    public jalGaiImport() {
    }

    public jalGaiImport(String instance) {
    }


    /**
     * Request configuration data
     * 
     * @param name: String specifying the key requested
     * @return the requested value, or null for an unknown key
     */
    public static Object cfgGet(String name) {
        Object value = null;

        // Each key is compared exactly and case-sensitively, so a key that matches no branch
        // returns null.
        if (name.equals("importCanConfigureAd")) {
            value = array.getInstance().isPrimary();
        } else if (name.equals("importCanConfigureTextfile")) {
            // Textfile import can be configured only on the primary and only when no appliance is
            // both available and enabled, so it excludes the appliance option on the next branch.
            value = array.getInstance().isPrimary() && !(cfsCfgMaster.productInfo.isApplianceAvailable() && cfsCfgMaster.productInfo.applianceGet().isEnabled());
        } else if (name.equals("importCanConfigureAppliance")) {
            value = cfsCfgMaster.productInfo.isApplianceAvailable() && cfsCfgMaster.productInfo.applianceGet().isEnabled();
        } else if (name.equals("automaticupdate")) {
            // A stored schedule of -1 means automatic update is off; any other value counts as on,
            // including -2, which the next branch reports as hourly.
            value = adManager.getInstance().schedTimeGet() != -1;
        } else if (name.equals("automatichourlyupdate")) {
            value = adManager.getInstance().schedTimeGet() == -2;
        } else if (name.equals("automaticupdatehour")) {
            ScheduleTime schedTime = new ScheduleTime();
            // A fresh ScheduleTime decodes the stored schedule value on each call, so hour and
            // am/pm always reflect the current setting.
            schedTime.setFromValue(adManager.getInstance().schedTimeGet());
            value = schedTime.hour;
        } else if (name.equals("automaticupdateampm")) {
            ScheduleTime schedTime = new ScheduleTime();
            schedTime.setFromValue(adManager.getInstance().schedTimeGet());
            value = schedTime.ampm;
        } else if (name.equals("automaticupdateconfirmationemail")) {
            value = adManager.getInstance().emailConfirmationGet();
        }

        return value;
    }

    public static String getImportFile(String cyfinIp, char delimiter) {
        // The remote logger setting is resolved to an IP so it can be compared with the caller's
        // address below.
        String loggerRemoteIp = utilSystem.getIpAddress(CfsData.cfsConfig.loggerRemoteGet());

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, "getImportFile",
                "CyBlock Appliance?(" + cfsCfgMaster.productInfo.isCyBlockAppliance() + "). " + "Logger Remote: (" + CfsData.cfsConfig.loggerRemoteGet() + ") " + "Logger Remote IP: (" + loggerRemoteIp + "). "
                    + "Cyfin IP: (" + cyfinIp + ")");
        }

        String importFile = null;

        // All three conditions must hold: an appliance, a logger address that resolved, and a
        // case-insensitive match with cyfinIp. Otherwise null is returned.
        if (cfsCfgMaster.productInfo.isCyBlockAppliance() && null != loggerRemoteIp && loggerRemoteIp.equalsIgnoreCase(cyfinIp)) {
            return GaiDirectory.exportUserLines(delimiter);
        }

        return importFile;
    }

    public static void setApplianceImport(String importFile) {
        // Set the given import file as the current appliance import
        if (null != importFile && !importFile.trim().isEmpty()) {
            // Null, empty or whitespace-only input takes the else branch and clears the current
            // import.
            gaiImportApplianceData applianceImport = new gaiImportApplianceData();
            applianceImport.importFileSet(importFile);
            ImportTextfileManager.getInstance().setImport(applianceImport);
            // The import is registered and saved to disk before the job is queued.
            ImportTextfileManager.getInstance().saveToDisk();

            // Enqueue a job to run the import
            jobQueueDataAd job = new jobQueueDataAd(null);
            jobQueue.getInstance().enqueue(job, true);
        } else {
            // If importFile is empty, remove any current import data
            ImportTextfileManager.getInstance().setImport(null);
        }
    }

    public String getTextfileImportDefaults() {
        // parseData runs before the current import is read. When no import is set, the defaults are
        // returned instead.
        ImportTextfileManager.getInstance().parseData();
        // parseData runs first, so getCurrentImport sees settings freshly read by the manager.
        gaiImportTextfileData importSettings = ImportTextfileManager.getInstance().getCurrentImport();

        if (importSettings == null) {
            importSettings = ImportTextfileManager.getInstance().defaultImport();
        }

        return importSettings.toJSON().toString();
    }

}
