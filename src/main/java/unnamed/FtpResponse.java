package unnamed;

import java.util.StringTokenizer;

/**
 * This class is used to contain the status information contained in an ftp response.
 * 
 *
 */
public class FtpResponse{

	private static final String LOG_TAG = "httpFtpHeader";
	
	public static final String NEWLINE = "\n";

	private StringBuffer messageBuffer = null;
	private String lastLine = null;
	private int statusCode = -1;
	private boolean messageDone = false;

	/**
	 * Constructor.
	 */
	public FtpResponse(){
		final String methodName = "constructor";

		reset();
	}

	/**
	 * Initialize all values.
	 */
	public void reset(){
		final String methodName = "init";

		this.messageBuffer = null;
		this.lastLine = null;
		this.statusCode = -1;
		this.messageDone = false;
	}

	/**
	 * Append to the current message, and decode the status from its status lines.
	 * @param message
	 */
	public void addMessage(String message){
		// Responses may arrive in pieces. The buffer keeps all text until reset, and the status
		// code is that of the last status line seen. Each call parses only its own text, so a
		// status line split across calls is seen as two fragments.
		final String methodName = "messageSet";

		messageDone = false;
		if (messageBuffer == null){
			messageBuffer = new StringBuffer();
		}
		messageBuffer.append(message);
		// Parse the next portion of the response and see if the message is done.
		StringTokenizer st = new StringTokenizer(message, NEWLINE);
		while (st.hasMoreTokens()){
			String line = st.nextToken();
			// Lines of four characters or fewer never set the status, so a bare "220 " does not
			// end the message. "150-Opening" sets 150 and leaves it open; "226 Transfer complete"
			// sets 226 and ends it.
			if (line.length() > 4){
				// First char cannot be whitespace, or else that means a continuation of response.
				if (line.charAt(0) != ' '){
					// This is a new status line. First three chars must be int-parseable.
					statusCode = IntParser.parse(-1, line.substring(0, 3));
					// If 4th char is a space, then that means this is the final response.
					// If it is a '-' then that means more data to follow.
					if (line.charAt(3) == ' '){
						messageDone = true;
					}
				}
			}
		}
	}

	/**
	 * @return the message code
	 */
	public int getStatusCode(){
		return this.statusCode;
	}

	/**
	 * @return the message
	 */
	public String getMessage(){
		String response = "";
		if (messageBuffer != null){
			response = messageBuffer.toString();
		}
		return response;
	}
	
	/**
	 * Get the message done flag.
	 * @return true if this current response is done, false if it is a multiline response.
	 */
	public boolean isMessageDone(){
		final String methodName = "isMessageDone";
		
		return messageDone;
	}

	/**
	 * Determine from the decoded status whether the ftp process is ready for the next command.
	 * @return true for ready for next command
	 */
	public boolean isReadyForNextCommand(){
		final String methodName = "isFtpReadyForNextCommand";
		

		boolean readyForNextCommand = true;

		// No status yet (-1) and codes below 400 count as ready.
		if (statusCode >= 400){
			// Not ready for next command, return false.
			// Rule of thumb, the statuses at 400 and above mean break out of current operation.
			readyForNextCommand = false;
		}

		return readyForNextCommand;
	}

	/**
	 * Return a string version of this object. Suitable for logs.
	 */
	public String dumpToString(){
		final String methodName = "dumpToString";

		StringBuffer sb = new StringBuffer();
		sb.append("Status (");
		sb.append(getStatusCode());
		sb.append(") -> Message done (");
		sb.append(isMessageDone());
		sb.append(")\n(");
		sb.append(getMessage());
		sb.append(")");

		return sb.toString();
	}
}
