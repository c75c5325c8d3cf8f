/*
 * Stores JSON records as one file each in a working directory and keeps named foreign-key indexes
 * in step with those files. The first query or write lazily creates the directory and walks it
 * once, feeding every file to every registered index, so indexes must be added before that. A
 * scanner picks file names, the ReportLookup maps uuids to file names and file names to ids, and
 * the DataFileStore parses and writes the files. One ReentrantLock serializes the directory walks,
 * reads, writes and deletes.
 */
package unnamed;

import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class JsonStorageController implements ReportStore {

    private static final String LOG_SOURCE = "JsonStorageController";
    private final Path workingDir;
    /**
     * Used both ways: resolveName turns a uuid into a file name for writing, resolveId turns a
     * scanned file name into the result key.
     */
    private final ReportLookup filenameChecker;
    private final DataFileStore<JSONObject> reader; // used to parse files
    /**
     * Filled only before initialization; each stored, deleted or walked record is passed to every
     * index here.
     */
    private final Map<String, ForeignKeyIndex> indexes = new HashMap<>(); //used to query against
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile so a thread checking it outside the lock sees the value set inside initialize.
     */
    private volatile boolean initialized = false;
    // This is a anonymous inner class that is used to process the 
    // all the files in the folder passed into the constructor:
    // each visited file is read and its data is added to every index.
    private final FileTreeVisitor walker = new FileTreeVisitor() {
        // The read sits inside the loop, so each index parses the file again, and an IOException
        // skips the remaining indexes for that one file only while the walk moves on.
        @Override
        public void onFileVisited(Path file, BasicFileAttributes attrs) {
            // if a failure happens lets log it but continue indexing
            try {
                // get all the indexes
                for (ForeignKeyIndex index : indexes.values()) {
                    // read the file using the data file store and add it to the index
                    index.addEntry(file, reader.read(file));
                }
            } catch (IOException ex) {
                // Errors are logged only when the error logger reports ready; otherwise they are
                // dropped.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(
                            LOG_SOURCE,
                            "WalkingFileTree",
                            ex);
                }
            }
            
        }

    };

    /**
     * No file access happens here; the directory is created and walked on first use.
     */
    public JsonStorageController(String workingDir, ReportLookup filenameCheckers, DataFileStore<JSONObject> rdr) {
        // if the working dir is null, we cant work.
        if (workingDir == null) {
            throw new IllegalArgumentException("Working Directory Cannot be NULL");
        }
        if (filenameCheckers == null) {
            throw new IllegalArgumentException("A Filename Checker is required for this controller");
        }
        if (rdr == null) {
            throw new IllegalArgumentException("A Reader is required to process data");
        }
        // Paths.get can throw InvalidPathException for a string that is not a valid path.
        this.workingDir = Paths.get(workingDir);
        filenameChecker = filenameCheckers;
        reader = rdr;
    }

    /**
     * If createDirectories throws, initialized stays false and the next call tries again; failures
     * inside the index walk are caught there, so they still end in an initialized controller.
     */
    private void initialize() {
        String methodName = "initialize";
        // Cheap check without the lock; the second check inside covers two threads passing this
        // one together.
        if (!initialized) {
            final ReentrantLock l = lock;
            l.lock();
            try {
                // we are in a sync block, so this isn't a double check
                // unless two threads got through above
                if (!initialized) {
                    // make sure the current directory exists, if it doesn't it creates it
                    Files.createDirectories(workingDir);
                    // initialize the indexes
                    initializeIndex();
                    // its now ready for lookup
                    initialized = true;
                } 
            } catch (IOException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(
                            LOG_SOURCE,
                            "initialize",
                            ex);
                }
            }finally {
                // Released in finally so a failed directory creation cannot leave the lock held.
                l.unlock();
            }
        }
    }

    /**
     * Does nothing unless the caller holds the lock, so it must only run from within initialize.
     */
    private void initializeIndex() {
        String methodName = "initializeIndex";
        // make sure this is executed in a sync block, so we dont hove
        // threading issues
        if (lock.isHeldByCurrentThread()) {
            try {
                // don't follow any symbolic links, only one file deep
                Files.walkFileTree(workingDir, EnumSet.noneOf(FileVisitOption.class), 1, walker);
            } catch (IOException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(
                            LOG_SOURCE,
                            methodName,
                            ex);
                }
            }
        }
    }

    /**
     * A null index is ignored and a repeated name replaces the earlier index; after initialization
     * every call throws because existing files would never reach the new index.
     */
    @Override
    public void addIndex(String name, ForeignKeyIndex index) {
        if (index == null) {
            return;
        }
        if (!initialized) {
            indexes.put(name, index);
        } else {
            throw new IllegalStateException("This Controller has already been initialized, cannot add new index");
        }
    }

    @Override
    public JsonResultSet query(LogFileScanner scanner, String keyField) {
        // A null scanner returns an empty set without triggering initialization.
        if (scanner == null) {
            return new JsonResultSet();
        }
        if (!initialized) {
            initialize();
        }
        final ReentrantLock l = lock;
        JsonResultSet results = new JsonResultSet();
        l.lock();
        try {
            // The scanner returns names relative to the working directory, which are resolved
            // before reading.
            List<String> filenames = scanner.scan(workingDir, filenameChecker);
            for (String f : filenames) {
                try {
                    JSONObject object = reader.read(workingDir.resolve(f));
                    // Keyed by resolveId, so two files mapping to one id keep only the later
                    // record while the count still rises; files that fail to read are skipped
                    // silently.
                    results.put(filenameChecker.resolveId(f), object);
                } catch (IOException e) {
                    // ignore 
                }
            }
        } finally {
            l.unlock();
        }
        return results;
    }

    @Override
    public JsonResultSet queryRecent(String index, int count, String keyField) {
        if (index == null) {
            throw new IllegalArgumentException("Cannot Select Data By Index, without an Index");
        }
        if (count <= 0) {
            return new JsonResultSet();
        }
        if (!initialized) {
            initialize();
        }
        ForeignKeyIndex idx = indexes.get(index);
        if (idx == null) {
            throw new IllegalArgumentException("No indexer found for name: " + index);
        }
        ListSelector scanner = new ListSelector();
        // The index's keys become the selection list, and query then reads the matching files
        // under the lock.
        scanner.addAll(idx.listKeys(count));
        return query(scanner, keyField);
    }

    @Override
    public JsonResultSet putObjects(String uuidField, JSONObject... data) {
        // The empty check comes first, so no objects with a null uuid field returns an empty set
        // instead of throwing.
        if (data.length == 0) {
            return new JsonResultSet();
        }
        if (uuidField == null) {
            throw new IllegalArgumentException("UUID Column is required for storage of Data Objects");
        }
        if (!initialized) {
            initialize();
        }
        final ReentrantLock l = lock;
        JsonResultSet results = new JsonResultSet();
        l.lock();
        try {
            for (JSONObject j : data) {
                // first check for uuid
                if (j.has(uuidField)) {
                    // This getString sits outside the inner try, so a JSONException here leaves
                    // the method and later objects are not written; the finally still unlocks.
                    String uuid = j.getString(uuidField);
                    Path name = workingDir.resolve(filenameChecker.resolveName(uuid));

                    try {
                        // Indexes are updated only after write returns without an exception, so a
                        // failed write never reaches them.
                        reader.write(j, name);
                        loggingEvent.report(String.format("%s:%s written.", callerTrace(5), name));
                        for (Entry<String, ForeignKeyIndex> entry : indexes.entrySet()) {
                            if (logging.getInstance().pminReady()) {
                                logging.getInstance().pmin(
                                        LOG_SOURCE,
                                        "pushData",
                                        String.format("Adding to index \"%s\" this data: %s", entry.getKey(), j.toString()));
                            }
                            entry.getValue().addEntry(name, j);
                        }
                    } catch (IOException | JSONException ex) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(
                                    LOG_SOURCE,
                                    "pushData",
                                    ex);
                        }
                        loggingEvent.reportError(String.format("%s:Error writing %s. %s", callerTrace(5), name, ex));
                    }
                }
            }
        } finally {
            l.unlock();
        }
        return results;
    }

    @Override
    public JsonResultSet queryAll(LogFileScanner scanner) {
        final ReentrantLock l = lock;
        JsonResultSet result = new JsonResultSet();
        l.lock();
        try {
            List<String> filesToDelete = scanner.scan(workingDir, filenameChecker);

            for (String f : filesToDelete) {
                Path file = workingDir.resolve(f);
                try {
                    JSONObject data = reader.read(file);

                    for (ForeignKeyIndex v : indexes.values()) {
                        v.removeEntry(file, data);
                    }
                    loggingEvent.report(String.format("%s:%s deleted.", callerTrace(5), file));
                    // deleteIfExists means a file already gone is not an error; if the read above
                    // fails, the file is neither removed from indexes nor deleted.
                    Files.deleteIfExists(file);
                } catch (IOException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(
                                LOG_SOURCE,
                                "deleteData",
                                ex);
                    }
                    loggingEvent.reportError(String.format("%s:Error unable to delete %s. %s", callerTrace(5), file, ex));
                }
            }
        } finally {
            l.unlock();
        }
        return result;
    }

    @Override
    public int count() throws JsonStorageException {
        FileCounter counter = new FileCounter();
        final ReentrantLock l = lock;
        l.lock();
        try {
            Files.walkFileTree(workingDir, counter);
        } catch (IOException ex) {
            // yeesh something happened whle we were walking, abandoning count!
        } finally {
            l.unlock();
        }
        return counter.getCount();
    }

    @Override
    public Optional<ForeignKeyIndex> getIndex(String name) {
        // Read without the lock; an unknown name gives Optional.absent().
        return Optional.fromNullable(indexes.get(name));
    }

    @Override
    public <T> T foldQuery(LogFileScanner scanner, ResultCollector<T> folder) {
        ResultCollector collector = folder;
        JsonResultSet queryResults = query(scanner, "uuid");
        for(Entry<String,JSONObject> e : queryResults){
            try {
                collector.accept(e.getValue());
            } catch (JSONException ex) {
               // records that cannot be collected are skipped
            }
        }
        // The raw collector's result is cast to T without a check.
        return (T) collector.result();
    }

    /**
     * Builds "[Class:method:line]:" for stack frames from depth down to 2, outermost first,
     * skipping frame 0 (this method) and frame 1 (its caller inside this class); with depth 5 and
     * a long trace it lists frames 5, 4, 3, 2.
     */
    private String callerTrace(int depth) {
        StringBuilder sb = new StringBuilder();
        // this is an attempt to track down problems with data disappearing
        // we'll lake a stack trace of the first few to see who is calling us.
        StackTraceElement[] trace = new Exception().getStackTrace();

        for (int i = Math.min(depth, trace.length - 1); i > 1; i--) {
            // Cuts the package prefix: for "unnamed.JsonStorageController" the dot is at 7, so
            // substring(8) gives "JsonStorageController"; with no dot lastIndexOf gives -1 and the
            // whole name is kept.
            int beginning = trace[i].getClassName().lastIndexOf(".");
            if(beginning == trace[i].getClassName().length()){
                beginning = -1;
            }
            sb.append("[").append(trace[i].getClassName().substring(beginning + 1))
                    .append(":")
                    .append(trace[i].getMethodName())
                    .append(":")
                    .append(trace[i].getLineNumber())
                    .append("]:");
        }
        // Drops the trailing ':' left by the last frame.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
