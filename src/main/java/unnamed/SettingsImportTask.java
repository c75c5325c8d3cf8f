/*
 * Restores settings from a backup zip archive on a background thread, in two passes. The task
 * holds an ordered set of FileType handlers, with CIPHER always put first by the constructor. In
 * the first pass, run walks every zip entry once per handler and passes each entry whose name
 * matches that handler's pattern to processEntry, which either gathers parsed records into one
 * shared ImportState or copies the file to disk. In the second pass, each handler's processState
 * applies what was gathered to the live system, in the same order. A failed result in either pass
 * stops the run, and callers poll getStatus and getMessage for the outcome.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import wc.browser.accounts.browserUserAccountData;
import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.list.UrlCustomizationManager;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.policy.policyDataSSL;
import wc.utils.utilProductPaths;

/**
 * Runs as its own thread, so a caller builds the task, adds processors, calls start and then
 * polls; the status and message fields are volatile so the polling thread sees the values run last
 * wrote.
 */
public class SettingsImportTask extends Thread {
    /**
     * Tag passed as the first argument to all the log calls in this class, so its entries can be
     * told apart from other modules.
     */
    private static final String TASK_NAME = "SettingsImportTask";

    /**
     * Matches one gai record: thirteen non-empty, pipe-free fields split by '|', where fields 2
     * and 4 must be digits, optionally followed by exactly two more fields. Groups 14 and 15 are
     * null when that pair is absent. For "bob|0|a|12|u|f|f|f|f|f|bob@x|f|f", group 1 is "bob",
     * group 2 is "0", group 4 is "12", group 5 is "u" and group 11 is "bob@x". A line with an
     * empty field or with fourteen fields does not match.
     */
    private static final Pattern LINE_PATTERN = Pattern
            .compile("^([^\\|]+)\\|(\\d+)\\|([^\\|]+)\\|(\\d+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)(?:\\|([^\\|]+)\\|([^\\|]+)){0,1}$");
        

    /**
     * Keys that CFG.processEntry keeps from cfs.cfg or cbs.cfg; any other key is dropped while
     * reading, so it never reaches processState. Each key here has its own case in the switch in
     * CFG.processState, so a key added here also needs a case there, or it falls to the default
     * branch and is only logged.
     */
    private static final Set<String> CFG_KEYS = new HashSet<>(
            Arrays.asList("ORGANIZATION_NAME",
                "LOGIN_NAME_CASE_SENSITIVITY",
                "WINDOWS_DOMAIN_NAME",
                "IMPORT_SCHEDULE_TIME",
                "IMPORT_ALL",
                "ADMINISTRATORS_EMAIL_ADDRESS_FROM",
                "ADMINISTRATORS_EMAIL_ADDRESS_TO",
                "EMAIL_USERNAME",
                "EMAIL_PASSWORD",
                "EMAIL_SSL",
                "EMAIL_SERVER",
                "EMAIL_SERVER_PORT",
                "EMAIL_SUBJECT_SERVER_NAME",
                "DOWNLOAD_AUTOMATIC_UPDATE",
                "DOWNLOAD_HOUR",
                "DOWNLOAD_HOUR_AMPM",
                "DOWNLOAD_EMAIL_CONFIRMATION",
                "USE_HTTP_PROXY",
                "HTTP_PROXY_HOST",
                "HTTP_PROXY_PORT",
                "HTTP_PROXY_DOMAIN",
                "HTTP_PROXY_USERNAME",
                "HTTP_PROXY_PASSWORD",
                "TIMEZONE_ADJUST",
                "INTERACTIVE_REPORT_PASSWORD_REQUIRED",
                "OTHERWISE_ENABLED",
                "OTHERWISE_DAY",
                "OTHERWISE_HOUR",
                "LDAP_AUTO",
                "LDAP_RUNTIME"));
    
    

    //
    // Status codes
    //
    public enum Status {
        /**
         * Set by the constructor, before the thread is started.
         */
        STARTED,
        /**
         * Set as the first step of run.
         */
        PROCESSING,
        /**
         * Set only after both passes of run finish with no failed result and no exception.
         */
        COMPLETED,
        /**
         * Set by each catch block in run, which also puts the reason into message.
         */
        ERROR
    }

    //
    // Stores a record from old gai file
    //
    private static class ImportRow {
        // User ID
        private String name;
        /**
         * Taken from field 5 of the matched line.
         */
        private String type;
        /**
         * Taken from field 11 of the matched line.
         */
        private String value;
        /**
         * Field 14 of the line, or "default" when the optional pair is absent.
         */
        private String mode;
        /**
         * Field 15 of the line, or "-" when the optional pair is absent.
         */
        private String extra;
        /**
         * Field 4 of the line; the id of this user's group in groupRecords, which toText follows
         * upward to write the group names.
         */
        private int groupId;
    }

    //
    // Stores the group (ou tree) loaded from the old gai file
    //
    private static class GroupRecord {
        /**
         * Field 1 of the group line; remapGroups compares it exactly with a child's name and, when
         * it is a parent, ignoring case with the node's name.
         */
        private String name;
        // Parent ID
        private long parentId;
        // ID on current system
        private long mappedId = -1;
    }

    /**
     * A custom category read from customUrlEntries.xml, kept in ImportState.categories under its
     * index in that file.
     */
    private static class CategoryRecord {
        /**
         * Name passed to addCategory when the category is created again.
         */
        private String name;
        /**
         * Id returned by addCategory in CUSTOM_URL.processState; it stays 0 until then, so it is
         * read only after the category loop has run.
         */
        private int remoteId;
    }

    /**
     * A custom application read from customUrlEntries.xml, kept in ImportState.applications under
     * its index in that file.
     */
    private static class ApplicationRecord {
        /**
         * Name passed to addApplication when the application is created again.
         */
        private String name;
        // ID on local system
        private int remoteId;
        /**
         * Index of the application's category in the file; values of 1000 or more are looked up in
         * categories and replaced with that record's remoteId.
         */
        private int catIndex;
    }

    /**
     * One URL line from customUrlEntries.xml, with the category and application indexes from that
     * file.
     */
    private static class UrlEntryRecord {
        /**
         * Filled from CategoryData.toString and passed as is to addCategoryUrl.
         */
        private String text;
        /**
         * Category index in the file; values of 1000 or more are mapped to the new category id,
         * lower values pass through unchanged.
         */
        private int catIndex;
        /**
         * Application index in the file; values of 100000 or more are mapped to the new
         * application id, lower values pass through unchanged.
         */
        private int appIndex;
    }

    //
    // Shared state for the import process
    //
    private static class ImportState {
        // old Groups/OUs -by id
        private final Map<Long, GroupRecord> groupRecords = new HashMap<>();
    
        // users
        private final Map<String, ImportRow> rowsByName = new HashMap<>();
    
        // old policies restored from zip file
        private final List<policyData> policies = new ArrayList<>();
    
        // old custom categories from zip file
        private final Map<Integer, CategoryRecord> categories = new HashMap<>();
    
        // old applications from zip file
        private final Map<Integer, ApplicationRecord> applications = new HashMap<>();
    
        // old URL and category values from zip file
        private final List<UrlEntryRecord> urlEntries = new ArrayList<>();
    
        // config restored from file
        private final Map<String, String> cfgValues = new HashMap<>();
    
        /**
         * Device passed to every ServiceLocator call the handlers make, so all reads and writes go
         * to the same target.
         */
        private final DeviceAddress context;

        /**
         * Set only by the CIPHER handler and read by the ACCESS_ACCOUNTS and LDAP readers and by
         * the HTTP_PROXY_PASSWORD case; it stays null when no entry matches the CIPHER pattern.
         */
        private CipherKey cipher;

        // old ad configs
        private final List<adConfigurationData> adConfigs = new ArrayList<>();

        // old user accounts
        private final List<browserUserAccountData> accounts = new ArrayList<>();

        /**
         * Names of the report entries copied so far; while it is empty, the next report entry
         * first wipes the reports folder.
         */
        private final List<String> reportFiles = new ArrayList<>();
        /**
         * Names of the gai entries copied so far; while it is empty, the next gai entry first
         * wipes the gai folder.
         */
        private final List<String> gaiFiles = new ArrayList<>();
        /**
         * Name of the last entry matched by POLICIES_NONCLOUD; processState only checks it for
         * null to choose its log line.
         */
        private String policyFile;
        /**
         * Name of the last entry matched by REPORTTEMPLATES_NONCLOUD; null means no such entry was
         * found.
         */
        private String reportTemplateFile;
        /**
         * Name of the last entry matched by CUSTOMURLS_NONCLOUD; null means no such entry was
         * found.
         */
        private String customUrlFile;
    
        /**
         * Built once per run, so data gathered in the first pass is lost if the task fails and is
         * run again.
         */
        private ImportState( DeviceAddress context ) {
            this.context = context;
        } // constructor
    
        /**
         * Writes one line per user in the form name|type|value|mode|extra followed by that user's
         * group names, innermost first. The five fixed fields come before the group names, which
         * GAI.processState reads from token indices 6 to 11. Lines come out in HashMap order, so
         * their order is not fixed.
         */
        private String toText() {
            StringBuilder dest = new StringBuilder();
            for (ImportRow row: rowsByName.values()) {
                dest.append( row.name ).append( "|" );
                dest.append( row.type ).append( "|" );
                dest.append( row.value ).append( "|" );
                dest.append( row.mode ).append("|");
                dest.append(row.extra);
                appendGroupChain(row.groupId, dest);
                dest.append("\n");
            } // loop through rows
            
            return dest.toString();
        } // toText
    
        /**
         * Appends "|name" for the given group and then, recursively, for its parent, ending at an
         * id missing from groupRecords or at the group named "Enterprise". With group 5 "Sales"
         * (parent 3), group 3 "East" (parent 1) and group 1 "Enterprise", a user in group 5 gets
         * "|Sales|East" appended.
         */
        private void appendGroupChain(long groupId, StringBuilder dest) {
            if ( groupRecords.containsKey( groupId ) ) {
                GroupRecord group = groupRecords.get( groupId );
                
                // The match is exact and case-sensitive; the "Enterprise" group ends the chain and
                // is itself not written.
                if ( group.name.equals( "Enterprise" ) ) {
                    return;
                }
                    
                dest.append( "|" ).append( group.name );
                appendGroupChain( group.parentId, dest );
            }
            
        } // appendGroupChain
        
    } // ImportState

    //
    // The result returned from the file processor for an entry in the zip file or from the overall state processor
    //
    private static class ProcessResult {
        /**
         * Text results keyed by name; run reads only "message", which becomes the ImportException
         * text, while GAI also puts "lines" and "users.affected" here.
         */
        private final Map<String, String> values = new HashMap<>();
        // Success/fail 
        private boolean success = true;
        // Any error
        private Exception error = null;
    } // ProcessResult

    /**
     * Two-phase contract for each file type: processEntry is called once for each zip entry whose
     * name matches the type's pattern, and processState is called once after every entry has been
     * read, even when no entry matched. A result with success false from either method stops run.
     */
    private interface FileHandler2 {
        /**
         * Called during the first pass; the stream belongs to the open ZipFile and is read here
         * without being closed.
         */
        ProcessResult processEntry( String fileName, InputStream stream, ImportState state );
        /**
         * Called during the second pass, in the same order as the processors set.
         */
        ProcessResult processState( ImportState state );
    } // FileHandler2

    /**
     *
     * Annotated exception for the import process
     */
    private static class ImportException extends RuntimeException {

        private ImportException() {
            super();
        } // constructor
    
        /**
         * The message given here becomes the task message when run catches the exception.
         */
        private ImportException( String message ) {
            super( message );
        } // constructor
    } // ImportException


    /**
     * Each constant pairs a regex over the zip entry name with its handler. Most patterns accept
     * "cyblock" or "cf" as the top folder and either kind of slash as separator, so names written
     * with Windows or Unix separators both match. Some constants share a pattern (CUSTOM_URL and
     * CUSTOMURLS_NONCLOUD, POLICIES and POLICIES_NONCLOUD, GAI and GAI_NONCLOUD); which ones run
     * is decided by the names passed to addProcessor.
     */
    private enum FileType {

        /**
         * Matches gai files such as "cf/db/gai/gai3.cfg" or "cyblock\db\gai\gai12.cfg", parses
         * their lines into users and groups, then imports the users in processState.
         */
        GAI( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)gai(\\\\|/)gai\\d+.cfg$" ), new FileHandler2() {

            @Override
            public ProcessResult processEntry( String name, InputStream inputStream, ImportState state ) {
                // Stays successful unless reading throws; lines that do not match LINE_PATTERN are
                // skipped without any log line.
                ProcessResult result = new ProcessResult();
                
                try {
                    InputStreamReader in = new InputStreamReader( inputStream );
                    BufferedReader reader = new BufferedReader( in );
                    
                    // Every matching gai file adds to the same two maps, so users and groups from
                    // all files end up in one set.
                    for ( String temp; (temp = reader.readLine()) != null; ) {
                        
                        // Only lines whose first character is '#' are skipped here; other lines
                        // that do not match the pattern are dropped by the matcher check.
                        if ( temp.startsWith( "#" ) ) {
                            continue;
                        }
                        
                        Matcher matcher = LINE_PATTERN.matcher( temp );
                        
                        // Store user if the group id is 0, otherwise store the group
                        if ( matcher.matches() ) {
                            ImportRow row;
                            GroupRecord group;
                            
                            // A second field of "0" marks a user line; any other value is the
                            // group's own id. For "Sales|5|...|3|...", group 5 named "Sales" is
                            // stored with parent 3.
                            if ( matcher.group( 2 ).equals( "0" ) ) {
                                
                                // Create new user or retrieve existing one
                                if ( !state.rowsByName.containsKey( matcher.group( 1 ) ) ) {
                                    // A name seen again in this or a later gai file reuses the
                                    // same row, so the last line for that name sets all of its
                                    // fields.
                                    row = new ImportRow();
                                    state.rowsByName.put( matcher.group( 1 ), row );
                                    
                                } else {
                                    row = state.rowsByName.get( matcher.group( 1 ) );
                                }
                                
                                // Set record data from line data
                                row.name = matcher.group( 1 );
                                // Field 11 goes into value and field 5 into type; toText writes
                                // them in the order type then value.
                                row.value = matcher.group( 11 );
                                row.type = matcher.group( 5 );
                                // Field 4 is digits only, but a value beyond int range throws
                                // NumberFormatException, which is not caught here and is reported
                                // by run as an error.
                                row.groupId = Integer.parseInt( matcher.group( 4 ) );
                                // Lines with only thirteen fields fall back to "default" for mode
                                // and "-" for extra, so toText never writes null for them.
                                row.mode = matcher.group( 14 ) == null ? "default" : matcher.group( 14 );
                                row.extra = matcher.group( 15 ) == null ? "-" : matcher.group( 15 );
                                                                
                            } else {
                                
                                // Create new Group or retrieve existing one
                                if ( !state.groupRecords.containsKey( Long.parseLong( matcher.group( 2 ) ) ) ) {
                                    group = new GroupRecord();
                                    state.groupRecords.put( Long.parseLong( matcher.group( 2 ) ), group);
                                    
                                } else {
                                    group = state.groupRecords.get( Long.parseLong( matcher.group( 2 ) ) );
                                }
                                
                                // Set record data from line data
                                group.name = matcher.group( 1 );
                                // The parent id is parsed as an int and widened into the long
                                // field; appendGroupChain and remapGroups look it up as a key in
                                // groupRecords.
                                group.parentId = Integer.parseInt( matcher.group( 4 ) );
                                
                            }
                        }
                        
                    } // loop through lines
                                        
                } catch (IOException ex) {
                    result.error = ex;
                    result.success = false;
                }
                
                return result;
                
            } // processEntry


            @Override
            public ProcessResult processState( ImportState state ) {
                // Builds the gathered users into pipe-delimited text and feeds it to the text-file
                // importer, then runs the import operation through the account service and turns
                // its outcome into the result.
                final String MODULE = "GAI$processStateData";
                ProcessResult result = new ProcessResult();
                gaiImportTextfileData data = new gaiImportTextfileData();
                
                // The token indices set here must follow the field order written by
                // ImportState.toText; changing one without the other moves the user, name, mail or
                // group fields.
                data.delimiterSet( "|" );
                data.userTokenIndexSet( 1 );
                data.fullnameTokenIndexSet( 2 );
                data.emailTokenIndexSet( 3 );
                data.parent1TokenIndexSet( 6 );
                data.parent2TokenIndexSet( 7 );
                data.parent3TokenIndexSet( 8 );
                data.parent4TokenIndexSet( 9 );
                data.parent5TokenIndexSet( 10 );
                data.parent6TokenIndexSet( 11 );
                // The reader is built from toText at this point, so it holds every user gathered
                // from all gai entries in the first pass.
                data.importReaderSet( new StringReader( state.toText() ) );
                
                // Starts as null so the finally block can tell whether the service lookup got far
                // enough to need a refresh.
                AccountService session = null;
                
                try {
    
                    session = ServiceLocator.getAccountService( state.context );
                    
                    ImportJob job = new ImportJob(state.context);
                    job.setEnabled(false);
                    
                    IdEntryValidator validator = new IdEntryValidator(session.getIdNormalizer());
    
                    wc.utils.gai.gaiImportTextfileData.ImportStats stats = data.importTextfile(job, validator);
    
                    // The stats from the text parse and the operation result are both used below
                    // to pick one of three outcomes.
                    GaiOperationResult operationResult = session.newImportOperation(job).provide();
    
                    // Any failure fails the result with a fixed message; otherwise zero imported
                    // lines fail with "No GAI to import"; otherwise the result succeeds and
                    // carries the counts. A failed result here stops run before later handlers
                    // reach processState.
                    if (operationResult.getFailures().size() > 0) {
                    
                        result.success = false;
                        result.values.put("message", "Error importing Groups and IDs");
                    
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(TASK_NAME, MODULE, "Error importing GRoups and IDs during sync");
                            
                            // For each failure key, joins the names of its users with commas, so
                            // the log line reads like "GAI ERROR: key->ann,bob".
                            for (Map.Entry<String, Collection<GaiUser>> entry : operationResult.getFailures().entrySet()) {
                                
                                StringBuilder builder = new StringBuilder();
                                Iterator<GaiUser> iter = entry.getValue().iterator();
                                
                                while (iter.hasNext()) {
                                    builder.append(iter.next().getName());
                                    
                                    if (iter.hasNext()) {
                                        builder.append(",");
                                    } // if there is another one
                                    
                                } // iterator
                                
                                logging.getInstance().perr(TASK_NAME, MODULE, String.format("GAI ERROR: %s->%s", entry.getKey(), builder.toString()));
                            } // for each failure
                            
                        } // if we can log to perr
    
                    } else if (stats.countImported() == 0) {
                        // The "lines" value is put before success is set to false; run only reads
                        // "message" from a failed result.
                        result.values.put("lines","0");
                        result.success = false;
                        result.values.put("message", "No GAI to import");
                    
                    } else {
                        // countNonFatal is stored as "users.affected" and countDataLines as
                        // "lines", both as decimal strings.
                        result.values.put("users.affected", String.valueOf(operationResult.countNonFatal()));
                        result.values.put("lines", String.valueOf(stats.countDataLines()));
                    } // if we had a problem
    
                } catch (Exception ex) {
                    // Any exception, a failed service lookup included, becomes a failed result
                    // with this message instead of leaving the method, so run reports it as an
                    // ImportException.
                    result.values.put("message", "Unknown exception encountered running textfile import: " + ex.getMessage());
                    result.success = false;
                    ex.printStackTrace(System.err);
                    
                } finally {
                    
                    if (null != session) {
                        // Runs after success and failure alike, but only when a session was
                        // obtained.
                        session.refresh();
                    } // if we have a session    
                    
                } // try/catch
                
                return result;
                
            } // processStateData
            
        }), // GAI FILE TYPE
        
        /**
         * Reads custom categories, applications and URL entries from customUrlEntries.xml into
         * ImportState, then processState clears the store and creates them again with new ids.
         */
        CUSTOM_URL( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)customUrlEntries.xml$" ), new FileHandler2() {

            @Override
            public ProcessResult processEntry( String name, InputStream inputStream, ImportState state ) {
                final String MODULE = "CUSTOM_URL$processZipEntry";
                // Stays successful unless the parser reports that the XML did not parse.
                ProcessResult result = new ProcessResult();
                // If the xml does not parse, a log line is written and the result is marked
                // failed, so run stops before processState clears the existing custom entries.
                CustomUrlParser parser = new CustomUrlParser( inputStream );
                
                // Top check for validity of the xml
                if ( parser.isParsed() ) {
                    // The parser returns a mixed list, so each element is sorted by its runtime
                    // class into one of the three ImportState collections.
                    for (Object o : parser.getEntries()) {
                        
                        if ( o instanceof UrlCustomizationManager.CategoryInfo ) {
                            UrlCustomizationManager.CategoryInfo info = (UrlCustomizationManager.CategoryInfo) o;
                            
                            // Check for validity/skip from save class
                            if (info.getName() != null) {
                                CategoryRecord record = new CategoryRecord();
                                
                                record.name = info.getName();
                                
                                // Keyed by the category's index in the file; an index seen twice
                                // keeps the last record.
                                state.categories.put(info.getCatIndex(), record);
                            } // if valid
                            
                        } else if ( o instanceof UrlCustomizationManager.ApplicationInfo ) {
                            UrlCustomizationManager.ApplicationInfo info = (UrlCustomizationManager.ApplicationInfo) o;
                            
                            // Check for validity/skip from save class
                            if (info.getName() != null) {
                                ApplicationRecord record = new ApplicationRecord();
                                
                                record.name = info.getName();
                                record.catIndex = info.getCatIndex();
                                
                                // Keyed by the application's index in the file; its category index
                                // is kept so processState can map it to the new category id.
                                state.applications.put(info.getAppIndex(), record);
                            } // if valid
                            
                        } else if ( o instanceof UrlCustomizationManager.CategoryData ) {
                            // URL entries are kept in file order with no check, since processState
                            // maps their indexes when it adds them.
                            UrlCustomizationManager.CategoryData data = (UrlCustomizationManager.CategoryData) o;
        
                            UrlEntryRecord record = new UrlEntryRecord();
                            
                            record.catIndex = data.getCatIndex();
                            record.appIndex = data.getAppIndex();
                            record.text = data.toString();
                            
                            state.urlEntries.add(record);
                            
                        } else {
                            // Objects of any other class are logged and skipped without failing
                            // the result.
                            if ( logging.getInstance().perrReady() ) {
                                logging.getInstance().perr( TASK_NAME, MODULE, "Found Unexpected Object of class " + o.getClass().toString() );
                            }
                        }
                        
                    } // loop through each entry
                    
                } else {
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE, "Failed to read customurlentries.xml, parser failed" );
                    }
                    result.success = false;
                }
                
                return result;
                
            } // processEntry
    
        
            @Override
            public ProcessResult processState( ImportState state ) {
                // Clears the store, creates categories, then applications, then URLs, so each
                // later step can use the new ids from the step before. This runs whenever
                // CUSTOM_URL is a processor, even if no entry matched it.
                final String MODULE = "CUSTOM_URL$processStateData";
                ProcessResult result = new ProcessResult();

                // The custom ranges are set up with 1000 and 100000, the same numbers the loops
                // below use to tell custom indexes, which are mapped, from lower ones, which pass
                // through unchanged.
                ServiceLocator.getUrlCategoryStore(state.context).clearAll();
                ServiceLocator.getUrlCategoryStore(state.context).initCustomCategories(1000);
                ServiceLocator.getUrlCategoryStore(state.context).initCustomApplications(100000);


                // Categories must be added before applications and URLs, because their remoteId is
                // read by the two loops that follow.
                for (CategoryRecord record : state.categories.values()) {
                    record.remoteId = ServiceLocator.getUrlCategoryStore(state.context).addCategory(record.name);
                } // loop
          
                // then apps!
                for (ApplicationRecord record : state.applications.values()) {
                    // An application whose catIndex is 1002 is added under
                    // categories.get(1002).remoteId, while one whose catIndex is 15 keeps 15. If
                    // no category was gathered for a custom index, get returns null and the
                    // NullPointerException is reported by run as an error.
                    record.remoteId = ServiceLocator.getUrlCategoryStore(state.context).addApplication(
                            record.name,
                            (record.catIndex >= 1000 ? state.categories.get(record.catIndex).remoteId : record.catIndex));
                } // loop for applications
                
                // now pair up the entries
                for (UrlEntryRecord record : state.urlEntries) {
                    // Both indexes are mapped: a catIndex of 1000 or more becomes that category's
                    // new id, and an appIndex of 100000 or more becomes that application's new id;
                    // lower values are passed as they are.
                    ServiceLocator.getUrlCategoryStore(state.context).addCategoryUrl(
                            (record.catIndex >= 1000 ? state.categories.get(record.catIndex).remoteId : record.catIndex),
                            record.text,
                            (record.appIndex >= 100000 ? state.applications.get(record.appIndex).remoteId
                            : record.appIndex));
                    
                } // loop for url categories/URls
                
                // reload the custom entries and categories
                boolean reloaded = ServiceLocator.getPluginView( state.context ).getConfig().reloadCustomEntriesAndCategories();
                
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(TASK_NAME, MODULE, "List Reload Successful? " + reloaded);
                } // enabled?

                return result;
                
            } // processStateData
            
        
        }), // CUSTOM URL
    
        /**
         * Parses policies.xml, keeps policies whose type has a store, then processState removes
         * the current policies other than "Default", remaps group ids onto the live group tree and
         * saves the imported ones.
         */
        POLICIES( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)policies.xml$" ), new FileHandler2() {
        
            @Override
            public ProcessResult processEntry( String name, InputStream inputStream, ImportState state ) {
                final String MODULE = "POLICIES$processZipEntry";
                ProcessResult result = new ProcessResult();

                // A policy whose type uid gets no store from getPolicyData is dropped here with no
                // log line; only kept policies are logged.
                PolicyDataParser.parse( inputStream )
                    .stream()
                    .forEach( policy -> {
                        if ( null != ServiceLocator.getPolicyData( state.context, policy.typeUidGet() ) ) {
                            
                            state.policies.add(policy);
                            
                            if (logging.getInstance().pmedReady()) {
                                
                                logging.getInstance().pmed(TASK_NAME, MODULE, String.format("Found Policy to import: %s->%s",
                                        policy.typeUidGet(),
                                        policy.uidGet()));
                            } // if we are enabled
                            
                        } // if the type is valid
                    } ); // loop

                return result;
                
            } // processEntry
            
                    
            @Override
            public ProcessResult processState( ImportState state ) {
                // Clears, remaps, then saves: the non-Default policies in the four stores are
                // removed first, then group ids are mapped, then each gathered policy is saved.
                // Its result is always successful.
                final String MODULE = "POLICIES$processStateData";
                ProcessResult result = new ProcessResult();
                
                // clear everything but default
                for (policyDataBlock entry : ((BlockRepository) ServiceLocator.getPolicyData( state.context, "BLOCK" ))
                    .filter(PolicyStore.Defaults.INSTANCE))
                {
                    // Entries whose uid is "Default", in any letter case, are kept; every other
                    // entry returned by the filter is removed.
                    if ( !entry.uidGet().equalsIgnoreCase( "Default" )) {
                        
                        ((BlockRepository) ServiceLocator.getPolicyData( state.context, "BLOCK" ))
                            .remove(entry);
                        
                    } // if not default
                }

                // Same removal as above, for the content policy store.
                for  (policyDataBlockContent entry : ((PolicyContentRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_CONTENT" ))
                    .filter(PolicyStore.Defaults.INSTANCE))
                {
                    if ( !entry.uidGet().equalsIgnoreCase( "Default" )) {
                        
                        ((PolicyContentRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_CONTENT" ))
                            .remove(entry);
                        
                    } // if not default
                }
                
                // Same removal as above, for the protocol policy store.
                for  (policyDataBlockProtocol p : ((ProtocolRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_PROTOCOL" ))
                    .filter(PolicyStore.Defaults.INSTANCE))
                {
                    if ( !p.uidGet().equalsIgnoreCase( "Default" )) {
                        
                        ((ProtocolRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_PROTOCOL" ))
                            .remove(p);
                        
                    } // if not default
                }
        
                // Same removal as above, for the SSL policy store.
                for  (policyDataSSL p : ((SslPolicyStore) ServiceLocator.getPolicyData( state.context, "SSL" ))
                    .filter(PolicyStore.Defaults.INSTANCE))
                {
                    if ( !p.uidGet().equalsIgnoreCase( "Default" )) {
                        
                        ((SslPolicyStore) ServiceLocator.getPolicyData( state.context, "SSL" ))
                            .remove(p);
                        
                    } // if not default
                }
                
                // Now we need to get all the current Groups and remap the existing ones in ImportState
                GroupTree tree = ServiceLocator.getAccountService(state.context).getDirectory();
                
                // remap group
                remapGroups(tree, GaiDirectory.getRootGroupUid(), state);
                
                // The group ids of each policy are swapped for mapped ones. Ids not found in
                // groupRecords are dropped without a log line, and ids found but left at -1 are
                // dropped with one. A policy with groups [5, 9], where 5 maps to 1203 and 9 is
                // unknown, is saved with only 1203.
                for (policyData rec : state.policies) {
                    List<Long> temp = new ArrayList<>();
                
                    for (long grp : rec.groupsGet()) {
                        if (state.groupRecords.containsKey(grp)) {
                            if (state.groupRecords.get(grp).mappedId != -1) {
                                temp.add(state.groupRecords.get(grp).mappedId);
                            
                            } else {
                                if (logging.getInstance().perrReady()) {
                                    logging.getInstance().perr(TASK_NAME, MODULE, "Unable to remap group " + grp);
                                } // if we have a logger
                            } // if not remapped
                        } // if it exists
                    } // loop
                
                    // The old list is cleared before the mapped ids are added, so none of the old
                    // ids stay on the policy.
                    rec.groupsGet().clear();
                
                    for (long val : temp) {
                        // groupAdd takes text, so each mapped long is turned back into a decimal
                        // string.
                        rec.groupAdd(String.valueOf(val));
                    } // loop copying back
                
                    savePolicy( rec, state );
                
                } // loop though policies

                return result;
                
            } // processState
    
    
            // Tree recursion, may the force be with us
            private void remapGroups(GroupTree tree, long oldUid, ImportState state) {
                // Walks the live tree depth first from oldUid. For each child, every imported
                // group whose name equals the child's name exactly, and whose parent record's name
                // equals this node's name ignoring case, gets the child's uid. With root
                // "Enterprise" having child "Sales" at uid 40, an imported group "Sales" whose
                // parent is named "Enterprise" gets mappedId 40.
                final String MODULE = "POLICIES$remapGroups";
                GaiUser node = tree.findByUid(oldUid);
            
                // Only the children directly below oldUid are returned here; deeper levels are
                // reached by the recursive call at the end of the loop.
                List<GaiUser> children = tree.getSingleLayerGroups(oldUid);
            
                for (GaiUser child : children) {
                
                    // Every imported group is checked against every child, so a later match
                    // overwrites an earlier mappedId, and groups whose parent id is not in
                    // groupRecords are never mapped.
                    for (GroupRecord group : state.groupRecords.values()) {
                    
                        // does parent match, does this group have the same parent and name
                        if (
                            state.groupRecords.containsKey(group.parentId)
                                &&
                            (
                                    node.getName().equalsIgnoreCase(state.groupRecords.get(group.parentId).name)
                                            && group.name.equals(child.getName()))
                        ) {
                            group.mappedId = child.getUid();
                        
                            if (logging.getInstance().pmedReady()) {
                                logging.getInstance().pmed(TASK_NAME, MODULE, String.format("Mapping group %s to %d", group.name, child.getUid()));
                            } // if we can log
                        
                        } // if the names match
                    } // loop/check for mapping will ensure a top-level group can't be mapped to one a few levels deep
                
                    // Recursion goes into each child after its matches are set, so the whole tree
                    // is covered, one level at a time below each node.
                    remapGroups(tree, child.getUid(), state);
                
                } // loop
            
            } // remapGroups
    
    
            // Looks the policy up by its uid in the store for its type. When none is found it goes
            // to insertPolicy, which hands it to the store's update method; when one is found it
            // goes to updatePolicy, which copies the stored database id and hands it to the
            // store's add method.
            private void savePolicy( policyData record, ImportState state ) {
                
                // new?
                if (null == ServiceLocator.getPolicyData( state.context, record.typeUidGet()).getByName(record.uidGet())) {
                    insertPolicy(record, state);

                } else {
                    updatePolicy(record, state);
                
                } // if new

            } // savePolicy
    
    
            // Sends the policy to one of the four stores by its concrete class; a policy of any
            // other class is not written.
            private void insertPolicy( policyData policy, ImportState state ) {
                
                if (policy instanceof policyDataBlock) {
                    ((BlockRepository) ServiceLocator.getPolicyData( state.context, "BLOCK" ))
                        .update((policyDataBlock) policy);
                
                } else if (policy instanceof policyDataBlockContent) {
                    ((PolicyContentRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_CONTENT" ))
                        .update((policyDataBlockContent) policy);
    
                } else if (policy instanceof policyDataBlockProtocol) {
                    ((ProtocolRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_PROTOCOL" ))
                        .update((policyDataBlockProtocol) policy);
                
                } else if (policy instanceof policyDataSSL) {
                    ((SslPolicyStore) ServiceLocator.getPolicyData( state.context, "SSL" ))
                        .update((policyDataSSL) policy);
                
                }
                
            } // insertPolicy
    
    
            // Copies the database id of the stored policy with the same uid onto the imported
            // record, then sends it by class to one of the four stores.
            private void updatePolicy( policyData record, ImportState state ) {

                record.databaseIdSet(ServiceLocator.getPolicyData( state.context, record.typeUidGet() )
                        .getByName( record.uidGet() ).databaseIdGet());
                
                if (record instanceof policyDataBlock) {
                    ((BlockRepository) ServiceLocator.getPolicyData( state.context, "BLOCK" ))
                        .add((policyDataBlock) record);
    
                } else if (record instanceof policyDataBlockContent) {
                    ((PolicyContentRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_CONTENT" ))
                        .add((policyDataBlockContent) record);
    
                } else if (record instanceof policyDataBlockProtocol) {
                    ((ProtocolRepository) ServiceLocator.getPolicyData( state.context, "BLOCK_PROTOCOL" ))
                        .add((policyDataBlockProtocol) record);
    
                } else if (record instanceof policyDataSSL) {
                    ((SslPolicyStore) ServiceLocator.getPolicyData( state.context, "SSL" ))
                        .add((policyDataSSL) record);
    
                }
                
            } // updatePolicy
            
            
        }), // POLICIES


        //
        // Custom URL for NonCloud clients
        //
        CUSTOMURLS_NONCLOUD( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)customUrlEntries.xml$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // Copies customUrlEntries.xml into the product db folder under its bare file name.
                // Backslashes are turned into slashes first, so "cf\db\customUrlEntries.xml" gives
                // the name "customUrlEntries.xml" on any platform. A copy error is only logged and
                // the result stays successful.
                final String MODULE = "CUSTOMURLS_NONCLOUD$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                try {
                    Path destPath = Paths.get( utilProductPaths.createDbPath(
                            Paths.get( entryName.replaceAll( "\\\\", "/" ) ).getFileName().toString() ) );
                    // The name is recorded before the copy, so it is set even when the copy then
                    // fails.
                    state.customUrlFile = entryName;
                    
                    if ( logging.getInstance().pmedReady() ) {
                        logging.getInstance().pmed( TASK_NAME, MODULE,
                                String.format( "Extracting custom URLs file: %s to %s",
                                        entryName,
                                        destPath ) );
                    } // if we can log to pmed
                    
                    // An existing file of the same name is overwritten.
                    Files.copy( inputStream, destPath, StandardCopyOption.REPLACE_EXISTING );
                    
                } catch (IOException e) {
                    
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE,
                                String.format( "Unable to restore custom URLs file %s. %s", entryName, e ) );
                        logging.getInstance().perrStackTrace( TASK_NAME, MODULE, e );
                    } // if we can log to perr
                    
                }
                
                return result;
                
            } // processEntry
            
            
            @Override
            public ProcessResult processState( ImportState state ) {
                // Only logs whether a file was copied; the work was done in processEntry.
                final String MODULE = "CUSTOMURLS_NONCLOUD$processStateData";
                ProcessResult result = new ProcessResult();
                
                if ( logging.getInstance().pminReady() ) {
                    if ( state.customUrlFile != null ) {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Restored custom URLs file %s.", state.customUrlFile ) );
                        
                    } else {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Did not restore custom URLs file." ) );
                    } // if
                } // if
                
                return result;
            } // processState
        
        }), // CUSTOMURLS_NONCLOUD


        //
        // Report templates for NonCloud clients
        //
        REPORTTEMPLATES_NONCLOUD( Pattern.compile( "^templatebuilder.mv.db$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // The pattern matches only a top-level "templatebuilder.mv.db" entry, which is
                // copied into the product root folder; a copy error is only logged and the result
                // stays successful.
                final String MODULE = "REPORTTEMPLATES_NONCLOUD$processZipEntry";

                ProcessResult result = new ProcessResult();

                
                try {
                    Path destPath = Paths.get( utilProductPaths.createRootPath(
                            Paths.get( entryName.replaceAll( "\\\\", "/" ) ).getFileName().toString() ) );
                    // The name is recorded before the copy, so it is set even when the copy then
                    // fails.
                    state.reportTemplateFile = entryName;
                    
                    if ( logging.getInstance().pmedReady() ) {
                        logging.getInstance().pmed( TASK_NAME, MODULE,
                                String.format( "Extracting report templates file: %s to %s",
                                        entryName,
                                        destPath ) );
                    } // if we can log to pmed
                    
                    Files.copy( inputStream, destPath, StandardCopyOption.REPLACE_EXISTING );
                    
                } catch (IOException e) {
                    
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE,
                                String.format( "Unable to restore report templates file %s. %s", entryName, e ) );
                        logging.getInstance().perrStackTrace( TASK_NAME, MODULE, e );
                    } // if we can log to perr
                    
                }
                
                return result;
                
            } // processEntry
            
            
            @Override
            public ProcessResult processState( ImportState state ) {
                // Only logs whether the template file was copied in processEntry.
                final String MODULE = "REPORTTEMPLATES_NONCLOUD$processStateData";
                ProcessResult result = new ProcessResult();
                
                if ( logging.getInstance().pminReady() ) {
                    if ( state.reportTemplateFile != null ) {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Restored report templates file %s.", state.reportTemplateFile ) );
                        
                    } else {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Did not restore report templates file." ) );
                    } // if
                } // if
                
                
                return result;
            } // processState
        
        }), // REPORTTEMPLATES_NONCLOUD


        //
        // Policies file clients
        //
        POLICIES_NONCLOUD( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)policies.xml$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // Copies policies.xml into the product db folder under its bare file name,
                // overwriting any file there; a copy error is only logged and the result stays
                // successful.
                final String MODULE = "POLICIES_NONCLOUD$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                try {
                    Path destPath = Paths.get( utilProductPaths.createDbPath(
                            Paths.get( entryName.replaceAll( "\\\\", "/" ) ).getFileName().toString() ) );
                    // The name is recorded before the copy, so it is set even when the copy then
                    // fails.
                    state.policyFile = entryName;
                    
                    if ( logging.getInstance().pmedReady() ) {
                        logging.getInstance().pmed( TASK_NAME, MODULE,
                                String.format( "Extracting policy file: %s to %s",
                                        entryName,
                                        destPath ) );
                    } // if we can log to pmed
                    
                    Files.copy( inputStream, destPath, StandardCopyOption.REPLACE_EXISTING );
                    
                } catch (IOException e) {
                    
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE,
                                String.format( "Unable to restore policy file %s. %s", entryName, e ) );
                        logging.getInstance().perrStackTrace( TASK_NAME, MODULE, e );
                    } // if we can log to perr
                    
                }
                
                return result;
                
            } // processEntry
            
            
            @Override
            public ProcessResult processState( ImportState state ) {
                // Only logs whether the policy file was copied in processEntry.
                final String MODULE = "POLICIES_NONCLOUD$processStateData";
                ProcessResult result = new ProcessResult();
                
                if ( logging.getInstance().pminReady() ) {
                    if ( state.policyFile != null ) {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Restored policy file %s.", state.policyFile ) );
                        
                    } else {
                        logging.getInstance().pmin( TASK_NAME, MODULE,
                                String.format( "Did not restore policy file." ) );
                    } // if
                } // if
                
                return result;
                
            } // processState
        
        }), // POLICIES_NONCLOUD
        
        
        //
        // GAI file for NonCloud clients
        //
        GAI_NONCLOUD( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)gai(\\\\|/)gai\\d+.cfg$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // Copies each gai file into the gai folder under its bare file name, so
                // "cf\db\gai\gai3.cfg" becomes "gai3.cfg" there; a copy error is only logged and
                // the result stays successful.
                final String MODULE = "GAI_NONCLOUD$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                try {
                    Path gaiPath = Paths.get( utilProductPaths.getGaiDirectory() );
                    Path destPath = gaiPath.resolve( Paths.get( entryName.replaceAll( "\\\\", "/" ) ).getFileName() );
                    
                    // The folder is emptied and created only for the first gai entry, so files
                    // from earlier runs are removed but files from this archive are kept. If the
                    // wipe or the folder creation throws IOException, the name is not added, so
                    // the next gai entry tries again.
                    if ( state.gaiFiles.isEmpty() ){
                        FileHelper.emptyDirectory( gaiPath.toString() );
                        Files.createDirectories( gaiPath );
                    } // if
                    
                    // Added before the copy, which keeps the wipe above from running again even if
                    // this copy fails.
                    state.gaiFiles.add( entryName );
                    
                    if ( logging.getInstance().pmedReady() ) {
                        logging.getInstance().pmed( TASK_NAME, MODULE,
                                String.format( "Extracting gai file: %s to %s",
                                        entryName,
                                        destPath ) );
                    } // if we can log to pmed
                    
                    Files.copy( inputStream, destPath, StandardCopyOption.REPLACE_EXISTING );
                    
                } catch (IOException e) {
                    
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE,
                                String.format( "Unable to restore gai file %s. %s", entryName, e ) );
                        logging.getInstance().perrStackTrace( TASK_NAME, MODULE, e );
                    } // if we can log to perr
                    
                }
                
                return result;
                
            } // processEntry
            
            
            @Override
            public ProcessResult processState( ImportState state ) {
                // Only logs how many gai entries were handled, failed copies included.
                final String MODULE = "GAI_NONCLOUD$processStateData";
                ProcessResult result = new ProcessResult();
                
                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin( TASK_NAME, MODULE,
                            String.format( "Restored %d gai files.", state.gaiFiles.size() ) );
                } // if
                
                return result;
                
            } // processState
        
        }), // GAI_NONCLOUD
        

        //
        // Report directory files
        //
        REPORTS( Pattern.compile( "^(cyblock|cf)(\\\\|/)reports(\\\\|/)system(\\\\|/).*$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // Copies files under reports/system, keeping only the file's parent folder name
                // and its file name. "cf/reports/system/daily/r1.xml" goes to the reports path
                // plus "daily/r1.xml", and "cf/reports/system/r1.xml" goes to the reports path
                // plus "system/r1.xml". Any IOException is only logged and the result stays
                // successful.
                final String MODULE = "REPORTS$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                try {
                    Path reportsPath = Paths.get( utilProductPaths.createReportsPath( "system" ) );
                    Path fullPath = Paths.get( entryName.replaceAll( "\\\\", "/" ) );
                    Path destPath = reportsPath.resolve( fullPath.getParent().getFileName() ).resolve(
                            fullPath.getFileName() );
                    // A parent folder named ".." would resolve above the reports folder; both
                    // paths are normalized before the compare, and such an entry is rejected by
                    // the IOException, which is logged and skipped.
                    if ( !destPath.normalize().startsWith( reportsPath.normalize() ) ) {
                        throw new IOException( "Report entry resolves outside the reports folder" );
                    } // if
                    
                    // Only the first report entry empties the reports folder and creates its
                    // "results" folder; later entries add to it.
                    if ( state.reportFiles.isEmpty() ){
                        FileHelper.emptyDirectory( reportsPath.toString() );
                        Files.createDirectories( reportsPath.resolve( "results" ) );
                    } // if
                    
                    // Added before the copy, so the wipe above is not repeated even when this copy
                    // fails.
                    state.reportFiles.add( entryName );
                    
                    if ( logging.getInstance().pmedReady() ) {
                        logging.getInstance().pmed( TASK_NAME, MODULE,
                                String.format( "Extracting report file: %s to %s",
                                        entryName,
                                        destPath ) );
                    } // if we can log to pmed
                    
                    // make sure directories exist
                    if ( !Files.exists( destPath.getParent() ) ){
                        Files.createDirectories( destPath.getParent() );
                    } // if

                    Files.copy( inputStream, destPath, StandardCopyOption.REPLACE_EXISTING );
                    
                } catch (IOException e) {
                    
                    if ( logging.getInstance().perrReady() ) {
                        logging.getInstance().perr( TASK_NAME, MODULE,
                                String.format( "Unable to restore report file %s. %s", entryName, e ) );
                        logging.getInstance().perrStackTrace( TASK_NAME, MODULE, e );
                    } // if we can log to perr
                    
                }
                
                return result;
                
            } // processEntry
            
            
            @Override
            public ProcessResult processState( ImportState state ) {
                // Only logs how many report entries were handled, failed copies included.
                final String MODULE = "REPORTS$processStateData";
                ProcessResult result = new ProcessResult();
                
                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin( TASK_NAME, MODULE,
                            String.format( "Restored %d report files.", state.reportFiles.size() ) );
                } // if
                
                return result;
                
            } // processState
        
        }), // REPORTS


        //
        // Restore user accounts
        //
        ACCESS_ACCOUNTS( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)accessAccounts.xml$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                // Reads user accounts with the imported cipher, which CIPHER has already set since
                // it runs first. A file that does not parse adds nothing but still gives a
                // successful result; the logged count is the total so far across all matched
                // entries.
                final String MODULE = "ACCESS_ACCOUNTS$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                BrowserAccountReader reader = new BrowserAccountReader( inputStream, state.cipher );
                
                // check for validity
                if ( reader.isParsed() ) {
                    state.accounts.addAll( reader.getAccounts() );
                } // if
                
                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin( TASK_NAME, MODULE,
                            String.format( "Found %d user accounts.", state.accounts.size() ) );
                } // if
                
                return result;
                
            } // processEntry
    
    
            @Override
            public ProcessResult processState( ImportState state ) {
                // Adds only accounts whose username is not already in the account store; existing
                // accounts are left unchanged.
                final String MODULE = "ACCESS_ACCOUNTS$processStateData";
                ProcessResult result = new ProcessResult();
                
                // The lambda below can only capture effectively final locals, so a mutable holder
                // records whether any account was added.
                final AtomicBoolean isUpdated = new AtomicBoolean(false);
                
                // for any that don't exist, add them
                state.accounts.stream()
                    .filter( rec -> ServiceLocator.getAccountStore().findByUsername( rec.usernameGet() ) == null )
                    .forEach( rec -> {
                        if ( logging.getInstance().pminReady() ) {
                            logging.getInstance().pmin( TASK_NAME, MODULE,
                                    String.format( "Adding new user account %s", rec.toProfiler() ) );
                        } // if
        
                        // The home folder is built from the username before the account is added,
                        // so each restored account gets its own files folder on this system.
                        rec.homeDirSet(utilProductPaths.createMyFilesPath(rec.usernameGet()));
                        
                        BrowserUserAccountManager.getInstance().addAccount(rec);
                        isUpdated.set(true);
                    } );
                
                // A save is scheduled once, and only when at least one account was added.
                if (isUpdated.get()) {
                    BrowserUserAccountManager.getInstance().scheduleSave();
                } // if
                
                return result;
                
            } // processState
            
        }), // ACCESS_ACCOUNTS

        /**
         * Reads Active Directory configurations with the imported cipher, which CIPHER has already
         * set since it runs first. A file that does not parse adds nothing but still gives a
         * successful result.
         */
        LDAP( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)ldap.xml$" ), new FileHandler2() {
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                final String MODULE = "LDAP$processZipEntry";
                ProcessResult result = new ProcessResult();

                AdReader reader = new AdReader( inputStream, state.cipher );

                // check for validity
                if ( reader.isParsed() ) {
                    state.adConfigs.addAll( reader.getConfigs() );
                } // if

                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin( TASK_NAME, MODULE,
                            String.format( "Found %d Active Directory configurations.", state.adConfigs.size() ) );
                } // if

                return result;

            } // processEntry



            @Override
            public ProcessResult processState( ImportState state ) {
                // Adds each gathered configuration and then calls putConfiguration once, even when
                // none were gathered.
                final String MODULE = "LDAP$processStateData";
                ProcessResult result = new ProcessResult();

                state.adConfigs.stream()
                        .forEach( rec -> {
                            if ( logging.getInstance().pminReady() ) {
                                logging.getInstance().pmin( TASK_NAME, MODULE,
                                        String.format( "Adding active directory config %s", rec.aliasGet() ) );
                            } // if

                            adManager.getInstance().addConfig(rec);
                        } );
                
                adManager.getInstance().putConfiguration();

                return result;

            } // processState
            
        }), // AD


        //
        // Config file for cfs| changes
        //
        CFG( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)(cfs|cbs).cfg$" ), new FileHandler2() {
            // Matches "cfs.cfg" or "cbs.cfg" under db and keeps the values of the whitelisted keys
            // in ImportState.cfgValues.
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                final String MODULE = "CFG$processZipEntry";
                ProcessResult result = new ProcessResult();
                
                // Try-with-resources closes the reader, and with it the entry stream, once the
                // lines are read.
                try ( BufferedReader r = new BufferedReader( new InputStreamReader( inputStream ) ) ) {
                    for ( String line; (line = r.readLine()) != null; ) {
                        
                        // The '#' and '=' checks run on the line before trimming, so an indented
                        // "#KEY=v" is not seen as a comment; after trimming, its key starts with
                        // '#', is not in CFG_KEYS and is dropped anyway.
                        if ( line.startsWith( "#" ) || !line.contains( "=" ) ) {
                            continue;
                        } // if
    
                        line = line.trim();
    
                        if ( line.isEmpty() ) {
                            continue;
                        } // if
    
                        
                        // The limit of 2 keeps any later '=' in the value, so "EMAIL_PASSWORD=a=b"
                        // stores "a=b" under EMAIL_PASSWORD.
                        String[] tokens = line.split( "=", 2 );
    
                        // A line like 'KEY=' has an empty value and is skipped, so empty values
                        // are never stored. The key must match exactly, with no spaces around '='.
                        // A repeated key keeps its last value.
                        if ( tokens.length > 1 && !tokens[1].isEmpty() && CFG_KEYS.contains( tokens[0] ) ) {
                            state.cfgValues.put( tokens[0], tokens[1] );
                        } // if
                        
                    } // loop through lines
                    
                } catch (IOException ex) {
                    // A read error fails the result, and run stops before any processState is
                    // called.
                    result.error = ex;
                    result.success = false;
                }
                
                return result;
                
            } // processZipEntry
    
    
            @Override
            public ProcessResult processState( ImportState state ) {
                // Applies each stored key through its setter, then writes the configuration once.
                // A parallel stream is used, so the order in which keys are applied is not fixed.
                final String MODULE = "CFG$processStateData";
                ProcessResult result = new ProcessResult();
                
                
                // forEach returns only when every element has been handled, so putConfiguration
                // below sees all the setter calls; an exception from any element leaves forEach
                // and skips putConfiguration.
                state.cfgValues.entrySet()
                        .parallelStream()
                        .forEach( entry -> {
                            String value = entry.getValue();
                            // passwords are not written to the log
                            String loggedValue = entry.getKey().endsWith( "_PASSWORD" ) ? "********" : value;
                
                            if ( logging.getInstance().pmedReady() ) {
                                logging.getInstance().pmed( TASK_NAME, MODULE, String
                                        .format( "Updating %s to %s", entry.getKey(), loggedValue ) );
                            } // if enabled
                
                            switch (entry.getKey()) {
            
                                case "ORGANIZATION_NAME":
                                    CfsData.cfsConfig.organizationNameSet( value );
                                    break;
                
                                case "LOGIN_NAME_CASE_SENSITIVITY":
                                    cfsCfgMaster.setFilterMode( value );
                                    break;
                
                                case "WINDOWS_DOMAIN_NAME":
                                    cfsCfgMaster.setFilterAction( value );
                                    break;
                
                                case "IMPORT_SCHEDULE_TIME":
                                    CfsData.cfsConfig.importDataTimeSet( value );
                                    break;
                
                                case "IMPORT_ALL":
                                    CfsData.cfsConfig.setImportAll( value );
                                    break;
                
                                case "ADMINISTRATORS_EMAIL_ADDRESS_FROM":
                                    CfsData.cfsConfig.setEmailAddressFrom( value );
                
                                    break;
                
                                case "ADMINISTRATORS_EMAIL_ADDRESS_TO":
                                    CfsData.cfsConfig.emailAddressAdministratorToSet( value );
                                    break;
                
                                case "EMAIL_USERNAME":
                                    CfsData.cfsConfig.setEmailUsername( value );
                                    break;
                
                                case "EMAIL_PASSWORD":
                                    CfsData.cfsConfig.setEmailPassword( value );
                                    break;
                
                                case "EMAIL_SSL":
                                    CfsData.cfsConfig.setEmailSsl( value );
                                    break;
                
                                case "EMAIL_SERVER":
                                    CfsData.cfsConfig.emailServerSet( value );
                                    break;
                
                                case "EMAIL_SERVER_PORT":
                                    CfsData.cfsConfig.emailServerPortSet( value );
                                    break;
    
                                case "EMAIL_SUBJECT_SERVER_NAME":
                                    CfsData.cfsConfig.emailServerNameSet( value );
                                    break;
    
                                case "DOWNLOAD_AUTOMATIC_UPDATE":
                                    CfsData.cfsConfig.dlAutomaticUpdateSet( value );
                                    break;
    
                                case "DOWNLOAD_HOUR":
                                    CfsData.cfsConfig.dlHourSet(value);
                                    break;
    
                                case "DOWNLOAD_HOUR_AMPM":
                                    CfsData.cfsConfig.dlHourAmPmSet( value );
                                    break;
    
                                case "DOWNLOAD_EMAIL_CONFIRMATION":
                                    CfsData.cfsConfig.dlEmailConfirmationSet( value );
                                    break;
    
                                case "USE_HTTP_PROXY":
                                    CfsData.cfsConfig.useHttpProxySet( value );
                                    break;
    
                                case "HTTP_PROXY_HOST":
                                    CfsData.cfsConfig.httpProxyHostSet( value );
                                    break;
    
                                case "HTTP_PROXY_PORT":
                                    // The port is parsed as an int; a non-numeric value throws
                                    // NumberFormatException, which run reports as an error.
                                    CfsData.cfsConfig.httpProxyPortSet( Integer.parseInt( value ) );
                                    break;
    
                                case "HTTP_PROXY_DOMAIN":
                                    CfsData.cfsConfig.httpProxyDomainSet( value );
                                    break;
    
                                case "HTTP_PROXY_USERNAME":
                                    CfsData.cfsConfig.httpProxyUsernameSet( value );
                                    break;
    
                                case "HTTP_PROXY_PASSWORD":
                                    // A value that starts with "0x" is read as hex, decrypted with
                                    // the imported cipher and turned into a String with the
                                    // platform default charset; any other value is stored as it
                                    // is. With no cipher entry in the archive, state.cipher is
                                    // null and the decrypt call throws NullPointerException, which
                                    // run reports.
                                    String temp = value;
    
                                    if ( temp.startsWith( "0x" ) ) {
                                        temp = new String( state.cipher.decrypt( NtlmUtils.hexStringToBytes( temp ) ) );
                                    } // if
                                        
                                    CfsData.cfsConfig.httpProxyPasswordSet( temp );
    
                                    break;
    
                                case "TIMEZONE_ADJUST":
                                    CfsData.cfsConfig.setTimezoneAdjust( value );
                                    break;
    
                                case "INTERACTIVE_REPORT_PASSWORD_REQUIRED":
                                    CfsData.cfsConfig.setInteractiveReportPasswordRequired( value );
                                    break;
    
                                case "OTHERWISE_ENABLED":
                                    CfsData.cfsConfig.setOtherwiseEnabled( value );
                                    break;
    
                                case "OTHERWISE_DAY":
                                    CfsData.cfsConfig.setOtherwiseDay( value );
                                    break;
    
                                case "OTHERWISE_HOUR":
                                    // The hour is parsed as an int; a non-numeric value throws
                                    // NumberFormatException, which run reports as an error.
                                    CfsData.cfsConfig.setOtherwiseHour( Integer.parseInt( value ) );
                                    break;

                                case "LDAP_AUTO":
                                    CfsData.cfsConfig.ldapAutoSet( value );
                                    break;

                                case "LDAP_RUNTIME":
                                    CfsData.cfsConfig.ldapTimeSet( value );
                                    break;
            
                                // Only reached for a key that is in CFG_KEYS but has no case in
                                // this switch; the value is logged and skipped.
                                default:
                                    if (logging.getInstance().perrReady()) {
                                        logging.getInstance().perr(TASK_NAME, MODULE, String.format("Unknown CFG keyword: %s with value: %s", entry.getKey(), value));
                                    } // if we have a logger for perr
            
                                    break;
                            } // switch on parsed values
            
                        } ); // loop through stored values

                // Called once after all keys are applied, so the configuration is written a single
                // time, with the argument 0.
                CfsData.cfsConfig.putConfiguration(0);
                // Success is set outright: any exception from the setters has already left the
                // method.
                result.success = true;
    
                return result;
                
            } // processStateData
            
        }), // CFG

        //
        // Cipher key
        //
        CIPHER( Pattern.compile( "^(cyblock|cf)(\\\\|/)db(\\\\|/)wcuck.cfg$" ), new FileHandler2() {
            // Reads the key from wcuck.cfg into the shared state for the readers that need it. The
            // constructor puts CIPHER first, so its entry is read before any other handler's.
            @Override
            public ProcessResult processEntry( String entryName, InputStream inputStream, ImportState state ) {
                ProcessResult result = new ProcessResult();
    
                state.cipher = CipherKey.read( inputStream );
                return result;
    
            } // processEntry
    
    
            @Override
            public ProcessResult processState( ImportState state ) {
                // Nothing is left to apply, so the result is always successful.
                ProcessResult result = new ProcessResult();
                
                return result;
                
            } // processStateData
            
        }); // CIPHER
    
        /**
         * Matched with matches() against the full entry name, so the pattern must cover the whole
         * path.
         */
        private final Pattern pattern;
        /**
         * Called by run in both passes: processEntry for each matching entry, then processState
         * once.
         */
        private final FileHandler2 handler;
    
        /**
         * Enum constructors are private by language rule, so each constant's pattern and handler
         * are fixed where it is declared.
         */
        FileType( final Pattern pattern, final FileHandler2 handler ) {
            this.pattern = pattern;
            this.handler = handler;
        } // constructor
    
    } // FileType (sub-class/enum)


    // status codes
    private volatile Status state;
    /**
     * Starts as "All good" and is changed only by the catch blocks in run.
     */
    private volatile String message;
    /**
     * A random UUID made per task, so callers can tell tasks apart.
     */
    private final String taskId;
    private final String zipPath;
    /**
     * Insertion order sets the order of both passes, and a duplicate add is ignored, so CIPHER
     * stays first even if added again by name and each handler runs once.
     */
    private final LinkedHashSet<FileType> processors = new LinkedHashSet<>();
    private final DeviceAddress context;


    /**
     * The zip file is not opened here; run opens it, so a missing or bad file shows up only as an
     * ERROR status.
     */
    public SettingsImportTask( String zipPath, DeviceAddress context ) {
        this.zipPath = zipPath;
        this.taskId = UUID.randomUUID().toString();
        this.state = Status.STARTED;
        this.message = "All good";
        this.context = context;

        // ensure the cipher is first
        this.processors.add( FileType.CIPHER );
    } // constructor


    /**
     * The name must equal a FileType constant exactly, since valueOf is case-sensitive. An unknown
     * name is logged at pmed level and ignored. Returns this so calls can be chained, and is meant
     * to be called before start, since run iterates this set.
     */
    public SettingsImportTask addProcessor( String processorName ) {
        //
        // add appropriate file handler to the list
        //
        try {
            this.processors.add( FileType.valueOf( processorName ) );
            
        } catch (IllegalArgumentException ex) {
            
            if ( logging.getInstance().pmedReady() ) {
                logging.getInstance().pmed( TASK_NAME, "addProcessor",
                        String.format( "ERROR: No processor for %s found. %s", processorName, ex ) );
            } // if
        } // try/catch
        
        return this;
        
    } // addProcessor
    
    

    @Override
    public void run() {
        // Marks the task as busy before the zip is opened, so a poller sees PROCESSING while work
        // is under way.
        this.state = Status.PROCESSING;

        // Try-with-resources closes the zip and every entry stream opened from it when run ends,
        // whether it succeeded or failed.
        try ( ZipFile zipFile = new ZipFile( this.zipPath ) ) {
            // One shared state is built per run and passed to every handler in both passes.
            ImportState importState = new ImportState( this.context );
    
            // for each type of file we have
            for (FileType type : this.processors) {
        
                // look through each entry in the file
                for (Enumeration<? extends ZipEntry> entryEnum = zipFile.entries(); entryEnum.hasMoreElements(); ) {
                    ZipEntry entry = entryEnum.nextElement();
            
                    // does the pattern for this file type match?
                    if (type.pattern.matcher(entry.toString()).matches()) {
                
                        // get data and process
                        ProcessResult result = type.handler.processEntry( entry.getName(), zipFile.getInputStream(entry), importState);
                
                        // if processing fails, abort
                        if (!result.success) {
                            ImportException failure;
                    
                            // The handler's "message" value is used when present; otherwise the
                            // text names the failing FileType.
                            if (result.values.containsKey("message")) {
                                failure = new ImportException(result.values.get("message"));
                            
                            } else {
                                failure = new ImportException("Error Encouter When Processing: " + type.toString());
                            } // no error message
                    
                            // The handler's exception, when there is one, becomes the cause so its
                            // stack trace is kept.
                            if (result.error != null) {
                                failure.initCause(result.error);
                            } // add inner?
                    
                            // Leaves both loops at once; no later entry or handler is processed
                            // and no processState runs.
                            throw failure;
                    
                
                        } // if we failed
            
                    } // if we are processing this file - name matches patern
                } // loop through entries
        
            } // loop through each type in the processors list
            
            // now do the post processing
            for (FileType type : this.processors) {

                // processState runs for every handler, in the same order, whether or not any entry
                // matched it; for CUSTOM_URL and POLICIES this still clears their stores.
                ProcessResult result = type.handler.processState( importState );
        
                // if processing fails, abort
                if (!result.success) {
                    ImportException thisInternal;
            
                    if (result.values.containsKey("message")) {
                        thisInternal = new ImportException(result.values.get("message"));
                    
                    } else {
                        thisInternal = new ImportException("Error Encoutered When Processing: " + type.toString());
                    } // no error message
            
                    if (result.error != null) {
                        thisInternal.initCause(result.error);
                    } // add inner?
            
                    // A failed processState stops the run, so later handlers apply nothing, while
                    // the changes made by earlier handlers stay in place.
                    throw thisInternal;
            
        
                } // if we failed
            
            } // loop through each type in the processor list
    
            // Reached only when both passes finished without a failed result or an exception.
            state = Status.COMPLETED;
            
        } catch (ZipException ex) {
            this.state = Status.ERROR;
            this.message = "Bad ZIP format";
            
        } catch(IOException | NullPointerException | NumberFormatException ex) {
            this.state = Status.ERROR;
            this.message = "Unable to process restore file: " + ex.getMessage();
            ex.printStackTrace( System.err );
            
        } catch(ImportException ex) {
            this.state = Status.ERROR;
            this.message = ex.getMessage();
        } // try/catch
        
    } // run()



    /**
     * Read from another thread while run works; the volatile field gives the latest value run has
     * set.
     */
    public Status getStatus() {
        return this.state;
    } // getStatus



    /**
     * Fixed at construction, so it is the same on every call.
     */
    public String getTaskId() {
        return this.taskId;
    } // getTaskId



    /**
     * "All good" until run sets an error message; it is not changed on success.
     */
    public String getMessage() {
        return this.message;
    } // getMessage

} // SettingsImportTask
