/*
 * Starts and stops the single shared packet reader thread, creating the mapping cache first.
 */
package unnamed;

public final class PacketReaderControl {

    private static final String TAG = "packetReaderStart";
    private static final PacketReaderListenerThread readerThread = new PacketReaderListenerThread();

    public static void start() {
        PacketMapCache.getInstance();
        // As a daemon it does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public static void stop() {
        // requesting stop on reader thread
        readerThread.requestShutdown();
        // interrupt thread
        readerThread.interrupt();
    }
}
