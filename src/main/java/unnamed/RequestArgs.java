/*
 * Request line for a proxy: the first token is the method, the second the request target and the
 * third the HTTP version. `setSecure` turns the target into a URL and fills in path, query,
 * scheme, host, port and credentials. It then rebuilds `rawUrl` and `fullUrl`, splits the path
 * into segments and reads the X-WC-Data header. `getProxyRequestLine` and `buildUrls` build their
 * output from those fields, so they give sensible output only after `setSecure` has run. `reset`
 * puts every field back to its default for reuse.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wc.utils.logging.logging;

@SuppressWarnings("all")
public class RequestArgs extends HttpHeader
{
  private static final String logSource = "httpHeaderRequest";

  public static final String HTTP_PREFIX="http://";
  public static final String METHOD_CONNECT = "CONNECT";
  public static final String METHOD_SEARCH = "SEARCH";
  public static final String METHOD_PROPFIND = "PROPFIND";
  public static final String METHOD_POST = "POST";
  public static final String METHOD_GET = "GET";
  public static final String METHOD_HEAD = "HEAD";
  public static final Set<String> bodyMethods = new HashSet<String>();
  public static final Set<String> noBodyMethods;
  static
  {
    bodyMethods.add(METHOD_SEARCH);
    bodyMethods.add(METHOD_PROPFIND);
    bodyMethods.add(METHOD_POST);

    noBodyMethods = new HashSet<String>();
    noBodyMethods.add(METHOD_GET);
    noBodyMethods.add(METHOD_HEAD);
  }
  public static final char QUERY_SEPARATOR = '?';
  /**
   * Static and changeable; it is used as the password whenever the URL gives none, and a change
   * affects all later requests.
   */
  public static String defaultPassword = "email@server.com";

  private String fullUrl = null;
  private String rawUrl = null;
  private String path = null;
  private String query = null;
  private String protocol = null;
  private String host = null;
  private int port = 80;
  private List<String> directories = null;
  private boolean passthrough = false;
  private String username = null;
  private String password = null;
  private ClientHeaderRecord wcData = null;

  public RequestArgs()
  {
    super();
    reset();
  }

  @Override
  public void reset()
  {
    super.reset();
    this.content = null;
    this.fullUrl = null;
    this.rawUrl = null;
    this.query = null;
    this.path = null;
    this.host = null;
    this.port = 80;
    // Empty rather than null so that `isFtp` can call `toLowerCase` safely.
    this.protocol = "";
    this.wcData = null;
    this.username = "anonymous";
    this.password = defaultPassword;
    this.directories = new ArrayList<String>();
    this.passthrough = false;
  }

  @Override
  public void setSecure(boolean isSecure) throws MalformedURLException
  {
    final String methodName = "finishProcessing";
    // Does nothing when there is no request target.
    if (secondToken != null)
    {
      String strUrl = "";
      if (secondToken.startsWith("/"))
      {
        // the url is actually a virtual path
        passthrough = true;
        if (logging.getInstance().pproxyReady())
          logging.getInstance().pproxy(logSource, methodName, "Request is passthrough (" + secondToken + ")");

        String hostname = getHeader("Host");
        StringBuffer sb = new StringBuffer();
        if (hostname != null)
        {
          sb.append("http").append(isSecure ? "s" : "");
          sb.append("://").append(hostname);
        }

        sb.append(secondToken);
        strUrl = sb.toString();

        if (logging.getInstance().pproxyReady())
          logging.getInstance().pproxy(logSource, methodName, "Built URL is (" + strUrl + ")");
      }
      else
      {
        // this is a proxy request to the origin server
        if (logging.getInstance().pproxyReady())
          logging.getInstance().pproxy(logSource, methodName, "Request is proxied (" + secondToken + ")");

        if (isConnect())
        {
          strUrl = "https://" + secondToken;
        }
        else
        {
          strUrl = secondToken;
        }
      }

      URL tmpUrl=new URL(strUrl);
      path = tmpUrl.getPath();
      if (path.equals("")) path = "/";
      query = tmpUrl.getQuery();
      protocol=tmpUrl.getProtocol();
      // The target becomes path plus query, e.g. "/a?x=1", with scheme and host dropped.
      secondToken=tmpUrl.getFile();
      host=tmpUrl.getHost();
      port=tmpUrl.getPort();
      // `getPort` is -1 when no port is written, so the scheme's default port is used.
      if (port==-1) port=tmpUrl.getDefaultPort();
      String strUserInfo = tmpUrl.getUserInfo();
      if (strUserInfo != null)
      {
        // "bob:pw" gives username "bob", decoded, and password "pw", not decoded. Userinfo without
        // a colon keeps the default password.
        int iIndex = strUserInfo.indexOf(":");
        if (iIndex < 0)
        {
          username = decodeCredential(strUserInfo);
          password = defaultPassword;
        }
        else
        {
          username = decodeCredential(strUserInfo.substring(0, iIndex));
          password = strUserInfo.substring(iIndex + 1);
        }
      }
      else
      {
        username = "anonymous";
        password = defaultPassword;
      }
      // Must follow the assignments above, since it reads protocol, host, port, path and the
      // target.
      buildUrls();
      // Segments are taken from path, which excludes any query.
      splitPath(path);

      try
      {
        // A header value the record rejects with `IllegalArgumentException` is treated like a
        // missing header.
        String value = getHeader("X-WC-Data");
        if (value != null)
        {
          wcData = new ClientHeaderRecord(value);
        }
        else
        {
          wcData = null;
        }
      }
      catch (IllegalArgumentException ex)
      {
        wcData = null;
      }

      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "vpath(" + path + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "query(" + query + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "protocol(" + protocol + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "token2(" + secondToken + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "hostname(" + host + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "port(" + port + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "username(" + username + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "password(****)");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "Raw url(" + rawUrl + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "url(" + fullUrl + ")");
      if (logging.getInstance().pproxyReady()) logging.getInstance().pproxy(logSource, methodName, "urlDirectories(" + directories + ")");
    }
  }

  private String decodeCredential(String arg)
  {
    // `StringUtils.decodePercentEncoding` is applied twice in a row.
    return StringUtils.decodePercentEncoding(StringUtils.decodePercentEncoding(arg));
  }

  /**
   * "proxy:8080" gives host "proxy" and port 8080; an unparsable port falls back to 80. Without a
   * colon, or with one at index 0, the whole token is the host and the port is the default.
   */
  public void setFirstToken(String token)
  {
    if (token != null)
    {
      int iIndex = token.indexOf(':');
      if (iIndex > 0)
      {
        host = token.substring(0, iIndex);
        setPortText(token.substring(iIndex + 1));
      }
      else
      {
        host = token;
        port = getDefaultPort();
      }
    }
    else
    {
      host = null;
      port = getDefaultPort();
    }
  }

  /**
   * Only `protocol` changes: it becomes the whole token when the token contains a colon, and
   * otherwise the empty string.
   */
  public void setSecondToken(String token)
  {
    if (token != null)
    {
      int iIndex = token.indexOf(':');
      if (iIndex < 0)
      {
        protocol = "";
      }
      else
      {
        protocol = token;
      }
    }
    else
    {
      protocol = "";
    }
  }

  @Override
  public String getProtocol()
  {
    // A missing version is reported as HTTP/1.1.
    return (thirdToken != null) ? thirdToken : "HTTP/1.1";
  }

  @Override
  public boolean isBodyless()
  {
    // Only GET and HEAD count as having no body; any other method, including ones in neither set,
    // counts as having one.
    return noBodyMethods.contains(firstToken);
  }

  @Override
  public void onParsed()
  {
    thirdToken = "HTTP/1.1";
  }

  @Override
  public void onClosed()
  {
    thirdToken = "HTTP/1.0";
  }

  @Override
  public String buildMessage()
  {
    return buildMessage(getFirstHeaderLine());
  }

  public String getProxyRequestLine()
  {
    final String methodName = "getFirstHeaderLineForProxy";

    StringBuffer line = new StringBuffer();
    if (!isConnect())
    {
      if (!secondToken.startsWith("/"))
      {
        // Not a relative url
        line.append(firstToken);
        line.append(" ");
        line.append(secondToken);
        line.append(" ");
        line.append(thirdToken);
      }
      else
      {
        line.append(firstToken);
        line.append(" ");
        line.append(protocol);
        line.append("://");
        if (isFtp() && (!username.equalsIgnoreCase("anonymous")))
        {
          line.append(username);
          line.append(":");
          line.append(password);
          line.append("@");
        }
        line.append(host);
        if (port != getDefaultPort())
        {
          line.append(":");
          line.append(port);
        }
        line.append(secondToken);
        if (thirdToken != null)
        {
          line.append(" ");
          line.append(thirdToken);
        }
      }
    }
    else
    {
      line.append(firstToken);
      line.append(" ");
      line.append(host);
      line.append(":");
      line.append(port);
      line.append(" ");
      line.append(thirdToken);
    }
    return line.toString();
  }

  /**
   * Changes no field: returns the token, then ":port" when the port is not the default, then the
   * target unless this is CONNECT.
   */
  public String setThirdToken(String token)
  {
    StringBuffer urlBuffer = new StringBuffer();
    urlBuffer.append(token);
    if (port != getDefaultPort())
    {
      urlBuffer.append(":");
      urlBuffer.append(port);
    }
    if (!isConnect()) urlBuffer.append(secondToken);
    return urlBuffer.toString();
  }

  public String getRawUrl()
  {
    return rawUrl;
  }

  public String getFullUrl()
  {
    return fullUrl;
  }

  private void splitPath(String path)
  {
    // Hex escapes are decoded before splitting on "/", so an encoded slash inside a segment also
    // splits it.
    String dirs = StringUtils.decodeHexCharacters(path);
    directories = StringUtils.tokenizeToList(dirs, "/");
  }

  public String getPathSegment(int index)
  {
    String result = "";
    // Segments are numbered from 1. For segments [a, b], index 2 gives "b", and 0 or 3 give "".
    if ((index <= directories.size()) && (index >= 1))
    {
      result = directories.get(index-1);
    }
    return result;
  }

  /**
   * CONNECT gives 443 and ftp gives 21; every other request, whatever its scheme, gives 80.
   */
  public int getDefaultPort()
  {
    int defaultPort = 80;
    if (isConnect())
    {
      defaultPort = 443;
    }
    else if (isFtp())
    {
      defaultPort = 21;
    }
    return defaultPort;
  }

  public boolean isDefaultPort()
  {
    boolean defaultPort = true;
    if (isConnect())
    {
      defaultPort = port == 443;
    }
    else if (isFtp())
    {
      defaultPort = port == 21;
    }
    else
    {
      defaultPort = port == 80;
    }
    return defaultPort;
  }

  public ClientHeaderRecord getWcData()
  {
    return wcData;
  }

  public void buildUrls()
  {
    StringBuffer urlBuffer = new StringBuffer();

    urlBuffer.append(getUrlProtocol());
    if (urlBuffer.length() > 0)
    {
      urlBuffer.append("://");
    }
    if ((urlBuffer.length() > 0) || (isConnect()))
    {
      urlBuffer.append(host);
      if ((port != getDefaultPort()) || (isConnect()))
      {
        urlBuffer.append(":");
        urlBuffer.append(port);
      }
    }
    rawUrl = urlBuffer.toString();
    rawUrl += path;

    if (!isConnect()) urlBuffer.append(secondToken);

    fullUrl = urlBuffer.toString();
  }

  public String getProxyHeaderLine()
  {
    return buildMessage(getProxyRequestLine());
  }

  public void setMethodGet()
  {
    firstToken = METHOD_GET;
  }

  public void setFullUrl(String fullUrl)
  {
    this.fullUrl = fullUrl;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setPortText(String portStr)
  {
    // Text that does not parse falls back to port 80.
    port = ConfigParser.parseInt(80, portStr);
  }

  public void setQuery(String query)
  {
    this.query = query;
  }

  public String getMethod()
  {
    return firstToken;
  }

  public String getQuery()
  {
    return query;
  }

  public String getFile()
  {
    return secondToken;
  }

  public String getUrlProtocol()
  {
    return protocol;
  }

  public boolean isFtp()
  {
    // Matches any protocol starting with "ftp", case ignored.
    return protocol.toLowerCase().startsWith("ftp");
  }

  public boolean isNotFtp()
  {
    return !isFtp();
  }

  public boolean hasNoFile()
  {
    return secondToken == null;
  }

  public boolean isConnect()
  {
    // CONNECT is matched ignoring case, while GET, POST and HEAD must match exactly.
    return ((firstToken != null) && (firstToken.equalsIgnoreCase(METHOD_CONNECT)));
  }

  public boolean isGet()
  {
    return ((firstToken != null) && (firstToken.equals(METHOD_GET)));
  }

  public boolean isPost()
  {
    return ((firstToken != null) && (firstToken.equals(METHOD_POST)));
  }

  public boolean isHead()
  {
    return ((firstToken != null) && (firstToken.equals(METHOD_HEAD)));
  }

  public String getDefaultPassword()
  {
    // Returns the current password, which equals `defaultPassword` only when the URL gave none.
    return password;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isPassthrough()
  {
    return passthrough;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  @Override
  public boolean isEmptyAllowed()
  {
    return true;
  }
}
