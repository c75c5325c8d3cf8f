/*
 * Transfers a file as a series of self-describing records. A request handler accepts only files
 * inside a configured log folder and registers each under a key. A download request for that key
 * returns a stream message that reads the file in 32768-byte blocks, LZ4-compresses each block,
 * Base64-encodes it and puts a 12-character Base64 header in front holding the uncompressed size
 * and the payload length. The receiver stores these raw records in a temp file and reports its
 * path as JSON, and the callback decodes them into the target file, so the framing in fillBuffer
 * and responseReceived must stay in step.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class FileTransfer {
	/**
	 * Each length in a record header is a 4-byte big-endian integer, and two of them make the
	 * 8-byte header.
	 */
	public static final int INT_SIZE = 4;

	/**
	 * Stores value most significant byte first, so 32768 becomes 00 00 80 00. Throws rather than
	 * writing part of the value when fewer than four bytes remain after startPos.
	 */
	private static void writeInt(byte[] buffer, int startPos, int value) {
		if (buffer.length < startPos + INT_SIZE) {
			throw new IllegalArgumentException("Buffer is too small for another integer");
		}
		buffer[startPos + 3] = (byte)(value         & 0xFF);
		buffer[startPos + 2] = (byte)((value >> 8)  & 0xFF);
		buffer[startPos + 1] = (byte)((value >> 16) & 0xFF);
		buffer[startPos]     = (byte)((value >> 24) & 0xFF);
	}

	/**
	 * Inverse of writeInt: each byte is shifted in from the right, so 00 00 80 00 reads back as
	 * 32768. If the buffer ends before four bytes, only the bytes present are combined and nothing
	 * is thrown.
	 */
	private static int readInt(byte[] buffer, int startPos) {
		int value = 0;
		for (int i = startPos; i < Math.min(buffer.length, startPos + INT_SIZE); ++i ){
			value = (value << 8) + (buffer[i] & 0xFF);
		}

		return value;
	}

	/**
	 * Outgoing message that builds the encoded file content lazily, one record at a time, as the
	 * caller pulls bytes through readInto. The stream, opened flag, buffer and bufferPos hold the
	 * reading state, and clones do not share them.
	 */
	public static class FileTransferStream extends Message {
		private static final String TYPE_NAME = "FTRM";

		private final Path path;

		private final LZ4Compressor compressor = LZ4Factory.safeInstance().highCompressor();
		private final Base64.Encoder encoder = Base64.getEncoder();

		private InputStream stream;
		private boolean opened;
		/**
		 * Current encoded record, with bufferPos as the index of its next byte to hand out; null
		 * before the first block and once the file has no more data.
		 */
		private byte[] buffer;
		private int bufferPos;

		public FileTransferStream(Path path) {
			this.opened = false;
			this.path = path;
		}

		/**
		 * Returns a new instance on the same path, so the copy reads the file again from its
		 * start.
		 */
		@Override
		public Message clone() {
			return new FileTransferStream(path);
		}

		/**
		 * Each call copies at most the rest of one record, limited by the room after offset, so a
		 * record longer than the target spans several calls. A return of 0 ends the transfer: the
		 * file could not be opened, is exhausted, or was already closed.
		 */
		@Override
		public int readInto(byte[] targetBuffer, int offset) {
			if (!opened) {
				open();
			}
			// opened stays true after closeStream sets the stream to null, so later calls return 0
			// without reopening the file.
			if (opened && stream == null) {
				return 0;
			}
			if (buffer == null || bufferPos >= buffer.length) {
				fillBuffer();
			}

			// Still empty after a refill means the read returned no data or failed, so the file is
			// closed here.
			if (buffer == null || bufferPos >= buffer.length) {
				closeStream();
				return 0;
			} else {
				int bytesToCopy = Math.min(targetBuffer.length - offset, buffer.length - bufferPos);
				System.arraycopy(buffer, bufferPos, targetBuffer, offset, bytesToCopy);
				bufferPos += bytesToCopy;
				return bytesToCopy;
			}
		}

		/**
		 * A failure is only logged; opened is set either way so readInto sees a null stream and
		 * ends instead of trying again.
		 */
		private void open() {
			try {
				stream = Files.newInputStream(path);
				if (AppLogger.getInstance().isDebugEnabled()) {
					AppLogger.getInstance().debug("FileTransferMessage", "init", String.format("Opened file for transfer: %s", path.toString()));
				}
			} catch (IOException e) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error("FileTransferMessage", "closeStream", e);
				}
			}
			opened = true;
		}

		/**
		 * Builds one record from up to 32768 file bytes. Example: 1000 bytes read that compress to
		 * 600 bytes give an 800-byte Base64 payload; the header holds 1000 and 800, encodes to 12
		 * characters, and the record is 812 bytes.
		 */
		private void fillBuffer() {
			try {
				byte[] uncompLoad = new byte[32768];
				byte[] uncompDetails = new byte[2 * INT_SIZE];

				int read = stream.read(uncompLoad, 0, uncompLoad.length);
				if (read <= 0) {
					buffer = null;
				} else {
					writeInt(uncompDetails, 0, read);
					// 65535 bytes is more than LZ4's worst-case output for a 32768-byte input, so
					// a full block always fits.
					byte[] compLoad = new byte[(uncompLoad.length * 2) - 1];

					int compSize = compressor.compress(uncompLoad, 0, read, compLoad, 0, compLoad.length);

					// Trimmed to the real compressed size so only those bytes are Base64-encoded.
					byte[] compSizeTemp = new byte[compSize];
					System.arraycopy(compLoad, 0, compSizeTemp, 0, compSize);

					byte[] base64Load = encoder.encode(compSizeTemp);
					// The second header integer is the Base64 length, not the compressed length,
					// because the reader uses it to know how many encoded bytes to take.
					writeInt(uncompDetails, INT_SIZE, base64Load.length);

					// Eight bytes always encode to 12 Base64 characters, the fixed header size the
					// callback reads.
					byte[] base64Details = encoder.encode(uncompDetails);


					buffer = new byte[base64Load.length + base64Details.length];
					System.arraycopy(base64Details, 0, buffer, 0, base64Details.length);
					System.arraycopy(base64Load, 0, buffer, base64Details.length, base64Load.length);

					bufferPos = 0;
				}
			} catch (IOException e) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error("FileTransferMessage", "fillBuffer", e);
				}
				// buffer is left as it was, which readInto still sees as used up, so that call
				// returns 0.
				closeStream();
			}
		}

		/**
		 * Setting stream to null after closing makes a second call do nothing.
		 */
		private void closeStream() {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
					if (AppLogger.getInstance().isDebugEnabled()) {
						AppLogger.getInstance().debug("FileTransferMessage", "closeStream", String.format("Closed file: %s", path.toString()));
					}
				}
			} catch (IOException e) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error("FileTransferMessage", "init", e);
				}
			}
		}

		@Override
		public String getName() {
			return TYPE_NAME;
		}

		@Override
		public String getDescription() {
			return "Stream-Data";
		}
	}

	/**
	 * Writes the raw record bytes of an incoming FileTransferStream to a temp file without
	 * decoding them, then answers with that file's path as JSON.
	 */
	public static class TempFileReceiver implements MessageAssembler {
		private Path tempFile = null;
		private OutputStream tempOutput = null;
		private boolean writeFailed = false;

		@Override
		public Class<? extends Response2> getResponseType() {
			return FileTransferStream.class;
		}

		@Override
		public int consumeBuffer(byte[] buffer, int actualBufferSize) {
			if (null == tempFile || null == tempOutput) {
				createFile();
			}
			if (null == tempFile || null == tempOutput) {
				throw new IllegalArgumentException("Unable to open temp storage file");
			} else {
				try {
					tempOutput.write(buffer, 0, actualBufferSize);
					return actualBufferSize;
				} catch (IOException e) {
					if (AppLogger.getInstance().isErrorEnabled()) {
						AppLogger.getInstance().error("FileTransferHandler", "consumeBuffer", e);
					}
					writeFailed = true;
					closeFile();
				}
			}
			return 0;
		}

		private void createFile() {
			try {
				tempFile = Files.createTempFile("~wc", ".lz4.b64");
				if (AppLogger.getInstance().isInfoEnabled()) {
					AppLogger.getInstance().info("FileTransferHandler", "createFile", String.format("Createing temp file for transfer: %s", tempFile.toString()));
				}
				tempOutput = Files.newOutputStream(tempFile);
			} catch (IOException e) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error("FileTransferHandler", "createFile", e);
				}
			}
		}

		private void closeFile() {
			try {
				if (null != tempOutput) {
					tempOutput.close();
					if (AppLogger.getInstance().isDebugEnabled()) {
						AppLogger.getInstance().debug("FileTransferHandler", "createFile", String.format("Closing temp file: %s", tempFile.toString()));
					}
				}
			} catch (IOException e) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error("FileTransferHandler", "closeFile", e);
				}
			}
		}

		@Override
		public Response2 buildResponse() {
			closeFile();
			JSONObject response = new JSONObject();
			if (null != tempFile && !writeFailed) {
				response.put("filename", tempFile.toString());
				response.put("success", true);
			} else {
				response.put("error", "Unable to process file transfer");
			}
			return new JsonMessages.JsonObjectMessage(response);
		}
	}

	/**
	 * Asks the remote side to register a file, carrying only the filename as JSON.
	 */
	public static class RequestFileTransfer extends JsonMessages.JsonMessage {
		private static final String TYPE_NAME = "RFTM";

		private final String filename;

		public RequestFileTransfer(String filename) {
			this.filename = filename;
		}

		@Override
		public Message clone() {
			return new RequestFileTransfer(filename);
		}

		@Override
		public JSONObject toJson() {
			JSONObject request = new JSONObject();
			request.put("filename", filename);
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug("RequestFileTransferMessage", "populateJson", String.format("JSON Message: %s", request.toString()));
			}
			return request;
		}

		@Override
		public String getName() {
			return TYPE_NAME;
		}

		@Override
		public String getDescription() {
			return String.format("Requesting File: %s", filename);
		}
	}

	/**
	 * Answers a file request with a key for the later download, the file size and the block size.
	 */
	public static class RequestFileTransferHandler extends JsonMessages.JsonRequestHandler {
		private final PathMapper fileRegistry;
		private final DeviceAddress treeKey;

		public RequestFileTransferHandler(PathMapper fr, DeviceAddress treeKey) {
			fileRegistry = fr;
			this.treeKey = treeKey;
		}

		@Override
		public Response2 handle(JSONObject request) {
			JSONObject response = new JSONObject();

			if (request.has("filename")) {
				// Made absolute and normalized so '..' segments are collapsed before the folder
				// test.
				Path filename = Paths.get(request.getString("filename")).toAbsolutePath().normalize();
				// Only a file in the logfile folder of this key's configuration is offered, as listed by the logfile information.
				xmlLogfiles logfiles = cfsCfgMaster.xmgr.getConfigFromAlias(ServiceLocator.getLogSource(treeKey).getName());

				// Path.startsWith compares whole name elements, so a file under /logs2 does not
				// match a folder /logs. A missing config or folder entry gives the same error as a
				// missing file.
				if (Files.exists(filename) && null != logfiles && null != logfiles.path && filename.startsWith(Paths.get(logfiles.path).toAbsolutePath().normalize())) {
					response.put("uuid", fileRegistry.toKey(filename));
					try {
						// If the size cannot be read, the uuid is still returned, but the error
						// entry keeps success from being set.
						response.put("filesize", Files.size(filename));
					} catch (IOException e) {
						response.put("error", e.getMessage());
					}
					// Matches the block size that fillBuffer reads for each record.
					response.put("blocksize", 32768);
				} else {
					response.put("error", "File does not exist");
				}
			} else {
				response.put("error", "No filename");
			}

			if (!response.has("error")) {
				response.put("success", true);
			}
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug("RequestFileTransferHandler", "processJsonData", String.format("JSON Response: %s", response.toString()));
			}

			return new JsonMessages.JsonObjectMessage(response);
		}

		@Override
		public Class<? extends Response2> getMessageClass() {
			return RequestFileTransfer.class;
		}
	}

	/**
	 * Download request that names a file by the key returned from RequestFileTransferHandler.
	 */
	public static class DownloadQueuedFile extends JsonMessages.JsonMessage {
		private static final String TYPE_NAME = "DOFI";

		private final String uuid;

		public DownloadQueuedFile(String uuid) {
			this.uuid = uuid;
		}

		@Override
		public Message clone() {
			return new DownloadQueuedFile(uuid);
		}

		@Override
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put("uuid", uuid);
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug("RequestFileTransferMessage", "populateJson", String.format("JSON Message: %s", json.toString()));
			}
			return json;
		}

		@Override
		public String getName() {
			return TYPE_NAME;
		}

		@Override
		public String getDescription() {
			return String.format("Download ququed file: %s", uuid);
		}
	}

	public static class DownloadFileHandler extends JsonMessages.JsonRequestHandler {
		private final PathMapper fileRegistry;

		public DownloadFileHandler(PathMapper fr) {
			this.fileRegistry = fr;
		}

		@Override
		public Response2 handle(JSONObject json) {
			Path filename = null;

			if (json.has("uuid")) {
				filename = fileRegistry.toPath(json.getString("uuid"));
				if (null != filename) {
					return new FileTransferStream(filename);
				}
			}
			JSONObject error = new JSONObject();
			error.put("error", "Unable to locate queued file");
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug("DownloadFileHandler", "processJsonData", String.format("JSON Response: %s", error.toString()));
			}
			return new JsonMessages.JsonObjectMessage(error);
		}

		@Override
		public Class<? extends Response2> getMessageClass() {
			return DownloadQueuedFile.class;
		}
	}

	/**
	 * Handles the temp-file response: reads its records back, decodes them into the target path,
	 * then deletes the temp file.
	 */
	public static class FileTransferCallback implements ErrorListener {
		private final LZ4FastDecompressor decompressor = LZ4Factory.fastestJavaInstance().fastDecompressor();
		private final Base64.Decoder decoder = Base64.getDecoder();
		private final Path filename;

		public FileTransferCallback(Path file) {
			filename = file;
		}

		@Override
		public void responseReceived(Response2 rawResponse) {
			if (rawResponse instanceof JsonMessages.JsonObjectMessage) {
				JSONObject response = ((JsonMessages.JsonObjectMessage)rawResponse).toJson();
				if (response.has("error")) {
					communicationError(new IOException(String.format("Error Downloading File: %s", response.optString("error", "Unknown Error"))));
				} else if (!response.has("filename")) {
					communicationError(new IOException("Error: no filename provided"));
				} else {
					// This is the temp file path that TempFileReceiver.buildResponse reported.
					Path sourceFile = Paths.get(response.getString("filename"));
					try (
							InputStream input = Files.newInputStream(sourceFile);
							OutputStream output = Files.newOutputStream(filename)
					) {
						boolean error = false;
						// Each pass handles one record; the loop stops when a header or payload
						// cannot be read in full, which is also how the end of the file is
						// detected.
						while (!error) {
							// Base64 form of the two size integers
							byte[] base64Details = new byte[12];
							if (readFully(input, base64Details, 0, base64Details.length)) {
								base64Details = decoder.decode(base64Details);
								int uncompressedSize = readInt(base64Details, 0);
								int compressedSize = readInt(base64Details, INT_SIZE);
								// compressedSize is the Base64 payload length written by
								// fillBuffer, so exactly the record's encoded bytes are read.
								byte[] base64Load = new byte[compressedSize];
								if (readFully(input, base64Load, 0, base64Load.length)) {
									byte[] compressedData = decoder.decode(base64Load);
									byte[] uncompressedData = new byte[uncompressedSize];
									// The fast decompressor needs the exact output size, taken
									// from the header, and returns the number of compressed bytes
									// it consumed, which is compared next.
									int readCount = decompressor.decompress(compressedData, 0, uncompressedData, 0, uncompressedData.length);
									if (readCount != compressedData.length && AppLogger.getInstance().isErrorEnabled()) {
										AppLogger.getInstance().warn("FileTransferCallback", "responseReceived", "Data not fully processed");
									}
									output.write(uncompressedData);
								} else {
									error = true;
								}
							} else {
								error = true;
							}
						}
						// Reached only if the loop ends without an IOException; after an error the
						// temp file stays on disk.
						Files.delete(sourceFile);
					} catch (IOException e) {
						if (AppLogger.getInstance().isErrorEnabled()) {
							AppLogger.getInstance().error("FileTransferCallback", "responseReceived", e);
						}
					}
				}
			}
		}

		/**
		 * Loops because one read may return fewer bytes than asked for. Returns false when the
		 * stream ends before any byte of this call arrives.
		 */
		private boolean readFully(InputStream input, byte[] buffer, int offset, int count) throws IOException {
			int totalRead = 0;
			do {
				totalRead += input.read(buffer, offset + totalRead, count - totalRead);
				if (totalRead == -1) {
					return false;
				}
			} while (totalRead < count);
			return true;
		}

		@Override
		public void communicationError(IOException e) {
			if (AppLogger.getInstance().isErrorEnabled()) {
				AppLogger.getInstance().error("FileTransferCallback", "communicationError", e);
			}
		}
	}
}
