/*
 * Holds one HTTP message in parsed form: a start line split into three tokens, an ordered list of
 * HttpHeaderRecord name/value pairs, and an optional byte body. Lines fed to addLine build the
 * start line first and then records. addHeader, setHeader, appendHeader and removeHeader edit the
 * list by case-insensitive name. The connection, keep-alive and cookie helpers read and rewrite
 * those records, and buildMessage and toBytes serialize them back with CRLF line breaks. The
 * constructor leaves headerRecords null, so reset must run before any method that touches the
 * list; subclasses supply protocol, continuation and body rules through the overridable hooks.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import wc.utils.logging.logging;

//---------------------------------------------------------------------------

public class HttpHeader
{
	private static final String LOG_NAME = "httpHeader";
	
	public static final String SPACE = " ";
	public static final String HTTP_VERSION_1_1 = "HTTP/1.1";
	public static final String HTTP_VERSION_1_0 = "HTTP/1.0";
	/**
	 * Headers dropped by removeNonreusableHeaders; List.contains compares with String.equals, so
	 * only these exact spellings match, unlike the case-insensitive lookups elsewhere.
	 */
	public static final List<String> NON_REUSABLE_HEADERS = new ArrayList<String>();
	
	static 
	{
		NON_REUSABLE_HEADERS.add("Proxy-Connection");
		NON_REUSABLE_HEADERS.add("Proxy-Authorization");
	}
	//-----------------------------------------------------------------------
	
	public List<HttpHeaderRecord> headerRecords = null;
	/**
	 * For a request these are method, URI and protocol; for a response they are protocol, code and
	 * message. A null firstToken marks that no start line has been read yet, which is what addLine
	 * tests.
	 */
	public String firstToken = null;
	public String secondToken = null;
	public String thirdToken = null;
	public byte[] content = null;
	/**
	 * Only seal and isSealed touch this flag in this class; reset clears it.
	 */
	public boolean sealed = false;

	//Status code, zero padded on set
	private String code = "000";

	//---------------------------------------------------------------------
	
	public HttpHeader() {}
	
	//---------------------------------------------------------------------
	
	public void reset()
	{
		String header = "init";

		// A fresh list replaces any previous one, so a list obtained earlier from getRecords keeps
		// the old records.
		this.headerRecords = new ArrayList<HttpHeaderRecord>();
		this.firstToken = null;
		this.secondToken = null;
		this.thirdToken = null;
		this.content = null;
		this.sealed = false;
	}
	
	public void addRecord(HttpHeaderRecord httpHeaderObject)
	{
		// Appends at the bottom without checking for an existing record of the same name.
		this.headerRecords.add(httpHeaderObject);
	}
	
	public void addLine(final String line) 
	{
		addLine(line, false);
	}
		
	public void addLine(final String line, final boolean first) 
	{
		String header = "addHeaderRecord";
		HttpHeaderRecord httpHeaderObject = null;
		
		if (logging.getInstance().pproxyReady())
		{
			logging.getInstance().pproxy(LOG_NAME, header, "Adding header record (" + line + ")");
		}
			
		// Null or empty lines are ignored, so the blank line that ends a header block adds
		// nothing.
		if (line != null && !line.equals(""))
		{
			// The first non-empty line always becomes the start line, whatever its content, so
			// callers must feed it before any header line.
			if (this.firstToken == null)
			{
				setFirstHeaderLine(line);
			}	
			else if (line.startsWith(SPACE) || line.startsWith("\t"))
			{
				//Is continuation of last line record, append new line
				if (this.headerRecords.isEmpty())
				{	
					//Subclasses may handle a continuation line without a preceding record
					handleContinuation(line);
				}
				else
				{
					httpHeaderObject = this.headerRecords.get(this.headerRecords.size()-1);
					
					if (httpHeaderObject != null)
					{
						// appendValue joins with CRLF and keeps the leading whitespace, so the
						// folded line is written back out as it arrived.
						httpHeaderObject.appendValue(line);
					}
					
					httpHeaderObject = null;
				}
			}	
			else // Must be a new line 
			{
				int index = line.indexOf(":");
				
				if (index != -1 && index < line.length())
				{
					String name = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					
					httpHeaderObject = new HttpHeaderRecord(name, value); 
							
					//Adds at the top when requested, otherwise at the bottom
					if (first)
					{
						this.headerRecords.add(0, httpHeaderObject);
					}
					else
					{
						this.headerRecords.add(httpHeaderObject);
					}	
					
					httpHeaderObject = null;
				}
			}
		}
	}
	
	public void addHeader(String name, String value) 
	{
		addHeader(name, value, false);
	}
	
	/**
	 * A null name or value adds nothing. Duplicates are allowed, so an existing record of the same
	 * name stays beside the new one.
	 */
	public void addHeader(String name, String value, boolean first) 
	{
		String header = "addHeaderRecord";
		HttpHeaderRecord httpHeaderObject = null;
		if (name != null && value != null)
		{
			//Trim name and value before storing
			httpHeaderObject = new HttpHeaderRecord(name.trim(), value.trim());
			
			if (first)
			{
				this.headerRecords.add(0, httpHeaderObject);
			}
			else
			{
				this.headerRecords.add(httpHeaderObject);
			}  
		}
	}
	
	//Appends to the first matching header, or adds a new one if none matches
	public void appendHeader(String name, String value)
	{
		String header = "appendHeaderRecord";
		
		if (name != null && value != null) 
		{
			boolean added = false;
			
			for (HttpHeaderRecord record : this.headerRecords)
			{
				if (record.name.equalsIgnoreCase(name))
				{	
					// For example, a value of "a" plus "b" becomes "a, b"; the appended value is
					// not trimmed, unlike the addHeader fallback below.
					record.value = record.value + ", " + value;
					added = true;
					break;
				}
			}
		
			if (!added)
			{
				addHeader(name, value);
			}
		}
	}
	
	public void appendVia(String packageName, String version)
	{
		// For example, appendVia("p", "v") adds "p v" to an existing Via value "x", giving "x, p
		// v".
		appendHeader("Via", String.format("%s %s", packageName, version));
	}
	
	public void setVia(String packageName, String version)
	{
		setHeader("Via", String.format("%s %s", packageName, version));
	}
	
	public void removeHeader(String name) 
	{
		String header = "removeHeaderRecords";
		
		if (name != null) 
		{
			//Remove all header records matching name
			Iterator<HttpHeaderRecord> headerIter = this.headerRecords.iterator();
			
			while (headerIter.hasNext())
			{
				HttpHeaderRecord record = headerIter.next();
				
				if (record.name.equalsIgnoreCase(name))
				{	
					headerIter.remove();
				}
			}
		}
	}
	
	public String getHeader(String name)
	{
		String retVal = null;
		
		if (name != null) 
		{
			//Find first header value matching name
			Iterator<HttpHeaderRecord> headerIter = this.headerRecords.iterator();
			
			//Always copy on return to protect this instance from changes
			while (headerIter.hasNext())
			{
				HttpHeaderRecord record = headerIter.next();
				
				if (record.name.equalsIgnoreCase(name))
				{	
					retVal = new String(record.value);
					break;
				}
			}  
		}
		
		//Add dummy user-agent when empty
		if ("User-Agent".equalsIgnoreCase(name) && retVal == null)
		{
			// Every other absent header reports null, which callers such as hasBody and
			// isKeepAlive read as "not present".
			retVal = "None";
		}
		
		return retVal;
	}
	
	/**
	 * Returns every matching value in list order, or an empty list, never null, when the name is
	 * null or absent.
	 */
	public List<String> getHeaderRecords(String name)
	{
		String header = "getHeaderRecords";
		
		List<String> retVals = new ArrayList<String>();
		
		if (name != null) 
		{
			//Append all header values matching name
			Iterator<HttpHeaderRecord> headerIter = this.headerRecords.iterator();
			
			while (headerIter.hasNext())
			{
				HttpHeaderRecord record = headerIter.next();
				
				if (record.name.equalsIgnoreCase(name))
				{	
					//Always copy on return to protect this instance from changes
					retVals.add(new String(record.value));
				}
			}  
		}
		
		return retVals;
	}
	
	public void setHeader(String name, String value)
	{
		String header = "setHeaderRecord";
		
		// Only the first record of that name is replaced and later duplicates stay. The value is
		// stored untrimmed, while the fallback through addHeader trims it.
		if (name == null || value == null) 
		{
			return;
		}

		boolean added = false;
		
		for (HttpHeaderRecord record : this.headerRecords)
		{
			if (record.name.equalsIgnoreCase(name))
			{	
				//Name matches, do not append, replace
				record.value = value;
				added = true;
				break;
			}
		}
	
		if (!added)
		{
			addHeader(name, value);
		}
	}

	
	/*
	 * Request:
	 * 
	 * [request method]
	 * [request uri]		 
	 * [protocol information]
	 * 
	 * Response:
	 * 
	 * [protocol information]
	 * [response code]
	 * [response message]
	 */
	public boolean setFirstHeaderLine(final String firstLine)
	{
		String header = "setFirstHeaderLine";
	
		boolean retVal = false;
		
		// On null, all three tokens become "ERROR" and the method returns false; every other input
		// returns true.
		if (firstLine == null)
		{	
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(LOG_NAME, header, "ERROR: Received empty first header line");
			}
			
			//Set defaults so the first line counts as filled
			setFirstToken("ERROR");
			setSecondToken("ERROR");
			setThirdToken("ERROR");
		}	
		else
		{
			// "GET /a HTTP/1.1" gives "GET", "/a" and "HTTP/1.1". "HTTP/1.1 404 Not Found" gives a
			// third token of "Not Found", because all text after the second space is kept.
			int index = firstLine.indexOf(' ');
			
			if (index < 0)
			{
				// With no space, only firstToken is written; secondToken and thirdToken keep
				// whatever they held before.
				setFirstToken(firstLine);
			}
			else
			{
				setFirstToken(firstLine.substring(0, index));
					
				int index2 = firstLine.indexOf(' ', index + 1);
				
				if (index2 > 0)
				{
					setSecondToken(firstLine.substring(index + 1, index2));
					setThirdToken(firstLine.substring(index2 + 1));
				}
				else
				{
					setSecondToken(firstLine.substring(index + 1));		
					// For example, "HTTP/1.1 200" leaves a null third token, which
					// getFirstHeaderLine then omits.
					setThirdToken(null);
				}	
			}	
			
			retVal = true;
		}	
		
		return retVal;
	}

	public String getFirstHeaderLine()
	{
		String header = "getFirstHeaderLine";
		
		StringBuffer buffer = new StringBuffer();
		
		// StringBuffer.append writes a null String as "null"; only a null third token is skipped.
		buffer.append(this.firstToken);
		buffer.append(SPACE);
		buffer.append(this.secondToken);
		if (this.thirdToken != null)
		{
			buffer.append(SPACE);
			buffer.append(this.thirdToken);
		}
		
		return buffer.toString();
	}
	
	private void setFirstToken(String token)
	{
		this.firstToken = token != null ? token.trim() : token;
	}
	
	private void setSecondToken(String token)
	{
		this.secondToken = token != null ? token.trim() : token;
	}

	private void setThirdToken(String token)
	{
		this.thirdToken = token != null ? token.trim() : token;
	}	

	//No-op in the base class
	public void setSecure(boolean secure) throws MalformedURLException
	{
	}
	
	//---------------------------------------------------------------------
	
	/* ==================================================================
	*   For determining what transactional action to take on message
	*   when parsed, such as keep-alive issues if requested. 
	* 
	* Subclasses may override the protocol.
	* ==================================================================*/	
	public String getProtocol()
	{
		// The base class always reports HTTP/1.1, so isHttp10 is false and isHttp11 true unless a
		// subclass overrides this.
		return  HTTP_VERSION_1_1;
	}
	
	public String getVersionNumber()
	{
		String versionNumber = "1.0"; 
		
		String protocol = getProtocol();
		
		if (protocol != null)
		{
			int pos = protocol.indexOf("/");
			
			// "HTTP/1.1" gives "1.1". A null protocol, or one with no slash or a leading slash,
			// yields the default "1.0".
			if (pos > 0 && pos < protocol.length())
			{
				versionNumber = protocol.substring(pos+1);
			}	
		}	

		return versionNumber;
	}
	
	public boolean isHttp11()
	{
		// getProtocol must not return null here, whereas getVersionNumber checks for null.
		return getProtocol().equals(HTTP_VERSION_1_1);
	}
	
	public boolean isHttp10()
	{
		return getProtocol().equals(HTTP_VERSION_1_0);
	}

	//---------------------------------------------------------------------
	//  Message body parsing settings
	//---------------------------------------------------------------------
	
	public void handleContinuation(final String line)
	{
		
	}
	
	public boolean isBodyless()
	{
		// A subclass returns true for messages that never carry a body; hasBody then answers false
		// without reading any headers.
		return false;
	}

	public boolean isEmptyAllowed()
	{
		return false;
	}
	
	public boolean hasBody()
	{
		String header = "hasBody";
		
		boolean retVal = false;
		
		if (!isBodyless())
		{
			//Examine transfer-encoding for chunked settings 
			//because content length header could be missing
			String contentLength = getHeader("Content-Length");
			String contentType = getHeader("Content-Type");
			String transferEncoding = getHeader("Transfer-Encoding");

			retVal |= contentType != null;
			
			// -1 is passed to IntParser as its default and is also used when the header is absent,
			// so only a length above zero counts.
			retVal |= (contentLength != null ? IntParser.parseInt(-1, contentLength) : -1) > 0;

			retVal |= transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");
			
			//Default if no content headers exist
			retVal |= (!isEmptyAllowed() && contentLength == null && contentType == null && transferEncoding == null);
		}	
		
		if (logging.getInstance().pproxyReady())
		{
			logging.getInstance().pproxy(LOG_NAME, header, "hasBody?(" + retVal + ")");
		}
		return retVal;
	}

	//---------------------------------------------------------------------
	//  Http Message Content items
	//---------------------------------------------------------------------

	public void setContent(byte[] content)
	{
		// Null content maps to length 0 and the branch that clears the body.
		setContent(content, content != null ? content.length : 0);
	}
	
	public void setContent(byte[] content, int length)
	{
		String header = "setContent";
		
		//Null content is allowed and clears the body
		if (content != null)
		{
			// Copies only the first length bytes; a length above content.length makes arraycopy
			// throw IndexOutOfBoundsException. Content-Length is then rewritten to the new size.
			this.content = new byte[length];
			
			System.arraycopy(content, 0, this.content, 0, length);
			
			if (logging.getInstance().psapReady())
			{
				logging.getInstance().psap(LOG_NAME, header, "OLD content length (" + getHeader("Content-Length") + ") NEW content length (" + this.content.length + ")");
			}
			
			setHeader("Content-Length", "" + this.content.length);
		}	
		else
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(LOG_NAME, header, "CAUTION: OLD content length (" + getHeader("Content-Length") + " is being set to NO Content ");
			}
			
			this.content = null;
			// Clearing the body leaves a Content-Length of "0" in place rather than removing the
			// header.
			setHeader("Content-Length", "0");
		}	
	}

	public byte[] getContent()
	{
		return this.content;
	}

	public String getContentString()
	{
		String retVal = "";
		
		if (getContent() != null && this.content.length > 0)
		{
			// The String constructor with a charset name throws UnsupportedEncodingException, a
			// subclass of IOException, when the name is not supported.
			try
			{	
				//http message body must be "decoded" with utf-8
				retVal = new String(this.content, "utf-8");
			}
			catch (IOException ioe)
			{
				if (logging.getInstance().perrReady())
				{
					logging.getInstance().perr(LOG_NAME, "sendMessage", "ERROR: Converting http content (" + ioe + ")");
				}

				//Fall back on default JVM system encoding
				retVal = new String(this.content);
			}
		}
		
		return retVal;
	}
	
	public void appendContent(byte[] content, int length)
	{
		String header = "appendContent";
		
		if (content != null)
		{
			//Create extended content buffer area
			if (this.content != null)
			{	
				// For example, a stored 3-byte body plus length 2 gives a 5-byte array, and
				// setContent then sets Content-Length to "5".
				byte temp[] = new byte[this.content.length + length];
				System.arraycopy(this.content, 0, temp, 0, this.content.length);
				System.arraycopy(content, 0, temp, this.content.length, length);
				setContent(temp, temp.length);
			}	
			else
			{
				setContent(content, length);
			}
		}	
	}
	
	public void removeNonreusableHeaders()
	{
		String header = "removeNonreusableHeaders";
		
		Iterator<HttpHeaderRecord> iterator = this.headerRecords.iterator();
		
		while (iterator.hasNext())
		{
			HttpHeaderRecord record = iterator.next();
			
			if (NON_REUSABLE_HEADERS.contains(record.name))
			{
				iterator.remove();
			}
		}
	}
	
	public void setKeepAliveHeader()
	{
	  // Every Connection record is removed first. Under HTTP/1.1 none is added back, which leaves
	  // persistence to the protocol default.
	  removeHeader("Connection");
		
		if (isHttp10())
		{
			// addLine adds a record only once firstToken is set; on a header with no start line,
			// this text would become the start line instead.
			addLine("Connection: Keep-Alive");
		}	
	}

	public void setKeepAliveIfNeeded(final String httpVersion)
	{
	  // httpVersion must not be null. Unlike setKeepAliveHeader, this does not remove existing
	  // Connection records first, so a second one can be added.
	  if (this.isHttp10() || !httpVersion.equals(HTTP_VERSION_1_1)) 
	  {
	    addLine("Connection: Keep-Alive");
	  }
	}
	
	//---------------------------------------------------------------------
	//  Http Header Connection Handling  
	//---------------------------------------------------------------------

  public void setConnectionClose()
  {
    String header = "setConnectionClose";
    
    // Replaces the first Connection value, or adds one if none exists.
    setHeader("Connection", "close");
  }

  public void setProxyConnectionKeepAlive()
  {
  	// Removing first leaves a single Proxy-Connection record holding Keep-Alive.
  	removeHeader("Proxy-Connection");
    addLine("Proxy-Connection: Keep-Alive");
  }
  
	public void setProxyKeepAliveIfNeeded(final String httpVersion)
	{
	  // httpVersion must not be null; existing Proxy-Connection records stay, as in
	  // setKeepAliveIfNeeded.
	  if (this.isHttp10() || !httpVersion.equals(HTTP_VERSION_1_1)) 
	  {
	    addLine("Proxy-Connection: Keep-Alive");
	  }
	}

  public void setProxyConnectionClose()
  {
    setHeader("Proxy-Connection", "close");
  }

	//---------------------------------------------------------------------
  //  Http Header Connection Handling  
	//---------------------------------------------------------------------
  
  //Subclass notification hooks, no-op here
  public void onParsed()
  {}

	public void onClosed()
	{}

  //Utility to get connection status type
  public boolean isKeepAlive()
  {
    String header = "isKeepAlive";
    
    boolean retVal = false;
    
    String connection = getHeader("Connection");
    String proxyConnection = getHeader("Proxy-Connection");
    
    if (isHttp11()) 
    {
      // Under HTTP/1.1 the connection persists unless either header contains "close" in any case.
      // With no headers the result is true; with "Connection: Close" it is false.
      retVal = (connection == null  || connection.toLowerCase().contains("close") == false)
      				&& (proxyConnection == null || proxyConnection.toLowerCase().contains("close") == false);
    }
    else 
    {
      // Otherwise persistence needs an explicit header: a Connection or Proxy-Connection value
      // without "close", or one containing "proxy-support". With no headers the result is false.
      retVal = (connection != null && connection.toLowerCase().contains("close") == false)
      				|| (proxyConnection != null && proxyConnection.toLowerCase().contains("close") == false) ||
              (connection != null && connection.toLowerCase().contains("proxy-support"))
              || (proxyConnection != null && proxyConnection.toLowerCase().contains("proxy-support"));
    }
    
    return retVal;
  }
  
  public int getKeepAliveTimeout(int defaultValue)
  {
    String header = "getKeepAliveTime";
    
    int retVal = defaultValue;
    
    //Header defs for keep alive e.g. Keep-Alive: 300
    String keepAliveStr = getHeader("Keep-Alive");
    
    if (keepAliveStr != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(keepAliveStr, ",");
      
      // Comma-separated tokens are tried left to right until one parses to something other than
      // defaultValue. For example, "Keep-Alive: 300" gives 300000 when that token parses to 300.
      while (tokenizer.hasMoreTokens() && retVal == defaultValue)
      {
        retVal = IntParser.parseInt(defaultValue, tokenizer.nextToken(), false);
      }
    }	
    
    //timeout should be in seconds, convert to millisecs
    if (retVal != defaultValue)
    {
      // A result still equal to defaultValue is returned unscaled, so the caller's default is used
      // as given.
      retVal *= 1000;
    } 
    
    return retVal;
  }
  //--------------------------------------------------------------------------------

  public void removeFromCookie(String key)
  {
    String header = "removeFromCookie";
    
    String cookieValue = getHeader("Cookie");
    
    if (cookieValue != null)
    {
      if (logging.getInstance().pproxyReady())
      {
        logging.getInstance().pproxy("httpHeader", header, "Previous Cookie Value(" + cookieValue + ")");
      }
      
      // Both "," and ";" separate pairs, and each pair is trimmed before it is matched.
      StringTokenizer cookieTokens = new StringTokenizer(cookieValue, ",;");
     
      StringBuffer buffer = new StringBuffer();
      
      boolean first = true;
      
      //Remove the value asking for
      while (cookieTokens.hasMoreTokens())
      {
        String token = cookieTokens.nextToken().trim();
        
        // The name must match whole, so key "id" leaves "idx=1". For example, "a=1; b=2" with
        // key "a" becomes "b=2". The remaining pairs are rejoined with ";" and no space.
        if (!token.startsWith(key + "="))
        {
          if (first == false)
          {
            buffer.append(";");
          }
          
          buffer.append(token);
          
          first = false;
        }
      }
      
      if (logging.getInstance().pproxyReady())
      {
        logging.getInstance().pproxy("httpHeader", header, "New Cookie Value(" + buffer.toString() + ")");
      }
      
      // If every pair was removed, the Cookie record is dropped rather than left with an empty
      // value.
      if (buffer.length() != 0)
      {
        setHeader("Cookie", buffer.toString());
      }
      else
      {
        removeHeader("Cookie");
      }
    }
  }
  
  //--------------------------------------------------------------------------------
  
  public String getFromCookie(String key)
  {
    String header = "getFromCookie";
    
    String retVal = null;
       
    String cookieValue = getHeader("Cookie");
    
    if (cookieValue != null)
    {
      if (logging.getInstance().pdebugReady())
      {
        logging.getInstance().pdebug("httpHeader", header, "Cookie Value(" + cookieValue + ")");
      }
      
      // Only the first Cookie record is read, because getHeader stops at the first match.
      StringTokenizer cookieTokens = new StringTokenizer(cookieValue, ",;");
 
      //Find the value asked for, last match wins
      while (cookieTokens.hasMoreTokens())
      {
        String token = cookieTokens.nextToken().trim();
        
        // The name must match whole, as in removeFromCookie. Because the loop does not stop, the
        // last matching pair decides the result.
        if (token.startsWith(key + "="))
        {
          retVal = StringUtils.getTokenAt(token, "=", 2);
        }
      }   
      
      if (logging.getInstance().pdebugReady())
      {
        logging.getInstance().pdebug("httpHeader", header, "Cookie Value(" + retVal + ")");
      }      
    }

    return retVal;
  }
  
  //---------------------------------------------------------------------

  public String buildMessage()
  {
    // Uses a fixed placeholder status line rather than getFirstHeaderLine, so the output of
    // toBytes starts with "- - -".
    return buildMessage("- - -");
  }
  
  public String buildMessage(String statusline)
  {
    String header = "build";
    
    StringBuffer buffer = new StringBuffer();
    
    buffer.append(statusline).append(HttpHeaderRecord.LINE_BREAK);
    
    String cookies = null;
  
    //Cookie record is written after all other headers
  	Iterator<HttpHeaderRecord> headerIter = this.headerRecords.iterator();
  	
  	while (headerIter.hasNext())
  	{
  		HttpHeaderRecord record = headerIter.next();
  		
  		if (record.name.equalsIgnoreCase("cookie"))
  		{
  			cookies = record.toHeaderLine();
  		}
  		else
  		{
  			buffer.append(record.toHeaderLine()).append(HttpHeaderRecord.LINE_BREAK);
  		}
  	}  
    
    if (cookies != null)
    {
    	buffer.append(cookies).append(HttpHeaderRecord.LINE_BREAK);
    }	
    
    // The extra CRLF leaves the empty line that ends the header block; for example, one record "A:
    // b" gives "- - -\r\nA: b\r\n\r\n".
    buffer.append(HttpHeaderRecord.LINE_BREAK);
    
    return buffer.toString();
  }
  
  //---------------------------------------------------------------------
  
	//---------------------------------------------------------------------
  //  Full message creation / interpretation
  //---------------------------------------------------------------------
  
  public byte[] toBytes() throws IOException
  {
    // The header text is encoded as UTF-8 and the body follows it as raw bytes. setContent keeps
    // Content-Length equal to the stored body length.
    final byte [] headerBytes = buildMessage().getBytes("utf-8");
  
    byte [] retVal = null;
    
    //Handle content for this instance
    if (this.content == null || this.content.length == 0)
    {
      retVal = headerBytes;
    }
    else
    {
      //Create new header + content buffer
      retVal = new byte[headerBytes.length + this.content.length];
      
      //Copy content starting at pos of first header part
      System.arraycopy(headerBytes, 0, retVal, 0, headerBytes.length);
      System.arraycopy(this.content, 0, retVal, headerBytes.length, content.length);
    }  

    return retVal;
  }
  
  //---------------------------------------------------------------------
  
  public String describe() throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    
    // Intended for logging, this shows the real start line rather than the placeholder that
    // buildMessage writes.
    buffer.append(getFirstHeaderLine());
    buffer.append("\n");
    buffer.append("(").append(this.headerRecords.size()).
        append(") HTTP Header Objects:");
    
    //Append all header records
    for (HttpHeaderRecord headerRecord : this.headerRecords)
    {
      buffer.append("\n");
      buffer.append(headerRecord.toHeaderLine());
    }  
    
    buffer.append("\n");
    buffer.append("Header Content: (");
    buffer.append(getContentString());
    buffer.append(")");
    
    return buffer.toString();
  }
  
  //---------------------------------------------------------------------
  
	public final List<HttpHeaderRecord> getRecords() 
	{
		// Returns the live list, so changes made by callers alter this header.
		return headerRecords;
	}

	public void setCode(String code) 
	{
		this.code = StringUtils.padAligned(code, "0", 6, "__RIGHT");
	}

	public String getCode() 
	{
		// Returns "000" until setCode is called; reset does not restore it.
		return code;
	}

	//Marks this message as sealed
  public final void seal()
  {
   this.sealed = true;
  }		

  public final boolean isSealed()
  {
  	return sealed;
  }
	
	//---------------------------------------------------------------------

	public final long getContentLength()
	{
		// -1 is passed to IntParser as the default value.
		return IntParser.parseLong(-1, getHeader("Content-Length"));
	}	
	
	//---------------------------------------------------------------------

	public final boolean isMultipart()
	{
		String transferEncoding = getHeader("Transfer-Encoding");
		
		// Compared case-sensitively, unlike isChunked, which ignores case.
		return transferEncoding != null && transferEncoding.startsWith("multipart");
	}	

	//---------------------------------------------------------------------
	
	public final boolean isChunked()
	{
		String transferEncoding = getHeader("Transfer-Encoding");
		
		return transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");
	}	
}
