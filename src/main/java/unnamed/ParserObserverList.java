/*
 * Holds parser observers and sends each progress or completion snapshot to every one of them, in
 * the order they were added.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of observers to which notifications of progress events can be sent.
 *
 */
public class ParserObserverList {

    /**
     * A copy-on-write list lets observers be added or removed while a notification is running;
     * each stream works over the list as it stood when the stream began.
     */
    private final List<ParserObserver> observers = new CopyOnWriteArrayList<>();

    public boolean addObserver( ParserObserver o ) {
        return observers.add(o);
    }

    public boolean removeObserver( ParserObserver o ) {
        return observers.remove(o);
    }

    public void notifyProgress( ParserObservationSnapshot data ) {
        observers.stream().forEach(o -> o.onProgress(data));
    }

    public void notifyComplete( boolean successful, ParserObserver.ParseOutcome outcome,
            ParserObservationSnapshot data ) {
        observers.stream().forEach(o -> o.onComplete(successful, outcome, data));
    }

}
