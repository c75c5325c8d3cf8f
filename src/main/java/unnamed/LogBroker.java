package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A broker used to deliver web log records to the underlying
 * web log session.
 *
 */
public class LogBroker extends AbstractJobSender {

	public static final JobName LOG_HIT_TYPE = new JobName() {
		@Override
		public String getName() {
			return "LOG_HIT";
		}
	};
	
	// The session writer
	private final WebLogSession writer;
	
	// The queue containing objects
	private final BlockingDeque<WebLogRecord> queue = 
			new LinkedBlockingDeque<>();

	/**
	 * The broker publishes information to the given session.
	 * 
	 * @param writer
	 */
	public LogBroker(WebLogSession writer) {
		
		this.writer = writer;
	}
	
	@Override
	public JobName getTask(){
		
		return LOG_HIT_TYPE;
	}
	
	/**
	 * Add an object to the underlying queue, which will be 
	 * delivered in order.
	 * 
	 * @param data
	 */
	public void publish(WebLogRecord data){
		
		// Ensure the data is properly queued
		try{
			// Unbounded deque, so putLast does not wait for space. An interrupt here is dropped
			// silently.
			queue.putLast(data);
			post(() -> {
				WebLogRecord xData;
				
				while((xData = queue.poll()) != null){
					writer.onResult(xData);
				}
			});
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Drops all queued records without delivering them.
	 */
	public void clear(){
		
		// Records not yet drained are lost. A drain task posted earlier then finds the queue empty
		// and writes nothing.
		queue.clear();
	}
}
