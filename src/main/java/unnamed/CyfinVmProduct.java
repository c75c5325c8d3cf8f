package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import wc.utils.utilProductPaths;

public class CyfinVmProduct
extends
ReporterVersion
{
	private static final String LOG_NAME = "cvmVersion";

	@Override
	public boolean isCyfinVm()
	{
		return true;
	} // isCyfinVm

	@Override
	public LogParser getLogParser(String path)
	{
		return new CvmLogParser();
	} // getLogParser

	/**
	 * Returns a Predicate that is true when the path value and the install
	 * directory are not prefixes of each other.
	 */
	@Override
	public Predicate<String> getValidPathPredicate()
	{
		return (String normalizedPathVal) -> {

			// Plain string prefix test. With install dir "/opt/app", the paths "/opt",
			// "/opt/app/logs" and "/opt/apple" are rejected, while "/var/log" is accepted.
			if (utilProductPaths.installedDirectoryGet().startsWith(normalizedPathVal) 
				|| normalizedPathVal.startsWith(utilProductPaths.installedDirectoryGet()))
				return false;
			else
				return true;

		};
	}

	/**
	 * Returns a Predicate that is true when the normalized path lies inside
	 * the install directory.
	 */
	@Override
	public Predicate<String> getSafePathPredicate()
	{
		return (String normalizedPathVal) -> {
			// normalize() drops "." and ".." first, so "/opt/app/../etc" is tested as "/opt/etc".
			// Path.startsWith compares whole name elements, so "/opt/apple" does not count as
			// inside "/opt/app".
			Path normalizedPath = Paths.get(normalizedPathVal).normalize();
			return normalizedPath.startsWith(Paths.get(utilProductPaths.installedDirectoryGet()));
		};
	}

} // CyfinVmProduct
