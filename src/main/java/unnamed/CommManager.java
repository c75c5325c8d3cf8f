package unnamed;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.array.arrayData;
import wc.utils.logging.logging;

/**
 * Keeps one CommThread per essential server, keyed by the server's unique name. The map has no
 * synchronization in this class.
 */
public class CommManager {

    private static final String LOG_SOURCE = "commManager";
    private final HashMap<String,CommThread> threads = new HashMap<>();
    private final CommLogger logger;

    public CommManager() {
        logger = new CommLogger();
    }

    /**
     * Add a thread to this comm manager to handle communication to the given essential server.
     * If the server is already managed, nothing happens.
     * @param server data for the remote essential server
     * @param osUser flag handed to the comm thread (Unix or not)
     */
    public void addThread(arrayData server, boolean osUser) {
        // Threads added through this overload always start paused.
        addThread(server, true, osUser);
    }


    public void addThread(arrayData server, boolean startPaused, boolean pUnix) {
        // A second add for a name already in the map is ignored, so the first thread's pause and
        // Unix flags stay in effect.
        if (!threads.containsKey(server.uniqueNameGet())) {

            CommThread thread = new CommThread(server, pUnix);
            // The pause flag is set before start() so the thread has it from its first run.
            thread.setInitialPause(startPaused);
            thread.start();
            threads.put(server.uniqueNameGet(), thread);
            // The shared logger callback is registered only after the thread has been started.
            thread.registerGlobalCallback("logger", logger);
        }
    }

    public void stopThread(String serverHash) {
        CommThread thread = threads.get(serverHash);
        if (thread != null) {
            // Only wakes the thread. It stays in the map, whereas removeThread takes it out and
            // shuts it down.
            thread.wakeUp();
        }
    }

    /**
     * Stop all registered CommThreads.
     */
    public void stopAll() {

        // Every thread is asked to shut down before the map is emptied. After this, sendMessage
        // returns false for every name until threads are added again.
        for (CommThread thread : threads.values()) {
            thread.shutdown();
        }

        threads.clear();
    }

    public void removeThread(arrayData server) {
        // The entry is removed before shutdown, so later messages for this server get the "No
        // communication thread" path.
        CommThread thread = threads.remove(server.uniqueNameGet());
        if (thread != null) {
            thread.shutdown();
        }
    }

    /**
     * Without a callback, a failure shows only in the error log and the false return.
     */
    public boolean sendMessage(CommMessage message, String serverHash) {
        return sendMessage(message, serverHash, null);
    }

    /**
     * Assume we only want to schedule a message for one thread at a time. If there really need to be some
     * Messages that get sent out to all threads, you might need to call addMessage() for each thread.
     *
     * @param message to send to remote essential server
     * @param serverUniqueName the member hash code string for the essential server to receive the message
     * @param cb callback to handle the response to the message object or null
     * @return true if the message was added to a message queue, otherwise false
     *         you should take the return value into consideration
     */
    public boolean sendMessage(CommMessage message, String serverUniqueName, CommLog cb) {

        // Log entries from this method carry the name "addMessage".
        final String methodName = "addMessage";
        boolean isValid = false;
        CommThread thread = threads.get(serverUniqueName);
        if (thread != null) {
            // A thread that has ended stays in the map. Messages to it are refused until
            // removeThread and addThread replace it.
            if (thread.isAlive()) {
                // The return value comes from the thread's queue. A refusal here is neither logged
                // nor reported to the callback.
                isValid = thread.addMessage(message, cb);
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: (" + serverUniqueName + ") Thread is dead!");
                }
                if (cb != null) {
                    cb.log(serverUniqueName, message, null, null, "ERROR: Communication thread is dead. Restart service.");
                }
            }
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: No commThread for array member (" + serverUniqueName + ")." + threads.keySet());
            }
            if (cb != null) {
                cb.log(serverUniqueName, message, null, null, "ERROR: No communication thread.");
            }
        }

        return isValid;
    }

    public void removeMessage(CommMessage message, String serverHash) {
        final String methodName = "removeMessage";
        CommThread thread = threads.get(serverHash);
        if(thread != null) {
            thread.removeMessage(message);
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodName, "ERROR: No commThread for array member (" + serverHash + ")");
            }
        }

    }

    /**
     * Builds a JSON array such as [{"member":"a1","data":...}], one entry per managed server. A
     * server whose dump fails is logged and left out. With no servers the result is "[]".
     */
    public String getUnsentMessages() {
        JSONArray unsent = new JSONArray();
        for (String memberHash : getThreadNames()) {
            try {
                JSONObject entry = new JSONObject();
                CommThread thread = threads.get(memberHash);
                entry.put("member", memberHash);
                entry.put("data", thread.dumpPendingMessages());
                unsent.put(entry);
            } catch (JSONException jx) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, "getUnsentMessages", "ERROR: Could not get messages for comm Thread (" + memberHash + ") reason(" + jx + ")");
                }
            }
        }
        return unsent.toString();
    }

    public final CommLogger getLogger() {
        return logger;
    }

    public final Collection<String> getThreadNames() {
        // Returns the live key set, not a copy, so it changes as threads are added or removed.
        return threads.keySet();
    }
}
