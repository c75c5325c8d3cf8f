package unnamed;

import java.util.Locale;

/**
 * The operating system the server runs on.
 */
public final class PlatformUtil
{
	private PlatformUtil()
	{
	}

	public static String getOsName()
	{
		return System.getProperty("os.name", "");
	}

	public static String getOsVersion()
	{
		return System.getProperty("os.version", "");
	}

	public static String getOsArch()
	{
		return System.getProperty("os.arch", "");
	}

	/** The kernel release; on Linux the same as the OS version. */
	public static String getKernelVersion()
	{
		return getOsVersion();
	}

	public static boolean isWindows()
	{
		return getOsName().toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/**
	 * True when the database runs on another machine, so the server does not manage its service:
	 * the system property wc.database.external (set from additional.params).
	 */
	public static boolean isExternalDatabase()
	{
		return Boolean.getBoolean("wc.database.external");
	}
}
