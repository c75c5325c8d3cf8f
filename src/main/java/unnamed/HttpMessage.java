package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import wc.utils.logging.logging;

/*******************************************************************************
Explanation:
    Records the information related to an HTTP header (request/response).
*******************************************************************************/

public class HttpMessage
{
    //============
    // CONSTANTS
    //============
    private static final String LOG_SOURCE         = "sapHttpHeader";

    public static final String SPACE               = " ";
    public static final String HTTP_PREFIX         = "http://";

    // Supported Verbs
    public static final String METHOD_POST         = "POST";
    public static final String METHOD_GET          = "GET";
    public static final String METHOD_HEAD         = "HEAD";
    
    //Characters
    public static final char QUERY_CHAR     = '?';
    
    // Default password used for anonymous users
    public static String DEFAULT_EMAIL        = "email@server.com";

    // Supported HTTP versions
    public static final String HTTP_VERSION_1_1    = "1.1";
    public static final String HTTP_VERSION_1_0    = "1.0";
    public static final String HTTP_VERSION_0_9    = "0.9";


    //=============
    // VARIABLES
    //=============
    // ArrayList of HeaderRecord objects storing the actual header records
    private ArrayList headerRecords          = null;

    // Arraylist to store the raw lines as read from the input stream
    private ArrayList rawLines               = null;

    // ArrayList with non-reusable headers
    private ArrayList nonReusableHeaders     = null;

    // Used to build up HeaderRecord objects
    private HttpHeaderRecord currentRecord       = null;

    // The first line from the header - typically these are the request and contain
    // a method, path, and version. For responses these are the status line.
    private String method                    = null;
    /**
     * For a response this holds the status code, for example "200", which is how isResponse
     * recognises it.
     */
    private String path                      = null;
    /**
     * For a response this holds the reason phrase, because the third token of the status line
     * lands here.
     */
    private String httpVersion               = null;

    // Optionally the content for this message can be stored.
    private byte []content                  = null;

    // The url and the various parts it is split into.
    private String url                       = null;
    private String urlPath                   = null;
    /**
     * Stored without the leading '?'.
     */
    private String query                     = null;
    
    // Protocol, host and port of the destination
    private String protocol                 = null;
    private String host                      = null;
    /**
     * Holds the explicit port, or the scheme default when none was given. It is 80 until a URI or
     * host is parsed.
     */
    private int port                  = 80;

    // A special ArrayList initialized with the URL directories if there is a URL.
    // This allows quick access to check or return specific URL directories quickly.
    private ArrayList urlDirectories         = null;

    // Set when the request uri starts with an initial slash.
    private boolean passThrough              = false;

    // Padded value, see setPadding
    private String padding                  = "000";

    // The username/password is only set if available in the incoming request,
    // otherwise the anonymous defaults are used.
    private String userName                 = null;
    private String password                 = null;


    //================
    // CONSTRUCTORS
    //================   
    public HttpMessage()
    {
        this.reset();
    }   // HttpMessage

    public HttpMessage(HttpMessage a_headerObject)
    {
        String methodName = "constructor";

        // Copies of the record and raw line lists. Each record is duplicated so the copy can
        // change its headers without touching the source.
        this.headerRecords   = new ArrayList();
        for(Object sourceRecord : a_headerObject.headerRecords)
        {
            HttpHeaderRecord record = (HttpHeaderRecord)sourceRecord;
            this.headerRecords.add(new HttpHeaderRecord(record.name, record.value));
        }
        this.rawLines        = new ArrayList(a_headerObject.rawLines);

        // passThrough, padding and the non-reusable list are not copied and keep their field
        // defaults in the copy.
        this.currentRecord   = null;
        this.method          = a_headerObject.getMethod();
        this.path            = a_headerObject.getPath();
        this.httpVersion     = a_headerObject.getHttpVersion();
        // The content array is shared by reference until either object replaces it.
        this.content         = a_headerObject.getContent();
        // getUrl builds and caches the URL on the source if it had none, so copying can change the
        // source.
        this.url             = a_headerObject.getUrl();

        this.query           = a_headerObject.getQuery();
        this.urlPath         = a_headerObject.getUrlPathValue();
        // getHostName may fill the source host from its Host header and reset its port. The port
        // is read after the host so the copy gets the updated value.
        this.host            = a_headerObject.getHostName();
        this.port            = a_headerObject.getPortNumber();
        this.protocol        = a_headerObject.getProtocol();
        this.userName        = a_headerObject.getUserName();
        this.password        = a_headerObject.getPassword();

        // Since this can dynamically change make copy at this point
        this.urlDirectories  = new ArrayList(a_headerObject.getUrlDirectories());

    }   // HttpMessage


    //===========
    // METHODS
    //===========
    // ------
    // init
    // ------
    public void reset()
    {
        String methodName = "init";

        // Reset, new arraylists and all values
        this.headerRecords        = new ArrayList();
        this.rawLines             = new ArrayList();
        this.currentRecord        = null;

        this.method               = null;
        this.path                 = null;
        this.httpVersion          = null;
        this.content              = null;
        this.url                  = null;

        this.query                = null;
        this.urlPath              = null;
        this.host                 = null;
        this.port                 = 80;
        // The protocol is reset to an empty string rather than null, so isFtpRequest and buildUrl
        // can call string methods on it.
        this.protocol             = "";
        this.userName             = "anonymous";
        // DEFAULT_EMAIL is not final, so a change to it applies to every message reset or parsed
        // afterwards.
        this.password             = HttpMessage.DEFAULT_EMAIL;

        // Clear out urlDirectories values
        this.urlDirectories       = new ArrayList();

    }   // reset


    // ---------------
    // addHeaderLine
    // ---------------
    public void addHeaderLine(String a_headerLine)
    {
        String methodName = "addHeaderRecord";

        if(a_headerLine != null)
        {
            // If the line startswith a space or tab, it's a continuation of the
            // previous line
            if(a_headerLine.startsWith(SPACE)
                    || a_headerLine.startsWith("\t"))
            {
                // Without a previous record the line is appended to the version
                if(this.headerRecords.isEmpty())
                {
                    // No record yet means the continuation follows the first line, so it is joined
                    // onto the version text.
                    this.appendToVersion(a_headerLine);
                }
                else
                {
                    // Append to the last record
                    this.currentRecord =
                        (HttpHeaderRecord)this.headerRecords.get((this.headerRecords.size()-1));

                    // The continuation always extends the last record, whatever its keyword.
                    this.currentRecord.appendValue(a_headerLine);
                    this.currentRecord = null;
                }
            }
            else
            {
                // Since this is not a continuation {no leading blanks} and there
                // is a colon, it represents a standard record.
                int position = a_headerLine.indexOf(":");
                // A line with neither leading whitespace nor a colon is dropped without notice.
                if(position != -1)
                {
                    // Only the first colon splits, so "Host: h:8080" gives keyword "Host" and
                    // value "h:8080".
                    String keyword = a_headerLine.substring(0,position).trim();

                    // Find everything to the right of position  + 1 (for the colon)
                    // but trim it to be safe
                    String value   = a_headerLine.substring(position+1).trim();

                    // Build it up by setting our private element and adding to the list
                    this.currentRecord = new HttpHeaderRecord(keyword,value);

                    this.headerRecords.add(this.currentRecord);
                    // currentRecord is only a scratch reference. Each method that uses it sets it
                    // back to null before returning.
                    this.currentRecord = null;
                }
            }

        }   // header line specified

    }   // addHeaderLine


    // -----------------
    // addHeaderRecord
    // -----------------
    public void addHeaderRecord(String a_keyword, String a_value)
    {
        String methodName = "addHeaderRecord";

        if(a_keyword != null && a_value != null)
        {
            // Set the current to this and add it to the arraylist
            this.currentRecord = new HttpHeaderRecord(a_keyword.trim(),a_value.trim());
            // Keyword and value are trimmed, and duplicates are allowed. If either is null the
            // call does nothing.
            this.headerRecords.add(this.currentRecord);
            this.currentRecord = null;
        }   // header line specified

    }   // addHeaderRecord


    // --------------------
    // appendHeaderRecord
    // --------------------
    // Appends the value to the first record with the keyword, separated by a
    // comma. If no record exists, one is added.
    public void appendHeaderRecord(String a_keyword, String a_value)
    {
        String methodName = "appendHeaderRecord";

        if(a_keyword != null && a_value != null)
        {
            // Locate keyword in arraylist
            Iterator localIterator = this.headerRecords.iterator();

            boolean found = false;

            while(localIterator.hasNext() && !found)
            {
                this.currentRecord =(HttpHeaderRecord)(localIterator.next());

                // Only the first record whose name matches, ignoring case, is extended: "gzip"
                // appended to "deflate" gives "deflate, gzip". The appended value is not trimmed.
                if(this.currentRecord.name.equalsIgnoreCase(a_keyword))
                {
                    // Append value with comma separating.
                    this.currentRecord.value += ", " + a_value;
                    found = true;
                }

            }   // Looping over all records

            // Clear since we're done with this local variable
            this.currentRecord = null;

            // If not found add it as if there were just a setter
            if(!found)
            {
                this.addHeaderRecord(a_keyword, a_value);

            }
        }   // header line specified

    }   // appendHeaderRecord


    // --------------------------------
    // removeHeaderRecordsByKeyword
    // --------------------------------
    public void removeHeaderRecordsByKeyword(String a_keyword)
    {
        String methodName = "removeHeaderRecordsByKeyword";

        if(a_keyword != null)
        {
            // Locate keyword in arraylist
            Iterator localIterator = this.headerRecords.iterator();

            while(localIterator.hasNext())
            {
                this.currentRecord =(HttpHeaderRecord)(localIterator.next());

                // Every record whose name matches, ignoring case, is removed, not only the first.
                if(this.currentRecord.name.equalsIgnoreCase(a_keyword))
                {
                    // Use the iterator remove method, not ArrayList
                    localIterator.remove();
                }

            }   // Looping over all records

            // clear this since not required
            this.currentRecord = null;

        }   // a_keyword valid

    }   // removeHeaderRecordsByKeyword


    // --------------------------------
    // removeHeaderRecordsByValue
    // --------------------------------
    public void removeHeaderRecordsByValue(String a_value)
    {
        String methodName = "removeHeaderRecordsByValue";

        if(a_value != null)
        {
            // Locate value in arraylist
            Iterator localIterator = this.headerRecords.iterator();

            while(localIterator.hasNext())
            {
                this.currentRecord =(HttpHeaderRecord)(localIterator.next());

                // The whole value must match, ignoring case. A record whose value only contains
                // a_value is kept.
                if(this.currentRecord.value.equalsIgnoreCase(a_value))
                {
                    // Use the iterator remove method, not ArrayList
                    localIterator.remove();
                }

            }   // Looping over all records

            // clear this since not required
            this.currentRecord = null;

        }   // a_value valid

    }   // removeHeaderRecordsByValue


    // -------------
    // getHeaderRecord
    // -------------
    public String getHeaderRecord(String a_keyword)
    {
        String methodName = "getHeaderRecord";
        String valueReturned = null;

        if(a_keyword != null)
        {
            // Locate keyword in arraylist
            Iterator localIterator = this.headerRecords.iterator();
            boolean found = false;

            while(localIterator.hasNext() && !found)
            {
                this.currentRecord =(HttpHeaderRecord)(localIterator.next());

                // The first matching record wins, and later duplicates are ignored here.
                if(this.currentRecord.name.equalsIgnoreCase(a_keyword))
                {
                    // We've found match, set the return value
                    valueReturned = new String(this.currentRecord.value);
                    found = true;
                }

            }   // Looping over all records
            this.currentRecord = null;
        }

        return valueReturned;

    }   // getHeaderRecord


    // -------------
    // getHeaderRecords
    // -------------
    public List<String> getHeaderRecords(String a_keyword)
    {
        String methodName = "getHeaderRecords";
        
        // Returns an empty list, never null, for a null keyword or no match. Values keep record
        // order.
        List<String> valuesReturned = new ArrayList<String>();

        if(a_keyword != null)
        {
            // Locate keyword in arraylist
            Iterator localIterator = this.headerRecords.iterator();

            while(localIterator.hasNext())
            {
                this.currentRecord = (HttpHeaderRecord) ( localIterator.next() );

                if(this.currentRecord.name.equalsIgnoreCase(a_keyword))
                {
                    // We've found match, add it to the return list
                    valuesReturned.add(new String(this.currentRecord.value));
                }
            }
            this.currentRecord = null;
        }

        return valuesReturned;

    }   // getHeaderRecords


    // -------------------
    // setHeaderRecord
    // -------------------
    public void setHeaderRecord(String a_keyword, String a_value)
    {
        String methodName = "setHeaderRecord";

        if(a_keyword != null && a_value != null)
        {
            // Locate keyword in arraylist
            Iterator localIterator = this.headerRecords.iterator();
            boolean found          = false;

            while(localIterator.hasNext() && !found)
            {
                this.currentRecord = (HttpHeaderRecord)(localIterator.next());

                // Only the first matching record is overwritten, and the value is stored
                // untrimmed. Later duplicates keep their old values.
                if(this.currentRecord.name.equalsIgnoreCase(a_keyword))
                {
                    this.currentRecord.value = a_value;
                    found = true;
                }

            }   // Looping over all records

            // Clear since we're done with this local variable
            this.currentRecord = null;

            // If not found add it as if there were just a setter
            if(!found)
            {
                this.addHeaderRecord(a_keyword, a_value);
            }

        }   // new header value

    }   // setHeaderRecord


    // ---------------------
    // setFirstHeaderLine
    // ---------------------

    /*
    * This tokenizes the first header line and stores each token separately for
    * later use.
    */

    /**
     * @param a_firstLine  - first header line
     * @return             - always false
     */
    public boolean setFirstHeaderLine(String a_firstLine)
    {
        String methodName = "setFirstHeaderLine";
        // Every path returns false, so callers cannot use the result to detect a bad line.
        boolean returnResult = false;

        if(a_firstLine != null)
        {
            // The tokens are delimited by spaces
            int position = a_firstLine.indexOf(' ');

            // The method must be stored before the request URI is parsed, because setRequestUri
            // and setHost call isSecureRequest and getDefaultPort, which read the method.
            if(position < 0)
            {
                // If no spaces just save as command
                this.setMethod(a_firstLine);
            }
            else  // found one command
            {
                // Save the command
                this.setMethod(a_firstLine.substring(0,position));

                // Find the next space
                int pos2 = a_firstLine.indexOf(' ',(position+1));

                // "GET /a?x=1 HTTP/1.1" gives method "GET", URI "/a?x=1" and version "HTTP/1.1".
                if(pos2 >0)   // positive means we found the 2nd space
                {
                    // Request Uri is between two space delimiters
                    this.setRequestUri(a_firstLine.substring(position+1,pos2));
                    // Everything after the second space goes into the version. A status line
                    // "HTTP/1.1 404 Not Found" therefore stores method "HTTP/1.1", path "404" and
                    // version "Not Found".
                    this.setHttpVersion(a_firstLine.substring(pos2+1));
                }
                else
                {
                    // Don't have a 3rd token so the rest of the line is the uri
                    this.setRequestUri(a_firstLine.substring(position+1));
                    // No version token leaves httpVersion null, which isHttp09Request reads as
                    // HTTP/0.9.
                    this.setHttpVersion(null);

                }   // no http version
            }   // at least 2 tokens
        }   // data passed
        else
        {
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perr(this.LOG_SOURCE, methodName,
                    "ERROR: Received empty first header line");
            }
            returnResult = false;
        }

        return returnResult;

    }   // setFirstHeaderLine


    // -----------------------
    // getFirstHeaderLine
    // -----------------------
    public String getFirstHeaderLine()
    {
        String methodName = "getFirstHeaderLine";
        StringBuffer firstLine = new StringBuffer();

        firstLine.append(this.method);
        firstLine.append(SPACE);
        firstLine.append(this.path);
        // StringBuffer.append writes a null method or path as the text "null".
        if(this.httpVersion != null)
        {
            firstLine.append(SPACE);
            firstLine.append(this.httpVersion);
        }

        return firstLine.toString();

    }   // getFirstHeaderLine


    // -----------------------------
    // getFirstHeaderLineForProxy
    // -----------------------------
    // Different version to return the first header line in a proxy-friendly format.
    public String getFirstHeaderLineForProxy()
    {
        String methodName = "getFirstHeaderLineForProxy";
        StringBuffer firstLine = new StringBuffer();

        if(!this.isSecureRequest())
        {
            firstLine.append(this.method);
            firstLine.append(SPACE);
            firstLine.append(this.protocol);
            firstLine.append("://");
            // FTP credentials, including the anonymous defaults, are placed in the line as
            // user:password@.
            if(this.isFtpRequest())
            {
                firstLine.append(this.userName);
                firstLine.append(":");
                firstLine.append(this.password);
                firstLine.append("@");
            }           
            firstLine.append(this.host);
            if(this.port != getDefaultPort())
            {
                firstLine.append(":");
                firstLine.append(this.port);
            }
            firstLine.append(this.path);
            if(this.httpVersion != null)
            {
                firstLine.append(SPACE);
                firstLine.append(this.httpVersion);
            }
        }
        else  // secure request, send like a connect
        {
            // CONNECT lines always carry the port and no path, as in "CONNECT h:443 HTTP/1.1".
            firstLine.append(this.method);
            firstLine.append(SPACE);
            firstLine.append(this.host);
            firstLine.append(":");
            firstLine.append(this.port);
            firstLine.append(SPACE);
            firstLine.append(this.httpVersion);
        }
        return firstLine.toString();

    }   // getFirstHeaderLineForProxy


    // --------------------------------
    // getFirstHeaderLineForBlockedCheck
    // --------------------------------
    public String getFirstHeaderLineForBlockedCheck(String a_hostName)
    {
        String methodName = "getFirstHeaderLineForBlockedCheck";

        StringBuffer firstLine = new StringBuffer();

        if(this.isFtpRequest())
        {
            firstLine.append(this.userName);
            firstLine.append(":");
            firstLine.append(this.password);
            firstLine.append("@");
        }

        //use the hostname that was passed.... 
        firstLine.append(a_hostName);
        if(this.port != getDefaultPort())
        {
            firstLine.append(":");
            firstLine.append(this.port);
        }

        if(!this.isSecureRequest())
        {
            // Secure requests don't have a path
            firstLine.append(this.path);
        }

        return firstLine.toString();

    }   // getFirstHeaderLineForBlockedCheck


    // ------------
    // token1Set
    // ------------
    private void setMethod(String a_method)
    {
        String methodName = "token1Set";

        if(a_method != null)
        {
            a_method = a_method.trim();
        }

        this.method = a_method;

    }   // token1Set


    // -----------
    // token2Set
    // -----------
    // Parses the request uri with the Java URL class; if that fails the
    // older manual parsing is used.
    private void setRequestUri(String a_requestUri)
    {
        String methodName = "token2Set";

        if(a_requestUri != null)
        {
            // Requests passed through start with an initial slash
            this.passThrough = a_requestUri.startsWith("/");
            if(logging.getInstance().psapReady())
            {
                logging.getInstance().psap(this.LOG_SOURCE, methodName,
                    "Request is passthrough based on initial '/'? (" + this.passThrough + ")");
            }
            try
            {
                URL testURL = new URL(a_requestUri.trim());
                this.urlPath = testURL.getPath();
                this.query = testURL.getQuery();
                this.protocol = testURL.getProtocol();
                this.path = testURL.getFile();
                this.host = testURL.getHost();
                this.port= testURL.getPort();
                // Without an explicit port the scheme default is used, for example 80 for http or
                // 21 for ftp.
                if(this.port == -1)
                {
                    this.port = testURL.getDefaultPort();
                }
                // User info "u:pw" splits at the first colon, and "u" alone keeps the default
                // password. Without user info the anonymous defaults are restored, overwriting
                // earlier values.
                String userInfo = testURL.getUserInfo();
                if(userInfo != null)
                {
                    int commaLoc = userInfo.indexOf(":");
                    if(commaLoc < 0)
                    {
                        this.userName = userInfo;
                        this.password = HttpMessage.DEFAULT_EMAIL;
                    }
                    else
                    {
                        this.userName = userInfo.substring(0, commaLoc);
                        this.password = userInfo.substring(commaLoc+1);
                    }
                }
                else
                {
                    this.userName = "anonymous";
                    this.password = HttpMessage.DEFAULT_EMAIL;
                }
                this.setUrlDirectories(this.urlPath);

            }
            catch(MalformedURLException ex)
            {
                // Not a full URL, parse the path manually
                if(logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(this.LOG_SOURCE, methodName,
                        "Unable to parse using Java URL (" + a_requestUri + "), trimmed (" + a_requestUri.trim() + "), go through older method");
                }
                String newPath = a_requestUri.trim();

                this.urlPath = newPath;

                // Split off the query if there is one
                int qMark = newPath.indexOf(QUERY_CHAR);

                // A '?' at index 0 is not treated as a query start, so "?x" stays the whole path.
                if(qMark > 0 )
                {
                    this.query = newPath.substring(qMark+1);
                    this.urlPath = newPath.substring(0,qMark);
                }

                newPath = this.urlPath;


                // CONNECT targets come in the form "h:443", so the whole remainder becomes the
                // destination and the path also stays "h:443". This relies on the method already
                // being set.
                if(this.isSecureRequest())
                {
                    if(logging.getInstance().pminReady())
                    {
                        logging.getInstance().pmin(this.LOG_SOURCE, methodName, "SECURE Request, parse differently");
                    }
                    //hack need to fix later
                    this.setDestination(newPath);
                }
                else if(!newPath.startsWith("/") && newPath.indexOf("//") >= 0)
                {
                    if(logging.getInstance().pminReady())
                    {
                        logging.getInstance().pmin(this.LOG_SOURCE, methodName,
                            "Path WITH hostname info (" + newPath +")");
                    }
                    // The protocol runs up to the first slash plus the second one
                    int pos3 = newPath.indexOf("/");
                    this.setProtocol(newPath.substring(0,pos3+2));

                    // The destination runs up to the next slash
                    int pos4 = newPath.indexOf("/", pos3+2);
                    this.setDestination(newPath.substring(pos3+2,pos4));
                    newPath = newPath.substring(pos4);
                }
                // Double slashes are collapsed only in this manual branch, not in the URL branch.
                newPath = StringUtils.collapseDoubleSlashes(newPath);

                this.path = newPath;
                // Directories are taken before the query is re-attached. "/a/b?x=1" yields
                // directories from "/a/b", while the path ends as "/a/b?x=1".
                this.setUrlDirectories(this.path);

                // Add the query back onto the path
                if(this.query != null)
                {
                    this.path += '?' + this.query;
                }
            }
        }   // null value of second token
        else
        {
            // A null URI leaves the path null, which isEmptyRequest reports.
            this.path = a_requestUri;
        }

    }   // token2Set


    // ------------
    // token3Set
    // ------------
    private void setHttpVersion(String a_httpVersion)
    {
        String methodName = "token3Set";

        if(a_httpVersion != null)
        {
            a_httpVersion = a_httpVersion.trim();
        }

        this.httpVersion = a_httpVersion;

    }   // token3Set


    // --------------------
    // getMethod
    // --------------------
    public String getMethod()
    {
        return this.method;
    }   // getMethod


    // --------------------
    // setUrl
    // --------------------
    // Because of how some URL are defined sometimes we need to set the 
    //  URL directly
    public void setUrl(String a_url)
    {
            this.url = a_url;
    }   // setUrl

    // --------------------
    // getUrl
    // --------------------
    public String getUrl()
    {
            // The URL is built once and cached. reset clears it and setUrl overrides it.
            if(this.url == null)
            {
                    this.buildUrl();
            }
            return url;
    }   // getUrl


    // --------------------
    // setQuery
    // --------------------
    public void setQuery(String a_query)
    {
            this.query = a_query;
    }   // setQuery

    // --------------------
    // getQuery
    // --------------------
    public String getQuery()
    {
        return query;
    }   // getQuery


    // --------------------
    // getPath
    // --------------------
    public String getPath()
    {
        return this.path;

    }   // getPath


    // --------------------
    // getVersion
    // --------------------
    public String getVersionField()
    {
        return this.httpVersion;

    }   // getVersionField


    // --------------------
    // getVersionFromRequest
    // --------------------
    public String getVersionFromRequest()
    {
        String methodName = HTTP_VERSION_1_1;

        if(this.httpVersion != null)
        {
            // A version without a slash, or with the slash first, falls back to "1.1", while
            // "HTTP/1.0" yields "1.0".
            int pos = this.httpVersion.indexOf("/");
            if(pos > 0 && pos < this.httpVersion.length())
            {
                // Assume that after the slash is where the version is.
                methodName = this.httpVersion.substring(pos+1);
            }
        }

        return methodName;

    }   // getVersionFromRequest


    // --------------------
    // getVerb
    // --------------------
    public String getVerb()
    {
        return this.method;

    }   // getVerb


    // --------------------
    // getMethodVersion
    // --------------------
    public String getMethodVersion()
    {
        String methodName = null;

        if(this.method != null)
        {
            int pos = this.method.indexOf("/");
            // For a status line the method holds the version, so "HTTP/1.0" gives "1.0".
            if(pos > 0)
            {
                // Assume that after the slash is where the version is.
                methodName = this.method.substring(pos+1);
            }
            else  // couldn't find the slash
            {
                methodName = "1.1";
            }
        }
        else // null method set
        {
            // First line has no values, use HTTP 1.1
            methodName = "1.1";
        }

        return methodName;

    }   // getMethodVersion


    // --------------------
    // isHttpVersionOneDotOne
    // --------------------
    public boolean isHttpVersionOneDotOne()
    {
        String methodName = "isHttpVersionOneDotOne";

        boolean returnResult = false;
        String version = this.getHttpVersionNumber();
        if(version.equals("1.1"))
        {
            returnResult = true;
        }

        return returnResult;

    }   // isHttpVersionOneDotOne


    // --------------------
    // isHttpVersionOneDotZero
    // --------------------
    public boolean isHttpVersionOneDotZero()
    {
        String methodName = "isHttpVersionOneDotZero";

        boolean returnResult = false;
        String version = this.getHttpVersionNumber();
        if(version.equals(HTTP_VERSION_1_0))
        {
            returnResult = true;
        }

        return returnResult;

    }   // isHttpVersionOneDotZero


    // --------------------
    // getHttpVersionNumber
    // --------------------
    public String getHttpVersionNumber()
    {
        String methodName = " getHttpVersionNumber";
        String returnValue = HTTP_VERSION_1_1;

        // Requests carry the version in the third token ("HTTP/1.0" gives "1.0"). Responses carry
        // it in the first token, which setFirstHeaderLine stored as the method.
        if(this.isRequest())
        {
            // Use the data inside the Request data structure
            returnValue = this.getVersionFromRequest();

        } else if( this.isResponse() )
        {
            // use the data from the first line (different semantics) on
            returnValue = this.getMethodVersion();
        }

        return returnValue;

    }   // getHttpVersionNumber


    // --------------------
    // getFilePath
    // --------------------
    public String getFilePath()
    {
        return this.path;

    }   // getFilePath


    // --------------------
    // getHttpVersion
    // --------------------
    public String getHttpVersion()
    {
        return this.httpVersion;

    }   // getHttpVersion


    // --------------------
    // appendToVersion
    // --------------------
    public void appendToVersion(String a_additionalString)
    {
        // A continuation line without a previous header record is
        // appended to the version.
        this.setHttpVersion(this.httpVersion + a_additionalString);

    }   // appendToVersion


    // --------------------
    // setProtocol
    // --------------------
    // Values without a colon are not treated as a protocol and leave it empty.
    public void setProtocol(String a_protocol)
    {
        if(a_protocol != null)
        {
            int position = a_protocol.indexOf(':');
            if(position < 0)
            {
                this.protocol = "";
            }
            else
            {
                // Seems okay
                this.protocol = a_protocol;
            }
        }
        else  // protocol set to null
        {
            this.protocol = "";
        }

    }   // protocolSet


    // --------------------
    // getProtocol
    // --------------------
    // Just return the protocol string
    public String getProtocol()
    {
        return this.protocol;

    }   // getProtocol


    // --------------------
    // isFtpRequest
    // --------------------
    public boolean isFtpRequest()
    {
        String methodName = "isFtpRequest";
        boolean returnValue = false;

        // Look at the protocol as stored
        if(this.getProtocol().toLowerCase().startsWith("ftp"))
        {
            returnValue = true;
        }

        return returnValue;

    }   // isFtpRequest


    // --------------------
    // isHttpRequest
    // --------------------
    public boolean isHttpRequest()
    {
        String methodName = "isHttpRequest";
        boolean returnValue = false;

        // Anything that is not ftp is treated as http
        if(!this.isFtpRequest())
        {
            returnValue  = true;
        }

        return returnValue;

    }   // isHttpRequest


    // --------------------
    // isEmptyRequest
    // --------------------
    // Checks only for a missing path, without a number conversion like isResponse
    public boolean isEmptyRequest()
    {
        String methodName = "isEmptyRequest";
        boolean returnResult = false;

        // Only a null path counts as empty; an empty string does not.
        if(this.path == null)
        {
            returnResult = true;
        }
		        
        return returnResult;

    }   // isEmptyRequest


    // --------------------
    // isResponse
    // --------------------
    public boolean isResponse()
    {
        String methodName = "isResponse";
        boolean returnValue = false;

        // A message counts as a response only when its path parses as a number, as with "200" from
        // "HTTP/1.1 200 OK". isRequest treats everything else as a request.
        int value = IntParser.parseWithDefault(-1, this.path, false);

        // -1 is the bad return from this so a number is ok
        if(value != -1)
        {
            returnValue = true;
        }

        return returnValue;

    }   // isResponse


    // --------------------
    // isRequest
    // --------------------
    public boolean isRequest()
    {
        return !this.isResponse();

    }   // isRequest


    // --------------------
    // isSecureRequest
    // --------------------
    public boolean isSecureRequest()
    {
        String methodName = "isSecureRequest";
        boolean returnResult = false;

        if(this.method != null)
        {
            // Only CONNECT, in any case, marks a secure request; port and scheme play no part.
            if(this.method .equalsIgnoreCase("connect"))
            {
                returnResult = true;
            }
        }

        return returnResult;

    }   // isSecureRequest


    // --------------------
    // isHeadRequest
    // --------------------
    public boolean isHeadRequest()
    {
        String methodName = "isHeadRequest";
        boolean returnResult = false;

        if(this.method != null)
        {
            if(this.method .equalsIgnoreCase("head"))
            {
                returnResult = true;
            }
        }

        return returnResult;

    }   // isHeadRequest


    // --------------------
    // isHttp09Request
    // --------------------
    public boolean isHttp09Request()
    {
        String methodName = "isHttp09Request";
        boolean returnResult = false;

        if(this.isRequest())
        {
            if(this.httpVersion == null)
            {
                // A request without a version is http/0.9
                returnResult = true;
            }
        }

        return returnResult;

    }   // isHttp09Request


    // --------------------
    // ignoreBody
    // --------------------
    // From RFC2616: All 1xx (informational), 204 (no content), and 304
       // (not modified) responses MUST NOT include a message-body.
    public boolean ignoreBody()
    {
        String methodName = "ignoreBody";
        // For responses the status code is the path, so "204", "304" or any code starting with "1"
        // means no body.
        boolean returnResult = false;

        // Easiest to test first if it's a response or not
        if(this.isResponse())
        {
            // Look at the file-path and make decision as outlined above.
            String responseCode = this.getFilePath();

            // Do some basic testing before we get into it
            if(responseCode != null)
            {
                // Check based on the response code
                returnResult = responseCode.startsWith("1")
                    | responseCode.equals("204") | responseCode.equals("304");
            }
        }
        else // it's a request
        {
            // A request with no method counts as bodiless.
            String request = this.getMethod();
            if(request == null
                || request.equalsIgnoreCase("post") && request.equalsIgnoreCase("search")
                    && request.equalsIgnoreCase("proppatch") && request.equalsIgnoreCase("propfind"))
            {
                returnResult = true;
            }
        }

        return returnResult;

    }   // ignoreBody


    // --------------------
    // setDestination
    // --------------------
    // Processes the [username[:password]@]host[:port] information. Without user
    // information the anonymous defaults are used.

    public void setDestination(String a_destinationInformation)
    {
        String methodName = "setDestinationInfo";

        // Always assume public so if we see something more specific then we'll change
        // it but this way there is only one place
        this.userName = "anonymous";
        // Credentials are reset to the anonymous defaults first, even when the argument is null,
        // so earlier values are always replaced.
        this.password = HttpMessage.DEFAULT_EMAIL;

        if(a_destinationInformation != null)
        {
            int position = a_destinationInformation.indexOf('@');

            String  userInformation;
            // An '@' at index 0 is not a separator. "u:pw@h:8021" gives user "u", password "pw",
            // host "h" and port 8021.
            if(position > 0)
            {
                // Split the user information from the host information
                userInformation = a_destinationInformation.substring(0,position);
                a_destinationInformation =  a_destinationInformation.substring(position+1);

                int pos2 = userInformation.indexOf(':');
                // User info without a colon, or starting with one, becomes the user name and keeps
                // the default password.
                if(pos2 > 0)
                {
                    // split it up
                    this.userName = userInformation.substring(0,pos2);
                    this.password = userInformation.substring(pos2+1);
                }
                else
                {
                    // it just the user
                    this.userName = userInformation;
                }
            }
            // The rest is the host information
            this.setHost(a_destinationInformation);
        }   //destination specified

    }   // setDestinationInfo


    // --------------------
    // getPassword
    // --------------------
    public String getPassword()
    {
        return this.password;

    }   // getPassword


    // --------------------
    // getUserName
    // --------------------
    public String getUserName()
    {
        return this.userName;

    }   // getUserName


    // --------------------
    // setContent
    // --------------------
    // Sets the content and also updates the Content-Length header.
    public void setContentBytes(byte[] a_content, int a_contentLength)
    {
        String methodName = "setContent";

        if(a_content != null)
        {
            // Only the first a_contentLength bytes are copied, and a length beyond the array makes
            // System.arraycopy throw. Content-Length is then rewritten from the copy, in the first
            // such record only.
            this.content = new byte[a_contentLength];
            System.arraycopy(a_content,0,this.content,0,a_contentLength);
            if(logging.getInstance().psapReady())
            {
                logging.getInstance().psap(this.LOG_SOURCE, methodName,
                    "OLD content length (" + this.getHeaderRecord("Content-Length") + ") NEW content length (" + this.content.length+ ")");
            }
            this.setHeaderRecord("Content-Length",(""+this.content.length));            
        }
        else
        {
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perr(this.LOG_SOURCE, methodName,
                    "CAUTION: OLD content length (" + this.getHeaderRecord("Content-Length") + " is being set to NO Content ");
            }
            this.content = null;
            // Null content sets Content-Length to "0" rather than removing the header.
            this.setHeaderRecord("Content-Length","0");
        }

    }   // setContent


    // --------------------
    // getContent
    // --------------------
    public byte []getContent()
    {
        return this.content;

    }   // getContent

    public void allocateContent(int a_contentLength)
    {
        // The new buffer is zero-filled and replaces any previous content.
        this.content = new byte[a_contentLength];
        this.setHeaderRecord("Content-Length","" + this.content.length);
    }
    
    // --------------------
    // getContentText
    // --------------------
    public String getContentText()
    {
        String methodName = "contentGet";
        String valueReturned = null;

        if(this.getContent() == null || this.getContent().length == 0)
        {
            valueReturned = "";
        }
        else
        {
            // Bytes are decoded with the platform default charset, the same one setContentText
            // encodes with.
            valueReturned = new String(this.getContent());
        }

        return valueReturned;

    }   // getContentText
    
    // --------------------
    // setContentText
    // --------------------
    // Adds the text to the content and updates Content-Length
    public void setContentText(String a_contentData)
    {
        // This appends to any existing content rather than replacing it. A null argument throws
        // NullPointerException, and encoding uses the platform default charset.
        this.setContent(a_contentData.getBytes());

    }   // setContentText
    
    // --------------------
    // setContent
    // --------------------
    // Appends the byte[] content and updates Content-Length
    public void setContent(byte []a_content)
    {
        // a_content must not be null, because its length is read before appendContent checks for
        // null.
        this.appendContent(a_content, a_content.length);

    }   // setContent
    
    // --------------------
    // appendContent
    // --------------------
    // Appends to the content and updates the content length
    public void appendContent(byte []a_content, int a_contentLength)
    {
        String methodName = "appendContent";

        if(a_content != null)
        {
            // Must handle by appending or resetting
            if(this.content != null)
            {
                // 3 existing bytes plus 2 new ones give a 5-byte buffer and Content-Length "5".
                byte []newBuffer = new byte[this.content.length+a_contentLength];
                System.arraycopy(this.content,0,newBuffer,0,this.content.length);
                System.arraycopy(a_content,0,newBuffer,this.content.length,a_contentLength);
                this.setContentBytes(newBuffer, newBuffer.length);
            }
            else  // no current content
            {
                this.setContentBytes(a_content,a_contentLength);
            }

        }   // new header portion

    }   // appendContent
    

    // --------------------
    // setNonReusableHeaders
    // --------------------
    // Builds the list of non-reusable headers from the Keep-Alive value
    // plus the connection related headers.
    public void setNonReusableHeaders()
    {
        String methodName = "setNonReusableHeaders";

        this.nonReusableHeaders =
            StringUtils.tokenizeToList(this.getHeaderRecord("Keep-Alive"),",");

        // Names listed in the Keep-Alive value come first, followed by the fixed hop-by-hop names.
        this.nonReusableHeaders.add("Connection");
        this.nonReusableHeaders.add("Keep-Alive");
        this.nonReusableHeaders.add("Proxy-Connection");
        this.nonReusableHeaders.add("Proxy-Authorization");

    }   // setNonReusableHeaders


    // --------------------
    // removeNonreusableHeaders
    // --------------------
    // Removes all header records named in the non-reusable header list.
     public void removeNonreusableHeaders()
    {
        String methodName = "removeNonreusableHeaders";

        // If the header list doesn't exist, just return
        if(this.headerRecords != null)
        {

            // Build up the list of non reusable headers
            this.setNonReusableHeaders();

            // Matching uses ArrayList.contains and is therefore case-sensitive. A "Connection"
            // record is removed but a "connection" record is kept.
            Iterator iterator = this.headerRecords.iterator();
            while(iterator.hasNext())
            {
                // Grab this next header
                this.currentRecord =(HttpHeaderRecord)iterator.next();

                // See if the header is in the array list
                if(this.nonReusableHeaders.contains(this.currentRecord.name))
                {
                    // The header is non-reusable, remove it
                    iterator.remove();
                }

            } // outer while, more headers

            this.currentRecord = null;

        }   // have header record object

    }   // removeNonreusableHeaders


    // --------------------
    // setConnectionKeepalive
    // --------------------
    // If http/1.0, add Connection: Keep-Alive
    public void setConnectionKeepalive()
    {
        String methodName = "setConnectionKeepalive";

        if(this.isHttpVersionOneDotZero())
        {
            // addHeaderLine adds a further record, so an existing Connection header is not
            // replaced.
            this.addHeaderLine("Connection: Keep-Alive");
        }

    }   // setConnectionKeepalive


    // --------------------
    // setKeepAliveIfNeeded
    // --------------------
    public void setKeepAliveIfNeeded(String a_allowReusedConnectionsFlag)
    {
        String methodName = "setConnectionKeepalive";


        //If it's 1.0 or we're forcing it set it.
        if(this.isHttpVersionOneDotZero() || !a_allowReusedConnectionsFlag.equals("1.1"))
        {
            this.addHeaderLine("Connection: Keep-Alive");
        }

    }   // setKeepAliveIfNeeded


    // --------------------
    // setConnectionClose
    // --------------------
    // Add Connection: Close
    public void setConnectionClose()
    {
        String methodName = "setConnectionClose";

        this.addHeaderLine("Connection: Close");

    }   // setConnectionClose


    // --------------------
    // setProxyConnectionKeepalive
    // --------------------
    // If http/1.0, add Proxy-Connection: Keep-Alive
    public void setProxyConnectionKeepalive()
    {
        String methodName = "setConnectionKeepalive";

        if(this.isHttpVersionOneDotZero())
        {
            this.addHeaderLine("Proxy-Connection: Keep-Alive");
        }

    }   // setConnectionKeepalive


    // --------------------
    // setProxyKeepAliveIfNeeded
    // --------------------
    public void setProxyKeepAliveIfNeeded(String a_allowReusedConnectionsFlag)
    {
        String methodName = "setProxyConnectionKeepalive";

        if(this.isHttpVersionOneDotZero() || !a_allowReusedConnectionsFlag.equals("1.1"))
        {
            this.addHeaderLine("Proxy-Connection: Keep-Alive");
        }

    }   // setProxyKeepAliveIfNeeded


    // --------------------
    // setProxyConnectionClose
    // --------------------
    // Add Proxy-Connection: Close
    public void setProxyConnectionClose()
    {
        this.addHeaderLine("Proxy-Connection: Close");

    }   // setProxyConnectionClose


    // --------------------
    // setHttpVersion11
    // --------------------
    // Set the version to HTTP/1.1
    public void setHttpVersion11()
    {
        // The full "HTTP/1.1" token is stored, matching what a parsed request line holds.
        this.httpVersion = "HTTP/1.1";

    }   // setHttpVersion11


    // --------------------
    // setHttpVersion10
    // --------------------
    // Set the version to HTTP/1.0
    public void setHttpVersion10()
    {
        this.httpVersion = "HTTP/1.0";

    }   // setHttpVersion10


    // -------------------------
    // setUrlDirectories
    // -------------------------
    private void setUrlDirectories(String a_url)
    {
        String methodName = "urlDirectoriesSet";
        // Directories are taken from the URL-decoded path and replace the previous list.
        this.urlDirectories =
            StringUtils.tokenizeToList(StringUtils.decodeUtf8Url(a_url),"/");

    }   // setUrlDirectories


    // -------------------
    // getUrlDirectories
    // -------------------
    public ArrayList getUrlDirectories()
    {
        String methodName = "urlDirectoriesGet";
        // The live list is returned, not a copy.
        return this.urlDirectories;

    }   // getUrlDirectories


    // -------------------
    // getUrlDirectory -- returns valid value or ""
    // -------------------
    public String getUrlDirectory(int a_position)
    {
        String methodName = "urlDirectoryGet";
        String valueReturned = null;

        // Positions are 1-based, so 1 returns the first entry. 0, negative values and values past
        // the end return "".
        if( (a_position <= this.urlDirectories.size()) && (a_position >= 1) )
        {
            valueReturned = (String)this.urlDirectories.get(a_position-1);
        }
        else
        {
            // Position out of range
            valueReturned = "";
        }

        return valueReturned;

    }   // getUrlDirectory


    // ---------------
    // setMethodGet
    // ---------------
    public void setMethodGet()
    {
        this.method = METHOD_GET;

    }   // setMethodGet


    // ----------------
    // isMethodGet
    // ----------------
    public boolean isMethodGet()
    {
        String methodName = "isMethodGet";
        boolean returnResult = false;

        // Compared case-sensitively, unlike isHeadRequest and isSecureRequest.
        if( (this.method != null) && (this.method.equals(HttpMessage.METHOD_GET)) )
        {
            returnResult = true;
        }

        return returnResult;

    }   // isMethodGet


    // ----------------
    // isMethodPost
    // ----------------
    public boolean isMethodPost()
    {
        String methodName = "isMethodPost";
        boolean returnResult = false;

        if( (this.method != null) && (this.method.equals(HttpMessage.METHOD_POST)) )
        {
            returnResult = true;
        }

        return returnResult;

    }   // isMethodPost


    // ----------------
    // isMethodHead
    // ----------------
    public boolean isMethodHead()
    {
        String methodName = "isMethodHead";
        boolean returnResult = false;

        if( (this.method != null) && (this.method.equals(HttpMessage.METHOD_HEAD)) )
        {
            returnResult = true;
        }

        return returnResult;

    }   // isMethodHead

    // ----------------
    // getDefaultPort
    // ----------------
    public int getDefaultPort()
    {
        String methodName = "getDefaultPort";
        int defPort = 80;

        // CONNECT is checked before FTP, so a secure request defaults to 443 whatever the
        // protocol.
        if(this.isSecureRequest())
        {
            defPort = 443;
        }
        else if (this.isFtpRequest())
        {
            defPort = 21;
        }
        return defPort;

    }   // getDefaultPort
    
    // ----------------
    // isDefaultPort
    // ----------------
    public boolean isDefaultPort()
    {
        String methodName = "isDefaultPort";
        boolean isDefaultPort = false;
        // Gives the same answer as comparing port with getDefaultPort.
        if(this.isSecureRequest())
        {
            isDefaultPort = this.port == 443;
        }
        else if (this.isFtpRequest())
        {
            isDefaultPort = this.port == 21;
        }
        else
        {
            isDefaultPort = this.port == 80;
        }
        return isDefaultPort;

    }   // isDefaultPort


    // -----------------
    // isKeepAlive
    // -----------------
    // Decided from the Connection: and Proxy-Connection: headers and the http version.
    public boolean isKeepAlive()
    {
        String methodName = "isKeepAlive";
        boolean returnResult = false;

        // Header values are compared whole, so a list such as "close, TE" matches neither "close"
        // nor "keep-alive".
        String connection      = this.getHeaderRecord("Connection");
        String proxyConnection = this.getHeaderRecord("Proxy-Connection");

        // The version comes from getHttpVersionNumber, so a request with no version counts as 1.1
        // here.
        if(this.isHttpVersionOneDotOne())
        {
            // Close ensures the connection will be closed, otherwise it will
            // default to keep-alive in http 1.1.
            if( (connection != null) && (connection.equalsIgnoreCase("close") ) ||
                    (proxyConnection != null) && (proxyConnection.equalsIgnoreCase("close")) )
            {
                returnResult = false;
            }
            else  // there is no connection header with close
            {
                returnResult = true;
            }
        }
        else  // not http 1.1
        {
            // In 1.0 keep-alive must be stated explicitly
            if( (connection != null) && (connection.equalsIgnoreCase("keep-alive") )                ||
                (proxyConnection != null) && (proxyConnection.equalsIgnoreCase("keep-alive")) )
            {
                returnResult = true;
            }
            else if( (connection != null) && (connection.equalsIgnoreCase("proxy-support") )                ||
                (proxyConnection != null) && (proxyConnection.equalsIgnoreCase("proxy-support")) )
            {
                returnResult = true;
            }
            else  // no keep-alive stated
            {
                returnResult = false;
            }
        }
        return returnResult;

    }   // isKeepAlive


    // -------------------
    // getKeepAliveTime
    // -------------------
    /**
     * @param a_defaultTimeout  Returned if the header does not specify a
     *                          Keep-Alive time-out value.
     * @return                 The keep alive value in milliseconds, can default if
     *                          the header did not specify Keep-Alive time-out value.
     */
    public int getKeepAliveTime(int a_defaultTimeout)
    {
        String methodName = "getKeepAliveTime";

        // The loop stops at the first token whose parsed value differs from the default, and only
        // such a value is scaled. A header of "15" gives 15000, while the default comes back as
        // passed.
        int returnValue = a_defaultTimeout;

        if(this.headerRecords != null)
        {
            String value = this.getHeaderRecord("Keep-Alive");

            if(value != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(value,",");

                while(tokenizer.hasMoreTokens() && returnValue == a_defaultTimeout)
                {
                    // Locate the timeout value (if it exists) and convert from a string to seconds
                    String valueAsString    = tokenizer.nextToken();
                    returnValue             = IntParser.parseWithDefault( a_defaultTimeout , valueAsString, false );
                }   // tokens
            }   // timeout value present, convert into seconds

        }   // Have header records

        if( returnValue != a_defaultTimeout )
        {
            // Convert to milliseconds
            returnValue = returnValue * 1000;
        }

        return returnValue;

    }   // getKeepAliveTime


    // ---------------
    // buildUrl
    // ---------------
    // Reconstructs the URL from the exploded parts and stores it.
    public void buildUrl()
    {
        String methodName = "buildUrl";

        StringBuffer fullUrl = new StringBuffer();
        fullUrl.append(this.getProtocol());
        if(fullUrl.length() > 0)
        {
            fullUrl.append("://");
        }
        else if(!this.isSecureRequest())
        {
            fullUrl.append(HttpMessage.HTTP_PREFIX);
        }
        else
        {
            fullUrl.append("https://");
        }
        if(fullUrl.length() > 0 ||  this.isSecureRequest())
        {
            // With no host, the Host header supplies it. setHost then also resets the port from
            // that header, either its explicit port or the default.
            if(this.host == null)
            {
                this.setHost(this.getHeaderRecord("Host"));
            }
            fullUrl.append(this.host);
            if((this.port != this.getDefaultPort()) || (this.isSecureRequest()))
            {
                fullUrl.append(":");
                fullUrl.append(this.port);
            }
        }
        // the path is only appended for non secure requests
        if(!this.isSecureRequest())
        {
            fullUrl.append(this.path);
        }
        // The result is cached through setUrl. Later changes to host, port or path do not update
        // it until url is null again.
        this.setUrl(fullUrl.toString());

    }   // buildUrl

    // ----------------
    // removeFromCookie
    // ----------------
    // This will remove the cookie parts starting with the specified value from
    // the Cookie header. If nothing is left the header is removed.
    public void removeFromCookie(String a_cookiePortionToRemove)
    {

        String methodName = "removeFromCookie";

        // First check for the cookie
        String tempValue = this.getHeaderRecord("Cookie");


        if(tempValue != null)
        {
            if(logging.getInstance().pdebugReady())
            {
                logging.getInstance().pdebug(this.LOG_SOURCE, methodName, "Previous Cookie Value length("+tempValue.length()+")");
            }
            // Both ',' and ';' separate parts, and the kept parts are rejoined with ';' and no
            // space. Removing "b" from "a=1; b=2; c=3" gives "a=1;c=3".
            StringTokenizer tokenizer  =  new StringTokenizer(tempValue,",;");

            StringBuffer updatedCookieValue  = new StringBuffer();

            // Exclude this first one
            boolean isFirstSet = true;
            while(tokenizer.hasMoreTokens())
            {
                tempValue = tokenizer.nextToken().trim();
                if(logging.getInstance().pdebugReady())
                {
                    logging.getInstance().pdebug(this.LOG_SOURCE, methodName,
                        "CHECKING cookie part against ("+a_cookiePortionToRemove+")");
                }
                // Tokens are trimmed and compared with a startsWith of the name and its '='
                if(!tempValue.startsWith(a_cookiePortionToRemove + "="))
                {
                    // The name must match whole, so "b" leaves "bx=5".
                    if(!isFirstSet)
                    {
                        updatedCookieValue.append(";");
                    }
                    updatedCookieValue.append(tempValue);
                    // First time none, then after indicates to always append
                    isFirstSet = false;
                }
            }
            if(logging.getInstance().pdebugReady())
            {
                logging.getInstance().pdebug(this.LOG_SOURCE, methodName,
                    "New Cookie Value length("+updatedCookieValue.length()+")");
            }
            // Only set if there is a value to set
            if(updatedCookieValue.length() != 0)
            {
                // Only the first Cookie record is read and rewritten. The removal below deletes
                // every Cookie record.
                this.setHeaderRecord("Cookie", updatedCookieValue.toString());
            }
            else
            {
                // There nothing left in the value, remove it
                this.removeHeaderRecordsByKeyword("Cookie");
            }
        }   // had a cookie header

    }   // removeFromCookie


    // --------------
    // getFromCookie
    // --------------
    // This will get the value after the equal sign of the last cookie part
    // named with the specified value.
    public String getFromCookie(String a_cookiePortionToGet)
    {

        String methodName = "getFromCookie";

        String returnResult = null;

        // First check for the cookie
        String tempValue = this.getHeaderRecord("Cookie");


        if(tempValue != null)
        {
            if(logging.getInstance().pdebugReady())
            {
                logging.getInstance().pdebug(this.LOG_SOURCE, methodName, "Cookie Value length("+tempValue.length()+")");
            }
            StringTokenizer tokenizer  =  new StringTokenizer(tempValue,",;");

            while(tokenizer.hasMoreTokens())
            {
                // Every matching part overwrites the result, so the last one wins. Looking up
                // "sid" in "sid=1; sidx=2" returns the part taken from "sid=1".
                tempValue = tokenizer.nextToken().trim();
                // Tokens are trimmed and compared with a startsWith of the name and its '='
                if(tempValue.startsWith(a_cookiePortionToGet + "="))
                {
                    // get the token that follows the equal sign
                    returnResult = StringUtils.getTokenAt(tempValue,"=",2);
                }
            }
            if(logging.getInstance().pdebugReady())
            {
                logging.getInstance().pdebug(this.LOG_SOURCE, methodName,
                    "Cookie Value found(" + (returnResult != null) + ")");
            }
        }   // had a cookie header

        return returnResult;

    }   // getFromCookie


    // ---------------------
    // storeLine
    // ---------------------
    public void storeLine(String a_rawLine)
    {
        String methodName = "storeLine";

        // Lines are kept as given for buildOriginalHttpHeader, and reset discards them.
        this.rawLines.add(a_rawLine);

    }   // storeLine
    
    // ---------------------
    // buildOriginalHttpHeader
    // ---------------------
    /**
     * Rebuilds the original http header from the stored raw lines.
     */
    public String buildOriginalHttpHeader()
    {
        String methodName = "buildOriginalHttpHeader";

        StringBuffer requestHeader = new StringBuffer();
        if(this.rawLines != null)
        {
            // The cast relies on storeLine adding only strings.
            for(String currentHttpHeaderLine : (ArrayList<String>) this.rawLines)
            {
                requestHeader.append(currentHttpHeaderLine);
                requestHeader.append("\r\n");
            }
            // The extra CRLF marks the end of the header block.
            requestHeader.append("\r\n");
        }
        return requestHeader.toString();

    }   // buildOriginalHttpHeader
    

    // ---------------------
    // build
    // ---------------------
    /**
     * @return      The full http header; the last cookie record is placed after
     *              all other records
     */
    public String build()
    {
        String methodName = "build";  

        StringBuffer requestHeader = new StringBuffer();

        requestHeader.append(this.getFirstHeaderLine());
        requestHeader.append("\r\n");

        if(this.headerRecords != null)
        {
            String cookieValue = null;
            Iterator iterator = this.headerRecords.iterator();
            while(iterator.hasNext())
            {
                this.currentRecord = (HttpHeaderRecord)iterator.next();
                // Cookie records are held back and written last. With several, only the last one
                // is written and the earlier ones are left out.
                if(this.currentRecord.name.equalsIgnoreCase("cookie"))
                {
                    // Keep for later
                    cookieValue = this.currentRecord.toHeaderLine();
                }
                else
                {
                    // No cookie...
                    requestHeader.append(this.currentRecord.toHeaderLine());
                    requestHeader.append("\r\n");
                }
            }
            this.currentRecord = null;
            if(cookieValue != null)
            {
                requestHeader.append(cookieValue);
                requestHeader.append("\r\n");
            }
        }
        requestHeader.append("\r\n");
        return requestHeader.toString();

    }   // build

    // ---------------------
    // buildForProxy
    // ---------------------
    /**
     * @return      The full http header with the proxy first line; the last cookie
     *              record is placed after all other records
     */
    public String buildForProxy()
    {
        String methodName = "buildForProxy";  

        StringBuffer requestHeader = new StringBuffer();

        requestHeader.append(this.getFirstHeaderLineForProxy());
        requestHeader.append("\r\n");

        if(this.headerRecords != null)
        {
            String cookieValue = null;
            Iterator iterator = this.headerRecords.iterator();
            while(iterator.hasNext())
            {
                this.currentRecord = (HttpHeaderRecord)iterator.next();
                // As in build, Cookie records go last and only the last one is written.
                if(this.currentRecord.name.equalsIgnoreCase("cookie"))
                {
                    // Keep for later
                    cookieValue = this.currentRecord.toHeaderLine();
                }
                else
                {
                    // No cookie...
                    requestHeader.append(this.currentRecord.toHeaderLine());
                    requestHeader.append("\r\n");
                }
            }
            this.currentRecord = null;
            if(cookieValue != null)
            {
                requestHeader.append(cookieValue);
                requestHeader.append("\r\n");
            }
        }
        requestHeader.append("\r\n");
        return requestHeader.toString();

    }   // buildForProxy

    // ---------------
    // dumpToString
    // ---------------
    public String dumpToString()
    {
        String methodName = "dumpToString";

        StringBuffer readableHeader = new StringBuffer();

        readableHeader.append(this.getFirstHeaderLine());
        readableHeader.append("\n");

        if(this.headerRecords != null)
        {
            readableHeader.append("(");
            readableHeader.append(this.headerRecords.size());
            readableHeader.append(") HTTP Header Objects:");

            Iterator localIterator = this.headerRecords.iterator();
            while(localIterator.hasNext())
            {
                this.currentRecord =(HttpHeaderRecord)(localIterator.next());

                readableHeader.append("\n");
                readableHeader.append(this.currentRecord.toHeaderLine());
            }
            this.currentRecord = null;
            
            // Add the content if available
            if(this.getContent() != null)
            {
                readableHeader.append("\nHeader Content: (");
                readableHeader.append(new String(this.getContent()));
                readableHeader.append(")");
            }

        }   // null header list

        return readableHeader.toString();

    }   // dumpToString


    // -------------
        // setHost
    // -------------
    public void setHost(String a_hostAndDestination)
    {
        if(a_hostAndDestination != null)
        {
            // Allows passing an entire host:port combination. If there is a colon
            // then the port number will be extracted and the host value to the left of the colon will
            // be stored
            int position = a_hostAndDestination.indexOf(':');

            // The split is at the first colon and needs a non-empty host before it, so "h:8080"
            // gives host "h" and port 8080. The no-port case uses getDefaultPort, which depends on
            // the method and protocol already being set.
            if(position > 0)
            {
                this.host = a_hostAndDestination.substring(0,position);
                this.parsePort(a_hostAndDestination.substring(position+1));
            }
            else
            {
                // Just the host, use it and the default port number
                this.host = a_hostAndDestination;
                this.port = this.getDefaultPort();
            }
        }   // host/port combination passed in
        else
        {
            this.host = null; //we cleared it
            // Clearing the host also resets the port to the default.
            this.port = this.getDefaultPort();
        }
    }   // setHost

    // -------------
    // setUrlPath
    // -------------
    public void setUrlPath(String a_urlPath)
    {
        this.urlPath = a_urlPath;
    }

    // ----------------
    // setPort
    // ----------------
    public void setPort(int a_port)
    {
        this.port = a_port;
    }   // setPort


    // ----------------
    // parsePort
    // ---------
    // Update the port number from the raw port string, defaulting to 80.
    public void parsePort(String a_fromDatabase)
    {

        // The fallback is always 80, unlike getDefaultPort, which can give 443 or 21.
        this.port = IntParser.parseWithDefault(80, a_fromDatabase);

    }   // parsePort


    // ---------------
    // setPadding
    // ---------------
    public void setPadding(String a_padding)
    {
        this.padding = StringUtils.padAligned(a_padding,"0",4,"__RIGHT");
    }


    // ---------------
    // getPaddingValue
    // ---------------
    public String getPaddingValue()
    {
        return this.padding;
    }

    // ---------------
    // getHeaderRecordList
    // ---------------
    public ArrayList getHeaderRecordList()
    {
        // The live list is returned, so caller changes show up in build.
        return this.headerRecords;
    }


    // ---------------
    // getUrlPathValue
    // ---------------
    public String getUrlPathValue()
    {
        return this.urlPath;
    }

    // ---------------
    // getHostName
    // ---------------
    public String getHostName()
    {
        // Falls back to the Host header if no host is set
        if(this.host == null)
        {
            // This lookup can change both host and port as a side effect.
            this.setHost(this.getHeaderRecord("Host"));
        }

        return this.host;
    }


    // ---------------
    // getPortNumber
    // ---------------
    public int getPortNumber()
    {
        return this.port;
    }


    // ---------------
    // isPassThrough
    // ---------------
    public boolean isPassThrough()
    {
        // Set in setRequestUri
        return this.passThrough;
    }

    // ---------------
    // hasMasterOrSecondary
    // ---------------
    public boolean hasMasterOrSecondary()
    {
        boolean returnResult = false;
        if(this.content != null)
        {
        	// The content is decoded with the platform charset and searched as text. A parameter
        	// is found only when preceded by '&'.
        	String probableJson = new String(this.content);
        	//if finds either then it's a hit
        	returnResult = ( (probableJson.indexOf("&master=") != -1) || (probableJson.indexOf("&secondary=") != -1));
        }
        if(this.query != null)
        {
        	//if finds either then it's a hit
        	returnResult = ( (this.query.indexOf("&master=") != -1) || (this.query.indexOf("&secondary=") != -1));
        }
        return returnResult;
    }
    
    // ---------------
    // getMasterOrSecondary
    // ---------------
    public String getMasterOrSecondaryValue()
    {
        String returnResult = "";
        int hit = -1;
        // The content is searched first, and "&master=" is preferred over "&secondary=".
        if(this.content != null)
        {
        	String probableJson = new String(this.content);
        	//if finds either then it's a hit
            hit = probableJson.indexOf("&master=");
            if(hit != -1)
            {
                // 8 and 11 are the lengths of "&master=" and "&secondary=", so "a=1&master=xyz"
                // gives "xyz". The value runs to the end of the text, including any later
                // parameters.
                returnResult = probableJson.substring(hit + 8, probableJson.length());
            }
            else
            {
                hit = probableJson.indexOf("&secondary=");
                if(hit != -1)
                {
                    returnResult = probableJson.substring(hit + 11, probableJson.length());
                }
            }
        }
        if(this.query != null && hit == -1)
        {
            hit = this.query.indexOf("&master=");
            if(hit != -1)
            {
                returnResult = this.query.substring(hit + 8, this.query.length());
            }
            else
            {
                hit = this.query.indexOf("&secondary=");
                if(hit != -1)
                {
                    returnResult = this.query.substring(hit + 11, this.query.length());
                }
            }
        }
        return returnResult;
    }


    //========
    // TEST
    //========
    public static void main(String[] a_args)
    {
        // The run size comes from the first argument; starting with no arguments throws
        // ArrayIndexOutOfBoundsException.
        int runSize = IntParser.parseWithDefault(10, a_args[0]);
        ElapsedTimer test = new ElapsedTimer();

        logging.getInstance().setProfilerMinimum();

        for(int i=0;i<runSize;i++)
        {
            if(logging.getInstance().pdebugReady())
            {
                logging.getInstance().pdebug(LOG_SOURCE, "main",
                    "This is just a sample print(" + runSize + ")");
            }

        }
        System.out.println(runSize + " -> " + test.describe());
    }

}   // HttpMessage
