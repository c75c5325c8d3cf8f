package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;

/**
 * Class to handle all configuration data that the customer might want to set.
 */
public class CustomerDataConfig {

    private static String LOG_TAG = "CustomerDataConfig";
    private String filePath;
    /**
     * readValue takes one permit explicitly. load and setValue use the no-argument acquire.
     */
    private TrackingSemaphore lock = new TrackingSemaphore(10);
    private JSONObject data = null;


    /**
     * Constructs the configuration and loads it from disk.
     *
     * @param configPath The file system path to the JSON configuration file.
     */
    public CustomerDataConfig(String configPath) {
        this.filePath = configPath;
        // Loading never throws here. A missing or invalid file leaves an empty configuration.
        load();
    }


    /**
     * Saves the most recent modifications in the configuration file to disk.
     * @return <b>true</b> If the save operation is successful.
     */
    private boolean save() {
        String methodName = "save";
        boolean saved = false;
        try {
            // Writes the whole object and replaces the file's contents. setValue calls this while
            // it holds the lock.
            Files.write(data.toString(), new File(filePath), Charsets.UTF_8);
            saved = true;
        } catch (IOException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_TAG, methodName, "ERROR: Unable to write config file (" + filePath + ")." + ex);
                logging.getInstance().perrStackTrace(LOG_TAG, methodName, ex);
            }
        }
        return saved;
    }


    /**
     * Loads the configuration file into memory.
     */
    private void load() {
        String methodName = "load";
        lock.acquireUninterruptibly();
        try {
            String content = Files.toString(new File(filePath), Charsets.UTF_8);
            data = new JSONObject(content);
        } catch (JSONException | IOException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_TAG, methodName, "ERROR: Unable to read config file (" + filePath + ")." + ex);
                logging.getInstance().perrStackTrace(LOG_TAG, methodName, ex);
            }
            // Any read or parse failure discards the values held in memory. A later setValue then
            // writes a file holding only what was set after the failure.
            data = new JSONObject();
        } finally {
            lock.release();
        }
    }


    /**
     * Forces a reload of the configuration file and returns a value associated with <tt>keyword</tt>.
     *
     * @param keyword the key to look up.
     * @return null if the keyword is not found.
     */
    public String reloadAndGet(String keyword) {
        // The lock is released between load and read, so a setValue may run in between.
        load();
        return readValue(keyword);
    }


    /**
     * Reads a value from the configuration held in memory.
     * @param key the key.
     * 
     * @return null if a value is not found for the requested <b>key</b>
     */
    public String readValue(String key) {
        String value = null;
        lock.acquireUninterruptibly(1);
        try {
            // A missing key, or a getString failure, yields null.
            if (data.has(key)) {
                value = data.getString(key);
            }
        } catch (JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_TAG, "getConfig", "ERROR: Unable to get keyword(" + key + ") from config file (" + filePath + ")." + ex);
            }
        } finally {
            lock.release(1);
        }
        return value;
    }


    /**
     * Sets the value associated with the supplied <b>key</b>.
     * @param key the key name.
     * @param keyword the value associated with <b>key</b>
     * @return return <b>true</b> if associating the key and keyword succeeds.
     */
    public boolean setValue(String key, String keyword) {
        boolean saved = false;
        lock.acquireUninterruptibly();
        try {
            // A null value removes the key instead of storing it.
            if (keyword == null) {
                data.remove(key);
            } else {
                data.put(key, keyword);
            }
            // The result reflects only the file write. The in-memory change stays even when the
            // save fails.
            saved = save();
        } catch (JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_TAG, "getConfig", "ERROR: Unable to set keyword(" + key + ") to (" + keyword + " ) in config file (" + filePath + ")." + ex);
            }
        } finally {
            lock.release();
        }
        return saved;
    }
}
