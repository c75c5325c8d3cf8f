package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/** Class used to manage utilities related to product restore points. */
public class RestorePointManager {
    private static final String LOG_SOURCE = "RestoreUtilities";

    public static final int RETAIN_DAYS = 30;

    /**
     * Read once when the class is loaded; a later change to CfsData.cfsConfig is not seen
     * here.
     */
    private static cfsCfgMaster config = CfsData.cfsConfig;

    private static final String DISPLAY_DATE_PATTERN = "MMM dd, yyyy HH:mm:ss";
    /**
     * Used for new point file names; isTimestampedName relies on these never being two digits.
     */
    private static final String FILE_NAME_DATE_PATTERN = "yyyyMMdd+HHmmss";

    public static final int RESTORE_FULL = 1;
    public static final int RESTORE_CONFIG_ONLY = 2;

    private static final String INFO_FILE_NAME = "info.txt";
    private static final String rootDirectory = utilProductPaths.getRootDirectory();

    /** An object encapsulating a single restore point, built from a backup zip file. */
    public static class RestorePoint {
        public static Comparator<RestorePoint> NEWEST_FIRST = new Comparator<RestorePoint>() {
            @Override
            public int compare(RestorePoint o1, RestorePoint o2) {
                // Arguments are reversed so the later date sorts first.
                return o2.getDate().compareTo(o1.getDate());
            }};

        private File file;
        private Date date;
        private String name;
        private boolean newFormat;
        private Map<String,String> metadata;

        public String getInstallationPath() {
            // metadata is only filled when the point was built with extended metadata, as restore
            // does; otherwise these getters have no map to read.
            return metadata.get("installationPath");
        }

        public int getVersionNumber() {
            String versionNumber = metadata.get("versionNumber");
            if( null != versionNumber ) {
                // Keeps only what follows the first 'b', matching the "v<version> b<build>" string
                // written at creation, e.g. "v8.2 b1234" gives 1234. Throws NumberFormatException
                // if that remainder is not an integer; returns -1 when the key is absent.
                return Integer.parseInt(versionNumber.replaceAll(".*?b(.*)", "$1"));
            }
            return -1;
        }

        public String getMetadata(String keyName) {
            return metadata.get(keyName);
        }

        public java.lang.String getName() {
            return name;
        }

        public boolean isNewFormat() {
            return newFormat;
        }

        public boolean isNew() {
            return isNewFormat();
        }

        public File getFile() {
            return file;
        }

        public long getSize() {
            // File.length gives 0 if the zip no longer exists.
            return file.length();
        }

        public Date getDate() {
            //--
            //-- Clone the Date and give back a clone in case the caller chooses
            //-- to alter the Date object
            //--
            return new Date(date.getTime());
        }

        @Override
        public String toString() {
            return "[file=" + file + ", name=" + name + ", isNew=" + newFormat + "]";
        }
    }

    //---------------------------------------------------------------------------------
    /** Basic factory method.
     *
     * @pre None
     * @post None
     * @return Collection<RestorePoint> A collection of our restore points.
     */
    public static Collection<RestorePoint> listRestorePoints() {
        // 0 to Integer.MAX_VALUE covers every non-negative age in days.
        return listRestorePointsInRange(0, Integer.MAX_VALUE, false);
    }

    //---------------------------------------------------------------------------------
    /** A private helper method that will attempt to mount any required network drives for the
     * configured restore path.
     *
     * @pre None
     * @post None
     * @return boolean True if the path is available.
     */
    private static boolean ensureRestorePathAccess() {
        // Mounting is tried only for network storage with the restore directory exactly
        // "/mnt/restore". Any other setup is reported as available without checking the path.
        if( cfsCfgMaster.productInfo.isNetworkStorageEnabled() && config.getRestoreDirectory().equals("/mnt/restore") ) {
            try {
                NetworkManager.getInstance().getNetwork().netexecGet().mountDrives();
                return true;
            } catch( IOException e ) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, "ensureRestorePointAccess",
                            "ERROR:Unable to mount drives for remote path");
                    logging.getInstance().perrStackTrace(LOG_SOURCE, "ensureRestorePointAccess", e);
                }
                // Callers treat false as no access: listing returns an empty list, and creating or
                // restoring returns false.
                return false;
            }

        }
        return true;
    }

    //---------------------------------------------------------------------------------
    /** List the available restore points.
     *
     * @param minAge The minimum age (older than) in days for files to interrogate.
     * @param maxAge The maximum age (newer than) in days for files to interrogate.
     * @param restoreFromZip If set to true, all files will be looked inside the zip for information.
     * @pre None
     * @post None
     * @return Collection<RestorePoint> A list of restore points.
     */
    public static Collection<RestorePoint> listRestorePointsInRange(int minAge, int maxAge,
                                                                    boolean restoreFromZip) {
        ArrayList<RestorePoint> retPoints = new ArrayList<RestorePoint>();

        if( ! ensureRestorePathAccess() ) {
            return retPoints;
        }

        FileUtil fileAccess = new FileUtil();
        Calendar ourCalendar = Calendar.getInstance();
        ourCalendar.setTime(new Date());

        fileAccess.listDirectory(getRestorePath());

        for( String fileEntry : fileAccess.fileNames ) {
            if( fileEntry.endsWith(".zip") ) {
                RestorePoint rp = loadRestorePoint(fileEntry, restoreFromZip);

                Calendar ourFileDate = Calendar.getInstance();
                ourFileDate.setTime(rp.getDate());
                long daysBetween = DateUtil.daysBetween(ourFileDate, ourCalendar);

                //--
                //-- I'm going to use DateUtil to get the days between.  It will be
                //-- an approximation but close enough for what we need.
                //--
                if( rp.getDate().getTime() > 0 && daysBetween >= minAge && daysBetween <= maxAge ) {
                    retPoints.add(rp);
                }
            }
        }

        // Callers get the newest point first.
        Collections.sort(retPoints, RestorePoint.NEWEST_FIRST);

        return retPoints;
    }

    //---------------------------------------------------------------------------------
    /** List the available restore points.
     *
     * @param restoreFromZip If set to true, all files will be looked inside the zip for information.
     * @pre None
     * @post None
     * @return Map<String,String> A list of restore points.
     */
    public static Map<String,String> listRestorePointChoices(boolean restoreFromZip) {
        // Keyed by display name and sorted as text, not by date. Points with the same display name
        // overwrite each other, and all undo points share the key "-1", so only the last one
        // iterated, the oldest given newest-first order, remains.
        Map<String, String> menuChoices = new TreeMap<String, String>();

        for( RestorePoint rp : listRestorePointsInRange(0, RETAIN_DAYS, restoreFromZip) ) {
            File restoreFile = rp.file;
            if( ! restoreFile.getName().startsWith("undo.") ) {
                menuChoices.put(rp.getName(),
                        restoreFile.getName() + "-" + rp.getName());
            } else {
                menuChoices.put("-1",
                        restoreFile.getName() + "-Undo back to " + rp.getName());
            }
        }

        return menuChoices;
    }

    //---------------------------------------------------------------------------------
    /** Get the program product information file.
     *
     * @pre None
     * @post None
     * @return String
     */
    public static String getInfoFilePath() {
        return rootDirectory + utilProductPaths.getFileSeparator( )+ INFO_FILE_NAME;
    }

    //---------------------------------------------------------------------------------
    /** Get the program product information file name.
     *
     */
    public static String getInfoFileName() {
        return INFO_FILE_NAME;
    }

    //---------------------------------------------------------------------------------
    /** Get the path to where the restore file should be saved.
     *
     * @pre None
     * @post None
     * @return String
     */
    public static String getRestorePath() {
        return config.getRestoreDirectory();
    }

    //---------------------------------------------------------------------------------
    /** Get the path where the new backup should be stored.
     *
     */
    public static String getRestorePointPath(String pointName) {
        return config.getRestoreDirectory() + utilProductPaths.getFileSeparator( ) + pointName;
    }

    //---------------------------------------------------------------------------------
    /* This function returns the result of appending the supplied leaf file name to the
     * supplied path.
     */
    private static String joinPath(String basePath, String leafPath) {
        return basePath + (basePath.endsWith(utilProductPaths.getFileSeparator()) ? "" : utilProductPaths.getFileSeparator( ) ) +
            leafPath;
    }

    //---------------------------------------------------------------------------------
    /** Delete restore points that are over our retention.
     *
     * @pre None
     * @post None
     */
    public static void deleteOldRestorePoints( ) {
        // Starts one day past RETAIN_DAYS so a point exactly RETAIN_DAYS old is kept, matching the
        // 0..RETAIN_DAYS window offered as choices.
        for( RestorePoint ourPoint : listRestorePointsInRange(RETAIN_DAYS + 1,
                Integer.MAX_VALUE, false) ) {
            // A failed delete is only logged and the loop goes on with the next point.
            boolean success = ourPoint.file.delete();

            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_SOURCE, "deleteOldRestorePoints",
                    "Deleteing (" + ourPoint.file + ") : " + success);
            }
        }
    }

    //---------------------------------------------------------------------------------
    /** Basic No Argument Restore Point Creation.
     *
     * @pre CfsData.cfsConfig properties are set.
     * @post A new restore point was created.
     * @return boolean true if successful
     */
    public static boolean createDefaultRestorePoint() {
        return createRestorePoint(newRestorePointName(new Date()));
    }

    //---------------------------------------------------------------------------------
    /** Create a restore point.
     *
     * @param pointName If null, then a dated named zip will be created, otherwise the given name
     *  is used as the file name.
     *  @pre CfsData.cfsConfig properties are set.
     *  @post A new restore point was created.
     *  @return boolean true if successful
     */
    public static boolean createRestorePoint(String pointName) {
        if(null == pointName) {
            pointName = newRestorePointName(new Date());
        }

        if( ! ensureRestorePathAccess() ) {
            return false;
        }

        String infoPath = getInfoFilePath();
        File restoreFile = new File(getRestorePointPath(pointName));

        if(logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, "createRestorePoint",
                "Storing backup in (" + restoreFile + ")");
        }

        List<File> filesToZip = new ArrayList<File>();

        RestorePoints.getInstance().reset();
        RestorePoints.getInstance().loadRestorePoints();
        RestorePoints.getInstance().describeRestorePoints();

        for( String restoreFileEntry : RestorePoints.getInstance().getRestoreFiles() ) {
            //--
            //-- Build our list of files we want to restore.
            //--
            filesToZip.add(new File(restoreFileEntry));
        }

        final String version =  "v" + cfsCfgMaster.productInfo.getVersion() +
            " b" + cfsCfgMaster.productInfo.getBuildNumber();
        final String productName = cfsCfgMaster.productInfo.getProductName();
        final String installationPath = utilProductPaths.getRootDirectory();
        final long timestamp = DateUtil.currentTimeMillis();

        // Key names must match those read back: versionNumber, productName and installationPath.
        // LinkedHashMap keeps this order in the written file.
        Map<String,String> metadataFileContents = new LinkedHashMap<String,String>() {
            private static final long serialVersionUID = 1L;
            {
                put("versionNumber", version);
                put("productName", productName);
                put("installationPath", installationPath);
                put("date", String.valueOf(timestamp));
            }
        };

        // The info file is written into the product root before zipping. If it cannot be written,
        // no zip is created.
        if( ! (new FileUtil()).writeFile(infoPath, formatInfoFile(metadataFileContents), true)) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "createRestorePoint",
                    "ERROR: unable to create info.txt file for backup");
            }
            loggingEvent.systemError("ERROR: unable to create info.txt file for backup");
            return false;
        }

        // Zipped relative to the root directory, so this lands in the archive as a top-level
        // "info.txt", the entry name new-format points are read from.
        filesToZip.add(new File(infoPath));

        //--
        //-- Zip the files relative to the product root directory.
        //--
        if( ! ZipFileUtil.createZip(restoreFile,
                filesToZip, new File(utilProductPaths.getRootDirectory())) ) {
            loggingEvent.systemError("ERROR: unable to create backup (" + restoreFile + " )");
            return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------------
    /** Restore the given file.
     *
     * @param fileToRestore The name of the restore point zip file we are restoring.
     *
     * @param restoreType
     * <table>
     * <tr><td>RESTORE_FULL</td>
     * <td>- Restore all files and databases.</td>
     * </tr>
     * <tr><td>RESTORE_CONFIG_ONLY</td>
     * <td>- Do not restore any files, restore the configuration only.</td>
     * </tr>
     * </table>
     * @pre None
     * @post See the description of restoreType
     * @return boolean True if it appeared to succeed.
     * @throws java.lang.IllegalArgumentException If called with invalid arguments.
     */
    public static boolean restore(String fileToRestore, int restoreType) {
        String restoringType = "restore";
        boolean success = true;

        if( ! ensureRestorePathAccess() ) {
            return false;
        }

        // Extended metadata is needed here because the product name and the old installation path
        // come from it.
        RestorePoint restorePoint = buildRestorePoint(fileToRestore, false, true);
        try {
            // The canonical path is used for both the extraction and the later config merge, so
            // both read the same zip.
            fileToRestore = restorePoint.getFile().getCanonicalPath();
        } catch(IOException e) {
            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_SOURCE, "restore",
                    "Unable to restore from file " + fileToRestore + ", cannot get canonical path: " + e);
            }
            return false;
        }

        //--
        //-- Do a quick validation that this zip belongs to our product.
        //--
        if( ! cfsCfgMaster.productInfo.getProductName().equals(restorePoint.getMetadata("productName")) ) {
            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(LOG_SOURCE, "restore",
                    "Unable to restore from product name of (" + restorePoint.getMetadata("productName") +
                            ") to current product name of (" +
                            cfsCfgMaster.productInfo.getProductName() + ")");
            }
            return false;
        }

        File srcFile = new File(fileToRestore);

        String installationPath = utilProductPaths.getRootDirectory();

        Set<String> skipList;
        String message;

        //--
        //-- Configure paths relative to database path
        //--
        boolean isCBS = cfsCfgMaster.productInfo.isCbs();
        final String mainConfigFileName = isCBS ? "cbs.cfg" : "cfs.cfg";
        final String mainConfigAbsPath = isCBS ? "cyblock/db/" + mainConfigFileName : "cf/db/" + mainConfigFileName;

        //--
        //-- Configure our skip list as appropriate.
        //--
        if( restoreType == RESTORE_FULL ) {
            skipList = Collections.emptySet();
            message = "Doing FULL restore (" + srcFile + ")";
        } else if( restoreType == RESTORE_CONFIG_ONLY ) {
            // Old-format points, named by two digits, can only be restored in full.
            if( ! restorePoint.isNewFormat() ) {
                throw new IllegalArgumentException("Can't do a CONFIG ONLY on old "
                        + "restore formats:  " + srcFile);
            }

            skipList = RestorePoints.getInstance().getExcludedFiles();
            // The main config file is skipped during extraction because it is merged and written
            // separately below.
            skipList.add(mainConfigAbsPath);
            message = "Doing CONFIG ONLY restore (" + srcFile + ")";
        } else {
            // An unknown restore type throws only after the path access check has passed.
            throw new IllegalArgumentException("Invalid restore type: " +
                    restoreType);
        }

        if(logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, "restore", message);
        }

        if( ! ZipFileUtil.extractZipWithOptions(srcFile, skipList, new File(utilProductPaths.getRootDirectory()),
                false, true, true, null) ) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "restore",
                    "ERROR: unable to restore all files from backup("
                        + restorePoint.getName() + ")");
            }
            loggingEvent.systemError("ERROR: unable to restore all files from backup("
                + restorePoint.getName() + ")");
            return false;
        }

        // Only a config-only restore merges the main config. A full restore has already extracted
        // it unchanged.
        if( restoreType == RESTORE_CONFIG_ONLY ) {
            try {
                String fileContents = mergeConfigFiles(fileToRestore, mainConfigAbsPath,
                        restorePoint.getMetadata("installationPath"), installationPath);
                String filePath = utilProductPaths.createDbPath(mainConfigFileName);
                if( ! (new FileUtil()).writeFile(filePath,
                        fileContents, true) ) {
                    loggingEvent.systemError(restoringType, "Unable to restore main "
                            + "configuration file(" + mainConfigFileName + ") for restore "
                            + "point " + restorePoint.getName());
                    // A failed write of the merged config still leaves the other extracted files
                    // in place, and the method returns false.
                    success = false;
                } else {
                    loggingEvent.system("restored " + restorePoint.getName());
                }
            } catch(IOException sqle) {
                loggingEvent.systemError("Unable to restore main configuration file for restore "
                        + "point " + restorePoint.getName() + ", encountered SQLException: " +
                            sqle);
                success = false;
            }
        }

        return success;
    }

    //---------------------------------------------------------------------------------
    /** Load a restore point properly handling the metadata file.
     * @param fileName The file name from which to load our restore point.
     * @param readMetadataFromZip If true, the timestamp will be read from the info file inside
     * of the zip, otherwise the zip file's last-modified time is used.
     * @pre None
     * @post None
     * @return The loaded RestorePoint.
     */
    private static RestorePoint loadRestorePoint(String fileName, boolean readMetadataFromZip) {
        return buildRestorePoint(fileName, readMetadataFromZip, false);
    }

    //---------------------------------------------------------------------------------
    /** Build a RestorePoint given a path.
     * @param fileName The file name from which to load our restore point.
     * @param readMetadataFromZip If true, the timestamp will be read from the info file inside
     * of the zip, otherwise the zip file's last-modified time is used.
     * @param loadExtendedMetadata True to load our extended metadata.
     * @pre None
     * @post None
     * @return RestorePoint
     */
    private static RestorePoint buildRestorePoint(String fileName, boolean readMetadataFromZip,
                                                  boolean loadExtendedMetadata) {
        File restorePointFile = new File(getRestorePointPath(fileName));
        // Any name other than two digits plus "zip" counts as the timestamped format.
        boolean isNewFormat = isTimestampedName(fileName);
        StringBuffer zipFileTimestamp;

        if( readMetadataFromZip ) {
            // New-format points read the top-level info entry; old-format points read an entry
            // named by the full restore path of info.txt.
            zipFileTimestamp = ZipEntryReader.readEntry(getRestorePointPath(fileName),
                    isNewFormat ? getInfoFileName() : getRestorePointPath(INFO_FILE_NAME));
            if( isNewFormat ) {
                // New-format info entries hold key=value lines; only the "date" value is the timestamp.
                zipFileTimestamp = new StringBuffer(zipFileTimestamp.toString().replaceAll(
                        "(?ms).*?^date=([^\\r\\n]*).*", "$1"));
            }
        } else {
            // lastModified is in milliseconds, the same unit as the stored "date" value.
            zipFileTimestamp = new StringBuffer().append(restorePointFile.lastModified());
        }

        long parsedTimestamp = IntParser.parseLong(0L, zipFileTimestamp.toString());
        Calendar ourFileCalendar = Calendar.getInstance();
        ourFileCalendar.setTime(new Date(parsedTimestamp));

        RestorePoint rp = new RestorePoint();

        if( loadExtendedMetadata ) {
            //--
            //-- IO errors while reading the metadata are logged and otherwise ignored.
            //--
            try {
                // If reading fails, the error is only logged and metadata stays null.
                rp.metadata = readInfoFile(restorePointFile.getAbsolutePath(), getInfoFileName());
            } catch(IOException e) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, "fromFile",
                        "IOException parsing metadatafile: " + e);
                }
            }
        }

        rp.date = new Date(parsedTimestamp);
        rp.file = restorePointFile;
        // The display name is derived from the timestamp, so two points with the same timestamp
        // get the same name.
        rp.name = (new SimpleDateFormat(DISPLAY_DATE_PATTERN)).format(parsedTimestamp);
        rp.newFormat = isNewFormat;

        return rp;
    }

    //---------------------------------------------------------------------------------
    /** Generate a new restore point name.
     *
     * @param date The date to generate a timestamp for.
     * @pre None
     * @post None
     * @return String The name for a restore point.
     */
    private static String newRestorePointName(Date date) {
        // Gives eight digits, '+', six digits and ".zip", which never matches the two-digit
        // old-format name, so new points are always the timestamped format. Locale.ENGLISH keeps
        // the digits independent of the default locale.
        LocaleDateFormat format = new LocaleDateFormat(FILE_NAME_DATE_PATTERN,
            Locale.ENGLISH);
        return format.format(date) + ".zip";
    }

    //---------------------------------------------------------------------------------
    /** Determine if a restore point name is in the timestamped formatted or if it is in the old
     * just a day format.
     *
     * @param fileName The file name to check.
     * @return boolean True if it is timestamped.
     */
    private static boolean isTimestampedName(String fileName) {
        // Old-format names are two digits followed by "zip", such as "07.zip".
        return ! fileName.matches("^\\d{2}.zip$");
    }

    //---------------------------------------------------------------------------------
    /** Produce an info.txt file.
     *
     * @param metadata The metadata to produce.
     * @return String The new content of the file.
     */
    private static String formatInfoFile(Map<String,String> metadata) {
        StringBuilder outMetaFile = new StringBuilder(256);

        for(Map.Entry<String,String> entry : metadata.entrySet()) {
            // CRLF endings; readLine in readInfoFile accepts these as line ends.
            outMetaFile.append(entry.getKey()).append("=").
                append(entry.getValue()).append("\r\n");
        }

        return outMetaFile.toString();
    }

    //---------------------------------------------------------------------------------
    /** Parse the info file with the given name from the zip at the given path.
     *
     * @param path The path to the file.
     * @param fileName The name of the file.
     * @return Map<String,String> The key/value pairs of the info file.
     * @throws java.io.IOException In the event of an IO error.
     */
    private static Map<String,String> readInfoFile(String path, String fileName)
            throws IOException {
        BufferedReader reader = null;
        Map<String,String> metadataInfo = new LinkedHashMap<String,String>();

        try {
            StringBuffer zipFileTimestamp = ZipEntryReader.readEntry(path, fileName);

            reader = new BufferedReader(new StringReader(zipFileTimestamp.toString()));
            String line = null;

            while( null != (line = reader.readLine())) {
                // Only lines with exactly one '=' are kept, so a value containing '=' is dropped.
                // A later duplicate key overwrites an earlier one.
                String[] entry = line.split("=");
                if(entry.length == 2) {
                    metadataInfo.put(entry[0], entry[1]);
                }
            }
        } catch(IOException e) {
            // Rethrown unchanged so the finally block can close the reader before the caller sees
            // the error.
            throw e;
        } finally {
            try {
                if(null != reader) {
                    reader.close();
                }
            } catch(IOException e) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, "parseInfoMetadataFile",
                        "ERROR: unable to close file:" + e);
                }
            }
        }

        return metadataInfo;
    }

    /**
     * One key=value pair from a config file, linked to the line it was parsed from.
     */
    private static class ConfigEntry {
        public String key;
        public String value;
        public ConfigLine line;
    }

    /**
     * entries gives lookup by key; lines keeps every line of the file in order for writing it
     * back.
     */
    private static class ConfigFile {
        public Map<String,ConfigEntry> entries = new HashMap<>();
        public List<ConfigLine> lines = new ArrayList<>();
    };

    /**
     * One raw line of a config file; entry is null for comments, blanks and lines that did not
     * split into key and value.
     */
    private static class ConfigLine {
        private String text;
        public ConfigEntry entry;

        public ConfigLine(String text) {
            this.text = text;
        }
    };

    //-----------------------------------------------
    /* This function parses the supplied Reader's contents as a Java properties
     * configuration file, and constructs a corresponding ConfigFile object
     * containing the file's contents.
     */
    private static ConfigFile parseConfig(Reader configFileReader) throws IOException {
        ConfigFile            configFile   = new ConfigFile();
        BufferedReader        reader       = null;

        try {
            reader = new BufferedReader(configFileReader);

            String line = null;

            while( null != (line = reader.readLine()) ) {
                ConfigLine cl = new ConfigLine(line);

                // Every line is kept, including comments and blanks, so the merged file can be
                // written back in its original order. Only lines that also get an entry are
                // rewritten.
                configFile.lines.add(cl);

                if( line.startsWith("#") || line.trim().equals("") ) {
                    continue;
                }

                // Only a line with exactly one '=' becomes an entry. Lines with none or several
                // are kept as text only, and keys and values are not trimmed.
                String[] parts = line.split("=");
                if( parts.length != 2 ) {
                    continue;
                }

                ConfigEntry ce = new ConfigEntry();

                ce.key = parts[0];
                ce.value = parts[1];
                ce.line = cl;

                // The line and its entry point at each other, so changing an entry's value changes
                // what the line is written as.
                cl.entry = ce;

                // With a duplicate key, the map holds only the last occurrence; earlier lines keep
                // their own entry but are not touched by the merge.
                configFile.entries.put(ce.key, ce);
            }
        } catch(IOException e) {
            throw e;
        } finally {
            try {
                if(null != reader) {
                    // Closing the BufferedReader also closes the supplied Reader, including the
                    // FileReader opened by the caller.
                    reader.close();
                }
            } catch(IOException e) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, "parseInfoMetadataFile",
                        "ERROR: unable to close file");
                }
		    }
        }

        return configFile;
    }

    //--------------------------------------------------
    /* This function merges a restored configuration file being restored from a zip file
     * with properties from the currently active configuration file.  It takes the supplied
     * path to the file in the zip file (restoredFilePath), and returns the modified configuration
     * file contents, which should be written to the currently active configuration file.
     *
     * The merge behavior is:
     *
     *      - Product Key / Product Key Verification Code
     *      - Server Activation Code
     *      - Server Name
     *      - Browser Host Name
     *      - Browser Port
     *            - All of the above are carried forward from the current configuration file,i.e. the
     *              corresponding restored values, if any, are dropped.
     *
     *      - All Other property values that contain the old installation path in their
     *        value are modified to point to the supplied "newInstallationPath," and all others are
     *        restored unchanged
     */
    private static String mergeConfigFiles(String zipFilePath, String restoredFilePath,
                                           String oldInstallationPath, String newInstallationPath)
            throws IOException
    {
        ConfigFile restored   = parseConfig(new StringReader(ZipEntryReader.readEntry(zipFilePath, restoredFilePath).toString()));
        // The current config is read from disk while the restored one comes straight from the zip,
        // so the merge does not depend on what extraction wrote.
        ConfigFile current    = parseConfig(new FileReader(new File(cfsCfgMaster.cfgFileNameAlt)));

        List<String> carryForward = new ArrayList<String>();

        carryForward.add("PRODUCT_CODE");
        carryForward.add("SERIAL_NUMBER");
        carryForward.add("ACTIVATION_KEY");
        carryForward.add("SERVER_NAME");
        carryForward.add("SERVER_NETWORK_INTERFACE");
        carryForward.add("BROWSER_COMMUNICATION_PORT");

        for( String key : carryForward ) {
            String logMessage;

            if( null == restored.entries.get(key)) {
                logMessage = "Null value for restored key (" + key + ")";
            } else if( null == current.entries.get(key)) {
                logMessage = "Null value for current key (" + key + ")";
            } else {
                logMessage = "Overwriting restore file configuration key of " +
                    restored.entries.get(key).key +
                        ", replaced value of (" + restored.entries.get(key).value + ") with current " +
                        "value of (" + current.entries.get(key).value + ")";

                // Carry-forward only happens when the key exists in both files; if either side
                // lacks it, the restored file keeps whatever it had, or stays without the key.
                restored.entries.get(key).value = current.entries.get(key).value;
            }

            if( logging.getInstance().pmedReady() ) {
                logging.getInstance().pmed(LOG_SOURCE, "mergeConfigFiles", logMessage);
            }
		}

        // Runs after the carry-forward, so a carried-forward value that contains the old path is
        // rewritten too. Every occurrence is replaced, e.g. old "/opt/a" and new "/opt/b" turn
        // "/opt/a/logs" into "/opt/b/logs".
        for( Map.Entry<String, ConfigEntry> entry : restored.entries.entrySet() ) {
            if( ! entry.getValue().value.contains(oldInstallationPath) ) {
                continue;
            }

            String newValue = entry.getValue().value.replace(oldInstallationPath, newInstallationPath);
            String logMessage = "For key " + entry.getValue().key + ", replaced (" +
                oldInstallationPath + ") with (" + newValue + ")";

            entry.getValue().value = newValue;

            if( logging.getInstance().pmedReady() ) {
                logging.getInstance().pmed(LOG_SOURCE, "mergeConfigFiles", logMessage);
            }
        }


        StringBuilder resultContents = new StringBuilder(1024);

        // Lines are written back in their original order. Comments, blanks and unparsed lines are
        // copied verbatim, and parsed lines are rebuilt as key=value from the possibly updated
        // entry. Line endings become the platform separator.
        for( ConfigLine cl : restored.lines ) {
            if( null == cl.entry) {
                resultContents.append(cl.text);
            } else {
                resultContents.append(cl.entry.key).append("=").append(cl.entry.value);
            }

            resultContents.append(System.lineSeparator());
		}

        return resultContents.toString();
    }
}
