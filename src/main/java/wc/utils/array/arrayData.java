package wc.utils.array;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractJob;
import unnamed.LockTracker;
import unnamed.IntParser;

import wc.utils.logging.logging;

/**
 * this is the array data for a single member of the array.
 **/
@SuppressWarnings("rawtypes")
public class arrayData implements Comparable
{
  private static final String CURRENT_CLASS_NAME = "arrayData";
  private String server;
  private int port;
  private boolean primary;
  private boolean reporterMember;
  private HashMap<String, String> cookies = new HashMap<String, String>();
  private boolean runawayJob;
  /**
   * Any other value prints as a raw number in toString.
   */
  private int status; // 0=ok, 1=warning, 2=error
  private String statusDescription;
  private String serverIp;
  private AbstractJob assignedJob;
  private LockTracker lock;

  /**
   *@description: constructor
   *@param: none
   *@return: none -- constructor
   **/
  public arrayData()
  {
    this.server = "";
    this.port = 7999;
    this.primary = false;
    this.reporterMember = false;
    // New members start in error until a status update arrives.
    this.status = 2;
    this.runawayJob = false;
    this.statusDescription = "";
    this.serverIp = "";
    this.assignedJob = null;
    this.lock = new LockTracker();
  }

  /**
   *@description: overridden compareTo
   *@param: object o
   *@return: order by server name then port, 0 if match based on server name and port
   **/
  @Override
  public int compareTo( Object o )
    throws ClassCastException
  {
    int result = 0;

    if ( !(o instanceof arrayData ) )
    {
      throw new ClassCastException( "ERROR: an \"" + CURRENT_CLASS_NAME + "\" object was expected." );
    }
    else
    {
      // Retrieve server and name information.
      String serverName = ((arrayData)o).serverGet();
      int serverPort = ((arrayData)o).portGet();

      if ( this.server.equalsIgnoreCase( serverName ) &&
           this.port == serverPort )
      {
        result = 0;
      }
      else
      {
        result = this.server.compareToIgnoreCase( serverName );
        if ( result == 0 )
        {
          result = (this.port < serverPort) ? -1 : 1;
        }
      }
    }

    return result;
  }

  /**
   *@description: json version
   *@param: none
   *@return: the member information as a JSON object
   **/
  public JSONObject toJSON()
  {
    // On JSONException the partly filled object is still returned.
    JSONObject json = new JSONObject();

    try
    {
      json.put("server", this.server);
      json.put("serverIp", this.serverIp);
      json.put("port", this.port);
      json.put("uniquename", this.uniqueNameGet() );
      json.put("primary", this.primary );
      json.put("reporterMember", this.reporterMember);
      json.put("status", this.statusGet() );
      json.put("statusDescription", this.statusDescriptionGet());
    }
    catch(JSONException exp)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(CURRENT_CLASS_NAME, "setProxySettings", "ERROR: Converting data to JSON. " + exp);
      }
    }

    return json;
  }

  /**
   *@description: xml version
   *@param: none
   *@return: the member information in xml format
   **/
  public String toXml()
  {
    StringBuffer sout = new StringBuffer();

    sout.append( "\t" ).append( "<new class=\"" ).append( "wc.utils.array.arrayData" ).append( "\" >" ).append( "\n" );
    sout.append( "\t\t" ).append( "<set server=\"" ).append( server ).append( "\" />" ).append( "\n" );
    sout.append( "\t\t" ).append( "<set port=\"" ).append( port ).append( "\" />" ).append( "\n" );
    sout.append( "\t\t" ).append( "<set primary=\"" ).append( primary ).append( "\" />" ).append( "\n" );
    if ( reporterMember )
    {
      sout.append( "\t\t" ).append( "<set reporterMember=\"" ).append( reporterMember ).append( "\" />" ).append( "\n" );
    }
    sout.append( "\t" ).append( "</new>" ).append( "\n" );

    return sout.toString();
  }

  /**
   *@description: overrides the default toString() function
   **/
  @Override
  public String toString()
  {
    StringBuffer sout = new StringBuffer();
    sout.append( "primary(" ).append( this.primary ).append( ")" ).append( "," );
    sout.append( "reporterMember(" ).append( this.reporterMember ).append( ")" ).append( "," );
    sout.append( "server(" ).append( this.server ).append( ")" ).append( "," );
    sout.append( "serverIp(" ).append( this.serverIp ).append( ")" ).append( "," );
    sout.append( "port(" ).append( this.port ).append( ")" ).append( "," );

    sout.append( "cookie(" ).append( this.cookieGet()).append( ")" ).append( "," );
    if ( this.isOk() )
    {
      sout.append( "status(" ).append( "ok" ).append( ")" );
    }
    else if ( this.isWarning() )
    {
      sout.append( "status(" ).append( "warning" ).append( ")" );
    }
    else if ( this.isError() )
    {
      sout.append( "status(" ).append( "error" ).append( ")" );
    }
    else
    {
      sout.append( "status(" ).append( this.status ).append( ")" );
    }
    sout.append( "," );

    sout.append( "statusDescription(" ).append( this.statusDescription ).append( ")" );

    return sout.toString();
  }

  /**
   *@description: resolves and stores the IP address of the given server
   **/
  public void serverIpSet( String server )
  {
    final String CURRENT_METHOD_NAME = "serverIpSet";

    if ( !server.equals( "" ))
    {
      try
      {
        InetAddress address = InetAddress.getByName( server );
        this.serverIp = address.getHostAddress();
      }
      catch ( UnknownHostException exp )
      {
        this.serverIp = "UNKNOWN_HOSTNAME(" + server + ")";
        this.status = 2;
        this.statusDescription = "ERROR: Not able to determine IP for " + this.server + ". " + exp;
      }
    }
  }

  /**
   *@description: shortened server name for display, with the port if not the default
   **/
  public String serverVisualNameGet()
  {
    String results = this.server;
    int max = (this.port != 7999)? 15 : 20;

    if ( this.server.length() > max )
    {
      results = this.server.substring( 0, max - 3 ) + "...";
    }

    if ( this.port != 7999 )
    {
      results += ":" + this.port;
    }

    return results;
  }

  /**
   *@description: sets the assigned job
   *@param: AbstractJob job
   *@return: none
   **/
  public void assignedJobSet( AbstractJob job )
  {
    this.lock.acquireUninterruptibly();
    this.assignedJob = job;
    this.lock.release();
  }

  /**
   *@description: sets the actual server name; ex. localhost
   *@param: String server
   *@return: none
   **/
  public void serverSet( String server )
  {
    this.server = server.toLowerCase();
    serverIpSet( this.server );
  }

  /**
   *@description: sets the port; ex. 7999
   *@param: String port
   *@return: none
   **/
  public void portSet( String port )
  {
    this.port = IntParser.parse( 7999, port );
  }

  /**
   *@description: sets the primary field
   *@param: String primary
   *@return: none
   **/
  public void primarySet( String primary )
  {
    // Only "true", ignoring case, sets the flag. null or any other text gives false.
    this.primary = Boolean.valueOf( primary ).booleanValue();
  }

  /**
   *@description: does nothing
   **/
  public void localSet( String isLocal )
  {
  }

  /**
   *@description: sets the reporter member field
   **/
  public void reporterMemberSet( String reporter )
  {
    this.reporterMember = Boolean.valueOf( reporter ).booleanValue();
  }

  /**
   *@description: sets the secondary
   *@param: String secondary
   *@return: none
   **/
  public void secondarySet( String secondary )
  {
    // The inverse of primarySet: "true" makes the member non-primary, and anything else makes it
    // primary.
    this.primary = !Boolean.valueOf( secondary ).booleanValue();
  }

  /**
   *@description: setter for the cookies
   **/
  public void cookieSet( String name, String value )
  {
    cookies.put( name, value );
  }

  /**
   *@description: resets the cookies
   **/
  public void cookieReset()
  {
    cookies.clear();
  }

  /**
   *@description: deletes the cookie
   *@param: String name
   **/
  public void cookieDelete( String name )
  {
    cookies.remove( name );
  }

  /**
   *@description: setter for the status
   *@param: int status
   *@return: none
   **/
  public void statusSet( int status )
  {
    this.status = status;
  }

  /**
   *@description: setter for the job runaway
   *@param: boolean state
   **/
  public void runawayJobSet( boolean state )
  {
    this.runawayJob = state;
  }

  /**
   *@description: sets the status descriptions
   **/
  public void statusDescriptionSet( String message )
  {
    this.statusDescription = message;
  }

  /**
   *@description: sets assigned job to null
   **/
  public void assignedJobReset()
  {
    this.lock.acquireUninterruptibly();
    this.assignedJob = null;
    this.lock.release();
  }

  /**
   *@description: gets the uniqueName
   *@param: none
   *@return: String uniqueName
   **/
  public String uniqueNameGet()
  {
    // Example: "host" on port 7999, or "host:88" on port 88.
    return this.server + ((this.port != 7999) ?":" + this.port : "");
  }
    public String uniquePathNameGet()
    {
        // There is no separator: "host" on port 88 gives "host88".
        return this.server + (this.port != 7999 ? this.port : "");
    }
  
  /**
   * "host:88" gives {"host","88"}, and "host" gives {"host","7999"}. split drops trailing empties,
   * so "host:" yields a one-element array, and "a:b:c" yields three elements.
   */
  public static String[] getArrayInfo(String uniqueName)
  {
    String serverInfo[] = new String[2];
    
    if (uniqueName.contains(":"))
      serverInfo = uniqueName.split( ":" );
    else
    {
      serverInfo[0] = uniqueName;
      serverInfo[1] = "7999";
    }
    
    return serverInfo;
  }

  /**
   *@description: Gets the server ip address
   *@param: None
   *@return: serverIp
   **/
  public String serverIpGet()
  {
    return this.serverIp;
  }

  /**
   *@description: gets the server name(usually localhost)
   *@param: None
   *@return: the server name
   **/
  public String serverGet()
  {
    return this.server;
  }

  /**
   *@description: getter for the port number
   *@param: none
   *@return: the port number
   **/
  public int portGet()
  {
    return this.port;
  }

  /**
   *@description: getter for the primary field
   **/
  public boolean primaryGet()
  {
    return this.primary;
  }

  /**
   *@description: returns the cookies as "name=value; " pairs
   **/
  public String cookieGet()
  {
    StringBuilder cookie = new StringBuilder();

    if ( !this.cookies.isEmpty() )
    {
        for ( Map.Entry<String, String> entry : this.cookies.entrySet() )
        {
            cookie.append( entry.getKey() ).append( "=" ).append( entry.getValue() ).append( "; " );
        }
	    // These two deletions strip the trailing "; " left by the loop.
	    cookie.deleteCharAt(cookie.length()-1);
	    cookie.deleteCharAt(cookie.length()-1);
    }

    return cookie.toString();
  }

  /**
   *@description: getter for the status
   **/
  public int statusGet()
  {
    return this.status;
  }

  /**
   *@description: getter for the job runaway
   **/
  public boolean runawayJobGet()
  {
    return this.runawayJob;
  }

  /**
   *@description: getter for the status description
   **/
  public String statusDescriptionGet()
  {
    return this.statusDescription;
  }

  /**
   *@description: getter for the assigned job
   **/
  public AbstractJob assignedJobGet()
  {
    // assignedJob is the only field guarded by the lock.
    AbstractJob job;

    this.lock.acquireUninterruptibly();
    job = this.assignedJob;
    this.lock.release();

    return job;
  }

  /**
   *@description: getter for the reporter member field
   **/
  public boolean isReporterMember()
  {
    return this.reporterMember;
  }

  /**
   *@description: checks to see if the primary member
   **/
  public boolean isPrimary()
  {
    return this.primary;
  }

  /**
   *@description: checks to see if a secondary member
   **/
  public boolean isSecondary()
  {
    return !this.primary;
  }

  /**
   *@description: checks to see if state is okay
   **/
  public boolean isOk()
  {
    return (this.status == 0 )? true : false;
  }

  /**
   *@description: checks to see if state is just a warning
   **/
  public boolean isWarning()
  {
    return (this.status == 1 )? true : false;
  }

  /**
   *@description: checks to see if a state is in error
   **/
  public boolean isError()
  {
    return ( this.status == 2 )? true : false;
  }
}
// eof class
