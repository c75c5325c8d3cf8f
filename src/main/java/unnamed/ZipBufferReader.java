/*
 * Returns the tail of the first entry in a zip file as text, streaming the entry through a ring of
 * five 4096-byte buffers and joining the last ones read. It can also report that entry's
 * uncompressed size. getBuffer opens the stream that the buffer readers and close share through
 * zipStream. The counters buffersRead and bytesRead carry over between calls, and a cancelled
 * current job ends the reading early.
 */
package unnamed;

import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class ZipBufferReader extends ArchiveReader {

    private static final String loggerTag = "utilZipHelper";
    private static final int BUFFER_SIZE = 4096;
    private static final int BUFFER_COUNT = 5;
    private int            bufferSize = BUFFER_SIZE;
    private ZipInputStream zipStream = null;
    private byte[]         buffer = new byte[0];
    /**
     * Both counters start at 0 in the constructor and are never reset, so on a reused instance
     * they keep growing across getBuffer calls.
     */
    private long           buffersRead = -1;
    private long           bytesRead = -1;

    public ZipBufferReader() {
        super();
        buffer = new byte[bufferSize];
        buffersRead = 0;
        bytesRead = 0;
    }

    @Override
    public StringBuffer getBuffer(String zipFilename) {
        final String methodName = "findLastBuffer";
        StringBuffer sb = null;
        try {
            AbstractJob job = jobQueue.getInstance().getCurrentRunningData();
            FileInputStream fis = new FileInputStream(zipFilename);
            zipStream = new ZipInputStream(fis);
            // Only the first entry is read; any others in the archive are ignored.
            zipStream.getNextEntry();
            byte[][] buffers = new byte[BUFFER_COUNT][0];
            while (readNextBuffer() && ((job == null) || (!job.isCancelled()))) {
                // The counter is raised before this index is taken, so buffer k lands in slot k
                // mod 5 (the first in slot 1), overwriting the one read five earlier.
                int currentBufferIndex = (int) getBuffersRead() % BUFFER_COUNT;
                buffers[currentBufferIndex] = new byte[bufferSize];
                for (int bufferIndex =0; bufferIndex < buffers[currentBufferIndex].length; bufferIndex++) {
                    buffers[currentBufferIndex][bufferIndex] = buffer[bufferIndex];
                }
            }
            zipStream.close();

            // The buffers numbered buffersRead-4 to buffersRead are joined in order: after 7
            // reads, buffers 3 to 7 come from slots 3, 4, 0, 1 and 2. With fewer than five reads
            // the range starts at 0, whose slot is still empty, so every buffer read is joined.
            long currentFetchIndex = getBuffersRead() - 4L;
            if (getBuffersRead() < 5L) {
                currentFetchIndex = 0L;
            }
            long lastFetchIndex = getBuffersRead() + 1L;
            sb = new StringBuffer();
            while (currentFetchIndex < lastFetchIndex) {
                // Bytes are decoded with the default charset, and each buffer stops at its first
                // zero character. This drops the zero fill after a short read, and also any data
                // after a real zero byte.
                String data = new String(buffers[(int) currentFetchIndex % BUFFER_COUNT]);
                for (int i =0; i < data.length(); i++) {
                    if (data.charAt(i) != 0) {   // stop at the zero padding
                        sb.append(data.charAt(i));
                    }
                    else {
                        break;
                    }
                }
                currentFetchIndex = currentFetchIndex + 1L;
            }
        }
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggerTag, methodName, "ERROR(" + e.toString() + ")");
                logging.getInstance().perrStackTrace(loggerTag, methodName, e);
            }
        }
        // Null when opening the file fails before the result exists; empty text for an empty
        // entry.
        return sb;
    }

    private boolean readNextBuffer()
    {
        final String methodName = "getNextBuffer";
        boolean isBufferAvailable = false;
        try {
            // The buffer is zero-filled before each read, so the unread tail of a short read holds
            // zeros that getBuffer stops at.
            buffer = new byte[bufferSize];
            for (int i =0; i < bufferSize; i++) {
                buffer[i] = 0;
            }
            int actualSizeRead = zipStream.read(buffer, 0, bufferSize);
            if (actualSizeRead > 0) {
                isBufferAvailable = true;
                buffersRead++;
                bytesRead = bytesRead + actualSizeRead;
            }
        }
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggerTag, methodName, "ERROR("+ e.toString() + ")");
                logging.getInstance().perrStackTrace(loggerTag, methodName, e);
            }
        }
        return isBufferAvailable;
    }

    /**
     * Unlike readNextBuffer, it reuses the buffer without clearing it and returns the number of
     * bytes read, or -1 at the end or after a logged error.
     */
    private long readNextBufferQuick()
    {
        final String methodName = "getNextBufferQuick";
        long bufferSize = -1L;
        try {
            int actualSizeRead = zipStream.read(buffer, 0, this.bufferSize);
            if (actualSizeRead > 0) {
                bufferSize = actualSizeRead;
                buffersRead++;
                bytesRead = bytesRead + actualSizeRead;
            }
        }
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggerTag, methodName, "ERROR("+ e.toString() + ")");
                logging.getInstance().perrStackTrace(loggerTag, methodName, e);
            }
        }
        return bufferSize;
    }

    @Override
    public long getUncompressedSize(String zipFilename)
    {
        final String methodName = "findUncompressedSize";
        long uncompressedSize = 0;
        try {
            FileInputStream fis = new FileInputStream(zipFilename);
            try (ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry != null) {
                    uncompressedSize = zipEntry.getSize();
                    // A size of -1 means the entry header does not record it, so the entry is read
                    // to the end and the bytes counted. An archive with no entries, or a logged
                    // failure, gives 0.
                    if (uncompressedSize < 0) {
                        uncompressedSize = 0;
                        byte[] chunk = new byte[BUFFER_SIZE];
                        int n;
                        while ((n = zis.read(chunk, 0, chunk.length)) != -1) {
                            uncompressedSize += n;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(loggerTag, methodName, e);
            }
        }

        return uncompressedSize;
    }

    @Override
    public void close() {
        final String methodName = "close";
        try {
            // When getBuffer has never run, zipStream is null, and the resulting exception is only
            // logged.
            zipStream.close();
        }
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggerTag, methodName, "ERROR("+ e.toString() + ")");
            }
        }
    }

    public long getBuffersRead() {
        return buffersRead;
    }

    @Override
    public long getBufferSize() {
        // Returns the total bytes read from entries so far, not the buffer capacity.
        return bytesRead;
    }

    /**
     * Checks if supplied String denotes a zip file
     */
    public static boolean isZipFile(String filename) {
        // Only the name is checked, case-sensitively: "a.ZIP" gives false, and the file is never
        // opened.
        return filename.endsWith(".zip");
    }
}
