package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import wc.utils.logging.logging;

/**
 * Writes and clears the small text files that hold settings.
 */
public class FileStore
{
	private static final String CURRENT_CLASS_NAME = "FileStore";

	/**
	 * Removes the file, if there is one.
	 */
	public static void clear( String path )
	{
		new File( path ).delete();
	}

	/**
	 * Writes the text to the file, creating its folder when needed.
	 *
	 * @param replace true replaces the content of the file, false appends to it
	 * @return true if the text was written
	 */
	public boolean save( String path, String text, boolean replace )
	{
		boolean result = false;
		File file = new File( path );
		if ( file.getParentFile() != null )
			file.getParentFile().mkdirs();
		try ( Writer out = new OutputStreamWriter( new FileOutputStream( file, !replace ), StandardCharsets.UTF_8 ) )
		{
			out.write( text );
			result = true;
		}
		catch ( IOException e )
		{
			if ( logging.getInstance().perrReady() )
				logging.getInstance().perr( CURRENT_CLASS_NAME, "save", "ERROR: unable to write (" + path + "). " + e );
		}
		return result;
	}
}
