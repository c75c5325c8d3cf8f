/*
 * Restarts the application through utilStartApplication.restart, which asks the service wrapper to
 * restart the JVM, and records the attempt and any failure in the system event log and on standard
 * error.
 */
package wc.utils;

import unnamed.ProductVersion;

import wc.utils.logging.loggingEvent;

public class utilShutdown extends Thread {
	private static final String CURRENT_CLASS_NAME = "utilShutdown";

	/**
	 * Restarts the service through the wrapper; failures are logged.
	 *
	 * @param info not used
	 */
	public static void restartService(ProductVersion info) {
	    final String method = "browserIndex";
	    loggingEvent.system("Restarting...");
	    try {
	        utilStartApplication.restart();
	    } catch (SecurityException se) {
	        loggingEvent.systemError("Restart failed: " + se.toString());
	        System.err.println("Restart failed: " + se.toString());
	    } catch (Exception e) {
	        loggingEvent.systemError("Restart failed: " + e.toString());
	        System.err.println("Restart failed: " + e.toString());
	    }
	}

}
