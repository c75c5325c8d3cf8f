package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wc.utils.logging.logging;

/**
 * This class provides functionality for reading a properties file 
 * and caching the values that it read. The file is read again on 
 * access once the cached values are older than the cache period. 
 *
 */
public final 
class ReportPreferences {
    
    private static final String LOG_SOURCE = "utilReportPreferences";

    private final Path                  path;
    private final Map<String, String>   values;
    private final ReentrantLock         lock;
    private final Duration              cacheDuration;
    private       Instant               lastLoaded;
    private       boolean               loaded;

    /**
     * Initializes this class instance
     */
    public 
    ReportPreferences(Path filePath) {
        // initialize members
        this.values = new HashMap<String, String>();
        this.lock = new ReentrantLock();
        // A value read from the file can be up to one minute older than the file. A change made by
        // another writer shows up once this period has passed.
        this.cacheDuration = Duration.ofMinutes(1);
        
        // set the path
        this.path = filePath;
        
        // immediately expire the cache
        this.expireCache();
    }

    /**
     * Sets lastLoaded one second past the cache period because reloadIfStale only reloads when the
     * age is strictly greater than the period. This forces a read on first access.
     */
    private 
    void expireCache() {
        // set the cached values to expired
        this.lastLoaded = Instant.now().minus(this.cacheDuration).minusSeconds(1);
    }

    /**
     * Callers already hold the lock, and ReentrantLock lets this method take it again. The file
     * is read into a new map that then replaces the cache, so a missing file leaves no values and
     * still counts as a fresh load. An IOException keeps the cache and skips the lastLoaded
     * update, so the next access tries again.
     */
    private 
    void reloadIfStale() {
        // get the lock
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are valid, and if not... reload
            if (Duration.between(this.lastLoaded, Instant.now()).compareTo(this.cacheDuration) > 0) {
                // log
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(LOG_SOURCE, "load", String.format("Reading %s for updated values", this.path));
                }
                
                // collect the values read from the file
                final Map<String, String> loaded = new HashMap<String, String>();
                
                // ensure the file exists
                if (Files.exists(this.path)) {
                    // read the file, skip any lines starting with # as comments and lines without a '='
                    Files.readAllLines(this.path).stream()
                            .filter(line -> !line.startsWith("#"))
                            .filter(line -> line.contains("="))
                            .forEach(line -> {
                                // Splits at the first '=' only, so "a = b=c" gives key "a" and
                                // value "b=c". When a key appears twice, the later line wins. Only
                                // lines whose very first character is '#' are skipped.
                                final int index = line.indexOf('=');
                                loaded.put(line.substring(0, index).trim(), line.substring(index+1).trim());
                            });
                }
                
                // replace the cached values
                this.values.clear();
                this.values.putAll(loaded);
                
                // report file was loaded
                this.lastLoaded = Instant.now();
                this.loaded = true;
            } else {
                // log
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(LOG_SOURCE, "load", String.format("Using cached values in %s", this.path));
                }
            }
        } catch(IOException ex) {
            // log
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "load", String.format("ERROR: Unable to read %s. %s", this.path, ex));
                logging.getInstance().perrStackTrace(LOG_SOURCE, "load", ex);
            }
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    /**
     * The header is built outside the lock because it only reads the final path field.
     */
    @Override
    public 
    String toString() {
        // generate the header of this string
        final StringBuilder sb = new StringBuilder();
        sb.append(this.path);
        sb.append("->\n");
        
        // get the lock on the contents
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are valid, and if not... reload
            this.reloadIfStale();

            // append each key-value pair in file syntax
            this.values.entrySet().stream().forEach(entry -> {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            });
        } finally {
            // release the lock
            lock.unlock();
        }
        
        // return the output
        return sb.toString();
    }

    /**
     * Emits only the class name. The path and values are not part of the XML.
     */
    public 
    String toXmlScript(final String indentation) {
        // return the initialization XML block for this object
        return indentation + 
                // begin the tag
                "<object instance=\"" +
                // class name
                this.getClass().getName() +
                // close the tag
                "\" />"
                ;
    }

    /**
     * Returns null when the key is absent from the file or the file does not exist.
     */
    public 
    String getValue(String key) {
        // get the lock to ensure thread safety
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are valid, and if not... reload
            this.reloadIfStale();
            
            // return the value that corresponds to the requested key
            return this.values.get(key);
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    public 
    String getValueOrDefault(String key, String defaultValue) {
        // get the lock to ensure thread safety
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are valid, and if not... reload
            this.reloadIfStale();
            
            // return the value that corresponds to the requested key
            return this.values.getOrDefault(key, defaultValue);
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    public 
    void setInt(String key, int value) {
        this.setValue(key, Integer.toString(value));
    }

    public 
    void setBoolean(String key, boolean value) {
        this.setValue(key, Boolean.toString(value));
    }

    /**
     * Reloads before the put, so the write is merged into the file's current contents rather than
     * an older cache. lastLoaded is not updated here, so the next reload still follows the last
     * read.
     */
    public 
    void setValue(String key, String value) {
        // get the lock to ensure thread safety
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are fresh, and if not... reload them
            this.reloadIfStale();
            
            // update the local values
            this.values.put(key, value);
            
            // update the file
            this.save();
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    /**
     * Existing values win over the defaults. The file is rewritten even when no key was missing.
     */
    public 
    void addDefaults(final Map<String, String> map) {
        // get the lock to ensure thread safety
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are fresh, and if not... reload them
            this.reloadIfStale();

            // set any values from the defaults that are missing from the live values
            map.entrySet().forEach(entry -> this.values.putIfAbsent(entry.getKey(), entry.getValue()));

            // update the file
            this.save();
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    /**
     * Keys in updatedValues replace existing ones. Keys not in the map keep their current values.
     */
    public 
    void setAll(final Map<String, String> updatedValues) {
        // get the lock to ensure thread safety
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are fresh, and if not... reload them
            this.reloadIfStale();
            
            // update all the values
            updatedValues.entrySet().forEach(entry -> this.values.put(entry.getKey(), entry.getValue()));
            
            // save the updated values
            this.save();
        } finally {
            // release the lock
            lock.unlock();
        }
    }

    /**
     * Rewrites the whole file from the map. '#' lines and lines without '=' are dropped, and the
     * order follows HashMap iteration, not the original file. A failed write is only logged, and
     * the in-memory value stays changed. Nothing is written while the file has never been read.
     */
    private 
    void save() {
        // generate the save content
        final StringBuilder sb = new StringBuilder();
        
        // get the lock on the contents
        final Lock lock = this.lock;
        // The public setters already hold this lock, so the file write also happens while it is
        // held.
        lock.lock();
        try {
            // nothing was read from the file yet, so writing the map would erase its other keys
            if (!this.loaded) {
                return;
            }
            // append each key-value pair in file syntax
            this.values.entrySet().stream().forEach(entry -> {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            });
        } finally {
            // release the lock
            lock.unlock();
        }
        
        // write the content to the file
        try {
            // if the parent path doesn't exist, create it
            if (this.path.getParent() != null && !Files.exists(this.path.getParent())) {
                Files.createDirectories(this.path.getParent());
            }
            
            // create/overwrite the file with the updated values
            Files.write(this.path, 
                        // content
                        sb.toString().getBytes(StandardCharsets.UTF_8),
                        // create if it doesn't exist
                        StandardOpenOption.CREATE, 
                        // truncate the file
                        StandardOpenOption.TRUNCATE_EXISTING
                        );
        } catch(IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(
                        LOG_SOURCE,
                        "applyChanges",
                        String.format("ERROR: Unable to save report preferences %s to %s. %s",
                                            sb.toString(),
                                            this.path,
                                            e));
            }
        }
    }
    
    /**
     * Same contents as toString, formatted as tab-indented key(value) lines.
     */
    public
    String summary() {
        // generate the header of this string
        final StringBuilder sb = new StringBuilder();
        sb.append("reporting preferences:").append("\n");
        
        // get the lock on the contents
        final Lock lock = this.lock;
        lock.lock();
        try {
            // check if the cached values are valid, and if not... reload
            this.reloadIfStale();

            // append each key-value pair as key(value)
            this.values.entrySet().stream().forEach(entry -> {
                sb.append("\t").append(entry.getKey()).append("(").append(entry.getValue()).append(")\n");
            });
        } finally {
            // release the lock
            lock.unlock();
        }
        
        // return the output
        return sb.toString();
    }
}
