package unnamed;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * A network settings job is intended to perform a series of commands
 * that change network settings.  After the changes are made some 
 * external reference will to attempt to communicate with the machine
 * (i.e. in the case of writing the correct ip address) or sit 
 * dormant waiting for an external reference (i.e. changing 
 * network bridging).  If successful then the changes are 
 * accepted, otherwise the changes are undone.
 */
public abstract class NetworkJobQueueData extends AbstractJob{
	
	// The name for this job specification, used for reporting
	public final String jobName = "NetworkJobQueueData";
	
	/**
	 * Milliseconds to sleep after applyChanges before confirmations are accepted; 30000 by
	 * default.
	 */
	private Long applyWaitMillis;
	
	/**
	 * Milliseconds to wait for confirmChanges after that, also 30000 by default. A job may
	 * therefore hold its thread for about 60 seconds.
	 */
	private Long confirmTimeoutMillis;
	
	// Used to block the job thread until notified
	private final Object confirmationLock;
	// Tracks the current waiting status of the job
	private boolean awaitingConfirmation;
	// True when the job gets confirmation, requires 
	// awaitingConfirmation to be true before
	// confirmation can be received
	private boolean confirmed;
	
	/**
	 * Default constructor defaults to disabled queue
	 */
	public NetworkJobQueueData() {
		super(JobDefaults.getNetworkType(), 0);
		
		applyWaitMillis = 30000L;
		
		confirmTimeoutMillis = 30000L;
		
		setEnabled(false);
		
		confirmationLock = new Object();
				
		awaitingConfirmation = false;
		
		confirmed = false;
	}

	/**
	 * Implement to apply the necessary changes to the settings.
	 * The changes are applied independently from any mechanism 
	 * for confirmation. 
	 * 
	 * Return true if the changes were correctly applied, false
	 * otherwise. The default value should be false, so the 
	 * unset state will represent the worst case.
	 *  
	 * @return true when the correct changes were applied.
	 */
	public abstract boolean applyChanges();
	
	/**
	 * Implement to revert changes.  Used when confirmation fails
	 * or when some other error occurs during the process.
	 * 
	 * Return true if the changes were correctly applied, false
	 * otherwise. The default value should be false, so the 
	 * unset state will represent the worst case.
	 * 
	 * @return true when the correct changes were applied.
	 */
	public abstract boolean revertChanges();
	
	/**
	 * Implement to export the results to persistent storage and
	 * to check for self consistency.
	 * 
	 * Return true if finished correctly, false otherwise.
	 * 
	 * @return true when the export finishes correctly.
	 */
	public abstract boolean verifyChanges();
	
	
	/**
	 * Applies the changes, then waits for a confirmation
	 * to be received through the confirmChanges method.
	 * 
	 * Return true if successful, false otherwise. This method
	 * is responsible for reverting changes if the job fails.
	 * 
	 * @see applyChanges
	 * @see revertChanges
	 * @see confirmChanges
	 * 
	 * @return true when the job was performed correctly.
	 */
	@Override
	public final boolean performJob(){
		
		String methodName = "performJob";
		
		// Our return value
		boolean retval = false;
		
		// Apply changes and retain the results.
		retval = applyChanges();
		// Handle the failure to apply changes
		if(!retval){
			// Report the error
			if (logging.getInstance().perrReady()) {

				// A failed apply returns false without calling revertChanges.
				logging.getInstance().perr(jobName, methodName,
						"ERROR: Unable to perform task. ");
			}
		} else {
			// Report the waiting message
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, methodName,
						"OK: Network task peformed, Waiting (" + applyWaitMillis + 
						") for changes to take effect before waiting for confirmation.");
			}
			// Give the changes time to take effect
			SystemUtils.sleepQuietly(applyWaitMillis);
			// Report the waiting message
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, methodName,
						"OK: Waiting for confirmation, up to (" + 
								confirmTimeoutMillis + ") milliseconds.");
			}
			
			// Clear any earlier confirmation and set waiting to true so confirmations can be received
			synchronized(confirmationLock){
				confirmed = false;
				awaitingConfirmation = true;
			}
			
			// Enter the synchronized block, otherwise an 
			// IllegalMonitorException will be thrown by the 
			// confirmationLock.wait() method.
			try{
				// awaitingConfirmation is raised before this lock is taken, so confirmChanges may
				// set confirmed and notify before wait begins. That notify is lost, but confirmed
				// stays true, so the job still succeeds once the full timeout has passed.
				synchronized(confirmationLock){
					// Wait for the confirmation to be received 
					// up until the timeout.  If the timeout is
					// reached or confirmation never comes then
					// the confirmation value will remain false.
					confirmationLock.wait(confirmTimeoutMillis);
					awaitingConfirmation = false;
					// When were done waiting if the change was
					// confirmed then we commit to them, otherwise
					// the confirmation was never received.
					if(confirmed){
						// Report that we received confirmation
						if (logging.getInstance().pminReady()) {

							logging.getInstance().pmin(jobName, methodName,
									"OK: Confirmation received! Applying changes.");
						}
						
						// Apply the changes for real
						retval = verifyChanges();
						
						// If the job succeeded
						if(retval){
							// Report the results
							if (logging.getInstance().pminReady()) {

								logging.getInstance().pmin(jobName, methodName,
										"Changes applied. Task successful.");
							}
						} else {
							// Report the results
							if (logging.getInstance().pminReady()) {

								logging.getInstance().pmin(jobName, methodName,
										"ERROR: Changes not applied correctly.");
							}
							// A failed verify is reported, but the applied changes stay in place;
							// only a timeout or an interrupt reverts them.
							loggingEvent.systemError("NetworkJobQueueData:" + 
									methodName + ": ERROR: Changes not applied correctly.");
						}
					} else {
						// Handle the undoing
						handleFailure("Timeout");
						
						// Set retval to false
						retval = false;
					}
				} // end synchronized block
			} catch (InterruptedException e) {
				
				synchronized(confirmationLock){
					awaitingConfirmation = false;
				}
				
				// Handle the undoing
				handleFailure("Interrupt (" + e.toString() + ")");
				
				// Set retval to false
				retval = false;
			}
		}
		
		return retval;
	} // end performJob()
	
	/**
	 * The job failed to process for some reason. Display
	 * the message with the reason and revert all changes.
	 * 
	 * @param reason - appended to the error message.
	 */
	private void handleFailure(String reason){
		
		// After a timeout this runs with confirmationLock held. A late confirmChanges call then blocks until
		// the revert finishes and is then refused.
		String methodName = "performUndo";
		
		// Report the timeout problem
		loggingEvent.systemError("NetworkJobQueueData:" + 
				methodName + ": ERROR: Confirmation not received." +
				"(" + reason + ")");
		
		// Report to the log system
		if (logging.getInstance().pminReady()) {

			logging.getInstance().pmin(jobName, methodName,
					"ERROR: Confirmation NOT received!!! Reverting changes.");
		}
		
		// Undo the changes
		if(revertChanges()){
			// Report the changes were undone
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, methodName,
						"OK: Changes reverted.");
			}
			
		} else {
			// Report the changes could not be undone
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, methodName,
						"ERROR: Unable to revert changes.");
			}
		}
	}
	
	/**
	 * This function is notified when some external mechanism 
	 * confirms that the changes are working.  If this 
	 * confirmation is never received then the changes are 
	 * never fully committed.
	 * @return true when the waiting job was notified
	 */
	public final boolean confirmChanges(){
		
		// Confirmations are refused, returning false, until performJob has applied the changes and
		// finished the apply wait. The caller has to try again.
		if(awaitingConfirmation){
			
			// Report that confirmation is now happening
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, "confirmChanges",
						"Confirming changes received and working.");
			}
			// Get a synchronized lock and notify
			// that our confirmation has arrived.
			synchronized(confirmationLock){
				if(!awaitingConfirmation){
					return false;
				}
				confirmed = true;
				// confirmed is set first and under the same lock, so the job thread woken by
				// notify always sees it.
				confirmationLock.notify();
			}
			
			// Return success
			return true;
			
		} else{
			// Log about the current state.
			if (logging.getInstance().pminReady()) {

				logging.getInstance().pmin(jobName, "confirmChanges",
						"Job not yet waiting for confirmation, try again.");
			}
			// Return failure
			return false;
		}
	}

	/**
	 * Set the timeout to wait until confirmation has been received.
	 * If the confirmation does not arrive within the given timeout
	 * then all changes made by the network task are reverted.
	 * 
	 * @param confirmTimeout
	 */
	public final void setConfirmTimeout(Long confirmTimeout) {
		
		// Zero or negative values are ignored, because wait(0) would block with no timeout until
		// notified. A null argument throws NullPointerException on unboxing.
		if(confirmTimeout > 0){
			this.confirmTimeoutMillis = confirmTimeout;
		}
	}	
}
