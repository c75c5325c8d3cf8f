package unnamed;

/**
 * Settings shared by every outgoing connection of the server.
 */
public final class CommonUtils
{
	private CommonUtils()
	{
	}

	/**
	 * Sets the default connect and read timeouts of URL connections (downloads of lists, updates
	 * and licences) to the given number of seconds.
	 */
	public static void configure(long timeoutSeconds)
	{
		String millis = Long.toString(timeoutSeconds * 1000L);
		System.setProperty("sun.net.client.defaultConnectTimeout", millis);
		System.setProperty("sun.net.client.defaultReadTimeout", millis);
	}
}
