package unnamed;

/**
 * The folder of the restore points (backups) of the server.
 */
public final class DbPaths
{
	private DbPaths()
	{
	}

	/**
	 * Makes root the restore folder, unless the settings name one already.
	 */
	public static void setRoot( String root )
	{
		if ( CfsData.cfsConfig.getRestoreDirectory().isEmpty() )
			CfsData.cfsConfig.restorePathSet( root );
	}
}
