package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queues records and drains them in arrival order on tasks posted to the sender.
 */
public class LogHitBroker extends AbstractJobSender{

    private final BlockingDeque<WebLogRecord> pending; // pending records
    private final LogHitDispatcher dispatcher; // common dispatcher

    public LogHitBroker(LogHitDispatcher dispatcher){
        pending = new LinkedBlockingDeque<>();
        this.dispatcher = dispatcher;
    }

    /**
     * Puts a record to process in the back of the queue.
     * 
     * @param hit Log hit to send to the dispatcher.
     */
    public void publish(WebLogRecord hit){

        try{
            pending.putLast(hit);
            // Every publish posts a drain task. A later task may find the queue already emptied by
            // an earlier one and do nothing.
            this.post(() -> {
                for(WebLogRecord w = pending.poll(); w != null; w = pending.poll()){
                    dispatcher.onResult(w); // Wait until handled
                }
    
            });
        } catch(InterruptedException e){
            if(AppLogger.getInstance().isErrorEnabled())
                AppLogger.getInstance().error("LogHitBroker", "publish", e);
        }

    }

    @Override
    public JobName getTask() { return null; } 


}
