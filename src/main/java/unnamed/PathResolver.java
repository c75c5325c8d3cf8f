package unnamed;

import java.io.File;

/**
 * Paths typed in the console: local or network, and their absolute form.
 */
public final class PathResolver
{
	private PathResolver()
	{
	}

	/** False for a network path (\\server\share or //server/share) or a URL, true otherwise. */
	public static boolean isLocalPath(String path)
	{
		if (path == null) {
			return false;
		}
		String p = path.trim();
		return !(p.startsWith("\\\\") || p.startsWith("//") || p.contains("://"));
	}

	/** A local path made absolute against the working folder; a network path unchanged. */
	public static String resolvePath(String path)
	{
		if (path == null || !isLocalPath(path)) {
			return path;
		}
		return new File(path.trim()).getAbsolutePath();
	}
}
