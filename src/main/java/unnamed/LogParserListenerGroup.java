package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogParserListenerGroup {

    /**
     * Copy-on-write lets listeners be added or removed while an event is being fired. Each fire
     * iterates a snapshot. A listener added twice is called twice, and remove drops one
     * occurrence.
     */
    private final List<LogfileParserListener> listeners = new CopyOnWriteArrayList<>();

    public boolean addListener(LogfileParserListener h) {
        return listeners.add(h);
    }

    public boolean removeListener(LogfileParserListener h) {
        return listeners.remove(h);
    }

    /**
     * propagates progress to listener group
     *
     * @param data the data associated with the event
     */
    public void fireProgress(LogfileParserObservationData data) {
        // A listener that throws stops delivery to the listeners after it.
        listeners.stream().forEach((elem) -> {
            elem.onProgress(data);
        });
    }

    /**
     * propagates finish event to listener group
     *
     * @param error whether the parsing finished with errors
     * @param reason the reason code for the event
     * @param data the data associated with the event
     */
    public void fireFinished(boolean error, LogfileParserListener.ParseStatus reason, LogfileParserObservationData data) {
        listeners.stream().forEach((elem) -> {
            elem.onParsingFinished(error, reason, data);
        });
    }
}
