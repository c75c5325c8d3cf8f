/*
 * Reads a log file either as a stream or as a plain file on disk, decompressing zip and gzip
 * inputs when needed. Whether the file is compressed comes from the caller or from the path
 * suffix. The nested helper uses the same suffixes both to detect compression and to open the
 * matching decompressing stream. After decompressToTempFile writes a plain copy to a temporary
 * file, deleteTempFile removes that copy.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class FileLogfileReader implements Named {
private File file;
private File tempFile;
private boolean compressed;

private static class CompressionUtil {
  
  /**
   * Only the path suffix is checked, not the content, so .zip, .gz, .tgz and .tar.gz all count as
   * compressed.
   */
  public static boolean isCompressedFile(File file) {
    if (file.getPath().endsWith(".zip")) {
      return true;
    } else if (file.getPath().endsWith(".gz") || file.getPath().endsWith(".tgz") || file.getPath().endsWith(".tar.gz")) {
      return true;
    }    
    return false;
  }
  
  public static InputStream openCompressedStream(File f) throws IOException {
    if (f.getPath().endsWith(".zip")) {
      //reads the first entry only
      final ZipFile zip = new ZipFile(f);
      // The wrapper closes the ZipFile after the entry stream, so callers need to close only the
      // returned stream; an archive with no entries makes nextElement throw
      // NoSuchElementException.
      return new FilterInputStream(zip.getInputStream(zip.entries().nextElement())) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            zip.close();
          }
        }
      };
    } else if (f.getPath().endsWith(".gz") || f.getPath().endsWith(".tgz") || f.getPath().endsWith(".tar.gz")) {
      return new GZIPInputStream(new FileInputStream(f));
    }
    // Reached when the two-argument constructor marked the file compressed but its suffix is none
    // of the four known ones.
    throw new IOException("Unknown extension for file: " + f);
  }
  
}

public FileLogfileReader(File f, boolean isCompressed) {
  
  if (null == f) {
    throw new NullPointerException();
  }
  this.file = f;
  this.compressed = isCompressed;
}

public FileLogfileReader(File f) {
  
  if (null == f) {
    throw new NullPointerException();
  }
  this.file = f;
  this.compressed = CompressionUtil.isCompressedFile(f);
}

/**
 * Only the file changes; compressed keeps the value set for the earlier file, and openStream goes
 * by that value.
 */
public void setFile(File file) {
  this.file = file;
}

public File getFile() {
  return file;
}

public boolean isCompressed() {
  return compressed;
}

  public File decompressToTempFile() throws IOException {
    // An uncompressed source is returned unchanged and no temp file is created.
    if (!this.compressed) {
      return file;
    }
    FileOutputStream out = null;
    InputStream in = null;
    try {
      this.tempFile = File.createTempFile("tmp", "log");
      out = new FileOutputStream(this.tempFile);
      in = CompressionUtil.openCompressedStream(this.file);
      int i;
      while((i = in .read()) != -1) {
        out.write(i);
      }
    } finally {
      // The nested finally closes the input even when closing the output throws.
      try {
        if (null != out) {
          out.close();
        }
      } finally {
        if (null != in) {
          in.close();
        }
      }
    }
    return tempFile;
  }
  
  public void deleteTempFile() {
    if (null != this.tempFile) {
      this.tempFile.delete();
    }
  }
  
  public InputStream openStream() throws IOException {
    if (!this.compressed) {
      return new FileInputStream(this.file);
    }
    return CompressionUtil.openCompressedStream(this.file);
  }

  @Override
  public String getName() {
    return "text file";
  }

@Override
public String toString() {
  return "[file=" + file.toString() + ", compressed=" + compressed + "]";
}

}
