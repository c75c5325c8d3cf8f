package unnamed;

/**
 * Tries the proxy settings: a GET of the remote path through the proxy, with the proxy's
 * authentication, saved to the given file. Its progress tells whether the proxy passed it.
 */
public class ProxiedProxyTestThread extends Thread
{
	private final ProxiedConnectionThread connection;

	public ProxiedProxyTestThread(String aProxyHost, int aProxyPort, String aRemoteHost, String aPath, String aSavePath, String aUsername, String aPassword, String aDomain)
	{
		this.connection = new ProxiedConnectionThread(aProxyHost, aProxyPort, aRemoteHost, aPath, aSavePath, aUsername, aPassword, aDomain, null);
	}

	@Override
	public void run()
	{
		this.connection.run();
	}

	public ProxiedConnectionProgress getProgress()
	{
		return this.connection.getProgress();
	}
}
