package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The file operations of {@link FileHelper}, with sizes, directories and content checks.
 */
public class FileUtil extends FileHelper {

	/** The directory part of the path, or "" when it has none. */
	public static String getDirectory(String path) {
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	/** The path without "." and ".." parts and doubled separators. */
	public static String normalizePath(String path) {
		return Paths.get(path).normalize().toString();
	}

	public static boolean remove(String path) {
		return deleteFile(path);
	}

	public static boolean createDirectory(String dir) {
		return ensureDirectory(dir);
	}

	/** Creates the empty file in the directory unless it is there already. */
	public static boolean createFile(String dir, String name) {
		try {
			File f = new File(dir, name);
			return f.exists() || f.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the content starts as a gzip or zip file does. */
	public static boolean detectEncoding(String path) {
		byte[] head = new byte[2];
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			if (in.read(head) < 2) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return (head[0] == (byte) 0x1f && head[1] == (byte) 0x8b) || (head[0] == 'P' && head[1] == 'K');
	}

	/** The names of the files that the last listDirectory found. */
	public List<String> fileNames = new ArrayList<>();

	/** Lists the names of the plain files in the directory (none when it can't be read) into fileNames. */
	public void listDirectory(String dir) {
		fileNames = new ArrayList<>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					fileNames.add(f.getName());
				}
			}
		}
	}

	public boolean writeFile(String path, String text, boolean replace) {
		return write(path, text, replace);
	}
	/** The text of the file (what it lists), or a text starting with "ERROR" when it can't be read. */
	public static String getFileInfo(String path) {
		return new FileUtil().readFile(path, true);
	}

	/** Copies the files of the directory that the filter accepts into its parent directory. */
	public static boolean copyFiles(String dir, FileFilter filter) {
		File[] files = new File(dir).listFiles(filter);
		boolean ok = files != null;
		for (File f : files == null ? new File[0] : files) {
			ok &= copyFile(f.getPath(), new File(new File(dir).getAbsoluteFile().getParentFile(), f.getName()).getPath());
		}
		return ok;
	}
}
