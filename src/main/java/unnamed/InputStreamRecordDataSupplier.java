package unnamed;

import com.google.common.io.CountingInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Base record source implementation that handles the creation of the
 * underlying reader and the interface to read records one at a time.
 * Specializations need to provide the input stream being read.
 * <p>
 * This class supports the resulting underlying reader streaming from
 * a compressed file (gzip).
 */
public abstract class InputStreamRecordDataSupplier implements RecordDataSupplier {

    private static final String loggerName = InputStreamRecordDataSupplier.class.getSimpleName();

    /**
     * Path processed by this reader, that can be returned if needed.
     */
    private final Path path;
    /**
     * Runs after each line is read to copy byte counts into the metrics. It stays a no-op when
     * open receives no metrics.
     */
    private Runnable closeHook = () -> {};
    private BufferedReader reader;
    private CountingInputStream countingStream;
    private final String sourceType;

    /**
     * Constructor to simply initialize the path <pre>p</pre> for this reader.
     */
    public InputStreamRecordDataSupplier(Path p) {
        this.path = p;
        this.sourceType = null;
    }

    /**
     * Constructor to also set a sourceType description on the log records it
     * will read and parse.
     */
    public InputStreamRecordDataSupplier(Path p, String sourceType) {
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
     * This method must be implemented by clients to return an input stream
     * to process.
     *
     * @return a java.io.InputStream that will be read by this instance.
     */
    public abstract InputStream openStream() throws IOException;

    /**
     * This method is called to configure this reader for use. It is called by
     * the parser assigned to use this instance.
     */
    @Override
    public void open( ParserMetrics metrics ) throws IOException {
        InputStream stream = openStream();
        // Counts the bytes of the stream from openStream, decompressed if it is a gzip stream.
        // BufferedReader reads ahead, so the count can run past the lines returned so far.
        countingStream = new CountingInputStream(stream);
        reader = new BufferedReader(new InputStreamReader(countingStream, StandardCharsets.UTF_8));
        if (metrics != null) {
            // The total is the size on disk, so for a gzip file it is the compressed size.
            metrics.setBytesTotal(Files.size(path));
            // For gzip, progress uses the compressed count to match the on-disk total. The
            // decompressed count goes into additionalInfo instead.
            if(stream instanceof FileRecordDataSupplier.CountingGzipInputStream) {
                FileRecordDataSupplier.CountingGzipInputStream gzipStream = (FileRecordDataSupplier.CountingGzipInputStream) stream;
                closeHook = () -> {
                    metrics.setBytesRead(gzipStream.getBytesRead());
                    metrics.getAdditionalInfo().put("uncompressedBytesRead", countingStream.getCount());
                };
            }
            else {
                closeHook = ()->metrics.setBytesRead(countingStream.getCount());
            }
        }
    }

    /**
     * This method is called by the parser to read one record at a time.
     */
    @Override
    public String readRecord() throws IOException {
        String line = reader.readLine();
        // Only a returned line updates the metrics; the final null read leaves them at their last
        // value.
        if ( line != null ) closeHook.run();
        return line;
    }

    /**
     * This method is called by the parser after it is has completed
     * parsing the log record source.
     */
    @Override
    public void close() {
        // Close failures are logged, not thrown, and the reader stays set when closing fails.
        if ( reader != null ) {
            try {
                reader.close();
                reader = null;
            } catch ( IOException ex ) {
                if ( AppLogger.get().isErrorEnabled() )
                    AppLogger.get().error( loggerName, "close", String.format( "ERROR: Closing reader for file %s. %s", getPath(), ex ) );
            }
        }
    }

    /**
     * Return the represented path being read by this record source on demand.
     */
    public Path getPath() {
        return path;
    }
}
