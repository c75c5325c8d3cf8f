package unnamed;

import java.io.File;

/**
 * File steps of the logs that an array member fetches from another member.
 */
public final class LogFileHelper
{
	private LogFileHelper()
	{
	}

	/**
	 * @return the name of the log file of the path, which names its local copy
	 */
	public static String getLogName( String path )
	{
		return new File( path ).getName();
	}

	/**
	 * Moves a fetched file to its final path, replacing the file there.
	 *
	 * @return true if the file now stands at the final path
	 */
	public static boolean renameTo( String from, String to )
	{
		File target = new File( to );
		if ( target.getParentFile() != null )
			target.getParentFile().mkdirs();
		target.delete();
		return new File( from ).renameTo( target );
	}

	/**
	 * A transfer is done with: what is left of its download (a failed or refused one) goes.
	 */
	public static void markProcessed( String path )
	{
		new File( path ).delete();
	}
}
