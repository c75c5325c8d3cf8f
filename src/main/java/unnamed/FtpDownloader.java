package unnamed;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Downloads a file from an FTP server (binary, passive mode) into the output path, with the
 * progress and status of a download job.
 */
public class FtpDownloader extends DownloadJob
{
	private static final String logTag2 = "ftpDownloader";

	private String host;
	private int port;
	private String user;
	private String password;
	private String remoteFile;

	/**
	 * @param params trigger, proxy mode, host, port, user, password, transfer mode, remote file,
	 * output path, job type (as the product update builds them)
	 */
	public void configure( String[] params )
	{
		setTriggerType( params[0] );
		this.host = params[2];
		this.port = IntParser.parseOr( 21, params[3] );
		this.user = params[4];
		this.password = params[5];
		this.remoteFile = params[7];
		setOutputPath( params[8] );
		setJobType( params[9] );
		setUrl( "ftp://" + this.host + ":" + this.port + "/" + this.remoteFile );
	}

	/**
	 * @return true when the whole file was written to the output path
	 */
	public boolean download()
	{
		final String methodName = "download";
		boolean success = false;
		setActive( true );
		setStatus( "Downloading " + this.remoteFile + "..." );
		try
		{
			final String login = ( this.user == null || this.user.isEmpty() ) ? ""
					: URLEncoder.encode( this.user, StandardCharsets.UTF_8 ) + ":" + URLEncoder.encode( this.password == null ? "" : this.password, StandardCharsets.UTF_8 ) + "@";
			final String path = this.remoteFile.startsWith( "/" ) ? this.remoteFile.substring( 1 ) : this.remoteFile;
			final URLConnection connection = new URL( "ftp://" + login + this.host + ":" + this.port + "/" + path + ";type=i" ).openConnection();
			final long length = connection.getContentLengthLong();
			this.bytesTotal = length > 0 ? (int) length : unknownSize;
			this.bytesDone = 0;
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( getOutputPath() ) )
			{
				final byte[] buffer = new byte[16384];
				int read;
				while ( ( read = in.read( buffer ) ) >= 0 )
				{
					out.write( buffer, 0, read );
					addBytes( read );
				}
			}
			updateSummary();
			success = true;
		}
		catch ( Exception e )
		{
			setStatus( "ERROR: " + e );
			if ( logging.getInstance().perrReady() )
				logging.getInstance().perr( logTag2, methodName, "ERROR: download of (" + getUrl() + ") failed. " + e );
			loggingEvent.downloadError( "failed " + getTriggerType() + " ftp download of " + getUrl() );
		}
		deactivate();
		return success;
	}
}
