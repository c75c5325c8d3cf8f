package unnamed;

/**
 * Object interface used to log calamari remote commands.
 */
public interface CommLog
{
	/**
	 * Log a communication.
	 */
	void log(String udid, CommMessage request, RequestArgs outMsg, HttpResponse2 inMsg, String err);
}
