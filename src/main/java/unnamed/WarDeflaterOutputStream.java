package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * An output stream for compressing data into a WAR file.
 *
 * <p>
 * This is used in conjunction with a {@link WarFileOutputStream} for writing
 * entries into a WAR file.
 * </p>
 *
 */
public final class WarDeflaterOutputStream extends DeflaterOutputStream
{

   /**
    * The name of the stream, used for debugging.
    */
   private static final String streamName = "warDeflaterOutputStream";

   /**
    * {@see DeflaterOutputStream}
    */
   public WarDeflaterOutputStream(final OutputStream out,
           final Deflater def, final int size)
   {
      super(out, def, size);
      final String methodName = streamName;
   }

   /**
    * {@see DeflaterOutputStream}
    */
   public WarDeflaterOutputStream(final OutputStream out,
           final Deflater def)
   {
      super(out, def);
      final String methodName = streamName;
   }

   /**
    * {@see DeflaterOutputStream}
    */
   public WarDeflaterOutputStream(final OutputStream out)
   {
      super(out);
      final String methodName = streamName;
   }

   /**
    * {@see DeflaterOutputStream}
    */
   @Override
   public void write(final byte[] b, final int off, final int len)
           throws IOException
   {
      final String methodName = "write";
      // The uncompressed length is counted before compressing, so the target WarFileOutputStream
      // can record the original size. With any other target stream, data is only compressed. The
      // count is added even if the write below throws.
      if (out instanceof WarFileOutputStream)
      {
         ((WarFileOutputStream) out).updateTotalIn(len);
      }
      super.write(b, off, len);
   }

}
