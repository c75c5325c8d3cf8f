package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passes each record to every registered handler in the order they were added.
 */
public class LogHitDispatcher implements EventSink<WebLogRecord> {

    private final List<RequestHandler> listeners;
    private final ReentrantLock lock;

    public LogHitDispatcher(){
        listeners = new ArrayList<>();
        lock = new ReentrantLock();
    }

    /**
     * Adds a listener that will handle Web requests from the WebLogRecord
     * singular instance. 
     * 
     * @param handler Consumer event to handle a web request.
     */
    public void addListener(RequestHandler handler){
        Lock lock = this.lock;
        lock.lock();
        try{
            listeners.add(handler);
        } finally{
            lock.unlock();
        }
    }

    /**
     * Remove a listener.
     * 
     * @param handler Consumer event to handle a web request.
     */
    public void removeListener(RequestHandler handler){
        Lock lock = this.lock;
        lock.lock();
        try{
            // Removes only the first equal handler; addListener allows duplicates.
            listeners.remove(handler);
        } finally{
            lock.unlock();
        }
    }

    /**
     * Clear listeners, can be useful after done using them.
     */
    public void clearListeners(){
        Lock lock = this.lock;
        lock.lock();
        try{
            listeners.clear();
        } finally{
            lock.unlock();
        }
    }

    /**
     * Runs listeners on a single instance of hit record.
     */
    @Override
    public void onResult(WebLogRecord hit){
        Lock lock = this.lock;
        lock.lock();
        try{
            // Handlers run while the lock is held, so add, remove and clear on other threads wait
            // until every handler has finished. A handler that throws stops the rest for this
            // record.
            listeners.stream().forEach((e) -> e.handle(hit));
        } finally{
            lock.unlock();
        }
    }

    @Override
    public void onDone(){} // Nothing for now

}
