package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
 * Sets the product information of the CyBlock proxy at start, before its logging is configured.
 */
public final class StartupLogging
{
	private StartupLogging()
	{
	}

	public static void init()
	{
		cfsCfgMaster.setProductInfo(new ProxyVersion());
	}
}
