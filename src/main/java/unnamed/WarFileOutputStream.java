package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream for writing entries into a WAR file.
 *
 * <p>
 * This is used in conjunction with a {@link WarDeflaterOutputStream} for
 * compressing data into a WAR file.
 * </p>
 *
 */
public final class WarFileOutputStream extends OutputStream
{

   /**
    * The name of the output stream, used for debugging.
    */
   private static final String streamName = "warFileOutputStream";

   /**
    * The position at which the length of the entry should be written once we
    * are done writing data.
    */
   public final long totalInOffset;

   /**
    * The position at which the offset of this entry's final link field is
    * written when this stream is closed.
    */
   public final long endOffset;

   /**
    * The file to which to write data.
    */
   public final RandomAccessFile file;

   /**
    * Whether this output stream is open.
    */
   public boolean open;

   /**
    * The current number of bytes written into the entry.
    */
   private int bytesWritten;

   /**
    * The total number of uncompressed bytes read into the
    * WarDeflaterOutputStream, as provided by that stream.
    *
    * If left at 0, this field will simply be ignored.
    */
   private int totalIn;

   /**
    * Create a new WarFileOutputStream.
    *
    * @param file the file to which to write bytes
    * @param beginningOfEntry the position at which the offset of the new data
    * section is written
    * @param endOffset see {@link #endOffset}
    */
   public WarFileOutputStream(final RandomAccessFile file,
           final long beginningOfEntry, final long endOffset) throws IOException
   {
      // The new section is appended at the current end of file as [int stored size][data][int
      // 0][int uncompressed size][long link]. This is the chunk layout WarFileInputStream reads.
      final String methodName = "warFileOutputStream";
      this.endOffset = endOffset;
      this.file = file;
      this.open = true;
      //Save the current file length, the new data section starts there.
      final long initialFileOffset = this.file.length();
      //Write the offset of the new data section at beginningOfEntry.
      this.file.seek(beginningOfEntry);
      // Links the slot at beginningOfEntry to this section, so readers reach it.
      WarFileIO.writeLong(file, initialFileOffset);
      //Seek to the end of the file where the new data section starts.
      this.file.seek(initialFileOffset);
      //Write a file section length of 0 for now, we will overwrite it later.
      WarFileIO.writeInt(this.file, 0);
      // The size written here is a placeholder that close overwrites once the data length is
      // known.
      totalInOffset = initialFileOffset;
      bytesWritten = 0;
      totalIn = 0;
   }

   /**
    * Appends the 8 bytes that WarFileInputStream skips and a zero link that ends the chain, then
    * fills in the stored size. With no WarDeflaterOutputStream feeding totalIn, the uncompressed
    * size equals bytesWritten.
    */
   @Override
   public void close() throws IOException
   {
      final String methodName = "close";
      /*
       * The WarFileOutputStream:
       *
       * [4 byte length of file section][...]
       */
      WarFileIO.writeInt(file, 0);
      //Write the number of bytes of the file section.
      if (totalIn == 0)
      {
         //We did not use a WarDeflaterOutputStream to write the contents.
         WarFileIO.writeInt(file, bytesWritten);
      }
      else
      {
         //We used a WarDeflaterOutputStream to write the contents.
         WarFileIO.writeInt(file, totalIn);
      }
      //Save the file offset before we do our writes at key positions.
      final long currentFileOffset = file.getFilePointer();
      //Terminate the chain of sections with an empty link.
      WarFileIO.writeLong(file, 0L);
      //Jump to the position in the file where we need to write some entry info.
      file.seek(totalInOffset);
      //Write the number of bytes written into the entry.
      WarFileIO.writeInt(file, bytesWritten);
      //Record the position of the final link field at endOffset.
      file.seek(endOffset);
      // endOffset gets the position of the zero link. A following stream given that position as
      // beginningOfEntry links its section there.
      WarFileIO.writeLong(file, currentFileOffset);
      //Record that we have closed this output stream.
      open = false;
   }

   /**
    * bytesWritten counts stored bytes, which are the compressed bytes when fed by
    * WarDeflaterOutputStream.
    */
   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      final String methodName = "write";
      //Write len bytes from index offset into byte array b (this could be
      //compressed data which is ready to be written)
      WarFileIO.writeBytes(file, b, off, len);
      //Increment number of bytes written by the number of bytes written.
      bytesWritten += len;
   }

   @Override
   public void write(int b) throws IOException
   {
      final String methodName = "write";
      write(new byte[]
      {
         (byte) (b & 0xff)
      }, 0, 1);
   }

   /**
    * Update the total uncompressed bytes read into the WarDeflaterOutputStream
    */
   public void updateTotalIn(final int n)
   {
      // Added to by WarDeflaterOutputStream with the length of each uncompressed write.
      final String methodName = "updateTotalIn";
      this.totalIn += n;
   }

}
