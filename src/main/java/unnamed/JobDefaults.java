/*
 * Holds one job type string picked at construction and supplies fixed label strings through static
 * methods grouped under category banners. Most categories pair a short category name with a longer
 * phrase for the action in progress, such as "Network" with "Restarting the network". The instance
 * part and the static part share no state. The constructor stores whatever string it is given and
 * getType hands it back, while each static method returns one literal. Other classes use some of
 * these literals as lookup keys, such as the location map in JobQueueLocation, so their exact text
 * matters.
 */
package unnamed;

/**
 * Housekeeper for all job types.
 */
public class JobDefaults {

    private static final String typeLabel = "jobQueueType";

    /**
     * Starts as null, but the constructor always overwrites it, so it stays null only when null is
     * passed in.
     */
    private String currentType = null;

    /**
     * Creates a new standardized way to apply a type
     * to a job.  Each job is given a certain type based
     * on what the job does.
     *
     * @param jobType Type matching one of the methods in this class.
     */
    public JobDefaults(String jobType) {
        // The argument is stored as given and is not checked against the labels returned by the
        // static methods.
        this.currentType = jobType;
    }

    /**
     * Get the current job type.
     */
    public String getType() {
        // Returns the constructor argument unchanged, including null.
        return currentType;
    }


    /*********************** System Category ***********************/

    public static String getSystemType() {
        // Each static getter returns a string literal, so every call gives the same interned
        // instance and has no side effects.
        return "System";
    }

    public static String getSystemManagementType() {
        return "System Management";
    }

    public static String getMemoryType() {
        return "Memory";
    }

    public static String getMemoryChangeType() {
        return "Changing memory settings";
    }

    public static String getRestoreServiceType() {
        return "Restore Service";
    }

    public static String getRestoringServiceType() {
        return "Restoring Service";
    }

    /*********************** Logfiles Category ***********************/

    public static String getLogfilesType() {
        return "Logfiles";
    }

    public static String getLogfileManagementType() {
        return "Logfile Management";
    }

    /*********************** Accounts Category ***********************/

    public static String getSavingAccountsType() {
        return "Saving Accounts";
    }

    public static String getSavingAccountInfoType() {
        return "Saving User Account Information";
    }

    /*********************** Import Category ***********************/

    public static String getImportSyncType() {
        return "Import Sync";
    }

    public static String getImportSearchType() {
        return "Searching for new logs to import";
    }

    /**
     * "Import DB" is a separate key from getImportDataJobType's "Import Data". A location stored
     * under one does not apply to the other.
     */
    public static String getImportDbType() {
        return "Import DB";
    }

    public static String getImportDataType() {
        return "Importing data into database";
    }

    /**
     * This pair sits under the Import banner, though neither string carries an Import prefix.
     */
    public static String getListType(){
        return "List";
    }

    public static String getUrlListLoadType(){
        return "Loading Acme URL List";
    }


    /*********************** Network Category **************************/

    public static String getNetworkType() {
        return "Network";
    }

    public static String getNetworkRestartType() {
        return "Restarting the network";
    }


    /*********************** Product News Category **************************/

    public static String getNewsType() {
        return "News";
    }

    public static String getProductNewsUpdateType() {
        return "Updating product news";
    }


    /*********************** GAI Category ************************/

    public static String getGaiType() {
        return "GAI";
    }

    public static String getGroupsAndIdsType() {
        return "Groups and IDs operation";
    }


    /*********************** Proxy Category ***************************/

    public static String getClientSearchType() {
        return "Client Search";
    }

    public static String getCyBlockSearchType() {
        return "Searching for CyBlock Appliance Clients";
    }

    public static String getRemoteLoggersSearchType() {
        return "Remote Loggers Search";
    }

    public static String getCyfinRemoteLoggersSearchType() {
        return "Searching for Cyfin Reporter Remote Loggers";
    }


    /*********************** Report Category ***************************/

    public static String getReportType() {
        return "Report";
    }

    public static String getReportCreateType() {
        return "Creating a report";
    }


    /*********************** Metric Category ***************************/

    public static String getVerifyMetricDataType() {
        // The Metric category has three labels: one short name and two descriptions, for
        // availability before a report and for removal.
        return "Verify Metric Data";
    }

    public static String getVerifyMetricAvailabilityType() {
        return "Verifying metric data availability for report";
    }

    public static String getVerifyMetricRemovalType() {
        return "Verifying metric data removal";
    }


    /*********************** ImportData Category ***************************/

    public static String getImportDataJobType() {
        // JobQueueLocation.recordImportLocation stores this exact string as a map key with the
        // remote location when the product is remote. JobQueueLocation.getLocationType then looks
        // up each job's type by string equality. Editing this text changes which jobs are routed
        // to the remote thread instead of the default local one.
        return "Import Data";
    }

    public static String getImportRawLogfileType() {
        return "Importing raw logfile data";
    }


    /*********************** CompressData Category ***************************/

    public static String getCompressDataType() {
        return "Compress Data";
    }

    public static String getCompressProxyDataType() {
        return "Compressing proxy data for long term storage";
    }


    /*********************** ExportData Category ***************************/

    public static String getExportDataType() {
        return "Export Data";
    }

    public static String getExportDataActionType() {
        return "Exporting data";
    }


    /*********************** RemoveImportedData Category ***************************/

    public static String getRemoveImportType() {
        return "Remove Import";
    }

    public static String getRemoveImportedDataType() {
        return "Removing previously imported data";
    }

    /*********************** UpdateProduct Category ****************************/

    public static String getProductUpdateType() {
        return "Product Update";
    }

    public static String getProductUpdateActionType() {
        return "Updating this product";
    }

    /*********************** RemoveAllLogData Category ***************************/

    public static String getDeleteType() {
        return "Delete";
    }

    public static String getRemoveAllLogDataType() {
        return "Removing all previously imported log data";
    }


    /*********************** Migration Category ***************************/

    public static String getMigrationType() {
        return "Migration";
    }

    public static String getMigrationDescType() {
        return "Migrating from old XML database to new import data system";
    }



    /*********************** MoveImportedData Category ***************************/

    public static String getMoveImportDataType() {
        return "Move Import Data";
    }

    public static String getMoveImportedDataType() {
        return "Moving all previously Imported log data";
    }


     /*********************** ProxiedDownload Category ***************************/

    public static String getProxiedDownloadType() {
        return "Proxied Download";
    }

    public static String getProxiedDownloadDescType() {
        return "Downloading through a proxy";
    }

     /*********************** ArrayTransfer Category ***************************/

    public static String getArrayType() {
        return "Array";
    }

    public static String getArrayTransferType() {
        return "Transferring a file within an array";
    }


     /*********************** MoveDatabase Category ***************************/

    public static String getMoveDatabaseType() {
        return "Move Database";
    }

    public static String getMoveDatabaseDescType() {
        return "Moving database to new location";
    }
}
