package unnamed;

/**
 * Reads the end of a compressed logfile, where its latest records are, and its uncompressed size.
 */
public abstract class ArchiveReader {

	/**
	 * The last part of the uncompressed content, or null when the file cannot be read.
	 */
	public abstract StringBuffer getBuffer(String filename);

	public abstract long getUncompressedSize(String filename);

	public abstract void close();

	/**
	 * The number of uncompressed bytes read by the last getBuffer.
	 */
	public abstract long getBufferSize();
}
