package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import wc.utils.logging.logging;

/**
 * An input stream for reading data from a WAR file.
 *
 * <p>
 * This is used in conjunction with a RandomAccessFile for reading entries from
 * a WAR file.
 * </p>
 *
 */
public final class WarFileInputStream extends InputStream
{

   /**
    * The name of the stream, used for debugging.
    */
   private static final String streamName = "warFileInputStream";

   /**
    * The RandomAccessFile this input stream reads data from.
    */
   public final RandomAccessFile file;
   /**
    * Cleared by close or at the end of the chain; after that every read returns -1.
    */
   private boolean open;
   /**
    * Bytes left in the current chunk.
    */
   public int remaining;

   /**
    * An entry is a chain of chunks. Each chunk is [int size][data][8 bytes][long link to next
    * chunk]. The first size is read here.
    */
   public WarFileInputStream(final RandomAccessFile file, final long entryHeaderOffset)
           throws IOException
   {
      final String methodName = streamName;
      this.file = file;
      open = true;
      this.file.seek(entryHeaderOffset);
      this.remaining = WarFileIO.readInt(this.file);
   }

   @Override
   public void close() throws IOException
   {
      final String methodName = "close";
      open = false;
   }

   @Override
   public int read(final byte[] b, final int off, final int len) throws IOException
   {
      final String methodName = "read";
      if (!open)
      {
         return -1;
      }
      if (remaining == 0)
      {
         populate();
      }
      final int ret;
      if (remaining == 0)
      {
         open = false;
         ret = -1;
      }
      else if (len > remaining)
      {
         WarFileIO.readBytes(this.file, b, off, remaining);
         ret = remaining;
         remaining = 0;
      }
      else
      {
         WarFileIO.readBytes(this.file, b, off, len);
         ret = len;
         remaining -= len;
      }
      return ret;
   }

   @Override
   public int read() throws IOException
   {
      final String methodName = "read";
      final byte[] b = new byte[1];
      if (read(b, 0, 1) == -1)
      {
         return -1;
      }
      // Masking keeps bytes 128 to 255 from turning negative and being mistaken for -1.
      return b[0] & 0xff;
   }

   /**
    * Populate remaining variable from the next chunk of the entry.
    */
   public void populate() throws IOException
   {
      final String methodName = "populate";
      /*
       * Note: This method moves the pointer of the underlying RandomAccessFile,
       * so this class is expected to be the only user of this file.
       */
      try
      {
         // Relies on the file pointer being at the end of the chunk data, where the 8 skipped
         // bytes and the link follow.
         if (remaining == 0)
         {
            //The current chunk is exhausted. Skip 8 bytes and follow the offset to the next chunk.
            this.file.seek(this.file.getFilePointer() + 8);
            final long offset = WarFileIO.readLong(this.file);
            // A link of 0 or less ends the entry, and remaining stays 0.
            if (offset > 0)
            {
               this.file.seek(offset);
               remaining = WarFileIO.readInt(this.file);
            }
         }
      }
      catch (IndexOutOfBoundsException e)
      {
         if (logging.getInstance().perrReady())
         {
            logging.getInstance().perr(streamName, methodName, "Attempted to read beyond end of WAR file, the file is corrupt!");
         }
         remaining = 0;
      }
   }

}
