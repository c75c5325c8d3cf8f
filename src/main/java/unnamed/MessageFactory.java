package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Makes the messages of the two messaging layers: a factory of command handlers for the
 * commands that arrive (createCommand), and the HTTP requests that an array member's
 * communication thread sends to another member's console (the static builders).
 */
public interface MessageFactory
{
	/** The console page that runs an XML command script and answers with its results. */
	String EXECUTE_PATH = "/array/execute.php";
	/** The console page that hands out a file of the product's folders. */
	String FILE_PATH = "/array/file.php";
	/** The console page that takes array membership actions. */
	String CONTROL_PATH = "/array/control.php";
	/** The console's login page. */
	String LOGIN_PATH = "/index.php";

	/**
	 * @return the handler of the command, or null when the type is unknown
	 */
	MessageAssembler createCommand( String type );

	/**
	 * A POST of the command script, answered with the results of its calls.
	 */
	static RequestArgs createResultRequest( String script )
	{
		return post( EXECUTE_PATH, script );
	}

	/**
	 * A GET of a console page.
	 */
	static RequestArgs createPageRequest( String url )
	{
		return get( url );
	}

	/**
	 * A GET of one file from the member's folders.
	 */
	static RequestArgs createFileRequest( String path )
	{
		return get( FILE_PATH + "?path=" + encode( path ) );
	}

	/**
	 * An array action (addPrimary, removePrimary ...) sent by the member named primary.
	 */
	static RequestArgs createArrayRequest( String action, String primary, String product, String version )
	{
		return get( CONTROL_PATH + "?action=" + encode( action ) + "&master=" + encode( primary )
				+ "&product=" + encode( product ) + "&buildnumber=" + encode( version ) );
	}

	/**
	 * The login of the member's administrator; credentials are the form data.
	 */
	static RequestArgs createLoginRequest( String user, String credentials )
	{
		final RequestArgs request = post( LOGIN_PATH + "?u=" + encode( user ), credentials == null ? "" : credentials );
		request.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
		return request;
	}

	private static RequestArgs get( String path )
	{
		final RequestArgs request = new RequestArgs();
		request.setFirstHeaderLine( "GET " + path + " HTTP/1.1" );
		return request;
	}

	private static RequestArgs post( String path, String body )
	{
		final RequestArgs request = new RequestArgs();
		request.setFirstHeaderLine( "POST " + path + " HTTP/1.1" );
		final byte[] content = body.getBytes( StandardCharsets.UTF_8 );
		request.setContent( content );
		request.setHeader( "Content-Length", Integer.toString( content.length ) );
		return request;
	}

	private static String encode( String value )
	{
		return URLEncoder.encode( value == null ? "" : value, StandardCharsets.UTF_8 );
	}
}
