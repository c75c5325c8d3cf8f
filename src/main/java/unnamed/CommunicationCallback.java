package unnamed;

/**
 * Told, for each machine of an array request sent with a callback, how the request ended.
 */
public interface CommunicationCallback {

	/**
	 * @param machineName the machine that answered
	 * @param result what the request gave
	 * @param request the request sent
	 * @param response the HTTP response, or null when none came
	 * @param exceptionMessage the error text, or null when there was none
	 */
	void log(String machineName, CommunicationResult result, RequestArgs request, HttpResponse2 response, String exceptionMessage);
}
