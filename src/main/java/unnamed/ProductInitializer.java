package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
 * Sets the product information of the CloudFront server (the reporter) at start.
 */
public final class ProductInitializer
{
	private ProductInitializer()
	{
	}

	public static void initialize()
	{
		cfsCfgMaster.setProductInfo(new ReporterVersion());
	}
}
