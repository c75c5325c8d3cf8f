package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Big-endian reads and writes at the file pointer of a war archive, in the byte order that
 * warFileHandler uses for its own fields.
 */
public final class WarFileIO
{

   private WarFileIO()
   {
   }

   public static int readInt(final RandomAccessFile file) throws IOException
   {
      return file.readInt();
   }

   public static long readLong(final RandomAccessFile file) throws IOException
   {
      return file.readLong();
   }

   public static void readBytes(final RandomAccessFile file, final byte[] b, final int off, final int len) throws IOException
   {
      file.readFully(b, off, len);
   }

   public static void writeInt(final RandomAccessFile file, final int value) throws IOException
   {
      file.writeInt(value);
   }

   public static void writeLong(final RandomAccessFile file, final long value) throws IOException
   {
      file.writeLong(value);
   }

   public static void writeBytes(final RandomAccessFile file, final byte[] b, final int off, final int len) throws IOException
   {
      file.write(b, off, len);
   }

}
