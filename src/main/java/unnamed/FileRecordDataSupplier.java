/*
 * Opens a record file as an input stream and picks the decoding from the path's extension. A .zip
 * gives its first entry, while .gz, .tgz and .tar.gz give a gzip stream, and any other file is
 * read raw. For zips the ZipFile is kept, so open can report the entry's size to the metrics and
 * close can release it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Supplies record data read from a file, unpacking zip and gzip archives.
 */
public class FileRecordDataSupplier extends InputStreamRecordDataSupplier {

  private static final String sourceName = FileRecordDataSupplier.class.getSimpleName();

  @Override
  public InputStream openStream() throws IOException {

    String location = getPath().toString();

    if (location.endsWith(".zip")) {
      ZipFile workingZipFile = new ZipFile(location);
      zipFile = Optional.of(workingZipFile);
      Enumeration<? extends ZipEntry> entries = workingZipFile.entries();
      // Only the first entry is read: the archive must hold at least one, and any further entries
      // are ignored.
      ZipEntry zipEntry = entries.nextElement();

      return workingZipFile.getInputStream(zipEntry);

    } else if (location.endsWith(".gz") || location.endsWith(".tgz")
               || location.endsWith(".tar.gz")) {
      // For .tgz and .tar.gz the stream is only gunzipped, so the caller receives the tar bytes.
      return new CountingGzipInputStream(Files.newInputStream(getPath()),
                                         2048); // 2k input buffer

    } else {
      return Files.newInputStream(getPath());
    }
  }

  public FileRecordDataSupplier(Path path) {
    super(path);
  }

  public FileRecordDataSupplier(Path path, String label) {
    super(path, label);
  }

  /**
   * Set only once openStream has run on a .zip path, and stays empty for every other kind of file.
   */
  private Optional<ZipFile> zipFile = Optional.empty();

  @Override
  public void open(final ParserMetrics parserMetrics) throws IOException {
    super.open(parserMetrics);

    if (zipFile.isPresent()) {
      if (parserMetrics != null) {
        // Reports the first entry's uncompressed size, which ZipEntry gives as -1 when the archive
        // does not record it.
        parserMetrics.setBytesTotal((((ZipEntry) zipFile.get()
                                                        .entries()
                                                        .nextElement()).getSize()));
      }
    }
  }

  @Override
  public void close() {
    super.close();

    if (zipFile.isPresent()) {
      // A failed zip close is logged rather than thrown.
      try {
        zipFile.get()
               .close();
      } catch (IOException e) {
        if (AppLogger.getInstance()
                  .isErrorEnabled()) {
          AppLogger.getInstance()
                .error(sourceName, "close", String.format("ERROR: Closing zip file %s. %s", getPath(), e));
        }
      }

    }
  }


  /**
   * A GZIPInputStream which tracks number of bytes read off it. The Inflator keeps track of the
   * compressed number of bytes read from the stream. The uncompressed bytes count is internal to
   * the CRC calculation.
   */
  public static final class CountingGzipInputStream extends GZIPInputStream {

    public CountingGzipInputStream(InputStream in) throws IOException {
      super(in);
    }

    public CountingGzipInputStream(InputStream in, int size) throws IOException {
      super(in, size);
    }

    public long getBytesRead() {
      return inf.getBytesRead();
    }
  }
}
