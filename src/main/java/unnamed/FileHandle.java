package unnamed;

import java.io.BufferedReader;
import java.io.Writer;

/**
 * A text file opened through {@link FileOperations}: its name and its open reader or writer.
 */
public class FileHandle
{
	private final String filename;
	BufferedReader reader;
	Writer writer;

	public FileHandle(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getPath()
	{
		return filename;
	}

	public boolean isBufferedReaderNull()
	{
		return reader == null;
	}

	public boolean isWriterNull()
	{
		return writer == null;
	}
}
