package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens to the iptables tailer for new log file data.
 */
public class TailLogObserver implements FileTailer.Listener {

    private final String observerTag = "LogObserver";
    /**
     * Filled in startTailer before the tailer starts. Adding the same listener twice registers it
     * once.
     */
    private final Set<LogRecordListener> listeners = new HashSet<>();

    public void addListener(final LogRecordListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(final RedirectRecord record) {
        // Listeners run in turn on the caller's thread. A runtime exception from one skips the
        // rest and ends processing of this data chunk.
        listeners.stream().forEach(listener -> listener.onLogRecord(record));
    }

    @Override
    public void handleNewData(final byte[] newData) {
        final String METHOD = "handleNewData";

        // Create a buffer reader for processing the new data, then parse each line.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(newData)))) {
            String line;
            // Each line is parsed on its own. The reader uses the platform default charset. Lines
            // without a redirect record yield nothing.
            while ((line = reader.readLine()) != null) {
                // Parse the new log file data to something useful.
                new HttpsRedirectRecordParser().parse(line)
                        .ifPresent(record -> notifyListeners(record));
            }

        } catch (final IOException ioError) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(observerTag, METHOD, "ERROR: An error occured while reading the tailed file data.");
                AppLogger.getInstance().exception(observerTag, METHOD, ioError);
            }
        }
    }

    /**
     * Notify the listening user of any exceptions that have happened previously from the async tailing thread.
     *
     * @param e The exception that has been thrown from the Tailing thread.
     */
    @Override
    public void handleException(final Exception e) {
        if (AppLogger.getInstance().isErrorEnabled()) {
            // Only logged; tailing is not stopped or restarted here.
            AppLogger.getInstance().exception(observerTag, "handleException", e);
        }
    }
}
