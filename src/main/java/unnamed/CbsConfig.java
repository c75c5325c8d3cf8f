package unnamed;

/**
 * Server configuration of the CyBlock server, read like the CloudFront server's.
 */
public class CbsConfig extends CfsConfig
{
	public CbsConfig(String path, String backupPath)
	{
		super(path, backupPath);
	}
}
