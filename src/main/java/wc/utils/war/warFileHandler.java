/*
 * Reads and writes a single-file archive through one RandomAccessFile, and every method moves its
 * shared file pointer with seek before reading or writing. Names live in a chain of symbol
 * segments: a 4-byte id, a 2-byte byte length, the name bytes and an 8-byte next address. Tree
 * entries are 29-byte records, four to a directory segment that ends with an 8-byte next-segment
 * address. loadWarFile walks the symbol chain into symbolTable, then walks the directory tree
 * depth-first into entryTable, which maps slash-joined paths to entry offsets; the path-based
 * methods rely on those tables being filled first. New symbols and directory segments are appended
 * at the end of the file and linked in by overwriting an 8-byte address field, and streams are
 * wrapped for deflate or inflate when an entry's flag bit 2 is set.
 */
package wc.utils.war;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.WarFilenameFormatter;
import unnamed.WarDeflaterOutputStream;
import unnamed.WarFileInputStream;
import unnamed.WarFileOutputStream;
import unnamed.WarInflaterInputStream;

import wc.utils.logging.logging;

/** This class provides the low level functionality required to read and write to a war archive. This class provides methods to add files and directories as well as methods to read from files and get file information. This class does not process requests from an archive in a thread safe manner, so if access is required from multiple threads then access MUST be mediated by something else.<BR>Archive File Format<BR>BYTES                                                           DESC<BR>=====                                                           ======<BR>4                                                             WCAR<BR>4                                                             Reserved<BR>8                                                             Address of Last Symbol Segment Pointer<BR>29                                                            Root Directory Entry<BR>29                                                            First Entry (Defaults zeros)<BR>29                                                            Second Entry (Defaults zeros)<BR>29                                                            ...<BR>29                                                            ...<BR>8                                                             DIR Segment Footer (Defaults zeros)<BR>X                                                             Symbol, Directory and File Segments */
public final class warFileHandler {
	private static final String CURRENT_CLASS_NAME = warFileHandler.class.getSimpleName();

	/**
	 * Written once at offset 0 by createNewArchive. Its 16-byte length fixes ROOT_DIR_ADDRESS at
	 * 16, and its bytes 8 to 15 are later overwritten by addSymbol and loadSymbols with the
	 * address of the last symbol segment's next field.
	 */
	private final static byte[] MAGIC_SEGMENT = new byte[] { 87, 67, 65, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// Entry layout: symbol id (4), flags (1), modified time (8), first segment (8), last segment (8)
	private final static byte[] DIR_ENTRY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Written at ROOT_DIR_ADDRESS by createNewArchive, and entryTable maps "/" to it. Its
	 * last-segment field at +21 is what addDirectory and touchFile read, and may rewrite, when
	 * they add a child directly under the root.
	 */
	private final static byte[] ROOT_DIR_ENTRY = new byte[] { 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45, 0, 0, 0, 0, 0, 0, 0, 45 };
	/**
	 * Trailing 8-byte next-segment address of a directory segment. Zero ends the chain, and
	 * findFreeEntryInDirectory replaces that zero with the address of a newly appended segment.
	 */
	private final static byte[] DIR_SEGMENT_FOOTER = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Initial symbol segment, written right after the root's first directory segment. loadSymbols
	 * always starts its walk at SYMBOL_START_ADDRESS, so this segment must exist, and on a fresh
	 * archive its trailing next field is the first one addSymbol overwrites.
	 */
	private final static byte[] FIRST_SYM_SEGMENT = new byte[] { 0, 0, 0, 1, 0, 1, 47, 0, 0, 0, 0, 0, 0, 0, 0 };
	private final static long DIR_ENTRY_LENGTH = DIR_ENTRY.length;
	private final static long MAGIC_LENGTH = MAGIC_SEGMENT.length;
	/**
	 * Four 29-byte entries plus the 8-byte footer: 29 * 4 + 8 = 124 bytes per directory segment.
	 */
	private final static long DIR_SEGMENT_LENGTH = DIR_ENTRY.length * 4 + DIR_SEGMENT_FOOTER.length;
	/**
	 * Size of a symbol segment's id and length fields: 4 + 2.
	 */
	private final static long SYM_HEADER_LENGTH = 6;
	/**
	 * 16 + 29 = 45: the first directory segment, directly after the root entry, where the loading
	 * and dumping walks start.
	 */
	private final static long DIR_START_ADDRESS = MAGIC_SEGMENT.length + ROOT_DIR_ENTRY.length;
	/**
	 * 16 + 29 + 124 = 169: the start of the first symbol segment, where every walk of the symbol
	 * chain begins.
	 */
	private final static long SYMBOL_START_ADDRESS = MAGIC_SEGMENT.length + ROOT_DIR_ENTRY.length + DIR_SEGMENT_LENGTH;
	private final static long ROOT_DIR_ADDRESS = MAGIC_SEGMENT.length;
	private final File base;
	/**
	 * Opened read-write on the archive. The streams returned by openOutputStream and
	 * openInputStream are built on this same object, so they share its file pointer.
	 */
	private RandomAccessFile raf;
	/**
	 * Set only when loadSymbols and loadFileSystem both complete; addSymbol, addDirectory and
	 * touchFile call loadWarFile while it is false.
	 */
	private boolean loaded;
	/**
	 * Maps a symbol id (Integer) to its name. New ids are taken as size + 1, so ids are expected
	 * to run 1, 2, 3 and on without gaps.
	 */
	private final HashMap symbolTable;
	/**
	 * File offset of the 8-byte next field in the last symbol segment, mirrored in header bytes 8
	 * to 15; it is -1 until loadSymbols has run.
	 */
	private long lastSymbolSegmentAddressPointer;
	/**
	 * Maps a path such as "/a/b" to the offset of its 29-byte entry, with "/" mapped to the root
	 * entry. Filled by loadFileSystem, addDirectory and touchFile, and read only after
	 * formatFilename.
	 */
	private HashMap entryTable;

	/**
	 * Opens or creates the named archive and loads it straight away.
	 */
	public warFileHandler(final String archiveFilename) throws IOException {
		this(new File(archiveFilename), true);
	}

	/**
	 * When createNewFileIfNotExists is false nothing is loaded here. addSymbol, addDirectory and
	 * touchFile load on demand; lookups see empty tables until loadWarFile is called.
	 */
	public warFileHandler(final File archiveFile, final boolean createNewFileIfNotExists) throws IOException {
		// An existing file is opened read-write as it is, with no check of its header. A missing
		// file is either created with the empty layout or rejected, and both failures surface as
		// an IOException.
		this.base = archiveFile;
		if (this.base.exists()) {
			this.raf = new RandomAccessFile(base, "rw");
		} else {
			if (createNewFileIfNotExists) {
				try {
					createNewArchive();
				} catch (final IOException e) {
					throw new IOException("Unable to Create New Archive->" + e.getMessage());
				}
			} else {
				throw new IOException("Couldn't Find Archive");
			}
		}
		this.loaded = false;
		this.symbolTable = new HashMap(5000);
		this.lastSymbolSegmentAddressPointer = -1;
		this.entryTable = new HashMap(5000);
		// loadWarFile logs and swallows IOExceptions, leaving loaded false. So only unchecked
		// exceptions reach this catch, which closes the file before rethrowing as an IOException.
		if (createNewFileIfNotExists) {
			try {
				loadWarFile();
			} catch (Exception e) {
				IOException t = new IOException(e.getMessage());
				this.raf.close();
				throw t;
			}
		}
	}

	/**
	 * Closes the underlying file; any later seek, read or write through this handler then throws
	 * an IOException.
	 */
	public void close() throws IOException {
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(warFileHandler.CURRENT_CLASS_NAME, "close", "SJN - CLOSE(" + this.base.getAbsolutePath() + ")");
		}
		this.raf.close();
	}

	public String getFilename() {
		return this.base.getName();
	}

	/**
	 * Symbols must load before the file system, because loadFileSystem turns each entry's symbol
	 * id into a path segment through symbolTable. Neither table is cleared first, so a second call
	 * puts the same keys again. On an IOException the failure is only logged and loaded stays
	 * false.
	 */
	public void loadWarFile() {
		try {
			loadSymbols();
			loadFileSystem();
			this.loaded = true;
		} catch (final IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "loadWarFile", e);
			}
		}
	}

	/**
	 * Appends a symbol segment at the end of the file and links it from the previous last segment.
	 * Example on a fresh 184-byte archive after loading: the initial segment's next field receives
	 * 184, and "abc" gets id 2 with its segment at 184. Its own next field at 184 + 6 + 3 = 193
	 * holds zero and becomes the new last pointer.
	 */
	public int addSymbol(final String symbol) throws IOException {
		if (!this.loaded) {
			loadWarFile();
		}
		// The name is not looked up first, so a repeated name gets a fresh id.
		final int symbolId = this.symbolTable.size() + 1;
		// If loading failed the pointer is still -1 and this seek throws. The length is read after
		// the seek but before any write, so the new segment starts exactly at the old end of file.
		this.raf.seek(this.lastSymbolSegmentAddressPointer);
		final long newSegmentAddress = this.raf.length();
		writeLong(newSegmentAddress, 8);
		this.raf.seek(newSegmentAddress);
		writeInteger(symbolId, 4);
		// The length is the byte count in the platform default charset, the same encoding
		// writeString uses, and only its low 16 bits are kept.
		writeInteger(symbol.getBytes().length, 2);
		writeString(symbol);
		// The position after the name bytes is the new segment's next field; the zero written
		// there ends the chain.
		this.lastSymbolSegmentAddressPointer = this.raf.getFilePointer();
		writeLong(0L, 8);
		// Keeps header bytes 8 to 15 in step with the in-memory pointer, so a later load and
		// integrityTest find the same chain end.
		this.raf.seek(8);
		writeLong(this.lastSymbolSegmentAddressPointer, 8);
		this.symbolTable.put(new Integer(symbolId), symbol);
		return symbolId;
	}

	/**
	 * Creates each missing directory along the path, below the deepest path already in entryTable.
	 * For each new name it claims a free slot in the parent's last directory segment, then appends
	 * a symbol and an empty 124-byte directory segment. It fills the slot with flag 1 and with
	 * first and last segment both set to the new segment, then descends into it. Keys are joined
	 * from the names as given, without formatFilename.
	 */
	@SuppressWarnings("unchecked")
	public void addDirectory(final String directory) throws IOException {
		if (!this.loaded) {
			loadWarFile();
		}
		// Element 0 of the list is the existing prefix path, or the leftmost name when no prefix
		// is known, and index 1 holds that prefix's entry offset.
		final Object[] pathArrayInfo = createPathArray(directory);
		long directoryAddress = ((Long) pathArrayInfo[1]).longValue();
		final ArrayList pathSegments = (ArrayList) pathArrayInfo[0];
		String currentDirectory = (String) pathSegments.remove(0);
		// Offset +21 of an entry is its last-segment field: a 4-byte id, 1-byte flags and 8-byte
		// time come first, then the 8-byte first segment at +13.
		this.raf.seek(directoryAddress + 21);
		long lastDirSegmentAddress = readLong(8);
		for (final String directoryName : (ArrayList<String>) pathSegments) {
			final long[] firstZeroEntryAddressReturn = findFreeEntryInDirectory(lastDirSegmentAddress);
			// The search may have moved on to, or appended, a later segment; the parent's
			// last-segment field is then updated so the next search starts there.
			if (firstZeroEntryAddressReturn[1] != lastDirSegmentAddress) {
				this.raf.seek(directoryAddress + 21);
				writeLong(firstZeroEntryAddressReturn[1], 8);
			}
			// addSymbol appends to the file, so the new segment's address must be read from the
			// length only after it returns.
			final int symbolId = addSymbol(directoryName);
			final long newDirectoryFolderAddress = this.raf.length();
			this.raf.seek(newDirectoryFolderAddress);
			this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
			this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
			this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
			this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
			this.raf.write(DIR_SEGMENT_FOOTER, 0, DIR_SEGMENT_FOOTER.length);
			// Slot fields are written in order: symbol id, flags (1 marks a directory), time,
			// first segment, last segment.
			this.raf.seek(firstZeroEntryAddressReturn[0]);
			writeInteger(symbolId, 4);
			writeInteger(1, 1);
			writeLong(System.currentTimeMillis(), 8);
			writeLong(newDirectoryFolderAddress, 8);
			writeLong(newDirectoryFolderAddress, 8);
			lastDirSegmentAddress = newDirectoryFolderAddress;
			// The new directory becomes the parent for the next name, and its last segment is the
			// one just created.
			directoryAddress = firstZeroEntryAddressReturn[0];
			this.entryTable.put(currentDirectory + "/" + directoryName, new Long(firstZeroEntryAddressReturn[0]));
			currentDirectory = currentDirectory + "/" + directoryName;
		}
	}

	/**
	 * Creates the entry for a file, and any missing parent directories the same way addDirectory
	 * does, then returns the new entry's offset. Every name passes through formatFilename first.
	 * When the whole path is already in entryTable nothing is created and -1 is returned.
	 */
	@SuppressWarnings("unchecked")
	public long touchFile(final String file, final boolean compress) throws IOException {
		if (!this.loaded) {
			loadWarFile();
		}
		final Object[] pathArrayInfo = createPathArray(file);
		long directoryAddress = ((Long) pathArrayInfo[1]).longValue();
		final ArrayList pathSegments = (ArrayList) pathArrayInfo[0];
		String currentDirectory = (String) pathSegments.remove(0);
		this.raf.seek(directoryAddress + 21);
		long lastDirSegmentAddress = readLong(8);
		long entryAddress = -1;
		for (final Iterator i = pathSegments.iterator(); i.hasNext();) {
			final String currentEntityName = formatFilename((String) i.next());
			// Every name but the last is a directory to create.
			if (i.hasNext()) {
				final long[] firstZeroEntryAddressReturn = findFreeEntryInDirectory(lastDirSegmentAddress);
				if (firstZeroEntryAddressReturn[1] != lastDirSegmentAddress) {
					this.raf.seek(directoryAddress + 21);
					writeLong(firstZeroEntryAddressReturn[1], 8);
				}
				final int symbolId = addSymbol(currentEntityName);
				final long newDirectoryFolderAddress = this.raf.length();
				this.raf.seek(newDirectoryFolderAddress);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_SEGMENT_FOOTER, 0, DIR_SEGMENT_FOOTER.length);
				this.raf.seek(firstZeroEntryAddressReturn[0]);
				writeInteger(symbolId, 4);
				writeInteger(1, 1);
				writeLong(System.currentTimeMillis(), 8);
				writeLong(newDirectoryFolderAddress, 8);
				writeLong(newDirectoryFolderAddress, 8);
				lastDirSegmentAddress = newDirectoryFolderAddress;
				directoryAddress = firstZeroEntryAddressReturn[0];
				this.entryTable.put(currentDirectory + "/" + currentEntityName, new Long(firstZeroEntryAddressReturn[0]));
				currentDirectory = currentDirectory + "/" + currentEntityName;
			} else {
				final long[] firstZeroEntryAddressReturn = findFreeEntryInDirectory(lastDirSegmentAddress);
				if (firstZeroEntryAddressReturn[1] != lastDirSegmentAddress) {
					this.raf.seek(directoryAddress + 21);
					writeLong(firstZeroEntryAddressReturn[1], 8);
				}
				final int symbolId = addSymbol(currentEntityName);
				this.raf.seek(firstZeroEntryAddressReturn[0]);
				writeInteger(symbolId, 4);
				// Flag 2 marks deflate compression; streams opened later go by this stored bit,
				// not by their own argument.
				writeInteger((compress) ? 2 : 0, 1);
				writeLong(System.currentTimeMillis(), 8);
				// No data yet: the first segment is 0, and the last-segment field points at the
				// entry's own first-segment field. For example, an entry at 1000 stores 1013,
				// which openOutputStream hands on as the field to chain from.
				writeLong(0, 8);
				writeLong(firstZeroEntryAddressReturn[0] + 13, 8);
				this.entryTable.put(currentDirectory + "/" + currentEntityName, new Long(firstZeroEntryAddressReturn[0]));
				entryAddress = firstZeroEntryAddressReturn[0];
			}
		}
		return entryAddress;
	}

	/**
	 * Defaults to compressed, which only matters when the file has to be created.
	 */
	public OutputStream openOutputStream(final String file) throws IOException {
		return openOutputStream(file, true);
	}

	/**
	 * Returns a stream positioned after the file's existing data, creating the file with touchFile
	 * when it is not in entryTable. For an existing file the compressed argument is ignored and
	 * the stored flag decides whether a deflater wraps the stream.
	 */
	public OutputStream openOutputStream(final String file, final boolean compressed) throws IOException {
		long entryAddress;
		final Long storedEntryAddress = (Long) this.entryTable.get(formatFilename(file));
		if (storedEntryAddress == null) {
			entryAddress = touchFile(file, compressed);
		} else {
			entryAddress = storedEntryAddress.longValue();
		}
		// The last-segment field holds the address of an 8-byte next field: either the entry's own
		// +13 field or the tail of its last data segment.
		this.raf.seek(entryAddress + 21);
		long nextSegmentAddress = readLong(8);
		this.raf.seek(nextSegmentAddress);
		long nextSegmentAddressValue = readLong(8);
		// Follows any segments linked beyond that field until the next address is zero, so a stale
		// last-segment field still leads to the true end of the chain.
		while (nextSegmentAddressValue > 0) {
			this.raf.seek(nextSegmentAddressValue);
			// A data segment keeps its 4-byte length at its start and its next address at length +
			// 12 bytes in. For example, a segment at 2000 with length 100 has its next field at
			// 2112.
			nextSegmentAddress = nextSegmentAddressValue + 4 + readInteger(4) + 4 + 4;
			this.raf.seek(nextSegmentAddress);
			nextSegmentAddressValue = readLong(8);
		}
		// Reading the 1-byte flags leaves the pointer at +5, so the following write updates the
		// entry's modified time.
		this.raf.seek(entryAddress + 4);
		final boolean isCompressed = ((readInteger(1) & 2) == 2);
		writeLong(System.currentTimeMillis(), 8);
		// The stream gets the shared file, the 8-byte field to chain new data from, and the
		// address of the entry's last-segment field.
		final WarFileOutputStream newOutputStream = new WarFileOutputStream(this.raf, nextSegmentAddress, entryAddress + 21);
		OutputStream newFileStream;
		if (isCompressed) {
			newFileStream = new WarDeflaterOutputStream(newOutputStream);
		} else {
			newFileStream = newOutputStream;
		}
		return newFileStream;
	}

	/**
	 * Opens a reader from the entry's first data segment at +13, which is 0 for a file with no
	 * data yet. An unknown path throws instead of creating anything, and flag bit 2 selects the
	 * inflater wrapper.
	 */
	public InputStream openInputStream(final String file) throws IOException {
		final Long storedEntryAddress = (Long) this.entryTable.get(formatFilename(file));
		if (storedEntryAddress == null) {
			throw new IOException("File Does Not Exist In Archive (" + file + ")");
		}
		this.raf.seek(storedEntryAddress + 13);
		final long firstSegmentAddress = readLong(8);
		this.raf.seek(storedEntryAddress + 4);
		final boolean compressed = ((readInteger(1) & 2) == 2);
		final WarFileInputStream newInputStream = new WarFileInputStream(this.raf, firstSegmentAddress);
		InputStream newFileStream;
		if (compressed) {
			newFileStream = new WarInflaterInputStream(newInputStream);
		} else {
			newFileStream = newInputStream;
		}
		return newFileStream;
	}

	public ArrayList<String> listDirs(final String directoryName) throws IOException {
		return listObjects(directoryName, true);
	}

	public ArrayList<String> listFiles(final String directoryName) throws IOException {
		return listObjects(directoryName, false);
	}

	/**
	 * Returns the names of the children of the directory at the given path, in segment order and
	 * then slot order: directories when dirs is true, other entries otherwise. An unknown path
	 * yields an empty list. Names come from findSymbol without reload, so an id missing from
	 * symbolTable adds null.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> listObjects(final String directoryName, final boolean dirs) throws IOException {
		final ArrayList<String> objects = new ArrayList<String>();
		final Long storedEntryAddress = (Long) this.entryTable.get(formatFilename(directoryName));
		if (storedEntryAddress != null) {
			final long entryAddress = storedEntryAddress.longValue();
			this.raf.seek(entryAddress + 13);
			long segmentAddress = readLong(8);
			// Each segment is four 29-byte entries followed by the next segment address, and zero
			// ends the walk.
			while (segmentAddress > 0) {
				for (int i = 0; i < 4; i++) {
					this.raf.seek(segmentAddress);
					final int symbolId = readInteger(4);
					if (symbolId > 0) {
						final int flags = readInteger(1);
						if ((dirs && ((flags & 1) == 1)) || (!dirs && ((flags & 1) != 1))) {
							objects.add(findSymbol(symbolId));
						}
					}
					// The address advances past empty slots too, so after four steps it sits on
					// the segment's footer.
					segmentAddress += DIR_ENTRY_LENGTH;
				}
				this.raf.seek(segmentAddress);
				segmentAddress = readLong(8);
			}
		}
		return objects;
	}

	/**
	 * Builds a text listing of every entry by walking the tree depth-first from the root's first
	 * segment. Each line holds five dashes, then c for flag bit 2 and d for flag bit 1 (or a
	 * dash), then the time and two size columns (0 and 0 for directories). It ends with the number
	 * of segments in the entry's chain, the full path and the segment addresses in braces.
	 */
	@SuppressWarnings("unchecked")
	public String dumpListing() throws IOException {
		final StringBuffer out = new StringBuffer();
		// Three parallel stacks: the address to resume scanning at, the slot index that address
		// stands for, and the directory names of the current path.
		final ArrayList entryAddPointers = new ArrayList();
		final ArrayList workingDir = new ArrayList();
		final ArrayList dirCount = new ArrayList();
		entryAddPointers.add(new Long(DIR_START_ADDRESS));
		dirCount.add(new Integer(0));
		directoryLoop:
		while (entryAddPointers.size() > 0) {
			// Popping the address and its slot index together keeps them consistent, so after the
			// remaining slots the pointer lands exactly on the footer.
			long currentPointer = ((Long) entryAddPointers.remove(entryAddPointers.size() - 1)).longValue();
			int currentDirCount = ((Integer) dirCount.remove(dirCount.size() - 1)).intValue();
			for (int i = currentDirCount; i < 4; i++) {
				this.raf.seek(currentPointer);
				final int symbolId = readInteger(4);
				if (symbolId != 0) {
					final int flags = readInteger(1);
					final long date = readLong(8);
					final ArrayList addressList = new ArrayList();
					long firstSegmentAddress = readLong(8);
					out.append("-----");
					if ((flags & 2) == 2) {
						out.append("c");
					} else {
						out.append("-");
					}
					if ((flags & 1) == 1) {
						out.append("d");
					} else {
						out.append("-");
					}
					out.append("\t");
					out.append(new Date(date));
					out.append("\t");
					if ((flags & 1) == 1) {
						out.append("0\t0\t");
						final long saveMe = firstSegmentAddress;
						while (firstSegmentAddress != 0) {
							addressList.add(new Long(firstSegmentAddress));
							// 116 is four 29-byte entries, so this reads the footer holding the
							// next directory segment.
							this.raf.seek(firstSegmentAddress + 116);
							firstSegmentAddress = readLong(8);
						}
						out.append((addressList.size()));
						out.append("\t");
						final Iterator it = workingDir.iterator();
						while (it.hasNext()) {
							out.append("/");
							out.append((it.next()));
						}
						out.append("/");
						final String newDirName = findSymbol(symbolId);
						out.append(newDirName);
						out.append("\t{");
						final Iterator it2 = addressList.iterator();
						while (it2.hasNext()) {
							out.append((it2.next()));
							if (it2.hasNext()) {
								out.append(",");
							}
						}
						out.append("}\n");
						// Pushes the parent's resume point (next slot, index i + 1) before the
						// child's first segment, so the child is scanned first. Example: a
						// directory in slot 3 pushes index 4, so on resuming the slot loop is
						// skipped and the pointer, one entry past slot 3, is the footer.
						entryAddPointers.add(new Long(currentPointer + DIR_ENTRY_LENGTH));
						entryAddPointers.add(new Long(saveMe));
						workingDir.add(newDirName);
						dirCount.add(new Integer(i + 1));
						dirCount.add(new Integer(0));
						continue directoryLoop;
					} else {
						long unCompressed = 0;
						long size = 0;
						while (firstSegmentAddress != 0) {
							addressList.add(new Long(firstSegmentAddress));
							this.raf.seek(firstSegmentAddress);
							final int segmentSize = readInteger(4);
							unCompressed += segmentSize;
							// The 4-byte value at length + 8 is summed into the first size column,
							// and the segment lengths into the second.
							this.raf.seek(firstSegmentAddress + segmentSize + 8);
							size += readInteger(4);
							firstSegmentAddress = readLong(8);
						}
						out.append(size);
						out.append("\t");
						out.append(unCompressed);
						out.append("\t");
						out.append(addressList.size());
						out.append("\t");
						final Iterator it = workingDir.iterator();
						while (it.hasNext()) {
							out.append("/");
							out.append((it.next()));
						}
						out.append("/");
						out.append(findSymbol(symbolId));
						out.append("\t{");
						final Iterator it2 = addressList.iterator();
						while (it2.hasNext()) {
							out.append((it2.next()));
							if (it2.hasNext()) {
								out.append(",");
							}
						}
						out.append("}\n");
					}
				}
				currentPointer += 4 + 21 + 4;
			}
			this.raf.seek(currentPointer);
			final long nextDirectoryAddress = readLong(8);
			if (nextDirectoryAddress != 0) {
				entryAddPointers.add(new Long(nextDirectoryAddress));
				dirCount.add(new Integer(0));
			} else {
				// The end of a chain closes the current directory; the guard covers the root
				// chain, which has no name on the stack.
				if (workingDir.size() > 0) {
					workingDir.remove(workingDir.size() - 1);
				}
			}
		}
		return out.toString();
	}

	/**
	 * Uses the same depth-first walk as dumpListing but collects only files. With null it returns
	 * the full path of every file. Otherwise it returns the bare names of files whose parent path,
	 * written with a trailing slash, matches the argument ignoring case: "/docs/" yields "a.txt"
	 * for "/docs/a.txt".
	 */
	@SuppressWarnings("unchecked")
	public List<String> dumpFileListing(final String fullyQualifiedFilename) throws IOException {
		final List<String> out = new ArrayList<String>();
		final ArrayList entryAddPointers = new ArrayList();
		final ArrayList workingDir = new ArrayList();
		final ArrayList dirCount = new ArrayList();
		entryAddPointers.add(new Long(DIR_START_ADDRESS));
		dirCount.add(new Integer(0));
		directoryLoop:
		while (entryAddPointers.size() > 0) {
			long currentPointer = ((Long) entryAddPointers.remove(entryAddPointers.size() - 1)).longValue();
			int currentDirCount = ((Integer) dirCount.remove(dirCount.size() - 1)).intValue();
			for (int i = currentDirCount; i < 4; i++) {
				this.raf.seek(currentPointer);
				final int symbolId = readInteger(4);
				if (symbolId != 0) {
					final int flags = readInteger(1);
					readLong(8);
					final ArrayList addressList = new ArrayList();
					long firstSegmentAddress = readLong(8);
					if ((flags & 1) == 1) {
						final long saveMe = firstSegmentAddress;
						while (firstSegmentAddress != 0) {
							addressList.add(new Long(firstSegmentAddress));
							this.raf.seek(firstSegmentAddress + 116);
							firstSegmentAddress = readLong(8);
						}
						final String newDirName = findSymbol(symbolId);
						entryAddPointers.add(new Long(currentPointer + DIR_ENTRY_LENGTH));
						entryAddPointers.add(new Long(saveMe));
						workingDir.add(newDirName);
						dirCount.add(new Integer(i + 1));
						dirCount.add(new Integer(0));
						continue directoryLoop;
					} else {
						long unCompressed = 0;
						long size = 0;
						while (firstSegmentAddress != 0) {
							addressList.add(new Long(firstSegmentAddress));
							this.raf.seek(firstSegmentAddress);
							final int segmentSize = readInteger(4);
							unCompressed += segmentSize;
							this.raf.seek(firstSegmentAddress + segmentSize + 8);
							size += readInteger(4);
							firstSegmentAddress = readLong(8);
						}
						final StringBuffer tempFullyQualifiedFilename = new StringBuffer();
						final Iterator it = workingDir.iterator();
						while (it.hasNext()) {
							tempFullyQualifiedFilename.append("/");
							tempFullyQualifiedFilename.append((it.next()));
						}
						tempFullyQualifiedFilename.append("/");
						final String newFileName = findSymbol(symbolId);
						if (fullyQualifiedFilename == null) {
							tempFullyQualifiedFilename.append(newFileName);
							out.add(tempFullyQualifiedFilename.toString());
						} else {
							if (fullyQualifiedFilename.equalsIgnoreCase(tempFullyQualifiedFilename.toString())) {
								out.add(newFileName);
							}
						}
					}
				}
				currentPointer += 4 + 21 + 4;
			}
			this.raf.seek(currentPointer);
			final long nextDirectoryAddress = readLong(8);
			if (nextDirectoryAddress != 0) {
				entryAddPointers.add(new Long(nextDirectoryAddress));
				dirCount.add(new Integer(0));
			} else {
				if (workingDir.size() > 0) {
					workingDir.remove(workingDir.size() - 1);
				}
			}
		}
		return out;
	}

	/**
	 * Runs the check with per-entry progress printed to standard output.
	 */
	public boolean integrityTest() {
		return integrityTest(true);
	}

	/**
	 * Checks the symbol chain and every entry in entryTable, prints the good and error counts, and
	 * returns true only when no entry failed and no exception escaped the outer walk. A symbol
	 * chain whose end disagrees with header bytes 8 to 15 is reported on standard output only.
	 */
	public boolean integrityTest(final boolean verbose) {
		int errorCount = 0;
		int goodCount = 0;
		try {
			this.raf.seek(8);
			final long lastSymbolSegmentAddress = readLong(8);
			long symbolSegmentAddress = warFileHandler.SYMBOL_START_ADDRESS;
			while (symbolSegmentAddress > 0) {
				this.raf.seek(symbolSegmentAddress + 4);
				final int length = readInteger(2);
				this.raf.seek(symbolSegmentAddress + 6 + length);
				final long nextAddressSegment = readLong(8);
				if (nextAddressSegment == 0) {
					if ((symbolSegmentAddress + 6 + length) != lastSymbolSegmentAddress) {
						System.out.println("Symbol Table Error");
					}
				}
				symbolSegmentAddress = nextAddressSegment;
			}
			// Only entries in entryTable are checked, so the result covers what was loaded or
			// added through this handler.
			final Iterator eit = this.entryTable.entrySet().iterator();
			while (eit.hasNext()) {
				boolean error = false;
				final Map.Entry currentEntry = (Map.Entry) eit.next();
				try {
					if (verbose) {
						System.out.print("Testing: (" + currentEntry.getKey() + ")");
					}
					final Long pointerObject = (Long) currentEntry.getValue();
					if (verbose) {
						System.out.print("{" + pointerObject + "}");
					}
					final long entryPointer = pointerObject.longValue();
					this.raf.seek(entryPointer);
					final int symbolId = readInteger(4);
					final int fileType = readInteger(1);
					final long creationDateLong = readLong(8);
					final long directoryAddressObject = readLong(8);
					final long checkAddress = readLong(8);
					if (verbose) {
						System.out.print("[" + symbolId + ", " + fileType + ", " + directoryAddressObject + ", " + checkAddress + "] ");
					}
					// For a directory, the last segment found by following footers must equal the
					// entry's last-segment field.
					if ((fileType & 1) == 1) {
						long lastAddress = directoryAddressObject;
						long nextDirectoryAddress = lastAddress;
						while (nextDirectoryAddress > 0) {
							if (verbose) {
								System.out.print(".");
							}
							// The footer sits after four entries, at the segment address + 116.
							this.raf.seek(nextDirectoryAddress + DIR_ENTRY_LENGTH * 4);
							nextDirectoryAddress = readLong(8);
							if (nextDirectoryAddress != 0) {
								lastAddress = nextDirectoryAddress;
							}
						}
						if (lastAddress != checkAddress) {
							error = true;
						}
					} else {
						// For a file, the address of the final next field must equal the
						// last-segment field; with no data that is the entry's own +13 field,
						// matching what touchFile writes.
						long segmentEntryAddressIterator = directoryAddressObject;
						long segmentAddress = entryPointer + 13;
						while (segmentEntryAddressIterator > 0) {
							if (verbose) {
								System.out.print("#");
								System.out.print("(" + segmentEntryAddressIterator + ")");
							}
							this.raf.seek(segmentEntryAddressIterator);
							final int segmentLength = readInteger(4);
							// Length + 12 bytes in is the next field, and its address is taken
							// before readLong moves the pointer past it.
							this.raf.seek((segmentEntryAddressIterator + 4 + segmentLength) + 8);
							segmentAddress = this.raf.getFilePointer();
							segmentEntryAddressIterator = readLong(8);
						}
						if (segmentAddress != checkAddress) {
							error = true;
						}
					}
				} catch (IOException e) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "integrityTest", e);
					}
					error = true;
				} catch (Exception e) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "integrityTest", e);
					}
					error = true;
				}
				if (error) {
					if (verbose) {
						System.out.println(" ERROR!");
					}
					errorCount++;
				} else {
					if (verbose) {
						System.out.println(" Done.");
					}
					goodCount++;
				}
			}
			System.out.println("GOOD:  " + goodCount);
			System.out.println("ERROR: " + errorCount);
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "integrityTest", e);
			}
			errorCount++;
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "integrityTest", e);
			}
			errorCount++;
		}
		return (errorCount == 0);
	}

	/**
	 * Scans the directory chain from the given segment for the first slot whose symbol id is zero,
	 * and returns {slot offset, offset of the segment holding it}. When every slot is used it
	 * appends an empty 124-byte segment at the end of the file, links it from the last footer and
	 * returns that segment's first slot. A non-positive start skips the loop and leaves -1 in
	 * element 0, which callers then seek to and RandomAccessFile rejects with an IOException.
	 */
	private long[] findFreeEntryInDirectory(long lastDirSegmentAddress) throws IOException {
		final long[] dataReturn = new long[2];
		dataReturn[0] = -1;
		dataReturn[1] = lastDirSegmentAddress;
		long entryAddress = lastDirSegmentAddress;
		while (entryAddress > 0) {
			for (int j = 0; j < 4; j++) {
				this.raf.seek(entryAddress);
				// A zero id marks an unused slot; each step moves on one 29-byte entry.
				if (readInteger(4) == 0) {
					dataReturn[0] = entryAddress;
					return dataReturn;
				}
				entryAddress += DIR_ENTRY_LENGTH;
			}
			// After four entries the pointer is on the footer, and its address is kept so a new
			// segment can be linked from it.
			this.raf.seek(entryAddress);
			lastDirSegmentAddress = entryAddress;
			entryAddress = readLong(8);
			if (entryAddress == 0) {
				final long newAddress = this.raf.length();
				this.raf.seek(lastDirSegmentAddress);
				writeLong(newAddress, 8);
				this.raf.seek(newAddress);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
				this.raf.write(DIR_SEGMENT_FOOTER, 0, DIR_SEGMENT_FOOTER.length);
				entryAddress = newAddress;
			}
			// Element 1 follows the scan, so callers can tell whether the directory's last segment
			// moved.
			dataReturn[1] = entryAddress;
		}
		return dataReturn;
	}

	/**
	 * Creates the file and writes the empty layout: header, root entry, one empty directory
	 * segment and the first symbol segment, 184 bytes in all. The handler's file is replaced by a
	 * new RandomAccessFile on the archive, while the tables and the loaded flag are left as they
	 * are.
	 */
	public void createNewArchive() throws IOException {
		base.createNewFile();
		this.raf = new RandomAccessFile(base, "rw");
		this.raf.write(MAGIC_SEGMENT, 0, MAGIC_SEGMENT.length);
		this.raf.write(ROOT_DIR_ENTRY, 0, ROOT_DIR_ENTRY.length);
		this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
		this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
		this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
		this.raf.write(DIR_ENTRY, 0, DIR_ENTRY.length);
		this.raf.write(DIR_SEGMENT_FOOTER, 0, DIR_SEGMENT_FOOTER.length);
		this.raf.write(FIRST_SYM_SEGMENT, 0, FIRST_SYM_SEGMENT.length);
	}

	/**
	 * Walks the symbol chain from SYMBOL_START_ADDRESS until a next address of zero, putting each
	 * id and name into symbolTable. It records where the last segment's next field lies and writes
	 * it to header bytes 8 to 15 when it differs from the in-memory pointer. That is certain while
	 * the pointer is still -1, because the walk always reads at least one segment.
	 */
	@SuppressWarnings("unchecked")
	private void loadSymbols() throws IOException {
		long symbolSegmentAddress = warFileHandler.SYMBOL_START_ADDRESS;
		long nextAddressSegment;
		long lastSymbolSegmentAddress = -1;
		while (symbolSegmentAddress > 0) {
			this.raf.seek(symbolSegmentAddress);
			final int symbolId = readInteger(4);
			final int length = readInteger(2);
			final String symbol = readString(length);
			// The pointer after the name bytes is the address of this segment's next field.
			lastSymbolSegmentAddress = this.raf.getFilePointer();
			nextAddressSegment = readLong(8);
			this.symbolTable.put(new Integer(symbolId), symbol);
			symbolSegmentAddress = nextAddressSegment;
		}
		if (this.lastSymbolSegmentAddressPointer != lastSymbolSegmentAddress) {
			this.lastSymbolSegmentAddressPointer = lastSymbolSegmentAddress;
			this.raf.seek(8);
			writeLong(lastSymbolSegmentAddress, 8);
		}
	}

	/**
	 * Rebuilds entryTable by walking the tree depth-first with the same three-stack scheme as
	 * dumpListing, keyed by full paths built from symbol names. Every non-empty slot gets a key,
	 * but the walk descends only into entries with flag bit 1 and a nonzero first segment.
	 */
	@SuppressWarnings("unchecked")
	private void loadFileSystem() throws IOException {
		final ArrayList entryAddPointers = new ArrayList();
		final ArrayList workingDir = new ArrayList();
		final ArrayList dirCount = new ArrayList();
		entryAddPointers.add(new Long(DIR_START_ADDRESS));
		dirCount.add(new Integer(0));
		// The empty name for the root makes children "/name"; the end of the root chain pops it,
		// which keeps pushes and pops balanced.
		workingDir.add("");
		this.entryTable.put("/", new Long(ROOT_DIR_ADDRESS));
		directoryLoop:
		while (entryAddPointers.size() > 0) {
			long currentPointer = ((Long) entryAddPointers.remove(entryAddPointers.size() - 1)).longValue();
			int currentDirCount = ((Integer) dirCount.remove(dirCount.size() - 1)).intValue();
			// The top of the name stack is the path of the directory being scanned.
			String currentDirectory = (String) workingDir.get(workingDir.size() - 1);
			for (int i = currentDirCount; i < 4; i++) {
				this.raf.seek(currentPointer);
				final int symbolId = readInteger(4);
				if (symbolId != 0) {
					final String symbol = findSymbol(symbolId);
					this.entryTable.put(currentDirectory + "/" + symbol, new Long(currentPointer));
					final int fileType = readInteger(1);
					this.raf.seek(currentPointer + 13);
					final long nextDirectoryAddress = readLong(8);
					// Entry field +13 is the first segment, which for a directory is its first
					// directory segment.
					if (nextDirectoryAddress != 0) {
						if ((fileType & 1) == 1) {
							entryAddPointers.add(new Long(currentPointer + DIR_ENTRY_LENGTH));
							entryAddPointers.add(new Long(nextDirectoryAddress));
							dirCount.add(new Integer(i + 1));
							dirCount.add(new Integer(0));
							workingDir.add(currentDirectory + "/" + symbol);
							continue directoryLoop;
						}
					}
				}
				// One 29-byte step per slot leaves the pointer on the footer after slot 3.
				currentPointer += DIR_ENTRY_LENGTH;
			}
			this.raf.seek(currentPointer);
			final long nextDirectoryAddress = readLong(8);
			if (nextDirectoryAddress != 0) {
				entryAddPointers.add(new Long(nextDirectoryAddress));
				dirCount.add(new Integer(0));
			} else {
				workingDir.remove(workingDir.size() - 1);
			}
		}
	}

	/**
	 * True only for paths loaded or added through this handler, looked up by their formatted name.
	 */
	public boolean fileExists(final String filename) {
		return (this.entryTable.get(formatFilename(filename)) != null);
	}

	/**
	 * Splits a path into the deepest prefix already in entryTable and the names below it,
	 * returning {list, Long offset of that prefix's entry}. It strips one trailing name at a time
	 * until a prefix matches or no slash is left; in that case element 0 is the leftmost name and
	 * the offset is the root's. Example with "/a" known: "/a/b/c" gives ["/a", "b", "c"] and the
	 * offset of "/a".
	 */
	public Object[] createPathArray(String filename) {
		final Object[] results = new Object[2];
		final ArrayList out = new ArrayList();
		for (;;) {
			final Long storedEntryAddress = (Long) this.entryTable.get(formatFilename(filename));
			if (storedEntryAddress != null) {
				out.add(filename);
				results[1] = storedEntryAddress;
				break;
			}
			final int lastIndex = filename.lastIndexOf("/");
			if (lastIndex == -1) {
				out.add(filename);
				results[1] = new Long(ROOT_DIR_ADDRESS);
				break;
			}
			out.add(filename.substring(lastIndex + 1));
			filename = filename.substring(0, lastIndex);
		}
		// Names were gathered from the end backwards, so reversing puts the prefix first.
		Collections.reverse(out);
		results[0] = out;
		return results;
	}

	/**
	 * Looks the id up in memory only, never rereading the file.
	 */
	private String findSymbol(final int symbolId) {
		return findSymbol(symbolId, false);
	}

	/**
	 * With reloadSymbols set, a miss rereads the whole chain from disk once before giving up; an
	 * id still missing returns null.
	 */
	private String findSymbol(final int symbolId, final boolean reloadSymbols) {
		String symbol = (String) this.symbolTable.get(new Integer(symbolId));
		if ((symbol == null) && reloadSymbols) {
			try {
				loadSymbols();
			} catch (IOException e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(warFileHandler.CURRENT_CLASS_NAME, "findSymbol", "ERROR: " + e);
				}
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(warFileHandler.CURRENT_CLASS_NAME, "findSymbol", e);
				}
			}
			symbol = (String) this.symbolTable.get(new Integer(symbolId));
		}
		return symbol;
	}

	/**
	 * Reads length bytes big-endian into an int, so 1- and 2-byte fields are never negative, while
	 * a 4-byte field with its top bit set comes back negative. The read loop repeats because
	 * RandomAccessFile.read may return fewer bytes than asked.
	 */
	private int readInteger(final int length) throws IOException {
		final byte[] buf = new byte[length];
		int pad = 0;
		while (pad < buf.length) {
			pad += this.raf.read(buf, pad, buf.length - pad);
		}
		int retval = 0;
		for (int i = 0; i < buf.length; i++) {
			retval = (retval << 8) + (buf[i] & 0xFF);
		}
		return retval;
	}

	/**
	 * Same as readInteger but into a long, for 8-byte addresses and times.
	 */
	private long readLong(final int length) throws IOException {
		final byte[] buf = new byte[length];
		int pad = 0;
		while (pad < buf.length) {
			pad += this.raf.read(buf, pad, buf.length - pad);
		}
		long retval = 0;
		for (int i = 0; i < buf.length; i++) {
			retval = (retval << 8) + (buf[i] & 0xFF);
		}
		return retval;
	}

	private byte[] readBuffer(final int length) throws IOException {
		final byte[] buf = new byte[length];
		int pad = 0;
		while (pad < buf.length) {
			pad += this.raf.read(buf, pad, buf.length - pad);
		}
		return buf;
	}

	/**
	 * Decodes with the platform default charset, the same one writeString encodes with.
	 */
	private String readString(final int length) throws IOException {
		return new String(readBuffer(length));
	}

	/**
	 * Writes the low length bytes of a, most significant first, and drops higher bits;
	 * writeInteger(300, 1) writes the single byte 44.
	 */
	private void writeInteger(int a, final int length) throws IOException {
		final byte[] retval = new byte[length];
		for (int i = retval.length - 1; i >= 0; i--) {
			retval[i] = (byte) (a & 0xFF);
			a = a >> 8;
		}
		this.raf.write(retval, 0, retval.length);
	}

	/**
	 * As writeInteger for longs; an 8-byte field keeps the full value.
	 */
	private void writeLong(long a, final int length) throws IOException {
		final byte[] retval = new byte[length];
		for (int i = retval.length - 1; i >= 0; i--) {
			retval[i] = (byte) (a & 0xFF);
			a = a >> 8;
		}
		this.raf.write(retval, 0, retval.length);
	}

	/**
	 * Encodes with the platform default charset; addSymbol stores this byte count, not the
	 * character count.
	 */
	private void writeString(final String a) throws IOException {
		final byte[] retval = a.getBytes();
		this.raf.write(retval, 0, retval.length);
	}
	
	/**
	 * Every entryTable lookup passes the path through this before reading the table.
	 */
	private final String formatFilename(final String a) {
		return WarFilenameFormatter.format(a);
	}
	
	/**
	 * Returns the shared file's channel, or null when no file was opened; moving its position
	 * moves the file pointer these methods and their streams share.
	 */
	public final FileChannel fileChannelGet() {
		if(this.raf != null) {
			return this.raf.getChannel();
		} else {
			return null;
		}
	}
}
