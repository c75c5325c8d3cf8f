/*
 * Wraps a JMS sender and listener that are built lazily on the first send or listen, share one
 * random instance id, and records each sent message with a timestamp in a history ring buffer of
 * size 50. initialize uses double-checked locking on the volatile initialized flag. The same lock
 * also guards the history, so send and getHistory never see it half-updated. If setup fails, the
 * error is logged and retried on the next call: send then throws, listen returns quietly, and
 * shutdown does nothing until setup has succeeded.
 */
package unnamed;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.jms.JMSException;

/**
 * <pre>
 * Queue for Communication
 * </pre>
 */
public class QueueCommunicator {

    private static final String componentName = "QueueCommunicator";
    /**
     * Generated once per communicator and passed to both the sender and the listener, so both
     * sides carry the same id.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile so that the unlocked first checks in send, listen and initialize see the true value
     * once another thread has set it under the lock.
     */
    private volatile boolean initialized = false;

    private MessageSender sender;
    private MessageListener listener;
    private CommandFactory commandFactory;
    private static final int historySize = 50;

    /**
     * <pre>TimeStamped entry</pre>
     */
    public static class TimestampedEntry {

        /**
         * Set when the entry is constructed, which in send is right after the message has been
         * handed to the sender.
         */
        private final LocalDateTime timestamp = LocalDateTime.now();
        private final String value;
        private final String name;

        public TimestampedEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * <pre>
         * get the time stamp
         * </pre>
         * 
         * @return
         */
        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        /**
         * <pre>
         * get the value
         * </pre>
         * 
         * @return
         */
        public String getValue() {
            return value;
        }

        /**
         * <pre>
         * get the name
         * </pre>
         * 
         * @return
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Guarded by lock: entries are added in send and copied out in getHistory.
     */
    private final RingBuffer<TimestampedEntry> history = new RingBuffer<>(historySize);

    /**
     * <pre>
     * initialize the JMS Sender and listener with commands factory
     * </pre>
     */
    private void initialize() {
        // The cheap unlocked check skips locking once setup is done; the second check under the
        // lock stops two racing callers from both building a sender and listener.
        if (!initialized) {
            Lock localLock = lock;
            localLock.lock();
            try {
                if (!initialized) {
                    sender = new JmsSender(instanceId);
                    commandFactory = new CommandFactory();
                    listener = new JmsListener(instanceId, commandFactory);
                    // Set last, so a JMSException from either constructor leaves the flag false
                    // and a later call tries again.
                    initialized = true;
                }
            } catch (JMSException e) {
                if (AppLogger.getInstance().isLoggable()) {
                   AppLogger.getInstance().logException(componentName, "initialize", e);
                }
            } finally {
                localLock.unlock();
            }
        }
    }

    /**
     * <pre>
     * send the message and record it in the history
     * </pre>
     * 
     * @param obj
     */
    public void send(Message obj) {
        if (!initialized) {
            initialize();
            // Still false here means initialize caught and logged a JMSException.
            if (!initialized) {
                throw new IllegalStateException(componentName + " is not initialized");
            }
        }
        // Sent outside the lock; a message is recorded in the history only if this call returns
        // without throwing.
        sender.send(obj);
        Lock localLock = lock;
        localLock.lock();
        try {
            history.add(new TimestampedEntry(obj.getName(), obj.getValue()));
        } finally {
            localLock.unlock();
        }
    }

    /**
     * <pre>
     * Start listening for messages
     * </pre>
     */
    public void listen() {
        if (!initialized) {
            initialize();
            if (!initialized) {
                // Unlike send, a failed setup here only leaves the listener unstarted.
                return;
            }
        }
        try {
            listener.start();
        } catch (JMSException e) {
            if (AppLogger.getInstance().isLoggable()) {
                AppLogger.getInstance().logException(componentName, "listenForMessages", e);
            }
        }
    }

    /**
     * <pre>
     * Close the sender and stop the listener
     * </pre>
     */
    public void shutdown() {
        // Never initialized means sender and listener are still null, so there is nothing to
        // close.
        if (initialized) {
            try {
                sender.close();
                listener.stop();
            } catch (JMSException e) {
                if (AppLogger.getInstance().isLoggable()) {
                    AppLogger.getInstance().logException(componentName, "shutdown", e);
                }
            }
        }
    }

    /**
     * <pre>
     * snapshot of the recently sent messages
     * </pre>
     * 
     * @return
     */
    public List<TimestampedEntry> getHistory() {
        Lock localLock = lock;
        localLock.lock();
        try {
            // Copied under the lock into an unmodifiable list, so callers can iterate it without
            // holding the lock while send keeps adding.
            return history.stream().collect(Collectors.toUnmodifiableList());
        } finally {
            localLock.unlock();
        }
    }
}
