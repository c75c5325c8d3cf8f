/*
 * Runs the post-install and upgrade steps for a product directory, driven by main with the install
 * directory, the product directory and an optional source version. main first resets
 * utilProductPaths, and every later path lookup depends on that reset. It then reads the product's
 * cbs.cfg or cfs.cfg to decide between cloud and on-premise handling. For each data conversion it
 * compares the source version against a numeric threshold through isConversionNeeded. Config
 * values are gathered in one map along the way and written back to the cfg file in a single pass
 * at the end.
 */
package wc.ia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import unnamed.CommandRunner;
import unnamed.FileUtil;
import unnamed.GaiStartupOperation;
import unnamed.IntParser;
import unnamed.KeyValueFile;
import unnamed.KeyValueStore;
import unnamed.LegacyBypassConfigReader;
import unnamed.BypassFileStorage;
import unnamed.VersionFactory;
import unnamed.ProductVersion;
import unnamed.ProxySettingsModifier;
import unnamed.ScheduleItem;
import unnamed.SchedFilesConverter;
import unnamed.ScheduledReportManager;
import unnamed.ThrottleConfigConverter;

import wc.cf.server.KioskUpgradeCallableImpl;
import wc.proxy.proxyConfiguration;
import wc.utils.list.UrlCustomizationManager;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class iaPostInstall {

    /**
     * Class name passed to the logging calls in editListDownloadOffset.
     */
    private static final String CURRENT_CLASS_NAME = "iaPostInstall";

    // Upgrade version used when the installer passes no upgrade version (new installation)
    private static final String NEW_VERSION = "9.9.9";

     public static void main(String[] args) {
        System.out.println("------------------------------------------------------------");

        String upgradeVersion = null;

        // Any other argument count skips all install work, but the thread group dump at the end
        // still runs.
        if(args.length != 3 && args.length != 2) { // Handle Invalid Arguments
            System.out.println("\tERROR: Invalid arguments! (" + args.length + ")");
        }
        else {
            // Installer-provided
            String userInstallDir = args[0];
            String productDirectory = args[1];

            // Dynamic load-time calculated
            if(args.length == 3) {
                upgradeVersion = args[2];
            }
            else {
                // "9.9.9" reads as 999 in isConversionNeeded, which is above every threshold used
                // below, so a new install runs none of the version-gated conversions.
                upgradeVersion = NEW_VERSION;
            }

            System.out.println("\tUser install dir: " + userInstallDir);
            System.out.println("\tProduct dir: " + productDirectory);
            System.out.println("\tUpgrade Version Number: " + upgradeVersion);

            // Must come first: every utilProductPaths path used afterwards is built from these two
            // directories.
            utilProductPaths.reset(userInstallDir, productDirectory);
            FileUtil.ensureDirectory( utilProductPaths.createDbPath("plugin"));
            cleanupProfilingFiles(utilProductPaths.getLogDirectory());
            Path PRESERVICE_STARTUP_SCRIPT_FILE = Paths.get(userInstallDir, "runPreServiceStartup.sh");
            updatePreserviceScript(PRESERVICE_STARTUP_SCRIPT_FILE);
            // Keys include the trailing "=", so updateBaseConfigFile's startsWith match cannot
            // confuse VISIT_FILTER= with VISIT_FILTER_SAME_URL=.
            final HashMap<String, String> newCfgParams = new HashMap<>();

            // This reads the product's own file, cbs.cfg or cfs.cfg.
            boolean isCloudInstall = isCloudConfigured(productDirectory);

            if (isCloudInstall) {
                // Sets username setting in cloud installation
                updateCloudInstall();
            } else {
                initializeGroupsAndIds(getVersion(productDirectory));
            }
            
            /**
             * CyBlock - convert old bypass configuration files to JSON object
             */
            if (productDirectory.equals("cyblock") && getVersion(productDirectory).isCloud()) {
                convertOldProxyBypassAuthentication();

                /**
                 * Update proxy logging configuration if not a cloud install
                 */
                if (!isCloudInstall) {
                    ProxySettingsModifier.updateHybridLogConfig();
                }
            }

            if (upgradeVersion != null && !upgradeVersion.isEmpty()) {
                // Example: an upgrade from "9.6.5" reads as 965, which is below 967, so the
                // eula.reset marker is created in the server directory.
                if (isConversionNeeded(upgradeVersion, 967)) {
                    try {
                        Files.createFile(Paths.get(utilProductPaths.getServerDirectory(), "eula.reset"));
                    }
                    catch (IOException e) {
                        System.err.println(String.format("ERROR: Unable to create eula reset file. %s", e));
                    }
                }

                // Only real upgrades reach this block; the same version string sent to the branch
                // below marks a new install.
                if (!upgradeVersion.equalsIgnoreCase(NEW_VERSION)) {
                    if (productDirectory.equals("cyblock") && getVersion(productDirectory).isCloud()) {
                        System.out.println("\tRemoving local ip and hostname");
                        ProxySettingsModifier.updateProxyBypass();
                        System.out.println("\tCleaning pac file copies");
                        ProxySettingsModifier.removePacFiles();
                    }
                }

                if (upgradeVersion.equalsIgnoreCase(NEW_VERSION)) {
                	System.out.println("\tNew Install changes:");
                	if (!isCloudInstall && productDirectory.equals("cf")) {
                		enableLogfileAutoDelete();
                	}
                }

                // convert older malware category
                int versionToCompare = 680;

                // For cf the malware threshold is 880, otherwise 680. Example: upgrading from
                // "8.5.0" gives 850, which converts on cf but not on cyblock; cyblock still
                // switches lists because 850 < 942.
                if (productDirectory.equals("cf")) {
                    versionToCompare = 880;
                }

                boolean malwareCategoryConversionNeeded = isConversionNeeded(upgradeVersion, versionToCompare);
                boolean v10ListConversionNeeded = isConversionNeeded(upgradeVersion, 942);

                System.out.println("\tConvert Malware Category: " + malwareCategoryConversionNeeded);
                System.out.println("\tConvert List 10: " + v10ListConversionNeeded);

                // The malware path already switches to the version 10 list, so the else-if keeps
                // it from running twice.
                if (malwareCategoryConversionNeeded) {
                    convertMalwareCategories(upgradeVersion);
                    System.out.println("\tSet to version 10 list, if currently any other version");
                    changeToVersion10List();
                }
                else if (v10ListConversionNeeded) {
                    System.out.println("\tSet to version 10 list, if currently some other version");
                    changeToVersion10List();
                }

                // Convert scheduled reports
                boolean scheduledReportsConversionNeeded = isConversionNeeded(upgradeVersion, 900);
                System.out.println("\tConvert Scheduled Reports: " + scheduledReportsConversionNeeded);

                if (scheduledReportsConversionNeeded) {
                    SchedFilesConverter.convertOldSchedFiles();
                }

                // Convert Bandwidth Throttle
                boolean throttleConversionNeeded = isConversionNeeded(upgradeVersion, 914);

                // not converted in cloud
                if (isCloudInstall) {
                    // Cloud installs never convert the throttle file, whatever the source version.
                    throttleConversionNeeded = false;
                }

                System.out.println("\tConvert Bandwidth Throttle: " + throttleConversionNeeded);

                if (throttleConversionNeeded) {
                    convertOldBandwidthThrottleFile();
                }
                
                final String KIOSK_JAR = "/opt/Wavecrest/Kiosk/kiosk.jar";
                
                // Runs only when the kiosk jar is present and the source version is below 971.
                if (Files.exists(Paths.get(KIOSK_JAR)) && isConversionNeeded(upgradeVersion, 971)) { 
                   KioskUpgradeCallableImpl upgrader = new KioskUpgradeCallableImpl("kiosk-1.1.0.jar");
                   upgrader.run();
                }

                // Reset visit filter settings and remove the unencrypted list database
                if (isConversionNeeded(upgradeVersion, 923)) {
                	int existingVisitFilter = getVisitFilter(productDirectory);
                	// A missing or unreadable VISIT_FILTER (-1) becomes 3; any existing value is
                	// kept.
                	String newVisitFilter = Integer.toString( existingVisitFilter == -1 ? 3 : existingVisitFilter );

                	newCfgParams.put("VISIT_FILTER=", newVisitFilter);
                	newCfgParams.put("VISIT_FILTER_SAME_URL=","on");

                	Path wavelistDb = Paths.get(utilProductPaths.getPluginDirectory(), "data", "wavelist.mv.db");

                	try {
                		// Removes the plugin's wavelist database file when present; a missing file
                		// is not an error.
                		Files.deleteIfExists(wavelistDb);
                		System.out.println("Deleted " + wavelistDb);
                	}
                	catch (IOException e) {
                		System.err.println(String.format("ERROR: Unable to delete unencrypted list file %s. %s", wavelistDb, e));
                	}
                }

                // Upgrades from below 927 delete dbs.cfg from the db directory and dateformats.xml
                // from preferences.
                if (isConversionNeeded(upgradeVersion, 927) ) {
                	String wavelist = utilProductPaths.createDbPath("dbs.cfg");
	    	   		
                	Path wavelistPath = Paths.get(wavelist);
	    	   			
        	   		try {
        	   			Files.deleteIfExists(wavelistPath);
        	   		}
        	   		catch (IOException e) {
        	   			System.err.println(String.format("ERROR: Unable to delete unencrypted list file %s. %s", wavelist, e));
        	   		}

                	final Path WAVELIST = Paths.get(utilProductPaths.getDbDirectory(), "preferences", "dateformats.xml");

                	try {
                		Files.deleteIfExists(WAVELIST);
                	}
                	catch (IOException e) {
                		System.err.println(String.format("ERROR: Unable to delete unencrypted list file %s. %s", WAVELIST, e));
                	}
                }

                if (isConversionNeeded(upgradeVersion, 963)) {

                	int existingVisitFilter = getVisitFilter(productDirectory);
                	// Reads the file again, which has not been rewritten yet, so this overrides
                	// the 923 block's map entries. Example: upgrading from 9.1.0 with no
                	// VISIT_FILTER, the 923 block puts 3 and this block replaces it with 2; an
                	// existing 1 stays 1.
                	String newVisitFilter = Integer.toString( existingVisitFilter == -1 || existingVisitFilter == 3 ? 2 : existingVisitFilter );

                	newCfgParams.put("VISIT_FILTER=", newVisitFilter);
                	newCfgParams.put("VISIT_FILTER_SAME_URL=","on");
                }
            }

            // Set on every run, including new installs and upgrades with an empty version string.
            newCfgParams.put("CUSTOM_CATEGORY_LIMIT=", "1000");

            System.out.println("Updating cfg file for the following params: ");
            // HashMap order is not insertion order, so both this listing and any appended lines
            // may come out in any order.
            newCfgParams.forEach((k, v)-> System.out.println( String.format("\t%s%s", k, v)));

            // Updates {cf|cb}s.cfg with all new parameters and their default values
            updateBaseConfigFile(productDirectory, newCfgParams);
        }

        System.out.println("------------------------------------------------------------");
        
        // Prints the JVM's full thread group tree to standard output after all work is done.
        iaPostInstall.dumpThreadGroupData();
     }
     
     /**
      * Enable log file auto delete for new install.
      */
     private static void enableLogfileAutoDelete() {
         // The duration "P2D" uses ISO-8601 notation for two days.
         KeyValueStore store = new KeyValueFile(utilProductPaths.createDbPath("kvpairs.json"));
         System.out.println( "\t\tEnable syslog log delete on and duration to 2 days for new install:" );
         store.put("KV_LOG_FILE_DELETE_LIMIT", "P2D" );
         store.put("KV_LOG_FILE_DELETE_ENABLED", "true" );
     }
     
     /**
      * Rewrites the startup script only when it still mentions service.conf, then runs it with sh.
      * Because "service_persistent.conf" does not contain "service.conf", later runs take the
      * already-updated branch and the script is not run again.
      */
     private static void updatePreserviceScript(Path PRESERVICE_STARTUP_SCRIPT_FILE) {
    	 
    	 if (Files.exists(PRESERVICE_STARTUP_SCRIPT_FILE)) {
			try {
				String preScript = new String(Files.readAllBytes(PRESERVICE_STARTUP_SCRIPT_FILE), StandardCharsets.UTF_8);
				 
				// if file still references old service.conf file, replace with new one
				if (preScript.contains("service.conf")) {
					
					Files.write(
							PRESERVICE_STARTUP_SCRIPT_FILE,
							preScript.replace("service.conf", "service_persistent.conf").getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.TRUNCATE_EXISTING);
					
					System.out.println(String.format("Preservice startup script %s updated. Now applying changes.", PRESERVICE_STARTUP_SCRIPT_FILE));
					
					final CommandRunner preRunner = new CommandRunner();
					
					if (!preRunner.executeWithLog("sh " + PRESERVICE_STARTUP_SCRIPT_FILE)) {
						System.err.println(String.format("ERROR: Executing pre-startup script %s. %s", PRESERVICE_STARTUP_SCRIPT_FILE, preRunner.getOutputLog()));
					}
					else {
						System.out.println(String.format("%s executed. %s", PRESERVICE_STARTUP_SCRIPT_FILE, preRunner.getOutputLog()));
					}
				}
				else {
					System.out.println(String.format("Preservice startup script %s already updated.", PRESERVICE_STARTUP_SCRIPT_FILE));
				}
			}
			catch (IOException e) {
				System.err.println(String.format("ERROR: While updating preservice startup script %s. %s", PRESERVICE_STARTUP_SCRIPT_FILE, e));
			}
    	 }
    	 else {
    		 System.err.println(String.format("ERROR: Preservice startup script %s not found.", PRESERVICE_STARTUP_SCRIPT_FILE));
    	 }
     }
     
     /**
      * Matches log files whose names have a further suffix after .htm or .html, such as
      * "x.html.1". Paths are collected first and deleted only after the directory stream is
      * closed. The logDir argument is not read; the directory comes from utilProductPaths instead.
      */
     private static void cleanupProfilingFiles(String logDir) {
    	  List<Path> removeFiles = new ArrayList<>();

	      try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(utilProductPaths.getLogDirectory()), "*.{htm,html}.*")) {
		      for (Path file: directoryStream) {
		    	  
		    	  removeFiles.add(file);
		      }
		  } catch (DirectoryIteratorException e) {
		      System.err.println(String.format("ERROR: Directory exception when iterating. %s", e));
		  } catch (IOException e) {
			  System.err.println(String.format("ERROR: IOException trying to inspect log directory. %s", e));
		  }
	      
	      // Prints the list of matched paths, which may be empty, before deleting them.
	      System.out.println(removeFiles);
	      
	      removeFiles.stream().forEach( file -> {
	    	  try {
	    		  // A failed delete is reported, and the loop moves on to the next file.
	    		  Files.deleteIfExists(file);
	    	  }
	    	  catch (IOException e) {
	    		  System.err.println("ERROR: Unable to delete old profiling files and locks " + file + ". " + e);
	    	  }
	      });
     }
     
     /**
      * Receives whatever getVersion returned for the product.
      */
     private static void initializeGroupsAndIds( ProductVersion product ) {
    	 GaiStartupOperation operation = new GaiStartupOperation(product);
    	 operation.run();
     }

    /**
     * Converts the old XML proxy bypass authentication configuration to JSON
     */
    private static void convertOldProxyBypassAuthentication() {

        // An existing authentication.json counts as proof that conversion already happened, so the
        // whole step, deletions included, runs at most once.
        if (!Files.exists(Paths.get(utilProductPaths.createDbPath("authentication.json")))) {
            try {
                // These three files are removed even when there is no authentication.xml to
                // convert.
                Files.deleteIfExists(Paths.get(utilProductPaths.getDbDirectory(), "restore", "restore.xml"));
                Files.deleteIfExists(Paths.get(utilProductPaths.getUtilsDirectory(), "proxy", "domains.xml"));
                Files.deleteIfExists(Paths.get(utilProductPaths.getUtilsDirectory(), "proxy", "useragents.xml"));
            }
            catch (IOException e) {
                System.err.println(String.format("ERROR: Deleting restore configuration data. %s", e));
            }

            if (Files.exists(Paths.get(utilProductPaths.createDbPath("authentication.xml")))) {
                try (FileInputStream inputStream = new FileInputStream(utilProductPaths.createDbPath("authentication.xml"))) {
                    LegacyBypassConfigReader xmlReader = new LegacyBypassConfigReader(inputStream);
                    BypassFileStorage jsonWriter = new BypassFileStorage(utilProductPaths.createDbPath("authentication.json"));
                    // The XML configs are read and written as JSON while the input stream is open;
                    // the try-with-resources then closes it.
                    jsonWriter.writeConfigs(xmlReader.readConfigs());
                }
                catch (IOException e) {
                    System.err.println(String.format("ERROR: Converting old bypass authentication information. %s", e));
                }
            }
        }
    }

    /**
     * Convert old bandwidth throttle config file
     */
    public static void convertOldBandwidthThrottleFile(){
        // Does nothing if throttlepolicies.xml is absent; otherwise the converter receives the
        // file path.
        Path oldFile = Paths.get(utilProductPaths.createDbPath("throttlepolicies.xml"));

        if (Files.exists(oldFile)){
            System.out.println("Converting file: " + oldFile.toString());
            new ThrottleConfigConverter(oldFile.toString())
                    .convert();
        }
    }

    /**
     * Rewrites policies.xml line by line. Lines naming AOL, ICQ, Microsoft Point or PC Anywhere
     * are dropped, and "Jabber" becomes "Jabber/XMPP" only on lines containing "Jabber=1". Every
     * kept line ends with the platform line separator.
     */
    public static void cleanupProtocolFile() {
        Path oldFile = Paths.get(utilProductPaths.createDbPath("policies.xml"));

        if(Files.exists(oldFile)) {
            try {
                StringBuilder sb = new StringBuilder();

                System.out.println("Cleaning file: " + oldFile.toString());

                for(String s : Files.readAllLines(oldFile, StandardCharsets.UTF_8)) {

                    if(s.contains("AOL") || s.contains("ICQ") || s.contains("Microsoft Point") || s.contains("PC Anywhere")) {
                        continue;
                    }

                    if(s.contains("Jabber=1")) {
                        sb.append(s.replace("Jabber", "Jabber/XMPP"));
                    }
                    else {
                        sb.append(s);
                    }

                    sb.append(System.lineSeparator());
                }

                // TRUNCATE_EXISTING replaces the whole file with the filtered text, so removed
                // lines do not survive at the end.
                Files.write(oldFile, sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            }
            catch(Exception e) {
                // Any failure, including a read error, leaves the file as it was before the write
                // and only prints a message.
                System.out.println("Unable to clean up policies file " + oldFile + ". " + e);
            }
        }
    }

    public static void dumpThreadGroupData() {

    	Thread thread = Thread.currentThread();
    	ThreadGroup root = thread.getThreadGroup();

    	// Climbs parent links to the topmost thread group, so list() covers every group, not just
    	// the current one.
    	while ( root.getParent() != null ) {
    		root = root.getParent();
    	}

    	root.list();
    }

    public static boolean isConversionNeeded( String upgradeVersionStr, int versionToCompare ) {

    	// Dots are removed and only the first three characters are parsed (four for a two-digit
    	// major), so "9.6.7" reads as 967 and "10.1.0" reads as 1010. The string needs enough
    	// characters once the dots are gone, or substring throws.
    	int upgradeVersion = IntParser.parse( versionToCompare, upgradeVersionStr.replaceAll("\\.", "").substring(0, upgradeVersionStr.indexOf('.') > 1 ? 4 : 3) );

    	// Example: "9.6.7RC1" keeps only "967", and the RC decrement makes it 966. A 9.6.7
    	// candidate therefore still counts as older than 967.
    	if (upgradeVersionStr.contains("RC")) {
    		upgradeVersion--;
    	}

    	System.out.println("\tRaw version int: " + upgradeVersion);

    	// Strictly less than: a source version equal to the threshold needs no conversion. Since
    	// every threshold used here is below 1000, a 10.x source version never triggers one.
    	return upgradeVersion < versionToCompare;
    }
    
    /**
     * Merges custom URL entries from categories 73 and 75 into 72, deletes the plugin list files,
     * then renames those categories to Malware in scheduled reports.
     */
    public static void convertMalwareCategories(String currentVersion ) {
    	String pluginPath = utilProductPaths.createDbPath("plugin" + utilProductPaths.getFileSeparator() + "data" + utilProductPaths.getFileSeparator());

        UrlCustomizationManager customUrlEntryManager = new UrlCustomizationManager( utilProductPaths.createDbPath("customUrlEntries.xml") );
    	customUrlEntryManager.load();

    	boolean changesMade = false;
    	String spywareCatName = "Spyware/Malicious";
    	String phishingCatName = "Phishing/Fraud";
    	String hackingCatName = "Hacking";
    	String malwareCatName = "Malware";
    	int spywareCatID = 73;
    	int phishingCatID = 75;
    	int malwareCatID = 72;

    	// The URLs are copied into a new list before the loop, so adding entries through the
    	// manager cannot change what is being iterated.
    	List<String> urls = new ArrayList<>(customUrlEntryManager.getCategoryUrls( spywareCatID ));

    	for ( String url : urls ) {
    		changesMade = true;
    		// Each URL is re-added under category 72 with -1 as the third argument.
    		customUrlEntryManager.addCategoryUrl(malwareCatID, url, -1);
    	}

        urls = new ArrayList<>(customUrlEntryManager.getCategoryUrls(phishingCatID));
        for ( String url : urls ) {
        	changesMade = true;
        	customUrlEntryManager.addCategoryUrl(malwareCatID, url, -1);
        }

        if (!customUrlEntryManager.getCategoryUrls(spywareCatID).isEmpty()) {
        	changesMade = true;
        	customUrlEntryManager.removeCategoryUrls( spywareCatID );
        }

        if (!customUrlEntryManager.getCategoryUrls(phishingCatID).isEmpty()) {
        	changesMade = true;
        	customUrlEntryManager.removeCategoryUrls( phishingCatID );
        }

        // Before saving, a ".mod" copy of the customUrlEntries.xml file is taken, and the two old
        // categories are removed only when something changed.
        if (changesMade) {
        	customUrlEntryManager.removeCategory(spywareCatID);
        	customUrlEntryManager.removeCategory(phishingCatID);
        	FileUtil.copyFile(customUrlEntryManager.getFilePath(), customUrlEntryManager.getFilePath() + ".mod");
        	customUrlEntryManager.saveToDisk();
        }

    	String[] listfiles = {
    		pluginPath + "data.war",
            pluginPath + "wavecrest_list",
            pluginPath + "cust_categories_list",
            pluginPath + "custom_categories.csv",
            pluginPath + "categories.bin"
        };
        // These deletions run on every call, whether or not any custom URLs changed.
        for (String f : listfiles) {
            System.out.println("Delete: " + f);
            FileUtil.deleteFile(f);
        }

        // Reports are loaded with the source version string handed to the manager.
        ScheduledReportManager reportManager = new ScheduledReportManager(utilProductPaths.getScheduleDirectory(), currentVersion );
        reportManager.reload();

        /* Update report lists */
        for( ScheduleItem report : reportManager.getReports() ) {
            // Reset for each report, so a report is saved only when it named at least one of the
            // three merged categories.
            changesMade = false;
            Set<String> categories = report.getReport().getSelectedCategories();

            // Spyware/Malicious, Phishing/Fraud and Hacking are all replaced by a single Malware
            // entry in the report's own category set, which saveReport then writes.
            if (categories.contains(spywareCatName) || categories.contains(phishingCatName)
                    || categories.contains(hackingCatName)) {

                changesMade = true;
                categories.remove(phishingCatName);
                categories.remove(hackingCatName);
                categories.remove(spywareCatName);

                categories.add(malwareCatName);
            }

            if( changesMade ) {
                try {
                    reportManager.saveReport(report);
                    System.out.println("Modified Scheduled Report File: " + report.getTitle());
                }
                catch(IOException e) {
                    System.out.println("ERROR: Could not update scheduled report file: " + report.getTitle() + ". " + e);
                }
            }
        }
    }

    /**
     * Matches the text CLOUD_SYSTEM=true anywhere in the file; any other value, or no such line,
     * means not cloud.
     */
    public static boolean isCloudConfigured(String productDirectory) {
        String cfsCfgPath = utilProductPaths.createDbPath(productDirectory.equalsIgnoreCase("cyblock") ? "cbs.cfg" : "cfs.cfg");
		String configContents = new FileUtil().readFile(cfsCfgPath, true);

		return configContents.contains("CLOUD_SYSTEM=true");
	}

    /**
     * Returns -1 when the cfg has no VISIT_FILTER= line or the file cannot be read.
     */
    private static int getVisitFilter(String productDirectory) {

        String cfConfig;

        if ( productDirectory.equalsIgnoreCase("cyblock")) {
            cfConfig = utilProductPaths.createDbPath("cbs.cfg");
        }
        else {
            cfConfig = utilProductPaths.createDbPath("cfs.cfg");
        }
        try {
            // Lines containing "VISIT_FILTER_SAME_URL=" do not match, because "_" follows
            // VISIT_FILTER there instead of "=".
            Stream<String> stream = Files.lines(Paths.get(cfConfig));

            Optional<String> optional = stream
                    .filter(line -> line.contains("VISIT_FILTER="))
                    .findFirst();

            if (!optional.isPresent())
                return -1;

            // Example: "VISIT_FILTER=2" splits into "VISIT_FILTER" and "2", giving 2.
            return Integer.parseInt(optional.get().split("=")[1]);
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        }

        return -1;
    }

    /**
     * Builds the product version from the first PRODUCT_CODE= value plus the cloud flag, and
     * returns null if the cfg cannot be read.
     */
    private static ProductVersion getVersion(String productDirectory) {
        String cfConfig;

        if ( productDirectory.equalsIgnoreCase("cyblock")) {
            cfConfig = utilProductPaths.createDbPath("cbs.cfg");
        }
        else {
            cfConfig = utilProductPaths.createDbPath("cfs.cfg");
        }
        try {
            Stream<String> stream = Files.lines(Paths.get(cfConfig));

            Optional<String> optional = stream
                    .filter(line -> line.contains("PRODUCT_CODE="))
                    .findFirst();

            // UnexpectedException is an IOException, so the catch below also handles it, and the
            // method returns null.
            if (!optional.isPresent())
                throw new UnexpectedException(String.format("Could not retrieve PRODUCT_CODE from config file (%s)", cfConfig));

            return VersionFactory.createProduct(optional.get().split("=")[1], isCloudConfigured(productDirectory));
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        }

        return null;
    }

    /**
     * Writes username_setting=off only when the parameter is absent, so an existing value survives
     * upgrades.
     */
    private static void updateCloudInstall() {
        final String KEY = "username_setting";

        String value = proxyConfiguration.getInstance().getParameter(KEY);

        if (value == null) {
            System.out.println("Did not find username setting, set to off.");
            proxyConfiguration.getInstance().setParameter(KEY, "off");

            // Persists the change and prints whether the write succeeded.
            boolean res = proxyConfiguration.getInstance().toDisk();

            System.out.println("Set username off? " + res);
        } else {
            System.out.println("Found username setting: " + value);
        }
    }

    /**
     * Updates the product's base cfg file with the given parameters, appending those not yet present.
     *
     * @param productDirectory
     * @param map
     */
    public static void updateBaseConfigFile(String productDirectory, HashMap<String, String> map) {
    	FileUtil fUtil = new FileUtil();
        String cfConfig;

        if ( productDirectory.equalsIgnoreCase("cyblock")) {
            cfConfig = utilProductPaths.createDbPath("cbs.cfg");
        }
        else {
            cfConfig = utilProductPaths.createDbPath("cfs.cfg");
        }

        System.out.println("Config File: " + cfConfig);

        // The whole cfg is read into memory and rebuilt in sb, then written back in one call.
        String configContents = fUtil.readFile(cfConfig, true);
        BufferedReader reader = new BufferedReader(new StringReader(configContents));
        StringBuilder sb = new StringBuilder();

        try {
            // Update entries of configuration file
            String lineRead = reader.readLine();
            boolean paramSet = false;

            while (lineRead != null) {
                paramSet = false;
                for (String key : map.keySet()) {
                    // Example: with key "VISIT_FILTER=" and value "2", the line "VISIT_FILTER=3"
                    // is replaced by "VISIT_FILTER=2".
                    if (lineRead.startsWith(key)) {
                        // The key is removed from the map once matched, and the loop breaks right
                        // away, so the keySet is not iterated after the change. A later line with
                        // the same prefix is kept as it is.
                        sb.append(key).append(map.remove(key)).append("\n");
                        // Drops the trailing "=" from the key for the log line.
                        System.out.println("Updated: " + key.substring(0, key.length() - 1));
                        paramSet = true;
                        break;
                    }
                }
                if (!paramSet) {
                    sb.append(lineRead).append("\n");
                }

                lineRead = reader.readLine();
            }

            // Only keys that never matched a line are left here, and they are appended at the end
            // of the file.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append(entry.getKey()).append(entry.getValue()).append("\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                // Ignore
            }
        }

        // If reading failed partway, sb holds only the lines processed so far, and those are what
        // gets written.
        fUtil.writeFile(cfConfig, sb.toString(), true);
    }

    /**
     * Checks the plugins.xml file info for "/v10/". If absent, it deletes plugins.xml and copies
     * the regular files from the plugin data path.
     */
    public static void changeToVersion10List() {
        final String listNumFilePath = utilProductPaths.createPluginPath("plugins.xml");
        final String listNumFileInfo = FileUtil.getFileInfo(listNumFilePath).toString();

        if(!listNumFileInfo.contains("/v10/")) {  // Only continue if not already on the version 10 list
            FileUtil.deleteFile(listNumFilePath);
            FileUtil.copyFiles(utilProductPaths.createPluginPath("data"), file -> file.isFile());
        }
    }

    /**
     * Creates the props directory if needed (one level only) and overwrites TESTING.properties
     * with a single list.download.currentday.offset entry.
     */
    public static void editListDownloadOffset(int currentDay) {

        PrintWriter pw = null;

        try {
            File filepath = new File(utilProductPaths.getUtilsDirectory() + "/props/");

            if(!filepath.exists()) {
                filepath.mkdir();
            }

            File f = new File(utilProductPaths.getUtilsDirectory() + "/props/TESTING.properties");
            pw = new PrintWriter(f);
            pw.println("list.download.currentday.offset = " + currentDay);
        }
        catch(FileNotFoundException f) {
            // Errors are logged only if the logging instance is ready; otherwise they are dropped.
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "editListDownloadOffset", "FileNotFoundException: " + f.getMessage());
            }
        }
        catch(Exception e) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "editListDownloadOffset", "Exception: " + e.getMessage());
            }
        }
        finally {
            // The PrintWriter is closed in finally, which also flushes the single line to the
            // file.
            if(null != pw) {
                pw.close();
            }
        }
    }
}
