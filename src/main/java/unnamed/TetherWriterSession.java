package unnamed;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import wc.utils.logging.logging;

/**
 * A Tether Session with a defined file.
 */
public class TetherWriterSession implements EventSink<TetherRecord> {

	private static final String SESSION_NAME = "TetherWriterSession";
	
	private Logger logger;
	
	/**
	 * During construction the session creates the file handler.
	 * 
	 * @param filePath
	 * @param suffix
	 */
	public TetherWriterSession(String filePath, String suffix){
		
		// Shares the "wc.proxy" prefix with ProxyTetherWriterSession. A suffix used by both
		// classes yields one Logger, and the later constructor removes the earlier session's
		// handler.
		logger = Logger.getLogger("wc.proxy" + suffix);
		logger.setLevel(Level.INFO);

		Handler handler = new TetherFileHandler(filePath);
		handler.setFormatter(new TetherFormatter());
		handler.setErrorManager(new LoggingErrorManager());
		
		Handler[] handlers = logger.getHandlers();
		for (Handler h : handlers) {
			logger.removeHandler(h);
		}

		logger.addHandler(handler);

		logger.setLevel(Level.INFO);
		// Records go only to this file handler, not to parent loggers.
		logger.setUseParentHandlers(false);
		
		// Log the creation of the session
		if(logging.getInstance().pminReady()){
			
			String methodName = "constructor";
			
			logging.getInstance().pmin(
					SESSION_NAME, 
					methodName, 
					"Created New Session(" + logger.getName() + "): " + filePath);
		}
		
	} // end constructor TetherWriterSession
	
	/**
	 * Implement to handle the recording of each finished object.
	 * 
	 * @param data
	 */
	@Override
	public void onResult(TetherRecord data) {
		
		// Must not be called after onDone, which sets logger to null.
		logger.log(data);
	}

	/**
	 * When the owning object tells this session that there is no
	 * more info to come, persist all data and close the session.
	 */
	@Override
	public void onDone() {
		
		// check for the logger
		if(logger != null){
			
			// get the name
			String loggerName = logger.getName();
			
			// Off before closing so late records are dropped rather than sent to a closed handler.
			// flush precedes close so buffered records reach the file.
			logger.setLevel(Level.OFF);
			for (Handler handler : logger.getHandlers()) {
				handler.flush();
				handler.close();
				logger.removeHandler(handler);
			}
			
			// log about the tear down of the component
			if(logging.getInstance().pminReady()){
				
				String methodName = "tearDown";
				
				logging.getInstance().pmin(
						SESSION_NAME, 
						methodName, 
						"Stopped Session("+loggerName+")");
			}
			
			// A repeated onDone then does nothing.
			logger = null;
		}
	}
}
