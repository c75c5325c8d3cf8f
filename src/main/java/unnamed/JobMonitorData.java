package unnamed;

import wc.cf.server.cfsJobRequestData;
import wc.utils.utilProperties;

/**
 * Progress and cancellation state for one job. The cancel and finish flags are read and written
 * under the instance lock. The status, percentage and message setters take no lock.
 */
public class JobMonitorData {

	private static final String 			DATA_NAME = "cfsJobMonitorData";
	
	/**
	 * Longest current message kept. Longer text is cut to 67 characters plus "...", so the stored
	 * message is exactly 70 characters.
	 */
	private static final int                MAX_MESSAGE_LENGTH = 70;
	// jobQueue Status Indicator
	private int                             statusIndex = -1;
	/**
	 * Starts at -1, but the constructor's reset sets it to 0 before any caller can read it.
	 */
	private int                             percentage = -1;
	private String                          currentMessage = "";
	private boolean 						cancelled = false;
	// Completion Indicator
	private boolean							finished = false;
	
	/**
	 * Set by setTask and cleared by reset, so it is null from reset until the next setTask.
	 */
	private cfsJobRequestData                   request; // The current request being built
	// The Macros
	public static final int								STATE_IDLE				= 0;
	//(IMPORT)
	public static final int								STATE_IMPORT			= 1;
	/**
	 * Every state constant is an index into MESSAGE_KEYS, DEFAULT_MESSAGES and statusMessages. A
	 * new state needs an entry at the same position in all three arrays.
	 */
	public static final int								IMPORT_SEARCH			= 2;
	public static final int								IMPORT_COLLECT			= 3;
	public static final int								IMPORT_IMPORT			= 4;
	public static final int								IMPORT_GATHERING		= 5;
	public static final int								IMPORT_GET				= 6;
	public static final int								IMPORT_CHECK			= 7;
	public static final int								IMPORT_UNCOMPRESS		= 8;
	public static final int								IMPORT_PARSE			= 9;
	// (REPORT)
	public static final int								STATE_REPORT			= 10;
		// Overall
	public static final int								REPORT_SEARCH			= 11;
	public static final int 							REPORT_XML				= 12;
	public static final int 							REPORT_BUILDING			= 13;
	public static final int								REPORT_COMPLETED		= 14;
	public static final int								REPORT_BEGIN			= 15;
	public static final int								REPORT_INFO				= 16;
	public static final int								REPORT_TOC				= 17;
	public static final int								REPORT_VISITS			= 18;
	public static final int								REPORT_HITS				= 19;
	public static final int								REPORT_TOP_ID			= 20;
	public static final int								REPORT_CAT				= 21;
	public static final int								REPORT_HVISITS			= 22;
	public static final int								REPORT_HBYTES			= 23;
	public static final int								REPORT_HIGHLIGHTS		= 24;
	public static final int								REPORT_APPENDIX			= 25;
	public static final int								REPORT_BANDWIDTH		= 26;
	public static final int								REPORT_TOP_NON			= 27;
	public static final int								REPORT_TOP_NON_SORT		= 28;
	public static final int								REPORT_TOP_WEB			= 29;
	public static final int								REPORT_TOP_WEB_SORT		= 30;
	public static final int								REPORT_END				= 31;
	// (EXPORT)
	public static final int								STATE_EXPORT			= 32;
    // Text Array for Messages
	public static final String[] MESSAGE_KEYS = {	
			"report.queue.status.message.idle",            		// STATE_IDLE = 0
			// (IMPORT)
			"report.queue.status.message.import",        		// STATE_IMPORT = 1
				"report.progress.percentagetype.import.search",		// IMPORT_SEARCH = 2
				"report.progress.percentagetype.import.collect",	// IMPORT_COLLECT = 3		
				"report.progress.percentagetype.import.import",		// IMPORT_IMPORT = 4
				"report.progress.percentagetype.import.gathering",	// IMPORT_GATHERING = 5
					"report.progress.currentmessage.import.get",	// IMPORT_GET = 6
					"report.progress.currentmessage.import.check",	// IMPORT_CHECK = 7
					"report.progress.currentmessage.import.uncompress",	// IMPORT_UNCOMPRESS = 8
					"report.progress.currentmessage.import.parse",	// IMPORT_PARSE = 9
			// (REPORT)
			"report.queue.status.message.report",				// STATE_REPORT = 10
			"report.progress.percentagetype.report.search",		// REPORT_SEARCH = 11
			"report.progress.percentagetype.report.xml",		// REPORT_XML = 12
			"report.progress.percentagetype.report.building",	// REPORT_BUILDING = 13
			"report.progress.percentagetype.report.completed",	// REPORT_COMPLETED = 14
				"report.progress.currentmessage.report.begin",		// REPORT_BEGIN = 15
				"report.progress.currentmessage.report.info",		// REPORT_INFO = 16
				"report.progress.currentmessage.report.toc",		// REPORT_TOC = 17
				"report.progress.currentmessage.report.visits",		// REPORT_VISITS = 18
				"report.progress.currentmessage.report.hits",		// REPORT_HITS = 19
				"report.progress.currentmessage.report.topid",  	// REPORT_TOP_ID = 20
				"report.progress.currentmessage.report.cat",    	// REPORT_CAT = 21
				"report.progress.currentmessage.report.hvisits",	// REPORT_HVISITS = 22
				"report.progress.currentmessage.report.hbytes", 	// REPORT_HBYTES = 23
				"report.progress.currentmessage.report.highlights",	// REPORT_HIGHLIGHTS = 24
				"report.progress.currentmessage.report.appendix",	// REPORT_APPENDIX = 25
				"report.progress.currentmessage.report.bandwidth",	// REPORT_BANDWIDTH = 26
				"report.progress.currentmessage.report.topnon",		// REPORT_TOP_NON = 27
				"report.progress.currentmessage.report.topnon.sort",// REPORT_TOP_NON_SORT = 28
				"report.progress.currentmessage.report.topweb",		// REPORT_TOP_WEB = 29
				"report.progress.currentmessage.report.topweb.sort",// REPORT_TOP_WEB_SORT = 30
				"report.progress.currentmessage.report.end",		// REPORT_END = 31
			// (EXPORT)
			"report.queue.status.message.export"				// STATE_EXPORT = 32
	};
		
	/**
	 * Same order and length as MESSAGE_KEYS: entry i goes with key i. Entries containing {0}
	 * expect one substitution parameter through formatStatus, and index 10 consists of nothing but
	 * that parameter.
	 */
	public static final String[] DEFAULT_MESSAGES = {
			"Initializing",                                   // STATE_IDLE = 0
			// (IMPORT)
			"Importing data",                                 // STATE_IMPORT = 1
				"Searching for log files",                    // IMPORT_SEARCH = 2
				"Collecting log files",                       // IMPORT_COLLECT = 3
				"Importing log files",                        // IMPORT_IMPORT = 4
				"Data gathering",                             // IMPORT_GATHERING = 5
					"Getting files from directory",           // IMPORT_GET = 6
					"Checking \"{0}\"",						  // IMPORT_CHECK = 7
					"Uncompressing \"{0}\"",				  // IMPORT_UNCOMPRESS = 8
					"Data gathering for {0}",				  // IMPORT_PARSE = 9
			// (REPORT)
			"{0}",                                         	  // STATE_REPORT = 10
				"Collecting data",                            // REPORT_SEARCH = 11
				"Parsing \"{0}\" data",                       // REPORT_XML = 12
				"Building the report",                        // REPORT_BUILDING = 13
				"All report(s) are completed",                // REPORT_COMPLETED = 14
					"Begin building report",                  // REPORT_BEGIN = 15
					"Building report request information",    // REPORT_INFO = 16
					"Building table of contents",             // REPORT_TOC = 17
					"Building visits by category table",      // REPORT_VISITS = 18
					"Building supplemental hits table",       // REPORT_HITS = 19
					"Building top id visits table",           // REPORT_TOP_ID = 20
					"Building {0} visits table",              // REPORT_CAT = 21
					"Building hourly visits table",           // REPORT_HVISITS = 22
					"Building hourly kilobytes read table",   // REPORT_HBYTES = 23
					"Building report highlights table",       // REPORT_HIGHLIGHTS = 24
					"Building appendix table",                // REPORT_APPENDIX = 25
					"Building bandwidth by category table",   // REPORT_BANDWIDTH = 26
					"Building top non-categorized table",     // REPORT_TOP_NON = 27
					"Sorting top non-categorized data",       // REPORT_TOP_NON_SORT = 28
					"Building top web sites table",           // REPORT_TOP_WEB = 29
					"Sorting top web sites data",             // REPORT_TOP_WEB_SORT = 30
					"Please wait...",                         // REPORT_END = 31
			// (EXPORT)
			"Exporting data"                                // STATE_EXPORT = 32
	};
		
		
	/**
	 * The constructor overwrites these placeholders. Their count sets the array length, which must
	 * equal MESSAGE_KEYS.length (33, indices 0 to 32). Otherwise loading or getStatusMessage runs
	 * past the end of one array.
	 */
	public String[] statusMessages = { //Contains the messages in the current language
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
			"NOT SET",
	};
	
	/**
	 * loadStatusMessages replaces this with statusMessages[0], so the literal only holds until
	 * construction finishes.
	 */
	public String currentStatus="Initializing"; //Default
	
	
	/**
	 * Messages are loaded before reset because reset formats statusMessages[STATE_IDLE]. In the
	 * other order, the first current message would be the "NOT SET" placeholder.
	 */
	public JobMonitorData()
	{
		// Load status messages 
		loadStatusMessages();
		// Clear the progress indicators
		reset();
	} // end Constructor
	
	/**
	 * Fills statusMessages position by position, passing MESSAGE_KEYS[i] and DEFAULT_MESSAGES[i].
	 * The loop is bounded by statusMessages.length, so both other arrays must be at least that
	 * long.
	 */
	private void loadStatusMessages()
	{
		for(int i=0;i<statusMessages.length;i++)
		{
			statusMessages[i] = utilProperties.getPropValue("webServerBrowserScreens",MESSAGE_KEYS[i],DEFAULT_MESSAGES[i]);
		}
		// Initialize with defaults
		currentStatus = statusMessages[0];
	} // end loadStatusMessages

	/**
	 * Resets all monitor indicators to the default value. Usually does this 
	 * before a new request is made.
	 */
	public synchronized final void reset()
	{
		// Reset each current setting back to the default idle value
		setStatusIndex(STATE_IDLE);
		// Zero, not the -1 field default, so a freshly reset monitor reports 0 percent.
		setPercentage(0);
		// An empty parameter array suits index 0, whose default text has no placeholder.
		formatStatus(STATE_IDLE, new Object[0]);
		// Reset synchronized settings
		cancelled = false;
		// Both flags are cleared together, so a monitor reused for a new task is neither cancelled
		// nor finished.
		finished = false;
		// Reset the request
		request = null;
	} // end reset	
	
	/**
	 * Synchronized with setFinished, so a thread polling for completion sees the flag set by the
	 * finishing thread.
	 */
	synchronized public boolean isFinished()
	{
		boolean       retBool = false;
		if(finished == true) retBool = true;
		return retBool;
	} // end isFinished
	
	/**
	 * Called by finishing thread to set finished tag.
	 */
	synchronized public void setFinished()
	{
		finished = true;
	} // end setFinished
	
	/**
	 * Nothing here stops any work. The flag is only observed through isCancelled and isActive, and
	 * it stays set until reset or setTask.
	 */
	synchronized public void cancel()
	{
		// Cancel Currently running job
		cancelled = true;
	} // end cancel
	
    /**
     * Set the current status of the reporter.
     *
     * @param msgNumber the status message.
     */
	public void setStatusIndex(int msgNumber) {
        // Not range-checked. A value outside 0 to 32 is stored and only fails, with
        // ArrayIndexOutOfBoundsException, in getStatusMessage.
        statusIndex = msgNumber;
    } //end setStatusIndex
	
    /**
     * Get the status message.
     *
     * @return the status message.
     */
	public String getStatusMessage() {
		return statusMessages[statusIndex];
    } // end getStatusMessage
	
	/**
	 * Method for setting the percentage (percentage of the current step completed).
	 * 
	 * @param percent value to be set.
	 */
	public void setPercentage(int percent) {
        // Values above 99 are held at 99, e.g. 150 gives 99. Values at or below 99, negatives
        // included, are stored unchanged.
        if (percent <= 99) {
            percentage = percent;
        } else {
            percentage = 99;
        }
    } //end setPercentage

	/**
	 * Method for getting the percentage of the current step complete.
	 * 
	 * @return percentage complete
	 */
	public int getPercentage() {
        return percentage;
    } //end getPercentage

    /**
     * The current message is more detailed than the status.
     * it may contain a message to the effect that the system
     * is currently repairing damaged log files or any other
     * detail that is not suitable for or can change during
     * a single status.
     *
     * @param controlMess message.
     */
    public void setCurrentMessage(String controlMess)
	{
        // controlMess must not be null. Example: an 80-character text becomes its first 67
        // characters plus "...", 70 in total, while a 70-character text is kept whole.
        if (controlMess.length() > MAX_MESSAGE_LENGTH) {
            currentMessage = controlMess.substring(0, (MAX_MESSAGE_LENGTH - 3)) + "...";
        } else {
            currentMessage = controlMess;
        }
    } // end setCurrentMessage
	
    /**
     * Formats the given status message and stores it as the
     * current message.
     *
     * @param msgNumber index of the status message.
     * @param parameters may contain substition parameters
     * @return the stored, possibly shortened, current message.
     */
	public String formatStatus(int msgNumber, Object[] parameters)
	{
		// The formatted text is stored first and then passed through setCurrentMessage, so both
		// the stored and the returned value are the shortened one. msgNumber must be a valid state
		// index.
		currentMessage = utilProperties.format(statusMessages[msgNumber],parameters);
		setCurrentMessage(currentMessage);
		return currentMessage;
	} // end formatStatus
	
    /**
     * This returns the currentMessage. 
     *
     * @return the current message.
     */
	public String getCurrentMessage()
	{
		return currentMessage;
	} // end getCurrentMessage

	/**
	 * Only reflects cancellation; a finished job still counts as active.
	 */
	public synchronized boolean isActive(){
		return (!cancelled);
	} //end isActive

	public synchronized boolean isCancelled()
	{
		return cancelled;
	} // end isCancelled

	/**
	 * reset clears request, so the new task must be stored after it, not before.
	 */
	public void setTask(cfsJobRequestData request) {
		// Reset all of my indicators
		reset();
		// Remember the task to display and perform
		this.request = request;
    } // end setTask
	

	public cfsJobRequestData getTask()
	{
		return request;
	} // end getTask
} // end JobMonitorData   CLASS
