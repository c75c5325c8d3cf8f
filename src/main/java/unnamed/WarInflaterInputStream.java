package unnamed;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * An input stream for decompressing an entry of a WAR file, the reading side of
 * {@link WarDeflaterOutputStream}.
 */
public final class WarInflaterInputStream extends InflaterInputStream
{

   public WarInflaterInputStream(final InputStream in)
   {
      super(in);
   }

}
