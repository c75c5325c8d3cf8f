package wc.utils.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import unnamed.ConfigJsonHelper;
import unnamed.NetworkException;

/**
 * The machine's general network settings, kept in a sysconfig "network" file of KEY=value lines:
 * the host name (HOSTNAME) and the default gateway (GATEWAY). Other lines of the file are kept
 * as they were when it is written again.
 */
public final class networkConfiguration {

	private static final String HOSTNAME_KEY = "HOSTNAME";
	private static final String GATEWAY_KEY = "GATEWAY";

	private String hostname;
	private String gateway;
	private final List<String> otherLines = new ArrayList<String>();

	/** Reads a sysconfig network file. */
	public static networkConfiguration parseFile( final String fileName ) throws NetworkException
	{
		networkConfiguration net = new networkConfiguration();
		try
		{
			for( String line : Files.readAllLines( Paths.get( fileName ), StandardCharsets.UTF_8 ) )
			{
				String trimmed = line.trim();
				if( trimmed.startsWith( HOSTNAME_KEY + "=" ) )
					net.hostname = unquote( trimmed.substring( HOSTNAME_KEY.length() + 1 ) );
				else if( trimmed.startsWith( GATEWAY_KEY + "=" ) )
					net.gateway = unquote( trimmed.substring( GATEWAY_KEY.length() + 1 ) );
				else
					net.otherLines.add( line );
			}
		}
		catch( IOException e )
		{
			throw new NetworkException( e.getMessage() );
		}
		return net;
	}

	private static String unquote( final String value )
	{
		String v = value.trim();
		if( v.length() >= 2 && v.startsWith( "\"" ) && v.endsWith( "\"" ) ) v = v.substring( 1, v.length() - 1 );
		return v;
	}

	/** Writes the settings in the sysconfig network format. */
	public void writeFile( final String fileName ) throws NetworkException
	{
		List<String> lines = new ArrayList<String>( this.otherLines );
		if( this.hostname != null ) lines.add( HOSTNAME_KEY + "=" + this.hostname );
		if( this.gateway != null && !this.gateway.isEmpty() ) lines.add( GATEWAY_KEY + "=" + this.gateway );
		try
		{
			Files.write( Paths.get( fileName ), lines, StandardCharsets.UTF_8 );
		}
		catch( IOException e )
		{
			throw new NetworkException( e.getMessage() );
		}
	}

	/** The settings as "set" lines of the network XML script. */
	public String toXml()
	{
		StringBuffer xml = new StringBuffer();
		for( String line : this.otherLines ) xml.append( "\t\t<set otherLine=\"" ).append( ConfigJsonHelper.encodeXml( line ) ).append( "\"/>\n" );
		if( this.hostname != null ) xml.append( "\t\t<set hostname=\"" ).append( this.hostname ).append( "\"/>\n" );
		if( this.gateway != null ) xml.append( "\t\t<set gateway=\"" ).append( this.gateway ).append( "\"/>\n" );
		return xml.toString();
	}

	public String hostnameGet() { return this.hostname; }

	public void hostnameSet( final String v ) { this.hostname = v; }

	public String gatewayGet() { return this.gateway; }

	public void gatewaySet( final String v ) { this.gateway = v; }

	/** Adds one of the file's other lines, as the XML script gives them back. */
	public void otherLineSet( final String v ) { this.otherLines.add( v ); }
}
