package unnamed;

/**
 * Checks of the paths that settings name.
 */
public final class PathUtils
{
	private PathUtils()
	{
	}

	/**
	 * @return true when a path is given: not null and not empty
	 */
	public static boolean isNotEmpty( String path )
	{
		return path != null && !path.isEmpty();
	}
}
