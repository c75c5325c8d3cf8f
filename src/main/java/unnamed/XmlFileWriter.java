package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import wc.utils.logging.logging;

/**
 * Writes an XML settings file whole: the text goes to a temporary file beside it that then
 * replaces the file, so a failed write leaves the old file as it was.
 */
public class XmlFileWriter {

	private static final String LOG_TAG = "XmlFileWriter";

	public boolean write(String path, String xml, boolean keepBackup) {
		return write(StandardCharsets.UTF_8.name(), path, xml, keepBackup);
	}

	/**
	 * @param keepBackup the file as it was is kept beside it with ".bak" added
	 * @return false when the file could not be written
	 */
	public boolean write(String charsetName, String path, String xml, boolean keepBackup) {
		Path target = Paths.get(path);
		try {
			Path folder = target.toAbsolutePath().getParent();
			if (folder != null) {
				Files.createDirectories(folder);
			}
			if (keepBackup && Files.exists(target)) {
				Files.copy(target, Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			}
			Path temp = Paths.get(path + ".tmp");
			Files.write(temp, xml.getBytes(Charset.forName(charsetName)));
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "write", "ERROR: Unable to write " + path + ". " + e);
			}
			return false;
		}
	}
}
