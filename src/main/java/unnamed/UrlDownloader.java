/*
 * Downloads the whole body of a URL as text and splits its file path into parts, storing the
 * results in public fields. Construction starts the download immediately and records success in
 * loaded. The static helpers check a URL string's form and whether its content can be fetched.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import wc.utils.logging.logging;

public class UrlDownloader {
	private static final String logTag = "utilUrl";
	public URL url = null;
	public InputStream stream = null;
	public String urlString = "";
	public String content = "";
	public StringBuffer buffer = null;
	public String protocol = "";
	public String host = "";
	public String dirPath = "";
	public String filePath = "";
 	public String pathSuffix = "";
	/**
	 * Set from InputStream.available(), which counts only the bytes readable without blocking, so
	 * it can be smaller than the full body.
	 */
	public int contentLength = -1;
	public boolean loaded = false;

	/** 
     * Verifies that a string is a valid http or https URL 
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL( url );
        } 
        catch (MalformedURLException e) {
            return(false);
        }
    
        // valid URL
        return url.startsWith("http://")|| url.startsWith("https://");
    }
 	    
	public UrlDownloader(String urlString) {
		this.urlString = urlString;
		if ( download() ) {
			this.loaded = true;
		}
		else {
			this.loaded = false;
		}
	}
	
	/** 
	 * Connect to the url specified and read into a buffer
	 */
	public boolean download() {
		String methodName = "download";
		boolean downloaded = false;
		byte[] input = new byte[0];
		int bufferSize = 1024;
		int nread = -1;
		try {
			url = new URL(this.urlString);
			stream = url.openStream();
			this.protocol = url.getProtocol();
			this.host = url.getHost();
			this.filePath = url.getFile();
			// dirPath drops the leading character and the last segment: "/a/b/c.txt" gives "a/b",
			// "/c.txt" gives "c.txt", and an empty path gives "".
			int index = this.filePath.lastIndexOf("/");
			if (this.filePath.length() == 0) {
				this.dirPath = "";
			}
			else if (index <= 0) {
				this.dirPath = this.filePath.substring(1,this.filePath.length());
			}
			else {
				this.dirPath = this.filePath.substring(1,index);
			}
			this.contentLength = stream.available();
			buffer = new StringBuffer();
			input = new byte[bufferSize];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while( (nread = stream.read( input)) >= 0 ) {
				bytes.write( input, 0, nread );
			}
			// The bytes are decoded with the platform default charset.
			buffer.append(new String( bytes.toByteArray() ));
			stream.close();
			// Newlines become spaces so content is a single line, while buffer keeps the original
			// text.
			this.content = buffer.toString().replace('\n', ' ');
			downloaded = true;
		} 
		catch (FileNotFoundException fnfe) {
        }
		catch (UnknownHostException uhe) {
        }
		catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logTag,methodName, e);
			}
        }
		return( downloaded);
	}

	/**
	 * Checks to see if a specified url is accessable
	 * 
	 * @param urlName The name of the URL to test
	 * 
	 * @return True if the URL can be accessed and read, false otherwise.
	 */
	public static boolean doesUrlExist( String urlName ) {
        String methodName = "doesUrlExist";
		boolean doesExist = false;
        
        try {
        	URL url = new URL(urlName);
			// Counts as existing only when the connection's getContent() returns non-null; a
			// FileNotFoundException is logged at pmin level as a warning, and any other failure is
			// logged as an error.
			if (url.openConnection().getContent() != null){
				doesExist = true;
			}
        }
		catch (FileNotFoundException e) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(logTag,"doesUrlExist","WARNING:" + e.toString());
			}
		}
        catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logTag,"doesUrlExist",e);
			}
        }
        return(doesExist);
    }
}
