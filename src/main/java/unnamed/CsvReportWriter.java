package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.zip.ZipOutputStream;
import java.util.zip.ZipEntry;

/**
 * An implementation of ReportWriter that writes the entire output to a single
 * entry of a zip file.  The zip file is created on the first write.
 * <p>
 * Note that this implementation does not support marking.
 */
public class CsvReportWriter implements ReportOutput {

    private final String loggerName = "ReportCompressedFileWriterOutput";

    private final Path zipPath;
    private final Path entryName;
    private Optional<ZipOutputStream> zipStream;

    public CsvReportWriter( String outputPath ) {
        this.zipStream = Optional.empty();

        Path path = Paths.get( outputPath );
        // The zip sits beside the requested file, named by replacing its last extension:
        // "out/report.csv" gives "out/report.zip" with entry "report.csv", and "report" gives
        // "report.zip".
        entryName = path.getFileName();
        String fn = entryName.toString();
        int ix = fn.lastIndexOf('.');
        if ( ix!=-1 ) {
            zipPath = path.resolveSibling(fn.substring(0, ix)+".zip");
        }
        else {
            zipPath = path.resolveSibling(fn+".zip");
        }
        System.out.println("Creating zippedFile "+zipPath+" with entry "+entryName);
    }

    private void openZipEntry() throws IOException {
        // An earlier zip at that path is replaced, not appended to.
        Files.deleteIfExists(zipPath);
        Path parent = zipPath.getParent();
        if ( parent!=null ) {
            Files.createDirectories(parent);
        }
        // Opened only on the first accept, so a writer never written to creates no file and close
        // returns false.
        zipStream = Optional.of(new ZipOutputStream(new FileOutputStream(zipPath.toFile())));
        zipStream.get().putNextEntry(new ZipEntry(entryName.toString()));
    }

    /**
     * Simply write the string to the underlying stream.
     */
    @Override
    public void accept( String report ) {
        try {
            if ( !zipStream.isPresent() ) {
                openZipEntry();
            }
            // Text is encoded as UTF-8 into the single entry.
            zipStream.get().write(report.getBytes(StandardCharsets.UTF_8));
        } catch ( IOException ex ) {
            throw new ReportOutputException(ex);
        }
    }

    /**
     * Close the underlying stream, releasing it's resources.
     */
    @Override
    public boolean close() throws IOException {
        if ( !zipStream.isPresent() ) return false;
        // The entry is closed before the stream.
        zipStream.get().closeEntry();
        zipStream.get().close();
        return true;
    }

    /**
     * Return the path of the zip file written, which differs from the
     * requested output name.
     */
    @Override
    public String getPath() {
        return zipPath.toString();
    }

    /**
     * Return false since our implementation technically cannot reset the output
     * stream.
     */
    @Override
    public boolean supportsMark() {
        return false;
    }

    /**
     * Throw a generic Exception letting the user know they cannot do this.
     */
    @Override
    public void mark() throws IOException {
        throw new IOException("ReportCompressedFileWriterOutput does not support marking.");
    }

    /**
     * Throw an exception letting the user know they cannot do this.
     */
    @Override
    public void reset() throws IOException {
        throw new IOException("ReportCompressedFileWriterOutput does not support reset.");
    }

}
