package unnamed;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import wc.utils.logging.logging;

/**
 * A tether session used to save the direct host usage information to a file.
 * This is distinct from the regular usage information and requires a separate
 * session.
 */
public class ProxyTetherWriterSession implements EventSink<ProxyTetherRecord> {

	private static final String SESSION_NAME = "ProxyTetherWriterSession";
	
	private Logger logger;
	
	/**
	 * During construction the session creates the file handler.
	 * 
	 * @param filePath
	 * @param suffix
	 */
	public ProxyTetherWriterSession(String filePath, String suffix){
		
		// Loggers are shared per name, so sessions with the same suffix, including
		// TetherWriterSession ones, get the same Logger. The handler loop below then strips the
		// earlier session's handler.
		logger = Logger.getLogger("wc.proxy" + suffix);
		logger.setLevel(Level.INFO);

		Handler handler = new ProxyTetherFileHandler(filePath);
		handler.setFormatter(new ProxyTetherFormatter());
		handler.setErrorManager(new LoggingErrorManager());
		
		Handler[] handlers = logger.getHandlers();
		for (Handler h : handlers) {
			logger.removeHandler(h);
		}

		logger.addHandler(handler);

		logger.setLevel(Level.INFO);
		// Keeps records out of parent handlers such as the console, so they reach only this file.
		logger.setUseParentHandlers(false);
		
		// Log the creation of the session
		if(logging.getInstance().pminReady()){
			
			String methodName = "constructor";
			
			logging.getInstance().pmin(
					SESSION_NAME, 
					methodName, 
					"Created New Session(" + logger.getName() + "): " + filePath);
		}
		
	} // end constructor ProxyTetherWriterSession
	
	/**
	 * Implement to handle the recording of each finished object.
	 * 
	 * @param data
	 */
	@Override
	public void onResult(ProxyTetherRecord data) {
		
		// Throws NullPointerException if called after onDone, which nulls the logger.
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
			
			// Turned off first so records logged during teardown are dropped rather than handed to
			// a closing handler.
			logger.setLevel(Level.OFF);
			// getHandlers returns an array, so removing handlers inside this loop does not disturb
			// it. flush comes before close so buffered records reach the file.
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
			
			// Makes a second onDone call do nothing.
			logger = null;
		}
	}
}
