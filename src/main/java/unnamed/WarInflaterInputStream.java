package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * An input stream for decompressing an entry of a WAR file, the reading side of
 * {@link WarDeflaterOutputStream}. Each stream that appended to the entry wrote its own compressed
 * data, so the data read here may be several compressed streams in a row; they are read one after
 * the other.
 */
public final class WarInflaterInputStream extends FilterInputStream
{
   private final Inflater inflater = new Inflater();
   private final byte[] buffer = new byte[8192];
   private int buffered = 0;

   public WarInflaterInputStream(final InputStream in)
   {
      super(in);
   }

   @Override
   public int read(final byte[] b, final int off, final int len) throws IOException
   {
      if (len == 0)
      {
         return 0;
      }
      while (true)
      {
         try
         {
            final int n = inflater.inflate(b, off, len);
            if (n > 0)
            {
               return n;
            }
         }
         catch (DataFormatException e)
         {
            throw new ZipException(e.getMessage());
         }
         if (inflater.finished())
         {
            // The next compressed stream starts with the bytes left over from this one.
            final int remaining = inflater.getRemaining();
            inflater.reset();
            if (remaining > 0)
            {
               inflater.setInput(buffer, buffered - remaining, remaining);
               continue;
            }
         }
         if (inflater.needsDictionary())
         {
            throw new ZipException("A preset dictionary is not supported");
         }
         if (inflater.needsInput())
         {
            buffered = in.read(buffer, 0, buffer.length);
            if (buffered == -1)
            {
               return -1;
            }
            inflater.setInput(buffer, 0, buffered);
         }
      }
   }

   @Override
   public int read() throws IOException
   {
      final byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
   }

   @Override
   public void close() throws IOException
   {
      inflater.end();
      super.close();
   }
}
