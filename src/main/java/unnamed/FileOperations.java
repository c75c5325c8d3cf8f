package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Line-wise reading and writing of text files through a {@link FileHandle}. Each call reports
 * failure by its result and never throws.
 */
public class FileOperations
{
	public FileOperations()
	{
	}

	public static boolean fileExists(String filename)
	{
		return new File(filename).isFile();
	}

	public static long fileSize(String filename)
	{
		File file = new File(filename);
		return file.isFile() ? file.length() : -1L;
	}

	public static Path toPath(String filename)
	{
		return Paths.get(filename);
	}

	/** Creates the folder of a file when it is missing. */
	public static boolean ensureDirectory(Path file)
	{
		Path parent = file.toAbsolutePath().getParent();
		try {
			if (parent != null) {
				Files.createDirectories(parent);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Makes a file ready to be rewritten: its folder exists and it is writable. */
	public static boolean prepareFile(String filename)
	{
		File file = new File(filename);
		return ensureDirectory(file.toPath()) && (!file.exists() || file.setWritable(true));
	}

	public static boolean copyFile(String from, String to)
	{
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes a new file holding the content, with a line end after it when asked. */
	public static boolean createFileWithContent(String filename, String content, boolean newLine)
	{
		try {
			ensureDirectory(Paths.get(filename));
			Files.writeString(Paths.get(filename), newLine ? content + System.lineSeparator() : content);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean openForReading(FileHandle handle)
	{
		try {
			handle.reader = new BufferedReader(new FileReader(handle.getFilename()));
			return true;
		} catch (IOException e) {
			handle.reader = null;
			return false;
		}
	}

	public static boolean open(FileHandle handle)
	{
		return openForReading(handle);
	}

	/** Opens the file for writing; it is replaced unless append is set. */
	public static boolean openForWriting(FileHandle handle, boolean replace)
	{
		try {
			ensureDirectory(Paths.get(handle.getFilename()));
			handle.writer = new BufferedWriter(new FileWriter(handle.getFilename(), !replace));
			return true;
		} catch (IOException e) {
			handle.writer = null;
			return false;
		}
	}

	public static boolean open(FileHandle handle, boolean replace)
	{
		return openForWriting(handle, replace);
	}

	/** The next line, or null at the end or on an error. */
	public static String readLine(FileHandle handle)
	{
		if (handle.reader == null) {
			return null;
		}
		try {
			return handle.reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean write(CharSequence text, FileHandle handle)
	{
		if (handle.writer == null) {
			return false;
		}
		try {
			handle.writer.append(text);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeLine(String line, FileHandle handle)
	{
		return write(line + System.lineSeparator(), handle);
	}

	public static boolean closeReader(FileHandle handle)
	{
		try {
			if (handle.reader != null) {
				handle.reader.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			handle.reader = null;
		}
	}

	public static boolean closeWriter(FileHandle handle)
	{
		try {
			if (handle.writer != null) {
				handle.writer.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			handle.writer = null;
		}
	}

	/** Closes whatever the handle holds open. */
	public static boolean close(FileHandle handle)
	{
		boolean reader = closeReader(handle);
		return closeWriter(handle) && reader;
	}
}
