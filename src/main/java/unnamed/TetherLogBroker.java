package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A broker used to deliver results to the underlying 
 * tether session.
 *
 */
public class TetherLogBroker extends AbstractJobSender {

	private static final String LOG_CATEGORY = "TetherLogBroker";
	
	public static final JobName TETHER_HIT_TYPE = 
			() -> "TETHER_HIT";
	
	// The session writer
	private final TetherWriterSession writer;
	
	// The queue containing objects
	private final BlockingDeque<TetherRecord> queue = 
			new LinkedBlockingDeque<TetherRecord>();

	/**
	 * The broker publishes information to the given session.
	 * 
	 * @param writer
	 */
	public TetherLogBroker(TetherWriterSession writer) {
		
		this.writer = writer;
	}
	
	@Override
	public JobName getTask(){
		
		return TETHER_HIT_TYPE;
	}
	
	/**
	 * Add an object to the underlying queue, which will be 
	 * delivered in order.
	 * 
	 * @param data
	 */
	public void publish(TetherRecord data){
		
		// Our method name for logging and debugging
		String methodName = "publish";
		
		// Ensure the data is properly queued
		try{
			// The deque is unbounded, so putLast never waits for space.
			queue.putLast(data);
			// Each publish posts a drain task. poll removes each record once, so a record is
			// written by whichever task polls it first, and later tasks may find the queue empty.
			post(new JobCallback(){

				@Override
				public void run() {
					
					TetherRecord xData;
					
					while((xData = queue.poll()) != null){
						writer.onResult(xData);
					}
				}
				
			});
			
		} catch (InterruptedException e) {
			
			// Log the error
			if (AppLogger.getInstance().isErrorEnabled()) {
				
				AppLogger.getInstance().error(LOG_CATEGORY, methodName, e);
			}
		}
	} // end publish()
	
	public void flush(){
		
		// Records still queued are written now, before the writer is finished.
		TetherRecord xData;
		while((xData = queue.poll()) != null){
			writer.onResult(xData);
		}
	}

}
