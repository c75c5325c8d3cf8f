package unnamed;

import org.json.JSONObject;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProperties;

/**
 * Periodically checks whether the configured Remote Logger is up. Notification by email is sent to the Admin 
 * while it is down.
 */
public class RemoteLoggerMonitor   implements Runnable 
{
    public static final String  THREAD_NAME = "apRemoteLoggerMonitorThread";
    /**
     * Down checks 1 through 5 each send a mail. From the sixth on nothing is sent until a
     * successful check resets the count to zero. While the remote logger is disabled, the count is
     * left unchanged.
     */
    public static final int MAX_CONSECUTIVE_NOTIFICATIONS = 5;  // maximum number of notifications to send while Remote Logger is down
    
    // used to keep track of consecutive errors, so we don't spam the end user with mail notifications if the problem is not corrected.
    private int consecutiveErrors = -1;
    
    public RemoteLoggerMonitor()
    {
        consecutiveErrors = 0;
    }
    
    @Override
    public void  run()
    {
        final String methodName = "run";
        
        loggingEvent.system("remote logger monitor has started");
 
        // Name the thread.
        String suffix = StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2);
        // Keeps the token getTokenAt returns at position 2 of the '-'-separated current name as
        // the suffix of the new thread name.
        Thread.currentThread().setName("remoteLoggerMonitor-" + suffix );

        if (logging.getInstance().pdebugReady())
            logging.getInstance().pdebug( THREAD_NAME, methodName, "remote logger monitor has started" );
        try
        {
            // Both helpers catch their own exceptions, so in practice the loop ends only through
            // an interrupt.
            while (true)
            {
                waitUntilReady();
                
                // This is checked after the wait, so an interrupt during the sleep stops the
                // monitor without running one more check.
                if( Thread.currentThread().isInterrupted() == true )
                {// thread was interrupted exit
                    break;
                }

                checkRemoteLogger();
            }
        }
        catch( Exception exe )
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace( THREAD_NAME, methodName, exe );
        }

        if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug( THREAD_NAME, methodName, "remote logger monitor has stopped!!!" );
        loggingEvent.system("remote logger monitor has stopped");
    }

    // method used to wait until ready to work
    private void  waitUntilReady()
    {
        final String methodName = "waitUntilReady";

        try
        {
            long sleepUntil = TimeUtils.nextRunTime( CfsData.cfsConfig.remoteLoggerMonitorTimeGet() );
            long currentTime = TimeUtils.currentTime();
            // A next run time already past gives a zero or negative sleep, so the check runs at
            // once.
            long sleep = (sleepUntil - currentTime);
            
            if (logging.getInstance().pdebugReady() ) logging.getInstance().pdebug( RemoteLoggerMonitor.THREAD_NAME, "waitUntilReady", "Sleep Until->" + TimeUtils.formatDateTime( sleepUntil ) );            

            try
            {
                if( sleep > 0 )
                {
                    Thread.sleep( sleep );
                }
            }
            catch( InterruptedException iex )
            {
                // restore the interrupt status so the run loop can stop
                Thread.currentThread().interrupt();
            }

            if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug( RemoteLoggerMonitor.THREAD_NAME, "waitUntilReady", "Waking Up->" + TimeUtils.formatTime( TimeUtils.currentTime() ) );
        }
        catch( Exception ex )
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perr( RemoteLoggerMonitor.THREAD_NAME, "waitUntilReady", "ERROR:sleep was interrupted!" );
        }
    }
    
    private void  checkRemoteLogger()  
    {
        final String methodName = "work";
        
        try	
        {
        	// If no Remote Logger is set up then avoid all the error handling below.
        	if( ! NetworkManager.getInstance().getCfgMaster().remoteLoggerEnabledGet() )
        	{
                if (logging.getInstance().pmedReady()) logging.getInstance().pmed( RemoteLoggerMonitor.THREAD_NAME, methodName, "there is currently no remote logger to monitor" );
        	}
        	else
        	{
	            // Waits up to 5000 ms for a reply from the configured address.
	            JSONObject  jsonRemoteLoggerObject = new RemoteLoggerFinder().findRemoteLogger( NetworkManager.getInstance().getCfgMaster().loggerRemoteGet(), 5000);
	
	            // The logger counts as up only if the reply carries an ipaddress equal to the
	            // configured address. A timeout or an unexpected reply yields an empty object,
	            // which counts as down.
	            if( ( jsonRemoteLoggerObject.isNull("ipaddress") == false ) && jsonRemoteLoggerObject.getString("ipaddress").equals(NetworkManager.getInstance().getCfgMaster().loggerRemoteGet()) )
	            {
	                // The Remote Logger is up! 
	            	consecutiveErrors = 0;		// Reset to 0 if previously down for some time.
	            	if (logging.getInstance().pmedReady()) logging.getInstance().pmed( RemoteLoggerMonitor.THREAD_NAME, methodName, NetworkManager.getInstance().getCfgMaster().loggerRemoteGet() + ":status(ok)" );
	            }
	            else
	            {
	                // The Remote Logger is down! Send out a notification email
	           
	            	consecutiveErrors++;
	            	
	            	// Only send the first few messages so we don't spam the end user
	            	if( consecutiveErrors <= MAX_CONSECUTIVE_NOTIFICATIONS )
	            	{
	            		if (logging.getInstance().perrReady()) logging.getInstance().perr( RemoteLoggerMonitor.THREAD_NAME, methodName, NetworkManager.getInstance().getCfgMaster().loggerRemoteGet() + ":status(error):number of consecutive errors(" + consecutiveErrors + ")" );
	            		// A failed mail is only logged inside sendDownNotification. The count has
	            		// already advanced, so the failure still uses up one of the five
	            		// notifications.
	            		sendDownNotification();
	            	}
	
	            }
        	}
        }
        catch( Exception exe )
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace( RemoteLoggerMonitor.THREAD_NAME, "run", exe );
        }
    }
   
    /**
     * Send an email notification alerting the administrator that a remote logger is down.
     */
    private void  sendDownNotification() 
    {
    	// The info to send in the mail message.
    	String subject = "Remote Logger is down";
    	String info    = "The Remote Logger \"" + NetworkManager.getInstance().getCfgMaster().loggerRemoteGet() + "\" is down. " +
    					 "This signifies there is no log data being archived for reporting purposes at the moment.\n\n" +
    					 "Please check the status of this system and the Cyfin Reporter service.\n\n" + 
    					 "Note: This is notification {0} of a maximum consecutive {1}. After {1} notifications you " +
    					 		"will no longer receive followups even if the Remote Logger is still down.";
    	// {0} gets the current error count and {1} the maximum, giving for example "notification 2
    	// of a maximum consecutive 5".
    	Object[] args = {this.consecutiveErrors, MAX_CONSECUTIVE_NOTIFICATIONS};
    			
    	try 
    	{
    		MailSender.sendMail(NetworkManager.getInstance().getCfgMaster().emailAddressAdministratorToGet(), subject, utilProperties.format( info, args ));
    	}
    	catch (EmailException.MailException mailException ) 
    	{
            if (logging.getInstance().perrReady()) logging.getInstance().perr( RemoteLoggerMonitor.THREAD_NAME, "sendNotification", "ERROR: Sending remote logger down notification. " + mailException );
    	}
    }

}
