package unnamed;

/**
 * The Java heap sizes offered on the console, in megabytes.
 */
public final class MemoryOptions
{
	private static final String[] OPTIONS = { "512", "1024", "2048", "3072", "4096", "6144", "8192", "12288", "16384" };

	private MemoryOptions()
	{
	}

	/** The sizes in megabytes, as text. */
	public static String[] getOptionValues()
	{
		return OPTIONS.clone();
	}

	/** The size of the option at the index, in bytes. */
	public static long getOptionSize(int index)
	{
		return Long.parseLong(OPTIONS[index]) * 1024L * 1024L;
	}

	/** A size in bytes as megabytes below 1 GB, else as gigabytes: "512 MB", "1.5 GB". */
	public static String formatSize(long bytes)
	{
		long mb = bytes / (1024L * 1024L);
		if (mb < 1024L) {
			return mb + " MB";
		}
		return (mb % 1024L == 0 ? String.valueOf(mb / 1024L) : String.valueOf(mb / 1024.0)) + " GB";
	}
}
