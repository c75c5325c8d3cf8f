package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the upload of a support file (a syslog capture) to the maker's support server,
 * which cannot be reached here: the file is copied into the local folder named by the system
 * property wc.support.upload.dir (default: the temp folder's "support-uploads"), and the download
 * link is that copy's file URL.
 */
public class SupportUploader implements Runnable {
	private final String serialNumber;
	private String localPath;

	/**
	 * @param serialNumber the appliance the file comes from; the copy is named after it
	 * @param deleteAfterUpload accepted for the real uploader; the local file is kept here
	 */
	public SupportUploader(String serialNumber, boolean deleteAfterUpload) {
		this.serialNumber = serialNumber;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public void run() {
		try {
			Path folder = Paths.get(System.getProperty("wc.support.upload.dir",
					Paths.get(System.getProperty("java.io.tmpdir"), "support-uploads").toString()));
			Files.createDirectories(folder);
			Path source = Paths.get(localPath);
			Files.copy(source, folder.resolve(serialNumber + "-" + source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// the link then points at nothing, as after a failed upload
		}
	}

	/**
	 * The link the support staff would download the file from.
	 */
	public String getDownloadUrl() {
		Path folder = Paths.get(System.getProperty("wc.support.upload.dir",
				Paths.get(System.getProperty("java.io.tmpdir"), "support-uploads").toString()));
		return folder.resolve(serialNumber + "-" + Paths.get(localPath).getFileName()).toUri().toString();
	}
}
