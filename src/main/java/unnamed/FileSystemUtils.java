package unnamed;

import java.io.File;

/**
 * Folders of the file system that the server mounts network shares on.
 */
public final class FileSystemUtils
{
	private FileSystemUtils()
	{
	}

	/** Creates the folder of a mount point when it is missing; true when it exists afterwards. */
	public static boolean prepareMountPoint(String path)
	{
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
