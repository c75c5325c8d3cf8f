package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class HtmlReportWriter implements ReportOutput {

    private final Path path;
    private long markPosition;
    private Optional<FileChannel> channel;

    public HtmlReportWriter( String outputPath ) {
        this.markPosition = 0;
        this.channel = Optional.empty();
        path = Paths.get( outputPath );
    }

    private void openChannel() throws IOException {
        // Replaces any existing file; the file is only created on the first accept, so an unused
        // writer leaves none.
        Files.deleteIfExists(path);
        if(path.getParent() != null && !Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
        }
        // "rwd" mode writes file content through to storage on each write.
        channel = Optional.of(new RandomAccessFile(path.toFile(), "rwd").getChannel());
    }

    /**
     * Simply write the string to the underlying stream.
     */
    @Override
    public void accept( String report ) {
        try {
            if ( !channel.isPresent() ) {
                openChannel();
            }
            ByteBuffer buffer = ByteBuffer.wrap(report.getBytes(StandardCharsets.UTF_8));
            buffer.rewind();
            channel.get().write(buffer);
        } catch ( IOException ex ) {
            throw new ReportOutputException(ex);
        }
    }

    /**
     * Close the underlying stream, releasing it's resources.
     */
    @Override
    public boolean close() throws IOException {
        if ( !channel.isPresent() ) return false;
        channel.get().close();
        return true;
    }

    /**
     * Return the path of the file written.
     */
    @Override
    public String getPath() {
        return path.toString();
    }

    /**
     * Return true since our implementation technically can allow us to
     * mark and reset the output stream.
     */
    @Override
    public boolean supportsMark() {
        return true;
    }

    @Override
    public void mark() throws IOException {
        // Before the first write the file is empty, so the mark stays at 0
        if(channel.isPresent()) {
            markPosition = channel.get().position();
        }
    }

    @Override
    public void reset() throws IOException {
        if(channel.isPresent()) {
            // Truncating also moves the channel position back to the mark, so the next write
            // continues there. Before the first write there is nothing to reset.
            channel.get().truncate(markPosition);
        }
    }

}
