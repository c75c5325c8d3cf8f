package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads one text entry of a zip file, such as the information file of a restore point.
 */
public final class ZipEntryReader
{
	private ZipEntryReader()
	{
	}

	/**
	 * @return the text of the entry; empty when the zip has no such entry or cannot be read
	 */
	public static StringBuffer readEntry( String zipPath, String entryName )
	{
		final StringBuffer text = new StringBuffer();
		try ( ZipFile zip = new ZipFile( zipPath ) )
		{
			ZipEntry entry = zip.getEntry( entryName.replace( '\\', '/' ) );
			if ( entry == null && entryName.replace( '\\', '/' ).startsWith( "/" ) )
				entry = zip.getEntry( entryName.replace( '\\', '/' ).substring( 1 ) );
			if ( entry != null )
			{
				try ( InputStream in = zip.getInputStream( entry ) )
				{
					text.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
				}
			}
		}
		catch ( IOException e )
		{
			text.setLength( 0 );
		}
		return text;
	}
}
