package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the answers of an array member from the connection of a communication thread: the
 * header of a response, then its body, so that a kept-alive connection is left at the start of
 * the next response.
 */
public final class AuthHandler
{
	private AuthHandler()
	{
	}

	/**
	 * Reads the status line and the header lines, up to the blank line, into response.
	 *
	 * @param skipBlankLines true to pass over blank lines before the status line
	 * @return true when a whole header was read, false when the connection ended first
	 */
	public static boolean readHeader( HttpResponse2 response, ByteReader reader, boolean skipBlankLines ) throws IOException
	{
		String line = readLine( reader );
		while ( skipBlankLines && line != null && line.isEmpty() )
			line = readLine( reader );
		if ( line == null )
			return false;
		response.setFirstHeaderLine( line );
		while ( ( line = readLine( reader ) ) != null && !line.isEmpty() )
			response.addLine( line );
		if ( line != null )
			response.onParsed();
		return line != null;
	}

	/**
	 * Reads the body of the response (by its length, its chunks, or up to the end of the
	 * connection) into output, or drops it when output is null.
	 *
	 * @return true when the connection can carry the next message; false when the body ran to
	 * the end of the connection or was cut short
	 */
	public static boolean readContent( ByteReader reader, OutputStream output, HttpResponse2 response ) throws IOException
	{
		final OutputStream out = output != null ? output : new ByteArrayOutputStream();
		if ( response.isBodyless() )
			return true;
		final String encoding = response.getHeader( "Transfer-Encoding" );
		if ( encoding != null && encoding.toLowerCase().contains( "chunked" ) )
		{
			String size;
			while ( ( size = readLine( reader ) ) != null )
			{
				final int semi = size.indexOf( ';' );
				final int length = Integer.parseInt( ( semi < 0 ? size : size.substring( 0, semi ) ).trim(), 16 );
				if ( length == 0 )
				{
					String trailer;
					while ( ( trailer = readLine( reader ) ) != null && !trailer.isEmpty() )
						;
					return trailer != null;
				}
				if ( copy( reader, out, length ) < length )
					return false;
				readLine( reader );
			}
			return false;
		}
		final String contentLength = response.getHeader( "Content-Length" );
		if ( contentLength != null )
		{
			final long length = Long.parseLong( contentLength.trim() );
			return copy( reader, out, length ) == length;
		}
		copy( reader, out, Long.MAX_VALUE );
		return false;
	}

	private static long copy( ByteReader reader, OutputStream out, long length ) throws IOException
	{
		final byte[] buffer = new byte[8192];
		long done = 0;
		while ( done < length )
		{
			final int read = reader.read( buffer, 0, (int) Math.min( buffer.length, length - done ) );
			if ( read < 0 )
				break;
			out.write( buffer, 0, read );
			done += read;
		}
		return done;
	}

	/**
	 * @return the next line without its line end, or null at the end of the connection
	 */
	private static String readLine( ByteReader reader ) throws IOException
	{
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ( ( b = reader.read() ) >= 0 && b != '\n' )
		{
			if ( b != '\r' )
				line.write( b );
		}
		if ( b < 0 && line.size() == 0 )
			return null;
		return line.toString( StandardCharsets.ISO_8859_1 );
	}
}
