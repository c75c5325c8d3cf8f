package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File operations that report failure by their result instead of throwing: reading and writing
 * text files line by line through a {@link FileHandle}, and checks, copies and deletes by path.
 * The last failure's text is kept for {@link #getLastError()}.
 */
public class FileHelper {
	private static volatile String lastError = "";

	public static String getLastError() {
		return lastError;
	}

	private static boolean fail(String what, Exception e) {
		lastError = "ERROR: " + what + ". " + e;
		return false;
	}

	// ---- handles ----

	/** Opens the file for reading. */
	public boolean open(FileHandle file) {
		try {
			file.reader = Files.newBufferedReader(Paths.get(file.getPath()), StandardCharsets.UTF_8);
			return true;
		} catch (IOException | RuntimeException e) {
			file.reader = null;
			return fail("Unable to open " + file.getPath() + " for reading", e);
		}
	}

	/** Opens the file for writing: started empty when replace is set, else appended to. */
	public boolean open(FileHandle file, boolean replace) {
		try {
			file.writer = new BufferedWriter(new FileWriter(file.getPath(), StandardCharsets.UTF_8, !replace));
			return true;
		} catch (IOException | RuntimeException e) {
			file.writer = null;
			return fail("Unable to open " + file.getPath() + " for writing", e);
		}
	}

	public boolean openFile(FileHandle file) {
		return open(file);
	}

	/** The next line, or null at the end or on error. */
	public String readLine(FileHandle file) {
		try {
			return file.reader == null ? null : file.reader.readLine();
		} catch (IOException e) {
			fail("Unable to read " + file.getPath(), e);
			return null;
		}
	}

	/** Writes the text as it is and flushes it. */
	public boolean write(String text, FileHandle file) {
		try {
			file.writer.write(text);
			file.writer.flush();
			return true;
		} catch (IOException | RuntimeException e) {
			return fail("Unable to write " + file.getPath(), e);
		}
	}

	/** Closes whatever is open on the file. */
	public boolean close(FileHandle file) {
		boolean ok = true;
		try {
			if (file.reader != null) {
				file.reader.close();
			}
		} catch (IOException e) {
			ok = fail("Unable to close " + file.getPath(), e);
		}
		try {
			if (file.writer != null) {
				file.writer.close();
			}
		} catch (IOException e) {
			ok = fail("Unable to close " + file.getPath(), e);
		}
		file.reader = null;
		file.writer = null;
		return ok;
	}

	public boolean closeFile(FileHandle file) {
		return close(file);
	}

	// ---- whole files ----

	/** Writes the text to the file: replacing its content when replace is set, else appending. */
	public boolean write(String path, CharSequence text, boolean replace) {
		try (Writer w = new FileWriter(path, StandardCharsets.UTF_8, !replace)) {
			w.append(text);
			return true;
		} catch (IOException | RuntimeException e) {
			return fail("Unable to write " + path, e);
		}
	}

	/**
	 * The whole file as text; lines end in a newline when keepLineEnds is set. A file that cannot
	 * be read gives a text starting with "ERROR".
	 */
	public String readFile(String path, boolean keepLineEnds) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
				if (keepLineEnds) {
					sb.append('\n');
				}
			}
			return sb.toString();
		} catch (IOException | RuntimeException e) {
			fail("Unable to read " + path, e);
			return lastError;
		}
	}

	// ---- paths ----

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean isAbsolute(String path) {
		return path != null && new File(path).isAbsolute();
	}

	public static boolean isFile(String path) {
		return fileExists(path);
	}

	public static boolean isReadable(String path) {
		return path != null && new File(path).canRead();
	}

	/** A file that exists, is readable and is not empty. */
	public static boolean isValidFile(String path) {
		return fileExists(path) && isReadable(path) && new File(path).length() > 0;
	}

	/** The last part of the path. */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/** The paths of the files in the directory, sorted; empty when it is no directory. */
	public static List<String> listFiles(String dir) {
		List<String> out = new ArrayList<>();
		File[] files = new File(dir).listFiles(File::isFile);
		if (files != null) {
			for (File f : files) {
				out.add(f.getPath());
			}
		}
		out.sort(null);
		return out;
	}

	public static boolean ensureDirectory(String dir) {
		File d = new File(dir);
		return d.isDirectory() || d.mkdirs();
	}

	public static boolean deleteFile(String path) {
		try {
			return path != null && Files.deleteIfExists(Paths.get(path));
		} catch (IOException | RuntimeException e) {
			return fail("Unable to delete " + path, e);
		}
	}

	public static boolean delete(String path) {
		return deleteFile(path);
	}

	/** Deletes the files of the directory that the filter accepts. */
	public static void deleteFiles(String dir, FileFilter filter) {
		File[] files = new File(dir).listFiles(filter);
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					deleteFile(f.getPath());
				}
			}
		}
	}

	/** Deletes the file, or the directory with everything in it. */
	public static boolean deleteRecursive(String path) {
		Path p = Paths.get(path);
		if (!Files.exists(p)) {
			return true;
		}
		try (Stream<Path> walk = Files.walk(p)) {
			walk.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
		} catch (IOException | RuntimeException e) {
			return fail("Unable to delete " + path, e);
		}
		return !Files.exists(p);
	}

	/** @throws IOException when the path is still there afterwards */
	public static void deleteRecursively(File path) throws IOException {
		if (!deleteRecursive(path.getPath())) {
			throw new IOException("Unable to delete " + path);
		}
	}

	/** The size in bytes, or -1 when the file is missing. */
	public static long getFileSize(String path) {
		File f = new File(path);
		return f.isFile() ? f.length() : -1;
	}

	/** Deletes everything in the directory and keeps the directory. */
	public static boolean emptyDirectory(String dir) {
		boolean ok = true;
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				ok &= deleteRecursive(f.getPath());
			}
		}
		return ok;
	}

	/** Copies a file or a directory tree, replacing what is at the target. */
	/** Moves a file, making the target's folder; false when it fails. */
	public static boolean moveFile(String from, String to) {
		try {
			Path dst = Paths.get(to);
			if (dst.getParent() != null) {
				Files.createDirectories(dst.getParent());
			}
			Files.move(Paths.get(from), dst, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean copyFile(String from, String to) {
		Path src = Paths.get(from);
		Path dst = Paths.get(to);
		try (Stream<Path> walk = Files.walk(src)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path t = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					if (t.getParent() != null) {
						Files.createDirectories(t.getParent());
					}
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			return fail("Unable to copy " + from + " to " + to, e);
		}
	}
}
