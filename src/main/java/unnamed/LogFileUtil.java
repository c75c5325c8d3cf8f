package unnamed;

/**
 * The file operations of {@link FileHelper} used by the product's own logs.
 */
public class LogFileUtil extends FileHelper {

	/** True when the name ends as a zip or gzip file's does. */
	public static boolean isFileCompressed(String fileName) {
		return fileName.endsWith(".zip") || fileName.endsWith(".gz") || fileName.endsWith(".tgz");
	}
}
