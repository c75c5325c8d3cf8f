/*
 * Writes a list of files into one zip archive, extracts an archive back to disk, and reads one
 * text entry out of an archive. create and restore both use the zipPath field, so setZipPath must
 * be called first, and create also needs the file list filled through addFiles. Every method logs
 * its failures and reports them through its return value rather than throwing.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import wc.utils.logging.logging;

/**
 * Class to create a zip file with the specified collection of files. Note that the methods of this
 * class internally maintain state information such as file list to be zipped and zip file Path.
 */
public class ZipArchive {

	private static final String LOG_TAG = "utilZip";

	private String zipPath;
	private List<String> fileList;
	/**
	 * When true, each entry is named by the path exactly as added; when false, only by the file
	 * name, so same-named files from different folders collide.
	 */
	private boolean useFullPath = true;

	public ZipArchive() {
		fileList = new ArrayList<String>();
	}

	public boolean create() {

		final String methodName = "create";

		boolean  bRet = false;

		try {

			final byte[] buffer = new byte[4096];

			final FileOutputStream fosZip = new FileOutputStream(zipPath);
			final ZipOutputStream zosZip = new ZipOutputStream(fosZip);

			// A file that cannot be opened or added is logged and skipped, leaving it out of the
			// archive. With useFullPath off, a second file of the same name fails as a duplicate
			// entry and is skipped the same way.
			for(String filePath : fileList){
				FileInputStream fisInput = null;

				try {

					fisInput = new FileInputStream(filePath);

					if (useFullPath) {
						zosZip.putNextEntry(new ZipEntry(filePath));
					}
					else {
						final File fFile = new File(filePath);
						zosZip.putNextEntry(new ZipEntry(fFile.getName()));
					}

					int length;
					while((length = fisInput.read(buffer)) > 0){
						zosZip.write(buffer, 0, length);
					}

					zosZip.closeEntry();
					fisInput.close();

				}
				catch(final Exception e){
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(LOG_TAG, methodName, "ERROR: " + e.toString());
					}
				}
			}

			zosZip.close();

			// True means the archive was written and closed, not that every listed file made it
			// in.
			bRet = true;

		}
		catch(final Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
			}
		}

		return bRet;
	}

	public boolean restore(Set<String> sFileNamesToIgnore) {

		final String methodName = "restore";

		boolean bRet = false;

		try {
			final byte[] buffer = new byte[4096];

			final ZipInputStream zisZipInput = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry zeNextZipEntry = zisZipInput.getNextEntry();

			while (zeNextZipEntry != null) {

				// Names in the ignore set must match the stored entry names exactly.
				if (sFileNamesToIgnore.contains(zeNextZipEntry.getName())) {
					zeNextZipEntry = zisZipInput.getNextEntry();
					continue;
				}

				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(LOG_TAG, methodName, "restore file(" + zeNextZipEntry.getName() + ")");
				}

				// Each entry is written to its stored name, and a relative name resolves against
				// the working directory. Parent folders are not created, so an entry in a missing
				// folder ends the restore with false.
				final FileOutputStream fosOutFile = new FileOutputStream(zeNextZipEntry.getName());

				int length;
				while ((length = zisZipInput.read(buffer)) > 0) {
					fosOutFile.write(buffer, 0, length);
				}

				zisZipInput.closeEntry();
				fosOutFile.close();

				zeNextZipEntry = zisZipInput.getNextEntry();
			}

			zisZipInput.close();

			bRet = true;
		}
		catch(Exception e)
		{
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
			}
		}

		return bRet;
	}

	public static StringBuffer readAsciiFile(final String sZipPathName, final String sAsciiFilePath) {

		final String methodName = "getAsciiFile";

		final StringBuffer sbAsciiFile = new StringBuffer();

		// Allow either windows or linux form of the filePath.

		final String sAsciiFilePathWindows = sAsciiFilePath.replace("/", "\\");

		try
		{
			final byte[] buffer = new byte[4096];

			final ZipInputStream zisZipInput = new ZipInputStream(new FileInputStream(sZipPathName));
			ZipEntry zeNextZipEntry = zisZipInput.getNextEntry();

			while (zeNextZipEntry != null) {

				// Both names are compared with slashes turned to backslashes, so "conf/a.txt"
				// matches an entry stored as "conf\a.txt" and the reverse; every matching entry is
				// appended.
				if (zeNextZipEntry.getName().replace("/", "\\").equals(sAsciiFilePathWindows))
				{
					int length;
					while ((length = zisZipInput.read(buffer)) > 0) {
						// Each chunk is decoded on its own with the default charset.
						sbAsciiFile.append(new String(buffer, 0, length));
					}
				}

				zisZipInput.closeEntry();

				zeNextZipEntry = zisZipInput.getNextEntry();
			}

			zisZipInput.close();
		}
		catch(Exception e)
		{
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
			}
		}

		// An empty buffer means no matching entry, or a failure that was logged.
		return sbAsciiFile;
	}

	public String getZipPath() {
		return zipPath;
	}

	public List<String> getFileList() {
		return fileList;
	}

	public boolean isUseFullPath() {
		return useFullPath;
	}

	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	/**
	 * Adds to the existing list and nothing ever removes from it, so repeated calls accumulate.
	 */
	public void addFiles(List<String> files) {
		fileList.addAll(files);
	}

	public void setUseFullPath(boolean useFullPath) {
		this.useFullPath = useFullPath;
	}

}
