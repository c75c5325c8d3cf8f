package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Implementation of an <pre>RecordDataSupplier</pre> that reads a file backwards
 * in blocks, returning the lines of each block.
 */
public class ReverseBufferedFileRecordDataSupplier implements RecordDataSupplier {

    private static final String loggerName = ReverseBufferedFileRecordDataSupplier.class.getSimpleName();

    // Here we read 4k blocks backwards.
    private static final int BLOCK_SIZE = 4096;

    /**
     * Path processed by this reader, that can be returned if needed.
     */
    private final Path path;

    private final String sourceType;

    /**
     * Raw, random access file used to read the block of bytes conatining
     * individual lines one at a time.
     */
    private RandomAccessFile file;

    /**
     * Set this to the entire length of the file for later calculations.
     */
    private long fileLength;

    /**
     * Boolean to keep track of reaching the start of the file.
     */
    private boolean reachedStart = false;

    /**
     * The position of the first full line of the current block.
     */
    private long readPosition = -1;

    /**
     * End of the current block; reading past it moves on to the previous
     * block.
     */
    private long lastReadEnd = -1;

    /**
     * Consumer that accepts the progress each time a new block is read.  This
     * is used to allow clients to report on the progress on how far into the
     * file this record supplier is.  Note that the reporting is in the number
     * of bytes from the end of the file to the start of the block read.
     * <p>
     * If not set, the default does nothing and can be ignored.
     */
    private Consumer<Long> progressListener = pos -> {};

    /**
     * Told the file offset of the first full line each time a block is loaded, and again at end of
     * input.
     */
    private final List<Consumer<Long>> positionListeners = new ArrayList<>();

    /**
     * Construct a reverse reader for the path
     */
    public ReverseBufferedFileRecordDataSupplier( Path p ) {
        this.path = p;
        sourceType = null;
    }

    /**
     * Construct a reverse reader for the path with the log record source
     * description also set.
     */
    public ReverseBufferedFileRecordDataSupplier( Path p, String sourceType ) {
        this.path = p;
        this.sourceType = sourceType;
    }

    @Override
    public String getSourceName() {
        return path.toString();
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    /**
     * This method is called to configure this reader for use. It is called by
     * the parser assigned to use this instance.
     */
    @Override
    public void open( ParserMetrics metrics ) throws IOException {
        this.fileLength = Files.size( path );
        if(metrics!=null) {
            metrics.setBytesTotal(fileLength);
            progressListener = pos->metrics.setBytesRead(pos);
        }
        this.file = new RandomAccessFile( path.toFile(), "r" );
        // Starts at the end so the first block loaded is the last BLOCK_SIZE bytes of the file.
        this.readPosition = this.fileLength;
        readPreviousBlock();
    }

    /**
     * Read the block of bytes before the current read position and reset the
     * next position to begin reading lines.
     * <p>
     * The partial line at the start of the block is skipped.
     */
    private boolean readPreviousBlock() throws IOException {
        if ( reachedStart ) return false;
        // Blocks step back BLOCK_SIZE bytes: a 10000 byte file loads from 5904, then 1808, then 0,
        // which also marks the start as reached.
        long previousReadPosition = readPosition - BLOCK_SIZE;
        if ( previousReadPosition <= 0 ) {
            previousReadPosition = 0;
            reachedStart = true;
        }
        // Reports bytes from the block start to the end of file: 4096 for the first block of that
        // file, 10000 once at the start.
        progressListener.accept(fileLength - previousReadPosition);
        file.seek( previousReadPosition );
        // The old block start becomes the end of the new block, so the next readRecord knows when
        // it has crossed into lines already covered.
        this.lastReadEnd = readPosition;
        this.readPosition = previousReadPosition;
        // Skips the possibly partial first line unless the block starts the file; its full text is
        // returned from the earlier block, where it crosses lastReadEnd. The advance counts one byte
        // per character plus a single newline.
        String line = previousReadPosition > 0 ? file.readLine() : null;
        if(line!=null) {
            this.readPosition += line.length()+1;
        }
        positionListeners.stream().forEach(listener->listener.accept(readPosition));
        return true;
    }

    public void addPositionListener( Consumer<Long> listener ) {
        positionListeners.add(listener);
    }

    /**
     * This method is called by the parser after it is has completed
     * parsing the log record source.
     */
    @Override
    public void close() {
        if ( file != null ) {
            try {
                file.close();
                file = null;
            } catch ( IOException ex ) {
                if ( AppLogger.get().isErrorEnabled() )
                    AppLogger.get().error( loggerName, "close", String.format( "ERROR: Closing reader for file %s. %s", path, ex ) );
            }
        }
    }

    @Override
    public String readRecord() throws IOException {
        long lineStart = file.getFilePointer();
        String line = file.readLine();
        if(line!=null) {
            // A line ending past lastReadEnd ends the block: the earlier block is loaded, or reading
            // ends at the start. One starting before lastReadEnd is the line skipped at the start
            // of the later block and is returned; one starting at lastReadEnd was returned from the
            // later block already, so the next record is returned instead.
            if(file.getFilePointer()>lastReadEnd) {
                boolean returnedAlready = lineStart>=lastReadEnd;
                if(!reachedStart) readPreviousBlock();
                else file.seek(fileLength);
                if(returnedAlready) return readRecord();
            }
        }
        else {
            // End of file is only hit in the last block; step back one block and read on.
            if(!reachedStart) {
                readPreviousBlock();
                return readRecord();
            }
            // At the true end, listeners get the final position.
            positionListeners.stream().forEach(listener->listener.accept(readPosition));
        }
        return line;
    }

}
