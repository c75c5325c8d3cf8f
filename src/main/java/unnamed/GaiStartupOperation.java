/*
 * Loads GAI group and user records from the GAI directory on loader threads, then makes sure the
 * built-in groups, users and policies exist. The constructor prepares the directory and fields.cfg
 * and loads the fields and file list. run() starts one loader per file; each loader calls
 * setMessage for every line and setProgress when its file is done. run() waits on this object's
 * monitor, parsing queued lines into GaiStore until every loader has reported and the queue is
 * empty. It then stores missing defaults in open files and marks the store dirty, so later runs
 * start no loaders.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class GaiStartupOperation extends MasterOperation implements ProgressListener {
    private static final String OPERATION_NAME = "gaiOperationStartup";

    /**
     * Lines handed over by loader threads and not yet parsed. Producers append, and run() removes
     * from the front, so lines are parsed in arrival order.
     */
    private List<String> pending;
    /**
     * Number of loaders that have called setProgress. run() keeps waiting while this is below
     * totalCount.
     */
    private int completedCount;
    /**
     * Number of loader threads started. It stays -1 until run() stores the result of startThreads.
     */
    private int totalCount;

    private ProductVersion settings;

    public GaiStartupOperation(ProductVersion settings) {
        this.settings = settings;

        // -1 means no threads have been started yet. getTotalCount reports this value before
        // run().
        this.totalCount = -1;
        this.completedCount = 0;

        // Loader threads append to this list while run() reads its size and removes from it, so
        // every access goes through the synchronized wrapper.
        this.pending = Collections.synchronizedList(new ArrayList<String>());

        // The directory and fields.cfg are created before loadFields reads that file. The file
        // list is loaded from the same directory, so startThreads finds its loaders there.
        FileUtil.createDirectory(utilProductPaths.getGaiDirectory());
        FileUtil.createFile(utilProductPaths.getGaiDirectory(), "fields.cfg");
        GaiFields.getInstance().loadFields(utilProductPaths.createGaiPath("fields.cfg"));
        GaiFileSource.getInstance().loadFiles(utilProductPaths.getGaiDirectory());
    }

    //Called by the file runnable threads when they have a new line loaded
    @Override
    public void setMessage(String message) {
        final String label = "heartbeat";

        // A null message queues nothing but still sends the heartbeat below, so the waiting loop
        // rechecks its counters.
        if (message != null) {
            // The line is queued before notify, so the woken run() loop already sees
            // pending.size() > 0.
            this.pending.add(message);
        }

        //Give the blocked thread a heartbeat
        synchronized(this) {
            // notify needs this object's monitor and wakes run() from wait(500). Without it, run()
            // would only notice new lines when the timeout expires.
            notify();
        }
    }

    //Called by the file runnable threads when they have completed reading and parsing
    //a file
    @Override
    public synchronized void setProgress(int value) {
        final String label = "completed";

        // Called once per finished file. With three loaders, the third call makes the count 3/3,
        // and run() stops looping once the pending list is also empty.
        ++this.completedCount;

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(OPERATION_NAME, label,
                                       this.completedCount + "/" + this.totalCount + " Jobs Complete");
        }

        //Give the blocked thread a heartbeat
        synchronized(this) {
            // This method already holds the lock, so the inner synchronized simply re-enters it.
            // The notify lets run() recheck completedCount against totalCount.
            notify();
        }
    }

    //Called by the operation when it is time to start the threads for the
    //different files.
    public int startThreads() {
        final String label = "startThreads";

        int result = 0;

        // Once the store has been flagged dirty, no loaders start and 0 is returned. run() then
        // skips straight to the default checks because 0 < 0 is false.
        if (!GaiStore.getInstance().isDirty()) {
            //Set up all the loading runnables for the files
            Collection<GaiFileData> files = GaiFileSource.getInstance().getFiles();
            GaiFileRunnable loader = null;
            
            for (GaiFileData file : files) {
                loader = file.getLoader();
                // Points the loader's callbacks at this object, so its lines reach setMessage and
                // its completion reaches setProgress.
                loader.setTarget(this);

                // Threads start before run() assigns totalCount. A setProgress that arrives early
                // is still counted in completedCount, so the loop comparison stays correct.
                new Thread(loader).start();

                // The count of started threads equals the number of setProgress calls that run()
                // must wait for.
                ++result;
            }
        }

        return result;
    }

    @Override
    public boolean run() {
        final String label = "runOperation";

        boolean result = true;

        // Built-in records use "Default" unless client authentication or content blocking is on,
        // in which case "Allow All" is chosen below.
        String defaultPolicy = "Default";
        
        // This value is the target that completedCount must reach before the loading loop can end.
        this.totalCount = startThreads();
        this.progress = 25;

        //Wait for all the threads to finish and then grab all the GAI records in the pending list
        while (this.completedCount < this.totalCount || this.pending.size() > 0) {
            //If we have no waiting records, wait for one to show up
            while (this.completedCount < this.totalCount && this.pending.size() == 0) {
                // The 500 ms timeout bounds each wait. If a notify fires before the wait starts,
                // the loop still rechecks the counters within half a second instead of blocking
                // forever.
                try {
                    synchronized(this) {
                        wait(500);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps waiting until all loaders
                    // finish.
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(OPERATION_NAME, label,
                                                   ("ERROR: Interrupted while waiting to be notified (" +
                                                    e.toString() + ")"));
                    }
                }
            }

            //As long there was at least one message that woke us up, remove it and parse it
            if (this.pending.size() > 0) {
                // One line is taken per pass of the outer loop. The front of the list is always
                // the oldest queued line.
                String line = this.pending.remove(0);
                if (line != null) {
                    // Each parsed line is stored as a static record in the shared store.
                    GaiRecord record = GaiRecord.parseLine(line);
                    //Save it to our static reference
                    GaiStore.getInstance().addStatic(record);
                }
            }
        }

        //At this point we should have all the GAI file lines loaded into our records.
        this.progress = 75;

        //Pick the default policy for the built-in records
        if (settings.isClientAuthEnabled() || settings.isContentBlockingEnabled()) {
            defaultPolicy = "Allow All";
        }

        //Double-check to make sure our default profiles are loaded
        int toValidate = 0;
        ArrayList<GaiRecord> newRecords = new ArrayList<GaiRecord>();
        // A result of -1 means the group is missing. Enterprise is recreated with uid 1 under root
        // (uid 0), and the two groups below use it as their parent.
        if (GaiDirectory.getUidFromGroupName("Enterprise") == -1) {
            //Need to add in ROOT
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(OPERATION_NAME, label,
                                           ("ENTERPRISE Not Found"));
            }
            GaiRecord record = new GaiRecord();
            record.putField("name", "Enterprise");
            record.putField("uid", "1");
            record.putField("parentName", "root");
            record.putField("parentUid", "0");
            newRecords.add(record);
        }
        // Ungrouped IDs is recreated with uid 2 under Enterprise (uid 1). aup_guest and direct
        // below use it as their parent.
        if (GaiDirectory.getUidFromGroupName("Ungrouped IDs") == -1) {
            //Need to add in UNGROUPED
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(OPERATION_NAME, label,
                                           ("UNGROUPED IDS Not Found"));
            }
            GaiRecord record = new GaiRecord();
            record.putField("name", "Ungrouped IDs");
            record.putField("uid", "2");
            record.putField("parentName", "Enterprise");
            record.putField("parentUid", "1");
            newRecords.add(record);
        }
        // VIP's presence is captured before any defaults are added. The same flag later decides
        // whether VIP (uid "3") is added to the policy groups and whether those policies are
        // saved.
        boolean hasVipVerified = (GaiDirectory.getUidFromGroupName("VIP") != -1);
        if (!hasVipVerified) {
            //Need to add in VIP
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(OPERATION_NAME, label,
                                           ("VIP Not Found"));
            }
            // VIP gets uid 3 under Enterprise. Unlike the other two groups, it carries all six
            // policy fields set to defaultPolicy.
            GaiRecord record = new GaiRecord();
            record.putField("name", "VIP");
            record.putField("uid", "3");
            record.putField("parentName", "Enterprise");
            record.putField("parentUid", "1");

            //Add the default settings
            record.putField("filterUid", defaultPolicy);
            record.putField("maxIdsUid", defaultPolicy);
            record.putField("displayCategoriesUid", defaultPolicy);
            record.putField("thresholdUid", defaultPolicy);
            record.putField("contentUid", defaultPolicy);
            record.putField("protocolUid", defaultPolicy);

            //Add the new record
            newRecords.add(record);
        }

        //Create the built-in bypass users, if missing
        if (settings.isBypassEnabled()) {
            // The "*$" check is nested here, so "*$" is created only in a run where "bypassed" was
            // missing. If "bypassed" exists, "*$" is not checked.
            if (!GaiDirectory.hasUserNamed("bypassed")) {
                //Create bypassed
                GaiRecord record = new GaiRecord();
                record.putField("name", "bypassed");
                record.putField("parentName", "VIP");
                record.putField("parentUid", "3");
                // Every user built in this method gets uid "0". Only the three groups get numbered
                // uids 1 to 3.
                record.putField("uid", "0");
                record.putField("fullname", "no authentication");

                //Add the default settings
                record.putField("filterUid", defaultPolicy);
                record.putField("maxIdsUid", defaultPolicy);
                record.putField("displayCategoriesUid", defaultPolicy);
                record.putField("thresholdUid", defaultPolicy);
                record.putField("contentUid", defaultPolicy);
                record.putField("protocolUid", defaultPolicy);

                //Add the new record
                newRecords.add(record);

                // Same layout as "bypassed": a VIP member with every policy field set to
                // defaultPolicy.
                if (!GaiDirectory.hasUserNamed("*$")) {
                    //Create machine updates
                    GaiRecord record2 = new GaiRecord();
                    record2.putField("name", "*$");
                    record2.putField("parentName", "VIP");
                    record2.putField("parentUid", "3");
                    record2.putField("uid", "0");
                    record2.putField("fullname", "machine updates");
                    
                    //Add the default settings
                    record2.putField("filterUid", defaultPolicy);
                    record2.putField("maxIdsUid", defaultPolicy);
                    record2.putField("displayCategoriesUid", defaultPolicy);
                    record2.putField("thresholdUid", defaultPolicy);
                    record2.putField("contentUid", defaultPolicy);
                    record2.putField("protocolUid", defaultPolicy);

                    //Add the second new record
                    newRecords.add(record2);
                }
            }

            // aup_guest is checked whenever bypass is enabled, regardless of the "bypassed" branch
            // above.
            if (!GaiDirectory.hasUserNamed("aup_guest")) {
                //Create the guest user
                GaiRecord record = new GaiRecord();
                record.putField("name", "aup_guest");
                record.putField("parentName", "Ungrouped IDs");
                record.putField("parentUid", "2");
                record.putField("uid", "0");
                record.putField("fullname", "guest access");

                //Inherit the filter and content settings from UNGROUPED
                record.putField("filterUid", GaiDirectory.getFilterUidFromName("Ungrouped IDs"));
                record.putField("maxIdsUid", "Default");
                record.putField("displayCategoriesUid", "Default");
                record.putField("thresholdUid", "Default");
                record.putField("contentUid", GaiDirectory.getContentUidFromName("Ungrouped IDs"));
                record.putField("protocolUid", "Default");

                //Add the new record
                newRecords.add(record);
            }
        }

        //Create the built-in client users, if missing
        if (settings.isClientAuthEnabled()) {
            // Only with client authentication enabled are the users system, noclient and firewall
            // placed under VIP with defaultPolicy, and direct under Ungrouped IDs.
            if (!GaiDirectory.hasUserNamed("system")) {
                //Create system
                GaiRecord record = new GaiRecord();
                record.putField("name", "system");
                record.putField("parentName", "VIP");
                record.putField("parentUid", "3");
                record.putField("uid", "0");
                record.putField("fullname", "process started by system");
                
                //Add the default settings
                record.putField("filterUid", defaultPolicy);
                record.putField("maxIdsUid", defaultPolicy);
                record.putField("displayCategoriesUid", defaultPolicy);
                record.putField("thresholdUid", defaultPolicy);
                record.putField("contentUid", defaultPolicy);
                record.putField("protocolUid", defaultPolicy);

                //Add the new record
                newRecords.add(record);
            }

            if (!GaiDirectory.hasUserNamed("noclient")) {
                //Create noclient
                GaiRecord record = new GaiRecord();
                record.putField("name", "noclient");
                record.putField("parentName", "VIP");
                record.putField("parentUid", "3");
                record.putField("uid", "0");
                record.putField("fullname", "pc has no CyBlock Client");
                
                //Add the default settings
                record.putField("filterUid", defaultPolicy);
                record.putField("maxIdsUid", defaultPolicy);
                record.putField("displayCategoriesUid", defaultPolicy);
                record.putField("thresholdUid", defaultPolicy);
                record.putField("contentUid", defaultPolicy);
                record.putField("protocolUid", defaultPolicy);

                //Add the new record
                newRecords.add(record);
            }

            if (!GaiDirectory.hasUserNamed("firewall")) {
                //Create firewall
                GaiRecord record = new GaiRecord();
                record.putField("name", "firewall");
                record.putField("parentName", "VIP");
                record.putField("parentUid", "3");
                record.putField("uid", "0");
                record.putField("fullname", "firewall is blocking username");
                
                //Add the default settings
                record.putField("filterUid", defaultPolicy);
                record.putField("maxIdsUid", defaultPolicy);
                record.putField("displayCategoriesUid", defaultPolicy);
                record.putField("thresholdUid", defaultPolicy);
                record.putField("contentUid", defaultPolicy);
                record.putField("protocolUid", defaultPolicy);

                //Add the new record
                newRecords.add(record);
            }

            if (!GaiDirectory.hasUserNamed("direct")) {
                //Need to add in direct
                GaiRecord record = new GaiRecord();
                record.putField("name", "direct");
                record.putField("parentName", "Ungrouped IDs");
                record.putField("parentUid", "2");
                record.putField("uid", "0");
                record.putField("fullname", "user is not using proxy");

                //Inherit the filter, content and protocol settings from UNGROUPED
                record.putField("filterUid", GaiDirectory.getFilterUidFromName("Ungrouped IDs"));
                record.putField("maxIdsUid", "Default");
                record.putField("displayCategoriesUid", "Default");
                record.putField("thresholdUid", "Default");
                record.putField("contentUid", GaiDirectory.getContentUidFromName("Ungrouped IDs"));
                record.putField("protocolUid", GaiDirectory.getProtocolUidFromName("Ungrouped IDs"));

                //Add the new record
                newRecords.add(record);
            }

            // Protocol blocking for VIP is registered only when client authentication is on and
            // VIP was missing at the start of this run.
            if (!hasVipVerified) {
                //Protocol BLOCKING
                PolicyManager.getInstance().addGroupToPolicy("BLOCK_PROTOCOL",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
            }
        }

        // Policy registration happens only when VIP was missing. With content blocking, VIP joins
        // BLOCK_CONTENT, BLOCK, DISPLAY_CATEGORIES and MAX_IDS; otherwise it joins only the last
        // two.
        if (!hasVipVerified) {
            //Content, Keyword Blocking, Display Category, and Maximum IDs
            if (settings.isContentBlockingEnabled()) {
                PolicyManager.getInstance().addGroupToPolicy("BLOCK_CONTENT",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
                PolicyManager.getInstance().addGroupToPolicy("BLOCK",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
                PolicyManager.getInstance().addGroupToPolicy("DISPLAY_CATEGORIES",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
                PolicyManager.getInstance().addGroupToPolicy("MAX_IDS",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
            } else {
                PolicyManager.getInstance().addGroupToPolicy("DISPLAY_CATEGORIES",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
                PolicyManager.getInstance().addGroupToPolicy("MAX_IDS",
                                                             defaultPolicy,
                                                             "3",
                                                             GaiDirectory.getUsersFromUid(3L),
                                                             "");
            }

            // Policies are saved only inside this branch, so runs that found VIP already present
            // do not write them.
            PolicyManager.getInstance().saveToDisk();
        }

        //Create the new groups/users
        GaiFileRunnable remoteFile = null;
        for (GaiRecord record : newRecords) {
            //Find the file to save it to and add it
            remoteFile = findOpenFile();
            if (remoteFile == null) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(OPERATION_NAME, label,
                                               ("ERROR: Could not find file to put (" +
                                                record.getField("name") +
                                                ") w/ uid (" +
                                                record.getField("uid") +
                                                ")"));
                }
                continue;
            }
            // The chosen file's prefix ties the record to that file.
            record.putField("fileUid", remoteFile.getSourcePrefix());
            //Set the fake-out (-1) line
            record.putField("line", "-1");

            //Save the static record
            GaiStore.getInstance().addStatic(record);
            
            // The file's count is raised for each record placed in it.
            remoteFile.incrementCount();

            // Marks the file for the flushAffectedFiles call that follows this loop.
            addAffectedFile(ConfigParser.buildFileUid(0L, remoteFile.getSourcePrefix()));
        }

        //Now that we have created the defaults, and loaded the statics, commit changes to the affected files
        flushAffectedFiles();

        //At this point all groups/users should have been loaded into our tree
        if (GaiStore.getInstance().getFileLines().size() > 0) {
            //There are files that had errors, let's tell the user
            StringBuffer buffer = null;
            // getFileLines maps each file with errors to its bad line entries. For example, a key
            // "a" with lines "4" and "9" logs "File (a) has errors on the following lines: 4,9,".
            ArrayList<String> lines = null;
            for (Map.Entry<String,ArrayList<String>> file : GaiStore.getInstance().getFileLines().entrySet()) {
                // A new buffer per entry keeps each file's error message separate.
                buffer = new StringBuffer();
                buffer.append("File (");
                buffer.append(file.getKey());
                buffer.append(") has errors on the following lines: ");
                
                lines = file.getValue();
                for (String line : lines) {
                    buffer.append(line);
                    buffer.append(",");
                }

                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(OPERATION_NAME, label,
                                               ("ERROR: While loading GAI (" + buffer.toString() + ")"));
                }
            }
        }

        //Flag the store so the files are not loaded again
        GaiStore.getInstance().setDirty(true);
        
        // Progress moves 25 at thread start, 75 after loading, and 95 here.
        this.progress = 95;

        // result is set to true at the start and never changed, so run() reports true.
        return result;
    }

    public int getCompletedCount() {
        // Read without taking the lock, so it shows the count at the moment of the call.
        return this.completedCount;
    }
    public int getTotalCount() {
        // Returns -1 until run() has started the loaders.
        return this.totalCount;
    }
    public int getPendingCount() {
        // Returns the number of queued lines that have not yet been parsed.
        return this.pending.size();
    }
}
